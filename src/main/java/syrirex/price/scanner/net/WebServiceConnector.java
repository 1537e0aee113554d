package syrirex.price.scanner.net;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.pelneren.webservice.RestConsumer;
import com.pelneren.webservice.WSParameter;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import syrirex.price.scanner.R;
import syrirex.price.scanner.controllers.SettingsController;
import syrirex.price.scanner.util.Constants;
import syrirex.price.scanner.util.Utils;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Shared constants, timeout and GET/POST helpers. Each helper adds device, version, referrer and
 * locale fields to every request.
 */
public class WebServiceConnector {
	/* Nombre del Servidor */
	protected final static String URL_SYRIREX = "https://www.tiendas-demo.example/loaders/";
	protected static final String IDENTIFICADOR = "identificador";
	protected static final String ID_PARSE = "id_parse";
	private static final String IDIOMA = "lang_id_app";
	private static final String LOCALE_DISPOSITIVO = "id_locale_dispositivo";
	private static final String PAIS_DISPOSITIVO = "pais_dispositivo";
	private static final String IDIOMA_DISPOSITIVO = "idioma_dispositivo";
	private static final String REFERRER = "referrer";
	public static final String PARAMS_SEPARATOR = "?";
	public static final String PARAMS_CONECTOR = "&";
	public static final String DISPOSITIVO = "dispositivo";
	public static final String DISPOSITIVO_ANDROID = "android";
	public static final String MODEL = "model";
	public static final String SO_VERSION = "SO";
	public static final String VERSION = "version";
	/**
	 * Returned in place of a body; callers detect failure by comparing with these exact strings.
	 */
	public static final String TIMEOUT_ERROR = "TIMEOUT_ERROR";
	public static final String NETWORK_ERROR = "NETWORK_ERROR";
	/** timeOut para las peticiones de Internet establecido desde las settings **/
	private int timeOut;
	protected Context ctx;

	public WebServiceConnector(Context cont) {
		ctx = cont;
		//Descargamos el timeout si ha sido cambiado; si no, se usan 50 seg.
		String timeOutTxt = SettingsController.obtenerSetting("json_timeout");
		int timeOut = 50;
		if (timeOutTxt != null && timeOutTxt.length() > 0){
			timeOut = Integer.parseInt(timeOutTxt);
		}
		this.timeOut = timeOut;
	}
	/** restClient en configurado para las peticiones de Internet **/
	protected RestConsumer restConsumer;
	
	/** 
	 * URL para listar las últimas búsquedas 
	 */
	public static String getBusquedasAnterioresURL(Context contxt){
		// Ends with "?" so getUrlExtended starts its first field without "&".
		String urlBusAnts = "https://www.tiendas-demo.example/app/app_search_ultimas.php?";
		String idioma = contxt.getString(R.string.idioma_app);
		String searchs = getUrlExtended(urlBusAnts,idioma,contxt);
		return searchs;
	}
	
	/** 
	 * Método para añadir parámetros comunes a la app a las URLs que ya traen alguno 
	 */
	public static String addParams(String url,Context contxt){
		String idioma = contxt.getString(R.string.idioma_app);
		try {
			url += "&dispositivo=android";
			url += "&model=" + URLEncoder.encode(Utils.getDeviceName(), "UTF-8");
			url += "&SO=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
			url += "&version=" + URLEncoder.encode(String.valueOf(contxt.getPackageManager().getPackageInfo(contxt.getPackageName(), 0).versionCode), "UTF-8");
		} catch (Exception e) {	}   
		      
		String referrer = Utils.readSharedPreferences(contxt,"syrirex.price.scanner.referrer");
		url += "&referrer=" + Uri.encode(referrer);
		url += "&lang_id_app=" + idioma;
		String localeDispositivo = Locale.getDefault().toString();
		url += "&id_locale_dispositivo=" + localeDispositivo;
		// For locale es_ES this gives id_locale_dispositivo=es_ES, pais_dispositivo=ESP and
		// idioma_dispositivo=es.
		String paisDispositivo = Locale.getDefault().getISO3Country();
		url += "&pais_dispositivo=" + paisDispositivo;
		String idiomaDispositivo = Locale.getDefault().getLanguage();
		url += "&idioma_dispositivo=" + idiomaDispositivo;
		
		return url;
	}
	
	/**
	 * Realiza una petición de Internet con HttpPost, dando el resultado para que no sea null
	 * en algunas circunstancias poder controlarlas como errores.
	 * @return NETWORK_ERROR si no hay conexión, TIMEOUT_ERROR si se agota el tiempo, o la respuesta del servidor.
	 */
	protected String getResponsePost(String url){
		// Single attempt, no retry. Without a connection no request is made.
		String response;
		if (Utils.getNetStateOK(ctx)) {
			url = addParams(url, ctx);
			restConsumer = new RestConsumer(url, null, false);
			// Preset so that a ConnectTimeoutException leaves TIMEOUT_ERROR as the result.
			response=TIMEOUT_ERROR;
			try {
				response = restConsumer.consumeTimeOut(timeOut);
			} catch (ConnectTimeoutException e) {} //TIMEOUT
		} else {
			response = NETWORK_ERROR;
		}
		return response;
	}
	
