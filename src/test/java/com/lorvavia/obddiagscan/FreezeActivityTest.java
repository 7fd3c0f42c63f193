/*
 * Drives the whole app through the freeze-frame screen against a simulated car. The first test
 * checks the decoded values and the code that stored them. The second checks that pausing,
 * resuming and leaving the screen at different moments neither repeats the collection nor crashes
 * the app. Both tests shorten the adapter delay, and the @After method puts it back and clears any
 * default exception handler set during the test.
 */
package com.lorvavia.obddiagscan;

import static com.lorvavia.obddiagscan.DTCTest.ouvrir;
import static com.lorvavia.obddiagscan.DTCTest.texte;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import elm327.Elm327;
import elm327.Voiture;

@RunWith(RobolectricTestRunner.class)
public class FreezeActivityTest {

	@After
	public void delaiNormal() {
		// The delay is static, so it must be restored or later tests would run with the shortened
		// value.
		Elm327.delai_obd_ms = 150;
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void donneesGeleesEtCodeQuiLesAEnregistrees() throws Exception {
		// Le releve parcourt tous les PID : un adaptateur plus vif garde le test court
		Elm327.delai_obd_ms = 20;
		// Un adaptateur MPM-COM : ses reponses compactes sont regroupees par le port
		Appli appli = ouvrir("identite = MPM-COM v1.0\nprotocole = 3\nmil = on\nstockes = P0133\ngel = P0133\n"
				+ "02 04 = B3\n02 05 = 6E\n02 0C = 0F A0\n02 10 = 01 F5\n02 32 = FF 38\n02 42 = 30 0C\n02 50 = 0A 00 00 00\n", 0, "button_freeze");
		// attendre returns the screen text once the end-of-collection toast shows, or fails after
		// 30 seconds.
		String ecran = appli.attendre("toast : Collecte terminee", 30000);

		assertEquals(FreezeActivity.class, appli.ecran().getClass());
		assertEquals("P0133", texte(appli, "editText_dtc_permanent"));
		assertTrue(ecran, ecran.contains("Charge moteur | 70.0 | %\n"));
		// 02 05 = 0x6E is 110, and minus 40 gives 70 °C. 02 0C = 0x0FA0 is 4000, and divided by 4
		// gives 1000 rpm.
		assertTrue(ecran, ecran.contains("Temp. liquide refroidissement | 70.0 | °C\n"));
		// The car file has no answer for 02 0A, so the fuel pressure reads as unavailable.
		assertTrue(ecran, ecran.contains("Pression carburant | non dispo | kPa\n"));
		assertTrue(ecran, ecran.contains("Regime moteur | 1000.0 | tr/mn\n"));
		// Plus bas dans la liste : debit d'air, pression signee, tension, et le dernier PID
		ListView liste = appli.vue("MessageList");
		// 0x01F5 = 501, over 100, gives 5.01. 0xFF38 read as signed is -200, which in quarters of
		// a pascal gives -50.0. 0x300C = 12300 mV gives 12.3, and 0x0A times 10 gives 100.0.
		assertEquals("5.01", ((FreezeDetail) liste.getAdapter().getItem(12)).getValue());
		assertEquals("-50.0", ((FreezeDetail) liste.getAdapter().getItem(39)).getValue());
		assertEquals("12.3", ((FreezeDetail) liste.getAdapter().getItem(53)).getValue());
		assertEquals("100.0", ((FreezeDetail) liste.getAdapter().getItem(65)).getValue());
	}

	@Test
	public void collecteSuspendueSansSecondeCollecteNiPlantage() throws Exception {
		List<Throwable> plantages = DTCTest.plantages();
		Elm327.delai_obd_ms = 50;
		// The app is built without ouvrir, so the connection and the start of the collection are
		// timed step by step.
		Appli appli = new Appli(Voiture.texte("protocole = 3\nmil = on\nstockes = P0133\ngel = P0133\n02 0C = 0F A0\n"));
		appli.etape("button_connect");
		appli.attendre(500, 20000);
		appli.etape("button_freeze");
		appli.attendre("toast : La collecte des donnees est en cours", 5000);

		// L'app quittee puis retrouvee pendant la collecte : elle se poursuit, seule
		appli.etape("pause");
		// Pausing releases the wake lock and resuming takes it again.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		appli.etape("reprise");
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		appli.attendre("toast : Collecte terminee", 30000);
		// 02 0C was sent once, so the resume let the running collection finish instead of starting
		// a second one.
		assertEquals(1, Collections.frequency(appli.adaptateur.commandes, "02 0C"));

		// L'ecran quitte pendant la collecte, puis avant qu'elle commence
		appli.etape("back");
		appli.attendre(300, 5000);
		appli.etape("button_freeze");
		appli.attendre("toast : La collecte des donnees est en cours", 5000);
		appli.etape("back");
		appli.attendre(300, 5000);
		appli.etape("button_freeze");
		// Back is pressed within 200 ms of opening, before the collection has started.
		appli.attendre(0, 200);
		appli.etape("back");
		appli.attendre(2000, 5000);
		assertEquals(MainActivity.class, appli.ecran().getClass());
		assertEquals("[]", plantages.toString());
	}
}
