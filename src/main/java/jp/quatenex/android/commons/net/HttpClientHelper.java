/*
 * Builds the User-Agent string and the connection managers used with Apache HttpClient. Either
 * public makeUserAgent formats the string once and caches it in a static field, so later calls
 * return the cached value whatever context, app id or session they pass. The connection-manager
 * factories share one scheme registry recipe: plain sockets for http on port 80, and for https on
 * port 443 a wrapping layered factory that delegates to the default SSLSocketFactory after setting
 * the requested host name on the socket's address.
 */
package jp.quatenex.android.commons.net;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Locale;

import jp.quatenex.android.commons.Constants;
import jp.quatenex.android.commons.annotation.ThreadSafe;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.android.commons.nstat.Session;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

@ThreadSafe
public final class HttpClientHelper {

	/**
	 * Cached User-Agent; volatile so a value stored by one thread is seen by others, though two
	 * threads racing on first use may each build it.
	 */
	private static volatile String userAgent;

	private HttpClientHelper() {
	}

	public static String makeUserAgent(final Context context, final String appId) {
		// An empty appId returns "" without reading or filling the cache.
		if (StringUtils.isEmpty(appId)) {
			return "";
		}
		
		if (userAgent != null) {
			return userAgent;
		}

		final Locale locale = context.getResources().getConfiguration().locale;

		String appVer;
		try {
			appVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Constants.COMMONS_CORE_LOG_OBJECT.warn(e);
			// Fallback version when the package lookup throws; it is cached like any other result.
			appVer = "1.0";
		}

		userAgent = makeUserAgent(appId, appVer, Build.VERSION.RELEASE, locale, Build.MODEL, Build.ID);
		return userAgent;
	}

	public static String makeUserAgent(final Session session) {
		// A null session returns "" without caching anything.
		if (session == null) {
			return "";
		}
		
		if (userAgent != null) {
			return userAgent;
		}

		userAgent = makeUserAgent(session.appId, session.appVer, session.osVer, session.locale, session.deviceName, session.buildId);
		return userAgent;
	}

	/**
	 * <pre>
	 * {@link ThreadSafeClientConnManager}를 생성한다.
	 * </pre>
	 * @param params
	 */
	@Deprecated
	public static ClientConnectionManager newClientConnectionManager(final HttpParams params) {
		// Builds the same manager as newMultiClientConnectionManager.
		return new ThreadSafeClientConnManager(params, newSchemeRegistry());
	}

	/**
	 * <pre>
	 * multi connection을 허용하는 {@link ThreadSafeClientConnManager}를 생성한다.
	 * </pre>
	 * @param params
	 */
	public static ClientConnectionManager newMultiClientConnectionManager(final HttpParams params) {
		return new ThreadSafeClientConnManager(params, newSchemeRegistry());
	}

	/**
	 * <pre>
	 * single connection을 제공하는 {@link SingleClientConnManager}를 생성한다.
	 * single connection을 제공하도록 params의 
	 *   max total connections 값과 
	 *   max connections per route 값은 직접 설정해줘야 함
	 * 
	 *   ex.
	 *     ConnManagerParams.setMaxTotalConnections(params, 1);
	 *     ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(1));
	 * 
	 * </pre>
	 * @param params
	 */
	public static ClientConnectionManager newSingleClientConnectionManager(final HttpParams params) {
		return new SingleClientConnManager(params, newSchemeRegistry());
	}

	/**
	 * Example: appId "app", version "2.1", OS "4.4", locale ko_KR, model "M1", build "B1" gives
	 * "app/2.1 (Linux; U; Android 4.4; ko-KR; M1 Build/B1)"; an empty country still leaves the
	 * '-'.
	 */
	static String makeUserAgent(String appId, String appVer, String osVer, Locale locale, String deviceName, String buildId) {
		final StringBuilder sb = new StringBuilder(128);
		sb.append(appId).append('/').append(appVer)
		  .append(" (Linux; U; ").append(Constants.ANDROID).append(' ').append(osVer).append("; ")
		  .append(locale.getLanguage()).append('-').append(locale.getCountry()).append("; ")
		  .append(deviceName).append(" Build/").append(buildId).append(')');
		return sb.toString();
	}

	private static SchemeRegistry newSchemeRegistry() {
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Each call builds a fresh registry and SSL wrapper, so managers never share one.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", newSSLSocketFactory(), 443));
		return schemeRegistry;
	}

	private static SocketFactory newSSLSocketFactory() {
		final SocketFactory socketFactory = new LayeredSocketFactory() {

			private final SSLSocketFactory delegate = SSLSocketFactory.getSocketFactory();

			@Override
			public Socket createSocket() throws IOException {
				return delegate.createSocket();
			}

			@Override
			public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
				return delegate.connectSocket(sock, host, port, localAddress, localPort, params);
			}

			@Override
			public boolean isSecure(Socket sock) throws IllegalArgumentException {
				return delegate.isSecure(sock);
			}

			@Override
			public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
				// The host name is set on the connected socket's address before the delegate
				// layers SSL over it, so the address reports host by the time the delegate uses
				// the socket.
				injectHostname(socket, host);
				return delegate.createSocket(socket, host, port, autoClose);
			}

			// sets the requested host name on the socket's address; failures are ignored
			private void injectHostname(Socket socket, String host) {
				try {
					// Writes InetAddress's private hostName field by reflection; if the field is
					// missing or inaccessible, the exception is swallowed and the socket is
					// wrapped unchanged.
					final Field field = InetAddress.class.getDeclaredField("hostName");
					field.setAccessible(true);
					field.set(socket.getInetAddress(), host);
				} catch (Exception ignored) {
				}
			}
		};
		return socketFactory;
	}
}
