// Stand-in for the LitePal library: org.litepal.crud.DataSupport, the base class of the stored
// beans. Rows live in an SQLite database file of the application: one table per bean class (named
// after the class), one column per String or int field, values always passed as SQL parameters. The app never hands LitePal a Context, so the database is opened through the
// running Application (android.app.ActivityThread.currentApplication(), by reflection).
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataSupport {

	private static final String DATABASE_NAME = "litepal.db";
	private static SQLiteDatabase database;
	private static Context owner;
	private static final Set<Class<?>> READY = new HashSet<Class<?>>();

	protected DataSupport() {
	}

	/** Deletes every row of the class's table. */
	public static synchronized int deleteAll(Class<?> modelClass) {
		return database().delete(table(modelClass), null, null);
	}

	/** Appends every element to its class's table, all or none; a null collection does nothing. */
	public static synchronized <T extends DataSupport> void saveAll(Collection<T> collection) {
		if (collection == null || collection.isEmpty()) {
			return;
		}
		SQLiteDatabase db = database();
		db.beginTransaction();
		try {
			for (T model : collection) {
				insert(db, model);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** conditions[0] is the WHERE clause, the rest its '?' arguments. */
	public static synchronized ClusterQuery where(String... conditions) {
		return new ClusterQuery(conditions);
	}

	/** A query waiting for the class whose rows it reads. */
	public static class ClusterQuery {
		private final String[] conditions;

		ClusterQuery(String[] conditions) {
			this.conditions = conditions;
		}

		public <T> List<T> find(Class<T> modelClass) {
			synchronized (DataSupport.class) {
				String selection = conditions == null || conditions.length == 0 ? null : conditions[0];
				String[] args = selection == null ? null : arguments(conditions);
				List<Field> fields = columns(modelClass);
				List<T> result = new ArrayList<T>();
				Cursor cursor = database().query(table(modelClass), null, selection, args, null, null, "id");
				try {
					while (cursor.moveToNext()) {
						result.add(read(cursor, modelClass, fields));
					}
				} finally {
					cursor.close();
				}
				return result;
			}
		}
	}

	private static String[] arguments(String[] conditions) {
		String[] args = new String[conditions.length - 1];
		System.arraycopy(conditions, 1, args, 0, args.length);
		return args;
	}

	private static SQLiteDatabase database() {
		Context app = application();
		if (database == null || owner != app) {
			// a new Application (another run in the same process) has its own data directory
			database = app.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			owner = app;
			READY.clear();
		}
		return database;
	}

	private static Context application() {
		try {
			Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			if (app != null) {
				return (Context) app;
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("LitePal stand-in: no running Application", e);
		}
		throw new IllegalStateException("LitePal stand-in: no running Application");
	}

	/** Creates the class's table when first used, adding columns for fields the table lacks. */
	private static String table(Class<?> modelClass) {
		String table = modelClass.getSimpleName().toLowerCase();
		SQLiteDatabase db = database();
		if (READY.contains(modelClass)) {
			return table;
		}
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT)");
		Set<String> existing = new HashSet<String>();
		Cursor info = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		try {
			while (info.moveToNext()) {
				existing.add(info.getString(info.getColumnIndexOrThrow("name")).toLowerCase());
			}
		} finally {
			info.close();
		}
		for (Field field : columns(modelClass)) {
			if (!existing.contains(field.getName().toLowerCase())) {
				String type = field.getType() == String.class ? "TEXT" : "INTEGER";
				db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + field.getName() + " " + type);
			}
		}
		READY.add(modelClass);
		return table;
	}

	/** The stored fields: non-static, non-transient String and int fields, from the class up to DataSupport. */
	private static List<Field> columns(Class<?> modelClass) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = modelClass; c != null && c != DataSupport.class && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int mod = field.getModifiers();
				Class<?> type = field.getType();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
						|| field.getName().equalsIgnoreCase("id")) {
					continue;
				}
				if (type == String.class || type == int.class) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}

	private static void insert(SQLiteDatabase db, Object model) {
		String table = table(model.getClass());
		ContentValues values = new ContentValues();
		try {
			for (Field field : columns(model.getClass())) {
				Object value = field.get(model);
				String name = field.getName();
				if (value == null) {
					values.putNull(name);
				} else if (value instanceof String) {
					values.put(name, (String) value);
				} else {
					values.put(name, (Integer) value);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		db.insertOrThrow(table, null, values);
	}

	private static <T> T read(Cursor cursor, Class<T> modelClass, List<Field> fields) {
		try {
			Constructor<T> constructor = modelClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			T model = constructor.newInstance();
			for (Field field : fields) {
				int i = cursor.getColumnIndexOrThrow(field.getName());
				Class<?> type = field.getType();
				if (type == String.class) {
					field.set(model, cursor.isNull(i) ? null : cursor.getString(i));
				} else if (!cursor.isNull(i)) {
					field.setInt(model, cursor.getInt(i));
				}
			}
			return model;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
