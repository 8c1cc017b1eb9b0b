/*
 * Builds a grid menu whose content depends on the launching intent: with no extras it shows the
 * main menu, and otherwise the "type" extra picks a group picker, a member picker, the settings
 * menu, a group/member management menu or an icon picker. Each Process method fills Setting_List
 * with labels and Icon_List (or a bitmap array) with images, sets an adapter on gridView and
 * installs a click listener. That listener either starts another screen or ends this one with
 * setResult and finish. Picker modes that cannot build their grid end through cancelRequest.
 * onActivityResult acts on a group picked in a nested group picker and on a finished custom icon.
 */
package com.lanlevik.esgps;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MartixActivity extends BaseActivity {
	/**
	 * Values of the "type" extra that onCreate dispatches on. Any other value makes the screen
	 * cancel itself.
	 */
	private final static int TYPE_GROUP = 0;
	private final static int TYPE_MEMBER = 1;
	private final static int TYPE_SETTING = 2;
	private final static int TYPE_SETTING_GROUP_MEMBER = 3;
	private final static int TYPE_ICON = 4;

	/**
	 * Request codes for startActivityForResult.
	 */
	private final static int WAIT_GROUP_SELECT = 0;
	/**
	 * onActivityResult acts only on WAIT_GROUP_SELECT and WAIT_CUSTOM_ICON. Results that come back
	 * under the other codes are ignored.
	 */
	private final static int WAIT_ADD_GROUP = 2;
	private final static int WAIT_UPDATE_GROUP = 3;
	private final static int WAIT_ADD_MEMBER = 4;
	private final static int WAIT_UPDATE_MEMBER  = 5;
	private final static int WAIT_CUSTOM_ICON = 6;
	private final static int WAIT_UPDATE_INTERVAL = 7;
	private final static int WAIT_UPDATE_PASSWORD = 10;
	private final static int WAIT_UPDATE_HIBERNATE = 11;
	private final static int WAIT_UPDATE_GEOFENCE = 12;
	private final static int WAIT_UPDATE_TIMEZONE = 13;
	private final static int WAIT_UPDATE_PHONE = 8;
	private final static int WAIT_UPDATE_SMS = 9;
	private final static int WAIT_UPDATE_NOTIFY = 14;
	private final static int WAIT_WAKEUP_NOTIFY = 15;

	/**
	 * Request code for the camera permission asked before CustomIconActivity opens.
	 * onRequestPermissionsResult matches on it.
	 */
	private final static int MY_CUSTOM_ICON_PERMISSION = 1;

	private GridView gridView;
	/**
	 * Grid labels, index-aligned with Icon_List or with the bitmap array used in member mode. Each
	 * Process method replaces it, so it only holds the current grid.
	 */
	private String Setting_List[];
	private int Icon_List[];
	/**
	 * Group returned by a nested group picker. While it is set, member mode lists this group's
	 * members instead of the current group, and picking a member makes it the current group.
	 */
	private JSONObject groupJSON = null;
	/**
	 * Stays -1 on the main menu because no extras arrive there. onActivityResult's type checks
	 * then never match.
	 */
	private int type = -1;
	private boolean fullscreen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android accepts requestWindowFeature only before content is added to the window, so the
		// extras are read and the fullscreen flags are set ahead of super.onCreate.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			fullscreen = extras.getBoolean("fullscreen", false);
			// Bundle.getInt returns 0 for a missing key, so an intent that has extras but no
			// "type" opens the group picker (TYPE_GROUP).
			type = extras.getInt("type");
		}
		if (fullscreen) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		super.onCreate(savedInstanceState);

		gridView = (GridView) findViewById(R.id.gridViewMartix);

		if (extras == null) {
			customActionBar(getString(R.string.main));
			ProcessMain();
		} else {
			switch (type) {
			case TYPE_GROUP:
				ProcessGroup(extras);
				break;
			case TYPE_MEMBER:
				ProcessMember(extras);
				break;
			case TYPE_SETTING:
				customActionBar(getString(R.string.setting));
				ProcessSetting(extras);
				break;
			case TYPE_SETTING_GROUP_MEMBER:
				ProcessGroupMember(extras);
				break;
			case TYPE_ICON:
				ProcessICON(extras);
				break;
			default:
				// An unknown type ends the screen with RESULT_CANCELED, so a caller waiting for a
				// result still gets an answer.
				cancelRequest();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Shows one cell per entry of globals.GroupMemberJson, each with the same icon. A click
	 * returns that group's JSON as a string in the "group" extra. A null or empty array, or a
	 * group without "group_name", reaches cancelRequest.
	 */
	private void ProcessGroup(Bundle extras) {
		Globals globals = (Globals) getApplicationContext();
		JSONArray groups = globals.GroupMemberJson;

		if (groups != null)
			try {
				if (groups.length() > 0) {
					JSONObject data;
					Setting_List = new String[groups.length()];
					Icon_List = new int[groups.length()];

					for (int i = 0; i < groups.length(); i++) {
						data = groups.getJSONObject(i);
						Setting_List[i] = data.getString("group_name");
						Icon_List[i] = R.drawable.select_group_icon;
					}

					gridView.setNumColumns(3);

					ImageAdapter adapter = new ImageAdapter(this,
							Setting_List, Icon_List, false);
					gridView.setAdapter(adapter);
					gridView.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View v,
								int position, long id) {
							Globals globals = (Globals) getApplicationContext();
							try {
								Intent returnIntent = new Intent();

								// The grid was built from this array in order, so the click
								// position is the array index.
								JSONObject group = globals.GroupMemberJson
										.getJSONObject(position);

								returnIntent
										.putExtra("group", group.toString());
								setResult(RESULT_OK, returnIntent);
								finish();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					// This return is the only way around the cancelRequest below. Every failure
					// path falls through to it.
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		cancelRequest();
	}

	/**
	 * Cell 0 is an unlabeled group icon that opens a group picker. Member i is shown in cell i +
	 * 1. For example, a group with two members gives arrays of length 3: cell 2 selects
	 * members[1]. A group without "members" shows only cell 0. With no current group, or if a
	 * member lacks "name" or "member_id", the screen cancels.
	 */
	private void ProcessMember(Bundle extras) {
		Globals globals = (Globals) getApplicationContext();
		JSONObject group = groupJSON != null ? groupJSON : globals.GetCurrentGroup();

		if (group != null)
			try {
				JSONArray memberJson = null;
				// Both branches below replace this array, so its size here has no effect.
				Setting_List = new String[1];
				Bitmap iconList[];
				if (group.has("members"))
					memberJson = group.getJSONArray("members");
				if (memberJson != null) {
					JSONObject data;
					Setting_List = new String[memberJson.length() + 1];
					iconList = new Bitmap[memberJson.length() + 1];

					for (int i = 0; i < memberJson.length(); i++) {
						data = memberJson.getJSONObject(i);
						Setting_List[i + 1] = data.getString("name");
						iconList[i + 1] = Util.getIcon(this, data.getInt("member_id"));
					}
				} else {
					Setting_List = new String[1];
					iconList = new Bitmap[1];
				}

				Setting_List[0] = "";
				iconList[0] = BitmapFactory.decodeResource(getResources(),
						R.drawable.select_group_icon);

				gridView.setNumColumns(3);

				ImageAdapter adapter = new ImageAdapter(this, Setting_List,
						iconList, false);
				gridView.setAdapter(adapter);
				// Captured by the listener. It is null only when the grid has just cell 0, so the
				// member branch never runs with a null array.
				JSONArray members = memberJson;
				gridView.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						if (position == 0) {
							Intent intent = new Intent(MartixActivity.this,
									MartixActivity.class);
							intent.putExtra("type", MartixActivity.TYPE_GROUP);
							intent.putExtra("fullscreen", true);
							// onActivityResult then parses the chosen group and rebuilds this grid.
							startActivityForResult(intent, WAIT_GROUP_SELECT);
						} else {
							Globals globals = (Globals) getApplicationContext();
							try {
								// position - 1 undoes the one-cell shift caused by the group cell.
								globals.currentMemberJson = members
										.getJSONObject(position - 1);

								// Stores the chosen member_id in the "EASYTRACKME_LAST_MEMBER_ID"
								// preferences. commit writes it synchronously, before finish runs.
								SharedPreferences memberIdLists = getSharedPreferences(
										"EASYTRACKME_LAST_MEMBER_ID",
										Context.MODE_PRIVATE);

								SharedPreferences.Editor e = memberIdLists
										.edit();
								e.putInt(
										"member_id",
										globals.currentMemberJson
												.getInt("member_id"));
								e.commit();

								// A member picked from a group chosen through the nested picker
								// makes that group current too, so the current member and group
								// belong together.
								if (groupJSON != null)
									globals.currentGroupJson = groupJSON;

								Intent returnIntent = new Intent();
								setResult(RESULT_OK, returnIntent);
								finish();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		cancelRequest();
	}

	/**
	 * Devices whose TelephonyManager reports PHONE_TYPE_NONE get nine entries. Others get a tenth,
	 * wake-up. The switch in the listener matches the array order, so reordering entries means
	 * reordering the cases too.
	 */
	private void ProcessSetting(Bundle extras) {
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			Setting_List = new String[9];
			Setting_List[0] = getString(R.string.group_member_setting);
			Setting_List[1] = getString(R.string.move_call);
			Setting_List[2] = getString(R.string.sms);
			Setting_List[3] = getString(R.string.report_interval);
			Setting_List[4] = getString(R.string.hibernate);
			Setting_List[5] = getString(R.string.time_zone);
			Setting_List[6] = getString(R.string.geofence);
			Setting_List[7] = getString(R.string.password);
			Setting_List[8] = getString(R.string.cloud_notify);

			Icon_List = new int[9];
			Icon_List[0] = R.drawable.messenger;
			Icon_List[1] = R.drawable.phone;
			Icon_List[2] = R.drawable.sms;
			Icon_List[3] = R.drawable.send_later;
			Icon_List[4] = R.drawable.hibernate;
			Icon_List[5] = R.drawable.tracker_time_zone;
			Icon_List[6] = R.drawable.map;
			Icon_List[7] = R.drawable.lock;
			Icon_List[8] = R.drawable.gcm;
		} else {
			Setting_List = new String[10];
			Setting_List[0] = getString(R.string.group_member_setting);
			Setting_List[1] = getString(R.string.move_call);
			Setting_List[2] = getString(R.string.sms);
			Setting_List[3] = getString(R.string.report_interval);
			Setting_List[4] = getString(R.string.hibernate);
			Setting_List[5] = getString(R.string.time_zone);
			Setting_List[6] = getString(R.string.geofence);
			Setting_List[7] = getString(R.string.password);
			Setting_List[8] = getString(R.string.cloud_notify);
			Setting_List[9] = getString(R.string.wake_up);

			Icon_List = new int[10];
			Icon_List[0] = R.drawable.messenger;
			Icon_List[1] = R.drawable.phone;
			Icon_List[2] = R.drawable.sms;
			Icon_List[3] = R.drawable.send_later;
			Icon_List[4] = R.drawable.hibernate;
			Icon_List[5] = R.drawable.tracker_time_zone;
			Icon_List[6] = R.drawable.map;
			Icon_List[7] = R.drawable.lock;
			Icon_List[8] = R.drawable.gcm;
			Icon_List[9] = R.drawable.wakeup;
		}

		// SimpleAdapter binds "image" to grid_item_image and "text" to grid_item_label through the
		// two parallel arrays below. An Integer image is shown as a drawable resource id.
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for(int i=0; i < Icon_List.length; i++){
			Map<String, Object> datum = new HashMap<String, Object>();
			datum.put("image", Icon_List[i]);
			datum.put("text", Setting_List[i]);
			data.add(datum);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.grid_setting,
				new String[]{"image", "text"},
				new int[] {R.id.grid_item_image, R.id.grid_item_label});
		gridView.setNumColumns(3);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
									int position, long id) {
				// Case 9 can only be hit when the ten-entry list was built.
				switch (position) {
					case 0: {
						Intent intent = new Intent(MartixActivity.this,
								MartixActivity.class);
						intent.putExtra("fullscreen", true);
						intent.putExtra("type",
								MartixActivity.TYPE_SETTING_GROUP_MEMBER);
						// The management menu is started without waiting for a result, so nothing
						// comes back from it.
						startActivity(intent);
						}
						break;
					case 1: {
						Intent intent = new Intent(MartixActivity.this,
								UpdatePhoneActivity.class);
						intent.putExtra("fullscreen", true);
						startActivityForResult(intent, WAIT_UPDATE_PHONE);
						}
						break;
					case 2: {
						Intent intent = new Intent(MartixActivity.this,
								UpdateSMSActivity.class);
						intent.putExtra("fullscreen", true);
						startActivityForResult(intent, WAIT_UPDATE_SMS);
						}
						break;
					case 3: {
						Intent intent = new Intent(MartixActivity.this,
								UpdateIntervalActivity.class);
						intent.putExtra("fullscreen", true);
						startActivityForResult(intent, WAIT_UPDATE_INTERVAL);
						}
						break;
					case 4: {
						Intent intent = new Intent(MartixActivity.this,
								UpdateHibernateActivity.class);
						intent.putExtra("fullscreen", true);
						startActivityForResult(intent, WAIT_UPDATE_HIBERNATE);
						}
						break;
					case 5: {
						Intent intent = new Intent(MartixActivity.this,
								UpdateTimeZoneActivity.class);
						intent.putExtra("fullscreen", true);
						startActivityForResult(intent, WAIT_UPDATE_TIMEZONE);
						}
						break;
					case 6: {
						Intent intent = new Intent(MartixActivity.this,
								UpdateGeofenceActivity.class);
						intent.putExtra("fullscreen", true);
						startActivityForResult(intent, WAIT_UPDATE_GEOFENCE);
						}
						break;
					case 7: {
						Intent intent = new Intent(MartixActivity.this,
								UpdatePasswordActivity.class);
						intent.putExtra("fullscreen", true);
						startActivityForResult(intent, WAIT_UPDATE_PASSWORD);
						}
						break;
					case 8: {
						Intent intent = new Intent(MartixActivity.this,
								UpdateNotifyActivity.class);
						intent.putExtra("fullscreen", true);
						startActivityForResult(intent, WAIT_UPDATE_NOTIFY);
						}
						break;
					case 9: {
						Intent intent = new Intent(MartixActivity.this,
								WakeUpActivity.class);
						intent.putExtra("fullscreen", true);
						startActivityForResult(intent, WAIT_WAKEUP_NOTIFY);
						}
					default:
						break;
				}
			}
		});
	}

	/**
	 * Four fixed entries, each starting an add or update screen for a result. onActivityResult
	 * does nothing with those results. The column count is not set here, unlike the other grids.
	 */
	private void ProcessGroupMember(Bundle extras) {
		Setting_List = new String[4];
		Setting_List[0] = getString(R.string.add_group);
		Setting_List[1] = getString(R.string.update_group);
		Setting_List[2] = getString(R.string.add_member);
		Setting_List[3] = getString(R.string.update_member);

		Icon_List = new int[4];
		Icon_List[0] = R.drawable.add_group_icon;
		Icon_List[1] = R.drawable.update_member_icon;
		Icon_List[2] = R.drawable.add_member_icon;
		Icon_List[3] = R.drawable.update_member_icon;

		ImageAdapter adapter = new ImageAdapter(this, Setting_List, Icon_List,
				false);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				switch (position) {
				case 0: {
					Intent intent = new Intent(MartixActivity.this,
							AddGroupActivity.class);
					startActivityForResult(intent, WAIT_ADD_GROUP);
				}
					break;
				case 1: {
					Intent intent = new Intent(MartixActivity.this,
							UpdateGroupActivity.class);
					startActivityForResult(intent, WAIT_UPDATE_GROUP);
				}
					break;
				case 2: {
					Intent intent = new Intent(MartixActivity.this,
							AddMemberActivity.class);
					startActivityForResult(intent, WAIT_ADD_MEMBER);
				}
					break;
				case 3: {
					Intent intent = new Intent(MartixActivity.this,
							UpdateMemberActivity.class);
					startActivityForResult(intent, WAIT_UPDATE_MEMBER);
				}
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * The settings cell reopens this activity with TYPE_SETTING and no "fullscreen" extra, so that
	 * menu keeps the title bar.
	 */
	private void ProcessMain() {
		Setting_List = new String[4];
		Setting_List[0] = getString(R.string.live);
		Setting_List[1] = getString(R.string.event);
		Setting_List[2] = getString(R.string.history);
		Setting_List[3] = getString(R.string.setting);

		Icon_List = new int[4];
		Icon_List[0] = R.drawable.eye;
		Icon_List[1] = R.drawable.error2;
        Icon_List[2] = R.drawable.history2;
        Icon_List[3] = R.drawable.tools;

		ImageAdapter adapter = new ImageAdapter(this, Setting_List, Icon_List,
				false);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				switch (position) {
				case 0: {
						Intent intent = new Intent(MartixActivity.this,
							MainActivity.class);
					startActivity(intent);
					}
					break;
				case 1: {
						Intent intent = new Intent(MartixActivity.this,
								EventActivity.class);
						startActivity(intent);
					}
					break;
                case 2: {
                    Intent intent = new Intent(MartixActivity.this,
                            HistoryActivity.class);
                    startActivity(intent);
                }
                    break;
				case 3: {
					Intent intent = new Intent(MartixActivity.this,
							MartixActivity.class);
					intent.putExtra("type",
							MartixActivity.TYPE_SETTING);
					startActivity(intent);
				}
					break;
				default:
					break;
				}
			}
		});
	}
	/**
	 * Uses three index-aligned arrays of 18 entries: labels (only cell 0 has one), drawables, and
	 * the names saved for a member. Cell 0 opens CustomIconActivity. Any other cell saves
	 * Icon_Path[position] as the current member's icon, then ends with RESULT_OK.
	 */
	private void ProcessICON(Bundle extras) {
		Setting_List = new String[18];
		Setting_List[0] = getString(R.string.custom);
		Setting_List[1] = "";
		Setting_List[2] = "";
		Setting_List[3] = "";
		Setting_List[4] = "";
		Setting_List[5] = "";
		Setting_List[6] = "";
		Setting_List[7] = "";
		Setting_List[8] = "";
		Setting_List[9] = "";
		Setting_List[10] = "";
		Setting_List[11] = "";
		Setting_List[12] = "";
		Setting_List[13] = "";
		Setting_List[14] = "";
		Setting_List[15] = "";
		Setting_List[16] = "";
		Setting_List[17] = "";

		Icon_List = new int[18];
		Icon_List[0] = R.drawable.custom;
		Icon_List[1] = R.drawable.old;
        Icon_List[2] = R.drawable.child;
        Icon_List[3] = R.drawable.vehicle;
        Icon_List[4] = R.drawable.ambulance;
        Icon_List[5] = R.drawable.bike;
        Icon_List[6] = R.drawable.cat;
        Icon_List[7] = R.drawable.cute_vehicle;
        Icon_List[8] = R.drawable.frog;
        Icon_List[9] = R.drawable.monkey;
        Icon_List[10] = R.drawable.motorcyclist;
        Icon_List[11] = R.drawable.mouse;
        Icon_List[12] = R.drawable.pig;
        Icon_List[13] = R.drawable.police_blue;
        Icon_List[14] = R.drawable.quadbikeblue;
        Icon_List[15] = R.drawable.truck;
        Icon_List[16] = R.drawable.turtle;
        Icon_List[17] = R.drawable.woman;

		// Each string is the drawable name at the same index of Icon_List. Adding an icon means
		// appending to all three arrays at the same index.
		final String Icon_Path[] = new String[18];
		Icon_Path[0] = "custom";
		Icon_Path[1] = "old";
		Icon_Path[2] = "child";
		Icon_Path[3] = "vehicle";
		Icon_Path[4] = "ambulance";
		Icon_Path[5] = "bike";
		Icon_Path[6] = "cat";
		Icon_Path[7] = "cute_vehicle";
		Icon_Path[8] = "frog";
		Icon_Path[9] = "monkey";
		Icon_Path[10] = "motorcyclist";
		Icon_Path[11] = "mouse";
		Icon_Path[12] = "pig";
		Icon_Path[13] = "police_blue";
		Icon_Path[14] = "quadbikeblue";
		Icon_Path[15] = "truck";
		Icon_Path[16] = "turtle";
		Icon_Path[17] = "woman";

		gridView.setNumColumns(3);

		ImageAdapter adapter = new ImageAdapter(this, Setting_List, Icon_List,
				false);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
									int position, long id) {
				if(position == 0){
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (MartixActivity.this.checkSelfPermission(
								Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
							MartixActivity.this.requestPermissions(
									new String[]{Manifest.permission.CAMERA},
									MY_CUSTOM_ICON_PERMISSION);
							// Without the camera permission, the custom icon screen is opened
							// later from onRequestPermissionsResult, and only if the user grants
							// it.
							return;
						}
					}
					Intent intent = new Intent(MartixActivity.this,
							CustomIconActivity.class);
					startActivityForResult(intent, WAIT_CUSTOM_ICON);
				}else {
					Globals globals = (Globals) getApplicationContext();
					JSONObject json = globals.GetCurrentMember();
					// With no current member, a click does nothing and the screen stays open.
					if (json != null) {
						// If "member_id" cannot be read, the icon update is skipped, yet the
						// screen still ends with RESULT_OK.
						int member_id = 0;
						try {
							member_id = json.getInt("member_id");
							DatabaseHandler dbHandler = new DatabaseHandler(MartixActivity.this);
							dbHandler.UpdateIcon(member_id, Icon_Path[position]);
							dbHandler.close();
						} catch (JSONException e) {
							e.printStackTrace();
						}

						Intent returnIntent = new Intent();
						setResult(RESULT_OK, returnIntent);
						finish();
					}
				}
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_CUSTOM_ICON_PERMISSION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent intent = new Intent(MartixActivity.this,
							CustomIconActivity.class);
					startActivityForResult(intent, WAIT_CUSTOM_ICON);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are dropped for every request code.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case WAIT_GROUP_SELECT:
					// Only member mode starts the group picker. The type check keeps a stray
					// result from rebuilding another grid.
					if(type == TYPE_MEMBER) {
						try {
							// If parsing fails, groupJSON keeps the group shown before (null: the
							// current group).
							groupJSON = new JSONObject(data.getStringExtra("group"));
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						// Rebuilds the member grid with a new adapter and listener, which replace
						// the earlier ones.
						ProcessMember(null);
					}
					break;
				case WAIT_CUSTOM_ICON:
					if(type == TYPE_ICON) {
						Globals	globals = (Globals) getApplicationContext();
						JSONObject member = globals.GetCurrentMember();
						if (member != null) {
							int member_id = 0;
							try {
								member_id = member.getInt("member_id");
								DatabaseHandler dbHandler = new DatabaseHandler(this);
								// "custom" matches Icon_Path[0], the name the preset grid uses for
								// the custom icon.
								dbHandler.UpdateIcon(member_id, "custom");
								dbHandler.close();
							} catch (JSONException e) {
								e.printStackTrace();
							}

							Intent returnIntent = new Intent();
							setResult(RESULT_OK, returnIntent);
							finish();
						}
					}
					break;
			}
		}
	}

	/**
	 * Ends the screen with RESULT_CANCELED. Used when a picker has nothing to show or the type is
	 * unknown.
	 */
	public void cancelRequest() {
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);
		finish();
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_martix;
	}
}
