/*
 * Runs the search result screens of SearchActivity. It builds a result list with a pager below it
 * and fills the list from a Dictionary tree of results. As the user taps, it pushes deeper views
 * onto a BetterViewFlipper: child lists, an ad detail view, a request-to-buy form and a full image
 * view. Each push raises ApplicationState.mSearchResultViewDepth, and each Back or successful send
 * removes one view and lowers it. New pages are fetched through SearchMainTab.doSearch and come
 * back in setSearchResult. Image loads and the buy request are queued with
 * ApplicationState.pendingWorkTask, and the buy outcome is posted through a Handler.
 */
package com.zaldavik.viewcontroller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldavik.OnItemSelectedListenerWrapper;
import com.zaldavik.R;
import com.zaldavik.SearchActivity;
import com.zaldavik.data.AdItem;
import com.zaldavik.data.ConditionItem;
import com.zaldavik.listener.RequestBuyInterface;
import com.zaldavik.listener.RequestImageListener;
import com.zaldavik.network.RequestAdImageListRequest;
import com.zaldavik.network.RequestBuyRequest;
import com.zaldavik.network.RequestImageRequest;
import com.zaldavik.parsers.XmlWrapper;
import com.zaldavik.providers.FavoriteAdsDbManager;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.utils.Dictionary;
import com.zaldavik.utils.UIUtils;
import com.zaldavik.views.BetterViewFlipper;
import com.zaldavik.views.SearchMainTab;
import com.zaldavik.views.ShowAdImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the row click listener for every result list it creates, and receives the buy request
 * outcome through RequestBuyInterface.
 */
public class SearchResultController implements AdapterView.OnItemClickListener, RequestBuyInterface {

    /**
     * Shared singleton; its mSearchResultViewDepth counts the views pushed above the top list, and
     * GalleryAdapter changes it too.
     */
    private ApplicationState mAppState = ApplicationState.getInstance();
    /**
     * The node whose children the current list shows; onItemClick moves it down to a child and
     * goBackInSearch moves it up to the parent.
     */
    private Dictionary mDictionary;
    private RelativeLayout mMainSearchLayout;
    private BetterViewFlipper mViewFlipper;
    /**
     * Built by getView; setSearchResult relies on child 0 being the ListView.
     */
    private LinearLayout mSearchResultListView;
    private Context mContext;
    private TextView mTitle;
    private SearchActivity mSearchActivity;
    /**
     * Bound to the looper of the thread that constructs the controller; handleRequstBuyDone posts
     * its dialog and flipper work through it.
     */
    private Handler mHandler = new Handler();
    private SearchResultController mThis;
    /**
     * Static because the static GalleryAdapter sets it and flingEvent reads it; it is shared by
     * all controllers and holds the latest image view built.
     */
    private static ShowAdImageView mShowImageView;
    
    ImageButton btnPagerFirst;
    ImageButton btnPagerPrevious;
    Spinner tvNumberOfPages;
    ImageButton btnPagerNext;
    ImageButton btnPagerLast;
    
    View mPagerView;
    
    /**
     * Built once in the constructor and attached to each new page spinner in getView.
     */
    OnItemSelectedListenerWrapper listener;
    
    private SearchMainTab mParentView;

    /**
     * The context must be a SearchActivity, because the cast below throws ClassCastException for
     * any other context.
     */
    public SearchResultController(SearchMainTab parent,
    									Context context, 
                                      BetterViewFlipper viewFlipper, 
                                      TextView title, 
                                      RelativeLayout mainSearchLayout) {
    	
    	mParentView = parent;
        mContext = context;
        mViewFlipper = viewFlipper;
        mTitle = title;
        mMainSearchLayout = mainSearchLayout;
        mSearchActivity = (SearchActivity) context;
        mThis = this;
        
    	listener = new OnItemSelectedListenerWrapper(new AdapterView.OnItemSelectedListener()
        {
    		@Override
    		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    		{
    			// The wrapper passes on no selection of a new page's spinner, so the spinner
    			// update that follows a pager button's search starts no second one.
      			// Spinner items are the 1-based page numbers built in setSearchResult. With 10 per
      			// page, page 3 asks for results 21 to 30, both bounds inclusive.
      			Integer page = Integer.parseInt(parent.getItemAtPosition(pos).toString());
    			mParentView.doSearch((page - 1) * ApplicationState.ADS_PER_PAGE + 1, page * ApplicationState.ADS_PER_PAGE);
    		}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
        });
    }
    
