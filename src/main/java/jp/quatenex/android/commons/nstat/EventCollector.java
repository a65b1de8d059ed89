/*
 * Collects analytics events from any thread, keeps the last ten for inspection, and, when sending
 * is enabled, posts queued events in the background. Every public entry point goes through
 * getInstance, which refreshes a shared timestamp. The Worker thread wakes on a fixed interval,
 * drains the queue, and keeps running only while that timestamp is under 30 minutes old. When it
 * goes idle, the singleton is cleared, so the next call builds a fresh collector and worker.
 * Launch events also trigger a one-off GET on a separate short-lived thread.
 */
package jp.quatenex.android.commons.nstat;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.Constants;
import jp.quatenex.android.commons.annotation.ThreadSafe;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.Phase;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.android.commons.net.HeaderList;
import jp.quatenex.android.commons.net.SimpleHttpClient;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;

@ThreadSafe
public final class EventCollector {

	/**
	 * Both statics are read and written only under lock; timestamp records the last getInstance
	 * call and drives checkActive.
	 */
	private static EventCollector singleton;
	private static long timestamp;
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms of inactivity before the worker stops.
	 */
	private static final long TIMEOUT = 30 * 60 * 1000;
	private static final Object lock = new Object();
	private static final LogObject log = Constants.COMMONS_CORE_LOG_OBJECT;
	private static final DebugObject nstatLog = new DebugObject();

	/**
	 * Filled by put on caller threads and drained by Worker.send; the concurrent queue lets both
	 * sides run without sharing a lock.
	 */
	private final ConcurrentLinkedQueue<Item> queue = new ConcurrentLinkedQueue<Item>();
	/**
	 * Bounded to ten entries by record and guarded by historyLock, because LinkedList is not
	 * thread-safe.
	 */
	private final LinkedList<Event> history = new LinkedList<Event>();
	private final Object historyLock = new Object();
	private final Worker worker;

	private static class DebugObject extends LogObject {
		private DebugObject() {
			super("nstat");
		}

		private void nstatRegistered(Event event) {
			if (AppConfig.isDebug()) {
				debug("[nStat] ( areaCode = " + event.areaCode + " ), ( itemCode = " + event.itemCode + " ), ( docId = " + event.docId + " )");
			}
		}

		private void nstatSended(Event event) {
			if (AppConfig.isDebug()) {
				debug("[nStat] sended ( areaCode = " + event.areaCode + " ), ( itemCode = " + event.itemCode + " ), ( docId = " + event.docId + " )");
			}
		}

		private void ndsRegistered(Session session) {
			if (AppConfig.isDebug()) {
				debug("[NDS] ( userId = " + session.userId + " )");
			}
		}

		private void ndsSended(Session session) {
			if (AppConfig.isDebug()) {
				debug("[NDS] sended ( userId = " + session.userId + " )");
			}
		}
	}

	/**
	 * worker stays null when sending is disabled, so callers such as sendEvents must check it
	 * before use.
	 */
	private EventCollector() {
		if (AppConfig.isNstatSendable()) {
			worker = new Worker();
			worker.start();
		} else {
			worker = null;
		}
	}

	/**
	 * Each call counts as activity: it resets the idle clock that checkActive compares against
	 * TIMEOUT, even when the instance already exists.
	 */
	private static EventCollector getInstance() {
		synchronized (lock) {
			timestamp = System.currentTimeMillis();
			if (singleton == null) {
				singleton = new EventCollector();
			}
			return singleton;
		}
	}

	/**
	 * Any null argument aborts before the database lookup, so no events are recorded for that
	 * start.
	 */
	public static void appStart(Context context, Session session, EventFactory factory) {
		if (context == null || session == null || factory == null) {
			log.warn("EventCollector.appStart() : context or session or eventFactory are null.");
			return;
		}
		// getAppStatus also records the current version as a side effect, so "initialize" or
		// "update" is queued at most once per install or version change; NORMAL adds nothing
		// extra.
		switch (NstatDB.getAppStatus(context.getApplicationContext(), session)) {
		case INITIALIZED:
			Event initialize = factory.newEvent("bas", "initialize");
			getInstance().put(session, initialize);
			break;

		case UPDATED:
			Event update = factory.newEvent("bas", "update");
			getInstance().put(session, update);
			break;

		default:
			break;
		}

		// Queued after any initialize/update event, so the receiver sees them in that order;
		// queued on every start.
		Event launch = factory.newEvent("bas", "launch");
		getInstance().put(session, launch);
		sendNDS(session, launch);
	}

	@Deprecated
	public static void initialize(Session session, InitializeEvent initializeEvent) {
		getInstance().put(session, initializeEvent);
	}

