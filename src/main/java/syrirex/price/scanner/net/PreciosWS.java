package syrirex.price.scanner.net;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.pelneren.webservice.WSParameter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import syrirex.price.scanner.util.Constants;

/**
 * Price search over GET, plus invalid-link reports and favourites sent as POST.
 */
public class PreciosWS extends WebServiceConnector{
	/* Directorio o subdirectorio donde se alojan los servicios */
	private final static String PATH_PRECIOS="appsearch.php";
	
	/* Parametros para la consulta de busqueda */
	private final static String NAME="name";
	private final static String EAN="ean";
	private final static String GEO="geo";
	private final static String LATITUD="lat";
	private final static String LONGITUD="long";
	private final static String NUM_RESULTS="total_resultados";
	private final static String INIT="init_resultados";
	
	//Url erroneo para el reporte
	private final static String TIPO_PRECIO_ERRONEO="?tipo=report_enlace_invalido";
	private final static String URL="feed_url=";
	private final static String FAV="fav=1";
	
	public PreciosWS(Context cont) {
		super(cont);
	}
	private static PreciosWS instance = null;
	public static PreciosWS getInstance(Context ctx){
		if(instance == null)
			instance = new PreciosWS(ctx);
		
		return instance;
	}

	/**
	 * Construye la url de la peticion
	 */
	private String createURL(){ 
		String url;
		url = URL_SYRIREX+PATH_PRECIOS;
		return url;
	}
	
	
	
	/**
	 * 
	 * @param ean C&oacute;igo de barras
	 * @param name Cadena de texto con el nombre del producto
	 * @param idDevice Cadena de texto con el identificador del dispositivo
	 * @param posInicio N&uacute;mero entero de la posici&oacute;n de inicio de los precios (-1)
	 * no pone dicho parametro
	 * @param numResults N&uacute;mero de resultados que queremos devolver (-1)
	 * no pone dicho parametro
	 * @param loc Localizaci&oacute;n del dispositivo
	 * null no pone dicho parametro
	 * @param geo Boolean para pedir loc
	 * @param idParse Cadena de texto con el identificador de parse
	 */
	public String getPrecios(String ean,String name,String idDevice,int posInicio,int numResults,Location loc,boolean geo,String idParse){
		String url = createURL();
		String response = "";
		try {
			String nameURL = name;
	    	String eanURL = ean;
	    	String idDeviceURL = idDevice;
	    	String idParseURL = idParse;
	    	String lat = "";
			String lon = "";
	    	
			if ( name != null)  nameURL = URLEncoder.encode(name, "UTF-8");
			if ( ean != null)  eanURL = URLEncoder.encode(ean, "UTF-8");
			if ( idDevice != null)  idDeviceURL = URLEncoder.encode(idDevice, "UTF-8");
			if ( idParse != null)  idParseURL = URLEncoder.encode(idParse, "UTF-8");
			if ( loc != null)  {
				lat = URLEncoder.encode(String.valueOf(loc.getLatitude()), "UTF-8");
				lon = URLEncoder.encode(String.valueOf(loc.getLongitude()), "UTF-8");
			}

			WSParameter params = new WSParameter();
			// These are the inherited keys without "=".
			params.setValues(IDENTIFICADOR,idDeviceURL);
			params.setValues(ID_PARSE,idParseURL);
			// A non-empty ean takes precedence, and the name is sent only when there is no ean.
			if ( ean != null && ean.length() > 0) params.setValues(EAN,eanURL);
			else params.setValues(NAME,nameURL);
			// Any negative value omits the field; 0 is still sent.
			if ( numResults > -1) params.setValues(NUM_RESULTS,String.valueOf(numResults));
			if ( posInicio > -1) params.setValues(INIT,String.valueOf(posInicio));
			// The geo flag is independent of loc, so it can be sent without coordinates.
			if( geo )params.setValues(GEO,"1");
			if ( loc != null)  {
				params.setValues(LATITUD,lat);
				params.setValues(LONGITUD,lon);
			}
			
			// getResponseGet retries only NETWORK_ERROR, and only for half the timeout. This one
			// extra call also covers TIMEOUT_ERROR.
			response = getResponseGet(url,params);
			if (response.equals(TIMEOUT_ERROR) || response.equals(NETWORK_ERROR)) {
				response = getResponseGet(url,params);
			}
			
			if (response.length() == 0) response = NETWORK_ERROR;
		} catch (UnsupportedEncodingException e) {
			// This is the only path that returns an empty string to the caller.
			response = "";			
		}

		return response;
	}
	
	/**
	 * Construye la url de la peticion
	 */
	private String createURLPrecioErroneo(String urlErroneo){ 
		String url;
		// TIPO_PRECIO_ERRONEO already starts the query with "?". Uri.encode escapes "/", "?", "="
		// and "&", so "a.com/x?p=1&q=2" becomes "a.com%2Fx%3Fp%3D1%26q%3D2" and stays a single
		// value.
		url = URL_SYRIREX+PATH_PRECIOS+TIPO_PRECIO_ERRONEO+"&"+URL+Uri.encode(urlErroneo);
		return url;
	}
	
	public String setPreciosErroneo(String urlErroneo){
		String url = createURLPrecioErroneo(urlErroneo);
		String response = getResponsePost(url);
		// An empty body is reported as NETWORK_ERROR so callers check one failure marker.
		if (response.length() == 0) response = NETWORK_ERROR;
		return response;
	}
	
	/**
	 * Construye la url de la peticion
	 */
	private String createURLFav(String urlFav,String idDevice, String name,String idParse){ 
		String url = "";
		try {
			String nameURL = name;
			
			if ( name != null)  nameURL = URLEncoder.encode(name, "UTF-8");
			if (  urlFav != null)  urlFav = URLEncoder.encode(urlFav, "UTF-8");
			if ( idDevice != null)  idDevice = URLEncoder.encode(idDevice, "UTF-8");
			if ( idParse != null)  idParse = URLEncoder.encode(idParse, "UTF-8");
			
			url = URL_SYRIREX+PATH_PRECIOS+TIPO_PRECIO_ERRONEO+PARAMS_CONECTOR+
					IDENTIFICADOR+"="+idDevice+PARAMS_CONECTOR+
					NAME+"="+nameURL+PARAMS_CONECTOR+ID_PARSE+"="+idParse+"&"+URL+urlFav+"&"+FAV;

		}catch (UnsupportedEncodingException e) {}
		
		return url;
	}
	
	/**
	 * Añadir una nueva url favorita
	 */
	public String setFav(String urlFav,String name){
		// The ids are read here rather than passed by the caller.
		String idDevice = Constants.getDeviceId(ctx);
		String idParse = Constants.getParseInstalationId();
		String url = createURLFav(urlFav,idDevice,name,idParse);
		String response = "";
		// With an empty URL no request is made and "" is returned, which callers must tell apart
		// from NETWORK_ERROR.
		if ( url.length() > 0){
			response = getResponsePost(url);
			if (response.length() == 0) response = NETWORK_ERROR;
		}
		
		return response;
	}
}
