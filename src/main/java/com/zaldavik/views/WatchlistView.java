/*
 * Shows the user's watches in a list and routes taps to dialogs of AdManagerActivity: the watch to
 * edit or remove is first handed over through ApplicationState, then the dialog is shown. The list
 * itself is mItems, which setResult replaces and updateItem and removeItem change; each change
 * ends in notifyDataSetChanged so the adapter redraws from it.
 */
package com.zaldavik.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldavik.AdManagerActivity;
import com.zaldavik.R;
import com.zaldavik.data.CurrencyItem;
import com.zaldavik.data.WatchListItem;
import com.zaldavik.utils.ApplicationState;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The user's watchlist (watchlist_main_layout). A tap opens the watch for editing, a long press
 * asks to remove it, and the new-watch button opens an empty watch.
 */
public class WatchlistView extends LinearLayout implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * 86,400,000 ms, used to add a watch's duration in days to its date.
	 */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private ApplicationState mAppState = ApplicationState.getInstance();
	private AdManagerActivity mParent;
	private ListView mListView;
	/**
	 * The adapter reads this field on each call, so replacing it in setResult takes effect at the
	 * next notify.
	 */
	private ArrayList<WatchListItem> mItems = new ArrayList<WatchListItem>();
	private WatchlistAdapter mAdapter = new WatchlistAdapter();

	public WatchlistView(Context context, AdManagerActivity parent, BetterViewFlipper viewFlipper) {
		super(context);
		mParent = parent;
		addView(View.inflate(context, R.layout.watchlist_main_layout, null));
		mListView = (ListView) findViewById(R.id.ListViewWatchlist);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		Button btnNew = (Button) findViewById(R.id.ButtonNewWatchlistItem);
		btnNew.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A new watch has an empty id, currency 1 and duration 5; the empty id is what
				// updateItem uses to tell it apart.
				mAppState.setWatchlistItemToEdit(new WatchListItem("", "", "", "", 1, 5L, ""));
				mParent.showDialog(ApplicationState.DIALOG_EDIT_WATCHLIST_ITEM);
			}
		});
	}

	public void setResult(ArrayList<WatchListItem> items) {
		mItems = items;
		mAdapter.notifyDataSetChanged();
		// The search progress dialog closes when the list arrives.
		mParent.dismissDialog(ApplicationState.DIALOG_SEARCH);
	}

	/**
	 * Refreshes the item with the same id, or adds a new watch (empty id) when the list has none;
	 * a watch not yet stored is found only as the same object, so each new watch is added once. A
	 * stored watch that the list no longer has was removed meanwhile, and stays out.
	 */
	public void updateItem(WatchListItem item) {
		// A new watch skips indexOf, which goes by WatchListItem's equals, and is matched only by
		// the identity loop below.
		int idx = item.getItemId().equals("") ? -1 : mItems.indexOf(item);
		for (int i = 0; i < mItems.size(); i++) {
			// Identity wins over equals: when the edited object itself is in the list, its last
			// position is used.
			if (mItems.get(i) == item) {
				idx = i;
			}
		}
		if (idx >= 0) {
			mItems.set(idx, item);
		} else if (item.getItemId().equals("")) {
			mItems.add(item);
		}
		updateView();
	}

	public void removeItem(WatchListItem item) {
		// remove goes by equals and drops only the first match.
		mItems.remove(item);
		updateView();
	}

	public void updateView() {
		mAdapter.notifyDataSetChanged();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mAppState.setWatchlistItemToEdit(mItems.get(position));
		mParent.showDialog(ApplicationState.DIALOG_EDIT_WATCHLIST_ITEM);
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		mAppState.setWatchListItemToRemove(mItems.get(position));
		mParent.showDialog(ApplicationState.DIALOG_DELETE_WATCHLIST_ITEM);
		// Returning true consumes the long press so no click follows it.
		return true;
	}

	/**
	 * The last day of the watch: its date plus its duration in days, or its date as given when it
	 * can't be read.
	 */
	private static String expiry(WatchListItem item) {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date start = day.parse(item.getDate());
			// DAY_MILLIS is long, so the sum is computed in long; a watch with duration 5 shows
			// the day five days after its date.
			return day.format(new Date(start.getTime() + item.getDuration() * DAY_MILLIS));
		} catch (ParseException e) {
			// Text that does not start with a yyyy-MM-dd date is shown unchanged.
			return item.getDate();
		}
	}

	private class WatchlistAdapter extends BaseAdapter {
		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public long getItemId(int position) {
			// Row ids are positions, so clicks map straight to mItems indexes.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are inflated once and reused; every text is set below so a reused row shows
				// no stale values.
				convertView = View.inflate(getContext(), R.layout.watchlist_item, null);
			}
			WatchListItem item = mItems.get(position);
			CurrencyItem currency = mAppState.getCurrencyById(item.getCurrency());
			// A currency code the app does not know shows no symbol; prices 100 and 500 then read
			// 100 - 500 and a trailing space.
			String symbol = currency == null ? "" : currency.getSymbol();
			((TextView) convertView.findViewById(R.id.TextViewWatchTerm)).setText(item.getValue());
			((TextView) convertView.findViewById(R.id.TextViewPriceRange)).setText(
					item.getPriceFrom() + " - " + item.getPriceTo() + " " + symbol);
			((TextView) convertView.findViewById(R.id.TextViewWatchlistItemExpires)).setText(expiry(item));
			return convertView;
		}
	}
}
