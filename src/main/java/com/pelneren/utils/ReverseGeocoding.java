/*
 * Turns a street address into a Location. It expands common Spanish street abbreviations, builds a
 * geocoding query URL, sends it with RestConsumer and reads the first result's latitude and
 * longitude. Returns null when the reply cannot be parsed or has no results.
 */
package com.pelneren.utils;

import android.location.Location;
import android.net.Uri;

import com.pelneren.webservice.RestConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReverseGeocoding {
	private static final String CONSULTA_GOOGLE = "https://maps.googleapis.com/maps/api/geocode/json?sensor=true&address=";

	/**
	 * Devuelve las coordenadas GPS de una dirección insertada en el parámetro
	 * direccion
	 * 
	 * @param direccion
	 * @return
	 */
	public static Location getPosicion(String direccion) {
		String url = CONSULTA_GOOGLE;

		// Each abbreviation becomes a word plus a space, so "Avda. Mayor 5" turns into "Avenida
		// Mayor 5". That splits into "Avenida", "", "Mayor", "5" and gives the query text
		// "Avenida++Mayor+5".
		String[] dirPartida = direccion.replace("Pz.", "Plaza ")
				.replace("PZ.", "Plaza ").replace("Avda.", "Avenida ")
				.replace("AVDA.", "Avenida ").replace("AVDA.", "Avenida ")
				.replace("C.", "Calle ").replace("Crta.", "Carretera ")
				.replace("CRTA.", "Carretera ")
				.replace("Pol.Ind.", "Polígono Industrial ")
				.replace("Pol. Ind.", "Polígono Industrial ")
				.replace("POL.IND.", "Polígono Industrial ")
				.replace("POL. IND.", "Polígono Industrial ").split(" ");
		// primera posición que no necesita separar mediante "+"
		url += Uri.encode(dirPartida[0]);

		for (int i = 1; i < dirPartida.length; i++) {
			url += "+" + Uri.encode(dirPartida[i]);
		}

		// With no parameters the request is sent as a POST through consume. A failed call returns
		// an empty string, which the JSON parse below turns into a null result.
		RestConsumer restConsumer = new RestConsumer(url, null, true);
		String response = restConsumer.consume();

		Location location;
		try {

			JSONObject json = new JSONObject(response);
			JSONArray results = json.getJSONArray("results");

			JSONObject res = results.getJSONObject(0);

			double latitud = res.getJSONObject("geometry").getJSONObject(
					"location").getDouble("lat");
			double longitud = res.getJSONObject("geometry").getJSONObject(
					"location").getDouble("lng");
			location = new Location("ReverseGeaocoding");
			location.setLatitude(latitud);
			location.setLongitude(longitud);

		} catch (JSONException e) {
			location = null;
		}

		return location;
	}
}
