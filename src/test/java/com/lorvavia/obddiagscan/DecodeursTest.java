/*
 * Checks the decoding rules that the three trouble-code screens each carry in their own copy. Each
 * screen is built bare from an Intent, and its private decoders are called through reflection. The
 * helpers ecran, appeler, champ and poser create a screen, invoke a private method, read a private
 * field and write one. Every test loops over the ECRANS rows, so each rule is checked on all three
 * screens, with results read back from fields such as nb_DTC, Lampe_on, DTC_list, nb_def and
 * read_is_confirmed. The segmented-message test feeds raw adapter bytes into the screen's port
 * stream, and the coherence test drives the screen's handler with a step message.
 */
package com.lorvavia.obddiagscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.EditText;


import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Les regles de decodage des trois ecrans de codes, chacun avec son propre code : reponse au PID
 * 01, forme des codes, liste des codes, message segmente, alertes de coherence.
 */
@RunWith(RobolectricTestRunner.class)
public class DecodeursTest {

	/**
	 * Each row gives the screen class, the reply byte of the OBD service it reads (43 for service
	 * 03, 47 for 07, 4A for 0A) and the text it puts in the code list when no code is stored. That
	 * text is spelled differently on one screen and is matched as each screen writes it.
	 */
	private static final Object[][] ECRANS = { { DTC.class, "43", "Pas de defaut" },
			{ DTC_Unconfirmed3.class, "47", "Pas de défaut" }, { DTC_permament.class, "4A", "Pas de defaut" } };

	/** Un ecran cree comme par l'ecran de depart, sans connexion. */
	static Activity ecran(Class<? extends Activity> classe, String interface_type) {
		// These extras match the ones the start screen passes, as MainActivityTest checks, so
		// onCreate finds each value it reads. The interface type switches how replies are parsed.
		Intent intent = new Intent().putExtra("PortName", "OBDII").putExtra("MultipleReponse", false)
				.putExtra("nb_ECU_OBD", 1).putExtra("ProtocolID", 6).putExtra("ID_Active_ECU", "7E8")
				.putExtra("ID_Active_Tester", "7E0").putExtra("Constructeur", "").putExtra("InterfaceType", interface_type);
		// Only create is run, so the screen never reaches start or resume and opens no connection.
		return Robolectric.buildActivity(classe, intent).create().get();
	}

	/**
	 * Picks the first method declared on the concrete class with the given name and argument
	 * count. Inherited methods are not searched, and int arguments are boxed here and unboxed
	 * again by invoke.
	 */
	static Object appeler(Object objet, String nom, Object... arguments) throws Exception {
		for (Method methode : objet.getClass().getDeclaredMethods())
			if (methode.getName().equals(nom) && methode.getParameterCount() == arguments.length) {
				methode.setAccessible(true);
				return methode.invoke(objet, arguments);
			}
		throw new NoSuchMethodException(nom);
	}

	/**
	 * Only fields declared on the concrete class itself are found, not those of a superclass.
	 */
	static Object champ(Object objet, String nom) throws Exception {
		Field champ = objet.getClass().getDeclaredField(nom);
		champ.setAccessible(true);
		return champ.get(objet);
	}

	static void poser(Object objet, String nom, Object valeur) throws Exception {
		Field champ = objet.getClass().getDeclaredField(nom);
		champ.setAccessible(true);
		champ.set(objet, valeur);
	}

	@Test
	public void reponseAuPid01() throws Exception {
		for (Object[] e : ECRANS) {
			Activity ecran = ecran((Class<? extends Activity>) e[0], "ELM_Bluetooth_8bits");
			String nom = ecran.getClass().getSimpleName();
			// The byte after 41 01 is 0x83: bit 7 lights the warning lamp and the low seven bits
			// give 3 stored codes. The trailing carriage returns and prompt are tolerated.
			assertEquals(nom, true, appeler(ecran, "decode_PID01_new", "41 01 83 07 E5 00\r\r>"));
			assertEquals(nom, 3, champ(ecran, "nb_DTC"));
			assertEquals(nom, true, champ(ecran, "Lampe_on"));
			// 0x02 has bit 7 clear, so the lamp is off and the count is 2.
			assertEquals(nom, true, appeler(ecran, "decode_PID01_new", "41 01 02 07 E5 00"));
			assertEquals(nom, 2, champ(ecran, "nb_DTC"));
			assertEquals(nom, false, champ(ecran, "Lampe_on"));
			// Trop courte, ou pas la reponse au PID 01 : rejetee, et rien de l'essai precedent ne reste
			appeler(ecran, "decode_PID01_new", "41 01 83 07 E5 00");
			for (String rejetee : new String[] { "41 01 83 07", "41 00 83 07 E5 00", "" }) {
				assertEquals(nom + rejetee, false, appeler(ecran, "decode_PID01_new", rejetee));
				assertEquals(nom, 0, champ(ecran, "nb_DTC"));
				assertEquals(nom, false, champ(ecran, "Lampe_on"));
			}
		}
	}