	/** Parametros extendidos **/
	public static String getUrlExtended(String url, String idioma, Context contxt) {
		String idDevice = Constants.getDeviceId(contxt);
		String idParse = Constants.getParseInstalationId();
		
		String conectorPrimero = "&";
		
		// Avoids "?&" when the caller's url already ends with the separator.
		if (url.endsWith("?")) conectorPrimero = "";

		try {
			url = url + conectorPrimero + IDENTIFICADOR+"=" + URLEncoder.encode(idDevice, "UTF-8");
			url = url + PARAMS_CONECTOR + ID_PARSE+"=" + URLEncoder.encode(idParse, "UTF-8");
			url = url + PARAMS_CONECTOR + DISPOSITIVO+"="+ WebServiceConnector.DISPOSITIVO_ANDROID;
			url = url + PARAMS_CONECTOR + MODEL+"=" + URLEncoder.encode(Utils.getDeviceName(), "UTF-8");
			url = url + PARAMS_CONECTOR + SO_VERSION+"=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
			url = url + PARAMS_CONECTOR + VERSION+"=" + URLEncoder.encode(String.valueOf(contxt.getPackageManager().getPackageInfo(contxt.getPackageName(), 0).versionCode), "UTF-8");
		} catch (Exception e) {	}   
		      
		String referrer = Utils.readSharedPreferences(contxt,"syrirex.price.scanner.referrer");
		url = url + PARAMS_CONECTOR + REFERRER + "=" + Uri.encode(referrer);
		url = url + PARAMS_CONECTOR + IDIOMA + "=" + idioma;
		String localeDispositivo = Locale.getDefault().toString();
		url = url + PARAMS_CONECTOR + LOCALE_DISPOSITIVO + "=" + localeDispositivo;
		String paisDispositivo = Locale.getDefault().getISO3Country();
		url = url + PARAMS_CONECTOR + PAIS_DISPOSITIVO + "=" + paisDispositivo;
		String idiomaDispositivo = Locale.getDefault().getLanguage();
		url = url + PARAMS_CONECTOR + IDIOMA_DISPOSITIVO + "=" + idiomaDispositivo;
		return url;
	}
	
	/**
	 * Realiza una petición de Internet con HttpGet, dando el resultado para que no sea null
	 * en algunas circunstancias poder controlarlas como errores. 
	 * @param params Parametros de la peticion GET 
	 * @return NETWORK_ERROR si no hay conexión, TIMEOUT_ERROR si se agota el tiempo, o la respuesta del servidor.
	 */
	protected String getResponseGet(String url,WSParameter params){
		String response = NETWORK_ERROR;
		boolean mandarEl = true;
		long setTime = new Date().getTime();
		// Integer division: timeOut 50 gives a 25 s limit, and 7 gives 3 s.
		long endTime = setTime + ((timeOut/2)*1000);
		while (response.equals(NETWORK_ERROR) && mandarEl ) {
			if (Utils.getNetStateOK(ctx)) {
				try {
					params.setValues(DISPOSITIVO,WebServiceConnector.DISPOSITIVO_ANDROID);
					params.setValues(MODEL,URLEncoder.encode(Utils.getDeviceName(), "UTF-8"));
					params.setValues(SO_VERSION,URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"));
					params.setValues(VERSION,URLEncoder.encode(String.valueOf(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode), "UTF-8"));
					
				} catch (Exception e) { }   
					      
				String referrer = Utils.readSharedPreferences(ctx,"syrirex.price.scanner.referrer");
				params.setValues(REFERRER,Uri.encode(referrer));
				String idioma = ctx.getString(R.string.idioma_app);
				params.setValues(IDIOMA,idioma);
				String localeDispositivo = Locale.getDefault().toString();
				params.setValues(LOCALE_DISPOSITIVO,localeDispositivo);
				String paisDispositivo = Locale.getDefault().getISO3Country();
				params.setValues(PAIS_DISPOSITIVO,paisDispositivo);
				String idiomaDispositivo = Locale.getDefault().getLanguage();
				params.setValues(IDIOMA_DISPOSITIVO,idiomaDispositivo);		
				
				restConsumer = new RestConsumer(url,params,true);
				try {
					response = restConsumer.consumeGetTimeout(timeOut);
					// An empty body is treated like lack of network so it is retried.
					if (response.length() == 0) response = NETWORK_ERROR;
				} catch (ConnectTimeoutException e) {
					response = TIMEOUT_ERROR;
				}
			} else {
				response = NETWORK_ERROR;
			}
			
			if (response.equals(NETWORK_ERROR)) {
				// Blocks the calling thread. The limit is checked only after sleeping, so at least
				// one attempt always runs and the last may start after the limit.
				SystemClock.sleep(5 * 1000);
				// Se deja de reintentar cuando se supera el tiempo límite.
				setTime = new Date().getTime();
				if( endTime < setTime)
					mandarEl=false;
			}						
		}
		return response;
	}
}
