/*
 * Sends one form-encoded POST per call to a per-project endpoint and parses the JSON reply. A
 * caller runs setup once, then for each call runs action, adds fields with set, runs request, and
 * reads success, the error fields and get. Parameters build up in postParams between action and
 * request, and request signs them with MD5 when a secret is set. Results live in public fields and
 * in responseJSON, which each request resets, so an instance handles one request at a time.
 */
package net.valsarex.onlinegame.util;

import android.content.Context;
import android.util.Log;

import com.debug.log.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ValsarexAPI {
	private static String TAG = "WSK:ValsarexAPI";
	private static String format = "json";
	/**
	 * Starts from DebugLog in the constructor but is public, so a caller can override it after
	 * construction.
	 */
	public boolean DEBUG = false;
	public String url = "";
	public String project = "";
	public String secret = "";
	public boolean success = false;
	public int error_code = 0;
	public String error_str = "";
	public String error_details = "";

	private HttpClient httpClient;
	/**
	 * Holds NameValuePair entries. Only action clears it, and request appends sig to it, so action
	 * must run before every request.
	 */
	List postParams;
	private JSONObject responseJSON;
	private String request_url;

	public ValsarexAPI(Context context) {
		DebugLog.init(context);
		DEBUG = DebugLog.isEnabled();
		if (DEBUG) Log.i(TAG,"Preparing Valsarex API...");
		httpClient = new DefaultHttpClient();
		postParams = new ArrayList(2);
		responseJSON = new JSONObject();
	}

	public void setup(String url, String project, String secret) {
		this.url = url;
		this.project = project;
		this.secret = secret;
		// Builds the endpoint as url, then project, then a slash, so "base" and "game" give
		// "basegame/". request posts here, so setup must run first.
		request_url = this.url + this.project + "/";
		if (DEBUG) Log.i(TAG,"URL: "+this.url);
		if (DEBUG) Log.i(TAG,"Project: "+this.project);
	}

	public void action(String action) {
		if (DEBUG) Log.d(TAG,"Action: "+action);
        postParams.clear();
		postParams.add(new BasicNameValuePair("action", action));
		postParams.add(new BasicNameValuePair("format", format));
	}

	public void set(String key, String value) {
		if (key != null) {
			// A null key drops the pair. A null value is sent as an empty string and enters the
			// signature as "key=".
			if (value == null) {
				value = "";
			}
			postParams.add(new BasicNameValuePair(key, value));
		}
	}

	public String get(String key) {
		// Returns "" both when there is no parsed reply and when the key is missing, so callers
		// can't tell an absent field from an empty one.
		return (responseJSON==null) ? "" : responseJSON.optString(key);
	}

	public void request() {
		if (DEBUG) Log.d(TAG,"API request");
		success = false;
		// A failed request must not report the previous response.
		responseJSON = null;
		error_code = 0;
		error_str = "";
		error_details = "";
		// With an empty secret the request goes out unsigned and without a sig field.
		if (!this.secret.equals("")) {
			// Signature: MD5 of project + sorted "name=value" pairs + secret
			List sig = new ArrayList();
			for (Iterator i = postParams.iterator(); i.hasNext();) {
				NameValuePair param = (NameValuePair)i.next();
				sig.add(param.getName() + "=" + param.getValue());
			}
			// Natural String order compares whole "name=value" strings, and '=' sorts before
			// letters, so "a=1" comes before "ab=1". With project "p", pairs action=buy and
			// format=json, and secret "s", the text hashed is "paction=buyformat=jsons".
			Collections.sort(sig);
			String sigTxt = project;
			for (Iterator i = sig.iterator(); i.hasNext();) {
				sigTxt = sigTxt + i.next();
			}
			sigTxt = sigTxt + secret;
			sigTxt = md5Encrypt(sigTxt);

			// Added after hashing, so sig is never part of its own input.
			postParams.add(new BasicNameValuePair("sig", sigTxt));
		}
        
		HttpPost httpPost = new HttpPost(request_url);
		try {
		    httpPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
		    HttpResponse response = httpClient.execute(httpPost);
		    // Any status other than 200 returns at once. success stays false, the error fields
		    // stay cleared, and the error check below is skipped.
		    if (response.getStatusLine().getStatusCode() != 200) {
		    	return;
		    }
		    String rText = "";
			HttpEntity httpEntity = response.getEntity();
			InputStream inputStream = (httpEntity == null) ? null : httpEntity.getContent();
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

			int c = 0;
			if (inputStream != null) {
				try {
					// Reads the body one byte at a time, then decodes it with the platform default
					// charset.
					while((c = inputStream.read()) != -1) {
						byteArrayOutputStream.write(c);
					}
					rText = new String(byteArrayOutputStream.toByteArray());
				} finally {
					inputStream.close();
				}
			}
			byteArrayOutputStream.close();
			// A 200 reply with an empty body counts as success with no data, because responseJSON
			// stays null and get returns "".
			success = true;
			responseJSON = null;
			if (!rText.equals("")) {
				try {
					responseJSON = new JSONObject(rText);
				} catch (JSONException e) {
					if (DEBUG) Log.e(TAG,"**** Exception: Can't parse response in JSON format!");
					responseJSON = null;
					success = false;
				}
			}
		} catch(Exception ex) {
			if (DEBUG) Log.e(TAG,"**** Exception while sending API request!");
			if (DEBUG) Log.e(TAG,"**** Exception info: "+ex.toString());
			success = false;
		}

		// Reached after a parsed reply or a caught exception. With no reply, get returns "" and
		// the else branch runs.
		String err_s = get("error_code");
		// An error code of "12" sets error_code to 12. A non-numeric code such as "x" leaves
		// error_code at 0, but success is still set to false.
		if (!err_s.equals("0") && !err_s.equals("")) {
			try {
				error_code = Integer.parseInt(err_s, 10);
			} catch (Exception e) {
				error_code = 0;
			}
			error_str = get("error_str");
			error_details = get("error_detail");
			if (DEBUG) Log.e(TAG,"**** API error: "+err_s+" = "+error_str+" ("+error_details+")");
			success = false;
		} else {
			error_code = 0;
			error_str = "";
			error_details = "";
		}
		if (DEBUG) Log.d(TAG,"Request finished. Success: "+success);
	}

	/**
	 * Hashes the default-charset bytes of text and returns 32 lowercase hex characters, or "" if
	 * MD5 is unavailable.
	 */
	public static String md5Encrypt(String text) {
		String hashword = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			if (digest != null) {
				digest.update(text.getBytes());
			}
			byte digestBytes[] = digest.digest();
			hashword = bytesToHex(digestBytes);
		} catch (NoSuchAlgorithmException ex) {
		}
		return (hashword);
	}

	/**
	 * Masks each byte to 0..255 and pads it to two digits, so 0x0A gives "0a" and -1 gives "ff".
	 * null input returns null.
	 */
	public static String bytesToHex(byte buff[]) {
		if (buff == null) {
			return null;
		} else {
			String hex = "";
			int length = buff.length;
			for (int ii = 0; ii < length; ii++) {
				if ((buff[ii] & 0xff) < 0x10) {
					hex = hex + "0" + (Integer.toHexString(buff[ii] & 0xff));
				} else {
					hex = hex + (Integer.toHexString(buff[ii] & 0xff));
				}
			}
			return (hex);
		}
	}

}
