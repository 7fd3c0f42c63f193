package com.lorvavia.obddiagscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint.Align;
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
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import static com.lorvavia.obddiagscan.MainActivity.Convert_hexa_to_dec;
import static com.lorvavia.obddiagscan.MainActivity.Data_bytes;
import static com.lorvavia.obddiagscan.MainActivity.Description;
import static com.lorvavia.obddiagscan.MainActivity.MaxiGauge;
import static com.lorvavia.obddiagscan.MainActivity.MiniGauge;
import static com.lorvavia.obddiagscan.MainActivity.PID;
import static com.lorvavia.obddiagscan.MainActivity.PID_is_readable;
import static com.lorvavia.obddiagscan.MainActivity.Unites;

public class Monitor extends Activity implements AdapterView.OnItemSelectedListener  {

	private BluetoothManager mon_port_Monitor;
	
	Context context;
	Spinner spinner1, spinner2;
	EditText editText1, editText2;
	TextView textView1, textView2;
	/**
	 * Created on the activity's thread, so handleMessage runs there. The monitoring thread and the
	 * timer reach the views only through this handler. Messages other than "Start", "Voie1" and
	 * "Voie2" (such as "Monitoring termine") fall through with no effect.
	 */
	final Handler handler_monitor = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			//Bundle reception. The message is encoded in 'mesg_received'
			Bundle b = msg.getData();
			String mesg_received = b.getString("ObdDiag&Scan");

			//Parsing of received message
			String[] parsedMessage = mesg_received.split(";");

			//Start ---------
			if (parsedMessage[0].equals("Start")) { Start(); }
			//---------------

			//Voie1 ω=0 (paire) ---------
			if (parsedMessage[0].equals("Voie1")) {	
				
	        	editText1.setText(parsedMessage[2]);

				//Affichage graphique
				double x = Double.valueOf(parsedMessage[1]);
				double y = Double.valueOf(parsedMessage[2]);
				series1.add(x, y);  

				// The x axis scrolls as a window of Seconde seconds ending at the newest sample.
				// For example, x = 35 shows 15..35, and x = 12 still shows 0..20 because of the
				// max.
				double X_Scroll;
				X_Scroll=Math.max(Seconde, x);
				// Both scales get the same x range so the two curves share one time axis.
				mRenderer.setXAxisMax(X_Scroll, 0);
				mRenderer.setXAxisMin(X_Scroll-Seconde, 0);
				mRenderer.setXAxisMax(X_Scroll, 1);
				mRenderer.setXAxisMin(X_Scroll-Seconde, 1);

				mChartView.repaint();

			}
			//--------------------------------

