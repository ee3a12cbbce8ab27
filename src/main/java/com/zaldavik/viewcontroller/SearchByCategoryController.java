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
import com.zaldavik.views.SearchMainTab;

/**
 * Controller class for showing search by Category and
 * handling the events pertaining to that.
 */
public class SearchByCategoryController implements AdapterView.OnItemClickListener, IbwsKeyListener {

    private Context mContext;
    private SearchMainTab mParentView = null;
    /**
     * Taken from the parent; every sub-list is pushed onto it as a new child.
     */
    private BetterViewFlipper mViewFlipper = null;
    private Dictionary mDictionary = null;
    private ApplicationState mAppState = null;

    /**
     * Default constructor.
     *
     * @param parentView the parent view
     * @param dic the dictionary
     */
    public SearchByCategoryController(Context context, SearchMainTab parentView, Dictionary dic){
        mContext = context;
        mDictionary = dic;
        mParentView = parentView;
        mViewFlipper = mParentView.getViewFlipper();
        mAppState = ApplicationState.getInstance();
    }

    /**
     * Get the view displaying the search by category.
     * 
     * @param dic dictionary of child/parent nodes
     * @return a view containing the search by category view
     */
    public ListView getView(Dictionary dic) {
        mDictionary = dic;
        // Depth counts sub-lists stacked above this root list. It lives in the ApplicationState
        // singleton, so resetting it here affects every reader of that field.
        mAppState.mSearchByCategoryViewDepth = 0;
        ListView lv = new ListView(mContext);
        lv.setAdapter(new CategoryListAdapter(mDictionary, mContext));
        lv.setOnItemClickListener(this);
        return lv;
    }

    /**
     * @see AdapterView.OnItemClickListener.onItemClick()
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // Do we have children available if so go deeper otherwise search in the chosen category
        if(mDictionary.hasChildren(position)){
            // Descends: later clicks index into this child's children. The clicked category
            // becomes the search category before a leaf is chosen.
            mDictionary = mDictionary.getChild(position);
            CategoryItem item = (CategoryItem)mDictionary.getDictionaryItem();
            ApplicationState.getInstance().mSearchItem.setCategoryId(item.mId);
            ApplicationState.getInstance().mSearchItem.setCategoryName(item.mName);
            
           ListView v = new ListView(mContext);
            // Every row of the sub-list shows the clicked category's icon, chosen from its mPicId.
            v.setAdapter(new SubCategoryListAdapter(mDictionary, mContext,item.mPicId));
            v.setOnItemClickListener(this);
            // Add, show, then count up; handleKeyPress undoes these steps in reverse when going
            // back.
            mViewFlipper.addView(v);
            mViewFlipper.showNext();
            mAppState.mSearchByCategoryViewDepth++;
        }
        else{
            // Leaf: the child is looked up without moving mDictionary, so the current list stays
            // the level that back returns from.
            Dictionary d = mDictionary.getChild(position);
            CategoryItem item = (CategoryItem)d.getDictionaryItem();
            ApplicationState.getInstance().mSearchItem.setCategoryId(item.mId);
            ApplicationState.getInstance().mSearchItem.setCategoryName(item.mName);
            mAppState.mIBuyweSellActivity.getLocalyticsSession().tagEvent("Search.Category");
            mParentView.doSearch(1, ApplicationState.ADS_PER_PAGE);
        }
    }

    /**
     * @see IbwsKeyListener.handleKeyPress()
     */
    public boolean handleKeyPress(int keyCode, KeyEvent event) {

        // If we have custom back behavior when a back-key event is detected
        // on this dialog level we return true, which let's upper layers
        // know that the event should not be handled by them.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Depth 0 means the root list is showing, and back falls through to upper layers.
            if(mAppState.mSearchByCategoryViewDepth > 0) {
                // A null parent leaves mDictionary where it is.
                if(mDictionary.getParentNode() != null) {
                    mDictionary = mDictionary.getParentNode();
                }
                CategoryItem item = (CategoryItem)mDictionary.getDictionaryItem();
                // A node without its own item resets the search to id 0, named "All Categories".
                if(item != null) {
                    ApplicationState.getInstance().mSearchItem.setCategoryId(item.mId);
                    ApplicationState.getInstance().mSearchItem.setCategoryName(item.mName);
                    System.out.println("SearchByCategoryController.handleKeyPress() name= "
                            + item.mName + " id= " + item.mId);
                }
                else {
                    ApplicationState.getInstance().mSearchItem.setCategoryId(0);
                    ApplicationState.getInstance().mSearchItem.setCategoryName("All Categories");
                }
                // Show the previous list first, then remove the last child, which is the one that
                // was on screen.
                mViewFlipper.showPrevious();
                mViewFlipper.removeViewAt(mViewFlipper.getChildCount() - 1);
                mAppState.mSearchByCategoryViewDepth -= 1;
                return true;
            }
        }
        
