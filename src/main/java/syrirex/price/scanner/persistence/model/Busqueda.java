package syrirex.price.scanner.persistence.model;

import com.pelneren.adaextension.core.DaoSet;

import java.util.Comparator;
import java.util.Date;

/**
 * Una busqueda del historial (tabla Busqueda).
 */
public class Busqueda {

	public static DaoSet<Busqueda> dao = new DaoSet<Busqueda>(Busqueda.class);

	public Date dateSearched;
	public String eanSearched;
	public String nameSearched;

	public Busqueda() {
	}

	public Busqueda(Date dateSearched, String eanSearched, String nameSearched) {
		this.dateSearched = dateSearched;
		this.eanSearched = eanSearched;
		this.nameSearched = nameSearched;
	}

	/** Borra la busqueda mas antigua (por dateSearched) en la base de datos, y de dao si la tiene. */
	public static void deleteFirts() {
		// Ties are broken by lowest _id. In SQLite, NULL dates sort first in ascending order, so
		// undated searches go first.
		dao.delete("_id = (SELECT _id FROM Busqueda ORDER BY dateSearched ASC, _id ASC LIMIT 1)", null);
	}

	/** A new set with every stored search, newest first. */
	public static DaoSet<Busqueda> getBusquedaOrderByFecha() {
		// A separate set, so the pending changes held in dao are left untouched.
		return new DaoSet<Busqueda>(Busqueda.class).select(null, null, "dateSearched DESC, _id DESC");
	}

	public void insert() {
		// Held as pending; nothing is stored until dao.save().
		dao.add(this);
	}

	public enum BusquedaComparator implements Comparator<Busqueda> {
		/** Newest first; searches without a date go last. */
		DATE_DESC;

		@Override
		public int compare(Busqueda a, Busqueda b) {
			// Long.MIN_VALUE sorts undated searches after every dated one.
			long x = a.dateSearched == null ? Long.MIN_VALUE : a.dateSearched.getTime();
			long y = b.dateSearched == null ? Long.MIN_VALUE : b.dateSearched.getTime();
			return x < y ? 1 : (x == y ? 0 : -1);
		}
	}
}
