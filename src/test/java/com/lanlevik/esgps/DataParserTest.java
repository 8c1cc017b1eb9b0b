/*
 * Tests DataParser's framing in two ways: through a signed-in SSLService talking to the loopback
 * TrackingServer that AppTest starts, and by calling Encode, ParserPacketLength and Decode
 * directly. The cases are a reply longer than one read, two packets arriving in one read,
 * incomplete or malformed headers and bodies, and signing in over the JDK's TLS.
 */
package com.lanlevik.esgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;

public class DataParserTest extends AppTest {

	@Test
	public void packetLongerThanOneRead() throws Exception {
		// 40000 'x' characters make the reply body far longer than one read, so the service must
		// join reads until it has the header's length.
		String note = new String(new char[40000]).replace('\0', 'x');
		server.report("356000000000001", new JSONObject().put("type", "B").put("latitude", 25.0).put("longitude", 121.5).put("note", note));
		signIn("demo", "demo");
		List<JSONObject> replies = new CopyOnWriteArrayList<>();
		service.setOnMessageReceived(replies::add);
		send(new JSONObject().put("target", "get_events").put("imei", "356000000000001")
				.put("start_t", "2000-01-01 00:00:00").put("stop_t", "2100-01-01 00:00:00"));
		// Its keep_alive reply shows that the bytes after the big packet are still framed right.
		service.SendUUId();
		// the big reply whole, then the next one still framed right
		waitFor(() -> replies.size() == 2);
		assertEquals(note, data(replies.get(0)).getJSONArray("events").getJSONObject(3).getString("note"));
		assertEquals("keep_alive", data(replies.get(1)).getString("target"));
	}

	@Test
	public void twoPacketsInOneRead() throws Exception {
		List<JSONObject> got = signInWatchingLive();
		// a report that moves the tracker and takes it offline: both pushes in one write
		server.report("356000000000001", new JSONObject().put("latitude", 25.05).put("longitude", 121.57).put("online", false));
		// got already holds the set_live_member answer, so three means both pushes arrived,
		// location first.
		waitFor(() -> got.size() == 3);
		assertEquals("location", data(got.get(1)).getString("target"));
		assertEquals("online", data(got.get(2)).getString("target"));
	}

	@Test
	public void framingEdges() throws Exception {
		// Encode escapes both characters as backslash-u sequences, and Decode gives back the same
		// name.
		byte[] p = DataParser.Encode(new JSONObject().put("name", "\u5c0f\u660e")).getBytes(StandardCharsets.UTF_8);
		assertEquals("\u5c0f\u660e", DataParser.Decode(p).getString("name"));
		// header still incomplete, then bytes that are no packet
		assertEquals(0, DataParser.ParserPacketLength(p, 5));
		assertTrue(DataParser.ParserPacketLength("{\"a\":1}".getBytes(), 7) < 0);
		assertTrue(DataParser.ParserPacketLength("$0001x".getBytes(), 6) < 0);
		// 9 + 3 + 2 = 14 bytes, so the length and the trailer check out, but "abc" is not JSON and
		// the parse fails.
		assertNull(DataParser.Decode("$00000003abc\r\n".getBytes()));
		// One byte short makes the length n + 10 instead of n + 11.
		assertNull(DataParser.Decode(java.util.Arrays.copyOf(p, p.length - 1)));
	}

	/** The JDK's TLS, as on Arm, where Conscrypt does not load. */
	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void signInOverJdkTls() {
		signIn("demo", "demo");
		assertTrue(service.isRun());
	}
}
