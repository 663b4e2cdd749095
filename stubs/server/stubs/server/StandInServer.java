// Stand-in for the app's backend servers (none is reachable here): one plain Java process on
// loopback answering HTTPS 443 and HTTP 80 for every host name of stubs/hosts, routing by path,
// with its state in memory and its dictionaries in stubs/server/data.json; plus the TLV push
// socket server (SocketServer).
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Run: {@code java -cp <classes>:<fastjson>:<fastjson2> stubs.server.StandInServer <keystore.p12>},
 * working directory = the project (or -Dstandin.root=...). System properties: standin.https (443),
 * standin.http (80), standin.socket (13333), standin.data (stubs/server/data.json), standin.hosts
 * (stubs/hosts). The key store (PKCS12, password changeit) is made with keytool when absent or when
 * its certificate lacks a host of stubs/hosts; the same file is the app's trust store.
 * Prints "StandInServer ready ..." once every port listens.
 */
public class StandInServer {
	/** Area route classes, each with {@code public static void register(StandInServer s)}. */
	static final String[] AREAS = {"AccountRoutes", "CardRoutes", "EnterpriseRoutes", "ColumnRoutes", "LocationRoutes"};
	public static final String STOREPASS = "changeit";

	private final Router router = new Router();
	private final File root;
	private JSONObject data;
	private int httpsPort;
	private SocketServer socket;

	StandInServer(File root) {
		this.root = root;
	}

	public static void main(String[] args) throws Exception {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		if (args.length < 1) {
			System.out.println("usage: java stubs.server.StandInServer <keystore.p12>");
			System.exit(2);
		}
		StandInServer s = new StandInServer(new File(System.getProperty("standin.root", ".")).getAbsoluteFile().toPath().normalize().toFile());
		try {
			s.start(new File(args[0]));
		} catch (Throwable e) {
			log("ERROR the stand-in server did not start: " + e);
			e.printStackTrace(System.out);
			System.exit(1);
		}
	}

	// ---- API for the area route classes ----

	/** Answers requests whose path is exactly this (any host, any method). */
	public void route(String path, Handler h) {
		router.route(path, h);
	}

	/** Answers requests whose path starts with this (the longest registered prefix wins). */
	public void prefix(String pathPrefix, Handler h) {
		router.prefix(pathPrefix, h);
	}

	/** The parsed data.json (dictionaries; each area reads its own top-level key). */
	public JSONObject data() {
		return data;
	}

	/** Port of the TLV socket server (for the login reply's socket {ip, port}). */
	public int socketPort() {
		return socket.port();
	}

	/** An https URL of this server for a path, e.g. url("/upload/a.jpg") = "https://app.example/upload/a.jpg". */
	public String url(String path) {
		return "https://app.example" + (httpsPort == 443 ? "" : ":" + httpsPort) + path;
	}

