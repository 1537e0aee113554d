package syrirex.price.scanner.persistence.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelneren.adaextension.core.DaoSet;

/**
 * Un precio devuelto por el servicio, guardado en la tabla Precio. Parcelable para pasarlo en un
 * Intent a ShowPriceActivity.
 */
public class Precio implements Parcelable {

	/**
	 * Shared by insert(). Rows stay pending until getDao().save().
	 */
	private static final DaoSet<Precio> dao = new DaoSet<Precio>(Precio.class);

	public String title;
	public String searchEan;
	public String searchName;
	public boolean geo;
	public boolean start;
	public double price;
	public String name;
	public String url;
	public String imageUrl;
	public String priceTxt;
	public String cathegory;
	public String brand;
	public String lang;
	public String distanciaLoc;
	public String affiliate_source;
	public int matching;

	public Precio() {
	}

	public static DaoSet<Precio> getDao() {
		return dao;
	}

	/** A new set with the stored rows of this search; null ean or name count as "" (as stored). */
	public static DaoSet<Precio> selectByEanNameGeo(String ean, String name, boolean geo) {
		// Booleans are stored as 0 or 1, so geo is compared with "1" or "0".
		return new DaoSet<Precio>(Precio.class).select("searchEan = ? AND searchName = ? AND geo = ?",
				new String[] { ean == null ? "" : ean, name == null ? "" : name, geo ? "1" : "0" }, null);
	}

	/** A new set with the stored rows of one kind, in insertion order. */
	public static DaoSet<Precio> selectByGeo(boolean geo) {
		return new DaoSet<Precio>(Precio.class).select("geo = ?", new String[] { geo ? "1" : "0" }, null);
	}

	/** True when the stored rows are the initial offers: the first stored row has start true. */
	public static boolean isFirst() {
		// The row with the lowest _id, so the decision rests on the earliest stored row.
		DaoSet<Precio> first = new DaoSet<Precio>(Precio.class).select("_id = (SELECT MIN(_id) FROM Precio)", null, null);
		// No stored rows gives false.
		return first.size() > 0 && first.get(0).start;
	}

	public void insert() {
		getDao().add(this);
	}

	@Override
	public int describeContents() {
		// The parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order here must match the read order in createFromParcel exactly; a new field
		// needs a line in both.
		out.writeString(title);
		out.writeString(searchEan);
		out.writeString(searchName);
		// Booleans travel as int, 1 or 0, and are read back as != 0.
		out.writeInt(geo ? 1 : 0);
		out.writeInt(start ? 1 : 0);
		out.writeDouble(price);
		out.writeString(name);
		out.writeString(url);
		out.writeString(imageUrl);
		out.writeString(priceTxt);
		out.writeString(cathegory);
		out.writeString(brand);
		out.writeString(lang);
		out.writeString(distanciaLoc);
		out.writeString(affiliate_source);
		out.writeInt(matching);
	}

	public static final Parcelable.Creator<Precio> CREATOR = new Parcelable.Creator<Precio>() {
		@Override
		public Precio createFromParcel(Parcel in) {
			Precio p = new Precio();
			p.title = in.readString();
			p.searchEan = in.readString();
			p.searchName = in.readString();
			p.geo = in.readInt() != 0;
			p.start = in.readInt() != 0;
			p.price = in.readDouble();
			p.name = in.readString();
			p.url = in.readString();
			p.imageUrl = in.readString();
			p.priceTxt = in.readString();
			p.cathegory = in.readString();
			p.brand = in.readString();
			p.lang = in.readString();
			p.distanciaLoc = in.readString();
			p.affiliate_source = in.readString();
			p.matching = in.readInt();
			return p;
		}

		@Override
		public Precio[] newArray(int size) {
			return new Precio[size];
		}
	};
}
