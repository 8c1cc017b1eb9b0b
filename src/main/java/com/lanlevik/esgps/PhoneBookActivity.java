/*
 * Lets the user pick a phone number from the device contacts. init reads every phone entry from
 * the contacts provider into two parallel lists and shows them in a single-choice list. A tap
 * returns that entry's number in the "phone_number" extra with RESULT_OK.
 */
package com.lanlevik.esgps;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class PhoneBookActivity extends BaseActivity {
	private List<String> nameList;
	private List<String> phoneList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		nameList = new ArrayList<String>();
		phoneList = new ArrayList<String>();

		init();
	}

	@Override
	protected int getLayoutResourceId() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		return R.layout.phone_book;
	}

	private void init() {
		ContentResolver resolver = getContentResolver();
		// Each row is one phone number, so a contact with two numbers shows up twice under the
		// same name.
		Cursor phoneCursor = resolver.query(Phone.CONTENT_URI, null, null,
				null, null);
		while (phoneCursor.moveToNext()) {
			String name = phoneCursor.getString(phoneCursor
					.getColumnIndex(Phone.DISPLAY_NAME));
			String phoneNum = phoneCursor.getString(phoneCursor
					.getColumnIndex(Phone.NUMBER));
			// Both lists grow together, keeping the same index. That lets the click position pick
			// the matching number from phoneList.
			nameList.add(name);
			phoneList.add(phoneNum);
		}
		phoneCursor.close();
		ListView listView = (ListView) findViewById(R.id.phone_list_view);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new PhoneListAdapter(PhoneBookActivity.this,
				nameList, phoneList));
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position,
									long id) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("phone_number", phoneList.get(position));
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});
	}
}
