package com.zaldavik.listener;

import android.view.KeyEvent;

/**
 * 
 * Interface defined for listener of the hardware keys. We use this listener
 * instead of handling each activity a specific behavior for each key
 * 
 * 
 * 
 */
public interface IbwsKeyListener {

	/**
	 * Notifies the listener of a key has been pressed
	 * 
	 * @param keyCode
	 * @param keyEvent
	 * 
	 * @return <code>false</code> if the key shouldn't be used by other
	 *         listeners can be used too
	 */
	boolean handleKeyPress(int keyCode, KeyEvent keyEvent);
}
