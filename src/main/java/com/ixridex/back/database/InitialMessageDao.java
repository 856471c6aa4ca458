/*
 * Stores whether an initial message should be shown, as a flag column in its own table using the
 * shown and hidden values from BackDatabaseHelper. resetInitialMessage empties the table and
 * inserts one row set to shown. setShowInitialMessage then changes that flag, and
 * queryShowInitialMessage reads it back.
 */
package com.ixridex.back.database;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixridex.back.R;
import com.ixridex.back.error.DatabaseException;

public class InitialMessageDao {

	public static final String tableName = "mensaje_inicial";
	public static final String mostrarField = "mostrar";

	/**
	 * Returns the open cursor without reading it, so the caller must move to its first row and
	 * close it.
	 */
	public static Cursor queryShowInitialMessage(SQLiteDatabase sqLiteDatabase) {
		String selectQuery = "SELECT " + mostrarField + " FROM " + tableName;
		return sqLiteDatabase.rawQuery(selectQuery, null);
	}

	public static void setShowInitialMessage(Resources resources, SQLiteDatabase sqLiteDatabase, boolean shown)
			throws DatabaseException {
		ContentValues values = new ContentValues();
		values.put(mostrarField, shown ? BackDatabaseHelper.shownValue : BackDatabaseHelper.hiddenValue);
		// With no where clause the update applies to every row in the table.
		if (sqLiteDatabase.update(tableName, values, null, null) == -1) {
			throw new DatabaseException(resources.getString(R.string.app_error_modificar_mensaje_inicial));
		}
	}

	/**
	 * Deleting first leaves the table with exactly one row after the insert, whatever it held
	 * before.
	 */
	public static void resetInitialMessage(Resources resources, SQLiteDatabase sqLiteDatabase) {
		String sql = "DELETE FROM " + tableName;
		sqLiteDatabase.execSQL(sql);
		ContentValues values = new ContentValues();
		values.put(mostrarField, BackDatabaseHelper.shownValue);
		sqLiteDatabase.insert(tableName, null, values);
	}
}