			//Voie2 ω=1 (impair) ---------
			if (parsedMessage[0].equals("Voie2")) {	
				
				editText2.setText(parsedMessage[2]);
				
				//Affichage graphique
				double x = Double.valueOf(parsedMessage[1]);
				double y = Double.valueOf(parsedMessage[2]);
				series2.add(x, y);  

				double X_Scroll;
				X_Scroll=Math.max(Seconde, x);
				mRenderer.setXAxisMax(X_Scroll, 0);
				mRenderer.setXAxisMin(X_Scroll-Seconde, 0);
				mRenderer.setXAxisMax(X_Scroll, 1);
				mRenderer.setXAxisMin(X_Scroll-Seconde, 1);

				mChartView.repaint();
				
			}
			//--------------------------------
		}


	};  

	//---------gestion timer------------
	Timer timer;
	TimerTask timerTask;
	//----------------------------------

	//Gestion Log file
	private File logFile;
	//----------------

	
	
	//Paramètres du protocole OBD
	private int [] ordre_lecture;
	private int [] databytes;
	private String message_filtre;
	private double read_value;
	private double temps;
	private int read_index;
	private int previous_index;
	private Boolean read_is_ok;
	volatile Boolean I_Cont; //Autorisation d'afficher les réponses des PID
	Button btStart, btStop, btExit, btSave;
	
	/**
	 * Width in seconds of the visible time window of the chart.
	 */
	private final static int Seconde = 20;

	private GraphicalView mChartView;
	
	XYMultipleSeriesDataset dataset;
	XYSeries series1, series2;
	XYSeriesRenderer renderer, renderer2;
	XYMultipleSeriesRenderer mRenderer;
	
	// Evitement de mettre en veille le smartphone
	PowerManager pm;
	PowerManager.WakeLock wl;
	Thread lecture;

	//Enregistrement
	Boolean enregistrement_is_running = false;	
	
	String record_file;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.monitor_layout);
		
		//Log file
		File sdCard = Environment.getExternalStorageDirectory(); 
		logFile = new File(sdCard + "/ObdDiagScan/","logMain.txt");
		if(!logFile.exists()){
			logFile.getParentFile().mkdirs();
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		WriteLogFileMonitor(false, "-----------------------------");
		WriteLogFileMonitor(false, "Entree dans le module Monitor");
		WriteLogFileMonitor(false, "-----------------------------");
		
		//Récupération des données via l'Intent
		WriteLogFileMonitor(false, "Recuperation des donnees du port:");
		// Every key below is read from the extras unchecked. InterfaceType must name an Interface
		// constant or valueOf throws.
		Bundle bundleFromMain = getIntent().getExtras();

		mon_port_Monitor = new BluetoothManager();
		String monID = bundleFromMain.getString("PortName");
		WriteLogFileMonitor(false, "Nom du port:" + monID);

		mon_port_Monitor.selected_device = monID;

		Boolean MultipleReponse = bundleFromMain.getBoolean("MultipleReponse");
		WriteLogFileMonitor(false, "Multiple reponse:" + MultipleReponse);
		mon_port_Monitor.MultipleReponse = MultipleReponse;

		int nb_ECU_OBD = bundleFromMain.getInt("nb_ECU_OBD");
		WriteLogFileMonitor(false, "nb ECU Obd:" + String.valueOf(nb_ECU_OBD));
		mon_port_Monitor.nb_ECU_OBD = nb_ECU_OBD;

		int protocolID = bundleFromMain.getInt("ProtocolID");
		WriteLogFileMonitor(false, "ProtocolID:"+String.valueOf(protocolID));
		mon_port_Monitor.selected_protocol = ELM_PROTOCOL.fromInteger(protocolID);
		
		String ID_Active_ECU = bundleFromMain.getString("ID_Active_ECU");
		WriteLogFileMonitor(false, "ID_Active_ECU:" + ID_Active_ECU);
		mon_port_Monitor.ID_Active_ECU = ID_Active_ECU;
		
		String InterfaceType = bundleFromMain.getString("InterfaceType");
		WriteLogFileMonitor(false, "InterfaceType:" + InterfaceType);
	    mon_port_Monitor.InterfaceType = Interface.valueOf(InterfaceType);

		//----------
		
		//Verouillage orientation écran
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

		ordre_lecture = new int[2];

		btStart.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				Start();
			}
		});

		btStop.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				Stop();
			}
		});

		btExit.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				Stop();
				WriteLogFileMonitor(false, "-----------------------------");
				WriteLogFileMonitor(false, " Sortie du module MONITORING ");
				WriteLogFileMonitor(false, "-----------------------------");
				finish();
			}
		});

		editText1.setTextColor(Color.RED);  
		editText1.setBackgroundColor(Color.BLACK); 

		editText2.setTextColor(Color.YELLOW);  
		editText2.setBackgroundColor(Color.BLACK); 

		// Monitoring stays off until Start() sets this. The monitoring loop runs only while it is
		// true.
		I_Cont = false; //autorisation de processus de monitoring
		
		// init must run before create_graph because the graph reads ordre_lecture for titles and
		// ranges.
		init(); //initalisation des parametres
		create_graph();

		// Evitement de mettre en veille le smartphone
		pm = (PowerManager)getSystemService(POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		// Held while the screen is shown: onPause releases it, onResume takes it again
		wl.setReferenceCounted(false);
		wl.acquire();
	}

	@Override
	public void onPause() {
		super.onPause();
		wl.release();
		// Monitoring stops while the screen is away; onResume reconnects and starts it again
		if (timer != null)
			timer.cancel();
		Fin_lecture();
	}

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

		//Fermeture du port Bluetooth
		if (mon_port_Monitor != null)
		{
			try{
				mon_port_Monitor.Disconnect();
				WriteLogFileMonitor(false,"Fermeture du port Bluetooth OK");

			}
			catch (Exception e)
			{
				e.printStackTrace();
				WriteLogFileMonitor(false,"Erreur lors de la fermeture du port Bluetooth");
			}
		}
		// Cleared after Disconnect so the block above is skipped if this runs again.
		mon_port_Monitor = null;
		//----------------------------
	}

	@Override
	public void onResume() {
		super.onResume();
		wl.acquire();
		
		btStart.setEnabled(false);
		btStop.setEnabled(false);
		
		//Ouverture du port Bluetooth
		OpenPort();

		//Verification connexion Bluetooth = OK
		if (mon_port_Monitor.is_connected) 
		{
			//S'assurer que le timer est bien détruit avant de le recréer ...
			if (timer!=null){
				timer.cancel();
				timer=null;
			}

			//Start Timer task ...					
			startTimer();
			
		}
		else //Probleme de connexion Bluetooth ...
		{
			// Without a connection no timer is started, so monitoring never begins on its own.
			btStart.setEnabled(false);
			Show_Alert("Connexion Bluetooth perdue !");
		}		
	}

	private AlertDialog alertDialog;
	private void Show_Alert(String message){

		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setCancelable(false);

		alertDialog.setTitle("OBD Diag & Scan");
		alertDialog.setMessage(message);

		alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();                  


	}
	
	private void OpenPort()
	{
		int tentative=0;
		// Up to 5 attempts, 1 s apart. This runs on the calling thread from onResume, so the
		// screen can wait about 5 s when the adapter does not answer.
		while (tentative<5)
		{
			if (mon_port_Monitor.Connect() == true) 
			{
				mon_port_Monitor.is_connected = true;
				WriteLogFileMonitor(false,"Port Ouvert avec succes");
				break;
			}
			else{
				tentative = tentative + 1;
				WriteLogFileMonitor(false,"Echec tentative de connexion Bluetooth #"+ String.valueOf(tentative));
				// A failed attempt disconnects before retrying so each Connect starts from a
				// closed port.
				mon_port_Monitor.Disconnect();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mon_port_Monitor.is_connected = false;
			}

		}
	}

	//----- List Spinner ------
	List<String> PID_supported;
	private int [] PID_of_selected_index = new int[PID.length+1]; //Il faut retrouver les index des données supportées
	ArrayAdapter<CharSequence> adapter1;
	Boolean lecture_possible = true; //Autorisation de lecture à vérifier

	//Listeners Spinners
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

		if(parent.getId() == spinner1.getId()){
			// Spinner positions count only readable PIDs, so the position is mapped back to its
			// index in PID through this table.
			int index = PID_of_selected_index[position]; //index du PID correspondant a la position
			ordre_lecture[0]=index;
			textView1.setText(Unites[index]);
		}

		if(parent.getId() == spinner2.getId()){
			int index = PID_of_selected_index[position];
			ordre_lecture[1]=index;
			textView2.setText(Unites[index]);
		}

		// Changing either PID resets the timestamp and rebuilds the chart, so the new axis titles
		// and gauge ranges apply and the curves restart from x = 0.
		mon_port_Monitor.Reset_TimeStamp();
		create_graph();
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}	

	private void init(){

		// read_index is the channel to be requested next. previous_index starts at the other
		// channel.
		read_index=0; //valeur initiale de l'ordre de lecture fixée a 0
		previous_index = 1;

		// databytes holds up to 8 bytes per reply. decode fills only the first Data_bytes[...]
		// entries and leaves the rest from earlier replies.
		databytes = new int[8]; //nb max. de donnees par trame = 8

		WriteLogFileMonitor(false,"++++++++++++++++++++++++++++++++++");
		WriteLogFileMonitor(false,"+Entree dans le module Monitoring+");
		WriteLogFileMonitor(false,"++++++++++++++++++++++++++++++++++");


		int k = 0;

		lecture_possible = true;

		adapter1 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		for (int i = 0; i < PID.length; i++) {

			// Only PIDs flagged readable are listed. k counts them and fills PID_of_selected_index
			// in order.
			if (PID_is_readable[Convert_hexa_to_dec(PID[i])] == true) {
				PID_of_selected_index[k] = i;
				adapter1.add(Description[i]);
				k++;
			}
		}

		// When nothing is readable, a single placeholder entry maps to PID index 0 and
		// lecture_possible is set false.
		if (k==0){ //aucun parametre supporté ...
			adapter1.add("Aucune donnee accessible");
			PID_of_selected_index[k] = 0;
			lecture_possible = false; //lecture interdite
		}

		spinner1.setAdapter(adapter1);
		spinner2.setAdapter(adapter1);

		spinner1.setSelection(0);					   			 //1ere voie -> 1er choix
		ordre_lecture[0] = PID_of_selected_index[0];  		 //premier element de la liste PID supporte

		//2eme voie -> 2eme choix s'il existe, sinon le 1er
		int select2 = 1;	
		// Clamps the second channel to an existing entry. With k = 0 or 1 it becomes 0 (same PID
		// as channel 1), and with k >= 2 it is 1.
		select2=Math.max(0, Math.min(select2,k-1));

		spinner2.setSelection(select2);
		ordre_lecture[1] = PID_of_selected_index[select2]; 

	}

	/**
	 * Entry point for both the Start button and the delayed "Start" message. It enables Stop, sets
	 * I_Cont and launches a new monitoring thread.
	 */
	public void Start(){

		popUp("Processus demarre");

		btStart.setEnabled(false);
		btStop.setEnabled(true);
		// A thread left by Stop ends its pass before the next one starts
		Fin_lecture();
		I_Cont = true;

		// Reset before the thread starts so this run's samples are timed from the reset.
		mon_port_Monitor.Reset_TimeStamp(); //Reset du timestamp
		Monitoring();

	}
	
	/**
	 * Only clears the flag. The worker thread ends on its own after its current pass.
	 */
	public void Stop(){
		popUp("Processus arrete");
		btStart.setEnabled(true);
		btStop.setEnabled(false);
		I_Cont = false;
	}

	private void Monitoring() {

		lecture = new Thread(new Runnable(){

			public void run() {

				String ID_decode;
				String mesg_send;

				mon_port_Monitor.Reset_Buffer();
				
				// I_Cont is cleared by Stop() from the UI thread. The loop only sees it at the top
				// of the next pass, so one more request may be sent after Stop.
				while (I_Cont == true) {

					try {
						// Gives the adapter 100 ms to answer the previous request before the
						// buffer is read.
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					// Each pass first decodes the reply to the request sent on the previous pass,
					// then sends the next one. On the first pass, whatever is buffered is decoded
					// before any request of this run has gone out.
					ELM_MSG elm_msg = mon_port_Monitor.ReadAndFilter();
					decode(elm_msg.TimeStamp, elm_msg.message);
					
					if (read_is_ok==true) {
						WriteLogFileMonitor(true, "Reponse valide:"+message_filtre+"=>Decodee="+String.valueOf(read_value));
					}else{
						WriteLogFileMonitor(true, "Reponse non-valide:"+message_filtre);
					}
					
					//Tour suivant avec l'ordre suivant ...
					ID_decode = "01 " + PID[ordre_lecture[read_index]];
					mesg_send = ID_decode;
					mon_port_Monitor.WriteMessage(mesg_send);	
					WriteLogFileMonitor(true," Ordre envoye :" + mesg_send);
					previous_index = read_index;  //on memorise la reference de l'odre execute
					if (read_index==0){
						read_index=1;
					}else
					{
						read_index=0;
					}


				}

				Send_Message("Monitoring termine");
			}


		});
		lecture.start();
	}

	//Graphique ----------------------------------
	public void create_graph()
	{
		//----ECU 1-- (ω=0)------------------------------------------------
		int[] xValues1 = new int[] { 0};
		int[] yValues1 = new int[] { 0};

		// Each series starts with a point at (0,0). The second constructor argument is the y
		// scale: 0 for the left scale, 1 for the right.
		series1 = new XYSeries(Description[ordre_lecture[0]],0);

		for (int i = 0; i < xValues1.length; i++) {
			series1.add(xValues1[i], yValues1[i]);  
		}
		//-----------------------------------------------------------------

		//----ECU 2 -- (ω=1)------------------------------------------------
		int[] xValues2 = new int[] { 0};
		int[] yValues2 = new int[] { 0};

		series2 = new XYSeries(Description[ordre_lecture[1]],1);

		for (int i = 0; i < xValues2.length; i++) {
			series2.add(xValues2[i], yValues2[i]);  
		}
		//-----------------------------------------------------------------

		//----Liaison series -> dataset ---------
		dataset = new XYMultipleSeriesDataset();
		dataset.addSeries(series1);
		dataset.addSeries(series2);
		//--------------------------------

		//----création rendu pour les 2 scales gauche et droite ---------
		mRenderer =  new XYMultipleSeriesRenderer(2);


		renderer = new XYSeriesRenderer(); //gauche
		renderer2 = new XYSeriesRenderer(); //droite

		mRenderer.addSeriesRenderer(renderer);
		mRenderer.addSeriesRenderer(renderer2);

		// renderer = gauche (rouge)
		renderer.setColor(Color.RED);
		renderer.setPointStyle(PointStyle.SQUARE);
		renderer.setFillPoints(true);

		// renderer2 = droite (jaune)
		renderer2.setColor(Color.YELLOW);
		renderer2.setPointStyle(PointStyle.DIAMOND);
		renderer2.setFillPoints(true);

		mRenderer.setShowGrid(true);

		mRenderer.setGridColor(Color.GRAY); //couleur grille

		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(Color.BLACK);

		// 0..20 matches Seconde, the width of the scrolling window set by the handler.
		mRenderer.setXAxisMin(0);
		mRenderer.setXAxisMax(20);

		//Paramètrage axe des ordonnées gauche
		mRenderer.setYTitle(Unites[ordre_lecture[0]],0);
		// The y range of each scale comes from the gauge limits of the PID selected on that
		// channel.
		mRenderer.setYAxisMax(MaxiGauge[ordre_lecture[0]],0); 
		mRenderer.setYAxisMin(MiniGauge[ordre_lecture[0]],0); 
		mRenderer.setYLabelsColor(0, Color.RED);
		mRenderer.setYAxisAlign(Align.LEFT,0);
		mRenderer.setYLabelsAlign(Align.LEFT,0);

		//Paramètrage axe des ordonnées droite
		mRenderer.setYTitle(Unites[ordre_lecture[1]],1);
		mRenderer.setYAxisMax(MaxiGauge[ordre_lecture[1]],1); 
		mRenderer.setYAxisMin(MiniGauge[ordre_lecture[1]],1);
		mRenderer.setYLabelsColor(1, Color.YELLOW);
		mRenderer.setYAxisAlign(Align.RIGHT,1);
		mRenderer.setYLabelsAlign(Align.RIGHT,1);

		//----Paramètrage graphique------------------
		mRenderer.setChartTitle("Donnees capteurs");
		mRenderer.setXTitle("Temps[s]");

		mRenderer.setAxisTitleTextSize(12); //réglage police des nom des axes
		mRenderer.setChartTitleTextSize(12); //réglage police du titre
		mRenderer.setLabelsTextSize(12);	//réglage police des nombres sur axe
		mRenderer.setLegendTextSize(12); 	//réglage police pour legende des courbes

		mRenderer.setPointSize(3);

		LinearLayout layout = (LinearLayout) findViewById(R.id.chart);

		mChartView = ChartFactory.getLineChartView(this, dataset, mRenderer);
		// Rebuilding replaces the previous chart view in the layout rather than stacking a new
		// one.
		layout.removeAllViews();
		layout.addView(mChartView);

		mRenderer.setXAxisMin(0);
		mRenderer.setXAxisMax(20);

		mChartView.repaint();

	}

	//----Analyseur de trame recue à partir du bus-----------------
	private void decode(long timeStamp, String mesg_received) {

		int nb_de_donnees;
		String ID_decode;
		int index;

		temps = timeStamp;
		// Converts the timestamp from milliseconds to seconds. For example, 12500 becomes 12.5,
		// which is the x value of the plotted point.
		temps = temps/1000.0; //conversion en seconde

		message_filtre = mesg_received.trim();

		// This also guards the substring(0,5) below, which would throw on a reply shorter than 5
		// characters.
		if (message_filtre.isEmpty() | message_filtre.length() < 5) {  //Si le message est vide ou trop court alors pas d'action à réaliser
			read_is_ok = false;
			read_value = 0; //valeur utilisée
			return;
		}

		//Identification de la voie a partir de l'entete de la reponse
		ID_decode = message_filtre.substring(0,5); //ID = '41 xx'
		String compare1 = "41 " + PID[ordre_lecture[0]];
		String compare2 = "41 " + PID[ordre_lecture[1]];
		// Replies whose header matches neither selected PID are dropped, so stray or unrelated
		// lines are never plotted.
		if (!ID_decode.equals(compare2) & !ID_decode.equals(compare1)) {
			read_is_ok = false;
			read_value = 0;
			return;
		}
		// The channel comes from the reply header, not from the order that was sent, so a late
		// reply still lands on the right curve. If both spinners hold the same PID, the reply goes
		// to the channel whose request it answers.
		index = compare1.equals(compare2) ? previous_index : ID_decode.equals(compare1) ? 0 : 1;

		nb_de_donnees = Data_bytes[ordre_lecture[index]];

		// A reply needs "41 xx" plus three characters per data byte. For example, with two data
		// bytes "41 0C 1A F8" is 11 characters, and 5 + 2*3 = 11 is the minimum accepted.
		if ( message_filtre.length()<(5+nb_de_donnees*3)){ //Verification que la réponse contient assez de données minimum 
			read_is_ok = false;
			read_value = 0; //valeur utilisée
			return;
		}

		// Bytes start at character 6 and repeat every 3 characters. For "41 0C 1A F8" this reads
		// substring(6,8) = "1A" and substring(9,11) = "F8", giving databytes {26, 248}.
		for (int c=0, d=6; c<nb_de_donnees; c++, d=d+3) { //réponse ='41 03 xx xx xx ' -> donnée à partir du 6ieme caractere jusqu'au 6+3*n caractere
			databytes[c] = Convert_hexa_to_dec(message_filtre.substring(d,d+2));
		}

		switch (Convert_hexa_to_dec(PID[ordre_lecture[index]])) {
		//======== Service Mode 01 ==============
		case 4: 	//"Calculated engine load value"
			// Integer arithmetic here truncates to whole percent. For example, 200*100/255 = 78,
			// not 78.4.
			read_value = (databytes[0]*100/255);        //en %
			break;
		case 5: 	//"Engine coolant temperature"
			read_value = databytes[0]-40;                 //en °C
			break;
		case 6: 	//"Short term fuel % trim - Bank 1"
			// Integer arithmetic here truncates. For example, (200-128)*100/128 = 7200/128 = 56.
			read_value = (databytes[0]-128)*100/128;      //en %
			break;
		case 7: 	//"Long term fuel % trim - Bank 1"
			read_value = (databytes[0]-128)*100/128;      //en %
			break;
		case 8: 	//"Short term fuel % trim - Bank 2"
			read_value = (databytes[0]-128)*100/128;      //en %
			break;
		case 9: 	//"Long term fuel % trim - Bank 2"
			read_value = (databytes[0]-128)*100/128;      //en %
			break;
		case 10: 	//"Fuel pressure"
			read_value = (databytes[0]*3);              //en kPa
			break;
		case 11: 	//"Intake manifold pressure"
			read_value = (databytes[0]);
			break;
		case 12: 	//"Engine RPM"
			// All operands are int, so the division truncates before the result becomes a double.
			// For example, 26*256 + 248 = 6904, and 6904/4 = 1726 rpm.
			read_value = ((databytes[0]*256)+databytes[1])/4;
			break;
		case 13: 	//"Vehicle speed"
			read_value = (databytes[0]);      // en Km/H
			break;
		case 14: 	//"Timing advance"
			// databytes[0]/2 is integer division, so odd values lose half a unit. For example,
			// 131/2 = 65, and 65 - 64 = 1.
			read_value = (databytes[0]/2)-64;
			break;
		case 15: 	//"Intake air temperature"
			read_value = (databytes[0]-40);     //en °C
			break;
		case 16: 	//"Air flow rate from mass air flow sensor"
			read_value = ((databytes[0]*256)+databytes[1])/100.0;		//en g/s
			break;
		case 17: 	//"Absolute throttle position"
			read_value = (databytes[0]*100/255);
			break;
		case 20: 	//"Oxygen sensor 1 A : Voltage"
			read_value = (databytes[0]*0.005);
			break;
		case 21: 	//"Oxygen sensor 2 A : Voltage"
			read_value = (databytes[0]*0.005);
			break;
		case 22: 	//"Oxygen sensor 3 A : Voltage"
			read_value = (databytes[0]*0.005);
			break;
		case 23: 	//"Oxygen sensor 4 A : Voltage"
			read_value = (databytes[0]*0.005);
			break;
		case 24: 	//"Oxygen sensor 5 A : Voltage"
			read_value = (databytes[0]*0.005);
			break;
		case 25: 	//"Oxygen sensor 6 A : Voltage"
			read_value = (databytes[0]*0.005);
			break;
		case 26: 	//"Oxygen sensor 7 A : Voltage"
			read_value = (databytes[0]*0.005);
			break;
		case 27: 	//"Oxygen sensor 8 A : Voltage"
			read_value = (databytes[0]*0.005);
			break;
		case 31: 	//"Run-time since engine start"
			read_value = ((databytes[0]*256)+databytes[1]);		//en s
			break;
		case 33: 	//"Distance travelled with malfunction indicator lamp on"
			read_value = ((databytes[0]*256)+databytes[1]);           //en km
			break;
		case 34: 	//"Fuel Rail pressure (relative to manifold vacuum)"
			read_value = ((databytes[0]*256)+databytes[1])*0.079;     //en kPa (*0.079)
			break;
		case 35: 	//"Fuel Rail Gauge pressure (diesel, or gasoline direct inject)"
			read_value = ((databytes[0]*256)+databytes[1])*10;        //en kPa (*10)
			break;
		case 36: 	//"Command equivalence ratio"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 37: 	//"Command aquivalence Ratio"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 38: 	//"Command equivalence Ratio"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 39: 	//"Command equivalence ratio"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 40: 	//"Command equivalence ratio"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 41: 	//"Command equivalence ratio"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 42: 	//"Command equivalence ratio"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 43: 	//"Command equivalence ratio"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 44:
			read_value = (databytes[0]*100/255);
			break;
		case 45:
			// This one is computed in double. For example, 128*0.78125 - 100 = 0.0.
			read_value = (databytes[0]*0.78125-100.00);
			break;
		case 46:
			read_value = (databytes[0]*100/255);
			break;
		case 47:
			read_value = (databytes[0]*100/255);
			break;
		case 49: 	//"Distance traveled since codes cleared"
			read_value = ((databytes[0]*256)+databytes[1]);           //en km
			break;
		case 50: 	//"Evap. System Vapor Pressure"
			// A and B form a signed 16-bit value, in quarters of a pascal
			read_value = ((short)((databytes[0]*256)+databytes[1]))/4.0; //en Pa (*1/4)
			break;
		case 51: 	//"Barometric pressure"
			read_value = (databytes[0]);
			break;
		case 52: 	//"Oxygen sensor 1 : Lambda Ratio (Voltage)"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 53: 	//"Oxygen sensor 2 : Lambda Ratio (Voltage)"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 54: 	//"Oxygen sensor 3 : Lambda Ratio (Voltage)"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 55: 	//"Oxygen sensor 4 : Lambda Ratio (Voltage)"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 56: 	//"Oxygen sensor 5 : Lambda Ratio (Voltage)"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 57: 	//"Oxygen sensor 6 : Lambda Ratio (Voltage)"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 58: 	//"Oxygen sensor 7 : Lambda Ratio (Voltage)"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 59: 	//"Oxygen sensor 8 : Lambda Ratio (Voltage)"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 60: 	//"Catalyseur temperature "
			read_value = (((databytes[0]*256)+databytes[1])/10)-40;   //  en °C
			break;
		case 61: 	//"Catalyseur temperature "
			read_value = (((databytes[0]*256)+databytes[1])/10)-40;   //  en °C
			break;
		case 62: 	//"Catalyseur temperature "
			read_value = (((databytes[0]*256)+databytes[1])/10)-40;   //  en °C
			break;
		case 63: 	//"Catalyseur temperature" 
			read_value = (((databytes[0]*256)+databytes[1])/10)-40;   //  en °C
			break;
		case 66: 	//"Control module voltage"
			read_value = ((databytes[0]*256)+databytes[1])/1000.0;   // en Volts
			break;
		case 67: 	//"Absolute load value"
			read_value = ((databytes[0]*256)+databytes[1])*100/255;
			break;
		case 68: 	//"Commanded equivalence value"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 69: 	//"Relative throttle position"
			read_value = (databytes[0]*100/255);
			break;
		case 70: 	//"Ambient air temperature"
			read_value = (databytes[0]-40);
			break;
		case 71: 	//"Absolute throttle position B"
			read_value = (databytes[0]*100/255);
			break;
		case 72: 	//"Absolute throttle position C"
			read_value = (databytes[0]*100/255);
			break;
		case 73: 	//"Absolute throttle position D"
			read_value = (databytes[0]*100/255);
			break;
		case 74: 	//"Absolute throttle position E"
			read_value = (databytes[0]*100/255);
			break;
		case 75: 	//"Absolute throttle position F"
			read_value = (databytes[0]*100/255);
			break;
		case 76: 	//"Commanded throttle actuator control"
			read_value = (databytes[0]*100/255);
			break;
		case 77: 	//"Time run with MIL on"
			read_value = ((databytes[0]*256)+databytes[1]);						  //en mn
			break;
		case 80: 	//"Maximum value for air flow rate from mass air flow sensor;
			read_value = databytes[0]*10;		//en g/s
			break;
		// PIDs without a case here still produce a sample, plotted as 0, and read_is_ok is still
		// set to true.
		default:
			read_value = 0;
			break;
		}

		//Transmission des données recues
		String mesg_to_send;

		//----Decoupage message ----------------
		switch (index) {
		//======== ECU 1 ==============
		case 0: 
			mesg_to_send = "Voie1" + ";" +  String.valueOf(temps) + ";"  + String.valueOf(read_value);
			WriteLogFileMonitor(true, mesg_to_send);
			Send_Message(mesg_to_send);
			break;
			//======== ECU 2 ==============
		case 1: 
			mesg_to_send = "Voie2" + ";" +  String.valueOf(temps) + ";"  + String.valueOf(read_value);
			WriteLogFileMonitor(true, mesg_to_send);
			Send_Message(mesg_to_send);
			break;
		}

		// read_is_ok is only set true after a message has been sent to the handler. Every early
		// return above leaves it false and read_value at 0.
		read_is_ok = true;
	}	

	private void decode_old(long timeStamp, String mesg_received) {

		int nb_de_donnees;
		int index;

		temps = timeStamp;
		temps = temps/1000.0; //conversion en seconde

		message_filtre = mesg_received.trim();

		if (message_filtre.isEmpty()) {  //Si le message est vide alors pas d'action à réaliser
			read_is_ok = false;
			read_value = 0; //valeur utilisée
			return;
		}

		index = previous_index;
		nb_de_donnees = Data_bytes[ordre_lecture[index]];

		if ( message_filtre.length()<(5+nb_de_donnees*3)){ //Verification que la réponse contient assez de données minimum 
			read_is_ok = false;
			read_value = 0; //valeur utilisée
			return;
		}

		//Comparaison du debut du message avec l'ordre emis, si cela correspond, on analyse la trame reçu 
		String compare = "41 " + PID[ordre_lecture[index]];
		if (!message_filtre.substring(0,5).equals(compare)){
			read_is_ok = false;
			read_value = 0;
			return;
		}

		for (int c=0, d=6; c<nb_de_donnees; c++, d=d+3) {
			databytes[c] = Convert_hexa_to_dec(message_filtre.substring(d,d+2));
		}

		switch (Convert_hexa_to_dec(PID[ordre_lecture[index]])) {
		//======== Service Mode 01 ==============
		case 4: 	//"Calculated engine load value"
			read_value = (databytes[0]*100/255);        //en %
			break;
		case 5: 	//"Engine coolant temperature"
			read_value = databytes[0]-40;                 //en °C
			break;
		case 6: 	//"Short term fuel % trim - Bank 1"
			read_value = (databytes[0]-128)*100/128;      //en %
			break;
		case 7: 	//"Long term fuel % trim - Bank 1"
			read_value = (databytes[0]-128)*100/128;      //en %
			break;
		case 8: 	//"Short term fuel % trim - Bank 2"
			read_value = (databytes[0]-128)*100/128;      //en %
			break;
		case 9: 	//"Long term fuel % trim - Bank 2"
			read_value = (databytes[0]-128)*100/128;      //en %
			break;
		case 10: 	//"Fuel pressure"
			read_value = (databytes[0]*3);              //en kPa
			break;
		case 11: 	//"Intake manifold pressure"
			read_value = (databytes[0]);
			break;
		case 12: 	//"Engine RPM"
			read_value = ((databytes[0]*256)+databytes[1])/4;
			break;
		case 13: 	//"Vehicle speed"
			read_value = (databytes[0]);      // en Km/H
			break;
		case 14: 	//"Timing advance"
			read_value = (databytes[0]/2)-64;
			break;
		case 15: 	//"Intake air temperature"
			read_value = (databytes[0]-40);     //en °C
			break;
		case 16: 	//"Air flow rate from mass air flow sensor"
			read_value = ((databytes[0]*256)+databytes[1])/100.0;		//en g/s
			break;
		case 17: 	//"Absolute throttle position"
			read_value = (databytes[0]*100/255);
			break;
		case 20: 	//"Oxygen sensor 1 A : Voltage"
			read_value = (databytes[0]*0.005);
			break;
		case 21: 	//"Oxygen sensor 2 A : Voltage"
			read_value = (databytes[0]*0.005);
			break;
		case 22: 	//"Oxygen sensor 3 A : Voltage"
			read_value = (databytes[0]*0.005);
			break;
		case 23: 	//"Oxygen sensor 4 A : Voltage"
			read_value = (databytes[0]*0.005);
			break;
		case 24: 	//"Oxygen sensor 5 A : Voltage"
			read_value = (databytes[0]*0.005);
			break;
		case 25: 	//"Oxygen sensor 6 A : Voltage"
			read_value = (databytes[0]*0.005);
			break;
		case 26: 	//"Oxygen sensor 7 A : Voltage"
			read_value = (databytes[0]*0.005);
			break;
		case 27: 	//"Oxygen sensor 8 A : Voltage"
			read_value = (databytes[0]*0.005);
			break;
		case 31: 	//"Run-time since engine start"
			read_value = ((databytes[0]*256)+databytes[1]);		//en s
			break;
		case 33: 	//"Distance travelled with malfunction indicator lamp on"
			read_value = ((databytes[0]*256)+databytes[1]);           //en km
			break;
		case 34: 	//"Fuel Rail pressure (relative to manifold vacuum)"
			read_value = ((databytes[0]*256)+databytes[1])*0.079;     //en kPa (*0.079)
			break;
		case 35: 	//"Fuel Rail Gauge pressure (diesel, or gasoline direct inject)"
			read_value = ((databytes[0]*256)+databytes[1])*10;        //en kPa (*10)
			break;
		case 36: 	//"Command equivalence ratio"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 37: 	//"Command aquivalence Ratio"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 38: 	//"Command equivalence Ratio"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 39: 	//"Command equivalence ratio"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 40: 	//"Command equivalence ratio"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 41: 	//"Command equivalence ratio"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 42: 	//"Command equivalence ratio"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 43: 	//"Command equivalence ratio"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 44:
			read_value = (databytes[0]*100/255);
			break;
		case 45:
			read_value = (databytes[0]*0.78125-100.00);
			break;
		case 46:
			read_value = (databytes[0]*100/255);
			break;
		case 47:
			read_value = (databytes[0]*100/255);
			break;
		case 49: 	//"Distance traveled since codes cleared"
			read_value = ((databytes[0]*256)+databytes[1]);           //en km
			break;
		case 50: 	//"Evap. System Vapor Pressure"
			read_value = ((short)((databytes[0]*256)+databytes[1]))/4.0; //en Pa (*1/4)
			break;
		case 51: 	//"Barometric pressure"
			read_value = (databytes[0]);
			break;
		case 52: 	//"Oxygen sensor 1 : Lambda Ratio (Voltage)"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 53: 	//"Oxygen sensor 2 : Lambda Ratio (Voltage)"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 54: 	//"Oxygen sensor 3 : Lambda Ratio (Voltage)"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 55: 	//"Oxygen sensor 4 : Lambda Ratio (Voltage)"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 56: 	//"Oxygen sensor 5 : Lambda Ratio (Voltage)"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 57: 	//"Oxygen sensor 6 : Lambda Ratio (Voltage)"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 58: 	//"Oxygen sensor 7 : Lambda Ratio (Voltage)"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 59: 	//"Oxygen sensor 8 : Lambda Ratio (Voltage)"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 60: 	//"Catalyseur temperature "
			read_value = (((databytes[0]*256)+databytes[1])/10)-40;   //  en °C
			break;
		case 61: 	//"Catalyseur temperature "
			read_value = (((databytes[0]*256)+databytes[1])/10)-40;   //  en °C
			break;
		case 62: 	//"Catalyseur temperature "
			read_value = (((databytes[0]*256)+databytes[1])/10)-40;   //  en °C
			break;
		case 63: 	//"Catalyseur temperature" 
			read_value = (((databytes[0]*256)+databytes[1])/10)-40;   //  en °C
			break;
		case 66: 	//"Control module voltage"
			read_value = ((databytes[0]*256)+databytes[1])/1000.0;   // en Volts
			break;
		case 67: 	//"Absolute load value"
			read_value = ((databytes[0]*256)+databytes[1])*100/255;
			break;
		case 68: 	//"Commanded equivalence value"
			read_value = ((databytes[0]*256)+databytes[1])*0.0000305;
			break;
		case 69: 	//"Relative throttle position"
			read_value = (databytes[0]*100/255);
			break;
		case 70: 	//"Ambient air temperature"
			read_value = (databytes[0]-40);
			break;
		case 71: 	//"Absolute throttle position B"
			read_value = (databytes[0]*100/255);
			break;
		case 72: 	//"Absolute throttle position C"
			read_value = (databytes[0]*100/255);
			break;
		case 73: 	//"Absolute throttle position D"
			read_value = (databytes[0]*100/255);
			break;
		case 74: 	//"Absolute throttle position E"
			read_value = (databytes[0]*100/255);
			break;
		case 75: 	//"Absolute throttle position F"
			read_value = (databytes[0]*100/255);
			break;
		case 76: 	//"Commanded throttle actuator control"
			read_value = (databytes[0]*100/255);
			break;
		case 77: 	//"Time run with MIL on"
			read_value = ((databytes[0]*256)+databytes[1]);						  //en mn
			break;
		case 80: 	//"Maximum value for air flow rate from mass air flow sensor;
			read_value = databytes[0]*10;		//en g/s
			break;
		default:
			read_value = 0;
			break;
		}

		//Transmission des données recues
		String mesg_to_send;

		//----Decoupage message ----------------
		switch (previous_index) {
		//======== ECU 1 ==============
		case 0: 
			mesg_to_send = "Voie1" + ";" +  String.valueOf(temps) + ";"  + String.valueOf(read_value); //Voie 1   
			WriteLogFileMonitor(true, mesg_to_send);
			Send_Message(mesg_to_send);
			break;
			//======== ECU 2 ==============
		case 1: 
			mesg_to_send = "Voie2" + ";" +  String.valueOf(temps) + ";"  + String.valueOf(read_value); //Voie 2   
			WriteLogFileMonitor(true, mesg_to_send);
			Send_Message(mesg_to_send);
			break;
		}

		read_is_ok = true;
	}	

	//---------Handler + Thread ---------------------------

	private void Send_Message(String mesg_to_send){

		Bundle b = new Bundle();
		// Handler.sendMessage may be called from any thread. The message is processed on the
		// handler's thread in send order.
		Message msg = handler_monitor.obtainMessage();

		b.putString("ObdDiag&Scan", mesg_to_send);
		msg.setData(b);
		handler_monitor.sendMessage(msg);
	}

	//--- PopUps ---------------------------------
	public void popUp(String texte){
		Toast toast = Toast.makeText(this, texte, Toast.LENGTH_LONG);
		toast.show();
	}

	//--- Encrypt string with XOR ----------------
	public String Encrypt(String texte){
		int longueur = texte.length();
		int i=0;
		char encrypted;
		String resultat="";

		for (i=0; i<longueur; i++){
			// Each char is XORed with 0xAAAA, so applying Encrypt twice restores the text. For
			// example, 'A' (0x0041) becomes 0xAAEB.
			encrypted = (char) (texte.charAt(i) ^ 0xAAAA);
			resultat = resultat + encrypted;
		}

		return resultat;
	}


	/**
	 * Called from the UI thread and the monitoring thread. Each call opens the file in append mode
	 * and closes it after one line. Lines with mode_encrypted are passed through Encrypt and
	 * prefixed with '#'.
	 */
	public void WriteLogFileMonitor(Boolean mode_encrypted, String text){

		Log.d("WriteLogFile", text);

		try 	
		{
			//BufferedWriter for performance, true to set append to file flag
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 

			if(!mode_encrypted) {
				buf.append(text);
				buf.newLine();
				buf.close();
			}
			else
			{
				buf.append("#"+Encrypt(text));
				buf.newLine();
				buf.close();
			}

		}
		catch(IOException e){
			e.printStackTrace();
		}

	}

	//---------gestion timer------------
	private void startTimer() {

		timer = new Timer();

		initializeTimerTask();
		// One-shot: fires once, 1000 ms after onResume, and leads to Start() through the handler,
		// so monitoring starts automatically once connected.
		timer.schedule(timerTask, 1000);
	}

	public void initializeTimerTask() {

		timerTask = new TimerTask() {
			public void run() {	

				// Start() touches views and Toasts, so it is routed to the handler's thread rather
				// than run on the Timer thread.
				handler_monitor.post(new Runnable() {
					public void run() {			
						Send_Message("Start");
					}
				});
			}
		};
	}
	//---------------------------

}
