/*
 * Carries one message received as JSON: ids, tray numbers, state, sender contact details, text,
 * place and a date ready for display. The JSON constructor reads every field through getString,
 * converts the numeric ones with Integer.valueOf and reformats the date. The remaining members are
 * plain accessors.
 */
package com.ixridex.back.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Message 
{
	
	private int messageId;
	private String backId;
	private int tray;
	private String name;
	private String senderReceiverBackId;
	private int initialTray;
	private String phone;
	private int userId;
	private int state;
	private String email;
	private String text;
	private String date;
	private String place;
	
	public Message()
	{
	}
	
	/**
	 * Crea un objeto de tipo mensaje a partir de un objeto JSON
	 * @param json - Datos de un mensaje
	 */
	public Message(JSONObject json)
	{
		//Obtenemos los datos del mensaje
		try 
		{
			// A missing key makes getString throw JSONException, which is caught at the end, so
			// every field after that key keeps its default; a non-numeric id throws
			// NumberFormatException out of the constructor.
			if(json.getString("id_mensaje") != null)
				setMessageId(Integer.valueOf(json.getString("id_mensaje")));
			if(json.getString("id_user") != null)
				setUserId(Integer.valueOf(json.getString("id_user")));
			if(json.getString("id_back") != null)
				setBackId(json.getString("id_back"));
			// A JSON null reads back as the text "null", so that text is compared explicitly;
			// senderReceiverBackId then stays null instead of holding the word.
			if(!json.getString("id_back_sender_receiver").equals("null"))
				setSenderReceiverBackId(json.getString("id_back_sender_receiver"));
			setName(json.getString("nombre"));
			setPhone(json.getString("telefono"));
			setEmail(json.getString("email"));
			setPlace(json.getString("lugar"));
			setText(json.getString("mensaje"));
			String date = json.getString("fecha");
			// Converts the year-first, hyphenated pattern to a day-first pattern with slashes,
			// keeping the time. Both formatters use the same default time zone, so the clock time
			// is unchanged.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat desiredFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			try 
			{
				// If the text does not fit the input pattern, the ParseException is printed and
				// the original string is stored unchanged.
				Date dateElement = format.parse(date);
				date = desiredFormat.format(dateElement);
			} 
			catch (ParseException e) 
			{
				e.printStackTrace();
			}
			setDate(date);
			// Tray, initial tray and state are stored as plain integers with no range check.
			if(json.getString("bandeja") != null)
				setTray(Integer.valueOf(json.getString("bandeja")));
			if(json.getString("bandeja_inicial") != null)
				setInitialTray(Integer.valueOf(json.getString("bandeja_inicial")));
			if(json.getString("estado") != null)
				setState(Integer.valueOf(json.getString("estado")));
			
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) 
	{
		this.messageId = messageId;
	}

	public void setBackId(String backId) 
	{
		this.backId = backId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setSenderReceiverBackId(String senderReceiverBackId) 
	{
		this.senderReceiverBackId = senderReceiverBackId;
	}

	public String getBackId() {
		return backId;
	}

	public void setTray(int tray) {
		this.tray = tray;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSenderReceiverBackId() {
		return senderReceiverBackId;
	}

	public void setInitialTray(int initialTray) {
		this.initialTray = initialTray;
	}

	public void setPhone(String phone) 
	{
		this.phone = phone;
	}

	public String getName() {
		return name;
	}

	public void setState(int state) 
	{
		this.state = state;
	}

	public void setEmail(String email) 
	{
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getEmail() {
		return email;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getText() {
		return text;
	}

	public String getDate() {
		return date;
	}
	
	public void setPlace(String place) {
		this.place = place;
	}
	
	public int getState() 
	{
		return state;
	}
	
	public String getPlace() {
		return place;
	}

}
