/*
 * Sends a new product price to the server as one POST request whose query string carries name,
 * dealer, price, device identifier and parse id, plus coordinates, barcode and address when
 * present. anadirPrecio builds the URL with createURL and hands it to the inherited
 * getResponsePost, which appends device and app parameters and returns the server reply or an
 * error marker. One shared instance is kept in a static field and created lazily from the first
 * Context passed.
 */
package syrirex.price.scanner.net;

import android.content.Context;
import android.location.Location;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AnadirPrecioWS extends WebServiceConnector{
	/* Directorio o subdirectorio donde se alojan los servicios */
	private final static String PATH_ANADIR="appsearch.php?";
	
	/* Parametros para la consulta de busqueda */
	private final static String NAME="name=";
	private final static String EAN="ean=";
	private final static String DEALER="dealer=";
	private final static String IDENTIFICADOR="identificador=";
	private final static String ID_PARSE="id_parse=";
	private final static String PRICE="price=";
	private final static String LATITUD="lat=";
	private final static String LONGITUD="long=";
	private final static String DIRECCION="adress=";
	
	public AnadirPrecioWS(Context cont) {
		super(cont);
	}
	
	private static AnadirPrecioWS instance = null;
	
	/**
	 * Once the instance exists, later calls return it and ignore the ctx they pass.
	 */
	public static AnadirPrecioWS getInstance(Context ctx){
		if(instance == null)
			instance = new AnadirPrecioWS(ctx);
		
		return instance;
	}

	/**
	 * Construye la url de la peticion para anadir precio
	 */
	private String createURL(String name,String ean,String tienda,String idDevice,String precio,Location loc,String direccion,String idParse){ 
		String url;
		try {
			String nameURL = name;
			String eanURL = ean;
			String tiendaURL = tienda;
			String idDeviceURL = idDevice;
			String precioURL = precio;
			String lat = "";
			String lon = "";
			String direccionURL = direccion;
			String idParseURL = idParse;
			
			// A null argument skips encoding, and string concatenation below then writes it as the
			// text null.
			if ( name != null)  nameURL = URLEncoder.encode(name, "UTF-8");
			if ( ean != null)  eanURL = URLEncoder.encode(ean, "UTF-8");
			if ( tienda != null)  tiendaURL = URLEncoder.encode(tienda, "UTF-8");
			if ( idDevice != null)  idDeviceURL = URLEncoder.encode(idDevice, "UTF-8");
			if ( precio != null)  precioURL = URLEncoder.encode(precio, "UTF-8");
			if ( direccion != null)  direccionURL = URLEncoder.encode(direccion, "UTF-8");
			if ( idParse != null)  idParseURL = URLEncoder.encode(idParse, "UTF-8");
			if ( loc != null)  {
				lat = URLEncoder.encode(String.valueOf(loc.getLatitude()), "UTF-8");
				lon = URLEncoder.encode(String.valueOf(loc.getLongitude()), "UTF-8");
			}
			// name follows the "?" that ends PATH_ANADIR directly, so it needs no connector; every
			// later parameter is preceded by PARAMS_CONECTOR.
			url = URL_SYRIREX+PATH_ANADIR+
					NAME+nameURL+
					PARAMS_CONECTOR+DEALER+tiendaURL+
					PARAMS_CONECTOR+PRICE+precioURL+
					PARAMS_CONECTOR+IDENTIFICADOR+idDeviceURL+
					PARAMS_CONECTOR+ID_PARSE+idParseURL;
			
			if ( loc != null)  {
				url+=PARAMS_CONECTOR+LATITUD+lat+PARAMS_CONECTOR+LONGITUD+lon;
			}
			// ean and address are added only when non-empty, so an empty string leaves the
			// parameter out instead of sending an empty value.
			if ( ean != null && ean.length() > 0) url+=PARAMS_CONECTOR+EAN+eanURL;
			
			if ( direccion != null && direccion.length() > 0) url+=PARAMS_CONECTOR+DIRECCION+direccionURL;
		} catch (UnsupportedEncodingException e) {
			// On an encoding failure the URL is empty, and anadirPrecio still passes it to
			// getResponsePost.
			url = "";
		}
		return url;
	}
	/**
	 * Anadir un nuevo precio
	 */
	public String anadirPrecio(String name,String ean,String tienda,String idDevice,String precio,Location loc,String direccion,String idParse){
		String url = createURL(name, ean, tienda, idDevice,precio, loc, direccion,idParse);
		String response = getResponsePost(url);

		return response;
	}
}
