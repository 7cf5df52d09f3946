/*
 * Shows a two-button alert that can't be cancelled; the positive button runs the action passed in
 * and the negative button runs negativeAction. Both actions are static fields that the listeners
 * read only when a button is clicked, so each call replaces the actions of any earlier dialog.
 */
package com.pelvoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

final public class DialogHelper {
	/**
	 * showDialog resets this to null on every call, so a caller who wants a negative action has to
	 * set it after showDialog returns.
	 */
	public static Runnable negativeAction = null;
	public static Runnable positiveAction = null;

	public static boolean showDialog(Activity activity, String title, String msg, String negLb,
			String posLb, Runnable action)  {

		positiveAction = action;
		negativeAction = null;

		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);
		// Back presses and taps outside don't dismiss it; only the two buttons close it.
		alertDialog.setCancelable(false);

		// Setting OK Button
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, posLb,
				new DialogInterface.OnClickListener() {
					public final void onClick(
									DialogInterface dialog, final int which) {
						if (positiveAction != null)
							positiveAction.run();
					};
				}
				);
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negLb,
				new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog,
							final int which) {
						if (negativeAction != null)
							negativeAction.run();
					};
				});

		// Showing Alert Message
		alertDialog.show();
		return true;
	}
}
