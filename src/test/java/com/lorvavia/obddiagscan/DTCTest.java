/*
 * Drives the stored-codes screen through the start screen against simulated cars. It checks the
 * code list and descriptions from the generic and maker tables, the two-step clear and what it
 * erases, refusal after the link is lost, and reads interrupted by pause or back. It also checks
 * database lookups and CAN multi-frame code replies. The static helpers ouvrir, texte and codes
 * are shared with the pending and permanent codes tests.
 */
package com.lorvavia.obddiagscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvavia.obddiagscan.database.DB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import elm327.Voiture;

@RunWith(RobolectricTestRunner.class)
public class DTCTest {

	/**
	 * Text shown by the view with the given resource id name.
	 */
	static String texte(Appli appli, String id) {
		return ((TextView) appli.vue(id)).getText().toString();
	}

	/**
	 * Joins the DTC spinner's items with single spaces. When no code is found, the one item is
	 * "Pas de defaut".
	 */
	static String codes(Appli appli) {
		Spinner liste = appli.vue("spinner_dtc");
		StringBuilder codes = new StringBuilder();
		for (int i = 0; i < liste.getAdapter().getCount(); i++)
			codes.append(i == 0 ? "" : " ").append(liste.getAdapter().getItem(i));
		return codes.toString();
	}

	/** Connexion sur l'ecran de depart, constructeur choisi, puis l'ecran du bouton. */
	static Appli ouvrir(String voiture, int constructeur, String bouton) throws Exception {
		Appli appli = new Appli(Voiture.texte(voiture));
		appli.etape("spinner_constructeur=" + constructeur);
		appli.etape("button_connect");
		appli.attendre(500, 20000);
		appli.etape(bouton);
		appli.attendre(500, 30000);
		return appli;
	}

	/** Les exceptions qu'aucun fil de l'app ne rattrape : sur un telephone, chacune la fermerait. */
	static List<Throwable> plantages() {
		final List<Throwable> plantages = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.setDefaultUncaughtExceptionHandler((fil, erreur) -> plantages.add(erreur));
		return plantages;
	}