    public Context getContext() {
		return mContext;
    }
    
    /**
     * Builds a fresh list and pager on each call, replaces the pager fields and resets the depth
     * to 0. It must run before setSearchResult, which fills mSearchResultListView and these
     * buttons.
     */
    public View getView() {
        mAppState.mSearchResultViewDepth = 0;
        mTitle.setText(R.string.title_search_result);
        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);
        // Weight 1.0 gives the list all the spare height, so the pager keeps its own size at the
        // bottom.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                                   LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
        ListView lv = new ListView(mContext);
        lv.setLayoutParams(param);
        ll.addView(lv);
        
        mPagerView = View.inflate(mContext, R.layout.pager, null);
        
        btnPagerFirst = (ImageButton)mPagerView.findViewById(R.id.btnPagerFirst);
        btnPagerPrevious = (ImageButton)mPagerView.findViewById(R.id.btnPagerBack);
        
        tvNumberOfPages = (Spinner) mPagerView.findViewById(R.id.tvPagerPageNo);
        tvNumberOfPages.setOnItemSelectedListener(listener);
        
        btnPagerNext = (ImageButton)mPagerView.findViewById(R.id.btnPagerNext);
        btnPagerLast = (ImageButton)mPagerView.findViewById(R.id.btnPagerLast);
        
        ll.addView(mPagerView);
        
