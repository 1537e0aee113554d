/*
 * Downloads a flat set of named settings from a web service, stores them locally as name/value
 * rows through the Setting model, and reads them back one name at a time. consultarSettings gets
 * the raw reply from SettingsWS and treats three literal replies as failures. Otherwise it parses
 * the reply as a JSON object, clears the stored rows, inserts one row for each known key that is
 * present, and saves. obtenerSetting only reads local storage, so it returns what the last
 * completed consultarSettings call wrote. Callers of consultarSettings get an empty string on
 * success; any other value carries the error.
 */
package syrirex.price.scanner.controllers;

import android.content.Context;

import syrirex.price.scanner.net.SettingsWS;
import syrirex.price.scanner.persistence.model.Setting;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller encargado de descargar los settings de la app y consultarlos
 * en la base de datos local.
 */
public class SettingsController {

	/**
	 * Prefix put in front of a JSONException message. A parse failure with message "m" returns
	 * "Error:m", so callers can tell it apart from the three literal web-service replies, which
	 * are returned without it.
	 */
	public static final String SettingsController_NOOK = "Error:";
	/**
	 * Each key constant has two roles: it is the JSON field read from the reply and the name the
	 * value is stored under. obtenerSetting(TIME_OUT) therefore returns whatever came in the
	 * "json_timeout" field.
	 */
	public static final String TIME_OUT = "json_timeout";

	/**
	 * Ten menu entries, numbered 1 to 10, each with four keys (imagen, texto, enlace, tipo). With
	 * the timeout key that makes 41 names in total, and only these are ever copied from the reply.
	 */
	public static final String MENU_IMG_1 = "json_menu1_imagen";
	public static final String MENU_TEXTO_1 = "json_menu1_texto";
	public static final String MENU_LINK_1 = "json_menu1_enlace";
	public static final String MENU_TIPO_1 = "json_menu1_tipo";

	public static final String MENU_IMG_2 = "json_menu2_imagen";
	public static final String MENU_TEXTO_2 = "json_menu2_texto";
	public static final String MENU_LINK_2 = "json_menu2_enlace";
	public static final String MENU_TIPO_2 = "json_menu2_tipo";

	public static final String MENU_IMG_3 = "json_menu3_imagen";
	public static final String MENU_TEXTO_3 = "json_menu3_texto";
	public static final String MENU_LINK_3 = "json_menu3_enlace";
	public static final String MENU_TIPO_3 = "json_menu3_tipo";

	public static final String MENU_IMG_4 = "json_menu4_imagen";
	public static final String MENU_TEXTO_4 = "json_menu4_texto";
	public static final String MENU_LINK_4 = "json_menu4_enlace";
	public static final String MENU_TIPO_4 = "json_menu4_tipo";

	public static final String MENU_IMG_5 = "json_menu5_imagen";
	public static final String MENU_TEXTO_5 = "json_menu5_texto";
	public static final String MENU_LINK_5 = "json_menu5_enlace";
	public static final String MENU_TIPO_5 = "json_menu5_tipo";

	public static final String MENU_IMG_6 = "json_menu6_imagen";
	public static final String MENU_TEXTO_6 = "json_menu6_texto";
	public static final String MENU_LINK_6 = "json_menu6_enlace";
	public static final String MENU_TIPO_6 = "json_menu6_tipo";

	public static final String MENU_IMG_7 = "json_menu7_imagen";
	public static final String MENU_TEXTO_7 = "json_menu7_texto";
	public static final String MENU_LINK_7 = "json_menu7_enlace";
	public static final String MENU_TIPO_7 = "json_menu7_tipo";

	public static final String MENU_IMG_8 = "json_menu8_imagen";
	public static final String MENU_TEXTO_8 = "json_menu8_texto";
	public static final String MENU_LINK_8 = "json_menu8_enlace";
	public static final String MENU_TIPO_8 = "json_menu8_tipo";

