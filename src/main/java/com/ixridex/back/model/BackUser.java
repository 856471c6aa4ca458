package com.ixridex.back.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BackUser extends Account 
{
	private String idBack;
	private String name;
	private String surname;
	private String userEmail;
	private String secondaryEmail;
	private String documentId;
	private String drivingLicense;
	private String passport;
	
	
	/**
	 * Crea un objeto de tipo usuario de Back a partir de un objeto JSON
	 * @param json - Datos de un usuario de Back
	 */
	public BackUser(JSONObject json) {
		// The parent constructor calls the overridden setEmail, so "email" already lands in
		// userEmail. userEmail has no field initializer; adding one would reset it after super
		// returns.
		super(json);		
		try 
		{
			setIdBack(json.getString("id_back"));
			setName(json.getString("nombre"));
			setSurname(json.getString("apellidos"));
			setEmail(json.getString("email"));
			setSecondaryEmail(json.getString("email2"));
			setDocumentId(json.getString("docId"));
			setDrivingLicense(json.getString("permisoConducir"));
			setPassport(json.getString("pasaporte"));
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	public BackUser() {
		super();
	}

	
	/**
	 * The email setter and getter use userEmail, so Account's own email field stays null for a
	 * BackUser. The "email2" key goes to secondaryEmail instead.
	 */
	@Override
	public void setEmail(String email) 
	{
		this.userEmail = email;
	}
	
	@Override
	public String getEmail() 
	{
		return this.userEmail;
	}
	
	public void setIdBack(String idBack) 
	{
		this.idBack = idBack;
	}

	public void setName(String name) 
	{
		this.name = name;
	}

	
	public void setSurname(String surname) 
	{
		this.surname = surname;
	}

	public void setSecondaryEmail(String secondaryEmail) {
		this.secondaryEmail = secondaryEmail;
	}

	public void setDocumentId(String documentId) 
	{
		this.documentId = documentId;
	}

	public void setDrivingLicense(String drivingLicense) 
	{
		this.drivingLicense = drivingLicense;
	}

	public String getIdBack() {
		return idBack;
	}
	public void setPassport(String passport) 
	{
		this.passport = passport;
	}


	public String getName() 
	{
		return name;
	}


	public String getSurname() {
		return surname;
	}

	public String getSecondaryEmail() 
	{
		return secondaryEmail;
	}

	public String getDocumentId() {
		return documentId;
	}

	public String getDrivingLicense() 
	{
		return drivingLicense;
	}

	public String getPassport() 
	{
		return passport;
	}
	
	
}
