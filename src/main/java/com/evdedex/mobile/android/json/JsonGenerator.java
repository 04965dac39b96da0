package com.evdedex.mobile.android.json;

import com.evdedex.mobile.android.model.LPMobileEnvironment;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON bodies the SDK posts: the visit request (also the chat intro body), a chat
 * line and the capabilities list.
 */
public class JsonGenerator {

	private static final String F_PLATFORM = "platform";
	private static final String F_APP_ID = "app_id";
	private static final String F_DEVICE_ID = "device_id";
	private static final String F_SDK_VERSION = "sdk_version";
	private static final String F_LOCALIZED_HASH = "localized_hash";
	private static final String F_TZ_OFFSET = "tz_offset";
	private static final String F_ACCESSIBILITY = "accessibility";
	private static final String F_SKILL_ID = "skill_id";
	private static final String F_VISIT_ID = "visit_id";
	private static final String F_CUSTOM_VARIABLES = "custom_variables";
	private static final String F_TEXT = "text";
	private static final String F_CAPABILITIES = "capabilities";

	private static final String[] CAPABILITIES = {"lines", "typing", "advisory", "survey"};

	/**
	 * Null environment strings are left out; visit_id only when visitId is not empty; the extras
	 * go in custom_variables, which is {} when there are none.
	 */
	public static String generateVisitRequest(LPMobileEnvironment env, Map<String, Object> extras, String visitId)
			throws JSONException {
		JSONObject json = new JSONObject();
		json.putOpt(F_PLATFORM, env.getPlatform());
		json.putOpt(F_APP_ID, env.getAppID());
		json.putOpt(F_DEVICE_ID, env.getDeviceID());
		json.putOpt(F_SDK_VERSION, env.getSdkVersion());
		json.putOpt(F_LOCALIZED_HASH, env.getLocalizedHashStr());
		json.putOpt(F_TZ_OFFSET, env.getTzOffset());
		json.put(F_ACCESSIBILITY, env.isAccessibilityActive());
		json.putOpt(F_SKILL_ID, env.getSkillId());
		if (visitId != null && !visitId.isEmpty()) {
			json.put(F_VISIT_ID, visitId);
		}

		JSONObject customVariables = new JSONObject();
		if (extras != null) {
			for (Map.Entry<String, Object> entry : extras.entrySet()) {
				customVariables.put(entry.getKey(), entry.getValue());
			}
		}
		json.put(F_CUSTOM_VARIABLES, customVariables);

		return json.toString();
	}

	public static String generateChatLineRequest(String text) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(F_TEXT, text);
		return json.toString();
	}

	public static String generateCapabilitiesRequest() throws JSONException {
		JSONArray capabilities = new JSONArray();
		for (String capability : CAPABILITIES) {
			capabilities.put(capability);
		}
		JSONObject json = new JSONObject();
		json.put(F_CAPABILITIES, capabilities);
		return json.toString();
	}
}
