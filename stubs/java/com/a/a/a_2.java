// Stand-in for the fab sheet library (not served here), under the name its caller uses:
// a(fab).a(overlay).b(sheet) opens the sheet, hiding the fab and showing the overlay and the
// sheet; .c(sheet) closes it again.
package com.a.a;

import android.support.design.widget.FloatingActionButton;
import android.view.View;

public class a_2 {

	private final FloatingActionButton fab;
	private View overlay;

	private a_2(FloatingActionButton fab) {
		this.fab = fab;
	}

	public static a_2 a(FloatingActionButton fab) {
		return new a_2(fab);
	}

	public a_2 a(View overlay) {
		this.overlay = overlay;
		return this;
	}

	public void b(View sheet) {
		fab.setVisibility(View.INVISIBLE);
		overlay.setVisibility(View.VISIBLE);
		sheet.setVisibility(View.VISIBLE);
	}

	public void c(View sheet) {
		sheet.setVisibility(View.GONE);
		overlay.setVisibility(View.GONE);
		fab.setVisibility(View.VISIBLE);
	}
}
