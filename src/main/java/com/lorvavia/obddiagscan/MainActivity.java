package com.lorvavia.obddiagscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvavia.obddiagscan.database.Constructeur;
import com.lorvavia.obddiagscan.database.DB;
import com.lorvavia.obddiagscan.database.ELM_PROTOCOL;
import com.lorvavia.obddiagscan.database.Interface;
import com.lorvavia.obddiagscan.database.Vehicule;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Ecran de depart : connexion a l'interface, identification du vehicule (protocole, PID lisibles,
 * ECU), puis ouverture des ecrans. Les tables statiques decrivent les PID du mode 01 que les
 * ecrans savent decoder.
 */
public class MainActivity extends Activity implements AdapterView.OnItemSelectedListener {

	//Tables des PID du mode 01 (meme index dans chaque table)
	public static final String[] PID = {
		"04", "05", "06", "07", "08", "09", "0A", "0B", "0C", "0D", "0E", "0F", "10", "11",
		"14", "15", "16", "17", "18", "19", "1A", "1B", "1F",
		"21", "22", "23", "24", "25", "26", "27", "28", "29", "2A", "2B", "2C", "2D", "2E", "2F",
		"31", "32", "33", "34", "35", "36", "37", "38", "39", "3A", "3B", "3C", "3D", "3E", "3F",
		"42", "43", "44", "45", "46", "47", "48", "49", "4A", "4B", "4C", "4D", "50" };

	/**
	 * Labels for the PIDs, read at the same index as PID. For example, index 8 is PID "0C", so its
	 * label is "Regime moteur", its unit is "tr/mn", it has 2 data bytes and its gauge runs from 0
	 * to 8000 with 8 divisions.
	 */
	public static final String[] Description = {
		"Charge moteur", "Temp. liquide refroidissement",
		"Correction court terme banc 1", "Correction long terme banc 1",
		"Correction court terme banc 2", "Correction long terme banc 2",
		"Pression carburant", "Pression admission (MAP)", "Regime moteur", "Vitesse vehicule",
		"Avance a l'allumage", "Temp. air admission", "Debit d'air (MAF)", "Position papillon",
		"Sonde O2 banc 1-1", "Sonde O2 banc 1-2", "Sonde O2 banc 1-3", "Sonde O2 banc 1-4",
		"Sonde O2 banc 2-1", "Sonde O2 banc 2-2", "Sonde O2 banc 2-3", "Sonde O2 banc 2-4",
		"Duree depuis le demarrage",
		"Distance avec temoin allume", "Pression rampe (relative)", "Pression rampe (absolue)",
		"Ratio A/F sonde 1 (tension)", "Ratio A/F sonde 2 (tension)", "Ratio A/F sonde 3 (tension)",
		"Ratio A/F sonde 4 (tension)", "Ratio A/F sonde 5 (tension)", "Ratio A/F sonde 6 (tension)",
		"Ratio A/F sonde 7 (tension)", "Ratio A/F sonde 8 (tension)",
		"EGR commande", "Erreur EGR", "Purge evaporation commandee", "Niveau carburant",
		"Distance depuis effacement", "Pression vapeur carburant", "Pression atmospherique",
		"Ratio A/F sonde 1 (courant)", "Ratio A/F sonde 2 (courant)", "Ratio A/F sonde 3 (courant)",
		"Ratio A/F sonde 4 (courant)", "Ratio A/F sonde 5 (courant)", "Ratio A/F sonde 6 (courant)",
		"Ratio A/F sonde 7 (courant)", "Ratio A/F sonde 8 (courant)",
		"Temp. catalyseur banc 1-1", "Temp. catalyseur banc 2-1",
		"Temp. catalyseur banc 1-2", "Temp. catalyseur banc 2-2",
		"Tension module de commande", "Charge absolue", "Richesse commandee",
		"Position relative papillon", "Temp. air ambiant",
		"Position absolue papillon B", "Position absolue papillon C",
		"Position pedale D", "Position pedale E", "Position pedale F",
		"Commande actionneur papillon", "Duree avec temoin allume", "Debit d'air maximal" };

