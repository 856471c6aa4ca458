/*
 * Shows the account list, one row per Account, with the email in the row's txt_account view.
 */
package com.ixridex.back.messages;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixridex.back.R;
import com.ixridex.back.activity.AccountsActivity;
import com.ixridex.back.model.Account;

import java.util.ArrayList;

/** Filas de la lista de cuentas: cada una muestra el email de su cuenta. */
public class AccountListAdapter extends ArrayAdapter<Account> {

	public AccountListAdapter(AccountsActivity activity, ArrayList<Account> accounts) {
		// With a text view id, ArrayAdapter inflates account_row itself and fills txt_account from
		// toString.
		super(activity, R.layout.account_row, R.id.txt_account, accounts);
	}

	/** AccountsActivity finds the tapped account by the email this row shows. */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent reuses convertView when it has one; the next line overwrites its toString
		// text with the email.
		View row = super.getView(position, convertView, parent);
		((TextView) row.findViewById(R.id.txt_account)).setText(getItem(position).getEmail());
		return row;
	}
}
