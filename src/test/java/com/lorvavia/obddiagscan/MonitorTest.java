/*
 * Opens the monitor screen against a simulated car and checks the two plotted curves and their
 * value fields. It then checks the stop, start, pause, resume and back paths using the thread
 * counter from GaugeTest. Each curve's text lists its points as (time;value) after a starting
 * point at zero. The regular expressions therefore match the decoded value while accepting any
 * elapsed time.
 */
package com.lorvavia.obddiagscan;

import static com.lorvavia.obddiagscan.DTCTest.ouvrir;
import static com.lorvavia.obddiagscan.DTCTest.texte;
import static com.lorvavia.obddiagscan.GaugeTest.lectures;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

	@After
	public void sansGestionnaire() {
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void deuxCourbesAvecLesValeursDeLaVoiture() throws Exception {
		// 01 05 = 0x5A is 90, and minus 40 gives 50 °C.
		Appli appli = ouvrir("protocole = 3\n01 05 = 5A\n01 42 = 37 DC\n", 0, "button_monitor");
		appli.attendre("toast : Processus demarre", 5000);
		appli.attendre(1500, 1500);
		String ecran = appli.texte();

		assertEquals(Monitor.class, appli.ecran().getClass());
		assertEquals("50.0", texte(appli, "editText1"));
		assertEquals("°C", texte(appli, "textView1"));
		// 0x37DC = 14300 mV
		assertEquals("14.3", texte(appli, "editText2"));
		assertEquals("V", texte(appli, "textView2"));
		// echelle gives the scale index of each curve. After the (0.0;0.0) start, the next point
		// pairs an elapsed time with the value.
		assertTrue(ecran, ecran.matches("(?s).*\\[Temp. liquide refroidissement \\(echelle 0\\): \\(0.0;0.0\\) \\([0-9.]+;50.0\\).*"));
		assertTrue(ecran, ecran.matches("(?s).*\\[Tension module de commande \\(echelle 1\\): \\(0.0;0.0\\) \\([0-9.]+;14.3\\).*"));
		appli.etape("button_stop");

		// Ouvert le premier, l'ecran cree le dossier du journal, et le journal est un fichier
		File journal = new File(Environment.getExternalStorageDirectory(), "ObdDiagScan/logMain.txt");
		// The screen writes its entry message to the log under external storage, so the log exists
		// as a file once the screen has opened.
		assertTrue(journal.isFile());
		assertTrue(new String(Files.readAllBytes(journal.toPath()), "UTF-8").contains("Entree dans le module Monitor"));
	}

	@Test
	public void unSeulPidLisibleTraceLesDeuxCourbes() throws Exception {
		// Only 01 0D is answered, so both curves follow the speed.
		Appli appli = ouvrir("protocole = 3\n01 0D = 32\n", 0, "button_monitor");
		appli.attendre("toast : Processus demarre", 5000);
		appli.attendre(1500, 1500);
		String ecran = appli.texte();

		assertEquals("50.0", texte(appli, "editText1"));
		assertEquals("50.0", texte(appli, "editText2"));
		// Only the second curve, on scale 1, is matched here, and it carries the speed.
		assertTrue(ecran, ecran.matches("(?s).*\\(echelle 1\\): \\(0.0;0.0\\) \\([0-9.]+;50.0\\).*"));
		appli.etape("button_stop");
	}

	@Test
	public void valeursDecimalesEtSignees() throws Exception {
		Appli appli = ouvrir("protocole = 3\n01 10 = 01 F5\n01 32 = FF 38\n01 50 = 0A 00 00 00\n", 0, "button_monitor");
		appli.attendre("toast : Processus demarre", 5000);
		appli.attendre(1500, 1500);
		// 0x01F5 over 100 gives 5.01, and signed 0xFF38 = -200 quarters of a pascal gives -50.0.
		assertEquals("5.01", texte(appli, "editText1"));
		assertEquals("-50.0", texte(appli, "editText2"));
		// Spinner position 2 moves the second curve to the maximum air flow, 0x0A times 10 =
		// 100.0.
		appli.etape("spinner2=2");
		appli.attendre(1500, 1500);
		assertEquals("100.0", texte(appli, "editText2"));
		appli.etape("button_stop");
	}

	@Test
	public void arretRelanceSuspensionEtRetour() throws Exception {
		List<Throwable> plantages = DTCTest.plantages();
		Appli appli = ouvrir("protocole = 3\n01 0C = 1A F8\n01 0D = 32\n", 0, "button_monitor");
		appli.attendre("toast : Processus demarre", 5000);

		// Arreter puis relancer aussitot : une seule lecture
		appli.etape("button_stop");
		appli.etape("button_start");
		appli.attendre(1500, 1500);
		assertEquals(1, lectures(Monitor.class));

		// Pausing stops the thread and releases the wake lock, and resuming restarts one thread
		// and takes the lock again.
		appli.etape("pause");
		assertEquals(0, lectures(Monitor.class));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		appli.etape("reprise");
		appli.attendre(1500, 1500);
		assertEquals(1, lectures(Monitor.class));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		GaugeTest.retourPendantLaLectureEtApresUneReprise(appli, "button_monitor", Monitor.class, plantages);
	}
}
