/*
 * Fetches the app's configuration variables with a GET to a fixed settings URL, tagged with device
 * and parse identifiers. The inherited getResponseGet adds device and locale parameters and
 * retries while the network is down. An empty reply becomes NETWORK_ERROR.
 */
package syrirex.price.scanner.net;

import android.content.Context;

import com.pelneren.webservice.WSParameter;

import syrirex.price.scanner.util.Constants;

public class SettingsWS extends WebServiceConnector {
	public SettingsWS(Context cont) {
		super(cont);
	}
	
	private static SettingsWS instance = null;
	
	public static SettingsWS getInstance(Context ctx){
		if(instance == null)
			instance = new SettingsWS(ctx);
		
		return instance;
	}
	
	
	protected final static String URL_SYRIREX_SETTINGS = "https://www.tiendas-demo.example/app/vars.php";
	
	

	/**
	 * Pedir las variables de configuracion.
	 */
	public String getParams(){
		String url = URL_SYRIREX_SETTINGS;
		WSParameter params = new WSParameter();
		String idDevice = Constants.getDeviceId(ctx);
		String idParse = Constants.getParseInstalationId();
		String response;
		params.setValues(IDENTIFICADOR,idDevice);
		params.setValues(ID_PARSE,idParse);
		response = getResponseGet(url,params);
		if (response.length() == 0) response = NETWORK_ERROR;
		return response;
		
	}
}
