/*
 * Shows saved recent searches from a database cursor. It offers each one to run again. When the
 * cursor has rows, a SimpleCursorAdapter binds each row's category, location name and date to the
 * list item views. When it has none, the cursor is closed and a placeholder layout, inflated once
 * and cached, is shown instead. A tap reads further columns from that row's cursor, stores them in
 * the shared search state and starts a search from the first page.
 */
package com.zaldavik.viewcontroller;

import android.content.Context;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.zaldavik.R;
import com.zaldavik.listener.IbwsKeyListener;
import com.zaldavik.providers.RecentSearchDbManager;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.views.SearchMainTab;

public class SearchRecentSearchController implements IbwsKeyListener, AdapterView.OnItemClickListener  {

	private Context mContext = null;	
	private SearchMainTab mParentView = null;
	private View mRecentSearchView = null;
			
	public SearchRecentSearchController(Context context, SearchMainTab parentView) {
		mContext = context;
		mParentView = parentView;		
	}

	public boolean handleKeyPress(int keyCode, KeyEvent event) {
		// No custom back behavior here, so upper layers handle the event.
        return false;
	}
	
	public View getView() {			
		View rv;
		Cursor c = RecentSearchDbManager.get().fetchRecentSearchItems();
		// A non-empty cursor is left open because the adapter reads from it. An empty one is
		// closed here, since nothing else holds it.
		if(c.getCount() > 0){
			ListView listView = new ListView(mContext);
			rv = listView;
			// The column names and view ids pair up by index: col_category fills
			// recentCategoryText, and so on.
			listView.setAdapter(new SimpleCursorAdapter(mContext, R.layout.search_recent_list_item, c, 
					new String[]{"col_category", "col_loc_name", "col_date"}, 
					new int[]{R.id.recentCategoryText, R.id.recentLocationText, R.id.recentDateText}));
			listView.setOnItemClickListener(this);
		}else{
			c.close();
			if(mRecentSearchView == null){
				mRecentSearchView = View.inflate(mContext, R.layout.recent_search_layout, null);
	        }
	        rv = mRecentSearchView;
		}
		
		return rv;
	}

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ApplicationState.getInstance().mIBuyweSellActivity.getLocalyticsSession().tagEvent("Search.Recent");
        // the search runs with the tapped row's category, order, place and text
        ApplicationState appState = ApplicationState.getInstance();
        // A cursor-backed adapter returns its cursor already moved to the tapped row, so the
        // getColumnIndex reads below take that row's values.
        Cursor c = (Cursor) parent.getItemAtPosition(position);
        appState.mSearchItem.setCategoryId(c.getInt(c.getColumnIndex("col_cat_id")));
        appState.mSearchItem.setOrderBy(c.getString(c.getColumnIndex("col_orderby")));
        appState.saveUserLocationInfo(c.getInt(c.getColumnIndex("col_loc_id")), c.getString(c.getColumnIndex("col_loc_name")));
        mParentView.doSearch(1, ApplicationState.ADS_PER_PAGE, c.getString(c.getColumnIndex("col_free_text")));
    }


}