	@Deprecated
	public static void launch(Session session, LaunchEvent launchEvent) {
		getInstance().put(session, launchEvent);
		sendNDS(session, launchEvent);
	}

	public static void click(Session session, Event clickEvent) {
		getInstance().put(session, clickEvent);
	}

	/**
	 * Returns a copy taken under historyLock, so callers can iterate it without racing record;
	 * changes to the copy do not touch the history.
	 */
	public static Queue<Event> getHistory() {
		EventCollector collector = getInstance();
		synchronized (collector.historyLock) {
			@SuppressWarnings("unchecked")
			Queue<Event> clone = (Queue<Event>) collector.history.clone();
			return clone;
		}
	}

	/**
	 * Runs send on the calling thread, outside the worker's sleep loop; workerLock keeps it from
	 * overlapping a send already in progress.
	 */
	public static void sendEvents() {
		Worker w = getInstance().worker;
		if (w != null) {
			w.send();
		}
	}

	/**
	 * Once idle for TIMEOUT, it clears singleton and returns false, which ends Worker.run; events
	 * still queued in that instance are not sent by it afterwards.
	 */
	private static boolean checkActive() {
		synchronized (lock) {
			boolean active = (System.currentTimeMillis() - timestamp) < TIMEOUT;
			if (!active) {
				singleton = null;
			}
			return active;
		}
	}

	/**
	 * Fire-and-forget: each call starts its own thread, and failures are only logged, never
	 * retried or queued.
	 */
	private static void sendNDS(final Session session, final Event event) {
		new Thread() {

			@Override
			public void run() {
				nstatLog.ndsRegistered(session);
				String host;
				if (AppConfig.getNstatPhase() == Phase.RELEASE) {
					host = "ping-release.example";
				} else {
					host = "ping-test.example";
				}
				// Only the event's pageType varies in the URL; the host depends on the configured
				// phase.
				String url = new StringBuilder(64).append("http://").append(host)
						.append("/m?u=client%3A%2F%2F").append(event.pageType)
						.append("&EOU").toString();
				if (AppConfig.isDebug()) {
					nstatLog.debug(EventCollector.class.getSimpleName() + ".sendNDS() : url = " + url);
				}
				String userAgent = new StringBuilder(64).append("nApps (")
						.append(session.osName).append(' ').append(session.osVer).append("; ")
						.append(session.deviceName).append("; ").append(session.appId).append("; ")
						.append(session.appVer).append(')').toString();
				// The session's userId is carried as a cookie value.
				String cookie = new StringBuilder(64).append("NNB=").append(session.userId).append(';').toString();
				HeaderList headerList = new HeaderList(2);
				headerList.add("User-Agent", userAgent);
				headerList.add("Cookie", cookie);
				SimpleHttpClient client = new SimpleHttpClient(session, false, false);
				try {
					client.getAndConsume(url, headerList, (NameValuePair) null);
					nstatLog.ndsSended(session);
				} catch (Exception e) {
					if (AppConfig.isDebug()) {
						log.info("failed to send LCS event : " + e.toString());
					} else {
						log.warn("failed to send LCS event.", e);
					}
				}
				client.close();
			}

		}.start();
	}

	/**
	 * Events are always added to history; they reach the send queue only when sending is enabled,
	 * matching whether a Worker exists.
	 */
	private void put(Session session, Event event) {
		if (session == null || event == null) {
			log.warn("EventCollector.put() : session or event are null.");
			return;
		}
		if (AppConfig.isNstatSendable()) {
			queue.add(new Item(session, event));
		}
		record(event);
		if (AppConfig.isDebug()) {
			log.verbose("# " + EventCollector.class.getSimpleName() + ".put()");
			log.verbose(session);
			log.verbose(event);
			nstatLog.nstatRegistered(event);
		}
	}

	/**
	 * Keeps a sliding window of the ten newest events: adding an eleventh makes size 11 > 10, so
	 * the oldest is polled off.
	 */
	private void record(Event event) {
		synchronized (historyLock) {
			history.add(event);
			if (10 < history.size()) {
				history.poll();
			}
		}
	}

	/**
	 * One queued send; errorCount is only touched inside send under workerLock.
	 */
	private static class Item {

		private final Session session;
		private final Event event;
		private int errorCount;

		private Item(Session session, Event event) {
			this.session = session;
			this.event = event;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(300);
			sb.append(getClass().getSimpleName())
				.append('{').append("session").append('=').append(session)
				.append("\n ,").append("event").append('=').append(event)
				.append("\n ,").append("errorCount").append('=').append(errorCount)
				.append('}');
			return sb.toString();
		}

	}

