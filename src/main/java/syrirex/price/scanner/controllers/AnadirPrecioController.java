/*
 * Sends a new price report through AnadirPrecioWS, adding the device id and install id from
 * Constants, and turns the JSON reply into a product address for the caller.
 */
package syrirex.price.scanner.controllers;

import android.content.Context;
import android.location.Location;

import syrirex.price.scanner.net.AnadirPrecioWS;
import syrirex.price.scanner.util.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class AnadirPrecioController {
    
    private static final String NAME = "name";
    private static final String URL = "producturl";

    public static String anadirPrecio(Context ctx,String ean,String product,String store,String price,Location myLoc, String address){
    	
    	String response = AnadirPrecioWS.getInstance(ctx)
    			.anadirPrecio(ean,product,store,Constants.getDeviceId(ctx),price,myLoc,address, Constants.getParseInstalationId());
    	
    	String link = parseResponse(response);
    	
    	return link;
    }

	/**
	 * Returns the default address unless the reply holds an object under key "1" whose name equals
	 * "url" (case ignored) and which has producturl; a malformed reply returns the JSONException
	 * message instead.
	 */
	private static String parseResponse(String jsonString) {
		
		String name = "";
		String url = "http://www.shopscan.example/";
		try {
			JSONObject resp = new JSONObject(jsonString);
			if (resp != null){
				if (resp.isNull("1")){					
				}else{
					resp = resp.getJSONObject("1");
					if (resp.has(NAME)){name = resp.getString(NAME);}
					if (name.equalsIgnoreCase("url")){
						if (resp.has(URL)){url = resp.getString(URL);}
					}
				}
			}
	    } catch (JSONException e) {
	      url = e.getMessage();
	    }
	    return url;
		
	}
}
