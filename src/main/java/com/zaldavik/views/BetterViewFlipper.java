/*
 * A FrameLayout that shows one child at a time and slides between them. setDisplayedChild, which
 * showNext and showPrevious call, compares the requested index with the current one to pick a
 * slide direction and wraps indexes that fall outside the children. showOnly then animates the new
 * child in and the visible one out, and hides every other child with GONE. The animations stay
 * null, and switches unanimated, until setAnimation or one of the four setters supplies them.
 */
package com.zaldavik.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public class BetterViewFlipper extends FrameLayout  {
	
	public static final int TYPE_ANIMATION_TRANSLATE=0;
	public static final int TYPE_ANIMATION_ALPHA=1;
	

	/**
	 * Index of the displayed child; only setDisplayedChild and clearData change it.
	 */
	private int mWhichChild=0;
	private Animation mLeftToRightInAnimation;
	private Animation mLeftToRightOutAnimation;
	private Animation mRightToLeftOutAnimation;
	private Animation mRightToLeftInAnimation;
	/**
	 * True until showOnly first displays a child, and set again by clearData.
	 */
	boolean mFirstTime=true;
	boolean mAnimateFirstTime=true;
	
	
	public BetterViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	public BetterViewFlipper(Context context) {
		super(context);		
	}
	
	/**
	 * Resets the view index to zero.
	 * 
	 */
	public void clearData()
	{	
		
		mWhichChild = 0;
		// Child visibility is left as it is; only the index and the first-time flag go back to
		// their start values.
		mFirstTime = true;
		
	}
	
	/**
	 * Unlike the inherited addView, sets visibility so only the first added child starts out
	 * shown.
	 */
	public void addChild(View child)
	{
		
		super.addView(child);
		//If its the first child added make it visible right away
		if( getChildCount() == 1)
		{
			child.setVisibility(View.VISIBLE);						
		}
		else
		{
			child.setVisibility(View.GONE);
		}	
		
	}
	
	
	public void setDisplayedChild(int whichChild) {
		
		boolean rightToLeftAnimation;
		// Direction comes from the raw request before wrapping: with 3 children and index 2
		// showing, showNext asks for 3, which slides right to left yet wraps to 0.
		if(whichChild > mWhichChild)
		{
			rightToLeftAnimation =true;
		}
		else
		{
			rightToLeftAnimation =false;
		}
		mWhichChild = whichChild;  
		if (whichChild >= getChildCount()) {  
            mWhichChild = 0;  
        } else if (whichChild < 0) {  
            mWhichChild = getChildCount() - 1;  
        }  
		
		boolean hasFocus = getFocusedChild() != null;  
        // This will clear old focus if we had it  
        showOnly(mWhichChild,rightToLeftAnimation);  
        if (hasFocus) {  
            // Try to retake focus if we had it  
            requestFocus(FOCUS_FORWARD);  
        } 
		
	}
	
	public void animateFirstTime(boolean value)
	{
		mAnimateFirstTime = value;
	}
	
	//Move the displayed child one index forward or back
	
	public void showNext() {  
		setDisplayedChild(mWhichChild+1);  
	}  
	
	
	public void showPrevious(){
		setDisplayedChild(mWhichChild-1);  
	}
	
	public void setAnimation(int type,int duration)
	{
		// Only TYPE_ANIMATION_TRANSLATE builds animations; any other type leaves the current ones
		// unchanged.
		if(type==TYPE_ANIMATION_TRANSLATE)
		{
			// Offsets are fractions of the view's own width: the incoming view starts one width to
			// the right and the outgoing one ends one width to the left, used when moving to a
			// higher index.
			mRightToLeftInAnimation =  new TranslateAnimation( TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			mRightToLeftOutAnimation =  new TranslateAnimation( TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			
			// The mirror pair, used when moving to a lower index: the incoming view starts one
			// width to the left and the outgoing one leaves to the right.
			mLeftToRightInAnimation = new TranslateAnimation( TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			mLeftToRightOutAnimation = new TranslateAnimation( TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			
			mLeftToRightInAnimation.setDuration(duration);
			mLeftToRightOutAnimation.setDuration(duration);
			mRightToLeftInAnimation.setDuration(duration);
			mRightToLeftOutAnimation.setDuration(duration);
		}
		
		
		
	}
	
	public void setLeftToRightInAnimation(Animation inAnimation)
	{
		mLeftToRightInAnimation = inAnimation;
	}
	
	public void setLeftToRightOutAnimation(Animation inAnimation)
	{
		mLeftToRightOutAnimation = inAnimation;
	}
	
	public void setRightToLeftInAnimation(Animation inAnimation)
	{
		mRightToLeftInAnimation = inAnimation;
	}
	
	public void setRightToLeftOutAnimation(Animation inAnimation)
	{
		mRightToLeftOutAnimation = inAnimation;
	}
	
	private void showOnly(int childIndex, boolean rightToLeft) {  
		
		Animation inAnimation;
		Animation outAnimation;
		View  child;
		
		if(rightToLeft)
		{
			inAnimation = mRightToLeftInAnimation;
			outAnimation = mRightToLeftOutAnimation;
		}
		else
		{
			inAnimation = mLeftToRightInAnimation;
			outAnimation = mLeftToRightOutAnimation;
		}
		
		
        final int count = getChildCount();  
        for (int i = 0; i < count; i++) {  
            child = getChildAt(i);  
            if (i == childIndex) {  
                // The entry animation is skipped only when none is set, or on the very first
                // display while mAnimateFirstTime is false.
                if ((!mFirstTime || mAnimateFirstTime) && inAnimation != null) {  
                    child.startAnimation(inAnimation);             
                }  
                child.setVisibility(View.VISIBLE);  
                mFirstTime = false;
                
            } else {  
                // Only the child that was showing gets the exit animation, so hidden children are
                // not flashed on screen.
                if (outAnimation != null && child.getVisibility() == View.VISIBLE) { 
                    child.startAnimation(outAnimation);
                    
                    
                } 
                child.setVisibility(View.GONE);  
            }  
        }  
    }  
	
}