        mSearchResultListView = ll;
        return mSearchResultListView;
    }

    /**
     * Only to is used to find the page. With 10 per page, to = 30 gives currentPage 3. dictionary
     * becomes the root of the new list.
     */
    public void setSearchResult(int from, int to, Dictionary dictionary) {
        mDictionary = dictionary;
        // DIALOG_SEARCH is dismissed whether or not anything was found.
        mSearchActivity.dismissDialog(ApplicationState.DIALOG_SEARCH);
        
        // An empty result leaves the previous list and pager as they were and shows
        // DIALOG_NO_SEARCH_RESULTS instead.
        if (mDictionary.getNbrOfChildren() > 0) {
        	//Set listview
            ListAdapter ll = new ListAdapter(mDictionary, mContext);
            ((ListView)mSearchResultListView.getChildAt(0)).setAdapter(ll);
            ((ListView)mSearchResultListView.getChildAt(0)).setOnItemClickListener(mThis);
            
            //Set pager
            int currentPage = to / ApplicationState.ADS_PER_PAGE;
            // Ceiling division. A total of 45 at 10 per page gives 4 + 1 = 5 pages, and a total of
            // 40 gives exactly 4.
            int numberOfPages = ApplicationState.SEARCH_RESULT_TOTAL / ApplicationState.ADS_PER_PAGE + ((ApplicationState.SEARCH_RESULT_TOTAL % ApplicationState.ADS_PER_PAGE > 0) ? 1 : 0);
            List<Integer> list = new ArrayList<Integer>();
        	for(int i = 1; i <= numberOfPages; ++i)
        		list.add(i);
        	
        	// The spinner lists 1 to numberOfPages, so the index for a page is that page minus
        	// one.
        	ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(getContext(), android.R.layout.simple_spinner_item, list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            tvNumberOfPages.setAdapter(adapter);
        	tvNumberOfPages.setSelection(currentPage - 1);
            
            // On the first page, the first and previous buttons are disabled and get no listener.
            if(currentPage <= 1)
            {
            	btnPagerFirst.setEnabled(false);
            	btnPagerPrevious.setEnabled(false);
            }
            else
            {
	            // The listeners capture currentPage and numberOfPages from this call, so each one
	            // asks for pages relative to the page shown now.
	            btnPagerFirst.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
		    			// Asks for results 1 to ADS_PER_PAGE, which is page 1.
		    			mParentView.doSearch(1, ApplicationState.ADS_PER_PAGE);
					}
				});
	            
	            btnPagerPrevious.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
		    			// From page 3 at 10 per page, this asks for results 11 to 20, which is
		    			// page 2.
		    			mParentView.doSearch((currentPage - 2) * ApplicationState.ADS_PER_PAGE + 1, (currentPage - 1) * ApplicationState.ADS_PER_PAGE);
					}
				});
            }
            
            // On the last page, the next and last buttons are disabled and get no listener.
            if(currentPage == numberOfPages)
            {
            	btnPagerNext.setEnabled(false);
            	btnPagerLast.setEnabled(false);
            }
            else
            {
	            btnPagerNext.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// From page 3 at 10 per page, this asks for results 31 to 40, which is
						// page 4.
						mParentView.doSearch(currentPage * ApplicationState.ADS_PER_PAGE + 1, (currentPage + 1) * ApplicationState.ADS_PER_PAGE);
					}
				});
	            
	            btnPagerLast.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
		    			// With 5 pages at 10 per page, this asks for 41 to 50; the upper bound can
		    			// go past the real total.
		    			mParentView.doSearch((numberOfPages - 1) * ApplicationState.ADS_PER_PAGE + 1, numberOfPages * ApplicationState.ADS_PER_PAGE);
					}
				});
            }
            
        } else {
        	mSearchActivity.showDialog(ApplicationState.DIALOG_NO_SEARCH_RESULTS);
        }
    }

    /**
     * Only Back is handled. It returns true only while the depth is still at least 0 after
     * stepping back. At depth 2 it steps to 1 and returns true. At depth 0 it still runs
     * goBackInSearch, the depth becomes -1 and it returns false, so the activity gets the key. At
     * -1 nothing runs and it returns false.
     */
    public boolean handleKeyPress(int keyCode, KeyEvent event) {
        boolean handled = false;
        
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mAppState.mSearchResultViewDepth >= 0) {
                goBackInSearch();
                if (mAppState.mSearchResultViewDepth >= 0) {
                    handled = true;
                }
            }
        }
        
        return handled;
    }

    public void goBackInSearch() {
        // Depth 1 means the step leads back to the top list, so the main search layout that the ad
        // detail hid is shown again.
        if (mAppState.mSearchResultViewDepth == 1) {
        	mMainSearchLayout.setVisibility(View.VISIBLE);
        }
        
        // At the root, where there is no parent, the node stays as it is.
        if (mDictionary != null) {
            if (mDictionary.getParentNode() != null) {
                mDictionary = mDictionary.getParentNode();
            }
        }
        // The previous view is shown before the last one is removed, so the view being removed is
        // not the one on display.
        mViewFlipper.showPrevious();
        mViewFlipper.removeViewAt(mViewFlipper.getChildCount() - 1);
        mAppState.mSearchResultViewDepth--;
    }

    /**
     * Caches a row's subviews in its tag, so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        TextView  titel;
        ImageView image;
        TextView  price;
        TextView  location;
        TextView  date;
    }

    /**
     * Lists the children of one Dictionary node and loads their thumbnails lazily. It is static
     * and keeps only the data and context it is given.
     */
    private static class ListAdapter extends BaseAdapter implements RequestImageListener {

        private Dictionary    mData;
        private Context       mContext;
        private ApplicationState mAppState;
        private Bitmap        mDefaultIcon;

        public ListAdapter(Dictionary data, Context context) {
            this.mData = data;
            this.mContext = context;
            mAppState = ApplicationState.getInstance();
            // Decoded once per adapter and shown in each row until that row's thumbnail arrives.
            BitmapDrawable d = (BitmapDrawable)context.getResources().getDrawable(R.drawable.img_no_image);
            mDefaultIcon = d.getBitmap();
        }

        public int getCount() {
            return mData.getNbrOfChildren();
        }

        public Object getItem(int position) {
            return mData.getChild(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView and its ViewHolder when the list passes one back, and inflates a new
         * row otherwise.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.buy_list_item2, null);
                holder = new ViewHolder();
                holder.titel = (TextView)convertView.findViewById(R.id.resTitle);
                holder.image = (ImageView)convertView.findViewById(R.id.resImage);
                holder.price = (TextView)convertView.findViewById(R.id.resPrice);
                holder.location = (TextView)convertView.findViewById(R.id.resLoc);
                holder.date = (TextView)convertView.findViewById(R.id.resDate);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            convertView.setMinimumHeight(70);
            Dictionary d = mData.getChild(position);
            
                // Every child's item is cast to AdItem; any other item type throws
                // ClassCastException here.
                AdItem item = (AdItem)d.getDictionaryItem();
                holder.titel.setText(item.mTitle);
                holder.price.setText(String.valueOf(item.mPrice) + item.getCurrencySymbol());
                holder.date.setText(item.mDate);
                // The place name is resolved from the location id once, then kept on the item for
                // later rows.
                if (item.mPlace == null) {
                    item.mPlace = ApplicationState.getLocationNameFromId(item.mLoc_id);
                }
                
                holder.location.setText(item.mPlace);
                if (item.getBitmapIcon() != null) {
                    holder.image.setImageBitmap(item.getBitmapIcon());
                } else {
                    holder.image.setImageBitmap(mDefaultIcon);
                    //If not already added to worker queue, try now.
                    if (item.shoudlRequestImage()) {
                        // The flag is cleared before the request is queued, so redraws of the same
                        // row while the load runs do not queue a second request.
                        item.setShouldRequestImage(false);
                        final RequestImageRequest req = new RequestImageRequest(item, this, item.getThumbImageUrl());
                        mAppState.pendingWorkTask(req);
                        
                    }
                }
            return convertView;
        }

        /**
         * For implementing ImageRequest listener here.
         * "Do-everything-in-one-class"-approach means it is ok
         * to do UI stuff in this callback method.
         */
        public void imageRequestDone(AdItem adItem, Bitmap bitmap) {
            // The rounded copy is stored on the item, and notifyDataSetChanged redraws the rows so
            // getView finds the icon.
            Bitmap bm = UIUtils.getRoundedCornerBitmap(bitmap);
            adItem.setBitmapIcon(bm);
            
            notifyDataSetChanged();
        }

        public void imageRequestFailed(int status) {
        }

    }

    /**
     * A row whose node has children opens a new list for that node. A row without children opens
     * the ad detail view.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mDictionary.hasChildren(position)) {
            // The controller steps down to the child node first, so the new list and later taps
            // work on that node.
            mDictionary = mDictionary.getChild(position);
            ListView v = new ListView(mContext);
            v.setAdapter(new ListAdapter(mDictionary, mContext));
            v.setOnItemClickListener(this);
            // This pushes one level; the depth rises to match, and Back removes the list again.
            mViewFlipper.addView(v);
            mViewFlipper.showNext();
            mAppState.mSearchResultViewDepth++;
        } else {
        	// Hidden while the ad detail shows; goBackInSearch shows it again when it returns to
        	// depth 1.
        	mMainSearchLayout.setVisibility(View.GONE);
        	
            View adInfoView = View.inflate(mContext, R.layout.buy_ad_info, null);
            TextView title = (TextView) adInfoView.findViewById(R.id.TextViewTitle);
            TextView price = (TextView) adInfoView.findViewById(R.id.TextViewPrice);
            TextView cond = (TextView) adInfoView.findViewById(R.id.TextViewCondition);
            TextView location = (TextView) adInfoView.findViewById(R.id.TextViewLocation);
            TextView info = (TextView) adInfoView.findViewById(R.id.TextViewAdInfo);
            TextView category = (TextView) adInfoView.findViewById(R.id.TextViewCategory);
            // The tapped row's node comes from the list's own adapter, so this works for nested
            // lists too.
            Dictionary d = (Dictionary) parent.getItemAtPosition(position);
            final AdItem adItem = (AdItem)d.getDictionaryItem();
            
            // Stored globally; the tip button reads this field when it is clicked, not the adItem
            // captured here.
            ApplicationState.getInstance().mSelectedAdItem = adItem;
            // Cleared before GalleryAdapter queues a fresh image list request for this ad.
            adItem.clearAdImageObjectList();
            
            title.setText(adItem.mTitle);
            price.setText(String.valueOf(adItem.mPrice)+this.mAppState.getCurrencyById(adItem.mCurencyId).getSymbol());
            ConditionItem condition = this.mAppState.getConditionById(adItem.mCondId);
            // If no condition matches the id, the condition field keeps its layout default.
            if (condition != null) {
                cond.setText(condition.getName());
            }
            location.setText(adItem.mPlace);
            info.setText(adItem.mInfo);
            category.setText(adItem.getCategoryName());
            System.out.println("SearchResultController.onItemClick() CAT_NAME= "+adItem.getCategoryName());
            ImageView imView = (ImageView)adInfoView.findViewById(R.id.img_buy_preview);
            if (adItem.getBitmapIcon() != null) {
                imView.setImageBitmap(adItem.getBitmapIcon());
            } else {
                imView.setImageBitmap(((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.img_no_image)).getBitmap());
            }
            Button btnAddToWatchlist = (Button)adInfoView.findViewById(R.id.btnAddToWatchlist);
            btnAddToWatchlist.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    
                    // Stores the ad as TYPE_FAVORITE and confirms it with a short toast.
                    FavoriteAdsDbManager.get().addWatchlistItem(adItem, FavoriteAdsDbManager.TYPE_FAVORITE);
                    Toast.makeText(mContext,R.string.added_to_favorites_message,Toast.LENGTH_SHORT).show();
                }
            });
            Button btnTipAFriend = (Button)adInfoView.findViewById(R.id.btnTipAFriend);
            btnTipAFriend.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    // Sends plain text with the ad heading and price through the system chooser.
                    Intent sendIntent =new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    StringBuilder sb = new StringBuilder();
                    sb.append("Tip\nhttp://www.marketplace.example\n");
                    sb.append(ApplicationState.getInstance().mSelectedAdItem.getHeading()+"\n");
                    sb.append(ApplicationState.getInstance().mSelectedAdItem.mPrice+"" +ApplicationState.getInstance().mSelectedAdItem.getCurrencySymbol());
                    sendIntent.putExtra(Intent.EXTRA_TEXT,sb.toString());
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT,"marketplace.example tip");
                    mSearchActivity.startActivity(Intent.createChooser(sendIntent,"Tip"));
                }
            });
            Gallery adImageGallery = (Gallery) adInfoView.findViewById(R.id.buy_info_gallery);
            // The adapter queues this ad's image list request in its constructor and makes itself
            // the gallery's click listener.
            adImageGallery.setAdapter(new GalleryAdapter(mContext, adImageGallery, adItem, mViewFlipper));
            Button btnReqBuy = (Button)adInfoView.findViewById(R.id.btnRequestBuy);
            btnReqBuy.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    // A new form is inflated on each tap, with fresh fields.
                    final View reqBuy = View.inflate(mContext, R.layout.buy_ad_request_buy, null);
                    
                    final EditText name = (EditText) reqBuy.findViewById(R.id.req_buy_name);
                    final EditText email = (EditText) reqBuy.findViewById(R.id.req_buy_email);
                    final EditText phone = (EditText) reqBuy.findViewById(R.id.req_buy_phone);
                    final EditText message = (EditText) reqBuy.findViewById(R.id.req_buy_message);
                    
                    // A logged-in user gets the profile details. Anyone else gets the details
                    // saved by their last successful send.
                    if (mAppState.isLoggedIn()) {
                        name.setText(mAppState.mUserName);
                        email.setText(mAppState.mUserEmail);
                        phone.setText(mAppState.mUserPhone);
                    } else {
                    	name.setText(mAppState.mNotLoggedInUserName);
                        email.setText(mAppState.mNotLoggedInUserEmail);
                        phone.setText(mAppState.mNotLoggedInUserPhone);
                    }
                    
                    Button send = (Button) reqBuy.findViewById(R.id.btnReqSend);
                    send.setOnClickListener(new View.OnClickListener() {
                        
                        public void onClick(View v) {
                           // The send is refused if any one field is empty; the all-empty clause
                           // is already covered by the single checks. For example, a filled name
                           // with an empty message is refused.
                           if((name.getText().toString().equals("") && email.getText().toString().equals("") && phone.getText().toString().equals("") 
                        		   && message.getText().toString().equals(""))
                        		   || name.getText().toString().equals("") 
                        		   || email.getText().toString().equals("") 
                        		   || phone.getText().toString().equals("") 
                        		   || message.getText().toString().equals("")
                        		   )
                           {
/* Alla punkter i formuläret skall markeras med röd text vid tomma inmatningsfält för att vara enkelt för kunden.*/
                        	   TextView labelEmail =(TextView) mSearchActivity.findViewById(R.id.req_buy_textview_email);
                        	   // The labels are found through the activity, which works because
                        	   // the form is on screen in the flipper. All four turn red whichever
                        	   // field was empty.
                        	   labelEmail.setTextColor(Color.RED);
                        	   
                        	   TextView labelMessage =(TextView) mSearchActivity.findViewById(R.id.req_buy_textview_msg);
                        	   labelMessage.setTextColor(Color.RED);

                        	   TextView labelName =(TextView) mSearchActivity.findViewById(R.id.req_buy_textview_name);
                        	   labelName.setTextColor(Color.RED);
                        	   
                        	   TextView labelPhone =(TextView) mSearchActivity.findViewById(R.id.req_buy_textview_phone);
                        	   labelPhone.setTextColor(Color.RED);
                        	   
                        	   //Något av formulärets datafält var tomt.Visa popupfönster
                            	mSearchActivity.showDialog(ApplicationState.DIALOG_NOT_COMPLETE_CONTACT);
                            }
	                    	else
	                    	{
	                    		// The details are saved even for a logged-in user and fill the
	                    		// next form whenever the user is not logged in.
	                    		mAppState.mNotLoggedInUserName = name.getText().toString();
	                    		mAppState.mNotLoggedInUserEmail = email.getText().toString();
	                    		mAppState.mNotLoggedInUserPhone = phone.getText().toString();
	                    		mAppState.saveNotLoggedInUserInformation();
                        	
	                    		// Start a progress dialog
	                    		mSearchActivity.showDialog(ApplicationState.DIALOG_REQUEST_BUY);
	                    		// This controller is the callback, so the outcome arrives in
	                    		// handleRequstBuyDone.
	                    		RequestBuyRequest requst = new RequestBuyRequest(SearchResultController.this,
	                    				adItem.getAdId(), name.getText().toString(),
	                    				email.getText().toString(), phone.getText().toString(), message.getText().toString());
	                    		mAppState.pendingWorkTask(requst);
	                    	}
                        }
                    });
                    // The form becomes a further level, so Back or a send with status CODE_DONE removes
                    // it again.
                    mAppState.mSearchResultViewDepth++;
                    // The depth was raised just above, so this push keeps the flipper and the
                    // depth in step.
                    mViewFlipper.addView(reqBuy);
                    mViewFlipper.showNext();
                }
            });
            // The ad detail view is pushed last, after all its fields and listeners are set.
            mViewFlipper.addView(adInfoView);
            mViewFlipper.showNext();
            mAppState.mSearchResultViewDepth++;
        }
    }
    
    /**
     * Collects the ad's bitmaps in arrival order and opens a full image view when one is tapped.
     */
    private static class GalleryAdapter extends BaseAdapter implements RequestImageListener, AdapterView.OnItemClickListener {
        
        private ArrayList<Bitmap> mBitmapArray = new ArrayList<Bitmap>();
        private Context mContext;
        private Gallery mGallery;
        private AdItem mAdItem;
        private BetterViewFlipper mViewFlipper;
        
        public GalleryAdapter(Context context, Gallery gallery, AdItem adItem, BetterViewFlipper viewFlipper) {
            this.mContext = context;
            this.mGallery = gallery;
            this.mAdItem = adItem;
            this.mViewFlipper = viewFlipper;
            ApplicationState appState = ApplicationState.getInstance();
            
            // The adapter is the listener, so each loaded image comes back through
            // imageRequestDone.
            RequestAdImageListRequest adImageListReq = new RequestAdImageListRequest(this, adItem);
            appState.pendingWorkTask(adImageListReq);
            
            gallery.setOnItemClickListener(this);
        }
        
        public int getCount() {
            return mBitmapArray.size();
        }
        
        public Object getItem(int position) {
            return null;
        }
        
        public long getItemId(int position) {
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imView;
            if (convertView == null) {
                imView = new ImageView(this.mContext);
                imView.setBackgroundResource(R.drawable.list_selector_background2);
            } else {
                imView = (ImageView)convertView;
            }
            // A rounded copy is made on every getView call; the list stores only the original
            // bitmaps.
            imView.setImageBitmap(UIUtils.getRoundedCornerBitmap(mBitmapArray.get(position)));
            return imView;
        }
        
        /**
         * For implementing ImageRequest listener here.
         * "Do-everything-in-one-class"-approach means it is ok
         * to do UI stuff in this callback method.
         */
        public void imageRequestDone(AdItem adItem, Bitmap bitmap) {
            // New bitmaps are appended, so positions follow arrival order.
            mBitmapArray.add(bitmap);
            
            // The gallery moves to the second image only when the second one arrives; later images
            // leave the selection alone.
            if (mBitmapArray.size() == 2) {
                mGallery.setSelection(1);
            }
            
            // The image view is rebuilt after every arrival from the ad's current image objects,
            // so flingEvent and taps use the newest one.
            mShowImageView = new ShowAdImageView(mContext, mAdItem.getAdImagesObjects());
            notifyDataSetChanged();
        }
        
        public void imageRequestFailed(int status) {
        }
        
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped position picks the image. The depth rises with the push, so Back removes
            // the view again.
            mViewFlipper.addChild(mShowImageView.getView(position));
            mViewFlipper.showNext();
            ApplicationState.getInstance().mSearchResultViewDepth++;
        }
            
    }

    /**
     * Takes the request status and posts all dialog and flipper changes to mHandler, so they run
     * on that handler's thread.
     */
    public void handleRequstBuyDone(final int status) {
        Runnable r = new Runnable() {
            
            public void run() {
                mSearchActivity.dismissDialog(ApplicationState.DIALOG_REQUEST_BUY);
                // Status CODE_DONE removes the form and undoes the depth it added. Any other status
                // keeps the form, so the user can send again.
                if (status == XmlWrapper.CODE_DONE) {
                    mSearchActivity.showDialog(ApplicationState.DIALOG_REQUEST_BUY_DONE);
                    // This removes the form that onItemClick pushed; the ad detail view beneath it
                    // then shows.
                    mViewFlipper.removeViewAt(mViewFlipper.getChildCount()-1);
                    mAppState.mSearchResultViewDepth--;
                    mViewFlipper.showPrevious();
                } else {
                    mSearchActivity.showDialog(ApplicationState.DIALOG_REQUEST_BUY_DONE_FAILED);
                }
            }
        };
        
        mHandler.post(r);
    }

    /**
     * Passes the horizontal velocity on to the latest image view, and does nothing until a gallery
     * has built one.
     */
    public void flingEvent(float velocityX) {
        if (mShowImageView != null) {
            Log.i("SearchResultController.flingEvent()", "vx: " + velocityX);
            mShowImageView.flingEvent(velocityX);
        }
        
    }
}