	/** One line on stdout, with the time. */
	public static synchronized void log(String s) {
		System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + s);
	}

	// ---- start ----

	void start(File keystore) throws Exception {
		File dataFile = file("standin.data", "stubs/server/data.json");
		File hostsFile = file("standin.hosts", "stubs/hosts");
		httpsPort = Integer.getInteger("standin.https", 443);
		int httpPort = Integer.getInteger("standin.http", 80);
		int socketPort = Integer.getInteger("standin.socket", 13333);

		data = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		if (data == null) {
			data = new JSONObject();
		}
		Users.load(data.getJSONArray("users"));
		log("data " + dataFile + ": keys " + data.keySet() + ", " + Users.all().size() + " users");

		List<String> hosts = hosts(hostsFile);
		ensureKeystore(keystore, hosts);

		socket = new SocketServer(socketPort);
		log("socket server on 127.0.0.1:" + socket.port());

		route("/standin/socket", new Handler() {
			@Override
			public Object handle(Req r) {
				// back office, not used by the app: who is connected to the push socket
				return Reply.ok("connected", SocketServer.connectedUsers());
			}
		});
		route("/standin/socket/drop", new Handler() {
			@Override
			public Object handle(Req r) {
				// back office, not used by the app: the socket server closes the user's connections
				return Reply.ok("dropped", SocketServer.drop(Integer.parseInt(r.param("user_id", "-1"))));
			}
		});
		for (String area : AREAS) {
			register(area);
		}

		InetAddress lo = InetAddress.getByName("127.0.0.1");
		HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
		https.createContext("/", router);
		https.setExecutor(Executors.newCachedThreadPool());
		HttpServer http = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
		http.createContext("/", router);
		http.setExecutor(Executors.newCachedThreadPool());
		https.start();
		http.start();
		log("StandInServer ready: https 127.0.0.1:" + httpsPort + ", http 127.0.0.1:" + httpPort
				+ ", socket 127.0.0.1:" + socket.port() + ", key store " + keystore);
	}

	private File file(String property, String def) {
		String p = System.getProperty(property);
		File f = new File(p != null ? p : def);
		return f.isAbsolute() ? f : new File(root, f.getPath());
	}

	private void register(String area) {
		Class<?> c;
		try {
			c = Class.forName("stubs.server." + area);
		} catch (ClassNotFoundException e) {
			log("routes " + area + ": not present");
			return;
		}
		try {
			Method m = c.getMethod("register", StandInServer.class);
			m.invoke(null, this);
			log("routes " + area + ": registered");
		} catch (InvocationTargetException e) {
			log("ERROR routes " + area + ".register failed: " + e.getCause());
			e.getCause().printStackTrace(System.out);
		} catch (Exception e) {
			log("ERROR routes " + area + ": no public static register(StandInServer): " + e);
		}
	}

	/** Host names of the hosts file (every name after the address, comments skipped). */
	static List<String> hosts(File f) throws Exception {
		Set<String> names = new LinkedHashSet<String>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			int hashAt = line.indexOf('#');
			if (hashAt >= 0) {
				line = line.substring(0, hashAt);
			}
			String[] parts = line.trim().split("\\s+");
			for (int i = 1; i < parts.length; i++) {
				names.add(parts[i].toLowerCase());
			}
		}
		return new ArrayList<String>(names);
	}

	/** Makes the key store with keytool unless it exists and its certificate names every host. */
	static void ensureKeystore(File ks, List<String> hosts) throws Exception {
		if (ks.isFile()) {
			Collection<String> missing = missingHosts(ks, hosts);
			if (missing.isEmpty()) {
				log("key store " + ks + " covers " + hosts.size() + " host names");
				return;
			}
			log("key store " + ks + " lacks " + missing + ": making it again");
			ks.delete();
		}
		File dir = ks.getAbsoluteFile().getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		StringBuilder san = new StringBuilder();
		for (String h : hosts) {
			san.append("dns:").append(h).append(',');
		}
		san.append("ip:127.0.0.1");
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		String store = ks.getPath();
		File cer = new File(ks.getPath() + ".cer");
		keytool(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "3650", "-dname", "CN=stand-in", "-ext", "SAN=" + san,
				"-keystore", store, "-storetype", "PKCS12", "-storepass", STOREPASS, "-keypass", STOREPASS);
		// the certificate also as a trusted entry, for trust managers that read only those
		keytool(keytool, "-exportcert", "-alias", "standin", "-file", cer.getPath(),
				"-keystore", store, "-storetype", "PKCS12", "-storepass", STOREPASS);
		keytool(keytool, "-importcert", "-noprompt", "-alias", "standin-ca", "-file", cer.getPath(),
				"-keystore", store, "-storetype", "PKCS12", "-storepass", STOREPASS);
		cer.delete();
		log("key store " + ks + " made for " + hosts + " and 127.0.0.1");
	}

	private static void keytool(String... cmd) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.redirectErrorStream(true);
		Process p = pb.start();
		byte[] out = readAll(p.getInputStream());
		if (p.waitFor() != 0) {
			throw new IllegalStateException("keytool " + cmd[1] + " failed: " + new String(out, StandardCharsets.UTF_8));
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static KeyStore load(File ks) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			store.load(in, STOREPASS.toCharArray());
		}
		return store;
	}

	private static Collection<String> missingHosts(File ks, List<String> hosts) {
		Set<String> missing = new LinkedHashSet<String>(hosts);
		missing.add("127.0.0.1");
		try {
			KeyStore store = load(ks);
			Enumeration<String> aliases = store.aliases();
			while (aliases.hasMoreElements()) {
				String a = aliases.nextElement();
				if (!store.isKeyEntry(a)) {
					continue;
				}
				X509Certificate cert = (X509Certificate) store.getCertificate(a);
				Collection<List<?>> sans = cert.getSubjectAlternativeNames();
				if (sans != null) {
					for (List<?> san : sans) {
						missing.remove(String.valueOf(san.get(1)).toLowerCase());
					}
				}
			}
		} catch (Exception e) {
			log("key store " + ks + " unreadable: " + e);
		}
		return missing;
	}

	private static SSLContext sslContext(File ks) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(ks), STOREPASS.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}
}
