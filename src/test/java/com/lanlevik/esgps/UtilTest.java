/*
 * Checks Util's conversions between server UTC times and local times, its expiry check by local
 * day, and the messages and times EventListAdapter shows. Each test runs with the default time
 * zone set to Asia/Taipei (UTC+8), and the zone is restored afterwards, so the results do not
 * depend on the machine.
 */
package com.lanlevik.esgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	/**
	 * The default zone before the test, put back in restore().
	 */
	private TimeZone saved;

	@Before
	public void taipei() {
		saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
	}

	@After
	public void restore() {
		TimeZone.setDefault(saved);
	}

	@Test
	public void localAndServerTimes() {
		// Taipei 2024-01-05 00:00 minus 8 hours is 2024-01-04 16:00 UTC; the input's double space
		// between date and time still gives that result.
		assertEquals("2024-01-04 16:00:00", Util.getUTCDate("2024-01-05  00:00:00"));
		assertEquals("2024-01-05 00:00:00", Util.getLocalCDate("2024-01-04 16:00:00"));
		// 1704384000 seconds after the epoch is 2024-01-04 16:00:00 UTC, which is midnight of the
		// next day in Taipei.
		assertEquals("2024-01-05 00:00:00", Util.getLocalCDate(1704384000L));
	}

	/** Expiring within 30 days (the live map's marker) goes by the local day of the server's UTC date. */
	@Test
	public void compareDateByLocalDay() {
		// The expiry is given as a UTC string, the form the server's dates take.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 30);
		// 23:59:59 Taipei time, 30 days ahead, is 15:59:59 UTC that day and still counts. One
		// second later it is the next local day and does not.
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		assertTrue(Util.compareDate(30, utc.format(c.getTime())));
		c.add(Calendar.SECOND, 1);
		assertFalse(Util.compareDate(30, utc.format(c.getTime())));
	}

	@Test
	public void eventTexts() throws Exception {
		Globals app = (Globals) RuntimeEnvironment.getApplication();
		// One group with Alice at imei "1", so every event below is named Alice. org.json accepts
		// the unquoted keys and single quotes.
		app.GroupMemberJson = new JSONArray("[{group_id:1,members:[{member_id:101,name:'Alice',imei:'1'}]}]");
		// Each case is type, specific and expected text. G with specific 1 or 3 reads In, 2 reads
		// Out; the unknown type X gives only the name and a space.
		String[][] cases = { { "B", "", "Alice Low battery" }, { "P", "", "Alice SOS" }, { "G", "1", "Alice In " },
				{ "G", "2", "Alice Out " }, { "G", "3", "Alice In " }, { "S", "", "Alice Security fence alarm" },
				{ "C", "", "Alice SIM card changed" }, { "MOV", "", "Alice Movement alarm" }, { "PON", "", "Alice Power on" },
				{ "UPG", "", "Alice Firmware upgraded" }, { "AGP", "", "Alice AGPS updated" }, { "X", "", "Alice " } };
		JSONArray events = new JSONArray();
		for (String[] c : cases) {
			JSONObject e = new JSONObject().put("imei", "1").put("type", c[0]).put("validity", 1)
					.put("data_time", "2024-01-04 16:00:00").put("latitude", 25.0).put("longitude", 121.5);
			// The key "specific" is only put when the case gives one, so those events have no such
			// key.
			events.put(c[1].isEmpty() ? e : e.put("specific", c[1]));
		}
		EventListAdapter adapter = new EventListAdapter(app, events);
		for (int i = 0; i < cases.length; i++)
			assertEquals(cases[i][2], ((TextView) adapter.getView(i, null, null).findViewById(R.id.message)).getText().toString());
		// The row's time is the event's UTC data_time shown in Taipei time, eight hours later.
		assertEquals("2024-01-05 00:00:00",
				((TextView) adapter.getView(0, null, null).findViewById(R.id.date_time)).getText().toString());
	}
}
