/*
 * Stand-in for the Facebook sign-in service: an error of its sign-in dialog.
 */
package com.facebook.android;

public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}
