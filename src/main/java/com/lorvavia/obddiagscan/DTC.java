/*
 * Reads a vehicle's OBD diagnostic trouble codes over a Bluetooth adapter driven by ELM327-style
 * AT commands, shows the MIL state and code count, and looks up a description and repair text for
 * the selected code in a local database; it can also clear codes with mode 04. onCreate copies the
 * connection settings from the intent into a BluetoothManager, and onResume opens the port and
 * starts a worker thread running DoTheJob. DoTheJob sends 01 01, reconfigures 11-bit CAN adapters,
 * then sends 03 and decodes the reply into shared fields. The worker hands results to the main
 * thread through two handler messages, DTC:Etape1 then DTC:Etape2, which update the views. Every
 * step is appended to a log file, and protocol traffic is written XOR-masked.
 */
package com.lorvavia.obddiagscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvavia.obddiagscan.database.CodeDefaut;
import com.lorvavia.obddiagscan.database.DB;
import com.lorvavia.obddiagscan.database.ELM_PROTOCOL;
import com.lorvavia.obddiagscan.database.Interface;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens for spinner selections itself, so picking a code in the list runs affiche_description
 * for that position.
 */
public class DTC extends Activity implements AdapterView.OnItemSelectedListener {

	//Objets Graphiques
	TextView monTitre;
	/**
	 * Shows the active manufacturer, and is set only when a manufacturer-specific code is looked
	 * up.
	 */
	TextView monStatusLabel;
	TextView textviewTitle;
	EditText edit_editText_dtc_nb;
	EditText editText_dtc_cause;
	EditText editText_dtc_design;
	CheckBox checkBox_dtc_readOK;
	CheckBox checkBox_dtc_mil;
	Button btExit;
	Button btRAZ;
	Spinner spinner;
	ArrayAdapter<CharSequence> adapter;
	
	// Variables
	private BluetoothManager mon_port_DTC; 
	/**
	 * Manufacturer name from the intent; when it is empty, affiche_description looks up generic
	 * codes only and skips specific ones.
	 */
	private String LocalConstructeur="";
	/**
	 * Name of the manufacturer's code table as returned by the database, or "erreur_base" when the
	 * database could not be opened in onCreate.
	 */
	private String Localdtc_table="";
	final Context context = this;
	/**
	 * Number of codes actually decoded from the last mode 03 reply; reset at the start of each
	 * multi_decode_DTC_new call and compared with nb_DTC in the handler.
	 */
	private int nb_def =0 ;
	/**
	 * MIL state taken from bit 7 of the PID 01 status byte; written by the worker thread and read
	 * by the handler on the main thread.
	 */
	private Boolean Lampe_on =false;
	/**
	 * Code count announced by the vehicle in the low seven bits of the PID 01 status byte, so 0 to
	 * 127.
	 */
	int nb_DTC=0;
	/**
	 * Last cleaned reply text, kept so the retry loops in DoTheJob can log what was decoded.
	 */
	String message_filtre;
	/**
	 * Spinner index last selected; affiche_description reads the adapter item at this index.
	 */
	int DTC_position =0;
	/**
	 * Holds the decoded codes or a single marker entry such as "Erreur de lecture";
	 * multi_decode_DTC_new replaces the list on each attempt, so only the last attempt reaches the
	 * spinner.
	 */
	List<String> DTC_list;
	
	private ProgressDialog progressDialog ;
	/**
	 * Worker thread running DoTheJob; onResume checks it so that returning to the screen mid-read
	 * does not start a second read on the same port.
	 */
	private Thread releve;
	private AlertDialog alertDialog;
	
	private File logFile;
	
	/**
	 * True when the decoded count matches the count carried in the reply itself, or when the reply
	 * holds only pairs; it is only logged.
	 */
	Boolean read_is_confirmed;
	//resultat41 = lecture du PID 01
	//resultat43 = lecture des codes defauts
	
	Boolean resultat41;
	/**
	 * Outcome of the last mode 03 decode, with resultat41 for PID 01; the two retry loops in
	 * DoTheJob stop on these.
	 */
	Boolean resultat43;
	

