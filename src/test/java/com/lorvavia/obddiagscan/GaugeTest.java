package com.lorvavia.obddiagscan;

import static com.lorvavia.obddiagscan.DTCTest.ouvrir;
import static com.lorvavia.obddiagscan.DTCTest.texte;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GaugeTest {

	@Test
	public void deuxCadransAvecLesValeursDeLaVoiture() throws Exception {
		Appli appli = ouvrir("protocole = 3\n01 0C = 1A F8\n01 0D = 32\n", 0, "button_gauge");
		String ecran = appli.attendre("Vitesse vehicule: Minimum=50.0 Maximum=50.0 Valeur Courante=50.0", 10000);

		assertEquals(Gauge.class, appli.ecran().getClass());
		assertTrue(ecran, ecran.contains("Regime moteur [Regime moteur: Minimum=1726.0 Maximum=1726.0 Valeur Courante=1726.0]"));
		assertEquals("1726.0", texte(appli, "editText1"));
		assertEquals("tr/mn", texte(appli, "textView1"));
		assertEquals("50.0", texte(appli, "editText2"));
		assertEquals("km/h", texte(appli, "textView2"));
		appli.etape("button_stop");
	}

	@Test
	public void unSeulPidLisibleFaitBougerLesDeuxCadrans() throws Exception {
		Appli appli = ouvrir("protocole = 3\n01 0D = 32\n", 0, "button_gauge");
		appli.attendre("toast : Start", 5000);
		appli.attendre(1500, 1500);
		String ecran = appli.texte();

		// Les deux cadrans tiennent le meme PID, et chacun a recu la valeur
		assertEquals(ecran, 2, ecran.split("Vitesse vehicule: Minimum=50.0 Maximum=50.0 Valeur Courante=50.0", -1).length - 1);
		assertEquals("50.0", texte(appli, "editText1"));
		assertEquals("50.0", texte(appli, "editText2"));
		appli.etape("button_stop");
	}
}
