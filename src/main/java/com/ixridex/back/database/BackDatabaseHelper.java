/*
 * Wraps the app's SQLite file in a SQLiteOpenHelper and exposes static helpers that each build a
 * new helper, open a writable database, delegate to AccountDao or InitialMessageDao, then close
 * the database and the helper. onCreate builds the cuenta and mensaje_inicial tables and seeds the
 * message flag using the Resources captured by the constructor. The framework calls onCreate
 * lazily, so that field is always set by the time it is needed. replaceAccounts swaps the whole
 * account set inside one transaction, carrying over stored passwords and choosing which account is
 * active.
 */
package com.ixridex.back.database;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixridex.back.R;
import com.ixridex.back.error.DatabaseException;
import com.ixridex.back.model.Account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BackDatabaseHelper
		extends SQLiteOpenHelper
{
	/**
	 * Kept from the constructor because onCreate receives only the database, yet needs Resources
	 * to seed the initial-message row.
	 */
	private Resources resources;

	/**
	 * Integer codes stored in mensaje_inicial.mostrar; isMessageVisible treats only shownValue as
	 * visible, so any other stored number reads as hidden.
	 */
	public static int shownValue = 1;
	public static int hiddenValue = 0;

	public BackDatabaseHelper(Context context)
	{
		// SQLiteOpenHelper defers opening, so onCreate runs on the first getWritableDatabase call
		// when back.db does not exist yet.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		resources = context.getResources();
	}

	private static final String[] accountColumns = {"id_user", "email", "password", "activado", "restaurar_pwd", "bloqueado", "activa"};

	private static final String[] messageColumns = {"mostrar"};

	private static final String DATABASE_NAME = "back.db";

	private static final int DATABASE_VERSION = 1;

	/**
	 * Read-only lookup from table name to column list, built once at class load; after the
	 * unmodifiable wrap, any put throws UnsupportedOperationException.
	 */
	private static final Map<String, String[]> tableColumns;
	static
	{
		Map<String, String[]> aMap = new HashMap<String, String[]>();

		aMap.put("configuracion", accountColumns);		

		tableColumns = Collections.unmodifiableMap(aMap);
	}

	

	/**
	 * Obtiene una cuenta de la base de datos
	 * @param context - Contexto de la aplicación
	 * @param userId - Id del usuario
	 * @return Account
	 */
	public static Account getAccount(Context context, int userId) throws DatabaseException
	{
		BackDatabaseHelper dbHelper = new BackDatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Account account = AccountDao.getAccountById(db, userId);
		db.close();
		dbHelper.close();

		return account;
	}

	public static Account getAccountByEmail(Context context, String email) throws DatabaseException
	{
		BackDatabaseHelper dbHelper = new BackDatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Account account = AccountDao.getAccountByEmail(db, email);
		db.close();
		dbHelper.close();

		return account;
	}

	public static void saveAccount(Context context, Account account) throws DatabaseException
	{
		BackDatabaseHelper dbHelper = new BackDatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		AccountDao.insertAccount(context.getResources(), db, account);
		db.close();
		dbHelper.close();
	}

	public static void replaceAccounts(Context context, ArrayList<Account> accountList) throws DatabaseException
	{
		//Obtenemos la cuenta activa de la base de datos
		boolean isFoundActiveAccount = false;
		BackDatabaseHelper dbHelper = new BackDatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Read before the delete so the previously active user can be matched by user id in the
		// incoming list; the loop stops at the first match.
		Account currentAccount = AccountDao.getActiveAccount(db);
		if(currentAccount != null)
		{
			for(int i =0; i<accountList.size(); i++)
			{
				Account account = accountList.get(i);
				if(currentAccount.getUserId() == account.getUserId())
				{
					account.setActive(true);
					isFoundActiveAccount = true;
					break;
				}
			}
		}
		// Old rows are also captured before deletion, since once the table is emptied they are the
		// only source of stored passwords.
		ArrayList<Account> oldAccounts = AccountDao.getAllAccounts(db);
		// The delete and the inserts share one transaction: if endTransaction runs without
		// setTransactionSuccessful, the table keeps its previous rows.
		db.beginTransaction();
		try
		{
			//Eliminamos todas las cuentas de la base de datos
			AccountDao.deleteAllAccounts(context.getResources(), db);
			String strFailedAccounts = "";
			boolean isAnyAccountFailed = false;
			//Añadimos a la base de datos las cuentas nuevas
			for(int i=0; i<accountList.size(); i++)
			{
				Account accountNew = accountList.get(i);
				for (int j=0; j<oldAccounts.size(); j++)
				{
					Account accountOld = oldAccounts.get(j);
					// Matching is by email, not user id; an incoming account whose email appears
					// among the old rows takes the stored password, and when old emails repeat,
					// the last one wins.
					if(accountNew.getEmail().equals(accountOld.getEmail()))
					{
						//Conservamos la contraseña almacenada de la cuenta con el mismo email
						accountNew.setPassword(accountOld.getPassword());
					}
				}
				// When the previous active user is absent from the new list, or none was active,
				// the first incoming account becomes active; for example, an old active id 7 and
				// new ids 3 and 5 make id 3 active.
				if(i == 0 && !isFoundActiveAccount)
				{
					accountNew.setActive(true);
				}
				try
				{
					AccountDao.insertAccount(context.getResources(), db, accountNew);
				}
				catch(DatabaseException e)
				{
					// An account that had a password but failed to insert aborts everything:
					// rethrowing skips setTransactionSuccessful, so the delete is rolled back. An
					// account without a password is skipped instead, and its email is collected
					// for the error text.
					if(accountNew.getPassword() != null)
					{
						//Lanzamos la excepción
						throw e;
					}
					else
					{
						isAnyAccountFailed = true;
						// The first failure puts the heading text in front; each failure then adds
						// a newline and " - " plus its email, giving one email per line.
						if(strFailedAccounts.length() == 0)
							strFailedAccounts = context.getString(R.string.main_error_obtener_cuentas_1);
						if(strFailedAccounts.length() > 0)
							strFailedAccounts += "\n";
						strFailedAccounts += " - " + accountNew.getEmail();
					}
				}
			}
			// Marked successful before the partial-failure handling, so endTransaction commits the
			// delete and the inserted accounts even though a DatabaseException is thrown below.
			db.setTransactionSuccessful();
			if(isAnyAccountFailed)
			{
				strFailedAccounts += "\n" + context.getString(R.string.main_error_obtener_cuentas_2);
				//Comprobamos cuál es la cuenta activa
				ArrayList<Account> accounts = AccountDao.getAllAccounts(db);
				// If the account chosen as active was one that failed to insert, no stored row is
				// active, so the first remaining row is promoted; with no rows left, nothing is
				// updated.
				if(accounts.size() > 0)
				{
					Account activeAccount = AccountDao.getActiveAccount(db);
					if(activeAccount == null)
					{
						//Se debe establecer como activa la primera cuenta de la lista
						Account newAccount = accounts.get(0);
						newAccount.setActive(true);
						AccountDao.updateAccount(context.getResources(), db, newAccount);
					}
				}
				// The caller gets the skipped emails as the exception message, while the rows that
				// did insert stay saved.
				throw new DatabaseException(strFailedAccounts);
			}
		}
		catch (DatabaseException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			// Runs on both the commit and rollback paths; with an empty accountList the loop does
			// nothing, and the committed result is an empty table.
			db.endTransaction();
			db.close();
			dbHelper.close();
		}
	}

	/**
	 * Cambiar el estado para que se muestre el mensajes de inicio de Back
	 * @param context - Contexto de la aplicación
	 * @param value - Indica si se debe mostrar el mensaje
	 */
	public static void setMessageVisible(Context context, boolean value) throws DatabaseException
	{
		BackDatabaseHelper dbHelper = new BackDatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try
		{
			InitialMessageDao.setShowInitialMessage(context.getResources(), db, value);
		}
		catch (DatabaseException e)
		{
			// Rewrapped with the original as cause; the finally block closes the connection
			// whether or not the update succeeded.
			throw new DatabaseException(e.getMessage(), e);
		}
		finally
		{
			db.close();
			dbHelper.close();
		}
	}

	/**
	 * Obtiene si se debe mostrar el mensaje de inicio o no desde la base de datos
	 * @param context - Contexto de la aplicación
	 * @return true si se debe mostrar el mensaje o false en caso contrario
	 */
	public static boolean isMessageVisible(Context context)
	{
		BackDatabaseHelper dbHelper = new BackDatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = InitialMessageDao.queryShowInitialMessage(db);
		boolean value = false;
		// An empty cursor reports isAfterLast as true, so a missing row leaves the default false.
		if(cursor != null && !cursor.isAfterLast())
		{
			cursor.moveToFirst();
			// Only the stored value shownValue (1) counts as visible.
			if(cursor.getInt(cursor.getColumnIndexOrThrow("mostrar")) == shownValue)
			{
				value = true;
			}
			else
			{
				value = false;
			}
		}
		if(cursor != null)
		{
			cursor.close();
		}
		db.close();
		dbHelper.close();
		return value;
	}

	/**
	 * Obtiene todas las cuentas almacenadas en la base de datos
	 * @param context - Contexto de la aplicación
	 */
	public static ArrayList<Account> getAccounts(Context context)
	{
		BackDatabaseHelper dbHelper = new BackDatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ArrayList<Account> accountList = AccountDao.getAllAccounts(db);
		db.close();
		dbHelper.close();
		return accountList;
	}

	public static void deleteAccount(Context context, int userId)throws DatabaseException
	{
		BackDatabaseHelper dbHelper = new BackDatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		AccountDao.deleteAccount(context.getResources(), db, userId);
		db.close();
		dbHelper.close();
	}

	public static void updateAccount(Context context, Account account)throws DatabaseException
	{
		BackDatabaseHelper dbHelper = new BackDatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		AccountDao.updateAccount(context.getResources(), db, account);
		db.close();
		dbHelper.close();
	}

	public static Account getCurrentAccount(Context context)
	{
		BackDatabaseHelper dbHelper = new BackDatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Account account = AccountDao.getActiveAccount(db);
		db.close();
		dbHelper.close();
		return account;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		String sqlInstruction;
		// The TINYINT columns hold 0 or 1 flags that Account's cursor constructor maps back to
		// booleans; password is NOT NULL, so every row needs a stored password.
		sqlInstruction = "CREATE TABLE cuenta ("
				+ "\tid_user INTEGER PRIMARY KEY, "
				+ "\temail VARCHAR(100), "
				+ "\tpassword VARCHAR(128) NOT NULL, "
				+ "\tactivado TINYINT(1) NOT NULL, "
				+ "\trestaurar_pwd TINYINT(1) NOT NULL, "
				+ "\tbloqueado TINYINT(1) NOT NULL, "
				+ "\tactiva TINYINT(1));";
		db.execSQL(sqlInstruction);

		sqlInstruction = "CREATE TABLE mensaje_inicial ("
				+ "\tmostrar INTEGER);";
		db.execSQL(sqlInstruction);
		// Seeds the flag row right after the table exists, using the resources set in the
		// constructor.
		InitialMessageDao.resetInitialMessage(resources, db);

	}

	/**
	 * With the empty body, raising DATABASE_VERSION leaves the existing schema and rows unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}

}