	//Entrée et Sortie normalisée
	 @Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dtc_layout);
			//ouverture fichier log	
			File path = Environment.getExternalStorageDirectory();
			// The log is ObdDiagScan/logMain.txt on external storage; the folder and file are
			// created when missing so WriteLogFileDTC can append from its first call, and a
			// creation failure is only printed.
			logFile = new File(path+"/ObdDiagScan/", "logMain.txt");
			if (!logFile.exists())
			{
			   logFile.getParentFile().mkdirs();
			   try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			}
			//Entrée dans le module DTC
			WriteLogFileDTC(false,"-------------------------");
			WriteLogFileDTC(false,"Entree dans le module DTC");
			WriteLogFileDTC(false,"-------------------------");
			WriteLogFileDTC(false,"Recuperation des donnees du port:");
			
			
			//Récupération Données devant être passées entre les activités	
			Bundle extras = getIntent().getExtras();
			// The manager is filled field by field from the extras and stays unconnected until
			// OpenPort runs in onResume.
			mon_port_DTC = new BluetoothManager();
			
			//Nom du port/Adresse Mac
			String PortName = extras.getString("PortName");
			WriteLogFileDTC(false,"Nom du port:"+ PortName);
			mon_port_DTC.selected_device = PortName;
			
			//Multiple réponse
			Boolean MultipleReponse = extras.getBoolean("MultipleReponse");
			WriteLogFileDTC(false,"Multiple reponse:"+ MultipleReponse);
			// MultipleReponse and nb_ECU_OBD are only handed to the manager; nothing else in this
			// class reads them.
			mon_port_DTC.MultipleReponse = MultipleReponse ;
			
			//Nombre d'ECU OBD
			int nb_ECU_OBD_lu = extras.getInt("nb_ECU_OBD");
			WriteLogFileDTC(false,"nb ECU Obd:"+ String.valueOf(nb_ECU_OBD_lu));
			mon_port_DTC.nb_ECU_OBD = nb_ECU_OBD_lu;
			
			// ID/Protocole Symbolique (protocole OBD)
			int ProtocolID =extras.getInt("ProtocolID");
			WriteLogFileDTC(false,"ProtocolID:"+String.valueOf(ProtocolID));
			// The protocol arrives as an integer and is mapped back to an ELM_PROTOCOL constant;
			// ConfigObdLink later sends that constant's ordinal in "at sp", so the enum order must
			// match the adapter's protocol numbers.
			mon_port_DTC.selected_protocol =ELM_PROTOCOL.fromInteger(ProtocolID);
			
			//ID Active ECU
			String ID_Active_ECU = extras.getString("ID_Active_ECU");
			WriteLogFileDTC(false,"ID_Active_ECU:"+ ID_Active_ECU  );
			// ID_Active_ECU and ID_Active_Tester are appended as they are after "atcra", "atsh"
			// and "atfcsh" in ConfigObdLink, so they must already be in the form the adapter
			// expects.
			mon_port_DTC.ID_Active_ECU = ID_Active_ECU;
			
			//ID Active Tester
			String ID_Active_Tester = extras.getString("ID_Active_Tester");
			WriteLogFileDTC(false,"ID_Active_Tester:"+ ID_Active_Tester  );
			mon_port_DTC.ID_Active_Tester = ID_Active_Tester ;
			
			//Constructeur
			String Constructeur = extras.getString("Constructeur");
			WriteLogFileDTC(false,"Constructeur:"+ Constructeur );
			LocalConstructeur =Constructeur;
			
			//nom de la table avec les infos DTC du constructeur
			String dtc_table = search_dtc_table_name_into_database(Constructeur);
			WriteLogFileDTC(false,"dtc_table:"+ dtc_table);
			Localdtc_table =dtc_table;
			
			//Type d'interface
			String InterfaceType = extras.getString("InterfaceType");
			WriteLogFileDTC(false,"InterfaceType:"+ InterfaceType);
			// Enum.valueOf needs the exact name of an Interface constant; an unknown name throws
			// IllegalArgumentException and a missing extra throws NullPointerException, both out
			// of onCreate.
			mon_port_DTC.InterfaceType =Interface.valueOf(InterfaceType);
			
			//Configuring Screen
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
					// Récupération des objets graphiques
			btExit = (Button) findViewById(R.id.button_dtc_exit);			
			btExit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
					{
					WriteLogFileDTC(false,"----------------------");	
					WriteLogFileDTC(false," Sortie du module DTC ");	
					WriteLogFileDTC(false,"----------------------");
					// finish leads to onDestroy, which sends "at h0" and disconnects the port.
					finish();
					}
					});	
						
			btRAZ = (Button) findViewById(R.id.button_dtc_RAZ);			
			btRAZ.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
			button_RAZ_Click();
			}
						});	
			monTitre = (TextView) findViewById(R.id.textView_DTC_Title);
			monTitre.setText(R.string.button_DTC);
			monStatusLabel = (TextView) findViewById(R.id.textView_StatusLabel);
			edit_editText_dtc_nb = (EditText) findViewById(R.id.editText_dtc_nb);
			editText_dtc_design = (EditText) findViewById(R.id.editText_dtc_design);
			editText_dtc_cause = (EditText) findViewById(R.id.editText_dtc_cause);
			checkBox_dtc_mil = (CheckBox) findViewById(R.id.checkBox_dtc_mil);	
			checkBox_dtc_readOK = (CheckBox) findViewById(R.id.checkBox_dtc_readOK);	

			spinner = (Spinner) findViewById(R.id.spinner_dtc);
			spinner.setOnItemSelectedListener(this);
			// Starts empty; the worker's decoder replaces it before DTC:Etape2 reads it.
			DTC_list = new ArrayList<String>();
			
		 }

	 @Override
	public void onResume()
	 {
		 	super.onResume();
		 	// A read still running keeps the port: no second one
		 	if (releve != null && releve.isAlive()) return;
		 	WriteLogFileDTC(false,"On resume"); 
		 	// OpenPort makes up to five connection attempts, pausing one second after each
		 	// failure, before is_connected is checked here.
		 	OpenPort();
			if(mon_port_DTC.is_connected){
				// The read runs on its own thread, and its results come back through the handler
				// messages.
				ReleveDTC();
				WriteLogFileDTC(false,"Releve DTC Lance avec succes");
			}
			else{
				//Erreur, connexion Bluetooth perdue
				Show_Alert("Connexion Bluetooth perdue !");
			}
	}

	 
	 @Override
		public void onDestroy() 
		{
		    // The progress dialog is dismissed before the window goes away.
		    if (progressDialog != null) progressDialog.dismiss();
		    try{
		    	// Before disconnecting, "at h0" is sent and its reply read, so headers are
		    	// switched off whatever ConfigObdLink set (its MPM_COM branch turns them on with
		    	// "ath1"); failures are only logged.
		    	WriteLogFileDTC(true,"at h0");
		    	mon_port_DTC.WriteMessage("at h0");
		    	ELM_MSG retour_message = mon_port_DTC.ReadAndFilter();
		    	String reponse = retour_message.message;
		    	WriteLogFileDTC(true,"Reponse:"+ reponse);
		    }catch (Exception e){
		    	e.printStackTrace();
		    	WriteLogFileDTC(true,"Erreur at h0");
		    }
		    super.onDestroy(); 	
			// Disconnect failures are logged. The field is then cleared, and a worker still
			// reading hits a NullPointerException that ReleveDTC swallows once the activity is
			// destroyed.
			if (mon_port_DTC != null)
				{
					try {
						mon_port_DTC.Disconnect();
						WriteLogFileDTC(false,"Fermeture du port Bluetooth OK");
						} catch (Exception e) {
					    	e.printStackTrace();
					    	WriteLogFileDTC(false,"Erreur lors de la fermeture du port Bluetooth");
						}
				}
				mon_port_DTC = null; 
	     
	    }


		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			// position indexes whichever adapter is currently set on the spinner, which changes
			// after each read or clear.
			DTC_position = position;		
			affiche_description();
		}
	
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			editText_dtc_design.setText("Pas de valeur selectionnee");
			editText_dtc_cause.setText("Pas de valeur selectionnee");
		}
		
		/**
		 * First of three steps before clearing codes: warning, then ignition check, then RAZ_Step3
		 * sends the request; cancelling either dialog stops the chain.
		 */
		private void button_RAZ_Click()
		{
			// Dialogue boite et appel listener classe qui l'implemente		
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("OBD Diag & Scan");
			builder.setMessage("Avertissement:\n1-Les donnees gelees vont etre ecrasees\n"
					           +"2-L'ensemble des codes defauts (DTC) va etre ecrase\n"
					           +"3-Le voyant defaut 'Check Engine' va etre eteint\n"
					           +"Veuillez confirmer votre choix")
				.setCancelable(false)
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) 
					{ RAZ_Step2();}})
				.setNegativeButton("Annuler",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) 
					{dialog.cancel();}});
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		  /**
		   * Second confirmation; only OK goes on to RAZ_Step3.
		   */
		  public void RAZ_Step2()
			{
				// Dialogue boite et appel listener classe qui l'implemente		
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("OBD Diag & Scan");
				builder.setMessage("Veuillez e ce que le moteur soit eteint MAIS que la clef de contact soit sur ON")
					   .setCancelable(false)
					   .setPositiveButton("OK",new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog,int id) 
						 {RAZ_Step3();}})
					   .setNegativeButton("Annuler",new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog,int id) 
						 {dialog.cancel();}});
				AlertDialog alert = builder.create();
				alert.show();
			}
		  
			public void RAZ_Step3()
			{
				try{
					// Mode 04 asks the vehicle to clear stored codes. Once it is sent, the screen below
					// is reset without checking the vehicle's reply.
					if (mon_port_DTC.WriteMessage("04"))
							WriteLogFileDTC(true,"04 Envoye");
					else{
						// A false return from WriteMessage is treated as a lost link, like an
						// exception, and nothing on screen is reset.
						WriteLogFileDTC(true,"Erreur envoi 04 :");
						Show_Alert("Connexion Bluetooth perdue !");
						return;
					}
						
				}catch (Exception e){
					e.printStackTrace();
					WriteLogFileDTC(true,"Erreur envoi 04 : Impossible d'acceder au port");
					Show_Alert("Connexion Bluetooth perdue !");
					return;
				}
				// The reply is read and logged only; its content does not change what follows.
				ELM_MSG retour_message = mon_port_DTC.ReadAndFilter();
		    	String reponse = retour_message.message;
				WriteLogFileDTC(true,"Reponse vehicule: "+reponse);
				// The screen is put into the cleared state: MIL off, zero codes, read-ok unchecked
				// and a single "Pas de defaut" entry, which affiche_description resolves to the
				// no-fault text.
				checkBox_dtc_mil.setText("OFF");
				checkBox_dtc_mil.setChecked(false);
				edit_editText_dtc_nb.setText("0");
				checkBox_dtc_readOK.setChecked(false);
				// If DTC_position still points past this one-entry adapter, getItem throws inside
				// affiche_description's try, and the empty designation gives the same no-fault
				// text.
				adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	
				adapter.add("Pas de defaut");
				spinner.setAdapter(adapter);
				affiche_description();
				

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("OBD Diag & Scan");
				builder.setMessage("Reset Effectue")
					   .setCancelable(false)
					   .setPositiveButton("OK",new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog,int id){}});
				AlertDialog alert = builder.create();
				alert.show();
				// The clear button stays disabled while this activity lives; a later read on
				// resume does not enable it again.
				btRAZ.setEnabled(false);
			}
			
	
		/**
		 * Worker-thread body. It flushes the port, reads 01 01 for the MIL state and announced
		 * count, configures 11-bit CAN adapters, then reads mode 03. Results stay in fields and
		 * are announced with Send_Message. DTC:Etape2 is sent even when every mode 03 attempt
		 * fails, so the screen then shows the last error marker.
		 */
		public void DoTheJob(){
			int i;
			String reponse="";	
			
			try{	
				// A Reset_Buffer failure is logged only, and the PID 01 loop runs regardless.
				mon_port_DTC.Reset_Buffer();
				WriteLogFileDTC(true,"Reset Port OK");
			}
			catch (Exception e){
				e.printStackTrace();
				WriteLogFileDTC(true,"Erreur reset port");
			}
			
			
			//Lecture du PID 01 : jusqu'a 3 tentatives
			i=0;
			// Up to three tries: i grows only on a failed decode, so a valid first reply leaves
			// the loop at once. A write failure is logged, but the read and decode still run.
			do{ 
				try{
					if (mon_port_DTC.WriteMessage("01 01"))
						WriteLogFileDTC(true,"01 01 Envoye");
					else
						WriteLogFileDTC(true,"Erreur envoi 01 00 ");
					}catch (Exception e){
						e.printStackTrace();
						WriteLogFileDTC(true,"Erreur envoi 01 00 :");
					}
				
				//Lit la réponse
				ELM_MSG retour_message = mon_port_DTC.ReadAndFilter();
		    	reponse = retour_message.message;
				
				// decode_PID01_new resets nb_DTC and Lampe_on to 0 and false on a bad reply. After
				// three failures DTC:Etape1 is never sent, and the handler's coherence check works
				// with zero codes and MIL off.
				resultat41= decode_PID01_new(reponse);
				if (resultat41 == true)
					{
					WriteLogFileDTC(true,"Reponse valide:"+message_filtre);
					WriteLogFileDTC(true,"      =>Nombre de code defaut ="+String.valueOf(nb_DTC));
					WriteLogFileDTC(true,"      =>Temoin defaut allume  ="+String.valueOf(Lampe_on));
					// The main thread copies nb_DTC and Lampe_on into the views on this message.
					Send_Message("DTC:Etape1");
					} 
				else    {
					i++;
				}
			} while ((i<3) & !resultat41);//fin premiere tentative de lecture pour les PID0X
			
			
			
			
			// Only the two 11-bit CAN protocols get the adapter reconfiguration, and only once,
			// before all mode 03 attempts.
			if ( ( mon_port_DTC.selected_protocol == ELM_PROTOCOL.CAN_11bit_500) |
					( mon_port_DTC.selected_protocol == ELM_PROTOCOL.CAN_11bit_250)  )
				ConfigObdLink();
			
			//Lecture des DTCs : jusqu'a 5 tentatives
			i=0;
			// Up to five mode 03 attempts. Each waits 330 ms and then 1000 ms more before reading,
			// so five failed attempts spend about 5 x 1.33 = 6.65 s in sleeps alone, plus the
			// reads.
			do{ 
				// On envoie la requete multi trames
				try{
					if (mon_port_DTC.WriteMessage("03"))
						WriteLogFileDTC(true,"03 Envoye");
					else
						WriteLogFileDTC(true,"Erreur envoi 03 :");
				}catch (Exception e){
					e.printStackTrace();
					WriteLogFileDTC(true,"Erreur envoi 03 :Impossible d'acceder au port");
				}
				
				
				try {
					Thread.sleep(330);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				String reponse_a_traiter = ""; 
				// The two 11-bit CAN protocols take the segmented-reply path.
				if ( (mon_port_DTC.selected_protocol == ELM_PROTOCOL.CAN_11bit_500) | (mon_port_DTC.selected_protocol == ELM_PROTOCOL.CAN_11bit_250) ){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The error texts from ReadIso15765Msg do not start with "43", so the decoder
					// rejects them and the attempt counts as failed.
					reponse_a_traiter=ReadIso15765Msg();
					WriteLogFileDTC(true,"Reponse ISO 15765 obtenue:" +reponse_a_traiter );
				}
				else{
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ELM_MSG retour_message = mon_port_DTC.ReadAndFilter();
			    	reponse_a_traiter = retour_message.message;
			    	WriteLogFileDTC(true,"Reponse obtenue:" + reponse_a_traiter);
				}
				
				//On decode la reponse
				resultat43= multi_decode_DTC_new(reponse_a_traiter);
				if (resultat43 == false)
					{	i++;
						WriteLogFileDTC(true,"Reponse non valide:"+ message_filtre);
						WriteLogFileDTC(true,"     =>Lecture confirmee:"+ read_is_confirmed);
						WriteLogFileDTC(true,"     =>nb_DTC           :"+ String.valueOf(nb_def));
					}								
				else
					{
						WriteLogFileDTC(true,"Reponse valide:"+ message_filtre);
						WriteLogFileDTC(true,"     =>Lecture confirmee:"+ read_is_confirmed);
						WriteLogFileDTC(true,"     =>nb_DTC           :"+ String.valueOf(nb_def));
					}
				
			} while ((i<5) & !resultat43);
			// Sent after the loop whatever the outcome; the handler rebuilds the spinner from
			// DTC_list.
			Send_Message("DTC:Etape2");
		}//end of Do_the_job
		
		
		/**
		 * Prepares the adapter for segmented CAN replies to mode 03. AT WS warm-starts the chip,
		 * AT E0 turns echo off and AT PC closes the protocol. Each interface branch then selects
		 * the protocol by ordinal, sets the receive address from ID_Active_ECU and the transmit
		 * and flow-control headers from ID_Active_Tester, and enables CAN flow control. Each reply
		 * is logged but never checked.
		 */
		private void ConfigObdLink(){
			if(mon_port_DTC.WriteMessage("AT WS"))
				WriteLogFileDTC(true,"AT WS Envoye");
			else
				WriteLogFileDTC(true,"Erreur envoi AT WS:");
			// The replies to the warm start are collected with the long timeout and logged one per
			// line with their timestamps.
			ELM_MSG[] retour_messages = mon_port_DTC.ReadMsgs(mon_port_DTC.delai_attente_long, 2, false);
			WriteLogFileDTC(true,"Nb de Reponses obtenues:"+String.valueOf(retour_messages.length));
			for (int i=0;i<retour_messages.length;i++)
			{
				WriteLogFileDTC(true,"Reponse #"+ String.valueOf(i) + " [" +String.valueOf(retour_messages[i].TimeStamp+ "]=>"+ retour_messages[i].message ));
			}
			
			
			if(mon_port_DTC.WriteMessage("AT E0"))
				WriteLogFileDTC(true,"AT E0 Envoye");
			else
				WriteLogFileDTC(true,"Erreur envoi AT E0");
			retour_messages = mon_port_DTC.ReadMsgs(mon_port_DTC.delai_attente_long, 2, false);
			WriteLogFileDTC(true,"Nb de Reponses obtenues:"+String.valueOf(retour_messages.length));
			for (int i=0;i<retour_messages.length;i++)
			{
				WriteLogFileDTC(true,"Reponse #"+ String.valueOf(i) + " [" +String.valueOf(retour_messages[i].TimeStamp+ "]=>"+ retour_messages[i].message ));
			}
			
			
			try{
				if (mon_port_DTC.WriteMessage("AT PC"))
					WriteLogFileDTC(true,"AT PC Envoye");
				else
					WriteLogFileDTC(true,"Erreur envoi AT PC ");
			}catch (Exception e){
				e.printStackTrace();
				WriteLogFileDTC(true,"Erreur envoi AT PC :");
			}
			ELM_MSG retour_message = mon_port_DTC.ReadAndFilter();
	    	String reponse = retour_message.message;
			WriteLogFileDTC(true,"Reponse:"+ reponse );
			//Configuration selon le type d'interface
			// Only the STN case sends "atfcsd 30 00 0A" and "atv1", and only the MPM_COM case
			// sends "ath1".
			switch (mon_port_DTC.InterfaceType) {
				// The STN branch uses flow-control mode 1 with explicit flow-control data, while
				// the MPM_COM and default branches use mode 0.
				case STN_Bluetooth_16bits:
				try{	
					// The protocol number sent is the ELM_PROTOCOL ordinal. It is logged before
					// sending, so a failure shows which value was tried.
					WriteLogFileDTC(true,"at sp " + mon_port_DTC.selected_protocol.ordinal());
					mon_port_DTC.WriteMessage("at sp " + mon_port_DTC.selected_protocol.ordinal());	
					retour_message = mon_port_DTC.ReadAndFilter();
			    	reponse = retour_message.message;
					WriteLogFileDTC(true,"Reponse:"+ reponse );
				}catch (Exception e){
					e.printStackTrace();
					WriteLogFileDTC(true,"Erreur at sp " + mon_port_DTC.selected_protocol.ordinal());
				}
				
				try{
					WriteLogFileDTC(true,"at dp");
					mon_port_DTC.WriteMessage("at dp");	
					retour_message = mon_port_DTC.ReadAndFilter();
			    	reponse = retour_message.message;
					WriteLogFileDTC(true,"Reponse:"+ reponse );
				}catch (Exception e){
					e.printStackTrace();
					WriteLogFileDTC(true,"Erreur at dp");
				}
				
				try {
					WriteLogFileDTC(true,"atcra"+mon_port_DTC.ID_Active_ECU);
					mon_port_DTC.WriteMessage("atcra"+mon_port_DTC.ID_Active_ECU);
					retour_message = mon_port_DTC.ReadAndFilter();
			    	reponse = retour_message.message;
					WriteLogFileDTC(true,"Reponse:"+ reponse );
				} catch (Exception e) {
					e.printStackTrace();
					WriteLogFileDTC(true,"Erreur atcra"+mon_port_DTC.ID_Active_ECU);
				}
				
				try{
					WriteLogFileDTC(true,"atsh"+mon_port_DTC.ID_Active_Tester);
					mon_port_DTC.WriteMessage("atsh"+mon_port_DTC.ID_Active_Tester);	
					retour_message = mon_port_DTC.ReadAndFilter();
			    	reponse = retour_message.message;
					WriteLogFileDTC(true,"Reponse:"+ reponse );
				}catch (Exception e){
					e.printStackTrace();
					WriteLogFileDTC(true,"Erreur atsh"+mon_port_DTC.ID_Active_Tester);
				}
				
				try{
					WriteLogFileDTC(true,"atfcsh"+mon_port_DTC.ID_Active_Tester);
					mon_port_DTC.WriteMessage("atfcsh"+mon_port_DTC.ID_Active_Tester);	
					retour_message = mon_port_DTC.ReadAndFilter();
			    	reponse = retour_message.message;
					WriteLogFileDTC(true,"Reponse:"+ reponse );
				}catch (Exception e){
					e.printStackTrace();
					WriteLogFileDTC(true,"Erreur atfcsh"+mon_port_DTC.ID_Active_Tester);
				}
				
				try{
					WriteLogFileDTC(true,"atv1");
					mon_port_DTC.WriteMessage("atv1");	
					retour_message = mon_port_DTC.ReadAndFilter();
			    	reponse = retour_message.message;
					WriteLogFileDTC(true,"Reponse:"+ reponse );
				}catch (Exception e){
					e.printStackTrace();
					WriteLogFileDTC(true,"Erreur atv1");
				}
				
				try{
					WriteLogFileDTC(true,"atcfc1");
					mon_port_DTC.WriteMessage("atcfc1");	
					retour_message = mon_port_DTC.ReadAndFilter();
			    	reponse = retour_message.message;
					WriteLogFileDTC(true,"Reponse:"+ reponse );
				}catch (Exception e){
					e.printStackTrace();
					WriteLogFileDTC(true,"Erreur atcfc1");
				}
				
				try{
					WriteLogFileDTC(true,"atfcsd 30 00 0A");
					mon_port_DTC.WriteMessage("atfcsd 30 00 0A");	
					retour_message = mon_port_DTC.ReadAndFilter();
			    	reponse = retour_message.message;
					WriteLogFileDTC(true,"Reponse:"+ reponse );
				}catch (Exception e){
					e.printStackTrace();
					WriteLogFileDTC(true,"Erreur atfcsd 30 00 0A");
				}
				
				try{
					WriteLogFileDTC(true,"atfcsm1");
					mon_port_DTC.WriteMessage("atfcsm1");	
					retour_message = mon_port_DTC.ReadAndFilter();
			    	reponse = retour_message.message;
					WriteLogFileDTC(true,"Reponse:"+ reponse );
				}catch (Exception e){
					e.printStackTrace();
					WriteLogFileDTC(true,"Erreur atfcsm1");
				}
				
				break;
				
				// Same sequence as the default branch plus "ath1", which turns headers on;
				// ReadIso15765Msg's MPM_COM branch expects a header as the first token of each
				// line.
				case MPM_COM_Bluetooth:
					try{	
						WriteLogFileDTC(true,"at sp " + mon_port_DTC.selected_protocol.ordinal());
						mon_port_DTC.WriteMessage("at sp " + mon_port_DTC.selected_protocol.ordinal());	
						retour_message = mon_port_DTC.ReadAndFilter();
						reponse = retour_message.message;
						WriteLogFileDTC(true,"Reponse:"+ reponse );
					}catch (Exception e){
						e.printStackTrace();
						WriteLogFileDTC(true,"Erreur at sp " + mon_port_DTC.selected_protocol.ordinal());
					}
					
					try{
						WriteLogFileDTC(true,"at dp");
						mon_port_DTC.WriteMessage("at dp");	
						retour_message = mon_port_DTC.ReadAndFilter();
						reponse = retour_message.message;
						WriteLogFileDTC(true,"Reponse:"+ reponse );
					}catch (Exception e){
						e.printStackTrace();
						WriteLogFileDTC(true,"Erreur at dp");
					}
					
					try {
						WriteLogFileDTC(true,"atcra"+mon_port_DTC.ID_Active_ECU);
						mon_port_DTC.WriteMessage("atcra"+mon_port_DTC.ID_Active_ECU);
						retour_message = mon_port_DTC.ReadAndFilter();
						reponse = retour_message.message;
						WriteLogFileDTC(true,"Reponse:"+ reponse );
					} catch (Exception e) {
						e.printStackTrace();
						WriteLogFileDTC(true,"Erreur atcra"+mon_port_DTC.ID_Active_ECU);
					}
					
					try{
						WriteLogFileDTC(true,"atsh"+mon_port_DTC.ID_Active_Tester);
						mon_port_DTC.WriteMessage("atsh"+mon_port_DTC.ID_Active_Tester);	
						retour_message = mon_port_DTC.ReadAndFilter();
						reponse = retour_message.message;
						WriteLogFileDTC(true,"Reponse:"+ reponse );
					}catch (Exception e){
						e.printStackTrace();
						WriteLogFileDTC(true,"Erreur atsh"+mon_port_DTC.ID_Active_Tester);
					}
					
					try{
						WriteLogFileDTC(true,"atfcsh"+mon_port_DTC.ID_Active_Tester);
						mon_port_DTC.WriteMessage("atfcsh"+mon_port_DTC.ID_Active_Tester);	
						retour_message = mon_port_DTC.ReadAndFilter();
						reponse = retour_message.message;
						WriteLogFileDTC(true,"Reponse:"+ reponse );
					}catch (Exception e){
						e.printStackTrace();
						WriteLogFileDTC(true,"Erreur atfcsh"+mon_port_DTC.ID_Active_Tester);
					}
					
					try{
						WriteLogFileDTC(true,"atcfc1");
						mon_port_DTC.WriteMessage("atcfc1");	
						retour_message = mon_port_DTC.ReadAndFilter();
						reponse = retour_message.message;
						WriteLogFileDTC(true,"Reponse:"+ reponse );
					}catch (Exception e){
						e.printStackTrace();
						WriteLogFileDTC(true,"Erreur atcfc1");
					}
					
					try{
						WriteLogFileDTC(true,"atfcsm0");
						mon_port_DTC.WriteMessage("atfcsm0");
						retour_message = mon_port_DTC.ReadAndFilter();
						reponse = retour_message.message;
						WriteLogFileDTC(true,"Reponse:"+ reponse );
						}catch (Exception e){
							e.printStackTrace();
							WriteLogFileDTC(true,"Erreur atfcsm0");
						}
					
					try{
						WriteLogFileDTC(true,"ath1");
						mon_port_DTC.WriteMessage("ath1");
						retour_message = mon_port_DTC.ReadAndFilter();
						reponse = retour_message.message;
						WriteLogFileDTC(true,"Reponse:"+ reponse );
						}catch (Exception e){
							e.printStackTrace();
							WriteLogFileDTC(true,"ath1");
						}
					break;
					
					default:
					try{
						WriteLogFileDTC(true,"at sp " + mon_port_DTC.selected_protocol.ordinal());
						mon_port_DTC.WriteMessage("at sp " + mon_port_DTC.selected_protocol.ordinal());	
						retour_message = mon_port_DTC.ReadAndFilter();
						reponse = retour_message.message;
						WriteLogFileDTC(true,"Reponse:"+ reponse );
					}catch (Exception e){
						e.printStackTrace();
						WriteLogFileDTC(true,"Erreur at sp " + mon_port_DTC.selected_protocol.ordinal());
					}
					
					try{
						WriteLogFileDTC(true,"at dp");
						mon_port_DTC.WriteMessage("at dp");	
						retour_message = mon_port_DTC.ReadAndFilter();
						reponse = retour_message.message;
						WriteLogFileDTC(true,"Reponse:"+ reponse );
					}catch (Exception e){
						e.printStackTrace();
						WriteLogFileDTC(true,"Erreur at dp");
					}
					
					try {
						WriteLogFileDTC(true,"atcra"+mon_port_DTC.ID_Active_ECU);
						mon_port_DTC.WriteMessage("atcra"+mon_port_DTC.ID_Active_ECU);
						retour_message = mon_port_DTC.ReadAndFilter();
						reponse = retour_message.message;
						WriteLogFileDTC(true,"Reponse:"+ reponse );
					} catch (Exception e) {
						e.printStackTrace();
						WriteLogFileDTC(true,"Erreur atcra"+mon_port_DTC.ID_Active_ECU);
					}
					
					try{
						WriteLogFileDTC(true,"atsh"+mon_port_DTC.ID_Active_Tester);
						mon_port_DTC.WriteMessage("atsh"+mon_port_DTC.ID_Active_Tester);	
						retour_message = mon_port_DTC.ReadAndFilter();
						reponse = retour_message.message;
						WriteLogFileDTC(true,"Reponse:"+ reponse );
					}catch (Exception e){
						e.printStackTrace();
						WriteLogFileDTC(true,"Erreur atsh"+mon_port_DTC.ID_Active_Tester);
					}
					
					try{
						WriteLogFileDTC(true,"atfcsh"+mon_port_DTC.ID_Active_Tester);
						mon_port_DTC.WriteMessage("atfcsh"+mon_port_DTC.ID_Active_Tester);	
						retour_message = mon_port_DTC.ReadAndFilter();
						reponse = retour_message.message;
						WriteLogFileDTC(true,"Reponse:"+ reponse );
					}catch (Exception e){
						e.printStackTrace();
						WriteLogFileDTC(true,"Erreur atfcsh"+mon_port_DTC.ID_Active_Tester);
					}
					
					try{
						WriteLogFileDTC(true,"atcfc1");
						mon_port_DTC.WriteMessage("atcfc1");	
						retour_message = mon_port_DTC.ReadAndFilter();
						reponse = retour_message.message;
						WriteLogFileDTC(true,"Reponse:"+ reponse );
					}catch (Exception e){
						e.printStackTrace();
						WriteLogFileDTC(true,"Erreur atcfc1");
					}
					
					try{
						WriteLogFileDTC(true,"atfcsm0");
						mon_port_DTC.WriteMessage("atfcsm0");
						retour_message = mon_port_DTC.ReadAndFilter();
						reponse = retour_message.message;
						WriteLogFileDTC(true,"Reponse:"+ reponse );
						}catch (Exception e){
							e.printStackTrace();
							WriteLogFileDTC(true,"Erreur atfcsm0");
						}
					}//fin de switch
			
		}
		
		/**
		 * Shows a progress dialog and starts the worker, which dismisses the dialog when DoTheJob
		 * returns. A NullPointerException raised after onDestroy is swallowed, while other
		 * exceptions still propagate.
		 */
		private void ReleveDTC(){
			
			this.progressDialog  = new ProgressDialog(this);
			progressDialog.setMessage("Releve des codes defauts en cours");
			progressDialog.show();  

			releve = new Thread(new Runnable() {
				public void run() {
					try {
						DoTheJob();
					} catch (NullPointerException e) {
						// onDestroy has closed the port under the read
						if (!isDestroyed()) throw e;
					}
					progressDialog.dismiss();
			      }
			    });
			releve.start();
			
		}
		
		/**
		 * Tries up to five connections. A success sets nb_essai to the maximum to leave the loop;
		 * each failure disconnects, sleeps one second and marks the port unconnected. is_connected
		 * therefore reflects the last attempt, which onResume checks.
		 */
		private void OpenPort(){
			int nb_essais_max=5;
			int nb_essai;
			for(nb_essai=0;nb_essai<nb_essais_max;nb_essai++)
			{
				if (mon_port_DTC.Connect()){
					mon_port_DTC.is_connected = true;
					WriteLogFileDTC(false,"Port Ouvert avec succes");
					nb_essai=nb_essais_max;//Pour sortir de la boucle
				}
				else{
					WriteLogFileDTC(false,"Echec tentative de connexion Bluetooth #"+String.valueOf(nb_essai+1));
					mon_port_DTC.Disconnect();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					mon_port_DTC.is_connected = false;					
					}
			}
		}
		
		/**
		 * Each call builds a new non-cancelable dialog kept in alertDialog, replacing the
		 * reference to any earlier one. It touches the UI, and its callers here (onResume,
		 * RAZ_Step3 and the handler) all run on the main thread.
		 */
		private void Show_Alert(String strAlertMessage)
		{
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setCancelable(false);
			alertDialog.setTitle("OBD Diag & Scan");
			alertDialog.setMessage(strAlertMessage);
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id){
				dialog.dismiss();}
			});
			alertDialog.show();
			}

		/**
		 * Picks the description for the selected entry. The entry is upper-cased. An empty value,
		 * "PAS DE DEFAUT" or "P0000" shows the no-fault text, and a read-error marker shows
		 * "Lecture impossible". Otherwise code_correspondance adds 1 for a specific code and 2
		 * when there is no manufacturer. Example: "P1234" with a manufacturer gives 1, the
		 * manufacturer table. "P0133" gives 0 or 2, the DTC_ISO table. "P1234" without a
		 * manufacturer gives 3 and leaves both fields unchanged.
		 */
		private void affiche_description(){
			
			String designation="";
			
			try{
				// A null adapter or an index past its end throws here; the catch leaves
				// designation empty, which leads to the no-fault text.
				designation=((String) adapter.getItem(DTC_position)).toUpperCase();
			}catch (Exception e){
				e.printStackTrace();
			}
			if(designation.isEmpty()||
			   designation.equals("Pas de defaut".toUpperCase()) ||
			   designation.equals("P0000")
			   ){
					editText_dtc_design.setText("Votre vehicule n'indique pas de code defaut");
					editText_dtc_cause.setText("Aucune cause de panne");
					}
			else if (designation.contains("Erreur de lecture".toUpperCase())){
				editText_dtc_design.setText("Lecture impossible");
				editText_dtc_cause.setText("Lecture impossible");
			}
			else{
				int code_correspondance = 0;
				//-----------------------------------------------------------------
				// Recherche du Type de code 1=specifique,0=generique
				// +2 si aucun constructeur n'est renseigne
				//------------------------------------------------------------------
				if(dtc_is_specific(designation))
						code_correspondance += 1;
				
				if(LocalConstructeur.isEmpty())
					code_correspondance += 2;
				
				switch (code_correspondance){
				
				case 0: //code generique => table ISO
					search_dtc_into_database("DTC_ISO",designation);
					break;
				
				case 1:	//code specifique => table du constructeur
					monStatusLabel.setText("Constructeur actif : "+LocalConstructeur);
					search_dtc_into_database(Localdtc_table,designation);
					break;

				case 2: //pas de constructeur et code generique => table ISO
					search_dtc_into_database("DTC_ISO",designation);
					break;
					
				case 3: //pas de constructeur et code specifique => pas de recherche
					break;
					
				default :
					break;
					
				}
				
			}
		}
		
		/**
		 * Creates the database through DB.create, opens it and asks it for the manufacturer's code
		 * table. A create failure throws Error out of onCreate. An open failure writes an error
		 * into the text fields and returns "erreur_base".
		 */
		private String search_dtc_table_name_into_database(String constructeur){
			String dtc_table ="";

			DB db = new DB(this);
			try {
	        	db.create();
	    	} catch (IOException e) {
	    		WriteLogFileDTC(false,"impossible de creer la base de donnees");
	        	throw new Error("Unable to create database");
	    	}
			
			if(db.open()){
				dtc_table = db.getDtcTable(constructeur);
			}
			else{
				// Called from onCreate before the fields are bound
				editText_dtc_design = (EditText) findViewById(R.id.editText_dtc_design);
				editText_dtc_cause = (EditText) findViewById(R.id.editText_dtc_cause);
				editText_dtc_design.setText("Erreur lors de l'acces e la base de donnees !");
				editText_dtc_cause.setText("Pas d'information disponible");
				WriteLogFileDTC(false,"impossible d'ouvrir la base de donnees");
				dtc_table = "erreur_base";
			}

		return dtc_table;
		}
		
		/**
		 * Looks up dtc_text in dtc_table with a newly built DB and fills the two text fields. A
		 * match gives its trimmed description and repair text. A null or empty DTC_Code gives an
		 * unknown-code message, and a database that will not open gives an error message.
		 */
		private void search_dtc_into_database(String dtc_table,String dtc_text){
			
			//---------------
			//Init Database
			//---------------
			DB db = new DB(this);
			try {
	        	db.create();
	    	} catch (IOException e) {
	    		WriteLogFileDTC(false,"impossible de creer la base de donnees");
	        	throw new Error("Unable to create database");
	    	}
			
			//------------------
			//Recherche du DTC
			//------------------
			if(db.open()){
				// Whether a match was found is read from DTC_Code of the object that getDTC
				// returns.
				CodeDefaut mon_dtc= new CodeDefaut();
				mon_dtc = db.getDTC(dtc_table,dtc_text);
				
				if (mon_dtc.DTC_Code ==null || mon_dtc.DTC_Code.isEmpty()){
					editText_dtc_design.setText("Ce code defaut est inconnu de OBD Diag & Scan \n"+ 
							                    "CONSEIL => Recherchez sur internet ou contactez notre service technique");
					editText_dtc_cause.setText("Pas d'information disponible");
				}
				else{
					editText_dtc_design.setText(mon_dtc.French_designation.trim());
					editText_dtc_cause.setText(mon_dtc.French_repair.trim());
				}			
			}
			else{
				editText_dtc_design.setText("Erreur lors de l'acces e la base de donnees !");
				editText_dtc_cause.setText("Pas d'information disponible");
				WriteLogFileDTC(false,"impossible d'ouvrir la base de donnees");
				}
						
		}
		
		/**
		 * A code counts as manufacturer-specific when its second character parses as a non-zero
		 * digit. "P0133" gives 0 and is generic, while "P1234" gives 1 and is specific. A string
		 * shorter than two characters, or a non-digit there, makes the parse throw, and the catch
		 * returns false, that is generic.
		 */
		private boolean dtc_is_specific(String designation){
			
			boolean dtc_is_specific =false ;
			
			try{
				designation.substring(1, 2);
				
				if (Integer.parseInt(designation.substring(1, 2)) != 0)
					dtc_is_specific= true;
				else
					dtc_is_specific= false;
				}
				catch (Exception e){
				dtc_is_specific= false;
				}
			
			return dtc_is_specific;
		}
		
		/**
		 * Posts a text to the handler under the key "ObdDiag&Scan", which the handler reads back,
		 * so both keys must stay equal. Called from the worker thread.
		 */
		private void Send_Message(String texte){	
			// on passe en parametre le texte qui sera envoyé
			Bundle bundle_msg = new Bundle();
			Message msg = handler.obtainMessage();
			// Donne le texte au message
			bundle_msg.putString("ObdDiag&Scan",texte);
			msg.setData(bundle_msg);
			handler.sendMessage(msg);
		}
		
		/**
		 * Built while the activity is constructed, so it runs on the main thread's looper and may
		 * touch views. It reads the fields the worker filled before posting: nb_DTC and Lampe_on
		 * for Etape1, and DTC_list, nb_DTC, nb_def and Lampe_on for Etape2.
		 */
		private Handler handler = new Handler(){ 
			@Override
			public void handleMessage(Message msg) {
				String texte ;
				Bundle Bundle_msg;
				Bundle_msg = msg.getData();
				texte= Bundle_msg.getString("ObdDiag&Scan");

				WriteLogFileDTC(false,texte);
				if	(texte.equals("DTC:Etape1")){
					// Shows the announced count; Etape2 later overwrites it with the decoded count
					// nb_def.
					edit_editText_dtc_nb.setText(String.valueOf(nb_DTC));
					checkBox_dtc_mil.setChecked(Lampe_on);
					if (Lampe_on==true)
						checkBox_dtc_mil.setText("ON");
					else
						checkBox_dtc_mil.setText("OFF");
				}//fin du message DTC:Etape1
				
				if	(texte.equals("DTC:Etape2")){
					// A fresh adapter takes the decoded codes upper-cased, since
					// mise_en_forme_DTC_new builds them with lower-case hex, or "Pas de defaut"
					// when the list is empty. The list can be empty when a reply held only zero
					// pairs.
					adapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					
					if(DTC_list.size()>0){
						int compteur =1;
						for (int j=0;j<DTC_list.size();j++){
							adapter.add(DTC_list.get(j).toUpperCase());
							WriteLogFileDTC(false,"Code defaut n#"+String.valueOf(compteur) + ":" + DTC_list.get(j) );
							compteur ++;
							}
					}
					else{
						WriteLogFileDTC(false,"Pas de defaut" );
						adapter.add("Pas de defaut");
					}
					spinner.setAdapter(adapter);

					// Packs three checks into bits: 4 when the MIL is off, 2 when the vehicle
					// announced codes, 1 when nb_def differs from nb_DTC. Example: MIL on with 2
					// announced and 2 decoded gives 2, a consistent read. MIL off with 0 announced
					// and 0 decoded gives 4, also consistent. MIL off with 0 announced and 1
					// decoded gives 5. Only 2 and 4 tick the read-ok box; the other six cases
					// raise an alert.
					int code_coherence = 0;
					if (!Lampe_on)
							code_coherence += 4; // temoin defaut eteint
					if(nb_DTC >0)
						code_coherence += 2;  // defauts signales par le vehicule
					if(nb_DTC != nb_def)
						code_coherence += 1;  // total releve different du total signale
					
					
					
					switch (code_coherence) {
					case 0:
						Show_Alert("INCOHERENCE: Aucun code defaut n est present, mais le vehicule signale quand meme le temoin defaut comme allume.");
						WriteLogFileDTC(false,"INCOHERENCE #0: Aucun code defaut n'est present, mais le vehicule signale quand meme le temoin defaut comme allume");
						break;
						
					case 1: 
						Show_Alert("INCOHERENCE: Un ou plusieurs code(s) defaut(s) ont ete pu releves, mais leur total ne correspond pas e celui signale.");
						WriteLogFileDTC(false,"INCOHERENCE #1: Un ou plusieurs code(s) defaut(s) ont ete pu releves, mais leur total ne correspond pas e celui signale.");
						break;
						
					case 2: 
						WriteLogFileDTC(false,"CAS #2: Il y a des defauts et leur releve est coherent");
						checkBox_dtc_readOK.setChecked(true);
						break;
						
					case 3: 
						Show_Alert("INCOHERENCE: Le nombre de code(s) defaut(s) releve(s) ne correspond pas au total de defaut signales par le vehicule.");
						WriteLogFileDTC(false,"INCOHERENCE #3:Le nombre de code(s) defaut(s) releve(s) ne correspond pas au total de defaut signales par le vehicule.");
						break;
						
					case 4: 
						WriteLogFileDTC(false,"CAS #4: Il y n'a pas de defaut et le releve est coherent");
						checkBox_dtc_readOK.setChecked(true);
						break;
						
					case 5:
						Show_Alert("INCOHERENCE: Des code(s) defaut(s) ont pu etre releve(s) mais la voiture signale le temoin defaut eteint et un nombre de defaut a releve nul ");
						WriteLogFileDTC(false,"INCOHERENCE #5: Des code(s) defaut(s) ont pu etre releve(s) mais la voiture signale le temoin defaut eteint et un nombre de defaut a releve nul ");
						break;
						
					case 6: 
						Show_Alert("INCOHERENCE: Des code(s) defaut(s) ont pu etre releve(s) mais la voiture signale le temoin defaut eteint.");
						WriteLogFileDTC(false,"INCOHERENCE #6: Des code(s) defaut(s) ont pu etre releve(s) mais la voiture signale le temoin defaut eteint");
						break;
						
					case 7:
						Show_Alert("INCOHERENCE: La voiture signale le temoin defaut eteint tout en indiquant des defauts e relever."
								   +"De plus, le total des defaut(s) releve(s) ne corresponds pas e celui attendu.");
						WriteLogFileDTC(false,"INCOHERENCE #7: La voiture signale le temoin defaut eteint tout "
								+ "en indiquant des defauts e releves."
								+"De plus, le total des defaut(s) releve(s) ne corresponds pas e celui attendu.");
						break;

					default:
						WriteLogFileDTC(false," /!\\ Erreur d'aiguillage /!\\");
						break;
					}
					// The field finally shows the decoded count, replacing the announced one set
					// at Etape1.
					edit_editText_dtc_nb.setText(String.valueOf(nb_def));
				}//fin du message DTC:Etape2
				
				
			}
		};
		
		/**
		 * Cleans reply lines: carriage returns, line feeds and '>' prompts become spaces, and each
		 * entry is trimmed. Empty entries are dropped in a second pass, into an array sized by the
		 * count from the first pass, keeping the order. Example: {"41 01 83\r", ">", ""} gives
		 * {"41 01 83"}.
		 */
		private String[] nettoyage_string(String[] Message_en_String){
			
			String[] Message_Formate_String = new String[Message_en_String.length];
			int i;
			int nb=0;
			for(i=0;i<Message_en_String.length;i++){
				Message_Formate_String[i]=Message_en_String[i].replace("\r"," ");
				Message_Formate_String[i]=Message_Formate_String[i].replace("\n"," ");
				Message_Formate_String[i]=Message_Formate_String[i].replace(">"," ");	 
				Message_Formate_String[i]=Message_Formate_String[i].trim();
				if(!Message_Formate_String[i].isEmpty())
					nb++;
			}
			
			//On élimine les entrees vides
			String[] Message_Formate_String2 = new String[nb];
			nb=0;
			for(i=0;i<Message_en_String.length;i++)
				if(!Message_Formate_String[i].isEmpty()){
					Message_Formate_String2[nb]=Message_Formate_String[i];
					nb++;
					}
					
			
			return Message_Formate_String2;
		}
		
		/**
		 * Spaces out lines that arrive as one unbroken hex run so they split into bytes like the
		 * others. An odd length takes three header characters and then pairs; an even length takes
		 * pairs from the start. Example: "7E8064301330000" (15 characters) becomes "7E8 06 43 01
		 * 33 00 00", and "064301" becomes "06 43 01". Lines holding a space, and empty lines, are
		 * copied unchanged.
		 */
		private String[] MPM_COM_rebuilt(String[] Message_en_String){
			
			String[] Message_Formate_String = new String[Message_en_String.length];
			Log.d("WriteLogFile", "MPM_COM Rebuilt :Nb de messages :"+Message_en_String.length);		
			int i;
			for(i=0;i<Message_en_String.length;i++)
				Log.d("WriteLogFile", "Msg Brut #"+String.valueOf(i)+":"+Message_en_String[i]);
			
			for(i = 0 ; i<Message_en_String.length ; i++){
				
				// Both branches leave an even remainder, so each pair substring stays in range. A
				// one-character line makes substring(0, 3) throw, and the catch turns it into an
				// empty string.
				String temp_message= new String(Message_en_String[i]);
				if ( ( temp_message.split(" ").length ==1 ) && ( !temp_message.isEmpty()) ){
					StringBuilder message_rebuilt= new StringBuilder();
					try{
						if (IsOdd(temp_message.length())){
							//3 premiers caracteres, puis ensuite groupe par deux
							message_rebuilt.append(temp_message.substring(0, 3));
							int nombre_de_groupe = ((temp_message.length()-3)/2);
							int j,index;
							for(j=0;j<nombre_de_groupe;j++){
								index=3+(j*2);
								String two_char = temp_message.substring(index, index+2);
								message_rebuilt.append(" ");
								message_rebuilt.append(two_char);
								}
							}
						else{
							//2 premiers caracteres, puis ensuite groupe par deux
							message_rebuilt.append(temp_message.substring(0, 2));
							int nombre_de_groupe = ((temp_message.length()-2)/2);
							int j,index;
							for(j=0;j<nombre_de_groupe;j++){
								index=2+(j*2);
								String two_char = temp_message.substring(index, index+2);
								message_rebuilt.append(" ");
								message_rebuilt.append(two_char);
								}	
							}
						
						temp_message = message_rebuilt.toString().trim();
						Log.d("WriteLogFile", "MPM COM rebuilt : "+temp_message);
					}catch(Exception e){
						temp_message = message_rebuilt.toString().trim();
						Log.d("WriteLogFile", "Erreur MPM COM rebuilt : "+temp_message);
					}
					
				}
				Message_Formate_String[i]=temp_message;
			}

			return Message_Formate_String;
		}
		
		/**
		 * Reads the whole raw port buffer and rebuilds one space-separated byte string from ISO
		 * 15765 frames. For MPM_COM, each line carries a header and a PCI byte and is decoded
		 * frame by frame. For other interfaces, a three-character length line followed by lines
		 * prefixed "0:", "1:" and so on is expected. Problems come back as error texts, which the
		 * mode 03 decoder then rejects.
		 */
		private String ReadIso15765Msg(){
			
			String message_a_traiter="" , Msg_No15765="";
			
			//ISO 15765 : trame unique (0x), premiere trame d'un message segmente (1x)
			//puis trames consecutives (2x)
			try{
				message_a_traiter = mon_port_DTC.Get_Buffer();
			}catch (Exception e){
				e.printStackTrace();
				WriteLogFileDTC(false,"Pb Acces au Port");
				return "Pb Acces au Port";
			}
			WriteLogFileDTC(true,"ISO 15765-Reponse brute buffer :"+message_a_traiter);
			// The buffer is split on carriage returns and cleaned; a buffer with only empty lines
			// leaves no entries and takes the "pas de reponse" return below.
			String[] msg_iso15765 = message_a_traiter.split("\r");	
			//Nettoyage des lignes et suppression des lignes vides
			String[] msg_iso15765_form = nettoyage_string(msg_iso15765);
			
			for(int i =0;i<msg_iso15765_form.length;i++)
				WriteLogFileDTC(true,"Ligne #"+String.valueOf(i)+": "+msg_iso15765_form[i] );
			
			if (msg_iso15765_form.length ==0)
				return "Erreur ISO15765: pas de reponse";
			
			switch (mon_port_DTC.InterfaceType) {
			
			case MPM_COM_Bluetooth:
			{
				// Walks the lines from the first. PCI high nibble 0 is a single frame, 1 a first
				// frame and 2 a consecutive frame; other values are skipped. Example: "7E8 10 09
				// 43 03 01 33 02 20" sets a length of 9 and keeps 6 bytes. Then "7E8 21 01 43 00
				// 00 00 00 00" adds 3 more, reaching 9, and returns "43 03 01 33 02 20 01 43 00".
				msg_iso15765_form = MPM_COM_rebuilt(msg_iso15765_form);
			
				int i = 0;
				int nb_octet_segment=0;
				int nb_octet_retenu=0;

				try {
				do {
					
					//1erbyte
					String ligne = msg_iso15765_form[i];
					WriteLogFileDTC(false,"Ligne="+ligne);
					
					String[] String_hexa = nettoyage_string(ligne.split(" "));	
					// The first token is the header; if it has fewer than three characters, the
					// line is rejected as header-less.
					if(String_hexa[0].length() <3){
						return "Erreur MPMCOM+ISO15765: pas de header";
					}	
					// The second token is the PCI byte. Its high nibble picks the frame type, and
					// for a single frame its low nibble gives the data length.
					int nombre = MainActivity.Convert_hexa_to_dec(String_hexa[1]);	
					WriteLogFileDTC(false,"the_byte="+Integer.toString(nombre) );
					switch (nombre & 0xF0){
						
						case 0x20:
						{
							WriteLogFileDTC(false,"case 20:");
							int index_octet = 0;
							// Takes up to seven bytes after the PCI byte and stops as soon as the
							// kept count reaches the first frame's length, so padding in the last
							// frame is left out.
							do {
								nb_octet_retenu ++;
								Msg_No15765 += String_hexa[2+index_octet] +" ";
								index_octet++;
							} while ((index_octet < 7) & (nb_octet_retenu != nb_octet_segment));
							if (nb_octet_retenu == nb_octet_segment)
								return Msg_No15765.trim();
						}
						break;
						
						case 0x10:
							WriteLogFileDTC(false,"case 10:");
							// First frame: the byte at index 2 is the total payload length. The
							// six bytes at indexes 3 to 8 are appended, so the line must hold at
							// least 9 tokens or the reply is rejected as non conforming.
							nb_octet_segment = MainActivity.Convert_hexa_to_dec(String_hexa[2]);
							for (int msg_iterator = 0;msg_iterator<6; msg_iterator++){
								Msg_No15765 += String_hexa[msg_iterator +3]+ " ";
							}
							nb_octet_retenu = 6;
						break;
						
						
						case 0x00:
						{
							WriteLogFileDTC(false,"case 0:");
							// With PCI 06, for example, the six bytes after it are kept and
							// returned at once.
							int nb_octet_trame = nombre & 0x0F;
							for (int k=0;k<nb_octet_trame;k++)
								Msg_No15765 += String_hexa[k+2]+ " ";	
							return Msg_No15765.trim();
						}
						
					}
					i++;
					WriteLogFileDTC(false,"compteur="+Integer.toString(i) );
					
				} while (nb_octet_retenu < nb_octet_segment);
				} catch (ArrayIndexOutOfBoundsException e) {
					// Fewer lines or bytes than announced
					return "Erreur ISO15765: message ISO 15765 segmente non conforme";
				}
				
				break;
			}
			
			//Fin Cas Bluetooth recomposition
			default:
			{
		//Traitement ISO15765
		String Msg_No15765_temp = "";
		// A first line that is not exactly three characters long is returned as it is. That covers
		// a single-frame reply such as "43 01 01 33", which the decoder reads directly.
		String Msg_Formated = "";
		
		//La premiere ligne (3 caracteres) donne la longueur totale du message
		if(!(msg_iso15765_form[0].length() == 3)){
			return msg_iso15765_form[0];
		}

		//réponse uniquement composé d'un message ISO 15765	
		int Response_Lenght ;
		try{
			// The characters after the first give the total payload length in bytes.
			Response_Lenght = MainActivity.Convert_hexa_to_dec(msg_iso15765_form[0].substring(1));
		}catch (Exception e){
			e.printStackTrace();			
			return "Erreur ISO15765: debut de sequence message segmente non valide";
		}
		
		// Frame 0 carries 6 bytes and each later frame carries 7. For a length of 19: (19-6)/7 = 1
		// full frame, the remainder 13-7 = 6 adds a partial one, and frame 0 makes 3 frames. At
		// least 4 lines are needed: the length line plus three frames.
		int frames_number = ((Response_Lenght -6)/7);//Calcul du nombre de messages entiers
		frames_number = frames_number +1+(((Response_Lenght -6) - frames_number * 7 ) >0?1:0);//Rajout du nombre de message incomplet

		if (msg_iso15765_form.length < frames_number+1){
			return "Erreur ISO15765: nombre de lignes segmentees inferieur e celui attendu";
		}

		// Each frame line must start with its index and a colon, checked on its first two
		// characters, and the rest is appended. A mismatch or a line too short to check returns an
		// error text.
		for(int i=0;i<frames_number;i++)
		{
			//on verifie que la reponse contient les donees comme prévue
			try{
				Msg_No15765_temp = msg_iso15765_form[i+1];
				if( Msg_No15765_temp.substring(0, 2).equals(String.valueOf(i)+":") ){
					Msg_Formated += Msg_No15765_temp.substring(2).trim()+" ";	
				}
				else{
					return "Erreur ISO15765: message ISO 15765 segmente non conforme";
					}	
				}catch (Exception e){
					e.printStackTrace();
					return "Erreur ISO15765: impossible de reassambler le message";
				}			
			}
	
		WriteLogFileDTC(false,"Msg avant netoyage:"+Msg_Formated);		
		try{
			String[] Message_Formated_a_String=Msg_Formated.trim().split(" ");
			// Only the first Response_Lenght tokens are kept, which drops the padding of the last
			// frame; fewer tokens than that fall into the catch and give the final-cleanup error.
			for(int i=0;i<Response_Lenght;i++){
				Msg_No15765 += Message_Formated_a_String[i]+" ";
			}
			Msg_No15765=Msg_No15765.trim();
			break;
		} catch(Exception e){
			e.printStackTrace();
			Msg_No15765="Erreur ISO15765: nettoyage final du message";
			break;
		}
			
			//Fin traitement ISO 15765	
			}
			}
		return Msg_No15765;
		
		}
		
		/**
		 * Same buffer read and reassembly as ReadIso15765Msg's non-MPM_COM path. The differences:
		 * MPM_COM gets the raw buffer back unchanged, and a port access failure returns an empty
		 * string instead of an error text.
		 */
		private String Get_Iso15765_Answer_New(){
			
			String message_a_traiter="" , Msg_No15765="";
			
			try{
				message_a_traiter = mon_port_DTC.Get_Buffer();
			}catch (Exception e){
				e.printStackTrace();
				WriteLogFileDTC(false,"Pb Acces au Port");
				return "";
			}
			WriteLogFileDTC(true,"ISO 15765-Reponse brute buffer :"+message_a_traiter);
			String[] msg_iso15765 = message_a_traiter.split("\r");
			//Nettoyage des lignes et suppression des lignes vides
			String[] msg_iso15765_form = nettoyage_string(msg_iso15765);
			
			for(int i =0;i<msg_iso15765_form.length;i++)
				WriteLogFileDTC(true,"Ligne #"+String.valueOf(i)+": "+msg_iso15765_form[i] );
			
			if (msg_iso15765_form.length ==0)
				return "Erreur ISO15765: pas de reponse";
			
			switch (mon_port_DTC.InterfaceType) {
			
			case MPM_COM_Bluetooth:
				//Reponse brute renvoyee telle quelle
				Msg_No15765 = message_a_traiter;
				break;
				
			default:
				//Traitement ISO15765
				String Msg_No15765_temp = "";
				String Msg_Formated = "";
				
				//La premiere ligne (3 caracteres) donne la longueur totale du message
				if(!(msg_iso15765_form[0].length() == 3)){
					return msg_iso15765_form[0];
				}

				//réponse uniquement composé d'un message ISO 15765	
				int Response_Lenght ;
				try{
					Response_Lenght = MainActivity.Convert_hexa_to_dec(msg_iso15765_form[0].substring(1));
				}catch (Exception e){
					e.printStackTrace();			
					return "Erreur ISO15765: debut de sequence message segmente non valide";
				}
				
				int frames_number = ((Response_Lenght -6)/7);//Calcul du nombre de messages entiers
				frames_number = frames_number +1+(((Response_Lenght -6) - frames_number * 7 ) >0?1:0);//Rajout du nombre de message incomplet

				if (msg_iso15765_form.length < frames_number+1){
					return "Erreur ISO15765: nombre de lignes segmentees inferieur e celui attendu";
				}

				for(int i=0;i<frames_number;i++)
				{
					//on verifie que la reponse contient les donees comme prévue
					try{
						Msg_No15765_temp = msg_iso15765_form[i+1];
						if( Msg_No15765_temp.substring(0, 2).equals(String.valueOf(i)+":") ){
							Msg_Formated += Msg_No15765_temp.substring(2).trim()+" ";	
						}
						else{
							return "Erreur ISO15765: message ISO 15765 segmente non conforme";
							}	
						}catch (Exception e){
							e.printStackTrace();
							return "Erreur ISO15765: impossible de reassambler le message";
						}			
					}
		
				
				try{
					String[] Message_Formated_a_String=Msg_Formated.trim().split(" ");
					for(int i=0;i<Response_Lenght;i++){
						Msg_No15765 += Message_Formated_a_String[i]+" ";
					}
					Msg_No15765=Msg_No15765.trim();
				} catch(Exception e){
					e.printStackTrace();
					Msg_No15765="Erreur ISO15765: nettoyage final du message";
					break;
				}
					
					//Fin traitement ISO 15765	
					}
				return Msg_No15765;
				
				}
		
			
				/**
				 * Checks a reply to 01 01 and extracts its status byte. After cleanup the reply
				 * must have at least 17 characters and begin with "41 01", and the status byte is
				 * at characters 6 and 7. Example: "41 01 83 07 65 04" gives 0x83, so bit 7 is set
				 * and Lampe_on is true, and 0x83 & 0x7F = 3 codes. Any failed check clears nb_DTC
				 * and Lampe_on and returns false.
				 */
				private Boolean decode_PID01_new(String message_a_decoder){
					Boolean resultat_du_decode = false;
					message_a_decoder = message_a_decoder.replace("\r", " ");	
					message_a_decoder = message_a_decoder.replace(">", " ");
					message_a_decoder = message_a_decoder.trim();
					
					message_filtre=message_a_decoder;
			
					if(message_a_decoder.isEmpty()){
						nb_DTC=0;
						Lampe_on=false;
						resultat_du_decode = false;
					}
					else if(message_a_decoder.length()<17){
						//Reponse incomplete : il manque des octets
						nb_DTC=0;
						Lampe_on=false;
						resultat_du_decode = false;
					}
					else if(!message_a_decoder.substring(0,5).equals("41 01")){
						nb_DTC=0;
						Lampe_on=false;
						resultat_du_decode = false;
					}
					else	{
						int donnee= MainActivity.Convert_hexa_to_dec(message_a_decoder.substring(6,8));
						// (donnee & 0xF0) >> 7 keeps only bit 7 of the byte, which is the MIL
						// flag.
						if( ((donnee & 0xf0)>>7) == 1)
							Lampe_on=true;
						else
							Lampe_on=false;
						nb_DTC=donnee & 0x7F;
						
						resultat_du_decode = true;
					}
					
					return resultat_du_decode;
				}
			
				/**
				 * Builds a code name from two bytes. The top two bits of the first byte pick P, C,
				 * B or U for values 0 to 3. Its low six bits and the second byte follow as
				 * two-digit lower-case hex. Example: 0x01, 0x33 gives "P0133", and 0xC1, 0x00
				 * gives "U0100".
				 */
				private String mise_en_forme_DTC_new(int premier_byte, int deuxieme_byte){
					//----------------
					//Reconstitution
					//----------------
					String Defaut="";
					int type = (premier_byte & 0xc0)>>6;
					
					switch (type){//="11000000"
						case 0:
						Defaut+= "P";
						break;
				
						case 1:
						Defaut+= "C";
						break;
				
						case 2:
						Defaut+= "B";
						break;
					
						case 3:
						Defaut+= "U";
						break;
					}
				
					String suite = Integer.toHexString(premier_byte & 0x3f);
					if(suite.length()==1)
					suite = "0"+suite;
					Defaut+= suite;
					suite = Integer.toHexString(deuxieme_byte);
					if(suite.length()==1)
						suite = "0"+suite;
					Defaut+= suite;
					
					if(Defaut == "P0000")
						Defaut="Pas de defaut";
					
					return Defaut;
				}
		
				/**
				 * Decodes a mode 03 reply into DTC_list, nb_def and read_is_confirmed, and returns
				 * whether the reply could be read; each error path leaves one "Erreur de lecture"
				 * entry and returns false. Example: "43 01 33 00 00 00 00" has six tokens after
				 * "43", so it is read as three pairs; the zero pairs are skipped, giving [P0133]
				 * and nb_def = 1. In "43 02 01 33 02 20", 02 is the announced count; P0133 and
				 * P0220 follow, and the read is confirmed because 2 equals 2.
				 */
				private Boolean multi_decode_DTC_new(String message_a_decoder){
						
					//1=> tronque la chaine de caractere pour en faire un tableau d'octet hexa (en String)
					//2=> Convertit les valeurs Hexa en Decimal
					//Apres "43" :
					// - nombre pair d'octets   => uniquement des paires d'octets (un DTC par paire)
					// - nombre impair d'octets => le premier octet est le nombre de DTC annonce, suivi des paires
					
					boolean nb_octets_pair;
					// All three outputs are reset first, so a failed attempt never keeps codes
					// from an earlier attempt.
					read_is_confirmed = false;
					nb_def=0;
					DTC_list=new ArrayList<String>();
					
					message_a_decoder = message_a_decoder.replace("\r", " ");
					message_a_decoder = message_a_decoder.replace(">", " ");
					message_a_decoder = message_a_decoder.trim();
					
					message_filtre=message_a_decoder;
			
					if(message_a_decoder.isEmpty()){
						read_is_confirmed = false;
						nb_def=0;//il n'arrive pas à lire, message vide
						DTC_list.add("Erreur de lecture");
						return false;
					}
					else if((message_a_decoder.length()<5)){
						//Reponse incomplete
						read_is_confirmed = false;
						nb_def=0;
						DTC_list.add("Erreur de lecture");
						return false;
					}
					else if(!message_a_decoder.substring(0,2).equals("43"))	{
						read_is_confirmed = false;
						nb_def=0;
						DTC_list.add("Erreur de lecture");
						return false;
					}
					else{//tout est bon au depart

						String[] String_hexa;
						int[] tableau_hexa_decimal;

						
						try	{		
							// The "43" prefix is dropped and the rest is split on single spaces;
							// if any token fails conversion, the whole reply goes to the error
							// path.
							message_a_decoder=message_a_decoder.substring(2);
							message_a_decoder=message_a_decoder.trim();
							message_filtre=message_a_decoder;
							
							String_hexa 		 = message_a_decoder.split(" ");
							tableau_hexa_decimal = new int[String_hexa.length];
							
							
							for (int chaine=0;chaine<String_hexa.length;chaine++){
									tableau_hexa_decimal[chaine]=MainActivity.Convert_hexa_to_dec(String_hexa[chaine]);
									
							}
							
												
						}catch (Exception e){
							read_is_confirmed = false;
							nb_def=0;
							DTC_list.add("Erreur de lecture");
							return false;
						}

						// IEEEremainder of a count by 2 is 0 for even counts and +1 or -1 for odd
						// ones, so this tests for an even count.
						nb_octets_pair = Math.IEEEremainder(String_hexa.length, 2) == 0;
						
						if(nb_octets_pair){
							if(String_hexa.length<2)
							{
								read_is_confirmed = false;
								nb_def=0;
								DTC_list.add("Erreur de lecture");
								return false;
							}
							
							// An all-zero pair is padding, not a code; a reply holding only zero
							// pairs leaves DTC_list empty, and the handler then shows "Pas de
							// defaut".
							for (int chaine=0;chaine<String_hexa.length;chaine+=2){
								
								if(tableau_hexa_decimal[chaine] !=0 || tableau_hexa_decimal[chaine+1] !=0)
									DTC_list.add(mise_en_forme_DTC_new(tableau_hexa_decimal[chaine],tableau_hexa_decimal[chaine+1]));
							}
							read_is_confirmed = true;
							nb_def=DTC_list.size();
							return true;

						}
						else{
							// With a single token, "00" means no codes and a confirmed read; any
							// other single value is treated as a read error.
							if(String_hexa.length<3){
								if (tableau_hexa_decimal[0] == 0){
									read_is_confirmed = true;
									nb_def=0;
									DTC_list.add("Pas de defaut");
									return true;
								}
								else{
									read_is_confirmed = false;
									nb_def=0;
									DTC_list.add("Erreur de lecture");
									return false;
								}

						}

							//Le premier octet est le nombre de DTC annonce
							for (int chaine=1;chaine<String_hexa.length;chaine+=2){
								
								if(tableau_hexa_decimal[chaine] !=0 || tableau_hexa_decimal[chaine+1] !=0)
									DTC_list.add(mise_en_forme_DTC_new(tableau_hexa_decimal[chaine],tableau_hexa_decimal[chaine+1]));
							}
								
							// A mismatch between the announced first byte and the decoded count
							// still returns true; only read_is_confirmed records it.
							if (DTC_list.size()==tableau_hexa_decimal[0]){
								read_is_confirmed = true;
								nb_def=DTC_list.size();
							}
							else
							{
								read_is_confirmed = false;
								nb_def=DTC_list.size();
							}

							return true;
						}

					}			
				}

				/**
				 * Shows a long toast; it touches the UI and so must be called on the main thread.
				 */
				public void popUp(String message){
					//Popup a afficher
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				
				/**
				 * XORs each character with the fixed 16-bit mask 0xAAAA. Running the output
				 * through Encrypt again restores the text, because XOR with the same mask cancels
				 * out.
				 */
				public String Encrypt(String text)
				{
					String buffer="";
					for(int i=0;i<text.length();i++){
					int cle=0xAAAA;
					char texte=text.charAt(i);
					texte^=cle;
					buffer+=texte;
					}
					return buffer;
				}
				
				
				/**
				 * Echoes the line to logcat, then opens the log file in append mode, writes one
				 * line and closes it, on every call. Lines logged with encrypt true are written
				 * masked by Encrypt and prefixed with '#'. I/O errors are only printed. Called
				 * from both the main thread and the worker thread.
				 */
				public void WriteLogFileDTC(Boolean encrypt , String sLog){
					
					Log.d("WriteLogFile", sLog);
					
					try {
						//BufferedWriter for performance, true to set append to file flag
						BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
			        	if(encrypt==false)
			        	{
							buf.append(sLog);
							buf.newLine();
							buf.close();
			        	}
						else 
						{
							buf.append("#"+Encrypt(sLog));
							buf.newLine();
							buf.close();
							}
					} catch (IOException e) {
						e.printStackTrace();
					}										   
				}
				/**
				 * Remainder test on 2; a negative odd value gives -1, not 0, so it also counts as
				 * odd.
				 */
				public boolean IsOdd( int value )
				{
				  return ((value % 2) == 0) ? false : true;
				}
}
