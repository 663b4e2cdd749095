/*
 * Puts the popup_window layout into a themed dialog and makes a tap on its pop_cancel view dismiss
 * the dialog. The content is set first because findViewById can only find that view afterwards.
 */
package com.meltavex.qixunproject.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.meltavex.qixunproject.R;

/**
 * Dialog showing R.layout.popup_window; its cancel button closes it.
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.popup_window);
		findViewById(R.id.pop_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
