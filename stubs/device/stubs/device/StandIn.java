/*
 * Starts the stand-in backend server (stubs/server) as its own process for the Device and the
 * tests: a fresh one for each test class, so that no class sees another's state; the last one
 * ends when the JVM ends. Not part of the app.
 */
package stubs.device;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

public class StandIn {

	private static Process process;
	private static String owner;

	public static synchronized void ensureStarted() {
		String caller = testClass();
		if (process != null && process.isAlive()) {
			if (caller.equals(owner)) {
				return;
			}
			process.destroy();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		owner = caller;
		String root = System.getProperty("standin.root", ".");
		File keystore = new File(System.getProperty("standin.keystore", root + "/target/standin.p12"));
		File log = new File(keystore.getParentFile(), "standin.log");
		try {
			long free = System.currentTimeMillis() + (process == null ? 0 : 10000);
			while (answers(443) && System.currentTimeMillis() < free) {
				Thread.sleep(100);
			}
			if (answers(443)) {
				System.err.println("StandIn: port 443 already answers; using that server");
				return;
			}
			ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-Dfile.encoding=UTF-8", "-cp", System.getProperty("standin.classpath"),
					"stubs.server.StandInServer", keystore.getPath());
			pb.directory(new File(root));
			pb.redirectErrorStream(true);
			pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
			process = pb.start();
			if (!hooked) {
				hooked = true;
				Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
			}
			long end = System.currentTimeMillis() + 60000;
			while (!(keystore.isFile() && answers(443) && answers(80))) {
				if (!process.isAlive() || System.currentTimeMillis() > end) {
					throw new IllegalStateException("the stand-in server did not start; see " + log);
				}
				Thread.sleep(100);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean hooked;

	/** The test class whose test is running: the outermost one on the stack (a test may call another class's helpers), or "" outside a test. */
	private static String testClass() {
		String test = "";
		for (StackTraceElement e : new Throwable().getStackTrace()) {
			if (e.getClassName().endsWith("Test")) {
				test = e.getClassName();
			}
		}
		return test;
	}

	private static boolean answers(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 300);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
