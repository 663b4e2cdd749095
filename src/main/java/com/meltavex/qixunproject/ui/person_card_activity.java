/*
 * Shows a person card screen. A tap closes it when the launching intent's key extra is 1;
 * otherwise the tap opens MainTabActivity and then closes this screen.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.meltavex.qixunproject.R;

public class person_card_activity extends Activity {
	View.OnClickListener btn_click = new View.OnClickListener() {

		public void onClick(View v) {
			switch(v.getId()){
			case R.id.person_card:{
				// A missing extra defaults to 2, so only an explicit 1 skips opening the main
				// tabs.
				int key = getIntent().getIntExtra("key",2);
				if(key == 1){
					person_card_activity.this.finish();
					break;
				}
				Intent intent = new Intent();
				intent.setClass(person_card_activity.this.getApplicationContext(), MainTabActivity.class);
				startActivity(intent);
				person_card_activity.this.finish();
				break;
				}
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle bundel) {
		super.onCreate(bundel);
		setContentView(R.layout.activity_person_card);
		
		View view = findViewById(R.id.person_card);
		view.setOnClickListener(btn_click);
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		person_card_activity.this.finish();
	}

}
