package com.pelneren.adaextension.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The rows of one table (named after the model's simple name) held in memory. Columns are the
 * model's public non-static fields (String, int, double, boolean, Date) plus a hidden _id; the _id
 * of each held entity is kept in an identity map, so models need no id field.
 * add() and removeAll() only mark changes; save() writes them.
 */
public class DaoSet<T> implements Iterable<T> {

	/**
	 * The hidden key column; models have no id field, and each held entity's key lives only in
	 * ids.
	 */
	private static final String ID = "_id";

	// The database opened last, and the tables already created in it.
	private static SQLiteDatabase database;
	/**
	 * Tables already created in the current database. Tables are keyed by simple name, so two
	 * models with the same simple name share one table.
	 */
	private static final Set<String> createdTables = new HashSet<String>();

	private final Class<T> type;
	private final String table;
	private final List<Field> fields = new ArrayList<Field>();
	private final ArrayList<T> rows = new ArrayList<T>();
	/**
	 * Identity maps: two equal but distinct objects are separate rows, and the models' equals and
	 * hashCode are never called.
	 */
	private final IdentityHashMap<T, Long> ids = new IdentityHashMap<T, Long>();
	/**
	 * Kept in add order; save() runs the inserts in this order.
	 */
	private final ArrayList<T> inserts = new ArrayList<T>();
	/**
	 * Only held rows that already have an _id; unsaved inserts never enter this set.
	 */
	private final Set<T> deletes = Collections.newSetFromMap(new IdentityHashMap<T, Boolean>());

	public DaoSet(Class<T> type) {
		this.type = type;
		this.table = type.getSimpleName();
		for (Field f : type.getFields()) {
			if (Modifier.isStatic(f.getModifiers())) continue;
			Class<?> c = f.getType();
			// Fields of any other type are neither stored nor read.
			if (c == String.class || c == int.class || c == double.class || c == boolean.class || c == Date.class) fields.add(f);
		}
	}

	/**
	 * Opens (or reopens) the database file; every set uses the database opened last.
	 */
	public static synchronized void openDatabase(Context context, String name) {
		database = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
		// The next db() call runs CREATE TABLE IF NOT EXISTS once in the newly opened file.
		createdTables.clear();
	}

	/** The current database, creating this set's table in it the first time. */
	private SQLiteDatabase db() {
		synchronized (DaoSet.class) {
			if (database == null) throw new IllegalStateException("DaoSet.openDatabase has not been called");
			if (!createdTables.contains(table)) {
				// Columns are typed as follows: String is TEXT, double is REAL, and int, boolean
				// and Date are INTEGER.
				StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
				for (Field f : fields) {
					Class<?> c = f.getType();
					sql.append(", ").append(f.getName()).append(c == String.class ? " TEXT" : c == double.class ? " REAL" : " INTEGER");
				}
				database.execSQL(sql.append(")").toString());
				createdTables.add(table);
			}
			return database;
		}
	}

	public DaoSet<T> selectAll() {
		return select(null, null, null);
	}

	/**
	 * Replaces what the set holds (pending changes included) by the rows matching where, with its
	 * values as ? parameters in args; orderBy null means _id order.
	 */
	public synchronized DaoSet<T> select(String where, String[] args, String orderBy) {
		// Pending inserts and deletions are dropped here and are never written.
		rows.clear();
		ids.clear();
		inserts.clear();
		deletes.clear();
		Cursor c = db().query(table, null, where, args, null, null, orderBy != null ? orderBy : ID);
		try {
			while (c.moveToNext()) {
				T e = newEntity();
				for (Field f : fields) read(c, f, e);
				rows.add(e);
				ids.put(e, c.getLong(c.getColumnIndexOrThrow(ID)));
			}
		} finally {
			c.close();
		}
		return this;
	}

	/** Holds the entity as a pending insert. */
	public synchronized void add(T entity) {
		// Adding the same instance twice holds it once; an equal but distinct object is held as a
		// second row.
		for (T e : rows) if (e == entity) return;
		rows.add(entity);
		inserts.add(entity);
	}

	/** Marks every held row for deletion; unsaved inserts are simply dropped. */
	public synchronized void removeAll() {
		Iterator<T> it = rows.iterator();
		while (it.hasNext()) {
			T e = it.next();
			// Stored rows stay held until save(); an unsaved insert just disappears, because
			// nothing in the database refers to it.
			if (ids.containsKey(e)) deletes.add(e);
			else { removeIdentity(inserts, e); it.remove(); }
		}
	}

	/** Runs the pending deletions and inserts; then the set holds the surviving rows. */
	public synchronized void save() {
		SQLiteDatabase db = db();
		// Keys are applied to ids only after the transaction ends. If an insert throws, everything
		// rolls back and the pending changes stay as they were.
		long[] newIds = new long[inserts.size()];
		db.beginTransaction();
		try {
			// Deletions run before inserts, in the same transaction.
			for (T e : deletes) db.delete(table, ID + " = ?", new String[] { String.valueOf(ids.get(e)) });
			for (int i = 0; i < newIds.length; i++) newIds[i] = db.insertOrThrow(table, null, values(inserts.get(i)));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		Iterator<T> it = rows.iterator();
		while (it.hasNext()) if (deletes.contains(it.next())) it.remove();
		for (T e : deletes) ids.remove(e);
		for (int i = 0; i < newIds.length; i++) ids.put(inserts.get(i), newIds[i]);
		deletes.clear();
		inserts.clear();
	}

	/**
	 * Deletes the rows matching where (values as ? parameters) straight in the database, and drops
	 * them from the set if held. Returns how many rows were deleted.
	 */
	public synchronized int delete(String where, String[] args) {
		SQLiteDatabase db = db();
		// Keys are read inside the delete transaction, so the count and the dropped rows match the
		// rows actually deleted.
		Set<Long> gone = new HashSet<Long>();
		db.beginTransaction();
		try {
			Cursor c = db.query(table, new String[] { ID }, where, args, null, null, null);
			try {
				while (c.moveToNext()) gone.add(c.getLong(0));
			} finally {
				c.close();
			}
			// A null where deletes every row.
			db.delete(table, where, args);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		Iterator<T> it = rows.iterator();
		while (it.hasNext()) {
			T e = it.next();
			Long id = ids.get(e);
			// Also dropped from deletes, so a later save() does not delete the row again.
			if (id != null && gone.contains(id)) { it.remove(); ids.remove(e); deletes.remove(e); }
		}
		return gone.size();
	}

	public synchronized int size() {
		return rows.size();
	}

	public synchronized T get(int index) {
		return rows.get(index);
	}

	@Override
	public synchronized Iterator<T> iterator() {
		// Iterates over a copy. add() or removeAll() during iteration does not disturb it, and
		// remove() throws UnsupportedOperationException.
		return Collections.unmodifiableList(new ArrayList<T>(rows)).iterator();
	}

	private static <E> void removeIdentity(List<E> list, E e) {
		for (int i = 0; i < list.size(); i++) if (list.get(i) == e) { list.remove(i); return; }
	}

	private T newEntity() {
		try {
			// Needs a no-argument constructor, which may be private.
			Constructor<T> k = type.getDeclaredConstructor();
			k.setAccessible(true);
			return k.newInstance();
		} catch (Exception ex) {
			throw new RuntimeException("No se puede instanciar " + type.getName(), ex);
		}
	}

	private ContentValues values(T e) {
		ContentValues v = new ContentValues();
		try {
			for (Field f : fields) {
				String n = f.getName();
				Class<?> c = f.getType();
				if (c == int.class) v.put(n, f.getInt(e));
				else if (c == double.class) v.put(n, f.getDouble(e));
				else if (c == boolean.class) v.put(n, f.getBoolean(e) ? 1 : 0);
				else {
					Object o = f.get(e);
					if (o == null) v.putNull(n);
					else if (c == Date.class) v.put(n, ((Date) o).getTime());
					else v.put(n, (String) o);
				}
			}
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		}
		return v;
	}

	private static void read(Cursor cur, Field f, Object e) {
		int i = cur.getColumnIndex(f.getName());
		// When the result has no column for this field, the field keeps its constructor value.
		if (i < 0) return;
		Class<?> c = f.getType();
		try {
			if (cur.isNull(i)) {
				// A NULL column leaves a primitive field at its constructor value.
				if (!c.isPrimitive()) f.set(e, null);
			} else if (c == String.class) f.set(e, cur.getString(i));
			else if (c == int.class) f.setInt(e, cur.getInt(i));
			else if (c == double.class) f.setDouble(e, cur.getDouble(i));
			else if (c == boolean.class) f.setBoolean(e, cur.getInt(i) != 0);
			else if (c == Date.class) f.set(e, new Date(cur.getLong(i)));
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		}
	}
}
