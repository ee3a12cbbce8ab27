package com.zaldavik.network;

/**
 * 
 * Interface defined for listener that is triggered when a image for an item is deleted 
 * 
 * 
 *
 */
public interface ImageRemovedListener {

	/**
	 * Notifies the listener that image has been deleted...
	 */
	void imageDeleted();

}
