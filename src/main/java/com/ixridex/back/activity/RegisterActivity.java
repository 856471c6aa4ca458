/*
 * Runs the account-linking screen of LinkActivity against a registration address and gives it its
 * own toolbar title.
 */
package com.ixridex.back.activity;

import android.os.Bundle;

import com.ixridex.back.R;

/** Registra una cuenta nueva y vincula a ella este dispositivo: el mismo flujo que LinkActivity. */
public class RegisterActivity extends LinkActivity {

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the address is already in place during the inherited
		// setup.
		linkUrl = "https://www.link-service.example/register.php";
		super.onCreate(savedInstanceState);
		// The toolbar field is only usable after super.onCreate, so the title is changed
		// afterwards.
		toolbar.setTitle(getString(R.string.register_title));
	}
}
