/*
 * Wraps a themed dialog whose Back-key handling follows one cancel flag. Callers construct it and
 * then call createDialog, which sets the content view, ties touch-outside and Back cancellation to
 * that flag, and installs one of two key listeners.
 */
package com.android.tenet.autopaystation.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

public class ComDialog extends Dialog {

	public ComDialog(Context context, int theme){
		super(context, theme);
	}

	/**
	 * Must be called after construction to give the dialog its content. When params is null, the
	 * single-argument setContentView is used instead.
	 */
	public void createDialog(Context context, View v, boolean canceledOutside,
                             ViewGroup.LayoutParams params){
		if (null == params)
			this.setContentView(v);
		else
			this.setContentView(v, params);
		this.setCanceledOnTouchOutside(canceledOutside);
		setCancelable(canceledOutside);
		if(true == canceledOutside)
			this.setOnKeyListener(keylistener);
		else
			this.setOnKeyListener(keyDisablelistener);
	}
	/**
	 * Cancels the dialog on the first Back key event and consumes it. Key repeats and all other
	 * keys return false, so normal handling continues.
	 */
	public OnKeyListener keylistener = new OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
                             KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				if(null!=dialog){
					dialog.cancel();
				}
				return true;
			} else {
				return false; // 默认返回 false
			}
		}

	};
	/**
	 * Consumes the first Back event without cancelling, so a non-cancelable dialog stays open.
	 */
	public OnKeyListener keyDisablelistener = new OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
                             KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				return true;
			} else {
				return false; // 默认返回 false
			}
		}

	};
}
