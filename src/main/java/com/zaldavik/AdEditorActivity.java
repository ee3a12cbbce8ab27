package com.zaldavik;

import android.app.Activity;

/**
 * The ad editor screens (create ad, manage ads). The editor views and the upload and edit
 * requests report back through these methods.
 */
public abstract class AdEditorActivity extends Activity
{
	/**
	 * Sets the title and the text of the next text or price dialog.
	 */
	public abstract void setDialogTitle(String title, String text);

	/**
	 * The ad (STATE_SUCSESS_AD) or its pictures (STATE_SUCSESS_IMAGE) are uploaded.
	 */
	public abstract void uploadAdRequestDone(int state);

	/**
	 * ERROR_PLACE_AD: the ad was not placed, ERROR_PLACE_IMAGE: a picture of the ad with id ad_id was not uploaded.
	 */
	public abstract void uploadAdRequestFailed(int error, int ad_id);
}