	@Test
	public void formeDesCodes() throws Exception {
		List<Activity> ecrans = new ArrayList<Activity>();
		for (Object[] e : ECRANS)
			ecrans.add(ecran((Class<? extends Activity>) e[0], "ELM_Bluetooth_8bits"));
		// FreezeActivity carries the same formatter and is checked along with the three code
		// screens.
		ecrans.add(ecran(FreezeActivity.class, "ELM_Bluetooth_8bits"));
		for (Activity ecran : ecrans) {
			String nom = ecran.getClass().getSimpleName();
			// The top two bits of the first byte pick the letter (00 P, 01 C, 10 B, 11 U), and the
			// rest of the two bytes gives four hex digits. For example 0x41 0x23 keeps 0x01 and
			// 0x23, hence C0123, and 0xC1 0x00 gives U0100.
			assertEquals(nom, "P0133", appeler(ecran, "mise_en_forme_DTC_new", 0x01, 0x33));
			assertEquals(nom, "C0123", appeler(ecran, "mise_en_forme_DTC_new", 0x41, 0x23));
			assertEquals(nom, "B0001", appeler(ecran, "mise_en_forme_DTC_new", 0x80, 0x01));
			assertEquals(nom, "U0100", appeler(ecran, "mise_en_forme_DTC_new", 0xC1, 0x00));
			// A digit above 9 may come back in either case, so only the upper-cased text is
			// compared.
			assertEquals(nom, "P3A0F", ((String) appeler(ecran, "mise_en_forme_DTC_new", 0x3A, 0x0F)).toUpperCase());
		}
	}

	@Test
	public void listeDesCodesEtErreursDeLecture() throws Exception {
		for (Object[] e : ECRANS) {
			Activity ecran = ecran((Class<? extends Activity>) e[0], "ELM_Bluetooth_8bits");
			String nom = ecran.getClass().getSimpleName(), s = (String) e[1];
			// En CAN : le nombre de codes, puis les paires
			assertEquals(nom, true, appeler(ecran, "multi_decode_DTC_new", s + " 02 01 33 C1 00"));
			assertEquals(nom, Arrays.asList("P0133", "U0100"), champ(ecran, "DTC_list"));
			assertEquals(nom, true, champ(ecran, "read_is_confirmed"));
			assertEquals(nom, 2, champ(ecran, "nb_def"));
			// Nombre annonce different : lu quand meme, non confirme
			assertEquals(nom, true, appeler(ecran, "multi_decode_DTC_new", s + " 03 01 33 C1 00"));
			assertEquals(nom, false, champ(ecran, "read_is_confirmed"));
			assertEquals(nom, 2, champ(ecran, "nb_def"));
			// A count of zero alone gives an empty reading, shown as the screen's no-code text
			// from the table.
			assertEquals(nom, true, appeler(ecran, "multi_decode_DTC_new", s + " 00"));
			assertEquals(nom, Arrays.asList(e[2]), champ(ecran, "DTC_list"));
			assertEquals(nom, 0, champ(ecran, "nb_def"));
			// Ailleurs : des paires, completees de 00 00
			assertEquals(nom, true, appeler(ecran, "multi_decode_DTC_new", s + " 01 33 00 00 00 00\r\r>"));
			assertEquals(nom, Arrays.asList("P0133"), champ(ecran, "DTC_list"));
			assertEquals(nom, true, champ(ecran, "read_is_confirmed"));
			// Vide, trop courte, autre service, pas de l'hexa, nombre seul non nul
			for (String rejetee : new String[] { "", s + " 0", "41 01 33 00 00 00 00", s + " 01 ZZ", s + " 05" }) {
				assertEquals(nom + rejetee, false, appeler(ecran, "multi_decode_DTC_new", rejetee));
				assertEquals(nom, Arrays.asList("Erreur de lecture"), champ(ecran, "DTC_list"));
				assertEquals(nom, 0, champ(ecran, "nb_def"));
			}
		}
	}

	private static String segmente(Activity ecran, String brut) throws Exception {
		// The screen's port holds the stream the reader pulls from, so swapping it lets raw
		// adapter bytes reach ReadIso15765Msg without a connection.
		BluetoothManager port = (BluetoothManager) champ(ecran, "mon_port_DTC");
		port.receiveStream = new ByteArrayInputStream(brut.getBytes());
		return (String) appeler(ecran, "ReadIso15765Msg");
	}

