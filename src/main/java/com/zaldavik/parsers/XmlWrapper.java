/*
 * Turns each backend answer into app data in two passes: readElements first flattens the whole
 * stream into a list of start tags with their depth and attributes, then each parse method picks
 * the tags of one name from that list and builds items from their attributes. Missing attributes
 * read as empty text and bad numbers as a given fallback, so a partial answer yields defaults, not
 * exceptions. The list parsers hand the root's last_modified to ApplicationState, and
 * parseCategoryList also keeps the flat list that getCatList copies out.
 */
package com.zaldavik.parsers;

import com.zaldavik.data.AdImageObject;
import com.zaldavik.data.AdItem;
import com.zaldavik.data.CategoryItem;
import com.zaldavik.data.ConditionItem;
import com.zaldavik.data.CurrencyItem;
import com.zaldavik.data.IbwsUser;
import com.zaldavik.data.MarketListItem;
import com.zaldavik.data.PlaceItem;
import com.zaldavik.data.WatchListItem;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.utils.Dictionary;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses the backend's answers. Each answer is one root element whose children carry their data
 * in attributes:
 * <pre>
 * markets:     &lt;markets>&lt;market code name/>...
 * places:      &lt;places last_modified>&lt;place id name/>...
 * categories:  &lt;categories last_modified>&lt;category id name pic>(sub categories)&lt;/category>...
 * currencies:  &lt;currencies last_modified>&lt;currency code symbol/>...
 * conditions:  &lt;conditions last_modified>&lt;condition id name/>...
 * login:       &lt;user id first_name last_name email phone/>, refused: &lt;error message/>
 * ads:         &lt;ads total>&lt;ad id title text price negotiable currency symbol cond cat cat_name loc
 *              postcode date thumb/>...
 * pictures:    &lt;pictures>&lt;picture id image thumb last_modified/>...
 * searches:    &lt;searches>&lt;search term/>...
 * watches:     &lt;watches>&lt;watch id term price_from price_to currency duration date/>...
 * results:     &lt;result code id/>, code 100 when done
 * </pre>
 */
public class XmlWrapper
{
	/**
	 * The result code that marks a request as done; every other code, and a missing one, counts as
	 * failure.
	 */
	public static final int CODE_DONE = 100;

	/**
	 * Replaced by each parseCategoryList that reads its answer without error, and empty until
	 * then.
	 */
	private static ArrayList<CategoryItem> sCatList = new ArrayList<CategoryItem>();

	/** One start tag: its name, its depth (the root is 1) and its attributes. */
	private static class Element
	{
		String name;
		/**
		 * parseCategoryList rebuilds the nesting from this alone, since end tags are not kept.
		 */
		int depth;
		HashMap<String, String> attrs = new HashMap<String, String>();

		String get(String key)
		{
			String value = attrs.get(key);
			// A missing attribute reads as empty text, never null, so callers can call equals on
			// it directly.
			return value == null ? "" : value;
		}

		int getInt(String key, int fallback)
		{
			try
			{
				// A missing attribute gives empty text, which parseInt rejects, so missing and
				// malformed values both yield the fallback.
				return Integer.parseInt(get(key));
			}
			catch (NumberFormatException e)
			{
				return fallback;
			}
		}
	}

	private static ArrayList<Element> readElements(InputStream in) throws IOException
	{
		try
		{
			return readElements(newParser(in));
		}
		catch (XmlPullParserException e)
		{
			// Parser errors are rethrown as IOException so callers handle a bad answer like a
			// failed read.
			throw new IOException(e);
		}
	}

