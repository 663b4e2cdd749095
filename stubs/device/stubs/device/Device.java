/*
 * Stand-in for the phone: does the device's part for the app under Robolectric. It starts the
 * manifest's launcher activity, launches each activity the app starts (handing results back on
 * finish, honouring singleTask and CLEAR_TOP), creates the services the app starts (Robolectric
 * binds bound services for real), idles the main looper, and plays the user's taps and typing,
 * also on the dialogs and popups shown over a screen.
 * It also plays the phone's own parts: the clock, the GPS receiver, the camera (preview surfaces are
 * created when a screen shows; frames come from stubs.camera.CameraFrames), the gallery and crop
 * apps (an image pick waits for the user's file; a crop is cut from the picked file) and the
 * notification shade.
 */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SearchView;
import android.widget.TextView;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import javax.imageio.ImageIO;
import stubs.camera.CameraFrames;

public class Device {

	public static long timeoutMillis = 15000;

	/** One screen of the back stack, with the screen that waits for its result. */
	private static class Screen {
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final Screen caller;
		final int requestCode;

		Screen(ActivityController<? extends Activity> controller, Intent intent, Screen caller, int requestCode) {
			this.controller = controller;
			this.intent = intent;
			this.caller = caller;
			this.requestCode = requestCode;
		}
	}

