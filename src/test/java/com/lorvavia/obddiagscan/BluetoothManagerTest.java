package com.lorvavia.obddiagscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.lorvavia.obddiagscan.database.Interface;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import elm327.Elm327;
import elm327.Voiture;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {

	private static String lire(Interface type, String brut) {
		BluetoothManager port = new BluetoothManager();
		port.InterfaceType = type;
		port.receiveStream = new ByteArrayInputStream(brut.getBytes());
		return port.ReadMsgs(300, 1, true)[0].message;
	}

	@Test
	public void reponsesCompactesMpmComRegroupees() {
		// Longueur paire : octets deux a deux ; impaire : un entete de 3 caracteres d'abord
		assertEquals("41 0C 1A F8", lire(Interface.MPM_COM_Bluetooth, "410C1AF8\r\r>"));
		assertEquals("7E8 04 41 0C 1A F8", lire(Interface.MPM_COM_Bluetooth, "7E804410C1AF8\r\r>"));
		// Deja espacee, ou d'une autre interface : telle quelle
		assertEquals("41 0C 1A F8", lire(Interface.MPM_COM_Bluetooth, "41 0C 1A F8\r\r>"));
		assertEquals("410C1AF8", lire(Interface.ELM_Bluetooth_8bits, "410C1AF8\r\r>"));
	}

	@Test
	public void lignesArriveesEnsembleToutesLues() {
		// Deux lignes dans le meme envoi, sans invite : rien de la seconde ne se perd
		BluetoothManager port = new BluetoothManager();
		port.receiveStream = new ByteArrayInputStream("41 0C 1A F8\r41 0D 32\r".getBytes());
		ELM_MSG[] lues = port.ReadMsgs(300, 2, false);
		assertEquals(2, lues.length);
		assertEquals("41 0D 32", lues[1].message);
		// Ce qui reste d'une fin de ligne n'est pas lu comme une ligne vide
		port.receiveStream = new ByteArrayInputStream("41 0C 1A F8\r\r".getBytes());
		assertEquals(1, port.ReadMsgs(300, 2, false).length);
	}

	@Test
	public void chaqueReponseLueCommeCelleDeSaCommande() throws Exception {
		Elm327 adaptateur = Elm327.brancher(Voiture.texte("protocole = 3\n01 0C = 1A F8\n01 0D = 32\n01 05 = 5A\n"));
		BluetoothDevice appareil = ShadowBluetoothDevice.newInstance("00:1D:A5:00:00:01");
		shadowOf(appareil).setName("OBDII");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(appareil));
		BluetoothManager port = new BluetoothManager();
		port.selected_device = "OBDII";
		assertTrue(port.Connect());

		port.WriteMessage("AT E0");
		port.ReadMsgs(port.delai_attente_long, 2, false);
		// Chaque reponse arrive apres le premier releve de ReadMsgs (100 ms)
		for (String[] echange : new String[][] { { "01 0C", "41 0C 1A F8" }, { "01 0D", "41 0D 32" }, { "01 05", "41 05 5A" } }) {
			port.WriteMessage(echange[0]);
			assertEquals(echange[1], port.ReadAndFilter().message);
		}
		assertEquals("[AT E0, 01 0C, 01 0D, 01 05]", adaptateur.commandes.toString());
		port.Disconnect();
	}
}
