package syrirex.price.scanner.persistence.model;

import com.pelneren.adaextension.core.DaoSet;

/**
 * Un parametro de la app (name/value) descargado del webservice (tabla Setting).
 */
public class Setting {

	private static final DaoSet<Setting> dao = new DaoSet<Setting>(Setting.class);

	public String name;
	public String value;

	public Setting() {
	}

	public static DaoSet<Setting> getDao() {
		return dao;
	}

	/** The value stored under name, "" when there is none. */
	public static String selectByName(String name) {
		// A null name returns "" without querying.
		if (name == null) return "";
		DaoSet<Setting> set = new DaoSet<Setting>(Setting.class).select("name = ?", new String[] { name }, null);
		// When several rows share the name, the lowest _id wins. A stored null value also gives
		// "".
		String value = set.size() > 0 ? set.get(0).value : null;
		return value != null ? value : "";
	}

	public void insert() {
		getDao().add(this);
	}
}
