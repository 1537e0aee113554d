/*
 * Ordered set of request parameters kept in three parallel lists, so index i of keys, values and
 * pairs always refers to the same entry. RestConsumer turns it into a form body via getPost or a
 * query string via getGet. Duplicate keys are kept.
 */
package com.pelneren.webservice;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class WSParameter {

	private ArrayList<String> keys;
	private ArrayList<String> values;
	private List<BasicNameValuePair> pairs;
	
	public WSParameter() {
		keys = new ArrayList<String>();
		values = new ArrayList<String>();
		pairs = new ArrayList<BasicNameValuePair>();
	}
	
	public void setValues(String key, String value) {
		keys.add(key);
		values.add(value);
		pairs.add(new BasicNameValuePair(key,value));
	}
	
	public String getKeyAtIndex(int index) throws WSParameterException {
		// Only the upper bound is checked; a negative index reaches ArrayList.get, which throws
		// IndexOutOfBoundsException.
		if(index>=keys.size()) {
			throw new WSParameterException("índice no existente");
		}
		return keys.get(index);
	}
	
	public String getValueAtIndex(int index) throws WSParameterException {
		if(index>=values.size()) {
			throw new WSParameterException("índice no existente");
		}
		return values.get(index);
	}
	
	public int size() {
		return values.size();
	}
	
	public UrlEncodedFormEntity getPost() throws UnsupportedEncodingException {
		return new UrlEncodedFormEntity(pairs);
	}
	
	public String getGet(String url){
		//demo.php?var=10&vr2=30
		String result = url+"?";
		for(int i=0; i<keys.size(); i++) {
			result+=keys.get(i)+"="+values.get(i);
			if(i!=keys.size()-1) {
				result+="&";
			}
			 
		}
		return result;
	}
	
	public void clear(){
		keys.clear();
		pairs.clear();
		values.clear();
	}
}
