// Stand-in for the tracking server (outside code that cannot be had here), for tests and the start on loopback.
package com.lanlevik.esgps.stub;

import com.lanlevik.esgps.DataParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the tracking server, not the real service: a loopback TLS server that speaks the
 * app's protocol through the app's own DataParser. Its state (accounts, groups, members, trackers
 * with last position, history, events, geofences and settings) comes from /seed.json and keeps
 * every change for the run. Times are UTC "yyyy-MM-dd HH:mm:ss"; history "tm" is epoch seconds.
 */
public class TrackingServer {
	private static final char[] KEY_PASSWORD = "stubserver".toCharArray();
	/** Tracker settings: get_x answers these fields (defaults below), set_x stores them. */
	private static final String SETTINGS = "{move_call:{enable:0,phone:''},sms:{sms_alert:0,sms:'1.,2.,3.,4.,5.'},"
			+ "interval:{prt:0,prd:0},hibernate:{enable:0},timezone:{tz:0}}";

	private final SSLServerSocket server;
	private final JSONObject accounts, trackers, settings, redirects = new JSONObject();
	private final List<Session> sessions = new CopyOnWriteArrayList<>();
	private int nextId = 1000;

	/** Listens on 127.0.0.1 (port 0 picks a free one). */
	public static TrackingServer start(int port) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = TrackingServer.class.getResourceAsStream("/server.p12")) {
			keys.load(in, KEY_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, KEY_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		TrackingServer s = new TrackingServer((SSLServerSocket) context.getServerSocketFactory()
				.createServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
		daemon(s::accept);
		return s;
	}

	private TrackingServer(SSLServerSocket server) throws Exception {
		this.server = server;
		JSONObject seed;
		try (InputStream in = TrackingServer.class.getResourceAsStream("/seed.json")) {
			seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		accounts = seed.getJSONObject("accounts");
		trackers = seed.getJSONObject("trackers");
		settings = new JSONObject(SETTINGS);
		// seed times are seconds after local midnight of today
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		long day = c.getTimeInMillis() / 1000;
		for (String imei : names(trackers)) {
			JSONObject t = trackers.getJSONObject(imei);
			JSONObject last = t.optJSONObject("last");
			if (last != null)
				last.put("imei", imei).put("data_time", format(day + ((Number) last.remove("t")).longValue()));
			JSONArray history = array(t, "history");
			for (int i = 0; i < history.length(); i++) {
				JSONArray p = history.getJSONArray(i);
				history.put(i, new JSONObject().put("la", p.get(0)).put("ln", p.get(1)).put("tm", day + p.getLong(2)));
			}
			JSONArray events = array(t, "events");
			for (int i = 0; i < events.length(); i++)
				events.getJSONObject(i).put("imei", imei).put("data_time", format(day + events.getJSONObject(i).getLong("t"))).remove("t");
		}
	}

	public int port() {
		return server.getLocalPort();
	}

	/** That account's next sign-ins answer result false with this url and port. */
	public synchronized void redirect(String account, String host, int port) {
		try {
			redirects.put(account, new JSONObject().put("url", host).put("port", port));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A tracker report. With "type" (B, P, G + "specific", S, C, MOV, PON, UPG, AGP) it is an event:
	 * stored and counted in the badge of every account watching the tracker. Otherwise its fields
	 * (latitude, longitude, speed, status, validity; battery in percent) update the last position,
	 * which is added to the history and pushed as "location" to the sessions that set the tracker
	 * live. "online" is also pushed as "online", in the same write. "time" (UTC) defaults to now.
	 */
	public synchronized void report(String imei, JSONObject report) {
		try {
			JSONObject t = trackers.getJSONObject(imei);
			String time = report.has("time") ? report.getString("time") : format(System.currentTimeMillis() / 1000);
			if (report.has("type")) {
				JSONObject event = new JSONObject(report.toString()).put("imei", imei).put("data_time", time);
				event.remove("time");
				array(t, "events").put(event.put("validity", report.optInt("validity", 1)));
				for (String name : names(accounts))
					if (watches(accounts.getJSONObject(name), imei))
						accounts.getJSONObject(name).put("badge", accounts.getJSONObject(name).optInt("badge") + 1);
				return;
			}
			JSONObject last = t.has("last") ? t.getJSONObject("last")
					: new JSONObject("{speed:0,status:4,validity:1,online:true}").put("imei", imei);
			for (String key : names(report))
				if (!key.equals("time"))
					last.put(key.equals("battery") ? "status2" : key, key.equals("battery") ? report.getInt(key) / 5 : report.get(key));
			List<JSONObject> pushes = new ArrayList<>();
			if (report.has("latitude")) {
				t.put("last", last.put("data_time", time));
				array(t, "history").put(new JSONObject().put("la", last.getDouble("latitude"))
						.put("ln", last.getDouble("longitude")).put("tm", parse(last.getString("data_time"))));
				pushes.add(new JSONObject().put("target", "location").put("location", last));
			}
			if (report.has("online"))
				pushes.add(new JSONObject().put("target", "online").put("imei", imei).put("online", report.getBoolean("online")));
			push(imei, pushes.toArray(new JSONObject[0]));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void close() {
		try {
			server.close();
			for (Session s : sessions)
				s.socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void push(String imei, JSONObject... data) {
		for (Session s : sessions)
			if (s.live.contains(imei))
				s.send(s.uuid, data);
	}

	private void accept() {
		try {
			while (true) {
				Session s = new Session(server.accept());
				sessions.add(s);
				daemon(s::run);
			}
		} catch (Exception e) {
			// closed
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "TrackingServer");
		t.setDaemon(true);
		t.start();
	}

	private class Session {
		final Socket socket;
		OutputStream out;
		JSONObject account;
		String uuid;
		Set<String> live = new HashSet<>();

		Session(Socket socket) {
			this.socket = socket;
		}

		void run() {
			try (Socket c = socket) {
				InputStream in = c.getInputStream();
				out = c.getOutputStream();
				byte[] buf = new byte[0], chunk = new byte[16384];
				int n, length = 0;
				while (length >= 0 && (n = in.read(chunk)) > 0) {
					buf = Arrays.copyOf(buf, buf.length + n);
					System.arraycopy(chunk, 0, buf, buf.length - n, n);
					while ((length = DataParser.ParserPacketLength(buf, buf.length)) > 0 && buf.length >= length + 11) {
						JSONObject message = DataParser.Decode(Arrays.copyOf(buf, length + 11));
						buf = Arrays.copyOfRange(buf, length + 11, buf.length);
						try {
							handle(this, message);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				// connection closed
			} finally {
				sessions.remove(this);
			}
		}

		/** Sends the messages in one write, as one TLS record when they fit. */
		synchronized void send(String uuid, JSONObject... data) {
			try {
				StringBuilder packets = new StringBuilder();
				for (JSONObject d : data) {
					JSONObject message = new JSONObject().put("data", d.toString());
					if (uuid != null)
						message.put("uuid", uuid);
					packets.append(DataParser.Encode(message));
				}
				if (packets.length() == 0)
					return;
				out.write(packets.toString().getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private synchronized void handle(Session s, JSONObject message) throws Exception {
		if (message == null)
			return;
		// set_password sends "data" as an object, every other screen as a JSON string
		Object d = message.get("data");
		JSONObject q = d instanceof JSONObject ? (JSONObject) d : new JSONObject((String) d);
		String target = q.getString("target"), uuid = message.optString("uuid", null);
		JSONObject r = new JSONObject().put("target", target), a = s.account;
		if (uuid != null)
			s.uuid = uuid;
		if (target.equals("get_authorization")) {
			JSONObject account = accounts.optJSONObject(q.optString("user_id"));
			JSONObject to = redirects.optJSONObject(q.optString("user_id"));
			s.account = null;
			if (to != null)
				r.put("result", false).put("url", to.get("url")).put("port", to.get("port"));
			else if (account == null || !account.getString("password").equals(q.optString("password")))
				r.put("result", false);
			else if (account.optBoolean("expired"))
				r.put("result", false).put("expired", true);
			else {
				s.account = account;
				r.put("result", true).put("badge", account.optInt("badge")).put("groups", account.getJSONArray("groups"));
			}
			s.send(uuid, r);
			return;
		}
		if (a == null)
			return;
		JSONObject t = trackers.optJSONObject(q.optString("imei"));
		JSONArray groups = a.getJSONArray("groups");
		JSONObject group = find(groups, "group_id", q.optInt("group_id"));
		boolean ok = true, changesGroups = target.matches("set_(add|update|delete)_(group|member)");
		String setting = target.replaceFirst("^[gs]et_", "");
		switch (target) {
			case "keep_alive": // answered with result true
			case "set_live_member":
				if (q.has("members"))
					s.live = new HashSet<>(strings(q.getJSONArray("members")));
				break;
			case "get_last_position":
				if (ok = t != null && t.has("last"))
					r.put("location", t.get("last"));
				break;
			case "get_last_positions":
				JSONArray locations = new JSONArray();
				if (group != null)
					for (int i = 0; i < group.getJSONArray("members").length(); i++) {
						JSONObject m = trackers.optJSONObject(group.getJSONArray("members").getJSONObject(i).getString("imei"));
						if (m != null && m.has("last"))
							locations.put(m.get("last"));
					}
				r.put("locations", locations);
				break;
			case "get_geofence":
				if (ok = t != null)
					r.put("geofences", array(t, "geofences"));
				break;
			case "add_geofence":
				if (ok = t != null)
					array(t, "geofences").put(copy(q, new JSONObject().put("geofence_id", nextId++)));
				break;
			case "set_geofence":
				JSONObject fence = t == null ? null : find(array(t, "geofences"), "geofence_id", q.optInt("geofence_id"));
				if (ok = fence != null)
					copy(q, fence);
				break;
			case "get_events":
			case "get_history":
				JSONArray found = new JSONArray(), all = t == null ? found : array(t, target.equals("get_events") ? "events" : "history");
				long from = parse(q.getString("start_t")), to = parse(q.getString("stop_t"));
				for (int i = 0; i < all.length(); i++) {
					JSONObject e = all.getJSONObject(i);
					long tm = e.has("tm") ? e.getLong("tm") : parse(e.getString("data_time"));
					if (tm >= from && tm <= to)
						found.put(e);
				}
				r.put(target.equals("get_events") ? "events" : "locations", found);
				break;
			case "get_events_from_badge":
				List<JSONObject> events = new ArrayList<>();
				for (int i = 0; i < groups.length(); i++)
					for (String imei : strings(groups.getJSONObject(i).getJSONArray("members"), "imei")) {
						JSONArray list = trackers.has(imei) ? array(trackers.getJSONObject(imei), "events") : new JSONArray();
						for (int j = 0; j < list.length(); j++)
							events.add(list.getJSONObject(j));
					}
				events.sort((x, y) -> x.optString("data_time").compareTo(y.optString("data_time")));
				r.put("events", new JSONArray(events.subList(Math.max(0, events.size() - q.optInt("badge")), events.size())));
				a.put("badge", 0);
				break;
			case "set_add_group":
				groups.put(new JSONObject().put("group_id", nextId++).put("group_name", q.getString("group_name")).put("members", new JSONArray()));
				break;
			case "set_update_group":
				if (ok = group != null)
					group.put("group_name", q.getString("group_name"));
				break;
			case "set_delete_group":
				if (ok = group != null)
					groups.remove(index(groups, group));
				break;
			case "set_add_member":
				String added = null;
				for (String imei : names(trackers))
					if (trackers.getJSONObject(imei).optString("user_id").equals(q.optString("user_id"))
							&& trackers.getJSONObject(imei).optString("password").equals(q.optString("password")))
						added = imei;
				if (ok = group != null && added != null)
					group.getJSONArray("members").put(new JSONObject().put("member_id", nextId++).put("name", q.getString("member_name"))
							.put("imei", added).put("expire_date", trackers.getJSONObject(added).optString("expire_date", "2099-12-31 00:00:00")));
				break;
			case "set_update_member":
			case "set_delete_member":
				JSONArray members = group == null ? new JSONArray() : group.getJSONArray("members");
				JSONObject member = find(members, "member_id", q.optInt("member_id"));
				JSONObject into = q.has("new_group_id") ? find(groups, "group_id", q.getInt("new_group_id")) : group;
				if (ok = member != null && into != null) {
					member.put("name", q.optString("member_name", member.getString("name")));
					if (target.equals("set_delete_member") || into != group) {
						members.remove(index(members, member));
						if (target.equals("set_update_member"))
							into.getJSONArray("members").put(member);
					}
				}
				break;
			case "set_password":
				a.put("password", q.getString("password"));
				break;
			case "get_notify":
			case "set_notify":
				if (q.has("notify"))
					a.put("notify", q.getInt("notify"));
				r.put("notify", a.optInt("notify"));
				break;
			default:
				// tracker settings, table-driven
				if (!settings.has(setting) || t == null)
					return;
				JSONObject values = t.has("settings") ? t.getJSONObject("settings") : new JSONObject();
				t.put("settings", values);
				if (!values.has(setting))
					values.put(setting, new JSONObject(settings.getJSONObject(setting).toString()));
				for (String key : names(settings.getJSONObject(setting))) {
					if (target.startsWith("set_") && q.has(key))
						values.getJSONObject(setting).put(key, q.get(key));
					r.put(key, values.getJSONObject(setting).get(key));
				}
		}
		r.put("result", ok);
		if (ok && changesGroups)
			r.put("groups", groups);
		s.send(uuid, r);
	}

	/** Copies the request's fields, apart from target and imei, into o. */
	private static JSONObject copy(JSONObject q, JSONObject o) throws JSONException {
		for (String key : names(q))
			if (!key.equals("target") && !key.equals("imei"))
				o.put(key, q.get(key));
		return o;
	}

	private static JSONObject find(JSONArray a, String key, int id) throws JSONException {
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).optInt(key, -1) == id)
				return a.getJSONObject(i);
		return null;
	}

	private static int index(JSONArray a, Object o) throws JSONException {
		for (int i = 0; i < a.length(); i++)
			if (a.get(i) == o)
				return i;
		return -1;
	}

	private static boolean watches(JSONObject account, String imei) throws JSONException {
		JSONArray groups = account.getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++)
			if (strings(groups.getJSONObject(i).getJSONArray("members"), "imei").contains(imei))
				return true;
		return false;
	}

	private static JSONArray array(JSONObject o, String key) throws JSONException {
		if (!o.has(key))
			o.put(key, new JSONArray());
		return o.getJSONArray(key);
	}

	private static List<String> names(JSONObject o) {
		List<String> names = new ArrayList<>();
		o.keys().forEachRemaining(names::add);
		return names;
	}

	/** The array's strings, or with a key the string field of each of its objects. */
	private static List<String> strings(JSONArray a, String... key) throws JSONException {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
			list.add(key.length == 0 ? a.getString(i) : a.getJSONObject(i).getString(key[0]));
		return list;
	}

	private static String format(long seconds) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(seconds * 1000);
	}

	/** Epoch seconds of a UTC time; only its first 14 digits count, so any separators do. */
	private static long parse(String utc) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.parse((utc.replaceAll("\\D", "") + "00000000000000").substring(0, 14)).getTime() / 1000;
	}
}
