/*
 * Part of the stand-in for the phone: the device's console. Runs the app on the Device under Robolectric and reads typed commands
 * from standard input, printing the screen's texts after each. Started by stubs/device/phone.sh.
 *   type <view id> <text> | click <view id> | long <view id> | row <list id> <n> | longrow <list id> <n>
 *   back | menu <item title or id> | wait <seconds> | screen | quit
 *   tapin <view id> <n> (the n-th view inside that takes taps) | down <view id> [<percent of its height>]
 *   up <view id> [<percent>] | date <year> <month> <day> (the shown date picker) | pull <list id> (pull to refresh)
 *   locate <latitude> <longitude>: the GPS gives that fix | scan [text]: the camera sees a printed QR code of text
 *   (none: no code) | pick [file]: the open gallery gives that image file (none: back out) | notification <n>: a tap
 *   on the n-th notification of the shade. `wait` moves the phone's clock as well as real time.
 * View ids are the app's, else Android's (button1, select_dialog_listview); windows over the screen
 * (dialogs, popups) come first, and the print shows them after the screen, each under a "--" line.
 * After the screen come the notifications posted since the last command, and "gallery open" while it waits for a pick.
 */
package stubs.device;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Phone {

	@Test
	public void run() throws Exception {
		Device d = Device.start();
		show(d);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] w = line.trim().split("\\s+", 3);
			try {
				switch (w[0]) {
				case "type": d.type(d.id(w[1]), w.length > 2 ? w[2] : ""); break;
				case "click": d.click(d.id(w[1])); break;
				case "long": d.longPress(d.id(w[1])); break;
				case "row": d.clickRow(d.id(w[1]), Integer.parseInt(w[2])); break;
				case "longrow": d.longPressRow(d.id(w[1]), Integer.parseInt(w[2])); break;
				case "back": d.back(); break;
				case "menu": d.menu(line.trim().substring(4).trim()); break;
				case "tapin": d.tapIn(d.id(w[1]), Integer.parseInt(w[2])); break;
				case "down": d.touch(d.id(w[1]), android.view.MotionEvent.ACTION_DOWN, w.length > 2 ? Integer.parseInt(w[2]) : 0); break;
				case "up": d.touch(d.id(w[1]), android.view.MotionEvent.ACTION_UP, w.length > 2 ? Integer.parseInt(w[2]) : 0); break;
				case "date": String[] ymd = line.trim().split("\\s+"); d.date(Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]), Integer.parseInt(ymd[3])); break;
				case "pull": d.pull(d.id(w[1])); break;
				case "wait": d.pass(1000L * Integer.parseInt(w[1])); break;
				case "locate": Device.locate(Double.parseDouble(w[1]), Double.parseDouble(w[2])); d.settle(); break;
				case "scan": d.camera(w.length > 1 ? line.trim().substring(4).trim() : null); break;
				case "pick": d.pick(w.length > 1 ? line.trim().substring(4).trim() : null); break;
				case "notification": d.openNotification(Integer.parseInt(w[1])); break;
				case "quit": d.shutdown(); return;
				default: break;
				}
			} catch (RuntimeException | AssertionError e) {
				System.out.println("! " + e.getMessage());
			}
			show(d);
		}
	}

	private static void show(Device d) {
		System.out.println("== " + (d.top() == null ? "(none)" : d.top().getClass().getSimpleName())
				+ (d.lastToast() == null ? "" : "   toast: " + d.lastToast()));
		System.out.println(d.screen());
		System.out.print(d.notifications() + (d.galleryOpen() ? "gallery open: pick <image file>\n" : ""));
		System.out.flush();
	}
}
