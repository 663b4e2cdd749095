/*
 * Shows a full-width bottom sheet of share buttons. Each button sends the static defaultTitle,
 * defaultText and defaultTitleUrl to one app package through ACTION_SEND; the note button sends
 * them to the SMS composer instead. The static fields are shared by every dialog, so a screen must
 * set them before showing the sheet. Any click, cancel included, dismisses the sheet.
 */
package com.meltavex.qixunproject.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.meltavex.qixunproject.R;

/**
 * Share sheet at the bottom of the screen. The screens set the static fields before showing it;
 * a platform button hands the title, text and link to that platform's app.
 */
public class DpShareDialog extends Dialog implements View.OnClickListener {

	public static String image; // 分享的图片地址
	public static String defaultTitleUrl; // 分享的链接
	public static String defaultText;
	public static String defaultTitle;

	private Context mContext;

	public DpShareDialog(Context context) {
		super(context, R.style.bottom_dialog);
		mContext = context;
		setContentView(R.layout.dp_dialog_share);
		// The window is placed at the bottom and spans the full width, with height following the
		// content.
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Every id must exist in dp_dialog_share, because each found view is given this listener.
		int[] ids = { R.id.weixin, R.id.weixin_friend_circle, R.id.qqzone, R.id.qq, R.id.weibo, R.id.note, R.id.cancel };
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.weixin:
		// Both buttons send the same intent to the same package.
		case R.id.weixin_friend_circle:
			share("com.tencent.mm", "微信");
			break;
		case R.id.qqzone:
			share("com.qzone", "QQ空间");
			break;
		case R.id.qq:
			share("com.tencent.mobileqq", "QQ");
			break;
		case R.id.weibo:
			share("com.sina.weibo", "新浪微博");
			break;
		case R.id.note:
			// smsto: with no number opens the composer with only the body filled in.
			Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
			sms.putExtra("sms_body", shareText());
			start(sms, "短信");
			break;
		}
		// Cancel has no case of its own and only reaches this dismiss.
		dismiss();
	}

	private String shareText() {
		// Unset fields appear as the text "null"; for example, text "Hello" with no link gives
		// "Hello\nnull".
		return defaultText + "\n" + defaultTitleUrl;
	}

	private void share(String packageName, String appName) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// setPackage limits the send to that one app, so no other app is offered when it is
		// missing.
		intent.setPackage(packageName);
		intent.putExtra(Intent.EXTRA_SUBJECT, defaultTitle);
		intent.putExtra(Intent.EXTRA_TEXT, shareText());
		start(intent, appName);
	}

	private void start(Intent intent, String appName) {
		// resolveActivity returns null when no installed app handles the intent; without this
		// check, startActivity would throw ActivityNotFoundException.
		if (intent.resolveActivity(mContext.getPackageManager()) == null) {
			Toast.makeText(mContext, "无法分享到" + appName, Toast.LENGTH_SHORT).show();
			return;
		}
		mContext.startActivity(intent);
	}
}
