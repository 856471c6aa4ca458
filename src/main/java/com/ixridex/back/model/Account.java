/*
 * Holds one user account: id, email, password and four flags for activation, password restore,
 * blocked and active. It is filled either from a row of the cuenta table, where a flag column
 * equal to 1 means true and any other value means false, or from a JSON object that carries no
 * password and starts inactive. Both constructors go through the public setters. A subclass that
 * overrides one, such as setEmail, therefore receives the value during construction.
 */
package com.ixridex.back.model;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {

	private int userId;
	private String password;
	private String email;
	private boolean activated;
	private boolean passwordRestore;
	private boolean blocked;
	private boolean active;
	
	/**
	 * Inicializa una cuenta vacía que no está activa
	 */
	public Account()
	{
		// Starts inactive until a caller such as replaceAccounts sets the flag.
		setActive(false);
	}
	
	/**
	 * Inicializa el objeto con los datos del usuario en la base de datos
	 * @param cursor - Fila de la tabla de cuentas
	 */
	public Account(Cursor cursor)
	{
		// Each column is looked up by name, so a cursor lacking any of these columns makes
		// getColumnIndexOrThrow throw IllegalArgumentException.
		setUserId(cursor.getInt(cursor.getColumnIndexOrThrow("id_user")));
		setPassword(cursor.getString(cursor.getColumnIndexOrThrow("password")));
		setEmail(cursor.getString(cursor.getColumnIndexOrThrow("email")));
		if(cursor.getInt(cursor.getColumnIndexOrThrow("activado")) == 1)
			setActivated(true);
		else
			setActivated(false);
		if(cursor.getInt(cursor.getColumnIndexOrThrow("restaurar_pwd")) == 1)
			setPasswordRestore(true);
		else
			setPasswordRestore(false);
		if(cursor.getInt(cursor.getColumnIndexOrThrow("bloqueado")) == 1)
			setBlocked(true);
		else
			setBlocked(false);
		if(cursor.getInt(cursor.getColumnIndexOrThrow("activa")) == 1)
			setActive(true);
		else
			setActive(false);
	}
	
	/**
	 * Inicializa el objeto con los datos del usuario de un objeto JSON (sin contraseña)
	 * @param json - Objeto JSON
	 */
	public Account(JSONObject json)
	{
		try 
		{
			// Numbers arrive as strings and go through Integer.parseInt. A non-numeric value
			// throws NumberFormatException out of the constructor, while a missing key only prints
			// the JSONException and leaves the later fields at their defaults.
			setUserId(Integer.parseInt(json.getString("id_user")));
			setEmail(json.getString("email"));
			if(Integer.parseInt(json.getString("activado")) == 1)
				setActivated(true);
			else
				setActivated(false);
			if(Integer.parseInt(json.getString("restaurar_pwd")) == 1)
				setPasswordRestore(true);
			else
				setPasswordRestore(false);
			if(Integer.parseInt(json.getString("bloqueado")) == 1)
				setBlocked(true);
			else
				setBlocked(false);
			// The password stays null here; replaceAccounts later fills it from a stored account
			// with the same email.
			setActive(false);
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}	
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}
	
	public void setActivated(boolean activated) 
	{
		this.activated = activated;
	}

	public String getEmail() 
	{
		return email;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPasswordRestore(boolean passwordRestore) 
	{
		this.passwordRestore = passwordRestore;
	}

	public String getPassword() {
		return password;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public void setActive(boolean active) 
	{
		this.active = active;
	}

	public boolean isActivated() {
		return activated;
	}

	public boolean isPasswordRestore() 
	{
		return passwordRestore;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public boolean isActive() 
	{
		return active;
	}

}
