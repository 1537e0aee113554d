/*
 * Reads typed values from one JSON object, either given directly or parsed from text. Every lookup
 * failure becomes a default instead of an exception: an empty string, 0, false or null.
 */
package com.pelneren.webservice;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSRequest {

	private JSONObject obj;
	
	public WSRequest(JSONObject obj) {
		this.obj = obj;
	}
	
	/**
	 * A reply containing "Errant", or invalid JSON, leaves obj null, and then each getter returns
	 * its default.
	 */
	public WSRequest(String string) {
		this.obj = getJSON(string);
	}
	
	public String getString(String key) {
		String value;
		try {
			value = obj.getString(key);
			if(value==null) value = "";
		} catch (Exception e) {
			e.printStackTrace();
			value = "";
		}
		return value;
	}
	
	public int getInt(String key) {
		int value = 0;
		try {
			// The value is read as text, so both 7 and "7" give 7; anything that is not an integer
			// gives 0.
			String valueTmp = obj.getString(key);
			value = Integer.valueOf(valueTmp);
		} catch (Exception e) {
			
		}
		return value;
	}
	
	public boolean getBoolean(String key) {
		boolean result = false;
		String value;
		try {
			value = obj.getString(key);
		
			if(value==null) return false;
		} catch (Exception e) {
			return result;
		}
		
		// Only the text "1" counts as true; a JSON true reads as "true" and gives false.
		if(value.equalsIgnoreCase("1")) result = true;
		return result;
	}
	
	public JSONArray getJSONArray(String key) {
		JSONArray arr=null;
		try {
			arr = obj.getJSONArray(key);
		} catch (Exception e) {
		}
		return arr;
	}
	
	public JSONObject getJSONObject(String key) {
		JSONObject json=null;
		try {
			json = obj.getJSONObject(key);
		} catch (Exception e) {
		}
		return json;
	}
	
	
	public String [] getArray( String key) {
		String arr;
		try {
			arr = obj.getString(key);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		// Splits the value's text on commas and strips brackets and quotes, so ["a","b"] gives
		// {"a", "b"}; a comma inside an item also splits it.
		String[] ss = arr.split(",");
		
		for(int i=0; i<ss.length; i++) {
			String value = ss[i].replace("[", "").replace("\"", "").replace("]", "");
			ss[i] = value;
		}
		return ss;
	}
	
	/**
	 * Reads "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; null when the key is missing or unreadable.
	 */
	public Date getDate(String string) {
		try {
			String value = obj.getString(string);
			// Values longer than 10 characters are parsed with the time pattern, and shorter ones
			// as a date only.
			String format = value.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
			return new SimpleDateFormat(format, Locale.US).parse(value);
		} catch (Exception e) {
			return null;
		}
	}
	
	public JSONObject getJSON(String json){
		print("JSON "+json);
		JSONObject jsonObject = null;
		if(json.contains("Errant")){
			print("Error capturado");
			jsonObject = null;
		}else{
		try {
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		}
		return jsonObject;
	}
	
	private void print(String msg) {
		Log.i(getClass().getSimpleName(), msg);
	}
	
}
