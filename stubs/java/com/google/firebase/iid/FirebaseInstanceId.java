// Stand-in for Firebase's push registration (not served here; sign-in and push services are not
// rebuilt): one token, made on first use and kept for the rest of the install's run.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	private final String token = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	/**
	 * Never null here, unlike Firebase, which gives null until a token has been made.
	 */
	public String getToken() {
		return token;
	}
}