	/**
	 * Inner class so it can drain the enclosing collector's queue; the release phase sleeps 10,000
	 * ms between rounds, and other phases sleep 1,000 ms.
	 */
	private class Worker extends Thread {

		private final Object workerLock = new Object();
		private final String host;
		private final String url;
		private final int sleepInterval;
		private List<Header> header;

		private Worker() {
			if (AppConfig.getNstatPhase() == Phase.RELEASE) {
				host = "collect-release.example";
				sleepInterval = 10000;
			} else {
				host = "collect-test.example";
				sleepInterval = 1000;
			}
			url = "http://" + host + "/cca";
			if (AppConfig.isDebug()) {
				nstatLog.debug(EventCollector.class.getSimpleName() + ".Worker : url = " + url);
			}
		}

		/**
		 * Sleeps first, then sends, so a newly queued event waits up to one interval; an interrupt
		 * just cuts the sleep short.
		 */
		@Override
		public void run() {
			while (checkActive()) {
				try {
					Thread.sleep(sleepInterval);
				} catch (Exception ignore) { }
				send();
			}
		}

		/**
		 * One client is shared across the batch, created lazily from the first item's session.
		 * Each item is removed on success or after its third failure. Otherwise it stays queued
		 * for the next round, so order among the survivors is kept.
		 */
		private void send() {
			synchronized (workerLock) {
				if (queue.isEmpty()) {
					return;
				}
				SimpleHttpClient client = null;
				// The concurrent queue's iterator is weakly consistent, so items put during the
				// loop may or may not be sent in this pass, and remove works on it.
				Iterator<Item> items = queue.iterator();
				while (items.hasNext()) {
					Item item = items.next();
					if (client == null) {
						client = new SimpleHttpClient(item.session, false, false);
					}
					try {
						if (AppConfig.isDebug()) {
							log.verbose("# Worker.send() :\n" + item);
						}
						client.postAndConsume(url, header(item), convert(item));
						items.remove();
						if (AppConfig.isDebug()) {
							nstatLog.nstatSended(item.event);
							log.verbose("# Worker.send() sended :\n" + item);
						}
					} catch (Exception e) {
						if (AppConfig.isDebug()) {
							log.info("failed to send nStat event : " + e.toString());
						} else {
							log.warn("failed to send nStat event.", e);
						}
						// After a timeout, the client is discarded; the next item opens a new one
						// from its own session.
						if (e instanceof SocketTimeoutException) {
							client.close();
							client = null;
						}
						// drop the item after three failures, otherwise keep it and move on
						if (3 <= ++item.errorCount) {
							items.remove();
						}
					}
				}
				if (client != null) {
					client.close();
				}
			}
		}

		  /*
		   *    dn=[기기정보]&on=[OS종류]&ov=[OS버전]&up=[애플리케이션사용자ID]&
		   *    s=[세션ID]&av=[애플리케이션버전]&v=[nStat버전]
		   *   pt=[PageType]&a=[AreaCode]&c=[ItemCode]&i=[콘텐츠정보]
		   */

		private StringEntity convert(Item item) throws UnsupportedEncodingException {
			// Builds the POST body as a session line, a newline, then an event line, with values
			// appended as they are; i is added only when docId is non-empty.
			StringBuilder sb = new StringBuilder(4 * 64);
			Session s = item.session;
			sb.append("dn").append('=').append(s.deviceName);
			sb.append("&on").append('=').append(s.osName);
			sb.append("&ov").append('=').append(s.osVer);
			sb.append("&up").append('=').append(s.userId);
			sb.append("&s").append('=').append(s.sessionId);
			sb.append("&av").append('=').append(s.appVer);
			sb.append("&v").append('=').append(s.nstatVer);
			Event e = item.event;
			sb.append("\npt").append('=').append(e.pageType);
			sb.append("&a").append('=').append(e.areaCode);
			sb.append("&c").append('=').append(e.itemCode);
			sb.append("&ts").append('=').append(e.utcTimestamp);
			if (StringUtils.isNotEmpty(e.docId)) {
				sb.append("&i").append('=').append(e.docId);
			}
			if (AppConfig.isDebug()) {
				log.verbose("# Worker.convert() :\n" + sb.toString());
			}
			return new StringEntity(sb.toString(), Constants.UTF_8);
		}

		/**
		 * Built from the first item seen and cached for the worker's lifetime; later items reuse
		 * the same Referer and Host headers.
		 */
		private List<Header> header(Item item) {
			if (header != null) {
				return header;
			}
			Session session = item.session;
			HeaderList headerList = new HeaderList(2);
			headerList.add("Referer", "client://" + session.appId);
			headerList.add("Host", host);
			header = headerList;
			return header;
		}
	}
}
