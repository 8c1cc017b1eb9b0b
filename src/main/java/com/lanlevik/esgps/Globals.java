/*
 * Keeps app-wide state: the list of groups with their members, the chosen current group and
 * member, and a badge counter. GroupMemberJson holds group objects, each with a group_name and a
 * members array whose entries carry imei, name and member_id. GetCurrentGroup and GetCurrentMember
 * fall back to the first group and its first member and store that choice, so they keep returning
 * it until the current fields are reset. The lookups scan the groups in order and return "" or -1
 * when nothing matches or a JSONException ends the scan.
 */
package com.lanlevik.esgps;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Globals extends Application {
	public JSONArray GroupMemberJson = null;
	public JSONObject currentGroupJson = null;
	public JSONObject currentMemberJson = null;
	public int badge = 0;

	public JSONObject GetCurrentGroup() {
		JSONObject mJson = null;
		try {
			if (currentGroupJson != null) {
				mJson = currentGroupJson;
			}
			// check if null
			else if (GroupMemberJson != null) {
				int len = GroupMemberJson.length();
				if (len > 0) {
					// With groups [A, B] and no group chosen yet, A is returned and stored as the
					// current group.
					mJson = GroupMemberJson.getJSONObject(0);
					currentGroupJson = mJson;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mJson;
	}

	public JSONObject GetCurrentMember() {
		JSONObject mJson = null;
		try {
			if (currentMemberJson != null) {
				mJson = currentMemberJson;
			} else {
				// get current group
				JSONObject jsonGroup = GetCurrentGroup();
				// The member defaults to the first member of the current group, which may itself
				// be a defaulted group.
				if (jsonGroup != null && jsonGroup.has("members")) {
					// get members
					JSONArray jsonArrayMember = jsonGroup.getJSONArray("members");
					int len = jsonArrayMember.length();
					if (len > 0) {
						mJson = jsonArrayMember.getJSONObject(0);
						currentMemberJson = mJson;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mJson;
	}

	public boolean CheckGroupName(String groupName) {
		// A null or empty list counts as new; names are compared without regard to case, so "Home"
		// matches "home".
		boolean isNew = true;
		try {
			if (GroupMemberJson != null) {
				for (int i = 0; i < GroupMemberJson.length(); i++) {
					JSONObject mGroup = GroupMemberJson.getJSONObject(i);
					if (mGroup != null && mGroup.has("group_name")) {
						if (groupName.equalsIgnoreCase(mGroup.getString("group_name"))) {
							isNew = false;
							break;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isNew;
	}

	public String GetMemberName(String imei) {
		String memberName = "";
		try {
			if (GroupMemberJson != null) {
				for (int i = 0; i < GroupMemberJson.length(); i++) {
					JSONObject mGroup = GroupMemberJson.getJSONObject(i);
					if (mGroup != null && mGroup.has("members")) {
						JSONArray mMembers = mGroup.getJSONArray("members");

						for (int j = 0; j < mMembers.length(); j++) {
							JSONObject mMember = mMembers.getJSONObject(j);

							// The first match across all groups wins. A member with no imei
							// throws, which ends the whole search and returns "".
							if (imei.equalsIgnoreCase(mMember.getString("imei"))) {
								return mMember.getString("name");
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return memberName;
	}

	public String GetMemberNameById(int member_id) {
		String memberName = "";
		try {
			if (GroupMemberJson != null) {
				for (int i = 0; i < GroupMemberJson.length(); i++) {
					JSONObject mGroup = GroupMemberJson.getJSONObject(i);
					if (mGroup != null && mGroup.has("members")) {
						JSONArray mMembers = mGroup.getJSONArray("members");

						for (int j = 0; j < mMembers.length(); j++) {
							JSONObject mMember = mMembers.getJSONObject(j);

							// getInt also accepts a numeric string, so a member_id of "7" matches
							// 7.
							if (member_id == mMember.getInt("member_id")) {
								return mMember.getString("name");
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return memberName;
	}

	public int GetMemberIdFromCurrentGroup(String imei) {
		int iRet = -1;
		try {
			// get current group
			JSONObject jsonCurrentGroup = GetCurrentGroup();
			if (jsonCurrentGroup != null && jsonCurrentGroup.has("members")) {
				JSONArray mMembers = jsonCurrentGroup.getJSONArray("members");
				for (int j = 0; j < mMembers.length(); j++) {
					JSONObject mMember = mMembers.getJSONObject(j);
					if (imei.equalsIgnoreCase(mMember.getString("imei"))) {
						iRet = mMember.getInt("member_id");
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return iRet;
	}

	/**
	 * Get member id from all Group List
	 * 
	 * @param imei
	 * @return int memberid, if -1 is not in any member list
	 */
	public int GetMemberId(String imei) {
		// Returns the id of the first matching member in group order.
		int iRet = -1;
		try {
			if (GroupMemberJson != null) {
				for (int i = 0; i < GroupMemberJson.length(); i++) {
					JSONObject mGroup = GroupMemberJson.getJSONObject(i);
					if (mGroup != null && mGroup.has("members")) {
						JSONArray mMembers = mGroup.getJSONArray("members");

						for (int j = 0; j < mMembers.length(); j++) {
							JSONObject mMember = mMembers.getJSONObject(j);

							if (imei.equalsIgnoreCase(mMember.getString("imei"))) {
								return mMember.getInt("member_id");
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return iRet;
	}
}
