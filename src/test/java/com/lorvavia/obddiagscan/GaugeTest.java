/*
 * Opens the gauge screen against a simulated car and checks that both dials show the decoded
 * values, units and background. It then checks that the reading thread stops on pause, restarts
 * once on resume and is gone after leaving. lectures counts running reading threads by inspecting
 * every thread's stack. retourPendantLaLectureEtApresUneReprise is shared with MonitorTest to
 * check the exit paths.
 */
package com.lorvavia.obddiagscan;

import static com.lorvavia.obddiagscan.DTCTest.ouvrir;
import static com.lorvavia.obddiagscan.DTCTest.texte;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GaugeTest {

	/** Les fils de lecture de l'ecran qui tournent. */
	static int lectures(Class<?> ecran) {
		// A thread counts once, at its first run frame in a nested class of the screen (the class
		// name followed by $), whatever else is on its stack.
		int lectures = 0;
		for (Thread fil : Thread.getAllStackTraces().keySet())
			for (StackTraceElement appel : fil.getStackTrace())
				if (appel.getClassName().startsWith(ecran.getName() + "$") && appel.getMethodName().equals("run")) {
					lectures++;
					break;
				}
		return lectures;
	}

	/** Retour pendant la lecture, puis juste apres une reprise : ni lecture qui reste, ni plantage. */
	static void retourPendantLaLectureEtApresUneReprise(Appli appli, String bouton, Class<?> ecran, List<Throwable> plantages) {
		appli.etape("back");
		// Leaving during the reading, then reopening and leaving again within 200 ms, covers an
		// exit just after the screen resumes.
		appli.attendre(1500, 5000);
		appli.etape(bouton);
		appli.attendre(0, 200);
		appli.etape("back");
		appli.attendre(1500, 5000);
		assertEquals(MainActivity.class, appli.ecran().getClass());
		assertEquals(0, lectures(ecran));
		assertEquals("[]", plantages.toString());
	}

	@After
	public void sansGestionnaire() {
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void deuxCadransAvecLesValeursDeLaVoiture() throws Exception {
		// 01 0C = 0x1AF8 is 6904, and divided by 4 gives 1726 rpm. 01 0D = 0x32 gives 50 km/h.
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

	@Test
	public void valeursDecimalesSurFondNoir() throws Exception {
		Appli appli = ouvrir("protocole = 3\n01 10 = 01 F5\n01 32 = FF 38\n01 42 = 30 0C\n01 50 = 0A 00 00 00\n", 0, "button_gauge");
		appli.attendre("Pression vapeur carburant: Minimum=-50.0", 10000);
		// 0x01F5 = 501, over 100, gives 5.01.
		assertEquals("5.01", texte(appli, "editText1"));
		// Valeur signee, en quarts de pascal
		assertEquals("-50.0", texte(appli, "editText2"));
		// The field holding this decimal value is drawn on a black background.
		assertEquals(Color.BLACK, ((ColorDrawable) appli.vue("editText1").getBackground()).getColor());

		// Spinner positions 2 and 3 move the dials to the maximum air flow (0x0A times 10 gives
		// 100.0) and to the control module voltage (0x300C = 12300 mV gives 12.3).
		appli.etape("spinner1=2");
		appli.etape("spinner2=3");
		appli.attendre("Debit d'air maximal: Minimum=100.0", 10000);
		String ecran = appli.attendre("Tension module de commande: Minimum=12.3", 10000);
		assertTrue(ecran, ecran.contains("Tension module de commande: Minimum=12.3"));
		appli.etape("button_stop");
	}

	@Test
	public void lectureSuspendueAvecLEcranPuisReprise() throws Exception {
		List<Throwable> plantages = DTCTest.plantages();
		Appli appli = ouvrir("protocole = 3\n01 0C = 1A F8\n01 0D = 32\n", 0, "button_gauge");
		appli.attendre("toast : Start", 5000);
		// One reading thread runs while the screen is shown.
		assertEquals(1, lectures(Gauge.class));

		appli.etape("pause");
		assertEquals(0, lectures(Gauge.class));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The command count is unchanged after the paused second, so no command reached the
		// adapter.
		int envoyees = appli.adaptateur.commandes.size();
		appli.attendre(1000, 1000);
		assertEquals(envoyees, appli.adaptateur.commandes.size());

		// Reprise : une seule lecture, relancee
		appli.etape("reprise");
		appli.attendre(1500, 1500);
		assertEquals(1, lectures(Gauge.class));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		retourPendantLaLectureEtApresUneReprise(appli, "button_gauge", Gauge.class, plantages);
	}
}
