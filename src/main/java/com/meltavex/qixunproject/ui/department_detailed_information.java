/*
 * Shows one department: the members and the child departments whose parent id matches the "id"
 * extra. Both are filtered out of static data held by enterprise_framework_activity. Member rows
 * are read as [0] user id, [1] department id, [2] name, [3] avatar URL, [4] enterprise and [5]
 * occupation. Department rows are read as [0] id, [1] parent id and [3] name. Tapping a child
 * department opens another instance of this activity for that id. Tapping a member opens
 * person_info_activity, which can read the member through the static user_list; each instance
 * points that list at its own members in onCreate and onResume.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meltavex.qixunproject.R;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class department_detailed_information extends Activity {
	BitmapUtils bit;
	private TextView name,enterprise,occupation,head_image;
	/**
	 * Row holder for member rows. getView creates plain instances of this class just to carry the
	 * four TextView fields.
	 */
	department_detailed_information holder;
	/**
	 * Child departments of the shown department, filled once in onCreate.
	 */
	private List<String[]> department_list = new ArrayList<String[]>();
	/**
	 * Static, so person_info_activity reads the tapped member from it. Each instance points it at
	 * its own members (members) in onCreate and again in onResume, so it holds those of the
	 * department shown.
	 */
	public static List<String[]> user_list=new ArrayList<String[]>();
	/**
	 * This instance's own member list. The static user_list is pointed at it so that adds and
	 * later reads go to this department.
	 */
	private List<String[]> members = new ArrayList<String[]>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterprise_framework);
		bit=new BitmapUtils(this);
		TextView header_title = (TextView)findViewById(R.id.header_title);
		TextView back_btn = (TextView)findViewById(R.id.header_back_btn);
		String department_name = getIntent().getStringExtra("key");
		String id = getIntent().getStringExtra("id");
		// Aliasing happens before the loop, so the adds below fill members.
		user_list = members;
		// Column 1 of each user row is compared with the intent's id. A null id matches nothing,
		// because equals(null) is false.
		for (int i = 0; i < enterprise_framework_activity.user_list.length; i++) {
			if (enterprise_framework_activity.user_list[i][1].equals(id)) {
				user_list.add(enterprise_framework_activity.user_list[i]);
			}
		}
		header_title.setText(department_name + "");
		back_btn.setOnClickListener(btn_click);
		ListView user = (ListView)findViewById(R.id.main_tab1_lv);
		user.setOnItemClickListener(itemClick);
		// The member list gets an adapter only when at least one member matched.
		if (user_list.size() != 0) {
			user.setAdapter(user_adapter);
		}
	
		ListView department = (ListView)findViewById(R.id.main_tab1_lv01);
		// Each entry of next_department is a key into total_department. The row it yields is kept
		// when its column 1 (parent id) equals this department's id.
		for (int i = 0; i < enterprise_framework_activity.next_department.size(); i++) {
			if (id.equals(enterprise_framework_activity.total_department.get(enterprise_framework_activity.next_department.get(i))[1])) {
				department_list.add(enterprise_framework_activity.total_department.get(enterprise_framework_activity.next_department.get(i)));
			}
		}
		department.setAdapter(department_adapter);
		department.setOnItemClickListener(department_click);
	}
	
	BaseAdapter department_adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return department_list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row view is inflated on every call, so convertView is never reused here.
			convertView = LayoutInflater.from(department_detailed_information.this).inflate(R.layout.enterprise_framework_item, null);
			TextView department_name = (TextView)convertView.findViewById(R.id.department_name);
			TextView department_people_count = (TextView)convertView.findViewById(R.id.department_people_count);
			convertView.setTag(holder);
			// Column 3 of a department row holds its name.
			department_name.setText(department_list.get(position)[3]);
			
			return convertView;
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// A child-department screen reassigns the static user_list to its own members. Coming back
		// here re-points it, so taps read this department's rows.
		user_list = members;
	}
	
	AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Column 0 is compared with person_info_activity.person_info_data[10]. On a match the
			// tapped entry is the current user, and no extras are sent.
			if (user_list.get(position)[0].equals(person_info_activity.person_info_data[10])) {
				isMy = true;
			}
			Intent intent = new Intent();
			if (!isMy) {
				intent.putExtra("from_department", true);
				// position is an index into the static user_list, which at this point holds this
				// department's members.
				intent.putExtra("position", position);
			} else {
				// isMy is reset at once, so the next tap starts from false.
				isMy = false;
			}
			intent.setClass(getApplicationContext(), person_info_activity.class);
			startActivity(intent);
		}
	};
	
	AdapterView.OnItemClickListener department_click = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent();
			// The name (column 3) and id (column 0) become the "key" and "id" extras. The new
			// instance reads them in onCreate for its title and its filters.
			intent.putExtra("key", department_list.get(position)[3]);
			intent.putExtra("id", department_list.get(position)[0]);
			intent.setClass(getApplicationContext(), department_detailed_information.class);
			startActivity(intent);
		}
	};
	
	BaseAdapter user_adapter = new BaseAdapter(){
		
		@Override
		public int getCount() {
			return user_list.size();
		}
		
		@Override
		public Object getItem(int position) {
			return user_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null)
			{
				holder = new department_detailed_information();
				convertView=LayoutInflater.from(department_detailed_information.this).inflate(R.layout.main_tab1_item, null);
				holder.head_image = (TextView) convertView.findViewById(R.id.item_image);
				holder.name=(TextView) convertView.findViewById(R.id.item_title);
				holder.enterprise=(TextView) convertView.findViewById(R.id.item_content);
				holder.occupation=(TextView) convertView.findViewById(R.id.update_time);
				convertView.setTag(holder);
				holder.occupation.setGravity(Gravity.LEFT);
			}
			else
				holder = (department_detailed_information) convertView.getTag();
			
			// The avatar loads only when column 3 is non-empty and contains "http".
			if (user_list.get(position)[3] != null&&!user_list.get(position)[3].equals("")&&user_list.get(position)[3].contains("http")) {
				bit.display(holder.head_image, user_list.get(position)[3]);
			}
			holder.name.setText(user_list.get(position)[2]);
			holder.enterprise.setText(user_list.get(position)[4]);
			holder.occupation.setText(user_list.get(position)[5]);
			return convertView;
		}};
		
		View.OnClickListener btn_click = new View.OnClickListener() {
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.header_back_btn:
					finish();
					break;
				}
			}
		};
	
		private boolean isMy;
}
