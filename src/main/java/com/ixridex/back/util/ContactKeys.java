/*
 * Key names for up to three phone numbers and emails; each values array pairs by index with its
 * types array, e.g. phones[1] with phoneTypes[1].
 */
package com.ixridex.back.util;

public final class ContactKeys {

	public final static String[] phones = { "phone", "secondary_phone",
			"tertiary_phone" };
	public final static String[] phoneTypes = { "phone_type",
			"secondary_phone_type", "tertiary_phone_type" };

	public final static String[] emails = { "email", "secondary_email",
			"tertiary_email" };
	public final static String[] emailTypes = { "email_type",
			"secondary_email_type", "tertiary_email_type" };
}
