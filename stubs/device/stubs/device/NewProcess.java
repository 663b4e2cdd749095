/*
 * Part of the stand-in for the phone: a new app process. Robolectric gives each test a new
 * Application but keeps the app's classes loaded, so the app's static fields keep what an earlier
 * test's app left in them. A phone starting the app afresh has them as their declarations set
 * them; this puts them back to those values (the app's static fields that change while it runs,
 * with the value of their declaration). Left alone: constants, stateless singletons, and fields
 * the app always sets before reading them.
 */
package stubs.device;

import com.meltavex.qixunproject.baiduMap.BaiduMapActivity;
import com.meltavex.qixunproject.common.serverRequest;
import com.meltavex.qixunproject.socket.datatype.dataFrame;
import com.meltavex.qixunproject.socket.service.GlobalCall;
import com.meltavex.qixunproject.socket.service.NotifyingSockectService;
import com.meltavex.qixunproject.ui.*;
import com.meltavex.qixunproject.utils.AppManager;
import com.meltavex.qixunproject.utils.BaiduLocation;
import com.meltavex.qixunproject.utils.Constant;
import com.meltavex.qixunproject.view.DpShareDialog;
import com.meltavex.qixunproject.view.XListViewHeader;
import java.util.ArrayList;
import org.robolectric.util.ReflectionHelpers;

/**
 * Reassigns the app's mutable static fields to their declared values, so each Robolectric test
 * sees them as a freshly started process would. Public fields are assigned directly; non-public
 * ones go through set.
 */
class NewProcess {

	static void statics() {
		Constant.hash = "";
		Constant.bitmap = null;
		LoginActivity.instance = null;
		LoginActivity.community1 = LoginActivity.socketPORT = LoginActivity.update_info = null;
		LoginActivity.user_id = LoginActivity.card_html_url = null;
		set(LoginActivity.class, "loginData", null);
		verification_activity.instance = null;
		verification_activity.verify_code = null;
		verification_activity.is_reg = "0";
		set(verification_activity.class, "static_phone", "13800000000");
		set(verification_activity.class, "static_use_code_login", 0);
		registe_activity.instance = null;
		registe_activity.next_btn = null;
		set_password_activity.instance = null;
		set_password_activity.finish = null;
		set_password_activity.handler = null;
		set_password_activity.login_invoke_pass = null;

		// These lists get a fresh empty ArrayList rather than being cleared, so anything still
		// holding the earlier test's list is not affected by later changes.
		main_tab1_activity.adapterData = new ArrayList<String[]>();
		main_tab2_activity.instance = null;
		main_tab2_activity.mContext = null;
		main_tab2_activity.card_data = new ArrayList<String[]>();
		main_tab2_activity.is_show_red = main_tab2_activity.from_new_card = main_tab2_activity.is_delete_card = false;
		main_tab2_activity.showErrorMsg = main_tab2_activity.isHidePullDown = true;
		main_tab2_activity.htmlData = "";
		set(main_tab2_activity.class, "refreshCnt", 0);
		main_tab3_activity.instance = null;
		main_tab3_activity.tab3_image = null;
		main_tab4_home_activity.instance = null;
		main_tab4_home_activity.person_info = null;
		main_tab4_home_activity.im_headPic = null;
		main_tab4_home_activity.show_main_tab4_activity = false;
		main_tab4_activity.short_name = "";
		main_tab4_activity.isRun_onRestart = false;
		XListViewHeader.LayoutParams_WRAP_CONTENT = 0;

		NewCardActivity.from_add_card = NewCardActivity.current_UI = false;
		set(add_card_search_activity.class, "single", null);
		set(my_card_activity.class, "cardParamsListener", null);
		ImageGridActivity.list_data = null;
		ImageGridActivity.card_count = 0;
		ImageGridActivity.my_card_id = null;
		ImageGridActivity.is_run_onRestart = false;
		ImageGridActivity.cardListCallback = null;
		card_setting_activity.instance = null;
		card_setting_activity.qr_code_url = card_setting_activity.enterprise_id = "";
		card_template_activity.template_id = null;
		serverRequest.card_id = null;
		person_info_activity.instance = null;
		person_info_activity.person_info_data = null;
		person_info_activity.im_headPic = null;
		write_data_activity.instance = null;
		app_setting_activity.instance = null;
		app_setting_activity.is_open = app_setting_activity.stored_show_card = false;
		app_setting_activity.i = 0;
		AppPrivacyActivity.permission = AppPrivacyActivity.is_public_to_group = "";
		DpShareDialog.image = DpShareDialog.defaultTitleUrl = DpShareDialog.defaultText = DpShareDialog.defaultTitle = null;

		Main01Activity.is_run_onRestart = false;
		set(Main01MainActivity.class, "mWebView", null);
		home_opened_enterprise.pager = null;
		home_opened_enterprise.columnData = home_opened_enterprise.list = null;
		focus_enterprise_activity.instance = null;
		focus_enterprise_activity.adapterData = null;
		focus_enterprise_activity.group_id = "";
		focus_enterprise_activity.position = 0;
		set(focus_enterprise_activity.class, "refreshCnt", 0);
		add_focus_enterprise.instance = null;
		enterprise_search_activity.instance = null;
		open_enterprise_activity.instance = null;
		enterprise_details_activity.instance = null;
		enterprise_details_activity.focus_enterprise = null;
		enterprise_details_activity.is_from_apply_join = false;
		enterprise_details_html_activity.instance = null;
		enterprise_details_html_activity.loadMask = null;
		enterprise_details_html_activity.is_run_onRestart = enterprise_details_html_activity.exchange_on_resume = false;
		set(enterprise_details_html_activity.class, "page_type", 0);
		enterprise_framework_activity.last_update_time = "";
		enterprise_framework_activity.next_department = null;
		enterprise_framework_activity.local_adapterData = enterprise_framework_activity.total_department = null;
		enterprise_framework_activity.user_list = null;
		enterprise_framework_activity.map = null;
		set(enterprise_framework_activity.class, "person_count", null);
		set(home_search_activity.class, "person_count", null);
		department_detailed_information.user_list = new ArrayList<String[]>();
		filter_enterprise_activity.adapterData = filter_enterprise_activity.industryData = null;

		set(nearby_card_activity.class, "Latitude", "");
		set(nearby_card_activity.class, "Longitude", "");
		BaiduMapActivity.Latitude = BaiduMapActivity.Longitude = "";
		BaiduLocation.location = null;
		set(AppManager.class, "activityStack", null);
		set(AppManager.class, "instance", null);

		NotifyingSockectService.HeartBeat = 3;
		GlobalCall.conn = null;
		GlobalCall.sock = null;
		GlobalCall.uid = GlobalCall.uname = GlobalCall.hash = null;
		GlobalCall.HeartBeat = GlobalCall.loginret = 0;
		GlobalCall.sData = null;
		dataFrame.FrameCounter = 0;
	}

	/**
	 * ReflectionHelpers.setStaticField finds the field by name even when it is private, so a
	 * renamed field fails only when this runs, not at compile time.
	 */
	private static void set(Class<?> cls, String field, Object value) {
		ReflectionHelpers.setStaticField(cls, field, value);
	}
}
