// Stand-in for the JPush SDK: TagAliasCallback, told the result of JPushInterface.setAlias
// (responseCode 0 = success).
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int responseCode, String alias, Set<String> tags);
}
