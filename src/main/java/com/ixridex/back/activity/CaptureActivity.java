package com.ixridex.back.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.ixridex.back.R;

/** Captura mediante la cámara un código QR y lo devuelve para que se pueda procesar en el código de la aplicación. */
public class CaptureActivity extends AppCompatActivity {

	/** Toolbar de la aplicación en la parte superior. */
	Toolbar toolbar;

	/** Vista con el código de barra. */
	private CompoundBarcodeView barcodeView;


	/** Objeto para obtener datos desde el código de barra. */
	private CaptureManager capture;

	/** Vista que muestra anuncios de Google. */
	private AdView adView;


	/** Establece el diseño de la actividad y obtiene la vista del escáner de códigos de barras.
	 * @return Vista del escáner de códigos de barras. */
	protected CompoundBarcodeView createBarcodeView() {
		// The layout must be set before the lookup below, or findViewById finds nothing. The
		// layout has to contain a view with id zxing_barcode_scanner.
		setContentView(R.layout.zxing_capture);
		return (CompoundBarcodeView) findViewById(R.id.zxing_barcode_scanner);
	}

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This call sets the content view, so it has to run before the toolbar lookup. The toolbar
		// is found in that layout.
		barcodeView = createBarcodeView();

		toolbar = (Toolbar)findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.qr_code_scanner_title));
		setSupportActionBar(toolbar);
		// Mostrar el botón en la parte superior izquierda
		ActionBar ab = getSupportActionBar();
		if(ab != null){
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
		}

		// Obtener información desde el código de barras
		capture = new CaptureManager(this, barcodeView);
		// Saved state goes to the capture manager here, and onSaveInstanceState hands it back.
		// That lets a recreated activity resume the scan.
		capture.initializeFromIntent(getIntent(), savedInstanceState);
		capture.decode();

		// Cargar los anuncios de Google
		adView = (AdView)findViewById(R.id.scanQRAdView);
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice("1138CE39E531C23CE4BD8AC11778F0A5").build();
		adView.loadAd(adRequest);
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		capture.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The scanner view sees each key first. Only keys it does not handle reach the default
		// behaviour.
		return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Acción del botón de volver
		if(item.getItemId() == android.R.id.home){
			// RESULT_FIRST_USER lets the caller tell the back button apart from a finished scan.
			setResult(RESULT_FIRST_USER);
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();
		capture.onPause();

	}

	/** {@inheritDoc} */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission results go to the capture manager so it can react to any request it made.
		// Nothing else here handles them.
		capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		capture.onResume();
	}

	/** {@inheritDoc} */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		capture.onSaveInstanceState(outState);
	}

}