        return false;
    }




    /**
     * Custom list adapter for the category level.
     */
    private static class CategoryListAdapter extends BaseAdapter{

        private Context mContext;
        private Dictionary mData;
        private Drawable mRightArrowIcon;

        /**
         * Constructor.
         *
         * @param data the categories we want to show in this list
         * @param context the context
         */
        public CategoryListAdapter(Dictionary data, Context context){
            mData = data;
            mContext = context;
            // One arrow shared by all rows. setCompoundDrawables draws with the bounds set
            // beforehand, so they are set here once.
            mRightArrowIcon = mContext.getResources().
            getDrawable(R.drawable.right_arrow_small);

            mRightArrowIcon.setBounds(0, 0, 22, 24);
        }

        /**
         * Get the number of categories in the ListAdapter.
         * 
         * @return number of categories in data
         */
        public int getCount() {
            return mData.getNbrOfChildren();
        }

        /**
         * Get a certain item in the ListAdapter
         * 
         * @param position position in the list adapter
         * @return item at the specified position
         */
        public Object getItem(int position) {
            return mData.getChild(position);
        }


        /**
         * Get a the id of a certain item in the ListAdapter.
         * 
         * @return the position of the item
         */
        public long getItemId(int position) {
            // The id is the row position, the same index onItemClick uses on the dictionary.
            return position;
        }


        /**
         * Get the return view of the ListAdapter
         * 
         * @param position position in the Adapter
         * @param convertView the view to use
         * @return a view showing a certain position in the Adapter
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            Dictionary d = mData.getChild(position);
            CategoryItem item = (CategoryItem)d.getDictionaryItem();

            ViewHolder holder;
            // Reused rows keep their TextView in the tag, so findViewById runs only when a row is
            // first inflated.
            if ( convertView == null )
            {
                convertView = View.inflate(mContext, R.layout.search_list_item, null);

                holder = new ViewHolder();
                holder.textview = (TextView) convertView.findViewById(R.id.search_item_text);
                convertView.setTag( holder );
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // Icon picked per row from the category id and loaded on every bind.
            Drawable icon = mContext.getResources().getDrawable(getImageFromPosition(item.mId));
            icon.setBounds(0, 0, 40, 40);
            
            holder.textview.setCompoundDrawables(icon, null, mRightArrowIcon, null);
            // Leading spaces pad the name away from the icon.
            holder.textview.setText("  " + item.mName);

            return convertView;
        }
    }


    /**
     * Custom list adapter for the sub category level.
     */
    private static class SubCategoryListAdapter extends BaseAdapter{

        private Context mContext;
        private Dictionary mData;
        private Drawable mIcon;
        private Drawable mRightArrowIcon;

        /**
         * Constructor.
         *
         * @param data the sub categories we want to show in this list
         * @param context the context
         * @param cat_id id of the top level category, used to pick its icon
         */
        public SubCategoryListAdapter(Dictionary data, Context context, int cat_id){
            mData = data;
            mContext = context;
            mIcon = mContext.getResources().getDrawable(getImageFromPosition(cat_id));
            mIcon.setBounds(0, 0, 40, 40);
            mRightArrowIcon = mContext.getResources().
            getDrawable(R.drawable.right_arrow_small);

            mRightArrowIcon.setBounds(0, 0, 22, 24);
        }

        /**
         * Get the number of sub categories in the ListAdapter.
         * 
         * @return number of sub categories in data
         */
        public int getCount() {
            return mData.getNbrOfChildren();
        }

        /**
         * Get a certain item in the ListAdapter
         * 
         * @param position position in the list adapter
         * @return item at the specified position
         */
        public Object getItem(int position) {
            return  mData.getChild(position);
        }

        /**
         * Get a the id of a certain item in the ListAdapter.
         * 
         * @return the position of the item
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Get the return view of the ListAdapter
         * 
         * @param position position in the Adapter
         * @param convertView the view to use
         * @return a view showing a certain position in the Adapter
         */
        public View getView(int position, View convertView, ViewGroup parent) {       
            ViewHolder holder;
            if ( convertView == null )
            {
                convertView = View.inflate(mContext, R.layout.search_list_item, null);

                holder = new ViewHolder();
                holder.textview = (TextView) convertView.findViewById(R.id.search_item_text);
                // Set once when the row is created; reused rows keep the icon and arrow, and only
                // the text changes.
                holder.textview.setCompoundDrawables(mIcon, null, mRightArrowIcon, null);
                convertView.setTag( holder );
            }
            else
            {
                
                holder = (ViewHolder) convertView.getTag();
            }
            Dictionary d = mData.getChild(position);
            CategoryItem item = (CategoryItem)d.getDictionaryItem();
            holder.textview.setText("  " +item.mName);

            return convertView;
        }
    }

    /**
     * @return the correct icon for the top level
     */
    private static int getImageFromPosition(int cat_id)
    {
        // Switches on a category id: 385 to 392 each map to a category icon, and any other id,
        // including 0, gets the app icon.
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


    /**
     * A class used as 'cache' for the view items in the custom category list.
     */
    private static class ViewHolder {
        TextView textview;
    }
}
