/*
 * Stand-in for the Twitter sharing service: the client type the app keeps a field of.
 */
package com.twitter.android;

public class TwitterApp {
}
