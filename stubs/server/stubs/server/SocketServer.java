// Stand-in for the backend's TLV push socket server (the app's NotifyingSockectService is its
// client; the login reply's socket {ip, port} points the app here, on loopback).
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Wire format (big-endian), every frame: a 30-byte header, a 2-byte JSON length, the UTF-8 JSON.
 * <pre>
 * 0-1   5E 5E            start flag
 * 2-3   frame length     32 + n (whole frame)
 * 4     frame type       client: 1 login, 2 heartbeat; server: 2 heartbeat reply, 3 push
 * 5-9   0                (7-8 frame number, 9 protocol version)
 * 10-13 01 02 02 01
 * 14-15 cmd              client: 00 01 login, 00 02 heartbeat; server: 80 02 heartbeat reply, 80 03 push
 * 16-23 0                random check
 * 24-27 user id          int
 * 28-29 0                identity length (the app skips frames where it is > 0)
 * 30-31 n                JSON length
 * 32..  JSON             login: {"user_id":"<id>","hash":"<session hash>"}; push: the message
 * </pre>
 * The client reads one frame per read() into a 3000-byte buffer, so frames are at most 3000 bytes
 * and each connection's frames are written one at a time with a pause between them. A login whose
 * hash is not a live session of that user id is refused (logged; the connection stays open but gets
 * no heartbeat replies and no pushes). Pushes go only to connections whose session is still live.
 */
public class SocketServer {
	/** Pause after each frame written to a connection, so two frames never arrive in one read. */
	public static final int GAP_MS = 300;
	public static final int MAX_FRAME = 3000;

	private static SocketServer instance;
	private final ServerSocket server;
	private final List<Conn> conns = new CopyOnWriteArrayList<Conn>();

