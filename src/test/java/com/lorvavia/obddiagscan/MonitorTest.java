package com.lorvavia.obddiagscan;

import static com.lorvavia.obddiagscan.DTCTest.ouvrir;
import static com.lorvavia.obddiagscan.DTCTest.texte;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

	@Test
	public void deuxCourbesAvecLesValeursDeLaVoiture() throws Exception {
		Appli appli = ouvrir("protocole = 3\n01 05 = 5A\n01 42 = 37 DC\n", 0, "button_monitor");
		appli.attendre("toast : Processus demarre", 5000);
		appli.attendre(1500, 1500);
		String ecran = appli.texte();

		assertEquals(Monitor.class, appli.ecran().getClass());
		assertEquals("50.0", texte(appli, "editText1"));
		assertEquals("°C", texte(appli, "textView1"));
		assertEquals("14.0", texte(appli, "editText2"));
		assertEquals("V", texte(appli, "textView2"));
		assertTrue(ecran, ecran.matches("(?s).*\\[Temp. liquide refroidissement \\(echelle 0\\): \\(0.0;0.0\\) \\([0-9.]+;50.0\\).*"));
		assertTrue(ecran, ecran.matches("(?s).*\\[Tension module de commande \\(echelle 1\\): \\(0.0;0.0\\) \\([0-9.]+;14.0\\).*"));
		appli.etape("button_stop");

		// Ouvert le premier, l'ecran cree le dossier du journal, et le journal est un fichier
		File journal = new File(Environment.getExternalStorageDirectory(), "ObdDiagScan/logMain.txt");
		assertTrue(journal.isFile());
		assertTrue(new String(Files.readAllBytes(journal.toPath()), "UTF-8").contains("Entree dans le module Monitor"));
	}

	@Test
	public void unSeulPidLisibleTraceLesDeuxCourbes() throws Exception {
		Appli appli = ouvrir("protocole = 3\n01 0D = 32\n", 0, "button_monitor");
		appli.attendre("toast : Processus demarre", 5000);
		appli.attendre(1500, 1500);
		String ecran = appli.texte();

		assertEquals("50.0", texte(appli, "editText1"));
		assertEquals("50.0", texte(appli, "editText2"));
		assertTrue(ecran, ecran.matches("(?s).*\\(echelle 1\\): \\(0.0;0.0\\) \\([0-9.]+;50.0\\).*"));
		appli.etape("button_stop");
	}
}
