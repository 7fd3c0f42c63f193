package com.lorvavia.obddiagscan;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import elm327.Voiture;

/**
 * La commande de demarrage (voir le README) : l'app sous Robolectric, branchee sur l'adaptateur de
 * remplacement et la voiture d'un fichier, suit une liste d'etapes et ecrit ce que montre l'ecran
 * apres chacune. Pas un test : la commande de test ne le lance pas.
 */
@RunWith(RobolectricTestRunner.class)
public class Lanceur {

	@Test
	public void demarrer() throws Exception {
		String fichier = System.getProperty("voiture", "stubs/voiture.txt");
		String etapes = System.getProperty("etapes", "");
		long borne = Long.parseLong(System.getProperty("borne", "20000"));

		Appli appli = new Appli(Voiture.lire(fichier));
		appli.attendre(1500, borne);
		System.out.println("-- depart, voiture " + fichier);
		System.out.print(appli.texte());
		for (String etape : etapes.split(",")) {
			if (etape.trim().isEmpty())
				continue;
			appli.etape(etape.trim());
			appli.attendre(1500, borne);
			System.out.println("-- etape " + etape.trim());
			System.out.print(appli.texte());
		}
		appli.fermer();

		File journal = new File(Environment.getExternalStorageDirectory(), "ObdDiagScan/logMain.txt");
		File copie = new File("target/logMain.txt");
		if (journal.isFile()) {
			Files.copy(journal.toPath(), copie.toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.out.println("-- journal de l'app : " + copie.getAbsolutePath());
		} else
			System.out.println("-- pas de journal (" + journal + " n'est pas un fichier)");
	}
}
