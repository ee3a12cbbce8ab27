/*
 * Shared string constants: the site base address, the terms page built from it, and a client id.
 */
package com.zaldavik.network;

/**
 * Utilitary class to set the bases URLs and other used strings
 * 
 * 
 */
public class IbwsUrl {

	public static final String BASE_PATH = "http://www.marketplace.example";
	
	public static final String TERMS_URL = BASE_PATH + "/terms";
	
	public static final String CLIENT_ID = "YOUR_CLIENT_ID";
}
