package com.lorvavia.obddiagscan;

import static com.lorvavia.obddiagscan.DTCTest.ouvrir;
import static com.lorvavia.obddiagscan.DTCTest.texte;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import elm327.Elm327;

@RunWith(RobolectricTestRunner.class)
public class FreezeActivityTest {

	@After
	public void delaiNormal() {
		Elm327.delai_obd_ms = 150;
	}

	@Test
	public void donneesGeleesEtCodeQuiLesAEnregistrees() throws Exception {
		// Le releve parcourt tous les PID : un adaptateur plus vif garde le test court
		Elm327.delai_obd_ms = 20;
		// Un adaptateur MPM-COM : ses reponses compactes sont regroupees par le port
		Appli appli = ouvrir("identite = MPM-COM v1.0\nprotocole = 3\nmil = on\nstockes = P0133\ngel = P0133\n"
				+ "02 04 = B3\n02 05 = 6E\n02 0C = 0F A0\n", 0, "button_freeze");
		String ecran = appli.attendre("toast : Collecte terminee", 30000);

		assertEquals(FreezeActivity.class, appli.ecran().getClass());
		assertEquals("P0133", texte(appli, "editText_dtc_permanent"));
		assertTrue(ecran, ecran.contains("Charge moteur | 70.0 | %\n"));
		assertTrue(ecran, ecran.contains("Temp. liquide refroidissement | 70.0 | °C\n"));
		assertTrue(ecran, ecran.contains("Pression carburant | non dispo | kPa\n"));
		assertTrue(ecran, ecran.contains("Regime moteur | 1000.0 | tr/mn\n"));
	}
}