	public static final String MENU_IMG_9 = "json_menu9_imagen";
	public static final String MENU_TEXTO_9 = "json_menu9_texto";
	public static final String MENU_LINK_9 = "json_menu9_enlace";
	public static final String MENU_TIPO_9 = "json_menu9_tipo";

	public static final String MENU_IMG_10 = "json_menu10_imagen";
	public static final String MENU_TEXTO_10 = "json_menu10_texto";
	public static final String MENU_LINK_10 = "json_menu10_enlace";
	public static final String MENU_TIPO_10 = "json_menu10_tipo";
	
	
	

	/**
	 * Metodo que va al webservice para consultar los parametros y
	 * guardarlos en la base de datos local de la app
	 * 
	 * @param context contexto de la app
	 * @return cadena vacia si todo fue bien, o el error obtenido
	 */
	public static String consultarSettings(Context context) {
		// The empty string is the success value. It is changed only by the JSON catch branch or by
		// the failure-reply branch.
		String retValue = "";

		// The reply is compared as plain text before any parsing, so the failure markers must
		// arrive exactly as these words, in any letter case.
		final String jsonSettings = SettingsWS.getInstance(context).getParams();

		// Only these three literal replies from getParams() count as failures; any other string,
		// including an empty one, is parsed as a JSON settings payload, which replaces the stored
		// settings once it parses. The comparison ignores case, so "network_error" is also caught.
		// On a failure the method returns that same literal, and nothing stored locally is touched.
		if (!jsonSettings.equalsIgnoreCase("NETWORK_ERROR") && !jsonSettings.equalsIgnoreCase("TIMEOUT_ERROR") && !jsonSettings.equalsIgnoreCase("no_results")) {
			// Primero nos traemos los ultimos settings que guardamos
			Setting.getDao().selectAll();


			// Formateamos el JSON para sacar las cosas necesarias.
			try {
				// A malformed payload, or a valid JSON value that is not an object, throws here,
				// before the old settings are removed, and control jumps to the catch below.
				final JSONObject jsonSettingsObject = new JSONObject(jsonSettings);
				// The variable is reused, but every block assigns a new Setting before inserting,
				// so each insert works on a fresh object rather than changing an earlier one.
				Setting setting;

				// Borramos los Setting en la base de datos
				Setting.getDao().removeAll();
				// The removal is saved before any new row is inserted.
				Setting.getDao().save();

				// Every block below follows the same pattern: if the key is present, insert a row
				// under the same name. Because all rows were removed just before, a key missing
				// from this reply leaves no row at all, rather than keeping its old value. Fields
				// in the reply that match none of the constants are ignored.
				if(jsonSettingsObject.has(TIME_OUT)){
					setting = new Setting();
					setting.name = TIME_OUT;
					// getString can still throw JSONException after the old rows are gone. In that
					// case the jump to the catch skips the final save, although the save of the
					// removal has already run.
					setting.value = jsonSettingsObject.getString(TIME_OUT);
					setting.insert();
				}
				
				// Menu keys are inserted in a fixed order: entry 1 to 10, and within each entry
				// imagen, texto, enlace, tipo. A reply with only the texto and enlace of entry 1
				// yields exactly two menu rows.
				if(jsonSettingsObject.has(MENU_IMG_1)){
					setting = new Setting();
					setting.name = MENU_IMG_1;
					setting.value = jsonSettingsObject.getString(MENU_IMG_1);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_TEXTO_1)){
					setting = new Setting();
					setting.name = MENU_TEXTO_1;
					setting.value = jsonSettingsObject.getString(MENU_TEXTO_1);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_LINK_1)){
					setting = new Setting();
					setting.name = MENU_LINK_1;
					setting.value = jsonSettingsObject.getString(MENU_LINK_1);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_TIPO_1)){
					setting = new Setting();
					setting.name = MENU_TIPO_1;
					setting.value = jsonSettingsObject.getString(MENU_TIPO_1);
					setting.insert();
				}