	@After
	public void sansGestionnaire() {
		// null restores the platform's default behaviour for uncaught exceptions.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/**
	 * Position 3 selects the maker whose name the status label later shows, Toyota, so P1349 is
	 * looked up in its table.
	 */
	@Test
	public void codesMemorisesAvecLeurDescription() throws Exception {
		Appli appli = ouvrir("protocole = 3\nmil = on\nstockes = P0133 P1349 P0134\n", 3, "button_DTC");

		assertEquals(DTC.class, appli.ecran().getClass());
		assertEquals("Codes défauts mémorisés", texte(appli, "textView_DTC_Title"));
		assertEquals("3", texte(appli, "editText_dtc_nb"));
		assertTrue(((CheckBox) appli.vue("checkBox_dtc_mil")).isChecked());
		assertTrue(((CheckBox) appli.vue("checkBox_dtc_readOK")).isChecked());
		assertEquals("P0133 P1349 P0134", codes(appli));
		// Code generique : table DTC_ISO
		assertEquals("Sonde à oxygène : réponse lente du circuit (banc 1, capteur 1)", texte(appli, "editText_dtc_design"));
		assertTrue(texte(appli, "editText_dtc_cause").startsWith("Rechercher une fuite d'échappement"));

		// Code du constructeur : sa table
		appli.etape("spinner_dtc=1");
		appli.attendre(300, 3000);
		assertEquals("Dysfonctionnement du système de distribution variable VVT (banc 1)", texte(appli, "editText_dtc_design"));
		assertEquals("Constructeur actif : Toyota", texte(appli, "textView_StatusLabel"));

		// Code absent de la base
		appli.etape("spinner_dtc=2");
		appli.attendre(300, 3000);
		assertTrue(texte(appli, "editText_dtc_design").startsWith("Ce code defaut est inconnu de OBD Diag & Scan"));
		assertEquals("Pas d'information disponible", texte(appli, "editText_dtc_cause"));
	}

	/**
	 * Cancel sends nothing, and "04" is only sent after the second OK. The car then keeps only its
	 * permanent code and has its MIL off.
	 */
	@Test
	public void effacementApresLesDeuxConfirmations() throws Exception {
		Appli appli = ouvrir("protocole = 3\nmil = on\nstockes = P0133\nen_attente = P0171\npermanents = P0420\ngel = P0133\n"
				+ "02 0C = 0F A0\n", 0, "button_DTC");
		assertEquals("P0133", codes(appli));

		appli.etape("button_dtc_RAZ");
		appli.etape("Annuler");
		assertFalse(appli.adaptateur.commandes.contains("04"));

		appli.etape("button_dtc_RAZ");
		appli.etape("OK");
		assertFalse(appli.adaptateur.commandes.contains("04"));
		appli.etape("OK");
		assertTrue(appli.adaptateur.commandes.contains("04"));

		Voiture voiture = appli.adaptateur.voiture;
		assertTrue(voiture.stockes.isEmpty() && voiture.en_attente.isEmpty() && voiture.gel.isEmpty() && voiture.mode02.isEmpty());
		assertFalse(voiture.mil);
		assertEquals("[P0420]", voiture.permanents.toString());
		assertEquals("Reset Effectue", shadowOf(appli.dialogue()).getMessage());
		assertEquals("0", texte(appli, "editText_dtc_nb"));
		assertEquals("Pas de defaut", codes(appli));
		assertFalse(appli.vue("button_dtc_RAZ").isEnabled());

		// Relus, les codes sont bien partis
		appli.etape("OK");
		appli.etape("button_dtc_exit");
		appli.attendre(300, 5000);
		appli.etape("button_DTC");
		appli.attendre(500, 30000);
		assertEquals("Pas de defaut", codes(appli));
		assertEquals("OFF", texte(appli, "checkBox_dtc_mil"));
	}

	@Test
	public void effacementRefuseQuandLaLiaisonEstPerdue() throws Exception {
		// Closing the socket of the screen's own port through reflection stands for the adapter
		// switching off.
		Appli appli = ouvrir("protocole = 3\nmil = on\nstockes = P0133\n", 0, "button_DTC");
		// L'adaptateur s'eteint : la liaison se ferme
		((BluetoothManager) DecodeursTest.champ(appli.ecran(), "mon_port_DTC")).socket.close();

		appli.etape("button_dtc_RAZ");
		appli.etape("OK");
		appli.etape("OK");
		// The failed clear must leave the list, the count and the clear button as they were.
		assertEquals("Connexion Bluetooth perdue !", shadowOf(appli.dialogue()).getMessage());
		assertFalse(appli.adaptateur.commandes.contains("04"));
		assertEquals("1", texte(appli, "editText_dtc_nb"));
		assertEquals("P0133", codes(appli));
		assertTrue(appli.vue("button_dtc_RAZ").isEnabled());
	}

	@Test
	public void releveInterrompuSansSecondReleveNiPlantage() throws Exception {
		// Collects crashes from any thread during the whole loop, so a late failure from an
		// abandoned read is caught.
		List<Throwable> plantages = plantages();
		Appli appli = new Appli(Voiture.texte("protocole = 3\nmil = on\nstockes = P0133\nen_attente = P0171\npermanents = P0420\n"));
		appli.etape("button_connect");
		appli.attendre(500, 20000);
		for (String bouton : new String[] { "button_DTC", "button_DTC_Unconfirmed", "button_DTC_Permanent" }) {
			// L'app quittee puis retrouvee pendant le releve : il se poursuit, seul
			int avant = Collections.frequency(appli.adaptateur.commandes, "01 01");
			appli.etape(bouton);
			// With a calm time of 0 and a 200 ms cap, the screen is still reading when the pause
			// arrives.
			appli.attendre(0, 200);
			appli.etape("pause");
			appli.etape("reprise");
			appli.attendre(500, 30000);
			assertEquals(bouton, avant + 1, Collections.frequency(appli.adaptateur.commandes, "01 01"));
			assertEquals(bouton, "1", texte(appli, "editText_dtc_nb"));

			// L'ecran quitte pendant le releve
			appli.etape("back");
			appli.attendre(300, 5000);
			appli.etape(bouton);
			appli.attendre(0, 200);
			appli.etape("back");
			// The 3 s calm time leaves room for the abandoned read to finish or fail before the
			// crash list is checked.
			appli.attendre(3000, 8000);
			assertEquals(MainActivity.class, appli.ecran().getClass());
			assertEquals(bouton, "[]", plantages.toString());
		}
	}

	private static int basesOuvertes() {
		// Calls the hidden static getActiveDatabases through reflection and counts those still
		// open.
		List<SQLiteDatabase> bases = ReflectionHelpers.callStaticMethod(SQLiteDatabase.class, "getActiveDatabases");
		int ouvertes = 0;
		for (SQLiteDatabase base : bases)
			ouvertes += base.isOpen() ? 1 : 0;
		return ouvertes;
	}

	/**
	 * Each lookup uses the connection opened by open() and then closes it, so the count drops by
	 * one. open() must be called again before the next lookup.
	 */
	@Test
	public void recherchesSansConnexionLaisseeOuverte() throws Exception {
		DB base = new DB(RuntimeEnvironment.getApplication());
		base.create();
		base.open();
		int avant = basesOuvertes();
		// Chaque recherche passe par la connexion d'open(), puis la ferme
		assertEquals("P0133", base.getDTC("DTC_ISO", "P0133").DTC_Code);
		assertEquals(avant - 1, basesOuvertes());
		base.open();
		assertEquals(3, base.getConstructeurs().size());
		assertEquals(avant - 1, basesOuvertes());
	}

	/**
	 * Protocol 6 is CAN, and three codes do not fit one frame, so the list depends on reassembling
	 * a segmented reply.
	 */
	@Test
	public void codesEnCanReassemblesDepuisUnMessageSegmente() throws Exception {
		Appli appli = ouvrir("protocole = 6\nmil = on\nstockes = P0133 U0100 P1349\n", 0, "button_DTC");

		assertEquals("P0133 U0100 P1349", codes(appli));
		assertEquals("3", texte(appli, "editText_dtc_nb"));
		assertTrue(((CheckBox) appli.vue("checkBox_dtc_readOK")).isChecked());
	}
}
