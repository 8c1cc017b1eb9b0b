package com.lanlevik.esgps;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens. The server writes and reads times as UTC text
 * "yyyy-MM-dd HH:mm:ss"; the screens show them in the phone's time zone in the same form.
 */
public class Util {
	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE = "yyyy-MM-dd";

	/**
	 * True when SSLService is among the running services.
	 */
	public static boolean checkService(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
			if (SSLService.class.getName().equals(info.service.getClassName()))
				return true;
		}
		return false;
	}

	/**
	 * The member's icon as DatabaseHandler keeps it: the built-in drawable of that name, the
	 * custom photo for "custom", and the vehicle drawable when there is neither.
	 */
	public static Bitmap getIcon(Context context, int member_id) {
		DatabaseHandler db = new DatabaseHandler(context);
		String name = db.GetIcon(member_id);
		byte[] photo = "custom".equals(name) ? db.GetPhoto(member_id) : null;
		db.close();
		int id = R.drawable.vehicle;
		if (photo != null) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
			if (bitmap != null)
				return bitmap;
		} else if (name != null && !name.equals("custom")) {
			int named = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
			if (named != 0)
				id = named;
		}
		return BitmapFactory.decodeResource(context.getResources(), id);
	}

	public static void setIcon(Context context, ImageView imageView, int member_id) {
		imageView.setImageBitmap(getIcon(context, member_id));
	}

	public static Bitmap toGrayscale(Bitmap bitmap) {
		Bitmap gray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(gray).drawBitmap(bitmap, 0, 0, paint);
		return gray;
	}

	/**
	 * The icon with the face drawn over its lower right quarter.
	 */
	public static Bitmap expireImages(Bitmap icon, Bitmap face) {
		int w = icon.getWidth(), h = icon.getHeight();
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(icon, 0, 0, null);
		canvas.drawBitmap(face, null, new Rect(w / 2, h / 2, w, h), null);
		return result;
	}

	/**
	 * True when the server's UTC date falls on or before today plus days, by local calendar day;
	 * an unreadable date gives false.
	 */
	public static boolean compareDate(int days, String date) {
		Date d = parse(date, DATE_TIME, TimeZone.getTimeZone("UTC"));
		if (d == null)
			return false;
		Calendar limit = Calendar.getInstance();
		limit.add(Calendar.DAY_OF_MONTH, days + 1);
		limit.set(Calendar.HOUR_OF_DAY, 0);
		limit.set(Calendar.MINUTE, 0);
		limit.set(Calendar.SECOND, 0);
		limit.set(Calendar.MILLISECOND, 0);
		return d.getTime() < limit.getTimeInMillis();
	}

	/**
	 * Server UTC time text to local time text; unreadable text is returned as it is.
	 */
	public static String getLocalCDate(String utc) {
		Date d = parse(utc, DATE_TIME, TimeZone.getTimeZone("UTC"));
		return d == null ? utc : format(d, DATE_TIME, TimeZone.getDefault());
	}

	/**
	 * History's tm, seconds since 1970 UTC, to local time text.
	 */
	public static String getLocalCDate(long tm) {
		return format(new Date(tm * 1000), DATE_TIME, TimeZone.getDefault());
	}

	/**
	 * Server UTC time text to the local date only.
	 */
	public static String getSimpleLocalCDate(String utc) {
		Date d = parse(utc, DATE_TIME, TimeZone.getTimeZone("UTC"));
		return d == null ? utc : format(d, DATE, TimeZone.getDefault());
	}

	/**
	 * Local time text (the screens write two spaces between date and time) to the server's UTC
	 * text; unreadable text is returned as it is.
	 */
	public static String getUTCDate(String local) {
		Date d = parse(local, DATE_TIME, TimeZone.getDefault());
		return d == null ? local : format(d, DATE_TIME, TimeZone.getTimeZone("UTC"));
	}

	private static Date parse(String text, String pattern, TimeZone zone) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(zone);
		try {
			return f.parse(text.trim().replaceAll("\\s+", " "));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String format(Date date, String pattern, TimeZone zone) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(zone);
		return f.format(date);
	}

	/**
	 * Distance in metres.
	 */
	public static float getDistance(LatLng from, LatLng to) {
		float[] result = new float[1];
		Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result);
		return result[0];
	}

	/**
	 * Height of the list's first rows (at most rows of them) with their dividers.
	 */
	public static int getTotalHeightofListView(ListView listView, int rows) {
		ListAdapter adapter = listView.getAdapter();
		int count = Math.min(rows, adapter.getCount());
		int height = 0;
		for (int i = 0; i < count; i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		return height + listView.getDividerHeight() * Math.max(0, count - 1);
	}

	public static void showWarning(Context context, String message) {
		new AlertDialog.Builder(context).setTitle(R.string.warning).setMessage(message)
				.setPositiveButton(R.string.ok, null).show();
	}

	public static void showMessage(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok, null).show();
	}

	public static void runOnUiThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
