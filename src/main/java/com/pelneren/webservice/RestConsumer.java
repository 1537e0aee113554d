/*
 * Wraps one HTTP request that is built at construction and sent by the consume methods. It is a
 * form-encoded or JSON POST, or a GET with the parameters appended to the URL. consume and
 * consumeTimeOut send the POST, and consumeGet and consumeGetTimeout send the GET, so the caller
 * must pick the method that matches how the object was built. Each call makes a new client. Errors
 * are printed and give an empty string, except connection timeouts in the timeout variants.
 */
package com.pelneren.webservice;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RestConsumer {

	private HttpPost post;
	private HttpGet get;
	
	public RestConsumer(String url, WSParameter params, boolean isGet) {
		try {
			// Without parameters a POST is always built, and with isGet also a GET for consumeGet.
			if(params==null || params.size()==0) {
				post = new HttpPost(url);
				if(isGet) get = new HttpGet(url);
			} else {
				if(isGet) buildGetEntity(url, params);
				else buildPostEntity(url,params);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Always sends the JSON object as the UTF-8 body of a POST; no GET is built.
	 */
	public RestConsumer(String url, JSONObject params){
		 try {
				buildPostEntity(url, params);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	}
	
	public String consume(){
		DefaultHttpClient httpClient = new DefaultHttpClient();
		String respStr="";
		try {
			HttpResponse resp = httpClient.execute(post);
			respStr=EntityUtils.toString(resp.getEntity());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return respStr;
	}
	
	public String consumeTimeOut(int timeout)  throws ConnectTimeoutException{
		BasicHttpParams basicParams = new BasicHttpParams();
		// The timeout is in seconds: connecting may take that long, and each wait for data may
		// take twice that, so 5 gives 5000 ms and 10000 ms.
		HttpConnectionParams.setConnectionTimeout(basicParams, timeout * 1000);
		HttpConnectionParams.setSoTimeout(basicParams, timeout * 1000 * 2);

		HttpClient httpClient = new DefaultHttpClient(basicParams);
		String respStr="";
		try {
			HttpResponse resp = httpClient.execute(post);
			respStr=EntityUtils.toString(resp.getEntity());
		} catch (ConnectTimeoutException e) {
			throw e;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return respStr;
	}
	
	
	/**
	 * Sends the GET request, which is set only when isGet was true.
	 */
	public String consumeGet(){
		DefaultHttpClient httpClient = new DefaultHttpClient();
		String respStr="";
		try {
			HttpResponse resp = httpClient.execute(get);
			respStr=EntityUtils.toString(resp.getEntity());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return respStr;
	}
	
	public String consumeGetTimeout(int timeout)  throws ConnectTimeoutException {

		BasicHttpParams basicParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(basicParams, timeout * 1000);
		HttpConnectionParams.setSoTimeout(basicParams, timeout * 1000 * 2);
		
		HttpClient httpClient = new DefaultHttpClient(basicParams);
		String respStr="";
		try {
			HttpResponse resp = httpClient.execute(get);
			respStr=EntityUtils.toString(resp.getEntity());
		} catch (ConnectTimeoutException e) {
			throw e;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return respStr;
	}
	
	private void buildGetEntity(String url, WSParameter params) {
		// Keys and values are joined without URL encoding.
		String get = params.getGet(url);
		System.out.println("*****************"+get);
		this.get = new HttpGet(get);
		this.get.addHeader("content-type", "application/json; charset=utf-8");
	}
	
	private void buildPostEntity(String url, WSParameter params) throws UnsupportedEncodingException {
		this.post = new HttpPost(url);
		// The entity holds every pair added to params, form-encoded.
		post.setEntity(params.getPost());
		this.post.addHeader("content-type", "application/x-www-form-urlencoded");
	}
	
	private void buildPostEntity(String url, JSONObject params) throws UnsupportedEncodingException {
		this.post = new HttpPost(url);
		String json = params.toString();
		// The UTF-8 argument sets the byte encoding of the body; the header below declares its
		// type.
		StringEntity se = new StringEntity(json, "UTF-8");
		this.post.setEntity(se);
		this.post.addHeader("content-type", "application/json; charset=utf-8");
	}
	
}
