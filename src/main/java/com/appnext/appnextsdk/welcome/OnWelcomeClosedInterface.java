/*
 * Callback type whose implementers supply the no-argument method onWelcomeClosed.
 */
package com.appnext.appnextsdk.welcome;

public interface OnWelcomeClosedInterface {
	public void onWelcomeClosed();
}
