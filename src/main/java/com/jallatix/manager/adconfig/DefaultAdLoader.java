/*
 * Fetches an ad payload through the BaseAdLoader hooks, caches the raw response in a file named
 * from a device secret, and decrypts its "adv" or "data" field with that same secret. It then
 * rewrites each entry into one nested layout. parseResponse writes the cache before parsing and
 * hands the decrypted text to normalizeAds, which handles both entries that already carry "ad" or
 * "gp" and older flat entries. The singleton is created lazily under a lock. decodeKey stands
 * apart from this load path.
 */
package com.jallatix.manager.adconfig;

import android.text.TextUtils;
import android.util.Base64;

import com.jallatix.base.file.FileUtils;
import com.jallatix.base.security.CryptoUtil;
import com.jallatix.base.security.FileNameUtil;
import com.jallatix.manager.BaseAdLoader;
import com.jallatix.manager.cache2.AppStorage;
import com.jallatix.manager.config.DeviceInfoManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DefaultAdLoader extends BaseAdLoader {

	private static DefaultAdLoader instance = null;
	private static final Object lock = new Object();

	/**
	 * Returned by isEnabled; nothing in this class changes it from false.
	 */
	private static boolean enabled = false;
	private static String defaultUrl = "http://cdn.sdkvendor.example/sdk_j/default.js";

	private DefaultAdLoader() {
		super();
	}

	/**
	 * The first check skips locking once the instance exists, and the second check inside the lock
	 * makes two racing threads produce only one instance.
	 */
	public static DefaultAdLoader getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null)
					instance = new DefaultAdLoader();
			}
		}

		return instance;
	}

	@Override
	protected final boolean isEnabled() {
		return enabled;
	}

	@Override
	protected final String getUrl() {
		return defaultUrl;
	}

	@Override
	protected final JSONObject createParams() {
		return new JSONObject();
	}

	/**
	 * Joins the core directory, the encoded form of "de" with secret 0, and ".dat"; EntryLoader
	 * builds its name the same way but passes "config" as the first argument.
	 */
	@Override
	protected final String cacheFileName()
			throws UnsupportedEncodingException {
		return new StringBuilder()
				.append(AppStorage.getInstance().getCoreDir())
				.append(FileNameUtil.encode(
						"de",
						DeviceInfoManager
								.buildSecret(0)))
				.append(".dat").toString();
	}

	@Override
	protected final JSONObject parseResponse(String stringResponse)
			throws IOException, JSONException, IllegalBlockSizeException,
			NoSuchPaddingException, BadPaddingException,
			NoSuchAlgorithmException, InvalidKeyException, NoDataException {
		// The raw response is cached before any parsing, so the file is written even when the JSON
		// or the decryption later fails.
		FileUtils.writeFile(cacheFile, stringResponse, false);

		String ads = null;
		json = new JSONObject(stringResponse);
        // "adv" wins when both keys exist; if neither exists, getString throws JSONException.
        if (json.has("adv"))
            ads = json.getString("adv");
        else
            ads = json.getString("data");
		
		// An empty payload ends the load with NoDataException instead of passing empty text to
		// decrypt.
		if (TextUtils.isEmpty(ads)) {
			throw new NoDataException();
		}
		// The secret matches the one used for the cache file name, and the decrypted text must be
		// a JSON object holding a "data" array.
		ads = CryptoUtil.decrypt(
				DeviceInfoManager
						.buildSecret(0), ads);
		return normalizeAds(ads); 
	}
	
	/**
	 * Base64-decodes the input, strips every underscore and space, then takes keyNum characters
	 * starting at the midpoint. For example, 10 remaining characters give base 5, and keyNum 3
	 * returns characters 5 to 7. If base plus keyNum exceeds the length, substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String decodeKey(String allAdKey,int keyNum){
		byte[] decode=Base64.decode(allAdKey,0);    
	      String tempAdKey=new String(decode);
	      String tempAdKey2=tempAdKey.replaceAll("_", "");
	      String allAdKey2=tempAdKey2.replaceAll(" ", "");
	      int base;
	      base=allAdKey2.length()/2;
	      String adKey=allAdKey2.substring(base,base+keyNum);
	      
	      return adKey;
	}
	
	/**
	 * Edits each entry of the "data" array in place and returns the same parsed object, so callers
	 * get the decrypted document with its entries reshaped.
	 */
	private static JSONObject normalizeAds(String ads)
			throws JSONException {
		JSONObject data = new JSONObject(ads);
		// The top-level theme is copied into every entry, but only when it is non-empty.
		String theme = "";
		if (data.has("theme")) {
			theme = data.getString("theme");
		}

		// A missing "data" array throws JSONException, so no entries are returned.
		JSONArray ds = data.getJSONArray("data");
		for (int i = 0; i < ds.length(); i++) {
			JSONObject d = ds.getJSONObject(i);

			// The entry is already in the nested form; missing "ad", "mon" or "imp" levels are
			// created empty so the trackers below can still be attached.
			if (d.has("ad") || d.has("gp")) {
				JSONObject adJson;
				if (!d.has("ad")) {
					adJson = new JSONObject();
				} else {
					adJson = d.getJSONObject("ad");
				}
				JSONObject monJson;
				if (!adJson.has("mon")) {
					monJson = new JSONObject();
				} else {
					monJson = adJson.getJSONObject("mon");
				}
				JSONArray impJson;
				if (!monJson.has("imp"))
					impJson = new JSONArray();
				else
					impJson = monJson.getJSONArray("imp");
				
				// In this branch the entry's own impression URL goes before the fixed tracker; the
				// flat-entry branch adds them in the reverse order.
				if (d.has("impressiontrackurl")) {
					impJson.put(d.getString("impressiontrackurl"));
				}

				// The {#name#} tokens are left unfilled here.
				impJson.put("http://track.sdkvendor.example/trc/sdk/x.gif?"
								+ "ver=M1_07&token={#token#}&agid={#agid#}&adid={#adid#}&sltkn={#sltkn#}&time={#time#}&uid={#uid#}"
								+ "&sdkv={#sdkv#}&cdata={#cdata#}&mid={#mid#}&loc={#loc#}&oid={#oid#}&cn={#cn#}&uidt={#uidt#}"
								+ "&oudid=&dist={#dist#}&cache={#cache#}&pid={#pid#}&pos={#pos#}&vcode={#vcode#}&addm=1");
				monJson.put("imp", impJson);

				// "cli" is preferred over "clk". Whichever array is found gets the click tracker
				// and is stored back under "cli", so an array read from "clk" then sits under both
				// keys.
				if (monJson.has("cli")) {
					impJson = monJson.getJSONArray("cli");
				} else if (monJson.has("clk")) {
					impJson = monJson.getJSONArray("clk");
				} else {
					impJson = new JSONArray();
				}

				impJson.put("http://track.sdkvendor.example/trc/sdk/x.gif?"
								+ "ver=M2_07&token={#token#}&event=2&agid={#agid#}&adid={#adid#}&sltkn={#sltkn#}&time={#time#}&uid={#uid#}"
								+ "&tag={#tag#}&sdkv={#sdkv#}&cdata={#cdata#}&mid={#mid#}&loc={#loc#}&oid={#oid#}&cn={#cn#}&uidt={#uidt#}"
								+ "&oudid=&dist={#dist#}&cache={#cache#}&pid={#pid#}&pos={#pos#}&vcode={#vcode#}&addm=1");
				monJson.put("cli", impJson);

				adJson.put("mon", monJson);

				d.put("ad", adJson);

				if (!TextUtils.isEmpty(theme)) {
					d.put("theme", theme);
				}
			} else {
				//将老数据进行整合
				JSONObject adJson = new JSONObject(); 
				// A flat entry must have adgroupid, action, adcreativeid, adwidth, adheight,
				// adtype, landingpage, downbtn and uid. If any is missing, a JSONException stops
				// the whole normalization, not just this entry.
				JSONObject propertyJson = new JSONObject();
				propertyJson.put("gid", d.getInt("adgroupid"));
				propertyJson.put("act", d.getInt("action"));
				// A missing "ext" object or a missing field inside it falls back to an empty
				// string.
				try {
					propertyJson.put("appid", d.getJSONObject("ext").getString("appid"));
				} catch (Exception e) {
					propertyJson.put("appid", "");
				}
				try {
					propertyJson.put("distype", d.getJSONObject("ext").getString("displaytype"));
				} catch (Exception e) {
					propertyJson.put("distype", "");
				}
                // These optional keys are copied as strings, and only when present.
                if (d.has("AppScheme"))
                    propertyJson.put("AppScheme", d.getString("AppScheme"));
                if (d.has("SkipLowVersion"))
                    propertyJson.put("SkipLowVersion", d.getString("SkipLowVersion"));
                if (d.has("OpenType"))
                    propertyJson.put("OpenType", d.getString("OpenType"));
                if (d.has("OpenUrl"))
                    propertyJson.put("OpenUrl", d.getString("OpenUrl"));

				adJson.put("cid", d.getInt("adcreativeid"));
				adJson.put("adwidth", d.getInt("adwidth"));
				adJson.put("adheight", d.getInt("adheight"));
				adJson.put("adtype", d.getString("adtype"));
				adJson.put("lpg", d.getString("landingpage"));
				
				JSONObject extJson = new JSONObject();
				extJson.put("banner", d.has("banner") ? d.getString("banner") : "");
				extJson.put("downbtn", d.getInt("downbtn"));
				extJson.put("uid", d.getString("uid"));
				extJson.put("pack", d.has("pack") ? d.getString("pack") : "");
				// A missing "iso" defaults to 1.
				extJson.put("iso", d.has("iso") ? d.getInt("iso") : 1);
				try {
					// A "cus" value that is not a JSON object makes getJSONObject throw, and the
					// catch stores an empty string instead.
					extJson.put("cus", d.has("cus") ? d.getJSONObject("cus") : "");	
				} catch (Exception e) {
					extJson.put("cus", "");
				}
				extJson.put("title",d.has("title")?d.getString("title"):"");
				// get keeps the stored value's original JSON type rather than converting it to a
				// string.
				extJson.put("tip",d.has("tip")?d.get("tip"):"");
				extJson.put("fontcolor",d.has("fontcolor")?d.get("fontcolor"):"");
				extJson.put("backgroudcolor",d.has("backgroudcolor")?d.get("backgroudcolor"):"");
				extJson.put("wildcardcolor",d.has("wildcardcolor")?d.get("wildcardcolor"):"");
				
				adJson.put("ext", extJson);

				JSONObject monJson;
				// Flat entries keep "mon" at the entry's top level, not inside an "ad" object as
				// in the nested branch.
				if (!d.has("mon")) {
					monJson = new JSONObject();
				} else {
					monJson = d.getJSONObject("mon");
				}
				JSONArray impJson;
				if (!monJson.has("imp"))
					impJson = new JSONArray();
				else
					impJson = monJson.getJSONArray("imp");

				impJson.put("http://track.sdkvendor.example/trc/sdk/x.gif?"
								+ "ver=M1_07&token={#token#}&agid={#agid#}&adid={#adid#}&sltkn={#sltkn#}&time={#time#}&uid={#uid#}"
								+ "&sdkv={#sdkv#}&cdata={#cdata#}&mid={#mid#}&loc={#loc#}&oid={#oid#}&cn={#cn#}&uidt={#uidt#}"
								+ "&oudid=&dist={#dist#}&cache={#cache#}&pid={#pid#}&pos={#pos#}&vcode={#vcode#}&addm=1");
				if (d.has("impressiontrackurl")) {
					impJson.put(d.getString("impressiontrackurl"));
				}
				monJson.put("imp", impJson);

				if (monJson.has("cli")) {
					impJson = monJson.getJSONArray("cli");
				} else if (monJson.has("clk")) {
					impJson = monJson.getJSONArray("clk");
				} else {
					impJson = new JSONArray();
				}

				impJson.put("http://track.sdkvendor.example/trc/sdk/x.gif?"
								+ "ver=M2_07&token={#token#}&event=2&agid={#agid#}&adid={#adid#}&sltkn={#sltkn#}&time={#time#}&uid={#uid#}"
								+ "&tag={#tag#}&sdkv={#sdkv#}&cdata={#cdata#}&mid={#mid#}&loc={#loc#}&oid={#oid#}&cn={#cn#}&uidt={#uidt#}"
								+ "&oudid=&dist={#dist#}&cache={#cache#}&pid={#pid#}&pos={#pos#}&vcode={#vcode#}&addm=1");
				monJson.put("cli", impJson);

				adJson.put("mon", monJson);

				d.put("ad", adJson);

				//组合成新格式--
				JSONObject camJson = new JSONObject();
				// A missing camid is stored as an empty string, not a number.
				camJson.put("camid", d.has("camid") ? d.getInt("camid") : "");
				if (d.has("watermark"))
					camJson.put("watermark", d.getBoolean("watermark"));
				d.put("cam", camJson);
                
				// With "ad" and "gp" now set, the entry matches the shape the first branch
				// expects, while its original flat keys stay in place.
				d.put("gp", propertyJson);
				
				if (!TextUtils.isEmpty(theme)) {
					d.put("theme", theme);
				}
			}
		}

		return data;
	}

	/**
	 * The class is non-static, so each instance is tied to an enclosing DefaultAdLoader;
	 * parseResponse creates one from its instance context.
	 */
	public final class NoDataException extends Exception {

		public NoDataException() {
			super("deDataNoMsg");
		}
	}
}
