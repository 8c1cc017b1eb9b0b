package com.lanlevik.esgps;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Packet framing between the app and the tracking server: '$', the body length as 8 decimal
 * digits, the JSON body, then "\r\n" (header 9 + trailer 2 = 11 bytes). Encode writes non-ASCII
 * characters as JSON escapes (backslash, u, four hex digits), so a packet is plain ASCII whatever
 * the writer's charset.
 */
public class DataParser {
	private static final int HEADER = 9;

	public static String Encode(JSONObject json) {
		StringBuilder body = new StringBuilder();
		for (char c : json.toString().toCharArray()) {
			if (c < 0x80)
				body.append(c);
			else
				body.append(String.format("\\u%04x", (int) c));
		}
		return String.format("$%08d", body.length()) + body + "\r\n";
	}

	/**
	 * Body length of the packet at the start of buffer: 0 while its header is incomplete, -1 when
	 * the bytes are no packet.
	 */
	public static int ParserPacketLength(byte[] buffer, int length) {
		int n = 0;
		for (int i = 0; i < Math.min(length, HEADER); i++) {
			if (i == 0 ? buffer[0] != '$' : buffer[i] < '0' || buffer[i] > '9')
				return -1;
			if (i > 0)
				n = n * 10 + buffer[i] - '0';
		}
		return length < HEADER ? 0 : n;
	}

	/** Returns the packet's JSON, or null when it is no well-formed packet. */
	public static JSONObject Decode(byte[] packet) {
		try {
			int n = ParserPacketLength(packet, packet.length);
			if (n <= 0 || packet.length != n + 11 || packet[n + HEADER] != '\r' || packet[n + HEADER + 1] != '\n')
				return null;
			return new JSONObject(new String(packet, HEADER, n, StandardCharsets.UTF_8));
		} catch (Exception e) {
			return null;
		}
	}
}
