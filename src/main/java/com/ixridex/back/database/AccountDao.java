/*
 * Reads and writes rows of the account table through a caller-supplied SQLiteDatabase. Each row is
 * mapped to an Account through its Cursor constructor, and each Account goes back out as
 * ContentValues. All methods are static and share only the column-name constants, so the caller
 * owns the database handle and when it is opened and closed. Reads return null or an empty list
 * when nothing matches. Writes report failure by throwing DatabaseException with a message taken
 * from the passed Resources.
 */
package com.ixridex.back.database;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixridex.back.R;
import com.ixridex.back.error.DatabaseException;
import com.ixridex.back.model.Account;

import java.util.ArrayList;

public class AccountDao {

	public static final String tableName = "cuenta";
	public static final String idUserField = "id_user";
	public static final String passwordField = "password";
	public static final String emailField = "email";
	public static final String activadoField = "activado";
	public static final String restaurarPwdField = "restaurar_pwd";
	public static final String bloqueadoField = "bloqueado";
	public static final String activaField = "activa";
	/**
	 * Every SELECT in this class uses this list, so the cursor handed to Account(Cursor) always
	 * has these seven columns in this order.
	 */
	public static final String columns = idUserField + ", " + passwordField + ", " + emailField + ", " + activadoField
			+ ", " + restaurarPwdField + ", " + bloqueadoField + ", " + activaField;

	/**
	 * Returns the account whose id matches, or null if there is none; if several rows matched, the
	 * loop keeps the last one read.
	 */
	public static Account getAccountById(SQLiteDatabase sqLiteDatabase, int idUser) {
		Account account = null;
		String selectQuery = "SELECT " + columns + " FROM " + tableName + "  WHERE " + idUserField + " ='"
				+ idUser + "'";

		Cursor cursor = sqLiteDatabase.rawQuery(selectQuery, null);
		if (cursor != null) {
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop
			// body never runs and null is returned.
			cursor.moveToFirst();

			while (cursor.isAfterLast() == false) {
				account = new Account(cursor);
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		return account;
	}

	/**
	 * Same lookup as getAccountById but keyed on email; an email that matches no row returns null,
	 * and with several matches the last row wins.
	 */
	public static Account getAccountByEmail(SQLiteDatabase sqLiteDatabase, String email) {
		Account account = null;
		String selectQuery = "SELECT " + columns + " FROM " + tableName + "  WHERE " + emailField + " = ?";

		// The email is bound as an argument instead of being concatenated into the SQL
		Cursor cursor = sqLiteDatabase.rawQuery(selectQuery, new String[] { String.valueOf(email) });
		if (cursor != null) {
			cursor.moveToFirst();

			while (cursor.isAfterLast() == false) {
				account = new Account(cursor);
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		return account;
	}

	/**
	 * Builds one Account per row in the order the query returns them; an empty table yields an
	 * empty list, never null.
	 */
	public static ArrayList<Account> getAllAccounts(SQLiteDatabase sqLiteDatabase) {
		ArrayList<Account> accounts = new ArrayList<Account>();

		String selectQuery = "SELECT " + columns + " FROM " + tableName;

		Cursor cursor = sqLiteDatabase.rawQuery(selectQuery, null);
		if (cursor != null) {
			cursor.moveToFirst();

			while (cursor.isAfterLast() == false) {
				accounts.add(new Account(cursor));
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		return accounts;
	}

	/**
	 * execSQL signals failure by throwing SQLException, which is rewrapped with a localized
	 * message and kept as the cause.
	 */
	public static void deleteAllAccounts(Resources resources, SQLiteDatabase sqLiteDatabase)
			throws DatabaseException {
		try {
			String sql = "DELETE FROM " + tableName;
			sqLiteDatabase.execSQL(sql);
		}
		catch (SQLException ex) {
			throw new DatabaseException(resources.getString(R.string.accounts_error_borrar_cuentas), ex);
		}
	}

	public static void deleteAccount(Resources resources, SQLiteDatabase sqLiteDatabase, int idUser)
			throws DatabaseException {
		String sql = "DELETE FROM " + tableName + " WHERE " + idUserField + " ='" + idUser + "'";
		try {
			sqLiteDatabase.execSQL(sql);
		}
		catch (SQLException ex) {
			throw new DatabaseException(resources.getString(R.string.accounts_error_borrar_cuenta), ex);
		}
	}

	/**
	 * All seven columns, the id included, are written; insert returns -1 on error, which is turned
	 * into a DatabaseException without a cause.
	 */
	public static void insertAccount(Resources resources, SQLiteDatabase sqLiteDatabase, Account account)
			throws DatabaseException {
		ContentValues values = new ContentValues();
		values.put(idUserField, account.getUserId());
		values.put(passwordField, account.getPassword());
		values.put(emailField, account.getEmail());
		values.put(activadoField, account.isActivated());
		values.put(restaurarPwdField, account.isPasswordRestore());
		values.put(bloqueadoField, account.isBlocked());
		values.put(activaField, account.isActive());

		if (sqLiteDatabase.insert(tableName, null, values) == -1) {
			throw new DatabaseException(resources.getString(R.string.accounts_error_insertar_cuenta));
		}
	}

	/**
	 * Looks for rows whose active column equals 1; none gives null, and if more than one is
	 * flagged the last row read is returned.
	 */
	public static Account getActiveAccount(SQLiteDatabase sqLiteDatabase) {
		Account account = null;
		String selectQuery = "SELECT " + columns + " FROM " + tableName + " WHERE " + activaField + " = " + "1";

		Cursor cursor = sqLiteDatabase.rawQuery(selectQuery, null);
		if (cursor != null) {
			cursor.moveToFirst();

			while (cursor.isAfterLast() == false) {
				account = new Account(cursor);
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		return account;
	}

	/**
	 * Rewrites every column except the id, which instead selects the row to change; a null account
	 * is ignored without error.
	 */
	public static void updateAccount(Resources resources, SQLiteDatabase sqLiteDatabase, Account account)
			throws DatabaseException {
		if (account != null) {
			ContentValues values = new ContentValues();
			values.put(passwordField, account.getPassword());
			values.put(emailField, account.getEmail());
			values.put(activadoField, account.isActivated());
			values.put(restaurarPwdField, account.isPasswordRestore());
			values.put(bloqueadoField, account.isBlocked());
			values.put(activaField, account.isActive());

			// A count below 1 means no row has this id, so the update is reported as a failure
			// instead of silently doing nothing.
			if (sqLiteDatabase.update(tableName, values,
					idUserField + "='" + account.getUserId() + "'", null) < 1) {
				throw new DatabaseException(resources.getString(R.string.accounts_error_actualizar_cuenta));
			}
		}
	}
}
