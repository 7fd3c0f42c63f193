/*
 * Shows two live engine readings over a Bluetooth OBD link as dial gauges, with the current value
 * and its running minimum and maximum on each dial. onResume opens the port, and a one-shot timer
 * then posts a "Start" message that launches a background reading thread. Each pass of that thread
 * reads the reply to its last request, decodes it in decode and asks for the other channel's PID.
 * Decoded values travel as "Voie1;time;value" or "Voie2;time;value" strings through
 * handler_monitor to the main thread, which updates the text and the dials. The thread and the UI
 * share ordre_lecture, read_index, previous_index and the volatile I_Cont flag. Every step is
 * appended to a log file, and lines written by the reading thread are XOR-masked and prefixed with
 * "#".
 */
package com.lorvavia.obddiagscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvavia.obddiagscan.database.ELM_PROTOCOL;
import com.lorvavia.obddiagscan.database.Interface;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DialRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class Gauge extends Activity implements AdapterView.OnItemSelectedListener {

	Button btStart, btStop, btSave, btExit;
	Spinner spinner1, spinner2;
	ArrayAdapter<CharSequence> adapter1;
	/**
	 * read_value, temps and message_filtre hold the last result of decode; the reading thread
	 * writes them and then logs them.
	 */
	private double read_value;
	private double temps;
	Double Mini1, Maxi1, Mini2, Maxi2;
	Boolean IsFirstValue1 = true, IsFirstValue2 = true;
	private Boolean read_is_ok;
	EditText editText1, editText2;
	TextView textView1, textView2;
	Boolean enregistrement_is_running = false;
	/**
	 * read_index is the channel (0 or 1) to request next; previous_index is the channel whose
	 * request is still awaiting its reply, and decode uses it when both channels show the same
	 * PID.
	 */
	private int read_index, previous_index;
	/**
	 * ordre_lecture holds, for channel 0 and channel 1, an index into MainActivity's PID tables;
	 * PID_of_selected_index maps a spinner position to such an index, and it has one slot more
	 * than MainActivity.PID so the fallback entry always fits.
	 */
	private int[] ordre_lecture, databytes, PID_of_selected_index = new int[MainActivity.PID.length + 1];
	CategorySeries category1, category2;
	DialRenderer renderer1, renderer2;
	private GraphicalView mChartView1, mChartView2;
	Context context;
	private File logFile;
	/**
	 * The reading loop keeps going while this is true; it is volatile because the UI thread clears
	 * it and the reading thread polls it.
	 */
	volatile Boolean I_Cont;
	Thread lecture;
	PowerManager pm;
	PowerManager.WakeLock wl;
	private BluetoothManager mon_port_Gauge;
	Timer timer;
	TimerTask timerTask;
	private String message_filtre;
	String record_file;
	private AlertDialog alertDialog;
	List<String> PID_supported;
	Boolean lecture_possible = true;

	// Mise à jour UI depuis le thread Monitoring
	private Handler handler_monitor = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// bundle de données
			Bundle b = msg.getData();
			String key = "ObdDiag&Scan";
			String message;
			message = b.getString(key);
			// Fields are "tag;time;value". Only the "Start", "Voie1" and "Voie2" tags have a
			// branch, so other messages such as "Monitoring terminé" do nothing here.
			String reading[] = message.split(";");

			if (reading[0].equals("Start")) {
				Start();
			}
			if (reading[0].equals("Voie1")) {
				editText1.setText(reading[2]);
				double r = Double.valueOf(reading[2]);
				// The first value after init_gauge1 seeds both extremes; for example, readings 20,
				// 15 and 30 leave Mini1 = 15 and Maxi1 = 30.
				if (IsFirstValue1) {
					IsFirstValue1 = false;
					Mini1 = r;
					Maxi1 = r;
				} else {
					if (r < Mini1)
						Mini1 = r;
					if (r > Maxi1)
						Maxi1 = r;
				}
				// Positions 0, 1 and 2 must match the order in which init_gauge1 added the three
				// series, or the wrong needle moves.
				category1.set(0, "Minimum", Mini1);
				category1.set(1, "Maximum", Maxi1);
				category1.set(2, "Valeur Courante", r);
				mChartView1.repaint();
			}
			if (reading[0].equals("Voie2")) {
				editText2.setText(reading[2]);
				double r = Double.valueOf(reading[2]);
				if (IsFirstValue2) {
					IsFirstValue2 = false;
					Mini2 = r;
					Maxi2 = r;
				} else {
					if (r < Mini2)
						Mini2 = r;
					if (r > Maxi2)
						Maxi2 = r;
				}
				category2.set(0, "Minimum", Mini2);
				category2.set(1, "Maximum", Maxi2);
				category2.set(2, "Valeur Courante", r);
				mChartView2.repaint();
			}
		}
	};//---------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gauge_layout);
		// Log lines go to ObdDiagScan/logMain.txt on external storage; the folder and file are
		// created on first use and are appended to afterwards.
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard + "/ObdDiagScan/");
		logFile = new File(dir, "logMain.txt");
		if (!logFile.exists()) {
			dir.mkdirs();
			try {
				logFile.createNewFile();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		WriteLogFileGauge(false, "---------------------------");
		WriteLogFileGauge(false, "Entrée dans le module Gauge");
		WriteLogFileGauge(false, "---------------------------");

		// Recupération des data du port série
		WriteLogFileGauge(false, "Récupération des données du port:");
		// The caller must supply every extra read here; InterfaceType must match the name of an
		// Interface constant, or Interface.valueOf throws and the Activity does not start.
		Intent i = getIntent();
		Bundle b = i.getExtras();
		mon_port_Gauge = new BluetoothManager();
		String data = b.getString("PortName");
		WriteLogFileGauge(false, "Nom du port:" + data);
		mon_port_Gauge.selected_device = data;
		Boolean b_data = b.getBoolean("MultipleReponse");
		WriteLogFileGauge(false, "Multiple réponse:" + b_data.toString());
		mon_port_Gauge.MultipleReponse = b_data;
		int id_data = b.getInt("nb_ECU_OBD");
		WriteLogFileGauge(false, "nb ECU Obd:" + String.valueOf(id_data));
		mon_port_Gauge.nb_ECU_OBD = id_data;
		id_data = b.getInt("ProtocolID");
		WriteLogFileGauge(false, "ProtocolID:" + String.valueOf(id_data));
		mon_port_Gauge.selected_protocol = ELM_PROTOCOL.fromInteger(id_data);
		data = b.getString("ID_Active_ECU");
		WriteLogFileGauge(false, "ID_Active_ECU:" + data);
		mon_port_Gauge.ID_Active_ECU = data;
		data = b.getString("InterfaceType");
		WriteLogFileGauge(false, "InterfaceType:" + data);
		mon_port_Gauge.InterfaceType = Interface.valueOf(data);

		// Orientation en mode Portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		spinner1 = (Spinner) findViewById(R.id.spinner1);
		spinner2 = (Spinner) findViewById(R.id.spinner2);
		editText1 = (EditText) findViewById(R.id.editText1);
		editText2 = (EditText) findViewById(R.id.editText2);
		textView1 = (TextView) findViewById(R.id.textView1);
		textView2 = (TextView) findViewById(R.id.textView2);

		btStart = (Button) findViewById(R.id.button_start);
		btStop = (Button) findViewById(R.id.button_stop);
		btSave = (Button) findViewById(R.id.button_enregistrer);
		btExit = (Button) findViewById(R.id.button_exit);

		spinner1.setOnItemSelectedListener(this);
		spinner2.setOnItemSelectedListener(this);

		// Must be allocated before init(), which fills both entries, and before init_gauge1/2,
		// which index MainActivity's tables with them.
		ordre_lecture = new int[2];

		// Evenements boutons
		btStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Start();
			}
		});

		btStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Stop();
			}
		});

		btExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Stop();
				WriteLogFileGauge(false, "------------------------");
				WriteLogFileGauge(false, " Sortie du module JAUGE ");
				WriteLogFileGauge(false, "------------------------");
				finish();

			}
		});


		editText1.setTextColor(Color.RED);
		editText1.setBackgroundColor(Color.BLACK);
		editText2.setTextColor(Color.YELLOW);
		editText2.setBackgroundColor(Color.BLACK);

		I_Cont = false;

		// init fills the spinners and ordre_lecture first, so each gauge is then built for the PID
		// shown in its spinner.
		init();
		init_gauge1();
		init_gauge2();

		// Garder l'écran allumé
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		// The wake lock is held while the screen is shown: onPause releases it, onResume takes it again.
		wl.setReferenceCounted(false);
		// With reference counting off, one release undoes any number of acquires, so this acquire
		// and the one in onResume do not stack.
		wl.acquire();
	}// -----------------------------------------

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

		if (parent.getId() == spinner1.getId()) {

			// pos is a position in the filtered list, not in MainActivity.PID; for example, if
			// only PIDs 3 and 7 are readable, pos 1 maps to index 7.
			ordre_lecture[0] = PID_of_selected_index[pos];
			textView1.setText(MainActivity.Unites[ordre_lecture[0]]);

			// Rebuilding the dial also resets its minimum and maximum, since values of the old PID
			// mean nothing on the new scale.
			init_gauge1();

		}
		if (parent.getId() == spinner2.getId()) {

			ordre_lecture[1] = PID_of_selected_index[pos];
			textView2.setText(MainActivity.Unites[ordre_lecture[1]]);
			init_gauge2();
		}

		mon_port_Gauge.Reset_TimeStamp();

	}// -----------------------------------

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}//-----------------------------------

	@Override
	public void onPause() {
		super.onPause();
		wl.release();
		// Reading stops while the screen is away; onResume reconnects and starts it again
		if (timer != null)
			timer.cancel();
		// join blocks the main thread until the current pass ends (one 100 ms sleep plus the
		// read); the thread only posts to the handler and never waits on it, so this cannot
		// deadlock.
		Fin_lecture();
	}// ------------------------------------------

	/** Ends the reading thread, once its current pass is done. */
	private void Fin_lecture() {
		I_Cont = false;
		try {
			if (lecture != null)
				lecture.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Already released by onPause.
		wl.release();
		if (mon_port_Gauge != null) {
			try {
				mon_port_Gauge.Disconnect();
				WriteLogFileGauge(false, "Fermeture du port Bluetooth OK");
			} catch (Exception e) {
				e.printStackTrace();
				WriteLogFileGauge(false, "Erreur lors de la fermeture du port Bluetooth");
			}
		}
		mon_port_Gauge = null;

	}// ------------------------------------------

	@Override
	public void onResume() {
		super.onResume();
		wl.acquire();
		
		// Both buttons stay off until the timer-driven Start runs, which turns Stop on.
		btStart.setEnabled(false);
		btStop.setEnabled(false);

		// Ouverture du Bluetooth
		OpenPort();

		// is_connected reflects the last of up to five attempts made by OpenPort.
		if (mon_port_Gauge.is_connected) {

			// A cancelled Timer cannot schedule again, so any old one is dropped and startTimer
			// makes a fresh one; this also keeps two "Start" tasks from being pending at once.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			startTimer();
		} else {
			btStart.setEnabled(false);
			Show_Alert("Connexion Bluetooth perdue !");
		}

	}//------------------------------------------

	/**
	 * Runs on the main thread and can block it for about a second per failed attempt, plus the
	 * time Connect takes.
	 */
	private void OpenPort() {
		Boolean is_ok = false;

		int compteur = 0;
		// Up to five attempts; for example, if two fail and the third succeeds, two failure lines
		// are logged and about two seconds are spent sleeping.
		while (compteur < 5) {
			
			is_ok = mon_port_Gauge.Connect();
			
			if (is_ok) {
				mon_port_Gauge.is_connected = true;
				WriteLogFileGauge(false, "Port Ouvert avec succès");
				break;
			}
			compteur++;
			WriteLogFileGauge(false, "Echec tentative de connexion Bluetooth #" + String.valueOf(compteur));
			// The link is closed after each failure so the next Connect starts from a closed port.
			mon_port_Gauge.Disconnect();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mon_port_Gauge.is_connected = false;

		}

	}// ---------------------

	/**
	 * Called by the Start button and by the "Start" message from the timer.
	 */
	public void Start() {
		popUp("Start");
		btStart.setEnabled(false);
		btStop.setEnabled(true);
		// A thread left by Stop ends its pass before the next one starts.
		Fin_lecture();
		I_Cont = true;

		mon_port_Gauge.Reset_TimeStamp();
		Monitoring();

	}// --------------------

	// === Intialiser ======================//
	private void init() {
		Boolean is_ok;

		// Starting at read_index 0 makes channel 0 the first PID requested.
		read_index = 0;
		previous_index = 1;
		// decode stores one entry per data byte, so no Data_bytes entry in MainActivity may exceed
		// 8.
		databytes = new int[8];

		WriteLogFileGauge(false, "++++++++++++++++++++++++++++++");
		WriteLogFileGauge(false, "+Entrée dans le module Gauge +");
		WriteLogFileGauge(false, "++++++++++++++++++++++++++++++");

		// Construction de la liste des données
		int nb_pid_access = 0;
		lecture_possible = true;
		adapter1 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		for (int i = 0; i < MainActivity.PID.length; i++) {
			// Readability is looked up by the PID's numeric value, while the list stores its
			// position i in MainActivity.PID.
			is_ok = MainActivity.PID_is_readable[MainActivity.Convert_hexa_to_dec(MainActivity.PID[i])];
			if (is_ok) {
				PID_of_selected_index[nb_pid_access] = i;
				adapter1.add(MainActivity.Description[i]);
				nb_pid_access++;
			}
		}
		// il n'y a pas de PID à lire dans l'ECU
		if (nb_pid_access == 0) {
			// With nothing readable, both channels point at PID index 0 and lecture_possible is
			// set to false.
			adapter1.add("Aucune donnée accessible");
			PID_of_selected_index[nb_pid_access] = 0;
			lecture_possible = false;
		}

		spinner1.setAdapter(adapter1);
		spinner2.setAdapter(adapter1);

		spinner1.setSelection(0);

		ordre_lecture[0] = PID_of_selected_index[0];
		// This clamps nb_pid_access - 1 into 0..1: no entries or one entry gives 0, so both
		// spinners show the same item, and two or more gives 1, so channel 2 starts on the second
		// entry.
		int pos_liste = Math.max(0, Math.min(1, nb_pid_access - 1));

		spinner2.setSelection(pos_liste);
		ordre_lecture[1] = PID_of_selected_index[pos_liste];

	}// --------------------------------------------------------------

	/**
	 * Only the flag is cleared here; the thread finishes its current pass and is joined later by
	 * Start or onPause.
	 */
	public void Stop() {
		popUp("Stop");
		btStart.setEnabled(true);
		btStop.setEnabled(false);
		
		I_Cont = false;

	}// --------------------

	public void popUp(String message) {
		Toast t = Toast.makeText(this, message, Toast.LENGTH_LONG);
		t.show();
	}// -------------------

	// Lecture séquentielle des paramètres selon le tableau Ordre_lecture
	private void Monitoring() {

		// Each pass first reads the reply to the request sent in the pass before, then sends the
		// next request. The first pass therefore has no reply to read, and Reset_Buffer clears
		// anything left on the link before that.
		lecture = new Thread(new Runnable() {
			public void run() {

				mon_port_Gauge.Reset_Buffer();
				while (I_Cont) {
					// timer
					try {
						// The 100 ms pause paces the loop and gives the adapter time to reply
						// before ReadAndFilter is called.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					

					ELM_MSG m = mon_port_Gauge.ReadAndFilter();

					// decode expects the reply to carry the header of one of the two current PIDs;
					// anything else is counted as invalid and no gauge changes.
					decode(m.TimeStamp, m.message);

					if (read_is_ok) {
						// These lines are written from the reading thread with encrypt set to
						// true, so they land in the file masked.
						WriteLogFileGauge(true, "Réponse valide:" + message_filtre + "=>Décodeé=" + String.valueOf(read_value));
					} else {
						WriteLogFileGauge(true, "Réponse non-valide:" + message_filtre);
					}

					// envoyer une requete en 01 sur le prochain PID
					String commande = "01 " + MainActivity.PID[ordre_lecture[read_index]];

					// Envoyer la commande
					mon_port_Gauge.WriteMessage(commande);
					WriteLogFileGauge(true, " Ordre envoyé :" + commande);
					// change_index;
					previous_index = read_index;
					// previous_index records the channel just requested, so the next pass's decode
					// knows which channel the reply belongs to; read_index then flips between 0
					// and 1.
					if (read_index == 0) {
						read_index = 1;
					} else {
						read_index = 0;
					}

				}

				Send_Message("Monitoring terminé");
			}// ---------------------------------------------------
		});
		lecture.start();
	}// ---------------------------------

	/**
	 * Checks a mode 01 reply and turns its data bytes into a value. It then posts the value for
	 * the matching channel and sets read_is_ok; every rejected reply sets read_is_ok false and
	 * read_value 0.
	 */
	private void decode(long timestamp, String message) {
		temps = timestamp;
		// Division happens on the double, so fractions stay; for example, a timestamp of 1234
		// becomes 1.234.
		temps /= 1000;
		String buffer = message.trim();
		message_filtre = buffer;

		// Anything shorter than the 5-character header, such as "41 0", is rejected before
		// substring(0, 5) could throw.
		if (buffer.isEmpty() | buffer.length() < 5) {
			read_is_ok = false;
			read_value = 0;
			return;
		}

		// tester si reponse en Mode 01 check if the buffer start with "41"
		String reponse_recue = buffer.substring(0, 5);
		// PIDs are two hex characters, so the header is "41 " plus the PID, for example "41 0C".
		String reponse_attendue_1 = "41" + " " + MainActivity.PID[ordre_lecture[0]];
		String reponse_attendue_2 = "41" + " " + MainActivity.PID[ordre_lecture[1]];

		if (!(reponse_recue.equals(reponse_attendue_1)) & !(reponse_recue.equals(reponse_attendue_2))) {
			read_is_ok = false;
			read_value = 0;
			return;
		}

		// check index of frame
		int sortie = 0; // par défaut
		// If both channels show the same PID, the reply goes to the channel whose request it answers.
		if (!(reponse_recue.equals(reponse_attendue_1)))
			sortie = 1;
		// When both channels hold the same PID, the header cannot tell them apart, so the reply
		// goes to the channel whose request is pending.
		if (reponse_attendue_1.equals(reponse_attendue_2))
			sortie = previous_index;

		int nb_data = MainActivity.Data_bytes[ordre_lecture[sortie]];

		// Each data byte takes 3 characters (" HH") after the 5-character header; for example, 2
		// bytes need at least 11 characters, as in "41 0C 1A F8".
		if (buffer.length() < (nb_data * 3 + 5)) {
			read_is_ok = false;
			read_value = 0;
			return;
		}

		// suppression des ID
		buffer = buffer.substring(6);

		// After the header and its space are removed, byte i sits at characters 3i to 3i+2; "1A
		// F8" gives 26 and 248.
		for (int i = 0; i < nb_data; i++) {
			String hex_data = buffer.substring(i * 3, i * 3 + 2);
			databytes[i] = MainActivity.Convert_hexa_to_dec(hex_data);
		}

		// calcul selon tableau
		switch (MainActivity.Convert_hexa_to_dec(MainActivity.PID[ordre_lecture[sortie]])) {

		// The arithmetic is int, so the result is truncated before it is stored; for example, A =
		// 128 gives 12800 / 255 = 50.
		case 4:
			read_value = databytes[0] * 100 / 255;
			break;

		case 5:
			read_value = (databytes[0] - 40);
			break;

		case 6:
			read_value = (databytes[0] - 128) * 100 / 128;
			break;

		case 7:
			read_value = (databytes[0] - 128) * 100 / 128;
			break;

		case 8:
			read_value = (databytes[0] - 128) * 100 / 128;
			break;

		case 9:
			read_value = (databytes[0] - 128) * 100 / 128;
			break;

		case 10:
			read_value = databytes[0] * 3;
			break;

		case 11:
			read_value = databytes[0];
			break;

		// With A = 26 and B = 248: (6656 + 248) / 4 = 1726.
		case 12:
			read_value = (databytes[0] * 256 + databytes[1]) / 4;
			break;

		case 13:
			read_value = databytes[0];
			break;

		case 14:
			// A / 2 is int division; for example, A = 129 gives 64 - 64 = 0.
			read_value = (databytes[0] / 2) - 64;
			break;

		case 15:
			read_value = (databytes[0] - 40);
			break;

		// Dividing by 100.0 keeps the fraction; for example, A = 1 and B = 44 give 3.0, and B = 45
		// gives 3.01.
		case 16:
			read_value = (databytes[0] * 256 + databytes[1]) / 100.0;
			break;

		case 17:
			read_value = databytes[0] * 100 / 255;
			break;

		case 20:
			read_value = databytes[0] * 0.005;
			break;

		case 21:
			read_value = databytes[0] * 0.005;
			break;

		case 22:
			read_value = databytes[0] * 0.005;
			break;

		case 23:
			read_value = databytes[0] * 0.005;
			break;

		case 24:
			read_value = databytes[0] * 0.005;
			break;

		case 25:
			read_value = databytes[0] * 0.005;
			break;

		case 26:
			read_value = databytes[0] * 0.005;
			break;

		case 27:
			read_value = databytes[0] * 0.005;
			break;

		case 31:
			read_value = databytes[0] * 256 + databytes[1];
			break;

		case 33:
			read_value = (databytes[0] * 256 + databytes[1]);
			break;

		case 34:
			read_value = (databytes[0] * 256 + databytes[1]) * 0.079;
			break;

		case 35:
			read_value = (databytes[0] * 256 + databytes[1]) * 10;
			break;

		case 36:
			read_value = (databytes[0] * 256 + databytes[1]) * 0.0000305;
			break;

		case 37:
			read_value = (databytes[0] * 256 + databytes[1]) * 0.0000305;
			break;

		case 38:
			read_value = (databytes[0] * 256 + databytes[1]) * 0.0000305;
			break;

		case 39:
			read_value = (databytes[0] * 256 + databytes[1]) * 0.0000305;
			break;

		case 40:
			read_value = (databytes[0] * 256 + databytes[1]) * 0.0000305;
			break;

		case 41:
			read_value = (databytes[0] * 256 + databytes[1]) * 0.0000305;
			break;

		case 42:
			read_value = (databytes[0] * 256 + databytes[1]) * 0.0000305;
			break;

		case 43:
			read_value = (databytes[0] * 256 + databytes[1]) * 0.0000305;
			break;

		case 44:
			read_value = databytes[0] * 100 / 255;
			break;

		case 45:
			read_value = databytes[0] * 0.78125 - 100;
			break;

		case 46:
			read_value = databytes[0] * 100 / 255;
			break;

		case 47:
			read_value = databytes[0] * 100 / 255;
			break;

		case 49:
			read_value = databytes[0] * 256 + databytes[1];
			break;

		case 50:
			// A and B form a signed 16-bit value, in quarters of a pascal
			read_value = ((short) (databytes[0] * 256 + databytes[1])) / 4.0;
			break;

		case 51:
			read_value = databytes[0];
			break;

		case 52:
			read_value = (databytes[0] * 256 + databytes[1]) * 0.0000305;
			break;

		case 53:
			read_value = (databytes[0] * 256 + databytes[1]) * 0.0000305;
			break;

		case 54:
			read_value = (databytes[0] * 256 + databytes[1]) * 0.0000305;
			break;

		case 55:
			read_value = (databytes[0] * 256 + databytes[1]) * 0.0000305;
			break;

		case 56:
			read_value = (databytes[0] * 256 + databytes[1]) * 0.0000305;
			break;

		case 57:
			read_value = (databytes[0] * 256 + databytes[1]) * 0.0000305;
			break;

		case 58:
			read_value = (databytes[0] * 256 + databytes[1]) * 0.0000305;
			break;

		case 59:
			read_value = (databytes[0] * 256 + databytes[1]) * 0.0000305;
			break;

		case 60:
			// The int division by 10 happens before subtracting 40; for example, 4660 gives 466 -
			// 40 = 426.
			read_value = ((databytes[0] * 256 + databytes[1]) / 10) - 40;
			break;

		case 61:
			read_value = ((databytes[0] * 256 + databytes[1]) / 10) - 40;
			break;

		case 62:
			read_value = ((databytes[0] * 256 + databytes[1]) / 10) - 40;
			break;

		case 63:
			read_value = ((databytes[0] * 256 + databytes[1]) / 10) - 40;
			break;

		case 66:
			read_value = (databytes[0] * 256 + databytes[1]) / 1000.0;
			break;

		case 67:
			read_value = (databytes[0] * 256 + databytes[1]) * 100 / 255;
			break;

		case 68:
			read_value = (databytes[0] * 256 + databytes[1]) * 0.0000305;
			break;

		case 69:
			read_value = databytes[0] * 100 / 255;
			break;

		case 70:
			read_value = (databytes[0] - 40);
			break;

		case 71:
			read_value = databytes[0] * 100 / 255;
			break;

		case 72:
			read_value = databytes[0] * 100 / 255;
			break;

		case 73:
			read_value = databytes[0] * 100 / 255;
			break;

		case 74:
			read_value = databytes[0] * 100 / 255;
			break;

		case 75:
			read_value = databytes[0] * 100 / 255;
			break;

		case 76:
			read_value = databytes[0] * 100 / 255;
			break;

		case 77:
			read_value = databytes[0] * 256 + databytes[1];
			break;

		case 80:
			read_value = databytes[0] * 10;
			break;

		default:
			// A PID with no formula here still passes all checks, so it is posted as 0 and counted
			// as a valid reply.
			read_value = 0;

		}// ----------------------------------------------------

		// envoyer la data via son id avec le TimeStamp
		String chaine;

		// The reply's time in seconds travels with the value; the handler shows only the value.
		switch (sortie) {
		case 0:
			chaine = "Voie1" + ";" + String.valueOf(temps) + ";" + String.valueOf(read_value);
			WriteLogFileGauge(true, chaine);
			Send_Message(chaine);
			break;
		case 1:
			chaine = "Voie2" + ";" + String.valueOf(temps) + ";" + String.valueOf(read_value);
			WriteLogFileGauge(true, chaine);
			Send_Message(chaine);
			break;
		}

		read_is_ok = true;

	}// --------------------------------------

	// interface du handler
	private void Send_Message(String message) {
		// Safe to call from any thread: sendMessage only queues the Bundle, and handleMessage
		// reads it back under the same key on the main thread.
		Bundle b = new Bundle();
		String key = "ObdDiag&Scan";
		Message msg = handler_monitor.obtainMessage();
		b.putString(key, message);
		msg.setData(b);
		handler_monitor.sendMessage(msg);
	}// ----------------------------------------

	public void init_gauge1() {

		// CategorySeries : 3 ensembles de donnes pour indicateur
		IsFirstValue1 = true;
		// The series title and the gauge scale come from the PID that channel 0 currently holds.
		category1 = new CategorySeries(MainActivity.Description[ordre_lecture[0]]);
		category1.add("Minimum", MainActivity.MiniGauge[ordre_lecture[0]]);
		category1.add("Maximum", MainActivity.MaxiGauge[ordre_lecture[0]]);
		// The current needle starts halfway up the scale; for example, a range of 0 to 8000 puts
		// it at 4000 until the first reading.
		category1.add("Valeur Courante", (MainActivity.MiniGauge[ordre_lecture[0]] + MainActivity.MaxiGauge[ordre_lecture[0]]) * 0.5);

		renderer1 = new DialRenderer();
		renderer1.setChartTitleTextSize(30);
		renderer1.setLabelsTextSize(20);
		renderer1.setLegendTextSize(20);
		renderer1.setMargins(new int[] { 0, 0, 0, 0 });
		SimpleSeriesRenderer r = new SimpleSeriesRenderer();
		r.setColor(Color.rgb(0, 150, 0));

		renderer1.addSeriesRenderer(r);
		r = new SimpleSeriesRenderer();
		r.setColor(Color.GREEN);

		renderer1.addSeriesRenderer(r);
		r = new SimpleSeriesRenderer();
		r.setColor(Color.RED);

		renderer1.addSeriesRenderer(r);

		renderer1.setLabelsTextSize(20);
		renderer1.setLabelsColor(Color.WHITE);
		renderer1.setShowLabels(true);
		renderer1.setVisualTypes(new DialRenderer.Type[] { DialRenderer.Type.NEEDLE, DialRenderer.Type.NEEDLE, DialRenderer.Type.NEEDLE });
		renderer1.setMinValue(MainActivity.MiniGauge[ordre_lecture[0]]);
		renderer1.setMaxValue(MainActivity.MaxiGauge[ordre_lecture[0]]);
		// The tick spacing splits the range into NbDivGauge steps; for example, 0 to 8000 with 8
		// divisions gives a tick every 1000.
		renderer1.setMajorTicksSpacing((MainActivity.MaxiGauge[ordre_lecture[0]] - MainActivity.MiniGauge[ordre_lecture[0]]) / MainActivity.NbDivGauge[ordre_lecture[0]]);
		renderer1.setShowLegend(false);

		renderer1.setPanEnabled(false);
		renderer1.setClickEnabled(true);
		renderer1.setChartTitle(MainActivity.Description[ordre_lecture[0]]);

		renderer1.setApplyBackgroundColor(true);
		renderer1.setBackgroundColor(Color.BLACK);
		renderer1.setBackgroundColor(Color.BLACK);

		LinearLayout layout1 = (LinearLayout) findViewById(R.id.chart1);
		// A new chart view replaces the old one, and mChartView1 is updated at the same time,
		// because handleMessage repaints whatever mChartView1 points to.
		mChartView1 = ChartFactory.getDialChartView(Gauge.this, category1, renderer1);

		layout1.removeAllViews();

		layout1.addView(mChartView1);

		mChartView1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popUp("Fonction Non disponible");

			}
		});

		mChartView1.repaint();

	}

	public void init_gauge2() {

		// CategorySeries : 3 ensembles de donnes pour indicateur
		IsFirstValue2 = true;
		category2 = new CategorySeries(MainActivity.Description[ordre_lecture[1]]);
		category2.add("Minimum", MainActivity.MiniGauge[ordre_lecture[1]]);
		category2.add("Maximum", MainActivity.MaxiGauge[ordre_lecture[1]]);
		category2.add("Valeur Courante", (MainActivity.MiniGauge[ordre_lecture[1]] + MainActivity.MaxiGauge[ordre_lecture[1]]) * 0.5);

		renderer2 = new DialRenderer();
		renderer2.setChartTitleTextSize(30);
		renderer2.setLabelsTextSize(20);
		renderer2.setLegendTextSize(20);
		renderer2.setMargins(new int[] { 0, 0, 0, 0 });

		SimpleSeriesRenderer r = new SimpleSeriesRenderer();
		r.setColor(Color.rgb(0, 150, 0));
		renderer2.addSeriesRenderer(r);
		r = new SimpleSeriesRenderer();
		r.setColor(Color.GREEN);

		renderer2.addSeriesRenderer(r);
		r = new SimpleSeriesRenderer();
		r.setColor(Color.YELLOW);

		renderer2.addSeriesRenderer(r);

		renderer2.setLabelsTextSize(20);
		renderer2.setLabelsColor(Color.WHITE);
		renderer2.setShowLabels(true);
		renderer2.setVisualTypes(new DialRenderer.Type[] { DialRenderer.Type.NEEDLE, DialRenderer.Type.NEEDLE, DialRenderer.Type.NEEDLE });
		renderer2.setMinValue(MainActivity.MiniGauge[ordre_lecture[1]]);
		renderer2.setMaxValue(MainActivity.MaxiGauge[ordre_lecture[1]]);
		renderer2.setShowLegend(false);
		renderer2.setShowGrid(true);
		renderer2.setChartTitle(MainActivity.Description[ordre_lecture[1]]);

		renderer2.setApplyBackgroundColor(true);
		renderer2.setBackgroundColor(Color.BLACK);
		renderer2.setBackgroundColor(Color.BLACK);

		LinearLayout layout2 = (LinearLayout) findViewById(R.id.chart2);
		mChartView2 = ChartFactory.getDialChartView(Gauge.this, category2, renderer2);

		layout2.removeAllViews();

		layout2.addView(mChartView2);

		mChartView2.repaint();

	}

	// ----------- Crypter les données
	public String Encrypt(String message) {
		// Each character is XORed with a fixed 16-bit key, so running the same method on the
		// output gives back the input.
		char key = 0xAAAA;
		String EncryptMSG = "";

		for (int i = 0; i < message.length(); i++) {
			char chHexa = message.charAt(i);
			chHexa = (char) (((int) chHexa) ^ ((int) key));
			EncryptMSG = EncryptMSG + chHexa;

		}
		return EncryptMSG;
	}// -----------------------------------------------------------------------

	// ----------- Ecriture d'un Fichier Log
	public void WriteLogFileGauge(Boolean encrypt, String message) {
		// Logcat gets the message as passed in; the masking applies only to the file copy.
		Log.d("WriteLogFile", message);

		try {
			// The file is opened in append mode and closed on every call, because both the main
			// thread and the reading thread write to it.
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));

			if (!encrypt) {
				buf.append(message);
				buf.newLine();
				buf.close();
			} else {
				// The "#" prefix marks masked lines apart from plain ones in the same file.
				String chaine = "#" + Encrypt(message);
				buf.append(chaine);
				buf.newLine();
				buf.close();

			}
		} catch (IOException e) {

			e.printStackTrace();
		}// end try
	}// ---------------------------------------------------

	// === POP UP ================
	private void Show_Alert(String instruction) {

		alertDialog = new AlertDialog.Builder(this).create();
		// Not cancelable, so only the OK button closes it.
		alertDialog.setCancelable(false);
		alertDialog.setTitle("OBD Diag & Scan");
		alertDialog.setMessage(instruction);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}// -----------------------------------------------------------------------

	// === Timer =======================//
	private void startTimer() {

		// initialize the TimerTask's job
		timer = new Timer();
		initializeTimerTask();

		// One-shot: it fires once, 1000 ms after scheduling, and does not repeat.
		timer.schedule(timerTask, 1000);

	}// --------------

	/**
	 * Prepares the task that posts the "Start" message to the handler
	 */
	public void initializeTimerTask() {

		timerTask = new TimerTask() {

			public void run() {

				// TimerTask.run executes on the Timer's own thread, so work is posted to the
				// handler; the posted Runnable then queues the "Start" message, and handleMessage
				// calls Start() on the main thread.
				handler_monitor.post(new Runnable() {
					public void run() {
						// lancement "Start"
						Send_Message("Start");
					}
				});
			}
		};
	}// ----------------------------------------------

}
