/*
 * Drives a drill-down category picker held in a view flipper. getView builds the top-level list
 * for a category tree and resets the shared depth counter. A tap on a node with children pushes a
 * sub-list onto the flipper, slides to it and moves mDictionary down to that node; a tap on a leaf
 * hands its CategoryItem to the parent tab and pops the pushed lists plus one more view.
 * handleKeyPress undoes one push on Back. The depth counter lives in the ApplicationState
 * singleton, so it must stay in step with the views this class adds to the flipper.
 */
package com.zaldavik.viewcontroller;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldavik.R;
import com.zaldavik.data.CategoryItem;
import com.zaldavik.listener.IbwsKeyListener;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.utils.Dictionary;
import com.zaldavik.views.BetterViewFlipper;
import com.zaldavik.views.CreateAdMainTab;

public class SelectCategoryController implements AdapterView.OnItemClickListener,IbwsKeyListener {

	/**
	 * The tree node whose children the visible list shows; it moves down on each drill-in and back
	 * up on Back.
	 */
	private Dictionary mDictionary;
	private CreateAdMainTab mParentView;
	private BetterViewFlipper mViewFlipper;
	private Context mContext;	
	private ApplicationState mAppState;
	

	public SelectCategoryController(Context context,CreateAdMainTab parent,Dictionary dic, BetterViewFlipper flipper)
	{
		mContext = context;
		mDictionary = dic;
		mParentView = parent;
		mViewFlipper= flipper;		
		mAppState = ApplicationState.getInstance();		
	}
	
	public ListView getView(Dictionary dic )
	{
		
		mDictionary = dic;
		// Zero means only the root list is showing; onItemClick and handleKeyPress count pushed
		// sub-lists up and down from here.
		mAppState.mSelectCategoryViewDepth = 0;
		
		ListView lv = 	new ListView(mContext);
		lv.setAdapter(new CategoryListAdapter(mDictionary, mContext));
		lv.setOnItemClickListener(this);
		
		return lv;
	}
	
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// A leaf ends the selection, so the chosen item goes to the parent view and the picker is
		// unwound instead of going deeper.
		if(!mDictionary.hasChildren(position))
		{
			Dictionary d =mDictionary.getChild(position);
			CategoryItem item = (CategoryItem) d.getDictionaryItem();
			
			mParentView.setCategoryItem(item);
			
			// Pops one sub-list per level drilled into; at depth 2 this removes two views and
			// leaves the counter at 0.
			while(mAppState.mSelectCategoryViewDepth > 0)
			{
				mAppState.mSelectCategoryViewDepth--;
				mViewFlipper.removeViewAt(mViewFlipper.getChildCount()-1);
			}
			
			// Removes one view beyond the pushed sub-lists, the last child left after the loop,
			// then steps the flipper back one index.
			mViewFlipper.removeViewAt(mViewFlipper.getChildCount()-1);
			mViewFlipper.showPrevious();
			return;
		}
		
		// Replacing the current node makes later taps index into this child's children, and lets
		// Back climb through getParentNode.
		mDictionary =mDictionary.getChild(position);
		CategoryItem item = (CategoryItem) mDictionary.getDictionaryItem();
		ListView v = 	new ListView(mContext);
		// The tapped category's mPicId picks the single icon used on every row of the new
		// sub-list.
		v.setAdapter(new SubCategoryListAdapter(mDictionary, mContext,item.mPicId));
		v.setOnItemClickListener(this);
		
