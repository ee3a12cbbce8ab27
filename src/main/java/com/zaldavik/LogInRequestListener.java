/*
 * Single-method callback that receives an integer error code and a message.
 */
package com.zaldavik;

public interface LogInRequestListener
{
	void loginRequestDone(int errorCode, String message);
}
