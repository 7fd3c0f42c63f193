/*
 * Runs the start screen against a simulated car and checks what the connection learns: interface
 * type, protocol, readable PIDs, manufacturer and its code table. It then checks the extras passed
 * to a code screen, and the alert shown when no device is paired or the device does not answer.
 * PID_is_readable and Current_Vehicule are static on MainActivity, so they are read after the
 * connection step has finished.
 */
package com.lorvavia.obddiagscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import elm327.Elm327;
import elm327.Voiture;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void connexionApprendLaVoitureEtOuvreLesEcrans() throws Exception {
		Appli appli = new Appli(Voiture.texte("protocole = 6\nmil = on\nstockes = P0133\n"
				+ "01 0C = 1A F8\n01 2F = A0\n01 46 = 41\n"));
		// Spinner position 3 selects the manufacturer whose name and code table are asserted
		// below.
		appli.etape("spinner_constructeur=3");
		appli.etape("button_connect");
		appli.attendre(500, 20000);

		assertEquals("Interface : ELM_Bluetooth_8bits\nProtocole : CAN_11bit_500\nPID lisibles : 3",
				((TextView) appli.vue("textView_status")).getText().toString());
		// 01 00, 01 20 et 01 40 : le bit 7 du premier octet est le PID base+1
		boolean[] lisibles = MainActivity.PID_is_readable;
		// The car answers 01 2F and 01 46, and the range PIDs 01 20 and 01 40 are then marked
		// readable. 01 60, with no answered PID above it, is not marked.
		assertTrue(lisibles[0x01] && lisibles[0x0C] && lisibles[0x20] && lisibles[0x2F] && lisibles[0x40] && lisibles[0x46]);
		assertFalse(lisibles[0x0D] || lisibles[0x21] || lisibles[0x41] || lisibles[0x60]);
		assertEquals("Toyota", MainActivity.Current_Vehicule.Constructeur);
		assertEquals("DTC_TOYOTA", MainActivity.Current_Vehicule.dtc_table);

		// The click only records the Intent, which is read back to check each extra the code
		// screens rely on.
		appli.vue("button_DTC_Permanent").performClick();
		Intent demande = shadowOf(appli.ecran()).getNextStartedActivity();
		assertEquals(DTC_permament.class.getName(), demande.getComponent().getClassName());
		assertEquals("OBDII", demande.getStringExtra("PortName"));
		// Each default is the opposite of the expected value, so a missing extra fails the check.
		assertFalse(demande.getBooleanExtra("MultipleReponse", true));
		assertEquals(1, demande.getIntExtra("nb_ECU_OBD", 0));
		assertEquals(6, demande.getIntExtra("ProtocolID", 0));
		assertEquals("7E8", demande.getStringExtra("ID_Active_ECU"));
		assertEquals("7E0", demande.getStringExtra("ID_Active_Tester"));
		assertEquals("Toyota", demande.getStringExtra("Constructeur"));
		assertEquals("ELM_Bluetooth_8bits", demande.getStringExtra("InterfaceType"));
	}

	@Test
	public void adaptateurMpmComRegroupeSesReponsesCompactes() throws Exception {
		// The identity line makes the connection pick the MPM_COM_Bluetooth interface type, and
		// protocol 3 is shown as ISO9141.
		Appli appli = new Appli(Voiture.texte("identite = MPM-COM v1.0\nprotocole = 3\n01 0C = 1A F8\n01 0D = 32\n"));
		appli.etape("button_connect");
		appli.attendre(500, 20000);

		assertEquals("Interface : MPM_COM_Bluetooth\nProtocole : ISO9141\nPID lisibles : 2",
				((TextView) appli.vue("textView_status")).getText().toString());
		appli.vue("button_DTC").performClick();
		Intent demande = shadowOf(appli.ecran()).getNextStartedActivity();
		assertEquals(1, demande.getIntExtra("nb_ECU_OBD", 0));
		// With this interface no ECU id is recorded, and since no manufacturer was chosen that
		// extra is empty too.
		assertEquals("", demande.getStringExtra("ID_Active_ECU"));
		assertEquals("", demande.getStringExtra("Constructeur"));
	}

	@Test
	public void mauvaisChoixAfficheLAlerte() throws Exception {
		// Aucun appareil appaire
		Appli appli = new Appli(Voiture.texte("adaptateur =\n"));
		// With no paired device the click shows the alert at once.
		appli.etape("button_connect");
		assertNotNull(appli.dialogue());
		assertEquals("Connexion Bluetooth impossible !", shadowOf(appli.dialogue()).getMessage());
		// OK dismisses the alert, leaving no dialog.
		appli.etape("OK");
		assertNull(appli.dialogue());

		// Un appareil qui ne repond pas
		appli = new Appli(Voiture.texte(""));
		// Clearing the active adapter leaves the device silent, so the connection fails and the
		// status stays not connected.
		Elm327.actif = null;
		appli.etape("button_connect");
		assertEquals("Connexion Bluetooth impossible !", shadowOf(appli.dialogue()).getMessage());
		assertEquals("Non connecté", ((TextView) appli.vue("textView_status")).getText().toString());
	}
}
