package com.evdedex.mobile.android;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Host names (host:port) of the visit and chat servers, production and staging, read once from the
 * lpmobile.properties file that ships next to this class.
 */
public class LPMobileProperties {

	private static final String SETTINGS_FILE = "lpmobile.properties";

	private static final Properties properties = load();

	private static Properties load() {
		Properties props = new Properties();
		InputStream is = LPMobileProperties.class.getResourceAsStream(SETTINGS_FILE);
		try {
			props.load(is);
		} catch (IOException e) {
			LPMobileLog.e("<LPMobileProperties> Failed to read " + SETTINGS_FILE);
			LPMobileLog.e(e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// ignored while closing
			}
		}
		return props;
	}

	public static String getVisitProdDomain() {
		return properties.getProperty("visit.prod.domain");
	}

	public static String getVisitStagDomain() {
		return properties.getProperty("visit.stag.domain");
	}

	public static String getChatProdDomain() {
		return properties.getProperty("chat.prod.domain");
	}

	public static String getChatStagDomain() {
		return properties.getProperty("chat.stag.domain");
	}
}
