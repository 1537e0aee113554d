/*
 * Keeps a search history in the Busqueda table and remembers the latest search (EAN, name, geo
 * flag) in static fields shared across the process. Writes trim the table once it grows past
 * MAX_LIST rows, and reads copy the stored rows into a list sorted newest first by the DATE_DESC
 * comparator.
 */
package syrirex.price.scanner.controllers;

import com.pelneren.adaextension.core.DaoSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import syrirex.price.scanner.persistence.model.Busqueda;

public class BusquedasController {
	
	private static int MAX_LIST = 100;
	
	private static String lastSearchEan = "";
	private static String lastSearchName = "";
	private static boolean lastGeo = false;
	
    public static void añadirBusquedaBD(String ean,String name){
    	
    	if (ean == null) ean = "";
    	if (name == null) name = "";
		
    	DaoSet<Busqueda> bus = Busqueda.dao.selectAll();
    	// Removal happens only when the count already exceeds MAX_LIST, and it runs before the
    	// insert below.
    	if (bus.size()>MAX_LIST)Busqueda.deleteFirts();
		
		// An EAN of "1" is never recorded; PreciosController passes this same value for its
		// initial offers query.
		if (ean.compareTo("1")!=0){
			Date date = new Date();
			Busqueda busqueda = new Busqueda(date, ean, name);
			busqueda.insert();
			Busqueda.dao.save();
		}
	}
    
    /**
     * Kept only in memory; PreciosController calls this after a first-page non-geo search and
     * after the initial offers load, then other code reads it back through the getters.
     */
    public static void añadirLastBusqueda(String ean,String name,boolean geo){
    	lastSearchEan = ean;
    	lastSearchName = name;
    	lastGeo = geo;
    }
    
    public static String getLastSearchEan(){ return lastSearchEan; }
    public static String getLastSearchName(){ return lastSearchName; }
    public static boolean getLastGeo(){ return lastGeo; }
    
    public static ArrayList<Busqueda> obtenerBusquedasAnteriores(){
		
		DaoSet<Busqueda> busquedasBD = Busqueda.getBusquedaOrderByFecha();
		ArrayList<Busqueda> busquedas = new ArrayList<Busqueda>(busquedasBD.size());
		
		Iterator<Busqueda> iterator = busquedasBD.iterator();
		while (iterator.hasNext()){
			busquedas.add(iterator.next());
		}
		
		Collections.sort(busquedas, Busqueda.BusquedaComparator.DATE_DESC);
		
		return busquedas;
	}
    
    public static Busqueda obtenerUltimaBusqueda(){
		
		DaoSet<Busqueda> busquedasBD = Busqueda.getBusquedaOrderByFecha();
		ArrayList<Busqueda> busquedas = new ArrayList<Busqueda>(busquedasBD.size());
		
		Iterator<Busqueda> iterator = busquedasBD.iterator();
		while (iterator.hasNext()){
			busquedas.add(iterator.next());
		}
		
		Collections.sort(busquedas, Busqueda.BusquedaComparator.DATE_DESC);
		
		// Null when no searches are stored, otherwise the newest entry after the descending date
		// sort.
		return (busquedas.isEmpty()?null:busquedas.get(0));
	}
}
