/*
 * Turns server JSON replies into SDK state. The visit reply is not returned; it is written
 * straight into the visit and app settings held by VisitService, one field per key that is
 * present. The intro chat reply is copied into a new IntroChatResponse that is returned to the
 * caller.
 */
package com.evdedex.mobile.android.json;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.LPMobileAppSettings;
import com.evdedex.mobile.android.model.LPMobileVisit;
import com.evdedex.mobile.android.model.LocalizedStrings;
import com.evdedex.mobile.android.model.Skill;
import com.evdedex.mobile.android.networking.chat.IntroChatResponse;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.service.visit.VisitService;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	private static final String F_SSE_URL_NAME = "sse_url";
	private static final String F_TYPE_NAME = "type";
	private static final String F_POST_URL_NAME = "post_url";
	private static final String F_MEDIA_URL_NAME = "media_url";
	private static final String F_CONTINUE_URL = "continue_url";
	private static final String F_BUTTON_TEXT = "button_text";
	private static final String F_BUTTON_TEXT_COLOR = "button_text_color";
	private static final String F_BUTTON_TINT = "button_tint";
	private static final String F_BUTTON_VISIBILITY = "button_visibility";
	private static final String F_WELCOME_TEXT = "welcome_text";
	private static final String F_ENGAGEMENT_ID_NAME = "engagement_id";
	private static final String F_NEXT_INTERVAL = "next_interval";
	private static final String F_VISIT_ID = "visit_id";
	private static final String F_LOCALIZED_NAME = "localized_strings";
	private static final String F_LOCALIZED_LANGUAGE_NAME = "langauge";
	private static final String F_LOCALIZED_STRINGS_NAME = "strings";
	private static final String F_SKILLS = "skills";
	private static final String F_ENABLED = "enabled";
	private static final String F_DEFAULT = "default";

	/**
	 * Keys missing from the reply leave the earlier value in place. Fields are applied in order,
	 * so if a later section fails to parse, the fields already written stay changed.
	 */
	public static void parseVisitResponse(String visitResponse) throws Exception {
		try {
			JSONObject json = new JSONObject(visitResponse);
			// Both objects come from VisitService and are changed in place, so callers see the new
			// values through VisitService.
			LPMobileVisit visit = VisitService.getCurrentVisit();
			LPMobileAppSettings appSettings = VisitService.getAppSettings();
			
			if (json.has(F_VISIT_ID)) {
				visit.setVisitID(json.getString(F_VISIT_ID));
			}
			
			if (json.has(F_NEXT_INTERVAL)) {
				visit.setNextInterval(json.getInt(F_NEXT_INTERVAL));
			}
			
			if (json.has(F_CONTINUE_URL)) {
				visit.setContinueURL(json.getString(F_CONTINUE_URL));
			}
			
			if (json.has(F_BUTTON_TEXT)) {
				appSettings.setButtonText(json.getString(F_BUTTON_TEXT));
			}
			
			if (json.has(F_BUTTON_TEXT_COLOR)) {
				appSettings.setButtonTextColor(json.getString(F_BUTTON_TEXT_COLOR));
			}
			
			if (json.has(F_BUTTON_TINT)) {
				appSettings.setButtonTint(json.getString(F_BUTTON_TINT));
			}
			
			if (json.has(F_BUTTON_VISIBILITY)) {
				appSettings.setButtonVisibility(json.getInt(F_BUTTON_VISIBILITY));
			}
			
			if (json.has(F_WELCOME_TEXT)) {
				appSettings.setWelcomeText(json.getString(F_WELCOME_TEXT));
			}
			
			// The whole skills map is replaced, not merged: a skill that the reply leaves out is
			// dropped from the visit.
			if(json.has(F_SKILLS)){
				JSONObject skills = json.getJSONObject(F_SKILLS);
				LPMobileLog.d("SKILLS: " + skills.toString());
				Iterator<String> keys = skills.keys();
				HashMap<String, Skill> skillsMap = new HashMap<String, Skill>();
				while(keys.hasNext()){
					String skillName = keys.next();
					if(skillName != null){
						JSONObject skillJason = skills.getJSONObject(skillName);
						LPMobileLog.d("next: "+ skillName +"skillJson = "+ skillJason);
						// A skill entry with no enabled or default key counts as false. For
						// example {"sales":{"enabled":true}} becomes Skill(false, true), because
						// the constructor takes the default flag first.
						boolean enabled = false;
						boolean isDefault = false;
						if(skillJason.has(F_ENABLED)){
							enabled = skillJason.getBoolean(F_ENABLED);
						}
						if(skillJason.has(F_DEFAULT)){
							isDefault = skillJason.getBoolean(F_DEFAULT);
						}
						skillsMap.put(skillName, new Skill(isDefault, enabled));
					}
				}
				visit.setSkills(skillsMap);
			}
			
			// Inside localized_strings, both the "langauge" and "strings" keys are required. If
			// either is missing, getString or getJSONObject throws, and the handler below reports
			// it.
			if(json.has(F_LOCALIZED_NAME)){
				JSONObject localized = json.getJSONObject(F_LOCALIZED_NAME);
				LocalizedStrings localizedStrings = new LocalizedStrings();
				localizedStrings.setLang(localized.getString(F_LOCALIZED_LANGUAGE_NAME));
				JSONObject strings = localized.getJSONObject(F_LOCALIZED_STRINGS_NAME);
				Iterator<String> keys = strings.keys();
				HashMap<String, String> stringsMap = new HashMap<String, String>();
				while(keys.hasNext()){
					String stringName = keys.next();
					if(stringName != null){
						String value = strings.getString(stringName);
						stringsMap.put(stringName, value);						
					}
				}
				localizedStrings.setStringsMap(stringsMap);
				// The hash is computed before the strings are stored on the app settings, so
				// stored strings always carry their hash.
				LocalizedStringsHandler.calculateLocalizedStringsHash(localizedStrings);
				appSettings.setLocalizedStrings(localizedStrings);
			}
			
			LPMobileLog.d("App Setting: " + appSettings.toString() + "\nVisit: " + visit.toString());
		} catch (JSONException e) {
			// A JSONException is logged with the raw reply and rethrown as a plain Exception.
			// Callers only see that parsing failed, not the original cause.
			LPMobileLog.e("Failed to parse the visit response obj for response: " + visitResponse);
			LPMobileLog.e(e);
			throw new Exception("Failed to parse visit response");
		}
	}


	/**
	 * Unlike the visit parser, this one lets JSONException reach the caller unwrapped. It does not
	 * read or change any VisitService state.
	 */
	public static IntroChatResponse parseIntroResponse(String responseBody) throws JSONException {
		JSONObject json = new JSONObject(responseBody);
		IntroChatResponse icr = new IntroChatResponse();
		if (json.has(F_SSE_URL_NAME)) {
			icr.setSseURL(json.getString(F_SSE_URL_NAME));
		}
		if (json.has(F_TYPE_NAME)) {
			icr.setType(json.getString(F_TYPE_NAME));
		}
		if (json.has(F_POST_URL_NAME)) {
			icr.setPostURL(json.getString(F_POST_URL_NAME));
		}
		if (json.has(F_MEDIA_URL_NAME)) {
			icr.setMediaURL(json.getString(F_MEDIA_URL_NAME));
		}
		if (json.has(F_SSE_URL_NAME)) {
			icr.setSseURL(json.getString(F_SSE_URL_NAME));
		}
		if (json.has(F_ENGAGEMENT_ID_NAME)) {
			icr.setEngagementId(json.getString(F_ENGAGEMENT_ID_NAME));
		}

		// Any key that is absent leaves that field of the new response at its default value.
		return icr;
	}
}