	/**
	 * Display unit for each PID at the same index, such as "km/h" at index 9 for PID "0D".
	 */
	public static final String[] Unites = {
		"%", "°C", "%", "%", "%", "%", "kPa", "kPa", "tr/mn", "km/h", "°", "°C", "g/s", "%",
		"V", "V", "V", "V", "V", "V", "V", "V", "s",
		"km", "kPa", "kPa", "lambda", "lambda", "lambda", "lambda", "lambda", "lambda", "lambda", "lambda",
		"%", "%", "%", "%",
		"km", "Pa", "kPa", "lambda", "lambda", "lambda", "lambda", "lambda", "lambda", "lambda", "lambda",
		"°C", "°C", "°C", "°C",
		"V", "%", "lambda", "%", "°C", "%", "%", "%", "%", "%", "%", "mn", "g/s" };

	//Octets de donnees de la reponse (SAE J1979)
	public static final int[] Data_bytes = {
		1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 2, 1,
		2, 2, 2, 2, 2, 2, 2, 2, 2,
		2, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4, 1, 1, 1, 1,
		2, 2, 1, 4, 4, 4, 4, 4, 4, 4, 4, 2, 2, 2, 2,
		2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 2, 4 };

	/**
	 * Lower end of each PID's gauge range, paired with MaxiGauge at the same index. For example,
	 * index 1 (PID "05", coolant) runs from -40 to 215 °C.
	 */
	public static final double[] MiniGauge = {
		0, -40, -100, -100, -100, -100, 0, 0, 0, 0, -64, -40, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -100, 0, 0,
		0, -8192, 0, 0, 0, 0, 0, 0, 0, 0, 0, -40, -40, -40, -40,
		0, 0, 0, 0, -40, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Upper end of each PID's gauge range. The oxygen sensor voltages at indexes 14 to 21 stop at
	 * 1.3 V.
	 */
	public static final double[] MaxiGauge = {
		100, 215, 100, 100, 100, 100, 765, 255, 8000, 255, 64, 215, 655, 100,
		1.3, 1.3, 1.3, 1.3, 1.3, 1.3, 1.3, 1.3, 65535,
		65535, 5200, 655350, 2, 2, 2, 2, 2, 2, 2, 2, 100, 100, 100, 100,
		65535, 8192, 255, 2, 2, 2, 2, 2, 2, 2, 2, 1000, 1000, 1000, 1000,
		20, 300, 2, 100, 215, 100, 100, 100, 100, 100, 100, 65535, 2550 };

	/**
	 * Number of scale divisions for each PID's gauge.
	 */
	public static final int[] NbDivGauge = {
		10, 10, 10, 10, 10, 10, 10, 10, 8, 10, 8, 10, 10, 10,
		13, 13, 13, 13, 13, 13, 13, 13, 10,
		10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
		10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
		10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10 };

	//PID lisibles, indexes par la valeur du PID
	public static boolean[] PID_is_readable = new boolean[256];

	/**
	 * Shared vehicle record. onItemSelected fills Constructeur and dtc_table, and Identification
	 * fills the Mode01xxAnswer strings on the worker thread.
	 */
	public static Vehicule Current_Vehicule = new Vehicule();

	//Objets Graphiques
	Spinner spinner_device;
	/**
	 * Maker spinner. Position 0 is the "Aucun constructeur" entry, so every later position is
	 * shifted by one against liste_constructeurs.
	 */
	Spinner spinner_constructeur;
	TextView monStatusLabel;
	private ProgressDialog progressDialog;
	private AlertDialog alertDialog;

	// Variables
	private BluetoothManager mon_port;
	/**
	 * Makers loaded from the database in onCreate. Spinner position p maps to index p - 1 in this
	 * list.
	 */
	private List<Constructeur> liste_constructeurs;
	/**
	 * Name of the selected paired device. It is empty until Connexion runs, or when nothing is
	 * selected, and every screen receives it.
	 */
	private String PortName = "";
	/**
	 * Number of ECUs that answered 01 00. On CAN protocols it is replaced by the count of lines
	 * read with headers on.
	 */
	private int nb_ECU_OBD = 0;
	/**
	 * Protocol number taken from the last hex digit of the AT DPN reply. It is 0 when that reply
	 * cannot be parsed.
	 */
	private int ProtocolID = 0;
	/**
	 * First header of the CAN reply, filled only for protocols 6 to 9.
	 */
	private String ID_Active_ECU = "";
	/**
	 * Set only for protocols 6 and 8, where it is derived from the ECU header. It stays empty
	 * otherwise.
	 */
	private String ID_Active_Tester = "";
	/**
	 * Copied to the port during identification so that the port can regroup compact MPM-COM
	 * replies.
	 */
	private Interface InterfaceType = Interface.Inconnue;

	/**
	 * Valeur d'un texte hexadecimal ; leve une exception sur un texte qui n'en est pas un.
	 */
	public static int Convert_hexa_to_dec(String hexa) {
		// Parses in radix 16, so "7E8" gives 2024 and "BE" gives 190. Text that is not hex throws
		// NumberFormatException, which callers catch or let propagate.
		return Integer.parseInt(hexa, 16);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);

		monStatusLabel = (TextView) findViewById(R.id.textView_status);

		//Interfaces appairees
		spinner_device = (Spinner) findViewById(R.id.spinner_device);
		ArrayAdapter<CharSequence> adapter_device = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		adapter_device.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Only device names go into the list. Connexion hands the selected name to
		// BluetoothManager.selected_device, so devices are matched by name.
		for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices())
			adapter_device.add(device.getName());
		spinner_device.setAdapter(adapter_device);

