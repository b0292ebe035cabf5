/*
 * Stand-in for the app's backend, which can't be had here. A small working replacement: the
 * JDK's HTTPS server on 127.0.0.1:443 answers the app's form POSTs to /api/<area>/<name>.php with
 * JSON, and its HTTP server on 127.0.0.1:80 serves pictures. All data is kept in memory (Store)
 * and every answer is made from what earlier calls stored. stubs/hosts points the app's host
 * names here (-Djdk.net.hosts.file). Run alone with: see README.md.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class BackendServer {

	/** One backend path: the form posted, the JSON answered. */
	public interface Path {
		JSONObject answer(Store data, Map<String, String> form) throws Exception;
	}

	static final Map<String, Path> paths = new HashMap<String, Path>();
	static Store data = new Store();
	private static boolean started;

	static {
		UserPaths.add(paths);
		CurationPaths.add(paths);
		GroupPaths.add(paths);
		MemoPaths.add(paths);
		NetworkingPaths.add(paths);
		SearchPaths.add(paths);
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Backend stand-in listening on 127.0.0.1:443 (https) and :80 (http)");
	}

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = BackendServer.class.getResourceAsStream("/backend.p12");
		keys.load(in, "backend".toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "backend".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		for (HttpServer server : new HttpServer[] { https, http }) {
			server.createContext("/", new Handler());
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		started = true;
	}

	/** Forgets everything stored. */
	public static void reset() {
		synchronized (BackendServer.class) {
			data = new Store();
		}
	}

	static class Handler implements HttpHandler {
		public void handle(HttpExchange exchange) {
			try {
				String uri = exchange.getRequestURI().getPath();
				byte[] body;
				String type = "application/json; charset=UTF-8";
				if (uri.endsWith("/user/get_user_image.php")) {
					body = read(BackendServer.class.getResourceAsStream("/picture.png"));
					type = "image/png";
				} else {
					String name = uri.replaceFirst("^/api/", "").replaceFirst("\\.php$", "");
					Path path = paths.get(name);
					if (path == null) {
						exchange.sendResponseHeaders(404, -1);
						exchange.close();
						return;
					}
					Map<String, String> form = decode(new String(read(exchange.getRequestBody()), "UTF-8"));
					JSONObject answer;
					synchronized (BackendServer.class) {
						answer = path.answer(data, form);
					}
					body = answer.toString().getBytes("UTF-8");
				}
				exchange.getResponseHeaders().set("Content-Type", type);
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
				try {
					exchange.sendResponseHeaders(500, -1);
				} catch (Exception ignored) {
				}
				exchange.close();
			}
		}
	}

	static Map<String, String> decode(String body) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