	SocketServer(int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		instance = this;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				accept();
			}
		}, "socket-accept");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/**
	 * Sends a push frame with msg (keys as NotifyingSockectService.decode reads them: msg_func_type,
	 * title, content, ...) to every live connection of the user. Returns false if the user has no
	 * logged-in connection (nothing is kept for later) or the frame would exceed 3000 bytes.
	 */
	public static boolean push(int userId, JSONObject msg) {
		SocketServer s = instance;
		String json = JSON.toJSONString(msg);
		if (s == null) {
			StandInServer.log("SOCKET push to user " + userId + " dropped: socket server not running " + json);
			return false;
		}
		byte[] frame = frame(3, 0x8003, userId, json.getBytes(StandardCharsets.UTF_8));
		if (frame == null) {
			StandInServer.log("SOCKET push to user " + userId + " refused: over " + MAX_FRAME + " bytes " + json);
			return false;
		}
		boolean sent = false;
		for (Conn c : s.conns) {
			if (c.userId == userId && c.live()) {
				c.send(frame, "push " + json);
				sent = true;
			}
		}
		if (!sent) {
			StandInServer.log("SOCKET push to user " + userId + " dropped: not connected " + json);
		}
		return sent;
	}

	/** Ids of users with a logged-in, live connection. */
	public static List<Integer> connectedUsers() {
		List<Integer> ids = new ArrayList<Integer>();
		SocketServer s = instance;
		if (s != null) {
			for (Conn c : s.conns) {
				if (c.userId >= 0 && c.live() && !ids.contains(c.userId)) {
					ids.add(c.userId);
				}
			}
		}
		return ids;
	}

	/** Closes every connection of the user, as the server does when it restarts; how many it closed. */
	public static int drop(int userId) {
		int n = 0;
		SocketServer s = instance;
		if (s != null) {
			for (Conn c : s.conns) {
				if (c.userId == userId) {
					try {
						c.sock.close();
						n++;
					} catch (IOException e) {
						StandInServer.log("SOCKET drop " + c + ": " + e);
					}
				}
			}
		}
		StandInServer.log("SOCKET dropped " + n + " connection(s) of user " + userId);
		return n;
	}

	/** A server frame (header of the class comment), or null if longer than MAX_FRAME. */
	static byte[] frame(int type, int cmd, int userId, byte[] json) {
		int len = 32 + json.length;
		if (len > MAX_FRAME) {
			return null;
		}
		byte[] f = new byte[len];
		f[0] = 0x5E;
		f[1] = 0x5E;
		putShort(f, 2, len);
		f[4] = (byte) type;
		f[10] = 1;
		f[11] = 2;
		f[12] = 2;
		f[13] = 1;
		putShort(f, 14, cmd);
		f[24] = (byte) (userId >>> 24);
		f[25] = (byte) (userId >>> 16);
		f[26] = (byte) (userId >>> 8);
		f[27] = (byte) userId;
		putShort(f, 30, json.length);
		System.arraycopy(json, 0, f, 32, json.length);
		return f;
	}

	private static void putShort(byte[] b, int at, int v) {
		b[at] = (byte) (v >>> 8);
		b[at + 1] = (byte) v;
	}

	private static int getShort(byte[] b, int at) {
		return ((b[at] & 0xff) << 8) | (b[at + 1] & 0xff);
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket sock = server.accept();
				sock.setTcpNoDelay(true);
				final Conn c = new Conn(sock);
				conns.add(c);
				StandInServer.log("SOCKET connect " + c);
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						c.read();
					}
				}, "socket-" + sock.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				StandInServer.log("SOCKET accept failed: " + e);
			}
		}
	}

	private class Conn {
		final Socket sock;
		volatile int userId = -1;
		volatile String hash;
		final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "socket-writer");
			t.setDaemon(true);
			return t;
		});

		Conn(Socket sock) {
			this.sock = sock;
		}

		/** Logged in and the session still live (logout, password change drop it). */
		boolean live() {
			User u = Users.byHash(hash);
			return userId >= 0 && u != null && u.id == userId && !sock.isClosed();
		}

		void send(final byte[] frame, final String what) {
			writer.execute(new Runnable() {
				@Override
				public void run() {
					try {
						OutputStream out = sock.getOutputStream();
						out.write(frame);
						out.flush();
						StandInServer.log("SOCKET -> user " + userId + " " + what);
						Thread.sleep(GAP_MS);
					} catch (Exception e) {
						StandInServer.log("SOCKET write to " + Conn.this + " failed: " + e);
					}
				}
			});
		}

		void read() {
			try {
				DataInputStream in = new DataInputStream(sock.getInputStream());
				while (true) {
					// find the start flag 5E 5E
					int prev = -1;
					int b;
					while ((b = in.read()) >= 0 && !(prev == 0x5E && b == 0x5E)) {
						prev = b;
					}
					if (b < 0) {
						break;
					}
					int len = in.readUnsignedShort();
					if (len < 32) {
						StandInServer.log("SOCKET bad frame length " + len + " from " + this);
						continue;
					}
					byte[] f = new byte[len];
					f[0] = 0x5E;
					f[1] = 0x5E;
					putShort(f, 2, len);
					in.readFully(f, 4, len - 4);
					frameIn(f);
				}
			} catch (EOFException e) {
				// closed by the client
			} catch (IOException e) {
				StandInServer.log("SOCKET read from " + this + ": " + e);
			} finally {
				conns.remove(this);
				writer.shutdown();
				try {
					writer.awaitTermination(2, TimeUnit.SECONDS);
					sock.close();
				} catch (Exception ignored) {
				}
				StandInServer.log("SOCKET closed " + this);
			}
		}

		private void frameIn(byte[] f) {
			int type = f[4];
			int cmd = getShort(f, 14);
			int uid = ((f[24] & 0xff) << 24) | ((f[25] & 0xff) << 16) | ((f[26] & 0xff) << 8) | (f[27] & 0xff);
			int n = Math.min(getShort(f, 30), f.length - 32);
			String json = new String(f, 32, n, StandardCharsets.UTF_8);
			if (type == 1 || cmd == 1) {
				login(uid, json);
			} else if (type == 2 || cmd == 2) {
				if (live()) {
					StandInServer.log("SOCKET <- user " + userId + " heartbeat");
					send(frame(2, 0x8002, userId, new byte[0]), "heartbeat reply");
				} else {
					StandInServer.log("SOCKET <- heartbeat from " + this + " not logged in: no reply");
				}
			} else {
				StandInServer.log("SOCKET <- unknown frame type " + type + " cmd " + cmd + " from " + this);
			}
		}

		private void login(int headerUid, String json) {
			String id = null;
			String h = null;
			try {
				JSONObject o = JSON.parseObject(json);
				id = o.getString("user_id");
				h = o.getString("hash");
			} catch (Exception e) {
				StandInServer.log("SOCKET login with bad JSON " + json + " from " + this);
				return;
			}
			User u = Users.byHash(h);
			if (u == null || !String.valueOf(u.id).equals(id) || headerUid != u.id) {
				StandInServer.log("SOCKET login refused: user_id=" + id + " (header " + headerUid + ") hash=" + h
						+ (u == null ? " is no live session" : " belongs to user " + u.id));
				return;
			}
			hash = h;
			userId = u.id;
			StandInServer.log("SOCKET login ok: user " + u.id + " " + u.mobile);
		}

		@Override
		public String toString() {
			return "conn:" + sock.getPort() + (userId >= 0 ? "(user " + userId + ")" : "");
		}
	}
}
