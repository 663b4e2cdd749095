/*
 * Entry screen for finding enterprises: a header with a back button and a filter button, plus a
 * search field that is only a tap target. Tapping the field opens enterprise_search_activity and
 * finishes this screen, while the filter button opens filter_enterprise_activity on top of it.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meltavex.qixunproject.R;

public class add_focus_enterprise extends Activity {

	public static add_focus_enterprise instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_focus_enterprise);

		// Static so that other screens can finish this one; nothing here clears it, so it keeps
		// pointing at the last screen created.
		instance = this;

		TextView header_back_btn = (TextView) findViewById(R.id.header_back_btn);
		TextView header_next_btn = (TextView) findViewById(R.id.header_next_btn);
		TextView header_title = (TextView) findViewById(R.id.header_title);
		TextView click_search = (TextView) findViewById(R.id.click_search);

		header_next_btn.setVisibility(View.VISIBLE);
		header_next_btn.setText("筛选");

		header_title.setText("搜索企业");

		header_back_btn.setOnClickListener(btn_click);
		header_next_btn.setOnClickListener(btn_click);

		click_search.setOnClickListener(btn_click);
	}

	View.OnClickListener btn_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.header_back_btn:

				finish();
				break;

			case R.id.header_next_btn:

				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						filter_enterprise_activity.class);
				startActivity(intent);

				break;

			case R.id.click_search:

				Intent search_intent = new Intent();
				search_intent.setClass(add_focus_enterprise.this,
						enterprise_search_activity.class);
				startActivity(search_intent);
				// Finished here, so backing out of the search screen skips this one.
				finish();
				break;

			}

		}
	};
}
