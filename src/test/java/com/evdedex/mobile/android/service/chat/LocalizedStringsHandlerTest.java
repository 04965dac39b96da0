package com.evdedex.mobile.android.service.chat;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.evdedex.mobile.android.model.LocalizedStrings;
import com.evdedex.mobile.android.resources.LPMobileResource;

import host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The default strings and the MD5 the visit request sends as localized_hash. */
@RunWith(RobolectricTestRunner.class)
public class LocalizedStringsHandlerTest {

	/** MD5 (lowercase hex) of the values joined in key order, as the server compares it. */
	private static String hashOf(JSONObject strings) throws Exception {
		// The TreeMap orders the keys, so the join does not depend on the JSON's key order.
		TreeMap<String, String> sorted = new TreeMap<>();
		for (String key : strings.keySet()) {
			sorted.put(key, strings.getString(key));
		}
		byte[] digest = MessageDigest.getInstance("MD5").digest(String.join("", sorted.values()).getBytes());
		// Signum 1 keeps the digest positive; %032x restores leading zeros, so a digest starting
		// 0x0f gives "0f…" and always 32 characters.
		return String.format("%032x", new BigInteger(1, digest));
	}

	@Test
	public void defaultStringsComeFromTheBundledFileUnlessTheAppHasTheAsset() throws Exception {
		JSONObject bundled = new JSONObject(new String(
				LPMobileResource.class.getResourceAsStream("Localizable.strings").readAllBytes(), StandardCharsets.UTF_8));
		LocalizedStrings fromSdk = LocalizedStringsHandler.buildDefaultLocalizedStrings(Host.app());
		assertEquals(bundled.length(), fromSdk.getStringsMap().size());
		assertEquals(hashOf(bundled), fromSdk.getStringHash());

		JSONObject own = new JSONObject().put("ChatView.SendMsgButtonStr", "Go").put("ChatView.DismissalLabelStr", "Away");
		File apk = File.createTempFile("assets", ".apk");
		apk.deleteOnExit();
		// A zip with an assets/ entry is enough for the asset manager to read it as an app's
		// assets.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/Localizable.strings"));
			zip.write(own.toString().getBytes(StandardCharsets.UTF_8));
		}
		AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		// Only getAssets is overridden; everything else still comes from the application.
		Context app = new ContextWrapper(Host.app()) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
		LocalizedStrings fromApp = LocalizedStringsHandler.buildDefaultLocalizedStrings(app);
		assertEquals("Go", fromApp.getStringsMap().get("ChatView.SendMsgButtonStr"));
		// 2 entries: the app's file replaces the bundled strings entirely instead of being merged
		// into them.
		assertEquals(2, fromApp.getStringsMap().size());
		assertEquals(hashOf(own), fromApp.getStringHash());
	}
}
