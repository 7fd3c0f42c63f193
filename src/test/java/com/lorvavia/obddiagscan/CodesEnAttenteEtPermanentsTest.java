/*
 * Opens the pending-codes and permanent-codes screens against a simulated car and checks which
 * mode request was sent (07 or 0A), which codes are listed and the description of the first one. A
 * third test runs all three code screens in turn on a car using protocol 8.
 */
package com.lorvavia.obddiagscan;

import static com.lorvavia.obddiagscan.DTCTest.codes;
import static com.lorvavia.obddiagscan.DTCTest.ouvrir;
import static com.lorvavia.obddiagscan.DTCTest.texte;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodesEnAttenteEtPermanentsTest {

	/**
	 * Each category holds different codes, so any leak between them would show up in a screen's
	 * list.
	 */
	private static final String VOITURE = "protocole = 3\nmil = on\nstockes = P0133\nen_attente = P0171 C0035\npermanents = U0100\n";

	@Test
	public void codesEnAttente() throws Exception {
		// Maker 0 is the "Aucun constructeur" entry, so only the generic tables apply.
		Appli appli = ouvrir(VOITURE, 0, "button_DTC_Unconfirmed");

		assertEquals(DTC_Unconfirmed3.class, appli.ecran().getClass());
		assertEquals("Codes défauts en attente", texte(appli, "textView_DTC_Title"));
		assertTrue(appli.adaptateur.commandes.contains("07"));
		assertEquals("P0171 C0035", codes(appli));
		assertEquals("2", texte(appli, "editText_dtc_nb"));
		assertEquals("Mélange trop pauvre (banc 1)", texte(appli, "editText_dtc_design"));
	}

	@Test
	public void codesPermanents() throws Exception {
		Appli appli = ouvrir(VOITURE, 0, "button_DTC_Permanent");

		assertEquals(DTC_permament.class, appli.ecran().getClass());
		assertEquals("Codes défauts permanents", texte(appli, "textView_DTC_Title"));
		assertTrue(appli.adaptateur.commandes.contains("0A"));
		assertEquals("U0100", codes(appli));
		assertEquals("1", texte(appli, "editText_dtc_nb"));
		assertEquals("Perte de communication avec le calculateur moteur (ECM/PCM \"A\")", texte(appli, "editText_dtc_design"));
	}

	/**
	 * The test goes back to the start screen between screens and waits for it to settle, so each
	 * screen reads on its own connection.
	 */
	@Test
	public void codesLusEnCan11BitsA250Kbits() throws Exception {
		// L'adaptateur est regle sur le protocole de la voiture (AT SP 8), pas sur celui a 500 kbit/s
		Appli appli = ouvrir("protocole = 8\nmil = on\nstockes = P0133\nen_attente = P0171\npermanents = U0100\n", 0, "button_DTC");
		assertEquals("P0133", codes(appli));
		appli.etape("back");
		appli.attendre(300, 5000);
		appli.etape("button_DTC_Unconfirmed");
		appli.attendre(500, 30000);
		assertEquals("P0171", codes(appli));
		appli.etape("back");
		appli.attendre(300, 5000);
		appli.etape("button_DTC_Permanent");
		appli.attendre(500, 30000);
		assertEquals("U0100", codes(appli));
		// The expected command is lower case, exactly as the simulated adapter recorded it.
		assertTrue(appli.adaptateur.commandes.contains("at sp 8"));
	}
}
