/*
 * Holder for one user's name, email, id, phone number and password; every field starts as an empty
 * string, not null, and toString leaves out the password.
 */
package com.zaldavik.data;

public class IbwsUser
{
	public String mFirstName;
	public String mLastName;
	public String mEmail;
	public String mUserId;
	public String mPhoneNr;
	public String mPassword;
	
	public IbwsUser()
	{
		mFirstName = "";
		mLastName = "";
		mEmail = "";
		mUserId = "";
		mPhoneNr = "";
		mPassword = "";
	}
	
	@Override
	public String toString()
	{
		return "mFirstName= "+mFirstName+" mLastName= "+mLastName+" mEmail= "+mEmail+" mPhoneNr= "+mPhoneNr+" mUserId= "+mUserId;
	}
}