				// Entry 2 repeats the entry-1 pattern. To add a new key, add a constant above and
				// a matching block here, or its value is never stored.
				if(jsonSettingsObject.has(MENU_IMG_2)){
					setting = new Setting();
					setting.name = MENU_IMG_2;
					setting.value = jsonSettingsObject.getString(MENU_IMG_2);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_TEXTO_2)){
					setting = new Setting();
					setting.name = MENU_TEXTO_2;
					setting.value = jsonSettingsObject.getString(MENU_TEXTO_2);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_LINK_2)){
					setting = new Setting();
					setting.name = MENU_LINK_2;
					setting.value = jsonSettingsObject.getString(MENU_LINK_2);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_TIPO_2)){
					setting = new Setting();
					setting.name = MENU_TIPO_2;
					setting.value = jsonSettingsObject.getString(MENU_TIPO_2);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_IMG_3)){
					setting = new Setting();
					setting.name = MENU_IMG_3;
					setting.value = jsonSettingsObject.getString(MENU_IMG_3);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_TEXTO_3)){
					setting = new Setting();
					setting.name = MENU_TEXTO_3;
					setting.value = jsonSettingsObject.getString(MENU_TEXTO_3);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_LINK_3)){
					setting = new Setting();
					setting.name = MENU_LINK_3;
					setting.value = jsonSettingsObject.getString(MENU_LINK_3);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_TIPO_3)){
					setting = new Setting();
					setting.name = MENU_TIPO_3;
					setting.value = jsonSettingsObject.getString(MENU_TIPO_3);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_IMG_4)){
					setting = new Setting();
					setting.name = MENU_IMG_4;
					setting.value = jsonSettingsObject.getString(MENU_IMG_4);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_TEXTO_4)){
					setting = new Setting();
					setting.name = MENU_TEXTO_4;
					setting.value = jsonSettingsObject.getString(MENU_TEXTO_4);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_LINK_4)){
					setting = new Setting();
					setting.name = MENU_LINK_4;
					setting.value = jsonSettingsObject.getString(MENU_LINK_4);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_TIPO_4)){
					setting = new Setting();
					setting.name = MENU_TIPO_4;
					setting.value = jsonSettingsObject.getString(MENU_TIPO_4);
					setting.insert();
				}

				// Entries 5 to 10 follow the same four-key pattern. Each block is independent, so
				// a reply may fill some entries partly and leave others empty.
				if(jsonSettingsObject.has(MENU_IMG_5)){
					setting = new Setting();
					setting.name = MENU_IMG_5;
					setting.value = jsonSettingsObject.getString(MENU_IMG_5);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_TEXTO_5)){
					setting = new Setting();
					setting.name = MENU_TEXTO_5;
					setting.value = jsonSettingsObject.getString(MENU_TEXTO_5);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_LINK_5)){
					setting = new Setting();
					setting.name = MENU_LINK_5;
					setting.value = jsonSettingsObject.getString(MENU_LINK_5);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_TIPO_5)){
					setting = new Setting();
					setting.name = MENU_TIPO_5;
					setting.value = jsonSettingsObject.getString(MENU_TIPO_5);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_IMG_6)){
					setting = new Setting();
					setting.name = MENU_IMG_6;
					setting.value = jsonSettingsObject.getString(MENU_IMG_6);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_TEXTO_6)){
					setting = new Setting();
					setting.name = MENU_TEXTO_6;
					setting.value = jsonSettingsObject.getString(MENU_TEXTO_6);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_LINK_6)){
					setting = new Setting();
					setting.name = MENU_LINK_6;
					setting.value = jsonSettingsObject.getString(MENU_LINK_6);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_TIPO_6)){
					setting = new Setting();
					setting.name = MENU_TIPO_6;
					setting.value = jsonSettingsObject.getString(MENU_TIPO_6);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_IMG_7)){
					setting = new Setting();
					setting.name = MENU_IMG_7;
					setting.value = jsonSettingsObject.getString(MENU_IMG_7);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_TEXTO_7)){
					setting = new Setting();
					setting.name = MENU_TEXTO_7;
					setting.value = jsonSettingsObject.getString(MENU_TEXTO_7);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_LINK_7)){
					setting = new Setting();
					setting.name = MENU_LINK_7;
					setting.value = jsonSettingsObject.getString(MENU_LINK_7);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_TIPO_7)){
					setting = new Setting();
					setting.name = MENU_TIPO_7;
					setting.value = jsonSettingsObject.getString(MENU_TIPO_7);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_IMG_8)){
					setting = new Setting();
					setting.name = MENU_IMG_8;
					setting.value = jsonSettingsObject.getString(MENU_IMG_8);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_TEXTO_8)){
					setting = new Setting();
					setting.name = MENU_TEXTO_8;
					setting.value = jsonSettingsObject.getString(MENU_TEXTO_8);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_LINK_8)){
					setting = new Setting();
					setting.name = MENU_LINK_8;
					setting.value = jsonSettingsObject.getString(MENU_LINK_8);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_TIPO_8)){
					setting = new Setting();
					setting.name = MENU_TIPO_8;
					setting.value = jsonSettingsObject.getString(MENU_TIPO_8);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_IMG_9)){
					setting = new Setting();
					setting.name = MENU_IMG_9;
					setting.value = jsonSettingsObject.getString(MENU_IMG_9);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_TEXTO_9)){
					setting = new Setting();
					setting.name = MENU_TEXTO_9;
					setting.value = jsonSettingsObject.getString(MENU_TEXTO_9);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_LINK_9)){
					setting = new Setting();
					setting.name = MENU_LINK_9;
					setting.value = jsonSettingsObject.getString(MENU_LINK_9);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_TIPO_9)){
					setting = new Setting();
					setting.name = MENU_TIPO_9;
					setting.value = jsonSettingsObject.getString(MENU_TIPO_9);
					setting.insert();
				}

				// Last of the 40 menu blocks. Nothing is inserted after entry 10, so an eleventh
				// menu in the reply would be dropped.
				if(jsonSettingsObject.has(MENU_IMG_10)){
					setting = new Setting();
					setting.name = MENU_IMG_10;
					setting.value = jsonSettingsObject.getString(MENU_IMG_10);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_TEXTO_10)){
					setting = new Setting();
					setting.name = MENU_TEXTO_10;
					setting.value = jsonSettingsObject.getString(MENU_TEXTO_10);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_LINK_10)){
					setting = new Setting();
					setting.name = MENU_LINK_10;
					setting.value = jsonSettingsObject.getString(MENU_LINK_10);
					setting.insert();
				}

				if(jsonSettingsObject.has(MENU_TIPO_10)){
					setting = new Setting();
					setting.name = MENU_TIPO_10;
					setting.value = jsonSettingsObject.getString(MENU_TIPO_10);
					setting.insert();
				}
				
				// Second save, covering the rows inserted above. It runs only when every getString
				// call succeeded, since any JSONException jumps straight to the catch.
				Setting.getDao().save();

			} catch (JSONException jsone) {
				// The message is appended as given by the parser. If getMessage() returns null,
				// Java string concatenation produces "Error:null".
				retValue = SettingsController_NOOK + jsone.getMessage();
			}


		} else {
			// The failure reply is passed back unchanged, in its original letter case. For
			// example, a reply of "TIMEOUT_ERROR" is returned as "TIMEOUT_ERROR", and the stored
			// settings are not touched.
			retValue = jsonSettings;
		}

		return retValue;
	}
	
	/**
	 * Metodo que va a la base de datos local para obtener el value segun el setting name
	 * 
	 * @param settingName
	 * @return value
	 */
	public static String obtenerSetting(String settingName){
		// The lookup goes straight to local storage and makes no network call. Names should be one
		// of the key constants above, because those are the only names consultarSettings writes.
		final String value = Setting.selectByName(settingName);
		return value;
	}

}
