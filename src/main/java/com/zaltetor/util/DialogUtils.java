/*
 * Builds the shared loading dialog from an inflated layout with a spinning image and a message;
 * the caller shows it and closes it through dismissDialog or cancel. The back key is the only path
 * to CancelCallback, because touches outside are set not to cancel.
 */
package com.zaltetor.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltetor.client.book.R;

/**
 * The loading dialog every screen shows while a request runs.
 */
public class DialogUtils {

	/** Told when the user cancels a loading dialog with the back key. */
	public interface CancelCallback {
		void onCancel();
	}

	/**
	 * Builds a cancelable loading dialog, not yet shown. The callback runs only when the user
	 * cancels it; the screens' own cancel() after a good load does not call it.
	 */
	public static Dialog createLoadingDialog(Context context, String message, final CancelCallback callback) {
		View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		ImageView image = (ImageView) view.findViewById(R.id.dialog_img);
		image.startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading_process));
		((TextView) view.findViewById(R.id.tipTextView)).setText(message);
		Dialog dialog = new Dialog(context, R.style.loading_dialog) {
			@Override
			public void onBackPressed() {
				// super cancels the dialog first, since it is cancelable, and then the callback
				// runs; with a null callback the dialog is just cancelled.
				super.onBackPressed();
				if (callback != null) {
					callback.onCancel();
				}
			}
		};
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(view);
		return dialog;
	}

	public static void dismissDialog(Dialog dialog) {
		// Accepts null or an already closed dialog, so callers can call it from any path.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
