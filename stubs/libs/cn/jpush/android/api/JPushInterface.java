// Stand-in for the JPush SDK: JPushInterface. There is no push service behind it: the alias and
// the stopped state are kept in the app's SharedPreferences, and setAlias answers through its
// callback (code 0) later on the main thread, as the service's reply would come.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class JPushInterface {

	private static final String PREFS = "jpush_standin";

	private JPushInterface() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** An empty alias clears it. */
	public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
		prefs(context).edit().putString("alias", alias).apply();
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// The callback always gets code 0 here, whatever the alias, while JPush can
					// answer with an error code, for instance for a malformed alias or a timed-out
					// request.
					callback.gotResult(0, alias, null);
				}
			});
		}
	}

	public static boolean isPushStopped(Context context) {
		return prefs(context).getBoolean("stopped", false);
	}

	public static void resumePush(Context context) {
		prefs(context).edit().putBoolean("stopped", false).apply();
	}
}