	private static XmlPullParser newParser(InputStream in) throws XmlPullParserException
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// With namespaces on, getName and getAttributeName give local names without prefixes.
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(in, "UTF-8");
		return xpp;
	}

	private static ArrayList<Element> readElements(XmlPullParser xpp) throws XmlPullParserException, IOException
	{
		ArrayList<Element> elements = new ArrayList<Element>();
		// Walks every event to the end of the document and keeps only start tags, in document
		// order, so text content and end tags are dropped.
		for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next())
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				Element element = new Element();
				element.name = xpp.getName();
				element.depth = xpp.getDepth();
				for (int i = 0; i < xpp.getAttributeCount(); i++)
				{
					element.attrs.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
				}
				elements.add(element);
			}
		}
		return elements;
	}

	/**
	 * Matches by name at any depth, so nested tags of the same name, such as sub categories, are
	 * included in document order.
	 */
	private static ArrayList<Element> children(ArrayList<Element> elements, String name)
	{
		ArrayList<Element> result = new ArrayList<Element>();
		for (Element element : elements)
		{
			if (element.name.equals(name))
			{
				result.add(element);
			}
		}
		return result;
	}

	private static Element root(ArrayList<Element> elements)
	{
		// An empty answer gives a blank element, so reading last_modified or total from it yields
		// empty text or the fallback instead of failing.
		return elements.isEmpty() ? new Element() : elements.get(0);
	}

	public static ArrayList<MarketListItem> parseMarketList(InputStream in) throws IOException
	{
		ArrayList<MarketListItem> markets = new ArrayList<MarketListItem>();
		// Each market tag becomes one item, in the answer's order; the root's attributes are not
		// read here.
		for (Element e : children(readElements(in), "market"))
		{
			markets.add(new MarketListItem(e.get("name"), e.get("code")));
		}
		return markets;
	}

	public static PlaceItem[] parsePlaceList(InputStream in) throws IOException
	{
		ArrayList<Element> elements = readElements(in);
		ArrayList<Element> places = children(elements, "place");
		PlaceItem[] items = new PlaceItem[places.size()];
		for (int i = 0; i < items.length; i++)
		{
			items[i] = new PlaceItem();
			// A missing or non-numeric id becomes place code 0.
			items[i].mPlaceCode = places.get(i).getInt("id", 0);
			items[i].mPlaceName = places.get(i).get("name");
		}
		// Stored only after every place is built, so a failed read leaves the previous
		// last_modified in place.
		ApplicationState.setLocationLastModified(root(elements).get("last_modified"));
		return items;
	}

	/**
	 * The category tree under a root node that holds no item. getCatList then gives the same
	 * categories as a flat list, each parent before its sub categories.
	 */
	public static Dictionary parseCategoryList(InputStream in) throws IOException
	{
		ArrayList<Element> elements = readElements(in);
		Dictionary root = new Dictionary(null, null);
		ArrayList<CategoryItem> list = new ArrayList<CategoryItem>();
		Dictionary parent = root;
		// Depth of the tag that parent stands for; the dictionary root matches the categories root
		// tag at depth 1.
		int parentDepth = 1;
		for (Element e : children(elements, "category"))
		{
			// Climbs one level per pass until parent is shallower than this tag. Example: after a
			// sub category at depth 3, a top category at depth 2 climbs twice, to parentDepth 1
			// and the dictionary root.
			while (e.depth <= parentDepth)
			{
				parent = parent.getParentNode();
				parentDepth--;
			}
			CategoryItem item = new CategoryItem();
			item.mId = e.getInt("id", 0);
			item.mName = e.get("name");
			// Without a pic attribute the category shows its own id's icon.
			item.mPicId = e.getInt("pic", item.mId);
			parent.addChild(item);
			list.add(item);
			// Steps into the last child, the one just added, so following deeper tags nest under
			// it.
			parent = parent.getLastChild();
			parentDepth = e.depth;
		}
		// Swapped in whole after the loop rather than filled in place.
		sCatList = list;
		ApplicationState.setCategoryLastModified(root(elements).get("last_modified"));
		return root;
	}

	public static ArrayList<CategoryItem> getCatList()
	{
		// Returns a copy, so callers may change the list without touching the stored one; the
		// items themselves are shared.
		return new ArrayList<CategoryItem>(sCatList);
	}

	public static CurrencyItem[] parseCurrencyList(InputStream in) throws IOException
	{
		ArrayList<Element> elements = readElements(in);
		ArrayList<CurrencyItem> items = new ArrayList<CurrencyItem>();
		for (Element e : children(elements, "currency"))
		{
			items.add(new CurrencyItem(e.getInt("code", 0), e.get("symbol")));
		}
		ApplicationState.setCurrencyListLastModified(root(elements).get("last_modified"));
		return items.toArray(new CurrencyItem[0]);
	}

	public static ConditionItem[] parseConditionList(InputStream in) throws IOException
	{
		ArrayList<Element> elements = readElements(in);
		ArrayList<ConditionItem> items = new ArrayList<ConditionItem>();
		for (Element e : children(elements, "condition"))
		{
			items.add(new ConditionItem(e.getInt("id", 0), e.get("name")));
		}
		ApplicationState.setConditionListLastModified(root(elements).get("last_modified"));
		return items.toArray(new ConditionItem[0]);
	}

	/**
	 * The logged in user, or null when the backend refused the login.
	 */
	public static IbwsUser parseLoginInfo(InputStream in) throws IOException
	{
		// Only the first user tag counts; an answer with none, such as an error reply, gives null.
		ArrayList<Element> users = children(readElements(in), "user");
		if (users.isEmpty())
		{
			return null;
		}
		Element e = users.get(0);
		IbwsUser user = new IbwsUser();
		user.mUserId = e.get("id");
		user.mFirstName = e.get("first_name");
		user.mLastName = e.get("last_name");
		user.mEmail = e.get("email");
		user.mPhoneNr = e.get("phone");
		return user;
	}

	public static IbwsUser parseSignupInfo(InputStream in) throws IOException
	{
		// Sign-up answers share the login format, so the same reading applies.
		return parseLoginInfo(in);
	}

	/**
	 * A root node whose children hold the answer's ads; the answer's total goes to
	 * ApplicationState.SEARCH_RESULT_TOTAL.
	 */
	public static Dictionary parseSearchResultList(InputStream in) throws IOException
	{
		ArrayList<Element> elements = readElements(in);
		Dictionary root = new Dictionary(null, null);
		for (Element e : children(elements, "ad"))
		{
			// The thumb attribute goes both to the constructor and to setThumbImageUrl below.
			AdItem item = new AdItem(e.get("title"), e.get("text"), e.get("price"), e.getInt("loc", 0),
					e.getInt("cat", 0), e.getInt("currency", 0), e.getInt("cond", 0), e.get("date"), e.get("thumb"));
			item.setAdId(e.getInt("id", -1));
			item.setCategoryName(e.get("cat_name"));
			item.setCurrencySymbol(e.get("symbol"));
			item.setThumbImageUrl(e.get("thumb"));
			item.mPostcode = e.get("postcode");
			// Only the exact text 1 marks the price negotiable; a missing attribute gives empty
			// text and false.
			item.mPriceNegotiable = e.get("negotiable").equals("1");
			root.addChild(item);
		}
		// When total is missing or not a number, the count of ads in this answer is used; a page
		// of 10 ads without total gives 10.
		ApplicationState.SEARCH_RESULT_TOTAL = root(elements).getInt("total", root.getNbrOfChildren());
		return root;
	}

	/**
	 * Adds an AdImageObject to the ad for each picture of the answer and gives their count.
	 */
	public static int parseAdPicturesList(InputStream in, AdItem adItem) throws IOException
	{
		ArrayList<Element> pictures = children(readElements(in), "picture");
		for (Element e : pictures)
		{
			AdImageObject image = new AdImageObject();
			image.mID = e.getInt("id", -1);
			image.mAdImage = e.get("image");
			image.mAdThumbImage = e.get("thumb");
			image.mLastModified = e.get("last_modified");
			// Pictures are added to the given ad in answer order; nothing already on the ad is
			// removed here.
			adItem.addAdImageObject(image);
		}
		// Gives the number added in this call, not the ad's total.
		return pictures.size();
	}

	public static ArrayList<String> paserPopularSearchRequest(InputStream in) throws IOException
	{
		ArrayList<String> terms = new ArrayList<String>();
		for (Element e : children(readElements(in), "search"))
		{
			terms.add(e.get("term"));
		}
		return terms;
	}

	public static ArrayList<WatchListItem> parseWatchList(InputStream in) throws IOException
	{
		ArrayList<WatchListItem> watches = new ArrayList<WatchListItem>();
		for (Element e : children(readElements(in), "watch"))
		{
			long duration;
			try
			{
				// Duration goes in as a long; missing or malformed text gives 0.
				duration = Long.parseLong(e.get("duration"));
			}
			catch (NumberFormatException ex)
			{
				duration = 0;
			}
			watches.add(new WatchListItem(e.get("id"), e.get("term"), e.get("price_from"), e.get("price_to"),
					e.getInt("currency", 0), duration, e.get("date")));
		}
		return watches;
	}

	private static Element parseResult(InputStream in) throws IOException
	{
		ArrayList<Element> results = children(readElements(in), "result");
		// Only the first result tag is read; with none, a blank element makes every code lookup
		// hit its fallback.
		return results.isEmpty() ? new Element() : results.get(0);
	}

	/**
	 * The new ad's id, or -1 when the ad was not placed.
	 */
	public static int parsePlaceAdResult(InputStream in) throws IOException
	{
		Element result = parseResult(in);
		// The id counts only when code is exactly 100; a code of 200 with an id still gives -1, as
		// does a missing code.
		return result.getInt("code", -1) == CODE_DONE ? result.getInt("id", -1) : -1;
	}

	public static int parsePlaceImageReplyCode(InputStream in) throws IOException
	{
		// Gives the raw code, -1 when missing, and leaves its meaning to the caller.
		return parseResult(in).getInt("code", -1);
	}

	public static int parseContactSellerReplyCode(InputStream in) throws IOException
	{
		return parseResult(in).getInt("code", -1);
	}

	public static boolean parseEditAdResult(InputStream in) throws IOException
	{
		// True only for code 100; a missing result or code is false.
		return parseResult(in).getInt("code", -1) == CODE_DONE;
	}

	public static boolean parseModifyWatchResult(InputStream in) throws IOException
	{
		return parseResult(in).getInt("code", -1) == CODE_DONE;
	}
}
