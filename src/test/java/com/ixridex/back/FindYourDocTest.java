/*
 * Tests the find-your-documentation screen. It loads the default user's data from the backend,
 * searches the backend's messages for that user's document number, refuses to search when the data
 * failed to load, reloads on pull-to-refresh and has two help icons.
 */
package com.ixridex.back;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import com.ixridex.back.activity.FindYourDocActivity;

import example.backend.BackendServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FindYourDocTest extends AppTestCase {

	@Test
	public void searchesWhetherADocumentOfTheUserWasReportedFound() throws Exception {
		BackendServer.User ana = linkedAccount("ana@mail.example", "secret");
		ana.documentId = "12345678Z";
		final FindYourDocActivity find = openFromStart(R.id.btnFindDocumentation, FindYourDocActivity.class);
		// The document number arrives with the user data loaded in the background, so the test
		// waits for it.
		waitFor(() -> text(find, R.id.editTextDNI).equals("12345678Z"));
		assertEquals("ana@mail.example", text(find, R.id.textViewUsuario));

		find.findViewById(R.id.btnSearch).performClick();
		// No message mentions the number yet, so the search reports that no documents were found.
		closeDialogWith("None of your documents");

		// A message whose text contains 12345678Z makes the next search report that message.
		backend.addMessage(backend.addUser("finder@mail.example", "x"), null, "", "finder@mail.example", "", "Park",
				"I found an ID card 12345678Z on a bench");
		find.findViewById(R.id.btnSearch).performClick();
		closeDialogWith("I found an ID card 12345678Z");
	}

	@Test
	public void aSearchAfterTheUserDataFailedToLoadSendsNothing() throws Exception {
		// Changing the backend password leaves the stored hash stale, so the user-data request is
		// refused.
		linkedAccount("ana@mail.example", "secret").password = "changed elsewhere";
		FindYourDocActivity find = openFromStart(R.id.btnFindDocumentation, FindYourDocActivity.class);
		closeDialogWith("Wrong user or password");
		find.findViewById(R.id.btnSearch).performClick();
		// Without user data the search shows a toast and sends no search request.
		assertEquals(context.getString(R.string.user_data_error_obtener_datos_usuario), ShadowToast.getTextOfLatestToast());
		assertFalse(backend.requests.contains("search_documentation.php"));
	}

	@Test
	public void pullToRefreshLoadsTheNumbersAgain() throws Exception {
		BackendServer.User ana = linkedAccount("ana@mail.example", "secret");
		final FindYourDocActivity find = openFromStart(R.id.btnFindDocumentation, FindYourDocActivity.class);
		// Waits until the first load has reached the backend before changing the data.
		waitFor(() -> backend.requests.contains("get_user_data.php"));
		ana.passport = "PA777";
		// The refresh asks again and shows the new passport number.
		pullToRefresh(find, R.id.userDataSRLContainer);
		waitFor(() -> text(find, R.id.editTextPasaporte).equals("PA777"));
	}

	@Test
	public void bothHelpIconsOpenTheirHelp() throws Exception {
		FindYourDocActivity find = openFromStart(R.id.btnFindDocumentation, FindYourDocActivity.class);
		int[] icons = { R.id.imgAyudaUsuario, R.id.imgAyudaDocumentacion };
		int[] texts = { R.string.ayudaUsuario, R.string.ayudaDocumentacion };
		assertHelp(find, icons, texts);
	}
}