	@Test
	public void messageSegmenteRemisBoutABout() throws Exception {
		for (Object[] e : ECRANS) {
			Activity ecran = ecran((Class<? extends Activity>) e[0], "ELM_Bluetooth_8bits");
			String nom = ecran.getClass().getSimpleName();
			assertEquals(nom, "43 03 01 33 C1 00 13 49", segmente(ecran, "008\r0: 43 03 01 33 C1 00\r1: 13 49 00 00 00 00 00\r\r>"));
			// Une reponse non segmentee passe telle quelle
			assertEquals(nom, "43 01 01 33", segmente(ecran, "43 01 01 33\r\r>"));
			// A jump from line index 0 to 2 breaks the sequence and is reported as non-conforming.
			assertEquals(nom, "Erreur ISO15765: message ISO 15765 segmente non conforme",
					segmente(ecran, "008\r0: 43 03 01 33 C1 00\r2: 13 49 00 00 00 00 00\r\r>"));
			assertEquals(nom, "Erreur ISO15765: nombre de lignes segmentees inferieur e celui attendu",
					segmente(ecran, "008\r0: 43 03 01 33 C1 00\r\r>"));
			assertEquals(nom, "Erreur ISO15765: pas de reponse", segmente(ecran, ""));

			// MPM-COM, entetes actives : trames compactes 1x puis 2x
			ecran = ecran((Class<? extends Activity>) e[0], "MPM_COM_Bluetooth");
			assertEquals(nom, "43 03 01 33 C1 00 13 49", segmente(ecran, "7E8100843030133C100\r7E8211349000000000000\r\r>"));
			// Moins de trames, ou d'octets, qu'annonce : rejetee
			assertEquals(nom, "Erreur ISO15765: message ISO 15765 segmente non conforme", segmente(ecran, "7E8100843030133C100\r\r>"));
			assertEquals(nom, "Erreur ISO15765: message ISO 15765 segmente non conforme", segmente(ecran, "7E8100843030133\r\r>"));
		}
	}

	@Test
	public void alertesDeCoherence() throws Exception {
		// Temoin, nombre annonce, nombre lu => alerte attendue (null : lecture coherente)
		Object[][] cas = { { true, 0, 0, "INCOHERENCE: Aucun code" }, { true, 2, 2, null }, { false, 0, 0, null },
				{ true, 2, 1, "INCOHERENCE: Le nombre de code(s)" }, { false, 2, 2, "INCOHERENCE: Des code(s)" },
				{ false, 0, 1, "INCOHERENCE: Des code(s)" } };
		for (Object[] e : ECRANS) {
			Activity ecran = ecran((Class<? extends Activity>) e[0], "ELM_Bluetooth_8bits");
			Handler handler = (Handler) champ(ecran, "handler");
			for (Object[] c : cas) {
				String nom = ecran.getClass().getSimpleName() + Arrays.asList(c);
				// The fields are set directly to describe a reading: lamp state, announced count,
				// codes read, and a list of matching size.
				poser(ecran, "Lampe_on", c[0]);
				poser(ecran, "nb_DTC", c[1]);
				poser(ecran, "nb_def", c[2]);
				poser(ecran, "DTC_list", new ArrayList<String>((Integer) c[2] > 0 ? Arrays.asList("P0133") : new ArrayList<String>()));
				((CheckBox) champ(ecran, "checkBox_dtc_readOK")).setChecked(false);
				ShadowAlertDialog.reset();

				Message message = new Message();
				Bundle bundle = new Bundle();
				// The step message goes straight to the handler, and the main looper is drained so
				// that any dialog it posts is shown before the checks.
				bundle.putString("ObdDiag&Scan", "DTC:Etape2");
				message.setData(bundle);
				handler.handleMessage(message);
				shadowOf(Looper.getMainLooper()).idle();

				AlertDialog alerte = ShadowAlertDialog.getLatestAlertDialog();
				// A coherent case shows no dialog and ticks the read-OK box. An incoherent case
				// shows a dialog whose message, with accents removed, starts with the expected
				// words, and it leaves the box unticked.
				if (c[3] == null) {
					assertNull(nom, alerte);
					assertTrue(nom, ((CheckBox) champ(ecran, "checkBox_dtc_readOK")).isChecked());
				} else {
					assertTrue(nom, shadowOf(alerte).getMessage().toString().replace("é", "e").startsWith((String) c[3]));
					assertFalse(nom, ((CheckBox) champ(ecran, "checkBox_dtc_readOK")).isChecked());
				}
				// In every case the count field shows the number of codes read, nb_def.
				assertEquals(nom, String.valueOf(c[2]), ((EditText) champ(ecran, "edit_editText_dtc_nb")).getText().toString());
			}
		}
	}
}
