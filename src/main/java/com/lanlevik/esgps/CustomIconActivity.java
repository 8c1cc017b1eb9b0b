package com.lanlevik.esgps;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes a photo with the phone's camera app and, on OK, keeps it as the current member's custom
 * icon and returns RESULT_OK (MartixActivity then stores the icon name "custom"). OK without a
 * photo asks the camera again; Cancel returns RESULT_CANCELED.
 */
public class CustomIconActivity extends Activity {
	private static final int WAIT_PHOTO = 1;
	private Bitmap photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_icon);

		findViewById(R.id.btnIconOK).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (photo == null)
					takePhoto();
				else
					savePhoto();
			}
		});
		findViewById(R.id.btnIconCancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		if (savedInstanceState == null)
			takePhoto();
	}

	private void takePhoto() {
		try {
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), WAIT_PHOTO);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The camera app hands back a small photo in the "data" extra; none leaves the screen as it is.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WAIT_PHOTO && resultCode == RESULT_OK && data != null) {
			Bitmap bitmap = data.getParcelableExtra("data");
			if (bitmap != null) {
				photo = bitmap;
				((ImageView) findViewById(R.id.camera_preview)).setImageBitmap(photo);
			}
		}
	}

	/**
	 * Kept as a square PNG of the built-in icons' size (48dp), cut from the photo's centre.
	 */
	private void savePhoto() {
		JSONObject member = ((Globals) getApplicationContext()).GetCurrentMember();
		if (member == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		int size = (int) (48 * getResources().getDisplayMetrics().density);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ThumbnailUtils.extractThumbnail(photo, size, size).compress(Bitmap.CompressFormat.PNG, 100, out);
		try {
			DatabaseHandler db = new DatabaseHandler(this);
			db.UpdatePhoto(member.getInt("member_id"), out.toByteArray());
			db.close();
			setResult(RESULT_OK);
		} catch (JSONException e) {
			e.printStackTrace();
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
