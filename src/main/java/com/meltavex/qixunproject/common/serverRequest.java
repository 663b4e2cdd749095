/*
 * Starts numbered server requests through RequestServer and reports their results to a Handler.
 * startRequestServer builds a callback that posts errors as a message with what -1 under key
 * "err", and single-object replies as a message whose what equals the flag, with the reply under
 * "value". The flag then picks the RequestServer call and where its arguments come from: static
 * fields of other activities, a row of home_opened_enterprise.columnData chosen by position, the
 * static card_id, or requestArgs. The callbacks post to handler, so requests need the two-argument
 * constructor.
 */
package com.meltavex.qixunproject.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.meltavex.qixunproject.http.IHttpURLs;
import com.meltavex.qixunproject.http.RequestServer;
import com.meltavex.qixunproject.http.URLs;
import com.meltavex.qixunproject.ui.ImageGridActivity;
import com.meltavex.qixunproject.ui.LoginActivity;
import com.meltavex.qixunproject.ui.card_setting_activity;
import com.meltavex.qixunproject.ui.home_opened_enterprise;
import com.meltavex.qixunproject.ui.my_card_activity;

import java.util.Map;

public class serverRequest implements URLs {
	/**
	 * Row index into home_opened_enterprise.columnData for flags 1 to 5; set it before the call.
	 */
	public int position = 0;
	public serverRequest() {
		
	}
	public serverRequest(Activity context, Handler handlers) {
		mContext = context;
		handler = handlers;
	}

	public void RequestColumn() {
		startRequestServer("https://server.example/api/community/column", 0);
	}

	Activity mContext;
	Handler handler;
	/**
	 * Static, so it is shared by all instances; flag 12 reads it.
	 */
	public static String card_id;
	String[] requestArgs;

	public void setRequestArgs(String[] args) {
		requestArgs = args;
	}

	/**
	 * flag is final so the anonymous callback can copy it into msg.what, letting one handler tell
	 * the replies apart.
	 */
	public void startRequestServer(String url, final int flag) {
		RequestServer rs = new RequestServer(new IHttpURLs() {

			@Override
			public void handleErrorInfo(String errorInfo) {
				Message msg = new Message();
				msg.getData().putString("err", errorInfo);
				// -1 is never used as a flag in this class, so error messages cannot be mistaken
				// for replies.
				msg.what = -1;
				handler.sendMessage(msg);
			}

			@Override
			public void despatch(Object url, Object title, Object imageUrl) {

			}

			@Override
			public void despatch(Object data) {
				Message msg = new Message();
				msg.getData().putString("value", (String) data);
				// The same url value is attached whatever the flag.
				msg.getData().putString("url", "https://server.example/api/community/column_list");
				msg.what = flag;
				handler.sendMessage(msg);
			}

			@Override
			public void despatch(Object data, Object extra) {

			}
		}, mContext, url, 1);
		switch (flag) {
		case 0:
			rs.requestWithGroupId(LoginActivity.community1[0]);
			break;
		case 1:
			// Each columnData row needs at least four entries, because entries 3 and 0 are passed
			// on.
			String[] temp = home_opened_enterprise.columnData[position];
			rs.requestColumnContent(temp[3], temp[0], "20", "0", "获取企业简介链接");
		break;
		case 2:
			String[] news = home_opened_enterprise.columnData[position];
			rs.requestColumnContent(news[3], news[0], "20", "0", "列举新闻");
			break;
		case 3:
			String[] notification = home_opened_enterprise.columnData[position];
			rs.requestColumnContent(notification[3], notification[0], "20", "0",
					"列举通知公告");
			break;
		case 4: {
			String[] activity = home_opened_enterprise.columnData[position];
			// Flags 4 and 5 send the same label and differ only in msg.what.
			rs.requestColumnContent(activity[3], activity[0], "20", "0", "列举知识库列表");
		}
			break;
		case 5: {
			String[] knowledge = home_opened_enterprise.columnData[position];
			rs.requestColumnContent(knowledge[3], knowledge[0], "20", "0", "列举知识库列表");
		}
			break;
		case 6: {
			rs.requestCardsOrTemplates("0","20");
		}
			break;
		case 7: {
			// Flag 7 sends nothing now; the listener keeps rs, and the save request goes out only
			// when my_card_activity calls params(map).
			my_card_activity.setInterface(new CardParamsListener() {
				@Override
				public void params(String avatar_url,
						String true_name, String position, String mobile_phone,
						String email, String gs_name, String gs_address,
						String gs_tel, String web_site, String business_scope,
						String template_id, String is_default, int type_flag) {
				}

				@Override
				public void params(Map<String, String> map) {
					String id_type = "";
					String s = "生成名片";
					// type_flag must be present. For "1" a new card is saved under the first
					// community id, which stays empty if community1 is null; for example "2" gives
					// the label 编辑名片, the id_type "card_id" and the id my_card_id.
					if (map.get("type_flag").equals("1")) {
						if (LoginActivity.community1 != null) {
							id_type = LoginActivity.community1[0];
						}
					} else {
						s = "编辑名片";
						rs.id_type = "card_id";
						id_type = ImageGridActivity.my_card_id;
					}
					// Keys missing from the map pass null to the request.
					rs.requestSaveCard(id_type, map.get("true_name"), "",
							map.get("gs_name"), "", map.get("position"), "",
							map.get("gs_tel"), map.get("mobile_phone"), "",
							map.get("email"), map.get("gs_address"), "",
							map.get("imageURL"), map.get("web_site"), "",
							map.get("business_scope"), map.get("template_id"),
							map.get("is_default"), s);
				}
			});
		}
			break;
		case 8: {
			rs.requestUpload();
		}
			break;
		case 9: {
			rs.requestWithCardId(ImageGridActivity.my_card_id);
		}
			break;
		case 10:
			// Cases 10, 11, 17, 20 and 22 to 25 read requestArgs, so setRequestArgs must run first.
			// Cases 10 and 22 need two entries.
			rs.requestReportCard(requestArgs[0], requestArgs[1]);
			break;
		case 11:
			rs.requestSetCardPrivacy(requestArgs[0], requestArgs[0]);
			break;
		case 12:
			rs.requestWithCardId(card_id);
			break;
		case 13:
			// Flags 0, 13 and 21 send the same request, as do 9 and 15 and also 16, 18 and 19;
			// only msg.what differs.
			rs.requestWithGroupId(LoginActivity.community1[0]);
			break;
		case 14:
			rs.requestWithGroupId(card_setting_activity.enterprise_id);
			break;
		case 15:
			rs.requestWithCardId(ImageGridActivity.my_card_id);
			break;
		case 16:
			rs.requestWithHash();
			break;
		case 17:
			rs.requestPostMessage(card_setting_activity.enterprise_id,requestArgs[0]);
			break;
		case 18:
			rs.requestWithHash();
			break;
		case 19:
			rs.requestWithHash();
			break;
		case 20:
			rs.requestSetAccountPrivacy(requestArgs[0]);
			break;
		case 21:
			rs.requestWithGroupId(LoginActivity.community1[0]);
			break;
		case 22:
			rs.requestChangePassword(requestArgs[0], requestArgs[1]);
			break;
		case 23:
			// Same call as flag 17 but with an empty first argument instead of enterprise_id.
			rs.requestPostMessage("",requestArgs[0]);
			break;
		case 24:
			rs.requestCheckVersion(requestArgs[0]);
			break;
		case 25:
			rs.requestMessageList(card_setting_activity.enterprise_id,"20",requestArgs[0]);
			break;
		// Unknown flags send nothing, so no message ever reaches the handler.
		default:
			break;
		}
	}
}
