/*
 * Builds an Apache HttpClient whose https sockets come from its own SSLContext, set up with a
 * trust manager whose checks are empty, and which accepts every host name. The client runs on a
 * thread-safe connection manager, so one instance can carry several requests at once, and it sends
 * content as UTF-8. If any step of the setup throws, a default client with the library's usual
 * settings is returned instead.
 */
package com.calvidex.ima;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Builds the HttpClient that every screen posts its forms with. The server's certificate is
 * accepted whatever its issuer, for https on 443 and plain http on 80.
 */
public class HttpUtils {

	public static HttpClient getNewHttpClient() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null gives an empty key store, which here only satisfies the superclass
			// constructor.
			trustStore.load(null, null);

			SSLSocketFactory sf = new TrustAllSSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			// Each call builds a new client with its own connection pool; callers never share one
			// through this method.
			return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
		} catch (Exception e) {
			// The fallback uses DefaultHttpClient's own scheme registry and trust settings, not
			// those built above.
			return new DefaultHttpClient();
		}
	}

	private static class TrustAllSSLSocketFactory extends SSLSocketFactory {
		/**
		 * Field initialisers run after super(truststore) and before the constructor body, so
		 * sslContext already exists when init is called below.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public TrustAllSSLSocketFactory(KeyStore truststore) throws Exception {
			super(truststore);

			TrustManager tm = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			};

			// Null key managers mean no client certificate is offered, and a null random source
			// means the default one is used.
			sslContext.init(null, new TrustManager[] { tm }, null);
		}

		/**
		 * Both createSocket overrides take their sockets from sslContext, so the trust manager
		 * above handles their handshakes.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}
}
