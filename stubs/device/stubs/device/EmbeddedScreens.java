/*
 * Part of the Device (stand-in for the phone): lets Robolectric run screens embedded in other
 * screens the way a phone does. Robolectric's own shadows replace TabActivity.getTabHost, TabHost
 * and ActivityGroup with recorders that never build the tab content; these empty shadows (named in
 * src/test/resources/robolectric.properties) hand those classes back to the real framework code.
 * On SDK 35 a launch through a LocalActivityManager asks whether it is an SDK-sandbox activity,
 * using a system context Robolectric leaves null: a phone without the SDK sandbox says no.
 */
package stubs.device;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Empty shadows keep the framework's own tab code running; noSdkSandbox wraps the sandbox flags in
 * a proxy.
 */
public class EmbeddedScreens {

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Answers "no SDK sandbox" for embedded launches. */
	static void noSdkSandbox() {
		try {
			Field f = Flags.class.getDeclaredField("FEATURE_FLAGS");
			f.setAccessible(true);
			final Object flags = f.get(null);
			// An existing proxy means the flags are already wrapped, so a repeat call does
			// nothing.
			if (Proxy.isProxyClass(flags.getClass())) {
				return;
			}
			f.set(null, Proxy.newProxyInstance(Flags.class.getClassLoader(), new Class<?>[] {FeatureFlags.class},
					(proxy, m, args) -> m.getName().equals("sandboxActivitySdkBasedContext") ? Boolean.FALSE : m.invoke(flags, args)));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
