/*
 * Stand-in for the Twitter sharing service: it posts nothing.
 */
package com.twitter.android;

import android.app.Activity;

public class Share {
    public static void share(Activity activity) {
    }
}
