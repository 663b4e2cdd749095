// Stand-in for an account record of the app's backend (no such server is reachable here);
// kept in memory by Users, seeded from data.json "users".
package stubs.server;

import com.alibaba.fastjson.JSONObject;

/**
 * One account. Area route classes read these fields; they keep their own state elsewhere.
 * <ul>
 * <li>{@code hash}: the newest session hash ("" when never logged in); older sessions of the same
 * user stay valid until logout (Users keeps every live session).</li>
 * <li>{@code profile}: what /api/user/information returns (keys true_name, address, position,
 * gender "1"/"2", avatar (URL or ""), signature, marry "1"/"2"/"3", email, and the default-card keys
 * card_html_url, default_qr_code_url, default_card_id, which CardRoutes keeps up to date when the
 * user's default card changes).</li>
 * <li>{@code community}: the user's own enterprise as the login reply and the agree_join_group and
 * add_user_to_group pushes carry it (id, short_name, authentication, join_status "1" joined / "2"
 * applied / "3" not joined, web_site, qr_code_url, icon_url), or null; EnterpriseRoutes keeps it.</li>
 * <li>{@code needConfirm} / {@code canSearchByMobile}: privacy settings "1" on / "0" off.</li>
 * </ul>
 */
public class User {
	public int id;
	public String mobile;
	/** null while a registration is between verify_code and fill_in_information. */
	public String password;
	public String name = "";
	public String hash = "";
	public JSONObject profile = new JSONObject(true);
	public JSONObject community;
	public String needConfirm = "1";
	public String canSearchByMobile = "1";

	/** True once the account can log in (registration finished). */
	public boolean registered() {
		return password != null;
	}

	@Override
	public String toString() {
		return "User{" + id + ", " + mobile + ", " + name + "}";
	}
}
