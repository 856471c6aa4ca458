/*
 * Checks Utils.exportQrImage with a drawn view: it writes a JPEG under BACK on external storage
 * and shows a toast, or returns false with an SD-card error when no storage is mounted.
 */
package com.ixridex.back;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;

import com.ixridex.back.util.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class ExportQrTest extends AppTestCase {

	/**
	 * A view laid out at 120 by 120 pixels, so it has a size to draw into an image.
	 */
	private View image() {
		View view = new View(context);
		view.layout(0, 0, 120, 120);
		return view;
	}

	@Test
	public void writesTheImageUnderBackOnExternalStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(Utils.exportQrImage(context, image(), "ana"));
		// The file name is the name passed in followed by "_qrcode.jpg".
		File file = new File(new File(Environment.getExternalStorageDirectory(), "BACK"), "ana_qrcode.jpg");
		assertTrue(file.length() > 0);
		// startsWith because more text follows the success string in the toast.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(context.getString(R.string.qr_code_imagen_exportada_correctamente)));
	}

	@Test
	public void withoutExternalStorageItSaysSo() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(Utils.exportQrImage(context, image(), "ana"));
		assertEquals(context.getString(R.string.qr_code_error_tarjeta_sd_no_detectada), ShadowToast.getTextOfLatestToast());
	}
}