		//Constructeurs de la base, precedes d'une entree pour aucun
		DB db = new DB(this);
		// The database is created before it is opened. A creation IOException becomes an Error
		// that nothing here catches.
		try {
			db.create();
		} catch (IOException e) {
			throw new Error("Unable to create database");
		}
		db.open();
		liste_constructeurs = db.getConstructeurs();
		spinner_constructeur = (Spinner) findViewById(R.id.spinner_constructeur);
		ArrayAdapter<CharSequence> adapter_constructeur = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		adapter_constructeur.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Placeholder at position 0, which makes onItemSelected subtract one from every other
		// position.
		adapter_constructeur.add("Aucun constructeur");
		for (Constructeur c : liste_constructeurs)
			adapter_constructeur.add(c.nom);
		spinner_constructeur.setAdapter(adapter_constructeur);
		spinner_constructeur.setOnItemSelectedListener(this);

		((Button) findViewById(R.id.button_connect)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Connexion();
			}
		});
		// Each button gets the same listener factory. Only the target screen class differs.
		Bouton(R.id.button_DTC, DTC.class);
		Bouton(R.id.button_DTC_Unconfirmed, DTC_Unconfirmed3.class);
		Bouton(R.id.button_DTC_Permanent, DTC_permament.class);
		Bouton(R.id.button_freeze, FreezeActivity.class);
		Bouton(R.id.button_gauge, Gauge.class);
		Bouton(R.id.button_monitor, Monitor.class);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		// Position 0 uses a new Constructeur, so its default name and dtc_table replace any
		// earlier choice. For example, position 3 takes liste_constructeurs.get(2).
		Constructeur choisi = position == 0 ? new Constructeur() : liste_constructeurs.get(position - 1);
		Current_Vehicule.Constructeur = choisi.nom;
		Current_Vehicule.dtc_table = choisi.dtc_table;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Chaque bouton ouvre son ecran avec ce que la connexion a appris du vehicule.
	 */
	private void Bouton(int id, final Class<?> ecran) {
		((Button) findViewById(id)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, ecran);
				intent.putExtra("PortName", PortName);
				intent.putExtra("MultipleReponse", false);
				intent.putExtra("nb_ECU_OBD", nb_ECU_OBD);
				intent.putExtra("ProtocolID", ProtocolID);
				intent.putExtra("ID_Active_ECU", ID_Active_ECU);
				intent.putExtra("ID_Active_Tester", ID_Active_Tester);
				intent.putExtra("Constructeur", Current_Vehicule.Constructeur);
				intent.putExtra("InterfaceType", InterfaceType.name());
				startActivity(intent);
			}
		});
	}

	private void Connexion() {
		// With no paired device the selection is null, and the name falls back to an empty string.
		PortName = spinner_device.getSelectedItem() == null ? "" : spinner_device.getSelectedItem().toString();
		mon_port = new BluetoothManager();
		mon_port.selected_device = PortName;
		// Disconnect is still called after a failed Connect, and the method returns before any
		// progress dialog is shown.
		if (!mon_port.Connect()) {
			mon_port.Disconnect();
			Show_Alert("Connexion Bluetooth impossible !");
			return;
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Identification du vehicule en cours");
		progressDialog.show();

		// Identification blocks on adapter reads, so it runs off the main thread. The link is
		// closed before the message is posted, and the status label is then updated on the main
		// thread by the handler.
		new Thread(new Runnable() {
			public void run() {
				Identification();
				mon_port.Disconnect();
				Send_Message("Main:Identification");
				progressDialog.dismiss();
			}
		}).start();
	}

	/**
	 * Interroge l'interface puis le vehicule ; s'execute sur le thread de travail.
	 */
	private void Identification() {
		//Reinitialisation, echo coupe, puis buffer vide
		mon_port.WriteMessage("AT Z");
		// Each reset or echo reply is read and discarded with the long delay, up to 2 lines.
		// Reset_Buffer then drops anything left, so the next reply read belongs to AT I.
		mon_port.ReadMsgs(mon_port.delai_attente_long, 2, false);
		mon_port.WriteMessage("AT E0");
		mon_port.ReadMsgs(mon_port.delai_attente_long, 2, false);
		mon_port.Reset_Buffer();

		//Type d'interface, connu du port des maintenant pour regrouper les reponses MPM-COM
		String identite = Commande("AT I");
		// The tests run in this order, so an identity containing both "STN" and "ELM" counts as
		// STN. Text matching none of the three gives Inconnue.
		if (identite.contains("STN"))
			InterfaceType = Interface.STN_Bluetooth_16bits;
		else if (identite.contains("MPM"))
			InterfaceType = Interface.MPM_COM_Bluetooth;
		else if (identite.contains("ELM"))
			InterfaceType = Interface.ELM_Bluetooth_8bits;
		else
			InterfaceType = Interface.Inconnue;
		mon_port.InterfaceType = InterfaceType;

		//PID lisibles 01-20, et nombre d'ECU qui repondent
		Arrays.fill(PID_is_readable, false);
		// AT SP 0 puts the adapter on automatic protocol search. The 01 00 request that follows is
		// read with up to 8 lines, so several ECUs can answer.
		Commande("AT SP 0");
		mon_port.WriteMessage("01 00");
		ELM_MSG[] reponses = mon_port.ReadMsgs(mon_port.delai_attente, 8, true);
		Current_Vehicule.Mode0100Answer = "";
		nb_ECU_OBD = 0;
		// Only lines starting with "41 00" count, and every other line is skipped. The first
		// matching line is kept as the bitmap for PIDs 01 to 20.
		for (ELM_MSG reponse : reponses) {
			if (reponse.message.startsWith("41 00")) {
				if (nb_ECU_OBD == 0)
					Current_Vehicule.Mode0100Answer = reponse.message;
				nb_ECU_OBD++;
			}
		}
		Lecture_PID(Current_Vehicule.Mode0100Answer, 0x00);

		//Protocole trouve : "A6" => 6
		String protocole = Commande("AT DPN");
		try {
			// Only the last character is parsed, so "A6" and "6" both give 6. An empty reply makes
			// substring(-1) throw, and the catch turns that into protocol 0.
			ProtocolID = Convert_hexa_to_dec(protocole.substring(protocole.length() - 1));
		} catch (Exception e) {
			ProtocolID = 0;
		}

		// Bit 0x20 of the first bitmap says whether 01 20 is supported, and bit 0x40 of the second
		// says whether 01 40 is. When a range is not asked for, the empty string leaves its bits
		// false, because split gives a single element and the loop in Lecture_PID never runs.
		Current_Vehicule.Mode0120Answer = PID_is_readable[0x20] ? Commande("01 20") : "";
		Lecture_PID(Current_Vehicule.Mode0120Answer, 0x20);
		Current_Vehicule.Mode0140Answer = PID_is_readable[0x40] ? Commande("01 40") : "";
		Lecture_PID(Current_Vehicule.Mode0140Answer, 0x40);

		//En CAN, les entetes donnent l'ECU qui repond et le testeur qui lui parle
		ID_Active_ECU = "";
		ID_Active_Tester = "";
		// Protocols 6 to 9 are the CAN ones here. With headers on, the first token of each line is
		// the sender, and every line read counts as one ECU.
		if (ProtocolID >= 6 && ProtocolID <= 9) {
			Commande("AT H1");
			mon_port.WriteMessage("01 00");
			reponses = mon_port.ReadMsgs(mon_port.delai_attente, 8, true);
			nb_ECU_OBD = reponses.length;
			if (reponses.length > 0) {
				// Integer.toHexString gives lower case ("7e0"), so toUpperCase makes the tester ID
				// match the header style. Protocols 7 and 9 leave the tester empty.
				ID_Active_ECU = reponses[0].message.split(" ")[0];
				// CAN 11 bits : le testeur est a l'ECU moins 8 (7E8 => 7E0)
				if (ProtocolID == 6 || ProtocolID == 8)
					ID_Active_Tester = Integer.toHexString(Convert_hexa_to_dec(ID_Active_ECU) - 8).toUpperCase();
			}
			// Headers are switched off again before the port is closed.
			Commande("AT H0");
		}
	}

	/**
	 * Sends one command and returns the text of a single filtered reply.
	 */
	private String Commande(String commande) {
		mon_port.WriteMessage(commande);
		return mon_port.ReadAndFilter().message;
	}

	/**
	 * "41 00 BE 3F A8 13" : le bit 7 du premier octet est le PID base+1, et ainsi de suite.
	 */
	private static void Lecture_PID(String reponse, int base) {
		// Tokens 0 and 1 are the "41 xx" echo, so bitmap bytes start at token 2, and the loop
		// stops after 32 bits or when tokens run out. With base 0x40 the highest index written is
		// 0x60, which is inside the 256-slot array.
		String[] octets = reponse.trim().split(" ");
		// Un octet qui n'est pas de l'hexa laisse ses PID non lisibles (tous remis a faux avant)
		for (int i = 0; i < 32 && 2 + i / 8 < octets.length; i++) {
			try {
				// For example, with token "BE" and base 0: at i = 0, 0xBE & 0x80 is non-zero, so
				// PID 0x01 is readable; at i = 1, 0xBE & 0x40 is 0, so PID 0x02 is not.
				PID_is_readable[base + 1 + i] = (Convert_hexa_to_dec(octets[2 + i / 8]) & (0x80 >> (i % 8))) != 0;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The handler reacts to any message and reads the globals, not the bundle. The text only
	 * travels under the "ObdDiag&Scan" key.
	 */
	private void Send_Message(String texte) {
		Bundle bundle_msg = new Bundle();
		Message msg = handler.obtainMessage();
		bundle_msg.putString("ObdDiag&Scan", texte);
		msg.setData(bundle_msg);
		handler.sendMessage(msg);
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there and can touch
	 * the label.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only PIDs in the PID table are counted, so readable bits such as 0x20 or 0x40 that
			// have no entry there are not included.
			int nb_pid = 0;
			for (String pid : PID)
				if (PID_is_readable[Convert_hexa_to_dec(pid)])
					nb_pid++;
			monStatusLabel.setText("Interface : " + InterfaceType.name()
					+ "\nProtocole : " + ELM_PROTOCOL.fromInteger(ProtocolID)
					+ "\nPID lisibles : " + nb_pid);
		}
	};

	/**
	 * The dialog cannot be cancelled, and its only button closes it.
	 */
	private void Show_Alert(String strAlertMessage) {
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setCancelable(false);
		alertDialog.setTitle("OBD Diag & Scan");
		alertDialog.setMessage(strAlertMessage);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}
}