		mViewFlipper.addView(v);
		mViewFlipper.showNext();
		// Counted after the view is pushed so the depth matches the number of sub-lists on the
		// flipper.
		mAppState.mSelectCategoryViewDepth++;
		
	
		
	}
	
	@Override
	public boolean handleKeyPress(int keyCode, KeyEvent event) {
		// False reports the key as not consumed, as with Back at depth 0, leaving the caller to
		// handle it.
		boolean bExit = false;
		
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(mAppState.mSelectCategoryViewDepth>0)
			{
				// The item is the open sub-list's own category; the root above it has none.
				CategoryItem item = (CategoryItem) mDictionary.getDictionaryItem();
				if (mDictionary.getParentNode() != null) {
					mDictionary = mDictionary.getParentNode();
				}
	
				// Only a node with its own item drops a view: the flipper steps back while the
				// sub-list is still a child, then that last child is removed and the key is
				// reported handled.
				if(item!=null)
				{
					mViewFlipper.showPrevious();
					mViewFlipper.removeViewAt(mViewFlipper.getChildCount()-1);
					mAppState.mSelectCategoryViewDepth--;
					bExit 	=true;
				}
				
			}
			
		}
		
		return bExit;		
	}
	

	
	/**
	 * Lists the root node's children, each row with its own category icon chosen from the child's
	 * id.
	 */
	private static class CategoryListAdapter extends BaseAdapter{
		
		private Dictionary mData;
		private Context mContext;
		private Drawable mRightArrowIcon;
		
		public CategoryListAdapter(Dictionary data,Context context)
		{
			mData = data;
			mContext = context;	
			
			mRightArrowIcon= mContext.getResources().getDrawable(R.drawable.right_arrow_small);											
			// setCompoundDrawables draws with the bounds already set, so every drawable needs them
			// first; this arrow is built once and shared by all rows.
			mRightArrowIcon.setBounds(0,0,22,24);
		
		}


		@Override
		public int getCount() {

			return mData.getNbrOfChildren();
		}

		@Override
		public Object getItem(int position) {
	
			return mData.getChild(position);
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder ;
			Dictionary d =mData.getChild(position);
			CategoryItem item = (CategoryItem) d.getDictionaryItem();
				
			if(convertView==null)
			{			
				convertView = View.inflate(mContext,R.layout.search_list_item,null);
			
				holder = new ViewHolder();		
				holder.textview = (TextView) convertView.findViewById(R.id.search_item_text);
				// The tag keeps the holder so a recycled row skips findViewById.
				convertView.setTag(holder);
			}
			else{			
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Looked up per row because each top-level category has its own icon; id 386 gives
			// cat_electronics.
			Drawable drawable = mContext.getResources().getDrawable(getImageFromPosition(item.mId));
			drawable.setBounds(0,0,40,40);
			
			holder.textview.setCompoundDrawables(drawable, null, mRightArrowIcon, null);
			// The leading spaces put a gap between the icon and the name.
			holder.textview.setText("  "+item.mName);
			
			return convertView;
		}
		
	}
	
	/**
	 * Lists a sub-category's children; every row shows the parent category's icon rather than one
	 * per child.
	 */
	private static class SubCategoryListAdapter extends BaseAdapter{
		
		private Dictionary mData;
		private Context mContext;
		private Drawable mIcon;
		private Drawable mRightArrowIcon;
		
		public SubCategoryListAdapter(Dictionary data,Context context,int cat_id)
		{
			mData = data;
			mContext = context;	
			
			mIcon= mContext.getResources().getDrawable(getImageFromPosition(cat_id));
			mIcon.setBounds(0,0,40,40);
			
			mRightArrowIcon= mContext.getResources().getDrawable(R.drawable.right_arrow_small);											
			mRightArrowIcon.setBounds(0,0,22,24);
			
			
		}


		@Override
		public int getCount() {

			return mData.getNbrOfChildren();
		}

		@Override
		public Object getItem(int position) {
	
			return mData.getChild(position);
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder ;
			if(convertView==null)
			{			
				convertView = View.inflate(mContext,R.layout.search_list_item,null);
				
				
				holder = new ViewHolder();		
				holder.textview = (TextView) convertView.findViewById(R.id.search_item_text);
				
				// The icon and arrow are identical for every row, so they are set once on
				// inflation and recycled views keep them.
				holder.textview.setCompoundDrawables(mIcon, null, mRightArrowIcon, null);
				convertView.setTag(holder);
			}
			else{			
				holder = (ViewHolder) convertView.getTag();
			}
			
		
			Dictionary d =mData.getChild(position);
			CategoryItem item = (CategoryItem) d.getDictionaryItem();
			// Set on every call because a recycled row still holds the name from its earlier
			// position.
			holder.textview.setText("  "+item.mName);
			
			return convertView;
		}
		
	}
	
	
	private static class ViewHolder{
		TextView textview;
		
	}
	
	/**
	 * Maps the eight ids 385 to 392 to category drawables; any other id, such as 0, falls back to
	 * ibws_icon.
	 */
	private static int getImageFromPosition(int cat_id)
	{
		int image_id;
		switch(cat_id)
		{
			case 385:
			image_id = R.drawable.cat_vehicles; 
			
			break;
			case 386:
				image_id = R.drawable.cat_electronics; 
				break;
			case 387:
				image_id = R.drawable.cat_home_family; 
				break;
			case 388:
				image_id = R.drawable.cat_leisure_hoby; 
				break;
			case 389:
				image_id = R.drawable.cat_housing; 
				break;
			case 390:
				image_id = R.drawable.cat_business; 
				break;
			case 391:
				image_id = R.drawable.cat_tools; 
				break;
			case 392:
				image_id = R.drawable.cat_other; 
				break;
			default:
				image_id = R.drawable.ibws_icon; 
				break;
				
		}
		
		return image_id;
	}

}
