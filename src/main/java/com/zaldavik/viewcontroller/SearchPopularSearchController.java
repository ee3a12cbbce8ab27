/*
 * Shows a list of popular or recent search words fetched over the network. getView creates a fresh
 * ListView and queues a PopularSearchRequest or RecentSearchRequest with this controller. When the
 * words arrive, networkRequestDone fills that list. Popular words are fetched only once: later
 * calls reuse the stored words, or show a placeholder layout if the list came back empty. Recent
 * words are fetched again on every call. Tapping a word runs a search from the first page with
 * that word as the text.
 */
package com.zaldavik.viewcontroller;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldavik.R;
import com.zaldavik.listener.IbwsKeyListener;
import com.zaldavik.network.PopularSearchRequest;
import com.zaldavik.network.RecentSearchRequest;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.views.SearchMainTab;

import java.util.ArrayList;

public class SearchPopularSearchController implements IbwsKeyListener, AdapterView.OnItemClickListener {

	private Context mContext = null;	
	private SearchMainTab mParentView = null;
	private View mPopularSearchView = null;
	private boolean mShowRecent;
	private ArrayList<String> mSearchWords = null;
    private ListView listView; 
    
	public SearchPopularSearchController(Context context, SearchMainTab parentView, boolean showRecent) {
		mContext = context;
		mParentView = parentView;
		mShowRecent = showRecent;
	}
	
	/**
	 * Puts the results on whichever ListView the latest getView created, so it must run after
	 * getView; the click listener is only attached once data exists.
	 */
	public void networkRequestDone(ArrayList<String> list) {
		mSearchWords = list;
		listView.setAdapter(new ListAdapter(list));
		listView.setOnItemClickListener(this);		
	}

	public boolean handleKeyPress(int keyCode, KeyEvent event) {
		// No custom back behavior here, so upper layers handle the event.
        return false;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {    	    	
		ApplicationState.getInstance().mIBuyweSellActivity.getLocalyticsSession().tagEvent("Search.Popular");
		// The position indexes mSearchWords directly, the same list the adapter shows.
		mParentView.doSearch(1,ApplicationState.ADS_PER_PAGE,mSearchWords.get(position));				
	}
	
	public void setShowRecent()
	{
		
	}
	
	public View getView() {	
	
		View view;
		// mSearchWords stays null until the first reply, so popular mode keeps requesting until
		// then; recent mode always requests.
		if(mSearchWords != null && !mShowRecent)
		{
			if(mSearchWords.size() == 0)
			{
				// Inflated once and reused on later calls when the popular list is empty.
				if(mPopularSearchView == null){
					mPopularSearchView = View.inflate(mContext, R.layout.popular_search_layout, null);
		        }
		        view = mPopularSearchView;
			}
			else
			{
				view = listView;
			}
		}
		else
		{
			// The new list stays empty until the queued request calls back into
			// networkRequestDone.
			listView = new ListView(mContext);
			if(mShowRecent)
			{
				RecentSearchRequest req = new RecentSearchRequest(this);
                ApplicationState.getInstance().pendingWorkTask(req);
			}
			else
			{
				PopularSearchRequest req = new PopularSearchRequest(this);
                ApplicationState.getInstance().pendingWorkTask(req);
			}
			view = listView;
		}				
		return view;
	}	
	
	private class ListAdapter extends BaseAdapter{

		ArrayList<String> mList;
		public ListAdapter(ArrayList<String> list) {
			mList = list;
		}
		
		
		public int getCount() {
			return mList.size();
		}

	
		public Object getItem(int position) {
			return null;
		}

		
		public long getItemId(int position) {
			return position;
		}

		
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			// Recycled rows are reused as they are, and only their text is replaced.
			if(convertView == null){
				tv = (TextView)View.inflate(mContext, R.layout.popular_search_item, null);				
			}else{
				tv = (TextView)convertView;
			}
			
			String word = mList.get(position);
			tv.setText("  " + word);			
			
			return tv;
		}
	}
}
