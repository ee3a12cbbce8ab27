/*
 * End-to-end checks of the Search tab against the in-test backend reached through AppRun. They
 * cover free-text search with paging and a watch offer, category browsing, around-me, popular and
 * recent terms, ad details with pictures, tip a friend, and contact the seller. Each test seeds
 * ads under a fresh user, opens the tab with open(), and then follows screens pushed onto the
 * tab's BetterViewFlipper, where top() reads the last child. Answers arrive asynchronously, so
 * every read of new content first waits with waitFor, and results() waits for a different top
 * screen, not merely any list.
 */
package com.zaldavik;

import static com.zaldavik.AppRun.click;
import static com.zaldavik.AppRun.clickItem;
import static com.zaldavik.AppRun.placeAd;
import static com.zaldavik.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldavik.backend.Backend;
import com.zaldavik.data.AdItem;
import com.zaldavik.preferences.SharedPreferencesWrapper;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.utils.Dictionary;
import com.zaldavik.views.BetterViewFlipper;
import com.zaldavik.views.SearchMainTab;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
    /**
     * Both are set by open(), so every helper that touches mTab needs open() called first.
     */
    private SearchActivity mSearch;
    private SearchMainTab mTab;

    /**
     * The nanoTime suffix gives each sign-up a distinct email, so repeated calls never reuse an
     * address already in the backend.
     */
    private static String user(String name) {
        return AppRun.signUp(name + System.nanoTime() + "@example.com", "secret");
    }

    private void open() {
        mSearch = AppRun.searchTab();
        // The tab view is reached as the parent of its view flipper.
        mTab = (SearchMainTab) mSearch.findViewById(R.id.search_main_view_flipper).getParent();
    }

    private View top() {
        BetterViewFlipper flipper = mTab.getViewFlipper();
        // The last child is the screen most recently pushed, the one on show.
        return flipper.getChildAt(flipper.getChildCount() - 1);
    }

    /** The list of the newest result page, once its answer is in. */
    private ListView results(View before) {
        // All three conditions are needed: a new top screen, a ViewGroup whose first child is a
        // ListView, and an adapter set. Without them an old page, or a list still loading, could
        // be returned.
        waitFor("search results", () -> top() != before && top() instanceof ViewGroup
                && ((ViewGroup) top()).getChildAt(0) instanceof ListView
                && ((ListView) ((ViewGroup) top()).getChildAt(0)).getAdapter() != null);
        return (ListView) ((ViewGroup) top()).getChildAt(0);
    }

    /**
     * Captures the current top before searching, so results() waits for the new page rather than
     * returning the one already shown.
     */
    private ListView searchFor(String term) {
        View before = top();
        AppRun.type(mTab, R.id.searchEditText, term);
        click(mTab, R.id.ImageButtonSearch);
        return results(before);
    }

    /**
     * Adapter items are Dictionary nodes that wrap the AdItem.
     */
    private static AdItem item(Adapter adapter, int position) {
        return (AdItem) ((Dictionary) adapter.getItem(position)).getDictionaryItem();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Unlike result pages, which wrap their list, these pushed screens are the ListView itself.
     */
    private ListView pushedList(int button) {
        click(mTab, button);
        waitFor("a list", () -> top() instanceof ListView && ((ListView) top()).getAdapter() != null);
        return (ListView) top();
    }

    /**
     * J4: a term with more than a page of ads, next page, a page picked, then a term with none,
     * whose watch offer signs up (J15) and places the watch, its duration left empty; a search
     * with the backend out of reach stops waiting.
     */
    @Test
    public void freeTextSearchPagesThroughResults() {
        // Thirty matches make two pages: 25 rows on the first page and 30 − 25 = 5 on the second.
        String user = user("pager");
        for (int i = 1; i <= 30; i++) {
            placeAd(user, "Lampshade " + i, 1005, 1);
        }
        // Adds a red picture to the last placed ad, which heads the results as "Lampshade 30", so
        // its thumbnail can be awaited. "100" is the success code.
        assertEquals("100", AppRun.placeImage(AppRun.backend().users.get(AppRun.backend().users.size() - 1).email,
                "secret", AppRun.backend().ads.get(AppRun.backend().ads.size() - 1).id, java.awt.Color.RED));
        open();
        ListView list = searchFor("lampshade");
        assertEquals(25, list.getAdapter().getCount());
        // SEARCH_RESULT_TOTAL holds the full hit count, 30, while the page shows 25.
        assertEquals(30, ApplicationState.SEARCH_RESULT_TOTAL);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Lampshade 30", text(row, R.id.resTitle));
        assertEquals("100kr", text(row, R.id.resPrice));
        assertEquals("Stockholm", text(row, R.id.resLoc));
        // The date depends on when the ad was placed, so it is only checked for being non-empty.
        assertFalse(text(row, R.id.resDate).isEmpty());
        AdItem first = item(list.getAdapter(), 0);
        waitFor("the thumbnail", () -> first.getBitmapIcon() != null);

        View page1 = top();
        // The next page starts at "Lampshade 5", so results run newest first.
        click(page1, R.id.btnPagerNext);
        ListView next = results(page1);
        assertEquals(5, next.getAdapter().getCount());
        assertEquals("Lampshade 5", item(next.getAdapter(), 0).mTitle);

        View page2 = top();
        ((Spinner) page2.findViewById(R.id.tvPagerPageNo)).setSelection(0);
        ListView back = results(page2);
        assertEquals(25, back.getAdapter().getCount());
        assertEquals("Lampshade 30", item(back.getAdapter(), 0).mTitle);

        // A term with no hits opens "No ads found"; its positive button here leads to the login
        // screen, which has username_edit.
        AppRun.type(mTab, R.id.searchEditText, "no such thing");
        click(mTab, R.id.ImageButtonSearch);
        waitFor("the offer to watch", () -> "No ads found".equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AppRun.press(ShadowAlertDialog.getLatestAlertDialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(top().findViewById(R.id.username_edit) != null);

        // Every field is filled, with a unique email and the terms box checked, so the sign-up
        // passes the form's checks.
        click(top(), R.id.btn_signup);
        View form = top();
        for (int field : new int[] {R.id.firstname_edit, R.id.lastname_edit, R.id.password_edit, R.id.phone_edit}) {
            AppRun.type(form, field, "watcher");
        }
        AppRun.type(form, R.id.email_edit, "watcher" + System.nanoTime() + "@example.com");
        ((android.widget.CheckBox) form.findViewById(R.id.CheckBoxTerms)).setChecked(true);
        click(form, R.id.btn_signup_ok);
        // A successful sign-up carries on to the watch dialog, found by its term field.
        waitFor("the watch form", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.EditTextWatchTerm) != null);
        android.app.AlertDialog watch = ShadowAlertDialog.getLatestAlertDialog();
        AppRun.type(watch.getWindow().getDecorView(), R.id.EditTextWatchTerm, "no such thing");
        // The duration is left empty, yet the backend records "5", so an empty duration ends up as
        // 5.
        AppRun.type(watch.getWindow().getDecorView(), R.id.EditTextWatchDuration, "");
        AppRun.press(watch, android.content.DialogInterface.BUTTON_POSITIVE);
        AppRun.settle();
        Backend.Watch placed = AppRun.backend().watches.get(AppRun.backend().watches.size() - 1);
        assertEquals("no such thing", placed.term);
        assertEquals("5", placed.duration);

        // While down is set the backend cannot be reached, and the search must end on the same "No
        // ads found" dialog instead of waiting. The finally block clears the flag whether or not
        // the wait succeeds.
        AppRun.backend().down = true;
        try {
            AppRun.type(mTab, R.id.searchEditText, "lampshade");
            click(mTab, R.id.ImageButtonSearch);
            waitFor("the search to stop waiting", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && "No ads found"
                    .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        } finally {
            AppRun.backend().down = false;
        }
    }

    /** J5: top category, sub category, then only that sub category's ads. */
    @Test
    public void categorySearchFindsOnlyTheSubCategory() {
        // One ad in sub category 1001 and one in 1002, so a search in one of them can show the
        // other is left out.
        String user = user("category");
        placeAd(user, "Category car", 1001, 1);
        placeAd(user, "Category bike", 1002, 1);
        open();
        ListView top = pushedList(R.id.btnsearch_category);
        // Eight top categories; each row's text starts with two spaces and carries an icon in the
        // left compound-drawable slot.
        assertEquals(8, top.getAdapter().getCount());
        TextView vehicles = (TextView) top.getAdapter().getView(0, null, top);
        assertEquals("  Vehicles", vehicles.getText().toString());
        assertTrue(vehicles.getCompoundDrawables()[0] != null);
        // Tapping the first top category replaces the top with its two sub categories.
        clickItem(top, 0);
        ListView sub = (ListView) top();
        assertEquals(2, sub.getAdapter().getCount());

        View before = top();
        // Every result must carry category 1001, and the car ad must be among them.
        clickItem(sub, 0);
        ListView list = results(before);
        boolean car = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AdItem ad = item(list.getAdapter(), i);
            assertEquals(1001, ad.mCat_id);
            car |= ad.mTitle.equals("Category car");
        }
        assertTrue(car);
    }

    /** J6: around a simulated position only the ad within the distance comes back. */
    @Test
    public void aroundMeFindsOnlyNearAds() {
        String user = user("around");
        // The near ad is about a thousandth of a degree from the fix below; the far one is several
        // degrees away.
        placeAd(user, "Orbit near", 1006, 1, "latitude", "59.3310", "longitude", "18.0710");
        placeAd(user, "Orbit far", 1006, 2, "latitude", "57.7089", "longitude", "11.9746");
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // A network provider must be enabled, or no fix is taken.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        open();
        AppRun.simulateFix(59.33, 18.07);
        click(mTab, R.id.btnsearch_around);
        View map = mSearch.findViewById(R.id.mapview);
        // Runs pending main-thread work, then draws the map once. Math.max(1, ...) guards against
        // a zero size before layout, which createBitmap rejects.
        shadowOf(Looper.getMainLooper()).idle();
        map.draw(new Canvas(Bitmap.createBitmap(Math.max(1, map.getWidth()), Math.max(1, map.getHeight()),
                Bitmap.Config.ARGB_8888)));
        // The around-me centre comes from the fix, and the distance defaults to 5.
        assertEquals(59.33, ApplicationState.getInstance().getAroundMeLat(), 0.01);
        assertEquals(5, ApplicationState.getInstance().getAroundMeDistance());

        // With around-me set, the free-text search returns only the near ad.
        ListView list = searchFor("orbit");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Orbit near", item(list.getAdapter(), 0).mTitle);
    }

    /** J7, J8: most searched and latest terms; a tap searches the term. */
    @Test
    public void popularAndRecentSearchesListTermsAndSearchThem() {
        String user = user("popular");
        placeAd(user, "Zebra print", 1005, 1);
        // Twenty searches for zebra, then one for yak: yak is the latest term and zebra the most
        // searched.
        for (int i = 0; i < 20; i++) {
            AppRun.post("searchForAds.php", "q", "zebra");
        }
        AppRun.post("searchForAds.php", "q", "yak");
        open();
        ListView recent = pushedList(R.id.btnsearch_recent);
        assertEquals("  yak", ((TextView) recent.getAdapter().getView(0, null, recent)).getText().toString());
        // Pops the recent list before pushing the popular one.
        AppRun.back(mSearch);

        ListView popular = pushedList(R.id.btnsearch_popular);
        assertEquals("  zebra", ((TextView) popular.getAdapter().getView(0, null, popular)).getText().toString());
        View before = top();
        // Tapping a term runs a search for it.
        clickItem(popular, 0);
        ListView list = results(before);
        assertEquals("Zebra print", item(list.getAdapter(), 0).mTitle);
    }

    /**
     * Opens the first hit's details and returns that pushed screen.
     */
    private View openDetails(String title) {
        ListView list = searchFor(title);
        clickItem(list, 0);
        return top();
    }

    /**
     * The pictures are single colours, so the pixel at (10, 10) tells which one is shown. The
     * drawable must be a BitmapDrawable at least 11 by 11.
     */
    private static int shownColor(View imageView) {
        return ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap().getPixel(10, 10);
    }

    /** J9: details of an ad with two pictures; a tap shows the full picture, a fling the next one. */
    @Test
    public void adDetailsShowFieldsGalleryAndFullPictures() {
        String user = user("gallery");
        int ad = placeAd(user, "Gallery chair", 1005, 1);
        String email = AppRun.backend().users.get(AppRun.backend().users.size() - 1).email;
        AppRun.placeImage(email, "secret", ad, java.awt.Color.RED);
        AppRun.placeImage(email, "secret", ad, java.awt.Color.BLUE);
        open();
        View details = openDetails("gallery chair");
        assertEquals("Gallery chair", text(details, R.id.TextViewTitle));
        assertEquals("100kr", text(details, R.id.TextViewPrice));
        assertEquals("New", text(details, R.id.TextViewCondition));
        assertEquals("Stockholm", text(details, R.id.TextViewLocation));
        assertEquals("Furniture", text(details, R.id.TextViewCategory));
        assertEquals("About Gallery chair", text(details, R.id.TextViewAdInfo));

        AdapterView<?> gallery = (AdapterView<?>) details.findViewById(R.id.buy_info_gallery);
        waitFor("both pictures", () -> gallery.getAdapter().getCount() == 2);
        clickItem(gallery, 0);
        View picture = top().findViewById(R.id.ImageViewShowImage);
        waitFor("the full picture", () -> picture.getVisibility() == View.VISIBLE);
        assertEquals(Color.RED, shownColor(picture));
        // A fling with a negative x velocity, sent straight to the activity with null events,
        // moves on to the next picture, the blue one.
        mSearch.onFling(null, null, -800f, 0f);
        waitFor("the next picture", () -> picture.getVisibility() == View.VISIBLE && shownColor(picture) == Color.BLUE);
    }

    /** J11, J12: tip a friend shares title and price; contact checks the form, then reaches the seller. */
    @Test
    public void tipAndContactSellerFromAdDetails() {
        // The stored name pre-fills the name field of the contact form.
        SharedPreferencesWrapper.saveString(RuntimeEnvironment.getApplication(), "nliusername", "Anna");
        String user = user("contact");
        int ad = placeAd(user, "Contact table", 1005, 1);
        open();
        View details = openDetails("contact table");
        click(details, R.id.btnTipAFriend);
        // Tip a friend starts a chooser; the shared text is in the intent it wraps.
        Intent chooser = shadowOf(mSearch).getNextStartedActivity();
        String tip = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(tip.contains("Contact table") && tip.contains("100kr"));

        click(details, R.id.btnRequestBuy);
        View form = top();
        assertEquals("Anna", text(form, R.id.req_buy_name));
        AppRun.type(form, R.id.req_buy_email, "anna@example.com");
        AppRun.type(form, R.id.req_buy_phone, "0709876543");
        // With the message still empty, sending fails: the notice turns red and an alert asks for
        // all the fields.
        click(form, R.id.btnReqSend);
        assertEquals(Color.RED, ((TextView) form.findViewById(R.id.req_buy_textview_msg)).getCurrentTextColor());
        assertEquals("Fill in all the fields to contact the seller.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        AppRun.type(form, R.id.req_buy_message, "Is it still for sale?");
        click(form, R.id.btnReqSend);
        waitFor("the done dialog", () -> "Your message was sent to the seller.".equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        Backend backend = AppRun.backend();
        Map<String, String> contact = backend.contacts.get(backend.contacts.size() - 1);
        // The backend records the ad id as a string, so it is compared as "" + ad.
        assertEquals("" + ad, contact.get("ad"));
        assertEquals("Anna", contact.get("name"));
        assertEquals("anna@example.com", contact.get("email"));
        assertEquals("Is it still for sale?", contact.get("message"));
    }
}