	private final List<Screen> stack = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** The device's own parts: preview surfaces made, notifications already shown, the gallery's open request. */
	private final Set<SurfaceHolder> surfaces = Collections.newSetFromMap(new WeakHashMap<>());
	private final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<>());
	private Screen gallery;

	/** The last Device started, and the Application it ran in. */
	private static Device last;
	private static Application lastApp;

	/**
	 * Starts the stand-in server and the app's launcher activity. In a test's first start (each test
	 * has a new Application) the app starts in a new process: what an earlier test's Device left
	 * running ends, and the app's static fields are back to their first values.
	 */
	public static Device start() {
		StandIn.ensureStarted();
		EmbeddedScreens.noSdkSandbox();
		System.setProperty("robolectric.bindRealServices", "true");
		Device d = new Device();
		Application app = RuntimeEnvironment.getApplication();
		if (app != lastApp) {
			if (last != null) {
				last.shutdown();
			}
			NewProcess.statics();
			lastApp = app;
		}
		last = d;
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (launch == null) {
			throw new IllegalStateException("no launcher activity in the manifest");
		}
		d.launch(launch, null, -1);
		d.settle();
		return d;
	}

	/** Starts the app and logs in with the login screen's own fields. */
	public static Device login(String account, String password) {
		Device d = start();
		d.type(d.id("login_phone"), account).type(d.id("login_password"), password).click(d.id("login_btn"));
		d.waitUntil(() -> d.top() != null && d.top().getClass().getSimpleName().equals("MainTabActivity"));
		return d;
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** The top screen; a command needs one. */
	private Activity screenOn() {
		if (top() == null) {
			throw new AssertionError("no screen is open");
		}
		return top();
	}

	/**
	 * The windows shown over the top screen (dialogs, popups), topmost first: the root views the
	 * window manager holds that belong to the top screen (made with its token, or over one of its
	 * windows), whenever they were added.
	 */
	public List<View> windows() {
		List<View> over = new ArrayList<>();
		if (top() == null) {
			return over;
		}
		List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = all.size() - 1; i >= 0; i--) {
			if (all.get(i).isShown() && !isScreen(all.get(i)) && overTop(all.get(i), all)) {
				over.add(all.get(i));
			}
		}
		return over;
	}

	private boolean overTop(View window, List<View> all) {
		android.os.IBinder token = ((WindowManager.LayoutParams) window.getLayoutParams()).token;
		if (token == null || token == ReflectionHelpers.getField(top(), "mToken") || token == top().getWindow().getDecorView().getWindowToken()) {
			return true;
		}
		for (View w : all) {
			if (w != window && token == w.getWindowToken() && !isScreen(w)) {
				return overTop(w, all);
			}
		}
		return false;
	}

	private boolean isScreen(View window) {
		for (Screen s : stack) {
			if (s.controller.get().getWindow().getDecorView() == window) {
				return true;
			}
		}
		return false;
	}

	/** The view with this id: in the windows over the top screen, topmost first, then on the screen (also inside tab content). */
	@SuppressWarnings("unchecked")
	public <V extends View> V find(int id) {
		List<View> roots = windows();
		roots.add(screenOn().getWindow().getDecorView());
		for (View r : roots) {
			View v = shown(r, id);
			if (v != null) {
				return (V) v;
			}
		}
		for (View r : roots) {
			View v = r.findViewById(id);
			if (v != null) {
				return (V) v;
			}
		}
		throw new AssertionError("no view " + name(id) + " on " + top().getClass().getSimpleName() + "\n" + screen());
	}

	/** The view, if a finger can use it: shown (it and its parents visible) and enabled. */
	private <V extends View> V usable(V v) {
		for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
			if (p.getVisibility() != View.VISIBLE) {
				throw new AssertionError(name(v.getId()) + " is not shown");
			}
		}
		if (!v.isEnabled()) {
			throw new AssertionError(name(v.getId()) + " is disabled");
		}
		return v;
	}

	/** A shown view with this id, also inside embedded screens (tab content), which findViewById does not enter. */
	private static View shown(View v, int id) {
		if (v.getId() == id && v.isShown()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = shown(((ViewGroup) v).getChildAt(i), id);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** Typing into the field; into a SearchView, its query (not submitted). */
	public Device type(int id, String text) {
		View v = usable(find(id));
		if (v instanceof SearchView) {
			((SearchView) v).setQuery(text, false);
		} else {
			((TextView) v).setText(text);
		}
		return settle();
	}

	public Device click(int id) {
		View v = usable(find(id));
		if (!v.isClickable()) {
			throw new AssertionError(name(id) + " takes no taps");
		}
		v.performClick();
		return settle();
	}

	/**
	 * A tap on the n-th (from 0) view that takes taps inside this view and is on the screen, in the order
	 * they are laid out; the rows of a list or grid as its adapter makes them.
	 */
	public Device tapIn(int id, int n) {
		List<View> found = new ArrayList<>();
		tappable(find(id), found, n);
		if (found.size() <= n) {
			throw new AssertionError("only " + found.size() + " views take taps in " + name(id));
		}
		View v = found.get(n);
		if (!v.isEnabled()) {
			throw new AssertionError("view " + n + " in " + name(id) + " is disabled");
		}
		v.performClick();
		return settle();
	}

	private static void tappable(View v, List<View> found, int n) {
		v.computeScroll(); // as the screen draws: a scroll in progress (a pager's page turn) is where the clock puts it
		android.widget.Adapter adapter = v instanceof AdapterView ? ((AdapterView<?>) v).getAdapter() : null;
		int count = adapter != null ? adapter.getCount() : v instanceof ViewGroup && !(v instanceof AdapterView) ? ((ViewGroup) v).getChildCount() : 0;
		for (int i = 0; found.size() <= n && i < count; i++) {
			View c = adapter != null ? adapter.getView(i, null, (ViewGroup) v) : ((ViewGroup) v).getChildAt(i);
			// a child scrolled out of its parent (a pager's other pages) is not on the screen
			if (c.getVisibility() == View.VISIBLE && (adapter != null || !v.isLaidOut()
					|| c.getRight() > v.getScrollX() && c.getLeft() < v.getScrollX() + v.getWidth())) {
				if (c.isClickable()) {
					found.add(c);
				}
				tappable(c, found, n);
			}
		}
	}

	/** A finger tap on the view: it goes to the nearest view handling clicks, the view itself or a parent. */
	public Device tap(int id) {
		View v = usable(find(id));
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		v.performClick();
		return settle();
	}

	/** A finger drags the list down from its top, step by step (a list scrolled to a hidden header row brings it back first), and lets go (a pull-to-refresh view hands on its list). */
	public Device pull(int id) {
		View l = usable(list(id));
		// a finger on the screen puts the window in touch mode
		ReflectionHelpers.callInstanceMethod(l.getViewRootImpl(), "ensureTouchModeLocally", ClassParameter.from(boolean.class, true));
		long t = android.os.SystemClock.uptimeMillis();
		l.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 500; y += 50) {
			l.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y / 10, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		l.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 100, 500, 0));
		return settle();
	}

	/** A finger going down on the view (MotionEvent.ACTION_DOWN, held) or up from it (ACTION_UP). */
	public Device touch(int id, int action) {
		return touch(id, action, 0);
	}

	/** A finger going down on the view or up from it at that height, in percent of the view's height from its top. */
	public Device touch(int id, int action, int percent) {
		View v = usable(find(id));
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, 1, v.getHeight() * percent / 100f, 0));
		return settle();
	}

	public Device longPress(int id) {
		usable(find(id)).performLongClick();
		return settle();
	}

	public Device clickRow(int listId, int position) {
		AdapterView<?> list = list(listId);
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		View row = adapter.getView(position, null, list);
		if (row.hasOnClickListeners()) {
			row.performClick();
		} else {
			list.performItemClick(row, position, adapter.getItemId(position));
		}
		return settle();
	}

	public Device longPressRow(int listId, int position) {
		AdapterView<?> list = list(listId);
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
		l.onItemLongClick(list, adapter.getView(position, null, list), position, adapter.getItemId(position));
		return settle();
	}

	/** The list with this id; a pull-to-refresh view hands on its list. */
	private AdapterView<?> list(int id) {
		View v = find(id);
		if (v instanceof com.handmark.pulltorefresh.library.PullToRefreshBase) {
			v = ((com.handmark.pulltorefresh.library.PullToRefreshBase<?>) v).getRefreshableView();
		}
		return (AdapterView<?>) v;
	}

	/** The back key: to the topmost window over the screen, else to the screen. */
	public Device back() {
		Activity a = screenOn();
		List<View> over = windows();
		if (!over.isEmpty()) {
			over.get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			over.get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			return settle();
		}
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return settle();
	}

	/** The item of the screen's options menu, as the screen makes it, chosen by its title or id name. */
	public Device menu(String item) {
		Activity a = screenOn();
		RoboMenu m = new RoboMenu(a);
		// onCreateOptionsMenu runs into a new menu on every call here, while Android builds the
		// options menu once and calls only onPrepareOptionsMenu before each showing until the menu
		// is invalidated.
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		for (int i = 0; i < m.size(); i++) {
			MenuItem it = m.getItem(i);
			if (item.equals(String.valueOf(it.getTitle())) || it.getItemId() != 0 && it.getItemId() == id(item)) {
				a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, it);
				return settle();
			}
		}
		throw new AssertionError("no menu item " + item + " on " + a.getClass().getSimpleName());
	}

	/** Sets the shown date picker (topmost first) to that day, month 1 to 12, as its wheels would. */
	public Device date(int year, int month, int day) {
		List<View> roots = windows();
		roots.add(screenOn().getWindow().getDecorView());
		for (View r : roots) {
			DatePicker p = picker(r);
			if (p != null) {
				p.updateDate(year, month - 1, day);
				return settle();
			}
		}
		throw new AssertionError("no date picker shown");
	}

	private static DatePicker picker(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof DatePicker) {
			return (DatePicker) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			DatePicker p = picker(((ViewGroup) v).getChildAt(i));
			if (p != null) {
				return p;
			}
		}
		return null;
	}

	/** Idles the main looper until the condition holds. */
	public Device waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			settle();
			if (condition.getAsBoolean()) {
				return this;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; screen: " + (top() == null ? "none" : top().getClass().getSimpleName())
						+ "\n" + screen() + "\nlast toast: " + lastToast());
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets time pass on the phone: the main looper's clock moves on, running what falls due. */
	public Device later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		return settle();
	}

	/** Lets n milliseconds pass on the phone, in step with real time: the main looper's clock moves on and the server's replies come in meanwhile. */
	public Device pass(long millis) {
		long start = System.currentTimeMillis(), moved = 0;
		while (moved < millis) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			long step = Math.min(millis, System.currentTimeMillis() - start) - moved;
			later(step);
			moved += step;
		}
		return this;
	}

	/** The phone's GPS receiver reports a fix at (lat, lng) through Android's LocationManager. */
	public static void locate(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(l);
	}

	/** The surfaces of the top screen's shown SurfaceViews are made, as the window shows them: their callbacks are told once. */
	private void surfaces() {
		List<View> views = new ArrayList<>();
		if (top() != null) {
			views.add(top().getWindow().getDecorView());
		}
		while (!views.isEmpty()) {
			View v = views.remove(views.size() - 1);
			if (v instanceof SurfaceView && v.isShown()) {
				ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
				if (surfaces.add(holder)) {
					for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
						// Only surfaceCreated is called, once for each holder; Android also calls
						// surfaceChanged at least once after it, and surfaceDestroyed when the
						// surface goes away, and neither happens here.
						cb.surfaceCreated(holder);
					}
				}
			}
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
				views.add(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	/**
	 * The camera of the top screen is pointed at a printed QR code of text (null: at nothing): the frame goes to its
	 * one-shot preview callback, then the device waits until the app asks for the next frame or lets the camera go.
	 */
	public Device camera(String text) {
		Camera cam = null;
		for (java.lang.reflect.Field f : top().getClass().getDeclaredFields()) {
			if (f.getType() == Camera.class) {
				cam = ReflectionHelpers.getField(top(), f.getName());
			}
		}
		Camera.PreviewCallback cb = cam == null ? null : ReflectionHelpers.getField(shadowOf(cam), "previewCallback");
		if (cb == null) {
			throw new AssertionError("no camera takes a picture on " + top().getClass().getSimpleName());
		}
		Camera.Size size = cam.getParameters().getPreviewSize();
		cam.setOneShotPreviewCallback(null);
		cb.onPreviewFrame(text == null ? new byte[size.width * size.height * 3 / 2] : CameraFrames.qrFrame(text, size.width, size.height), cam);
		Camera c = cam;
		return waitUntil(() -> ReflectionHelpers.getField(shadowOf(c), "previewCallback") != null || shadowOf(c).isReleased());
	}

	/** The device's own apps: the gallery waits for the user's pick of an image; the crop app cuts the picked image. */
	private boolean ownApp(Intent intent, Screen caller, int requestCode) {
		if (Intent.ACTION_PICK.equals(intent.getAction()) && String.valueOf(intent.getType()).startsWith("image/")) {
			gallery = new Screen(null, intent, caller, requestCode);
			return true;
		}
		if ("com.android.camera.action.CROP".equals(intent.getAction())) {
			Intent data;
			try {
				data = crop(intent);
			} catch (IOException e) {
				System.err.println("Device: crop: " + e);
				data = null;
			}
			result(caller, requestCode, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
			return true;
		}
		return false;
	}

	/** Whether the gallery is open, waiting for the user's pick. */
	public boolean galleryOpen() {
		return gallery != null;
	}

	/** In the open gallery the user picks this image file (null: goes back without one); the app gets it as a file Uri. */
	public Device pick(String path) {
		if (gallery == null) {
			throw new AssertionError("the gallery is not open");
		}
		File f = path == null ? null : new File(path).getAbsoluteFile();
		if (f != null && !f.isFile()) {
			throw new AssertionError("no image file " + f);
		}
		Screen g = gallery;
		gallery = null;
		result(g.caller, g.requestCode, f == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				f == null ? null : new Intent().setData(Uri.fromFile(f)));
		return settle();
	}

	/** The crop app: the middle of the image at the asked aspect, scaled to the asked size, as JPEG to the asked Uri (or as the result's "data" bitmap). */
	private Intent crop(Intent intent) throws IOException {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		BufferedImage img;
		try (InputStream in = resolver.openInputStream(intent.getData())) {
			img = ImageIO.read(in);
		}
		if (img == null) {
			throw new IOException("not an image: " + intent.getData());
		}
		int ax = intent.getIntExtra("aspectX", img.getWidth()), ay = intent.getIntExtra("aspectY", img.getHeight());
		int w = Math.min(img.getWidth(), img.getHeight() * ax / ay), h = w * ay / ax;
		int ow = intent.getIntExtra("outputX", w), oh = intent.getIntExtra("outputY", h);
		BufferedImage out = new BufferedImage(ow, oh, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.drawImage(img, 0, 0, ow, oh, (img.getWidth() - w) / 2, (img.getHeight() - h) / 2, (img.getWidth() + w) / 2, (img.getHeight() + h) / 2, null);
		g.dispose();
		Uri to = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", jpeg);
		if (to == null) {
			return new Intent().putExtra("data", BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size()));
		}
		try (OutputStream o = "file".equals(to.getScheme()) ? new FileOutputStream(to.getPath()) : resolver.openOutputStream(to)) {
			o.write(jpeg.toByteArray());
		}
		return new Intent().setData(to);
	}

	/** Hands a result to the screen that asked for it, if it is still there. */
	private void result(Screen caller, int requestCode, int resultCode, Intent data) {
		if (caller != null && stack.contains(caller)) {
			ReflectionHelpers.callInstanceMethod(Activity.class, caller.controller.get(), "onActivityResult",
					ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, resultCode),
					ClassParameter.from(Intent.class, data));
		}
	}

	/** The notifications posted since the last call (title and text), numbered by their place in the shade. */
	public String notifications() {
		StringBuilder sb = new StringBuilder();
		StatusBarNotification[] shade = notificationManager().getActiveNotifications();
		for (int i = 0; i < shade.length; i++) {
			Notification n = shade[i].getNotification();
			if (notified.add(n)) {
				sb.append("notification ").append(i + 1).append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
						.append(" / ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
			}
		}
		return sb.toString();
	}

	/** A tap on the n-th notification of the shade: its PendingIntent is sent, and an auto-cancel one leaves the shade. */
	public Device openNotification(int n) throws PendingIntent.CanceledException {
		StatusBarNotification[] shade = notificationManager().getActiveNotifications();
		if (n < 1 || n > shade.length) {
			throw new AssertionError("no notification " + n + " (" + shade.length + " in the shade)");
		}
		Notification no = shade[n - 1].getNotification();
		if ((no.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
			notificationManager().cancel(shade[n - 1].getTag(), shade[n - 1].getId());
		}
		if (no.contentIntent != null) {
			no.contentIntent.send();
		}
		return settle();
	}

	private static NotificationManager notificationManager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public <A extends Activity> A waitFor(Class<A> cls) {
		waitUntil(() -> cls.isInstance(top()));
		return cls.cast(top());
	}

	public String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The texts shown on the top screen, one per line, then those of each window over it, marked. */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		if (top() != null) {
			texts(top().getWindow().getDecorView(), sb);
			List<View> over = windows();
			for (int i = over.size() - 1; i >= 0; i--) {
				int type = ((WindowManager.LayoutParams) over.get(i).getLayoutParams()).type;
				sb.append(type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW
						? "-- popup --\n" : "-- dialog --\n");
				texts(over.get(i), sb);
			}
		}
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null) {
			sb.append("[page ").append(shadowOf((WebView) v).getLastLoadedUrl()).append("]\n");
		}
		if (v instanceof CheckBox) {
			sb.append(((CheckBox) v).isChecked() ? "[x] " : "[ ] ").append(((TextView) v).getText()).append('\n');
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		picture(v instanceof ImageView ? ((ImageView) v).getDrawable() : null, sb);
		picture(v.getBackground(), sb);
		if (v instanceof AbsListView && ((AbsListView) v).getAdapter() != null) {
			// every row the adapter holds, also those below the screen's height; a row's pictures only if it has no text
			AbsListView list = (AbsListView) v;
			int first = list.getFirstVisiblePosition();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				boolean laid = i >= first && i - first < list.getChildCount();
				if (i == first && first > 0) {
					sb.append("[first row on screen]\n");
				}
				StringBuilder row = new StringBuilder();
				texts(laid ? list.getChildAt(i - first) : list.getAdapter().getView(i, null, list), row);
				String words = row.toString().replaceAll("(?m)^\\[picture \\d+x\\d+\\]\n", "");
				sb.append(words.isEmpty() ? row : words);
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), sb);
			}
		}
	}

	/** A picture the app set (not one of its resources), by its size. */
	private static void picture(Drawable p, StringBuilder sb) {
		if (p instanceof BitmapDrawable && ((BitmapDrawable) p).getBitmap() != null && shadowOf(p).getCreatedFromResId() <= 0) {
			sb.append("[picture ").append(p.getIntrinsicWidth()).append('x').append(p.getIntrinsicHeight()).append("]\n");
		}
	}

	public int id(String name) {
		Application app = RuntimeEnvironment.getApplication();
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
	}

	private String name(int id) {
		try {
			return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
		} catch (Exception e) {
			return "#" + Integer.toHexString(id);
		}
	}

	/** Runs the main looper, then hands on what the app asked of the device, until nothing is left. */
	public Device settle() {
		ShadowInstrumentation instr = shadowOf(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean acted = false;
			ShadowActivity.IntentForResult started = ReflectionHelpers.callInstanceMethod(instr, "getNextStartedActivityForResult");
			if (started != null) {
				ReflectionHelpers.callInstanceMethod(instr, "getNextStartedActivity");
				launch(started.intent, stack.isEmpty() ? null : stack.get(stack.size() - 1), started.requestCode);
				acted = true;
			}
			Intent service = ReflectionHelpers.callInstanceMethod(instr, "getNextStartedService");
			if (service != null && !boundOnly(instr, service)) {
				startService(service);
				acted = true;
			}
			Intent stopped = ReflectionHelpers.callInstanceMethod(instr, "getNextStoppedService");
			if (stopped != null) {
				ServiceController<? extends Service> sc = services.remove(stopped.getComponent().getClassName());
				if (sc != null) {
					// A stopped service is destroyed at once even if it is still bound, while
					// Android keeps a service with bound clients alive until they unbind.
					sc.destroy();
				}
				acted = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).controller.get().isFinishing()) {
					finish(i);
					acted = true;
					break;
				}
			}
			if (!acted) {
				surfaces();
				return this;
			}
		}
		return this;
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent, Screen caller, int requestCode) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName cn = intent.resolveActivity(app.getPackageManager());
		if (cn == null) {
			if (requestCode >= 0 && ownApp(intent, caller, requestCode)) {
				return;
			}
			// An intent that no activity resolves is printed and dropped; on Android,
			// startActivity would throw ActivityNotFoundException in the app.
			System.out.println("Device: no activity for " + intent);
			return;
		}
		Class<? extends Activity> cls;
		int launchMode;
		try {
			cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
			launchMode = app.getPackageManager().getActivityInfo(cn, 0).launchMode;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
		if (launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || clearTop) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				Screen s = stack.get(i);
				if (s.controller.get().getClass() == cls && !s.controller.get().isFinishing()
						&& (launchMode != ActivityInfo.LAUNCH_SINGLE_TOP || i == stack.size() - 1 || clearTop)) {
					while (stack.size() - 1 > i) {
						destroy(stack.remove(stack.size() - 1));
					}
					s.controller.newIntent(intent);
					s.controller.restart().resume();
					return;
				}
			}
		}
		// CLEAR_TASK empties the whole stack here even without FLAG_ACTIVITY_NEW_TASK, which
		// Android needs alongside it for the flag to take effect.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			while (!stack.isEmpty()) {
				destroy(stack.remove(stack.size() - 1));
			}
			caller = null;
		}
		Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null) {
			below.controller.pause();
		}
		intent.setComponent(cn);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.add(new Screen(c, intent, requestCode >= 0 ? caller : null, requestCode));
		c.setup();
		if (below != null) {
			below.controller.stop();
		}
	}

	private void finish(int index) {
		Screen s = stack.remove(index);
		boolean wasTop = index == stack.size();
		ShadowActivity sa = shadowOf(s.controller.get());
		result(s.caller, s.requestCode, sa.getResultCode(), sa.getResultIntent());
		if (wasTop && !stack.isEmpty()) {
			ActivityController<? extends Activity> under = stack.get(stack.size() - 1).controller;
			if (!under.get().isFinishing()) {
				under.restart().resume();
			}
		}
		destroy(s);
	}

	private void destroy(Screen s) {
		try {
			s.controller.pause().stop().destroy();
		} catch (RuntimeException e) {
			System.err.println("Device: " + s.controller.get().getClass().getSimpleName() + " on destroy: " + e);
		}
	}

	/** Robolectric also records a bind as a start: a service that only the binding made is not started. */
	private boolean boundOnly(ShadowInstrumentation instr, Intent intent) {
		if (intent.getComponent() == null || services.containsKey(intent.getComponent().getClassName())) {
			return false;
		}
		Object real = ReflectionHelpers.getField(instr, "realBoundServices");
		Map<ComponentName, ?> records = real == null ? null : ReflectionHelpers.getField(real, "records");
		return records != null && records.containsKey(intent.getComponent());
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			cn = app.getPackageManager().resolveService(intent, 0) == null ? null
					: new ComponentName(app, app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		}
		if (cn == null) {
			return;
		}
		ServiceController<? extends Service> sc = services.get(cn.getClassName());
		if (sc == null) {
			try {
				sc = Robolectric.buildService((Class<? extends Service>) Class.forName(cn.getClassName()), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(cn.getClassName(), sc);
		}
		// The start id is the number of services this device has started, so repeated starts of
		// one service get the same id; Android gives every start a new, increasing id.
		sc.withIntent(intent).startCommand(0, services.size());
	}

	/** The running service of that class, if the app started it. */
	public <S extends Service> S service(Class<S> cls) {
		ServiceController<? extends Service> sc = services.get(cls.getName());
		return sc == null ? null : cls.cast(sc.get());
	}

	/** Ends the app: every screen and service goes. */
	public void shutdown() {
		// Every screen is paused, stopped and destroyed and every service is destroyed, callbacks
		// a phone never delivers when it kills an app's process.
		while (!stack.isEmpty()) {
			destroy(stack.remove(stack.size() - 1));
		}
		for (ServiceController<? extends Service> sc : services.values()) {
			try {
				sc.destroy();
			} catch (RuntimeException e) {
				System.err.println("Device: service on destroy: " + e);
			}
		}
		services.clear();
	}
}
