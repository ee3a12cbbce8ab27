/*
 * Single-method callback that receives an integer error code and a message.
 */
package com.zaldavik;

public interface SignUpRequestListener
{
	void signupRequestDone(int errorCode, String message);
}
