/*
 * Fetches price listings from PreciosWS, parses the JSON array into Precio rows and exposes the
 * stored rows to callers. consultarPrecios and consultarOfertasInicial share parsePrecios, and
 * both clear the Precio table before a fresh result set so that later pages append to it. Service
 * status strings for network, timeout and no results pass straight back to callers, and parse
 * failures come back prefixed with PreciosController_NOOK. The last search is handed to
 * BusquedasController so it can be read again later.
 */
package syrirex.price.scanner.controllers;

import android.content.Context;
import android.location.Location;

import com.pelneren.adaextension.core.DaoSet;

import java.util.ArrayList;
import java.util.Iterator;

import syrirex.price.scanner.net.PreciosWS;
import syrirex.price.scanner.persistence.model.Precio;
import syrirex.price.scanner.util.Constants;
import syrirex.price.scanner.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreciosController {
	
	/**
	 * Page size sent with every consultarPrecios request; posInicio is passed through unchanged.
	 */
	private static final int NUM_RESULTS = 10;
	
    private static final String NAME = "name";
    private static final String URL = "producturl";
    private static final String IMAGE = "imageurl";
    private static final String PRICE = "price";
    private static final String BRAND = "brand";
    private static final String LANG = "lang";
    private static final String MATCHING = "matching";
    private static final String CATHEGORY = "tdcategoryname";    
    private static final String AFFILIATE = "affiliate_source";
    private static final String PUNTUACION = "puntuacion";
    
    /**
     * Prefix on the parsePrecios result when the reply is not valid JSON, so callers can tell a
     * failure apart from a title.
     */
    public static final String PreciosController_NOOK = "Error:";

  /**
   * Returns a service status string, the title from parsePrecios, "no_results", an error prefixed
   * with PreciosController_NOOK, or an empty string when urlApi and name are both blank after
   * trimming.
   */
  public static String consultarPrecios(Context ctx,String urlApi,String name,int posInicio,Location myloc,boolean geo){

    String retValue = "";
    if (urlApi == null) urlApi = "";
    urlApi = urlApi.trim();
    if (name == null) name = "";
    name = name.trim();	
    // Blank input makes no request and leaves both the stored rows and the last search untouched.
    if (urlApi.length() != 0 || name.length() != 0){
    	
    	String precios = PreciosWS.getInstance(ctx).getPrecios(urlApi, name, Constants.getDeviceId(ctx), posInicio, NUM_RESULTS, myloc, geo, Constants.getParseInstalationId());
    	if (precios.equalsIgnoreCase("NETWORK_ERROR") || precios.equalsIgnoreCase("TIMEOUT_ERROR") || precios.equalsIgnoreCase("no_results")){
    		retValue = precios;
    	}else{
    		// Clearing only for page 0 keeps earlier pages in the table when later pages append; a
    		// geo search leaves the table as it is.
    		if (posInicio == 0 && !geo){
        		Precio.getDao().selectAll();
        		Precio.getDao().removeAll();
        		Precio.getDao().save();
        	} retValue = parsePrecios(precios,urlApi, name, geo, false);
    	}
    	// Runs even when the service returned an error status.
    	if (posInicio == 0 && !geo){
    		BusquedasController.añadirLastBusqueda(urlApi,name, geo);
    	}
    }
    return retValue;
}
	
	public static String consultarOfertasInicial(Context ctx,Location myLoc){
		
		// Passes "1" as the query value with a null name and -1 for both position and count.
		String precios = PreciosWS.getInstance(ctx).getPrecios("1", null, Constants.getDeviceId(ctx),-1, -1, myLoc, false, Constants.getParseInstalationId());
    	String retValue;
    	
    	if (precios.equalsIgnoreCase("NETWORK_ERROR") || precios.equalsIgnoreCase("TIMEOUT_ERROR") || precios.equalsIgnoreCase("no_results")){
    		retValue = precios;
    	}else{
    		
    		Precio.getDao().selectAll();
    		Precio.getDao().removeAll();
    		Precio.getDao().save();
    		retValue = parsePrecios(precios, "1","",false, true);
    		
    		//Guardamos un skip just al final de la lista
    		Precio precio = new Precio();
    		precio.searchEan = "";
    		precio.searchName = "";
    		precio.geo = false;
			precio.name = "END_RESULTS";
    		precio.url = "";
    		precio.imageUrl = "";
    		precio.price = 0.0;
    		precio.cathegory = "";
    		precio.brand = "";
    		precio.lang = "";
    		precio.matching = 0;
    		precio.affiliate_source = "";
    		precio.start = true;        		
    		precio.priceTxt = "";
    		
    		precio.insert();
    		Precio.getDao().save();
    		
    	}
    	
    	// Recorded even when the service returned an error status.
    	BusquedasController.añadirLastBusqueda("1","", false);
    	
		return retValue;
	}
	
	/**
	 * True when stored non-geo rows match this EAN and name, unless the only match is END_RESULTS;
	 * e.g. 0 rows gives false, a single END_RESULTS row gives false, and 2 rows give true.
	 */
	public static boolean checkBusqueda(String ean,String name){
		
		boolean check = false;
		DaoSet<Precio> dao = Precio.selectByEanNameGeo(ean, name, false);
		if (dao.size()>0){
			if (dao.size()==1){
				Precio p = dao.get(0);
				if (!p.name.equals("END_RESULTS")){
					check = true;
				}
			}else{
				check = true;
			}
		}
		return check;
	}
	
	public static String reportarPrecioErroneo(Context ctx,String urlBusqueda){
		
		String retValue = PreciosWS.getInstance(ctx).setPreciosErroneo(urlBusqueda);
		
		return retValue;
	}
	
    public static String reportarFav(Context ctx,String url,String name){
		
		String retValue = PreciosWS.getInstance(ctx).setFav(url, name);
		
		return retValue;
	}
    
    public static boolean isOfertasInicial(){
    	return Precio.isFirst();
    }

    public static void cleanDatabase(){    	
    	Precio.getDao().selectAll();
		Precio.getDao().removeAll();
		Precio.getDao().save();
    }
    
	public static ArrayList<Precio> obtenerPreciosBD(boolean geo){
		
		ArrayList<Precio> result = new ArrayList<Precio>();
		DaoSet<Precio> dao = Precio.selectByGeo(geo);
		Iterator<Precio> it = dao.iterator();		
		while (it.hasNext()) result.add(it.next());		
		return result;
	}

	public static ArrayList<Precio> obtenerPreciosBD(){
		
		ArrayList<Precio> precios = new ArrayList<Precio>();
		DaoSet<Precio> preciosBD = Precio.getDao().selectAll();
		
		Iterator<Precio> iterator = preciosBD.iterator();
		while (iterator.hasNext()){
			precios.add(iterator.next());
		}
		
		return precios;
	}
	
	/**
	 * The first element supplies the title returned to the caller and stored on each later row,
	 * unless its name is "url" (case ignored); every other element becomes one Precio row. An
	 * empty array returns "no_results". For [{name:"Milk"},{name:"A",price:"1,20"}] the result is
	 * "Milk" and one row titled Milk is stored.
	 */
	private static String parsePrecios(String jsonString,String searchEan,String searchName,boolean geo,boolean start) {
		String retValue;
		try {
			retValue = "";
			JSONArray precios = new JSONArray(jsonString);
			if (precios.length() == 0) retValue = "no_results";
			for (int i = 0; i < precios.length(); i++) {
				JSONObject jsonPrecio = precios.getJSONObject(i);
				String name;
				if (jsonPrecio.has(NAME)) name = Utils.replaceAcutes(jsonPrecio.getString(NAME));
				else name = "";
				
				// A first element without a name makes getString throw, so the call returns the
				// error prefix.
				if (i == 0 && !name.equalsIgnoreCase("url")){
					retValue = Utils.replaceAcutes(jsonPrecio.getString(NAME));
				}else{
					Precio precio = new Precio();
					// When the first element was a "url" entry, retValue is still empty and every
					// row carries an empty title.
					precio.title = retValue;
					precio.searchEan = searchEan;
					precio.searchName = searchName;
					precio.geo = geo;
					precio.start = start;
					precio.price = 0.0;
					precio.name = name;
					if (jsonPrecio.has(URL)) precio.url = jsonPrecio.getString(URL);
					else precio.url = "";
					if (jsonPrecio.has(IMAGE)){
						String image = jsonPrecio.getString(IMAGE).trim();
						// Drops one trailing encoded space, e.g. "a.jpg%20" becomes "a.jpg".
						if (image.endsWith("%20")){
							image = image.substring(0,image.length()-3);
						}
						precio.imageUrl = image;
					}else{
						precio.imageUrl = "";
					}
					if (jsonPrecio.has(PRICE)) precio.priceTxt = jsonPrecio.getString(PRICE);
					else precio.priceTxt = "";
					if (jsonPrecio.has(CATHEGORY)) precio.cathegory = jsonPrecio.getString(CATHEGORY);
					else precio.cathegory = "";
					if (jsonPrecio.has(BRAND)) precio.brand = Utils.replaceAcutes(jsonPrecio.getString(BRAND));
					else precio.brand = "";
					if (jsonPrecio.has(LANG)) precio.lang = jsonPrecio.getString(LANG);
					else precio.lang = "";
					// The JSON matching field fills distanciaLoc, while puntuacion fills the
					// matching field further down.
					if (jsonPrecio.has(MATCHING)) precio.distanciaLoc = Utils.replaceAcutes(jsonPrecio.getString(MATCHING));
					else precio.distanciaLoc = "";
					if (jsonPrecio.has(AFFILIATE)) precio.affiliate_source = Utils.replaceAcutes(jsonPrecio.getString(AFFILIATE));
					else precio.affiliate_source = "";
					if (jsonPrecio.has(PUNTUACION)) precio.matching = jsonPrecio.optInt(PUNTUACION);
					else precio.matching = 0;
					
					// Saving each row as it is parsed means rows stored before a JSONException
					// stay in the table even though the call returns the error prefix.
					precio.insert();
					Precio.getDao().save();
				}
			}
		} catch (JSONException e) {
			retValue = PreciosController_NOOK + e.getMessage();
		}

		return retValue;
	}
	
	public static String setPreciosErroneo(Context ctx,String urlErroneo){
		
		String retValue = PreciosWS.getInstance(ctx).setPreciosErroneo(urlErroneo);
		
		return retValue;
	}
}
