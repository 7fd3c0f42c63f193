/*
 * Reads pending (mode 07, unconfirmed) trouble codes from a vehicle through a Bluetooth OBD
 * adapter, shows them in a spinner with their descriptions from the local database, and can clear
 * codes with mode 04. Every time the screen resumes, onResume opens the port and ReleveDTC starts
 * a worker thread running DoTheJob. DoTheJob first reads PID 01 (warning lamp state and reported
 * code count), then sends mode 07 and decodes the reply. The worker shares nb_DTC, Lampe_on,
 * nb_def and DTC_list with the main thread, and only posts "DTC:Etape1" and "DTC:Etape2" messages
 * to the handler, which is the code that updates the views. Every step is appended to a log file,
 * and lines carrying adapter traffic are XOR-encoded.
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
 * Registered as the spinner's selection listener, so choosing a code in the spinner runs the
 * database lookup for that code.
 */
public class DTC_Unconfirmed3 extends Activity implements AdapterView.OnItemSelectedListener {
	/**
	 * Port wrapper configured from the intent extras in onCreate. onDestroy disconnects it and
	 * sets it to null, and a worker thread still reading afterwards then fails with a
	 * NullPointerException, which ReleveDTC absorbs.
	 */
	private BluetoothManager mon_port_DTC;


	/**
	 * Last cleaned reply text. Both decoders overwrite it, and it is only written to the log.
	 */
	String message_filtre;
	/**
	 * Code count reported by PID 01, taken from the low seven bits, so 0 to 127. The handler
	 * compares it with nb_def to detect an inconsistent read.
	 */
	int nb_DTC;

	/**
	 * Filled in onCreate from the "Constructeur" extra and from the table name found for it in the
	 * database.
	 */
	private String LocalConstructeur = "";
	private String Localdtc_table    = "";
	
	final Context context = this;
	/**
	 * Shown by ReleveDTC while the worker thread runs. onDestroy dismisses it so the window is not
	 * left attached.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Worker thread for the current read. onResume checks it so that a resume during a read does
	 * not start a second read on the same port.
	 */
	private Thread releve;
	private AlertDialog    alertDialog;
	
	/**
	 * Append-only log under the external storage directory, opened again for each line by
	 * WriteLogFileDTCUnconfirmed.
	 */
	private File logFile;
	
	TextView monStatusLabel;
	TextView monTitre;
	Button btExit;
	EditText  edit_editText_dtc_nb;

	Spinner spinner;
	ArrayAdapter<CharSequence> adapter;
	List<String> DTC_list;

	/**
	 * Number of codes actually decoded from the mode 07 reply. This is the size of DTC_list after
	 * a successful decode, and 0 on any rejected reply.
	 */
	private int nb_def=0;

	/**
	 * Warning lamp (MIL) state from bit 7 of the PID 01 status byte. Every rejected PID 01 reply
	 * resets it to false.
	 */
	private Boolean Lampe_on=false;
	/**
	 * Results of the last PID 01 and mode 07 decodes. They are the exit conditions of the two
	 * retry loops in DoTheJob.
	 */
	Boolean resultat41;
	Boolean resultat47;
	Boolean      read_is_confirmed;

	/**
	 * Index in the current adapter of the code whose description is displayed. It is set by
	 * onItemSelected and is not reset when the adapter is replaced.
	 */
	int         DTC_position=0;
	EditText    editText_dtc_design;	
	EditText    editText_dtc_cause;
	TextView    textviewTitle;

	CheckBox    checkBox_dtc_mil;
	CheckBox    checkBox_dtc_readOK;
	Button      btRAZ;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dtc_layout);
		
		
		// The log file is created with its parent directory on first use. A creation failure is
		// only printed, and each later write then fails inside its own try block.
		File sdCard = Environment.getExternalStorageDirectory();
		this.logFile = new File(sdCard+"/ObdDiagScan/", "logMain.txt");
		
		if (!this.logFile.exists()) {
			this.logFile.getParentFile().mkdirs();
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		
				
		WriteLogFileDTCUnconfirmed(false, "----------------------------------------");
		WriteLogFileDTCUnconfirmed(false, "Entrée dans le module DTC Non Confirmés ");
		WriteLogFileDTCUnconfirmed(false, "----------------------------------------");
		WriteLogFileDTCUnconfirmed(false, "Récupération des données du port:");
		// All connection settings come from the launching intent under fixed keys. They are copied
		// both into the port wrapper and into the log.
		Bundle b = getIntent().getExtras();
		mon_port_DTC=new BluetoothManager();
		
		String PortName = b.getString("PortName");
		WriteLogFileDTCUnconfirmed(false, "Nom du port:"+PortName );
		mon_port_DTC.selected_device=PortName;

		Boolean MultipleReponse = b.getBoolean("MultipleReponse");	
		WriteLogFileDTCUnconfirmed(false, "Multiple reponse:"+MultipleReponse );
		mon_port_DTC.MultipleReponse=MultipleReponse;
		
		int nb_ECU_OBD =b.getInt("nb_ECU_OBD");	
		WriteLogFileDTCUnconfirmed(false, "nb ECU Obd:"+String.valueOf(nb_ECU_OBD) );
		mon_port_DTC.nb_ECU_OBD=nb_ECU_OBD;
		
		int ProtocolID=b.getInt("ProtocolID");
		WriteLogFileDTCUnconfirmed(false, "ProtocolID:"+String.valueOf(ProtocolID) );
		// The integer id is mapped back to an ELM_PROTOCOL constant, whose ordinal ConfigObdLink
		// later sends with "at sp".
		mon_port_DTC.selected_protocol=ELM_PROTOCOL.fromInteger(ProtocolID);
		
		String ID_Active_ECU=b.getString("ID_Active_ECU");
		WriteLogFileDTCUnconfirmed(false, "ID_Active_ECU:"+ID_Active_ECU );
		mon_port_DTC.ID_Active_ECU=ID_Active_ECU;
		
		String ID_Active_Tester=b.getString("ID_Active_Tester");
		WriteLogFileDTCUnconfirmed(false, "ID_Active_Tester:"+ID_Active_Tester );
		mon_port_DTC.ID_Active_Tester=ID_Active_Tester;
		
		String Constructeur=b.getString("Constructeur");
		WriteLogFileDTCUnconfirmed(false, "Constructeur:"+Constructeur );
		LocalConstructeur=Constructeur;
		
		// This lookup runs before the views are bound. If the database cannot be opened,
		// search_dtc_table_name_into_database binds the description fields itself before writing
		// its error text into them.
		String dtc_table=search_dtc_table_name_into_database(Constructeur);		
		WriteLogFileDTCUnconfirmed(false, "dtc_table:"+dtc_table );
		Localdtc_table=dtc_table;
		
  	    String InterfaceType=b.getString("InterfaceType");
  	    WriteLogFileDTCUnconfirmed(false, "InterfaceType:"+InterfaceType );
		// Interface.valueOf needs the extra to match a constant name exactly, otherwise the enum
		// lookup throws and onCreate fails.
		mon_port_DTC.InterfaceType=Interface.valueOf(InterfaceType);
	
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		monTitre = (TextView) findViewById(R.id.textView_DTC_Title);
		monTitre.setText(R.string.button_DTC_Unconfirmed);

		monStatusLabel = (TextView) findViewById(R.id.textView_StatusLabel);

		// Leaving logs the exit and finishes the activity, and onDestroy then releases the port.
		btExit = (Button) findViewById(R.id.button_dtc_exit);
		btExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				WriteLogFileDTCUnconfirmed(false, "------------------------------------");
				WriteLogFileDTCUnconfirmed(false, " Sortie du module DTC Non confirmés ");
				WriteLogFileDTCUnconfirmed(false, "------------------------------------");
				finish();
			}
		});

		// The clear button goes through two confirmation dialogs before RAZ_Unconfirmed_Step3
		// sends mode 04.
		btRAZ = (Button) findViewById(R.id.button_dtc_RAZ);
		btRAZ.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
                button_RAZ_Unconfirmed_Click();
			}
		});

		edit_editText_dtc_nb = (EditText) findViewById(R.id.editText_dtc_nb);
		editText_dtc_design  = (EditText) findViewById(R.id.editText_dtc_design);
		editText_dtc_cause   = (EditText) findViewById(R.id.editText_dtc_cause);

		checkBox_dtc_mil    = (CheckBox)findViewById(R.id.checkBox_dtc_mil);
		checkBox_dtc_readOK = (CheckBox)findViewById(R.id.checkBox_dtc_readOK);

		// Until the first "DTC:Etape2" message the spinner has no adapter, so no selection
		// callback arrives before a read finishes.
		spinner = (Spinner)findViewById(R.id.spinner_dtc);
		spinner.setOnItemSelectedListener(this);

		// Starts empty. multi_decode_DTC_new replaces it with a new list on every decode attempt.
		DTC_list = new ArrayList<String>();
		
		
	}

	/**
	 * Runs on every return to the screen, so each resume reconnects and reads the codes again.
	 */
	public void onResume() {
		super.onResume();
		// A read still running keeps the port: no second one
		if (releve != null && releve.isAlive()) return;
		
		WriteLogFileDTCUnconfirmed(false, "On resume");
		// OpenPort blocks the main thread for up to five connection attempts, with a one-second
		// pause after each failure.
		OpenPort();
			
		if (mon_port_DTC.is_connected) {
			// ReleveDTC returns once the thread has started, so the next log line marks the start
			// of the read, not its end.
			ReleveDTC();
			WriteLogFileDTCUnconfirmed(false, "Releve DTC OK");
		}
		else {
			// This alert is reached only when all five connection attempts failed, and then no
			// read is started.
			Show_Alert("Connexion Bluetooth perdue !");
		}

	}

	/**
	 * Dismisses the progress dialog, sends "at h0" to turn adapter headers off, then disconnects.
	 * Any exception is logged and teardown continues.
	 */
	public void onDestroy()
	{
		if (progressDialog != null) progressDialog.dismiss();
		try
		{
		  WriteLogFileDTCUnconfirmed(true, "at h0");
		  // This runs on the main thread and waits for the adapter's reply before the port is
		  // closed.
		  mon_port_DTC.WriteMessage("at h0");
		  String Reponse= mon_port_DTC.ReadAndFilter().message;
		  WriteLogFileDTCUnconfirmed(true, "Reponse:"+Reponse);	
		}
		catch (Exception e1){
			e1.printStackTrace();
			WriteLogFileDTCUnconfirmed(true, "Erreur at h0"); 
		}
		
		
		super.onDestroy();

		if (mon_port_DTC != null){
			try{
				mon_port_DTC.Disconnect();
				WriteLogFileDTCUnconfirmed(false, "Fermeture du port Bluetooth OK");
			}
			catch (Exception e){
				e.printStackTrace();
				WriteLogFileDTCUnconfirmed(false, "Erreur lors de la fermeture du port Bluetooth");
			}
		}
		// Nulling the field makes any worker thread still reading fail. ReleveDTC ignores that
		// failure once the activity reports itself destroyed.
		mon_port_DTC =null;
	}

	/**
	 * pos indexes the adapter built in the handler or in RAZ_Unconfirmed_Step3.
	 * affiche_description reads the code at that index.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {


		DTC_position=pos;
		affiche_description();
	}

	/**
	 * Both description fields show a placeholder when the spinner reports no selection.
	 */
	public void onNothingSelected(AdapterView<?> parent) {
		editText_dtc_design.setText("Pas de valeur sélectionnée");
		editText_dtc_cause.setText("Pas de valeur sélectionnée");
	}

	/**
	 * Runs on the worker thread only, so it never touches views and reports progress through
	 * Send_Message. Phase one retries PID 01 up to 3 times. CAN 11-bit protocols are then
	 * reconfigured, and phase two retries mode 07 up to 5 times. "DTC:Etape2" is always posted at
	 * the end, even after five failures.
	 */
	public void DoTheJob()
	{
		String Reponse="";


		try {
			// Discards bytes left in the port so that the first read returns only the answer to
			// "01 01".
			mon_port_DTC.Reset_Buffer();
			WriteLogFileDTCUnconfirmed(true,"Reset Port OK");	
		} catch (Exception e1){
			e1.printStackTrace();
			WriteLogFileDTCUnconfirmed(true,"Erreur reset port");	}

		// Each failed PID 01 decode counts one attempt, up to 3. If all fail, "DTC:Etape1" is
		// never posted and the decoder leaves nb_DTC at 0 and Lampe_on at false.
		int compteur01=0;
		do
		{
		  try
		  {
		    if (mon_port_DTC.WriteMessage("01 01")){
		    	WriteLogFileDTCUnconfirmed(true, "01 01 Envoye");}
			else{
				WriteLogFileDTCUnconfirmed(true, "Erreur envoi 01 00 ");}
		   }
		   catch (Exception e1){
			e1.printStackTrace();
			WriteLogFileDTCUnconfirmed(true, "Erreur envoi 01 00 :");}

		  // The reply is read even when the write reported failure. An empty reply then fails the
		  // decode and uses up one attempt.
		  Reponse= mon_port_DTC.ReadAndFilter().message;		
          

		  resultat41=decode_PID01_new(Reponse);

		  if (resultat41)
		  {
			   WriteLogFileDTCUnconfirmed(true, "Reponse valide:"+message_filtre);
			   WriteLogFileDTCUnconfirmed(true, "      =>Nombre de code defaut ="+String.valueOf(nb_DTC));
			   WriteLogFileDTCUnconfirmed(true, "      =>Temoin defaut allume  ="+Lampe_on);
			   Send_Message("DTC:Etape1");
		   }
		  else
		    {
			  compteur01++;
			}	
		}
		while ((compteur01<3)&(resultat41==false));


		// Only the two 11-bit CAN protocols get the header and flow-control setup. That setup is
		// what ReadIso15765Msg relies on when it reassembles segmented answers.
		if ((mon_port_DTC.selected_protocol==ELM_PROTOCOL.CAN_11bit_500)|(mon_port_DTC.selected_protocol==ELM_PROTOCOL.CAN_11bit_250)) {ConfigObdLink();}
		
		// Up to 5 mode 07 requests. A reply whose decoded count differs from the announced count
		// still decodes as true and ends the loop, with read_is_confirmed false.
		int compteur07=0;
		do
		{
		   try
		   {
		     if (mon_port_DTC.WriteMessage("07"))
		     {
		    	WriteLogFileDTCUnconfirmed(true, "07 Envoye");			   
		     }
		     else
		     {
		    	  WriteLogFileDTCUnconfirmed(true, "Erreur envoi 07 :");	
		     }
		   }
		   catch (Exception e1)
		   {
			 e1.printStackTrace();
			 WriteLogFileDTCUnconfirmed(true, "Erreur envoi 03 :Impossible d'acceder au port");		    		  
		   }


		   try
		   {
		     // Each attempt waits 330 ms and then another 1000 ms before reading, so the
		     // multi-line answer has time to arrive.
		     Thread.sleep(330);
		   }
		   catch (InterruptedException e) {
			e.printStackTrace();
			}

		   // The two 11-bit CAN protocols take the segmented ISO 15765 reassembly path. All
		   // other protocols use a single filtered read.
		   if ((mon_port_DTC.selected_protocol==ELM_PROTOCOL.CAN_11bit_500)|(mon_port_DTC.selected_protocol==ELM_PROTOCOL.CAN_11bit_250))
		   {
			   try {
				   Thread.sleep(1000);
			   } catch (InterruptedException e) {
				   e.printStackTrace();
			   }
			   // Unlike ReadAndFilter, this reads the whole raw buffer and rebuilds one line of
			   // hex bytes. Its error texts do not start with "47", so the decoder rejects them
			   // and the loop retries.
			   Reponse=ReadIso15765Msg();
			   WriteLogFileDTCUnconfirmed(true, "Reponse ISO 15765 obtenue:"+Reponse);
		   }
		   else
		   {
		      try
		      {
		        Thread.sleep(1000);
		      }
		      catch (InterruptedException e) {
			      e.printStackTrace();
			   }
		  
		      Reponse= mon_port_DTC.ReadAndFilter().message;
		      WriteLogFileDTCUnconfirmed(true, "Reponse obtenue:"+Reponse);
		   }
 
		   // Fills DTC_list, nb_def and read_is_confirmed, which the handler reads after
		   // "DTC:Etape2".
		   resultat47=multi_decode_DTC_new(Reponse);

		   if (resultat47)
		   {
			  WriteLogFileDTCUnconfirmed(true, "Reponse valide:"+message_filtre);
			  WriteLogFileDTCUnconfirmed(true, "     =>Lecture confirmee:"+read_is_confirmed);
			  WriteLogFileDTCUnconfirmed(true, "     =>nb_DTC           :"+String.valueOf(nb_def));
		   }
		   else
			{
			  compteur07++;
			  WriteLogFileDTCUnconfirmed(true, "Reponse non valide:"+message_filtre);
			  WriteLogFileDTCUnconfirmed(true, "     =>Lecture confirmee:"+read_is_confirmed);
			  WriteLogFileDTCUnconfirmed(true, "     =>nb_DTC           :"+String.valueOf(nb_def));
			}	
		}
		while ((compteur07<5)&(resultat47==false));
		

		// If every attempt failed, DTC_list holds "Erreur de lecture" and nb_def is 0, and the
		// handler shows a read-error description.
		Send_Message("DTC:Etape2");


	}
	
	/**
	 * Sends the adapter setup for segmented CAN answers, in this order: warm start "AT WS", echo
	 * off "AT E0", protocol close "AT PC", then the interface-specific block. Each reply is read
	 * right after its command, so the next command starts on an empty line.
	 */
	private void ConfigObdLink()
	{
		 
		    boolean is_ok=false;
		    is_ok=mon_port_DTC.WriteMessage("AT WS");		
		    if (is_ok)
		    	WriteLogFileDTCUnconfirmed(true, "AT WS Envoye");
		    else 
		    	WriteLogFileDTCUnconfirmed(true, "Erreur envoi AT WS:"); 
		    
		    // Collects the warm-start answers, which can span several messages, using the long
		    // wait. Each one is logged with its timestamp.
		    ELM_MSG[] liste_msg = mon_port_DTC.ReadMsgs(mon_port_DTC.delai_attente_long,2,false);   				  
		    WriteLogFileDTCUnconfirmed(true, "Nb de Reponses obtenues:"+String.valueOf(liste_msg.length));	
		    for (int i=0;i<liste_msg.length;i++)
            {
		    	 WriteLogFileDTCUnconfirmed(true, "Reponse #"+String.valueOf(i)+" ["+String.valueOf(liste_msg[i].TimeStamp+"]=>"+liste_msg[i].message)); 
            }
		    
		    is_ok=mon_port_DTC.WriteMessage("AT E0");
		    if (is_ok) 
		    	WriteLogFileDTCUnconfirmed(true, "AT E0 Envoye");
		    else 
		    	WriteLogFileDTCUnconfirmed(true, "Erreur envoi AT E0"); 
		    
		    liste_msg = mon_port_DTC.ReadMsgs(mon_port_DTC.delai_attente_long,2,false);   				  
		    WriteLogFileDTCUnconfirmed(true, "Nb de Reponses obtenues:"+String.valueOf(liste_msg.length));	
		    for (int i=0;i<liste_msg.length;i++)
            {
		    	WriteLogFileDTCUnconfirmed(true, "Reponse #"+String.valueOf(i)+" ["+String.valueOf(liste_msg[i].TimeStamp+"]=>"+liste_msg[i].message));         
            }		    
		    
		    try
		    {
		      is_ok=mon_port_DTC.WriteMessage("AT PC");
		      if (is_ok) 
			    	WriteLogFileDTCUnconfirmed(true, "AT PC Envoye");
			  else 
			    	WriteLogFileDTCUnconfirmed(true, "Erreur envoi AT PC "); 
		    } catch (Exception e1) {
			    e1.printStackTrace();
			    WriteLogFileDTCUnconfirmed(true, "Erreur envoi AT PC :"); 
		    }

            // Reads and logs the answer to "AT PC" before the protocol is set again below.
            String Reponse= mon_port_DTC.ReadAndFilter().message;
          
		    WriteLogFileDTCUnconfirmed(true, "Reponse:"+Reponse);	
		    
		    // Each branch sets the selected protocol, displays it, sets the receive address and the request
		    // and flow-control headers from the ECU and tester IDs, then turns flow control on in
		    // mode 0. All three branches send the same sequence, except that MPM_COM adds ath1.
		    switch(mon_port_DTC.InterfaceType)
	     	 {
               case STN_Bluetooth_16bits: {
                    try
   		            { 
   			            // The enum ordinal is sent as the adapter protocol number, so reordering
   			            // the ELM_PROTOCOL constants changes the protocol selected here.
   			            WriteLogFileDTCUnconfirmed(true, "at sp " + mon_port_DTC.selected_protocol.ordinal());
   			            mon_port_DTC.WriteMessage("at sp " + mon_port_DTC.selected_protocol.ordinal());
   			            Reponse= mon_port_DTC.ReadAndFilter().message;			
   			            WriteLogFileDTCUnconfirmed(true, "Reponse:"+Reponse);	
   	                  }
   	                  catch (Exception e1){
  	      			    e1.printStackTrace();
  	      			    WriteLogFileDTCUnconfirmed(true, "Erreur at sp " + mon_port_DTC.selected_protocol.ordinal()); 
   	                  }
                    
                    try
   		            {
   			           WriteLogFileDTCUnconfirmed(true, "at dp");
   			           mon_port_DTC.WriteMessage("at dp");
   			           Reponse= mon_port_DTC.ReadAndFilter().message;			
   			           WriteLogFileDTCUnconfirmed(true, "Reponse:"+Reponse);	
   	                }
   	                catch (Exception e1){
     			      e1.printStackTrace();
     			      WriteLogFileDTCUnconfirmed(true, "Erreur at dp");	
   	                }

                  try
   		          {	    			   
   			        // The receive address is set to the ECU id, so only that ECU's frames are
   			        // kept.
   			        WriteLogFileDTCUnconfirmed(true, "atcra"+mon_port_DTC.ID_Active_ECU);
   			        mon_port_DTC.WriteMessage("atcra"+mon_port_DTC.ID_Active_ECU);	;		
   			        Reponse= mon_port_DTC.ReadAndFilter().message;			
   			        WriteLogFileDTCUnconfirmed(true, "Reponse:"+Reponse);	
   	              }
   	              catch (Exception e1){
     			    e1.printStackTrace();
     			    WriteLogFileDTCUnconfirmed(true, "Erreur atcra"+mon_port_DTC.ID_Active_ECU);
  	              }
                  try
   		          {	    			   
   			        // Requests go out with the tester id as header. The next command reuses that
   			        // id for flow-control frames.
   			        WriteLogFileDTCUnconfirmed(true, "atsh"+mon_port_DTC.ID_Active_Tester);
   			        mon_port_DTC.WriteMessage("atsh"+mon_port_DTC.ID_Active_Tester);		
   			        Reponse= mon_port_DTC.ReadAndFilter().message;			
   			        WriteLogFileDTCUnconfirmed(true, "Reponse:"+Reponse);	
   	              }
   	              catch (Exception e1){	 
    			   e1.printStackTrace();
    			   WriteLogFileDTCUnconfirmed(true, "Erreur atsh"+mon_port_DTC.ID_Active_Tester);
   	              }

                  try
    		      {
    			    WriteLogFileDTCUnconfirmed(true, "atfcsh"+mon_port_DTC.ID_Active_Tester);
    			    mon_port_DTC.WriteMessage("atfcsh"+mon_port_DTC.ID_Active_Tester);	
    			    Reponse= mon_port_DTC.ReadAndFilter().message;			
    			    WriteLogFileDTCUnconfirmed(true, "Reponse:"+Reponse);	
    	          }
                  catch (Exception e1){
     			      e1.printStackTrace();
     			      WriteLogFileDTCUnconfirmed(true, "Erreur atfcsh"+mon_port_DTC.ID_Active_Tester);
  	              }
                  
                  try
    		      {
    			    // Enables CAN flow control, so the adapter answers a first frame and the ECU
    			    // sends the remaining consecutive frames.
    			    WriteLogFileDTCUnconfirmed(true, "atcfc1");
    			    mon_port_DTC.WriteMessage("atcfc1");
    			    Reponse= mon_port_DTC.ReadAndFilter().message;			
    			    WriteLogFileDTCUnconfirmed(true, "Reponse:"+Reponse);	
    	          }
                  catch (Exception e1){
     			      e1.printStackTrace();
     			      WriteLogFileDTCUnconfirmed(true, "Erreur atcfc1");
  	              }
                  
                  
                  try
    		      {
    			    WriteLogFileDTCUnconfirmed(true, "atfcsm0");
    			    mon_port_DTC.WriteMessage("atfcsm0");
    			    Reponse= mon_port_DTC.ReadAndFilter().message;			
    			    WriteLogFileDTCUnconfirmed(true, "Reponse:"+Reponse);	
    	          }
                  catch (Exception e1){
     			      e1.printStackTrace();
     			      WriteLogFileDTCUnconfirmed(true, "Erreur atfcsm0");
    	          }
               
                break;
         	 }
    	     case MPM_COM_Bluetooth: {

                    try
   		            { 
   			            WriteLogFileDTCUnconfirmed(true, "at sp " + mon_port_DTC.selected_protocol.ordinal());
   			            mon_port_DTC.WriteMessage("at sp " + mon_port_DTC.selected_protocol.ordinal());
  
   			            Reponse= mon_port_DTC.ReadAndFilter().message;			
   			            WriteLogFileDTCUnconfirmed(true, "Reponse:"+Reponse);	
   	                  }
   	                  catch (Exception e1){
  	      			    e1.printStackTrace();
  	      			    WriteLogFileDTCUnconfirmed(true, "Erreur at sp " + mon_port_DTC.selected_protocol.ordinal()); 
   	                  }
                    
                    try
   		            {
   			           WriteLogFileDTCUnconfirmed(true, "at dp");
   			           mon_port_DTC.WriteMessage("at dp");
   			           Reponse= mon_port_DTC.ReadAndFilter().message;			
   			           WriteLogFileDTCUnconfirmed(true, "Reponse:"+Reponse);	
   	                }
   	                catch (Exception e1){
     			      e1.printStackTrace();
     			      WriteLogFileDTCUnconfirmed(true, "Erreur at dp");	
   	                }
   	              
                  try
   		          {	    			   
   			        WriteLogFileDTCUnconfirmed(true, "atcra"+mon_port_DTC.ID_Active_ECU);
   			        mon_port_DTC.WriteMessage("atcra"+mon_port_DTC.ID_Active_ECU);	;		
   			        Reponse= mon_port_DTC.ReadAndFilter().message;			
   			        WriteLogFileDTCUnconfirmed(true, "Reponse:"+Reponse);	
   	              }
   	              catch (Exception e1){
     			    e1.printStackTrace();
     			    WriteLogFileDTCUnconfirmed(true, "Erreur atcra"+mon_port_DTC.ID_Active_ECU);
  	              }
                  try
   		          {	    			   
   			        WriteLogFileDTCUnconfirmed(true, "atsh"+mon_port_DTC.ID_Active_Tester);
   			        mon_port_DTC.WriteMessage("atsh"+mon_port_DTC.ID_Active_Tester);		
   			        Reponse= mon_port_DTC.ReadAndFilter().message;			
   			        WriteLogFileDTCUnconfirmed(true, "Reponse:"+Reponse);	
   	              }
   	              catch (Exception e1){	 
    			   e1.printStackTrace();
    			   WriteLogFileDTCUnconfirmed(true, "Erreur atsh"+mon_port_DTC.ID_Active_Tester);
   	              }

                  try
    		      {
    			    WriteLogFileDTCUnconfirmed(true, "atfcsh"+mon_port_DTC.ID_Active_Tester);
    			    mon_port_DTC.WriteMessage("atfcsh"+mon_port_DTC.ID_Active_Tester);	
    			    Reponse= mon_port_DTC.ReadAndFilter().message;			
    			    WriteLogFileDTCUnconfirmed(true, "Reponse:"+Reponse);	
    	          }
                  catch (Exception e1){
     			      e1.printStackTrace();
     			      WriteLogFileDTCUnconfirmed(true, "Erreur atfcsh"+mon_port_DTC.ID_Active_Tester);
  	              }
                  
                  try
    		      {
    			    WriteLogFileDTCUnconfirmed(true, "atcfc1");
    			    mon_port_DTC.WriteMessage("atcfc1");
    			    Reponse= mon_port_DTC.ReadAndFilter().message;			
    			    WriteLogFileDTCUnconfirmed(true, "Reponse:"+Reponse);	
    	          }
                  catch (Exception e1){
     			      e1.printStackTrace();
     			      WriteLogFileDTCUnconfirmed(true, "Erreur atcfc1");
  	              }
                  
                  
                  try
    		      {
    			    WriteLogFileDTCUnconfirmed(true, "atfcsm0");
    			    mon_port_DTC.WriteMessage("atfcsm0");
    			    Reponse= mon_port_DTC.ReadAndFilter().message;			
    			    WriteLogFileDTCUnconfirmed(true, "Reponse:"+Reponse);	
    	          }
                  catch (Exception e1){
     			      e1.printStackTrace();
     			      WriteLogFileDTCUnconfirmed(true, "Erreur atfcsm0");
    	          }
               
                try
    		    {
    			  // Headers are turned on only for this interface, because the MPM_COM branch of
    			  // ReadIso15765Msg expects each line to start with a header of at least three
    			  // characters.
    			  WriteLogFileDTCUnconfirmed(true, "ath1");
    			  mon_port_DTC.WriteMessage("ath1");
    			  Reponse= mon_port_DTC.ReadAndFilter().message;			
    			  WriteLogFileDTCUnconfirmed(true, "Reponse:"+Reponse);	
    	        }
                catch (Exception e1){
     			  e1.printStackTrace();
     			  WriteLogFileDTCUnconfirmed(true, "ath1");
  	            }
               
			    break;
    	        
    	        }
    	     // Any other interface value gets the same sequence as the STN interface, without
    	     // "ath1".
    	     default: {
    	    	        
			            try
			            { 
				          WriteLogFileDTCUnconfirmed(true, "at sp " + mon_port_DTC.selected_protocol.ordinal());
					      mon_port_DTC.WriteMessage("at sp " + mon_port_DTC.selected_protocol.ordinal());
					      Reponse= mon_port_DTC.ReadAndFilter().message;			
					      WriteLogFileDTCUnconfirmed(true, "Reponse:"+Reponse);	
			            }
			            catch (Exception e1){
			               e1.printStackTrace();
			               WriteLogFileDTCUnconfirmed(true, "Erreur at sp " + mon_port_DTC.selected_protocol.ordinal()); 
		                }
	         
	                    try
			            {
				          WriteLogFileDTCUnconfirmed(true, "at dp");
				          mon_port_DTC.WriteMessage("at dp");
				          Reponse= mon_port_DTC.ReadAndFilter().message;			
				          WriteLogFileDTCUnconfirmed(true, "Reponse:"+Reponse);	
			            }
			            catch (Exception e1){
			    	      e1.printStackTrace();
			    	      WriteLogFileDTCUnconfirmed(true, "Erreur at dp");	
		                }

	                  try
			          {	    			   
				        WriteLogFileDTCUnconfirmed(true, "atcra"+mon_port_DTC.ID_Active_ECU);
			            mon_port_DTC.WriteMessage("atcra"+mon_port_DTC.ID_Active_ECU);	;		
			            Reponse= mon_port_DTC.ReadAndFilter().message;			
			            WriteLogFileDTCUnconfirmed(true, "Reponse:"+Reponse);	
		              }
		              catch (Exception e1){
			            e1.printStackTrace();
			            WriteLogFileDTCUnconfirmed(true, "Erreur atcra"+mon_port_DTC.ID_Active_ECU);
			          }
	                  try
			          {	    			   
				        WriteLogFileDTCUnconfirmed(true, "atsh"+mon_port_DTC.ID_Active_Tester);
			            mon_port_DTC.WriteMessage("atsh"+mon_port_DTC.ID_Active_Tester);		
			            Reponse= mon_port_DTC.ReadAndFilter().message;			
			            WriteLogFileDTCUnconfirmed(true, "Reponse:"+Reponse);	
		              }
		              catch (Exception e1){	 
			           e1.printStackTrace();
			           WriteLogFileDTCUnconfirmed(true, "Erreur atsh"+mon_port_DTC.ID_Active_Tester);
		              }

	                  try
			          {
			    	   WriteLogFileDTCUnconfirmed(true, "atfcsh"+mon_port_DTC.ID_Active_Tester);
			           mon_port_DTC.WriteMessage("atfcsh"+mon_port_DTC.ID_Active_Tester);	
			           Reponse= mon_port_DTC.ReadAndFilter().message;			
			           WriteLogFileDTCUnconfirmed(true, "Reponse:"+Reponse);	
			          }
	                  catch (Exception e1){
			            e1.printStackTrace();
			            WriteLogFileDTCUnconfirmed(true, "Erreur atfcsh"+mon_port_DTC.ID_Active_Tester);
		              }
	                  
	                  try
			          {
			    	   WriteLogFileDTCUnconfirmed(true, "atcfc1");
			           mon_port_DTC.WriteMessage("atcfc1");
			           Reponse= mon_port_DTC.ReadAndFilter().message;			
			           WriteLogFileDTCUnconfirmed(true, "Reponse:"+Reponse);	
			          }
	                  catch (Exception e1){
			            e1.printStackTrace();
			            WriteLogFileDTCUnconfirmed(true, "Erreur atcfc1");
		              }
	                  
	                  
	                  try
			          {
			    	    WriteLogFileDTCUnconfirmed(true, "atfcsm0");
			            mon_port_DTC.WriteMessage("atfcsm0");
			            Reponse= mon_port_DTC.ReadAndFilter().message;			
			            WriteLogFileDTCUnconfirmed(true, "Reponse:"+Reponse);	
			          }
	                  catch (Exception e1){
			            e1.printStackTrace();
			            WriteLogFileDTCUnconfirmed(true, "Erreur atfcsm0");
		              }
    	          }
    	       }
	}

	/**
	 * Shows the progress dialog on the main thread, then starts DoTheJob on a new thread, which
	 * dismisses the dialog when it finishes.
	 */
	private void ReleveDTC() {
		 progressDialog = new ProgressDialog(this);
		 progressDialog.setMessage("Relévé des codes défauts non confirmés en cours"); 
		 progressDialog.show(); 
		 releve = new Thread(new Runnable() 
		  {
	  		  public void run() 
	  		  {
	  			  	
			     // A NullPointerException is thrown again unless the activity is already
			     // destroyed, so it still surfaces when the port was not the cause.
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
	 * Makes up to 5 connection attempts. After each failure the port is disconnected and the
	 * thread sleeps 1 s before trying again. The final outcome is copied into
	 * mon_port_DTC.is_connected, and onResume tests that flag.
	 */
	private void OpenPort()
	{
		boolean is_connected=false;

		int compteur=0;

		while ((compteur<5)&(is_connected==false))
		{
			is_connected=mon_port_DTC.Connect();
			if (is_connected==false) 
			{
				compteur++;
				WriteLogFileDTCUnconfirmed(false, "Echec tentative de connexion Bluetooth #"+String.valueOf(compteur));
				mon_port_DTC.Disconnect();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
				mon_port_DTC.is_connected=false;	
			}
			else 
			{
				mon_port_DTC.is_connected=true;
				WriteLogFileDTCUnconfirmed(false, "Port Ouvert avec succès");
			}
		}

	}

	/**
	 * Non-cancellable alert whose only button closes it. It must be called on the main thread, as
	 * the handler and onResume do.
	 */
	private void Show_Alert(String texte)
	{
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setCancelable(false);
		alertDialog.setTitle("OBD Diag & Scan");   
		alertDialog.setMessage(texte);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}
	
	/**
	 * First of three steps: warns that freeze-frame data, all codes and the warning lamp will be
	 * cleared. OK moves to the ignition prompt, and Cancel stops the chain.
	 */
	private void button_RAZ_Unconfirmed_Click()
	{
		    
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(context);
        alertDlg.setTitle("OBD Diag & Scan");
        alertDlg.setMessage("Avertissement:\n1-Les données gelées vont être écrasées\n2-L'ensemble des codes défauts (DTC) va être écrasé\n3-Le voyant défaut 'Check Engine' va être éteint\nVeuillez confirmer votre choix");
        alertDlg.setCancelable(false);
        alertDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {  
            	RAZ_Unconfirmed_Step2();
            }
        });
        alertDlg.setNegativeButton("Annuler", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {  
                dialog.cancel();
            }
        });
        alertDlg.create().show();
	} 	
	/**
	 * Second step: asks for the engine to be off with the ignition on. OK runs the clear, and
	 * Cancel stops.
	 */
	public void RAZ_Unconfirmed_Step2()
	{
		    
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(context);
        alertDlg.setTitle("OBD Diag & Scan");
        alertDlg.setMessage("Veuillez à ce que le moteur soit éteint MAIS que la clef de contact soit sur ON");
        alertDlg.setCancelable(false);
        alertDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {  
           	    RAZ_Unconfirmed_Step3();
            }
        });
        alertDlg.setNegativeButton("Annuler", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {  
                dialog.cancel();
            }
        });
        alertDlg.create().show();
	}
	
	/**
	 * Sends mode 04 on the main thread and waits for the reply there. If the write fails or
	 * throws, the user gets the connection-lost alert and the screen keeps its current codes.
	 */
	public void RAZ_Unconfirmed_Step3()
	{
		String Reponse="";


	    try
	    {
	      // Mode 04 clears stored DTCs, freeze-frame data and the MIL. Once it is sent, the
	      // screen is reset whatever the vehicle answers.
	      if (mon_port_DTC.WriteMessage("04")){
	    	  WriteLogFileDTCUnconfirmed(true, "04 Envoyé");}
	  	  else{
	    	  WriteLogFileDTCUnconfirmed(true, "Erreur envoi 04 :");
	    	  Show_Alert("Connexion Bluetooth perdue !");
	    	  return;}
	    }
	    catch (Exception e1){
		  e1.printStackTrace();
		  WriteLogFileDTCUnconfirmed(true, "Erreur envoi 04 : Impossible d'accéder au port");
		  Show_Alert("Connexion Bluetooth perdue !");
		  return; }

	    // The vehicle's answer is only logged, and the screen is reset whatever it says.
	    Reponse= mon_port_DTC.ReadAndFilter().message;
	   
	    WriteLogFileDTCUnconfirmed(true, "Réponse véhicule: "+Reponse);	
	   
		checkBox_dtc_mil.setText("OFF");
		checkBox_dtc_mil.setChecked(false);
		edit_editText_dtc_nb.setText("0");
		checkBox_dtc_readOK.setChecked(false);
		
		
		
		// The new single-entry adapter may leave DTC_position pointing past its end. getItem then
		// throws inside affiche_description, the code stays empty and the no-fault text is shown.
		adapter = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add("Pas de défaut");
		spinner.setAdapter(adapter);
		affiche_description();
		
		
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(context);
        alertDlg.setTitle("OBD Diag & Scan");
        alertDlg.setMessage("Reset Effectué");
        alertDlg.setCancelable(false);
        alertDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() 
        {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
        });
        alertDlg.create().show();
        // Disabling the button blocks a second clear from this screen after a successful send.
        btRAZ.setEnabled(false);
        
		}
	
	
	// XOR of every character with a fixed mask, used for the encrypted log lines
	public String Encrypt(String texte)
	{
		// Each character is XORed with 0xaaaa, and applying the function twice restores the text.
		// Example: 'A' (0x41) becomes the character 0xaaeb.
		String output="";
		int cryptage=0xaaaa;
		int character=0;


		for (int index = 0; index < texte.length(); index++) 
		{
			character=(int) (texte.charAt(index)^cryptage);
			output = output+(char) character;
		}
		return output; 
	}

	/**
	 * Picks the text for the code at DTC_position. An empty code, "PAS DE DÉFAUT" or "P0000" gives
	 * the no-fault text, and a read-error entry gives "Lecture impossible". Any other code is
	 * looked up in the ISO table or in the manufacturer's table.
	 */
	private void affiche_description()
	{
		String code_defaut="";
		try
		{
			// A null adapter or an out-of-range position is caught here and leaves code_defaut
			// empty, which takes the no-fault branch.
			code_defaut= (adapter.getItem(DTC_position).toString().toUpperCase());

		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}


		if (code_defaut.isEmpty()|code_defaut.equals("Pas de défaut".toUpperCase())|code_defaut.equals("P0000"))
		{
            editText_dtc_design.setText("Votre véhicule n'indique pas de code défaut");
			editText_dtc_cause.setText("Aucune cause de panne");
		}
		else if (code_defaut.equals("Erreur de lecture".toUpperCase()))
		{
			editText_dtc_design.setText("Lecture impossible");	
			editText_dtc_cause.setText("Lecture impossible");	
		}

		else
		{
			
			
			// 0: ISO code, 1: manufacturer specific code, +2 when no manufacturer is set
			int code_type = dtc_is_specific(code_defaut) ? 1 : 0;



			// Example: "P0301" has second digit 0, so its type is 0 and it is looked up in
			// DTC_ISO. With no manufacturer set it becomes 2, and it is still looked up in
			// DTC_ISO.
			if (MainActivity.Current_Vehicule.Constructeur.isEmpty()) {
				code_type=code_type+ 2;
			}			

			switch (code_type)
			{
            case 0 : {search_dtc_into_database("DTC_ISO",code_defaut);break;}


			// A manufacturer-specific code with a manufacturer set is looked up in the table
			// recorded for the current vehicle, and the status label names that manufacturer.
			case 1 : {monStatusLabel.setText("Constructeur sélectionné : "+MainActivity.Current_Vehicule.Constructeur);
				      search_dtc_into_database(MainActivity.Current_Vehicule.dtc_table,code_defaut);
				      break;}

			case 2 : {
					  search_dtc_into_database("DTC_ISO",code_defaut);
					  break;}
			}
			
		}

	}

	/**
	 * Wraps the text under the key "ObdDiag&Scan" and queues it on the handler. This lets the
	 * worker thread hand UI work to the thread the handler was created on.
	 */
	private void Send_Message(String texte)
	{
		Bundle b = new Bundle();
		Message msg = handler.obtainMessage();
		b.putString("ObdDiag&Scan", texte);   
		msg.setData(b);
		handler.sendMessage(msg);
	}

	/**
	 * Created while the activity is constructed, so it processes messages on the main thread,
	 * where touching the views is allowed.
	 */
	private Handler handler = new Handler() 
	{

		public void handleMessage(Message msg) 
		{    
			String mess = msg.getData().getString("ObdDiag&Scan");

			WriteLogFileDTCUnconfirmed(false, mess);	

			if (mess.equals("DTC:Etape1"))
			{
                // Phase one result: displays the reported count and the lamp state.
                edit_editText_dtc_nb.setText(String.valueOf(nb_DTC));
                checkBox_dtc_mil.setChecked(Lampe_on);
                if (Lampe_on) checkBox_dtc_mil.setText("ON"); else checkBox_dtc_mil.setText("OFF");
			}

			if (mess.equals("DTC:Etape2"))
			{   

				// Rebuilds the spinner from DTC_list, upper-casing each entry, or shows one "Pas
				// de défaut" entry when the list is empty. setAdapter then causes a selection
				// callback, which displays the first description.
				adapter = new ArrayAdapter<CharSequence>(context,android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				if (DTC_list.size()>0)
				{
				  int compteur=1;
				  for (int i=0;i<DTC_list.size();i++)
					{
					  adapter.add(DTC_list.get(i).toString().toUpperCase());
					  WriteLogFileDTCUnconfirmed(false, "Code défaut n°"+String.valueOf(compteur)+":"+DTC_list.get(i).toString());
					  compteur=compteur+1;
					}
				}
				else
				{
				  WriteLogFileDTCUnconfirmed(false, "Pas de défaut");
				  adapter.add("Pas de défaut");
				}
				spinner.setAdapter(adapter);

				
				// bit 2: MIL off, bit 1: vehicle reports DTCs, bit 0: reported count differs from read count
				int cas = (Lampe_on==false? 1:0)*4 +(nb_DTC > 0?1:0)*2 +(nb_DTC != nb_def?1:0)*1;
				
				// Worked cases: lamp on, 2 reported, 2 read gives 0*4+1*2+0 = 2, a consistent
				// read, and the read-OK box is ticked. Lamp off, 0 reported, 0 read gives 4, also
				// consistent. Lamp on with 0 reported and 0 read gives 0, which is flagged as
				// inconsistent.
				switch (cas)
				{
				case 0:
				    Show_Alert("INCOHERENCE: Aucun code défaut n'est présent, mais le véhicule signale quand même le temoin défaut comme allumé.");
				    WriteLogFileDTCUnconfirmed(false,"INCOHERENCE #0: Aucun code défaut n'est présent, mais le véhicule signale quand même le temoin défaut comme allumé"); 			    
					break;
					
				case 1:
				    Show_Alert("INCOHERENCE: Un ou plusieurs code(s) défaut(s) ont été pu relévés, mais leur total ne correspond pas à celui signalé.");
				    WriteLogFileDTCUnconfirmed(false,"INCOHERENCE #1: Un ou plusieurs code(s) défaut(s) ont été pu relévés, mais leur total ne correspond pas à celui signalé."); 			    
				    break;
				    
				case 2:
					WriteLogFileDTCUnconfirmed(false,"CAS #2: Il y a des défauts et leur relevé est cohérent");
					checkBox_dtc_readOK.setChecked(true);
					break;
					
				case 3:
					Show_Alert("INCOHERENCE: Le nombre de code(s) défaut(s) relevé(s) ne correspond pas au total de défaut signalés par le véhicule.");
					WriteLogFileDTCUnconfirmed(false,"INCOHERENCE #3:Le nombre de code(s) défaut(s) relevé(s) ne correspond pas au total de défaut signalés par le véhicule."); 			    
					break;
				
				case 4:
					WriteLogFileDTCUnconfirmed(false,"CAS #4: Il y n'a pas de défaut et le relevé est cohérent");
					checkBox_dtc_readOK.setChecked(true);
					break;
				
				case 5:
					Show_Alert("INCOHERENCE: Des code(s) défaut(s) ont pu être relevé(s) mais la voiture signale le témoin défaut éteint et un nombre de défaut a relevé nul ");
					WriteLogFileDTCUnconfirmed(false,"INCOHERENCE #5: Des code(s) défaut(s) ont pu être relevé(s) mais la voiture signale le témoin défaut éteint et un nombre de défaut a relevé nul "); 			    
					break;
				
				case 6:
					Show_Alert("INCOHERENCE: Des code(s) défaut(s) ont pu être relevé(s) mais la voiture signale le témoin défaut éteint.");
					WriteLogFileDTCUnconfirmed(false,"INCOHERENCE #6: Des code(s) défaut(s) ont pu être relevé(s) mais la voiture signale le témoin défaut éteint"); 			    
					break;
				
				case 7:
					Show_Alert("INCOHERENCE: La voiture signale le témoin défaut éteint tout en indiquant des défauts à relever."+
							   "De plus, le total des défaut(s) relevé(s) ne corresponds pas à celui attendu.");
					WriteLogFileDTCUnconfirmed(false,"INCOHERENCE #7: La voiture signale le témoin défaut éteint tout en indiquant des défauts à relevés."+
							                         "De plus, le total des défaut(s) relevé(s) ne corresponds pas à celui attendu."); 			    
					break;
				    
				default:
					WriteLogFileDTCUnconfirmed(false, " /!\\ Erreur d'aiguillage /!\\");
				}
				
                 
				    

				// After the check, the count field shows the number of decoded codes instead of
				// the count reported in phase one.
				edit_editText_dtc_nb.setText(String.valueOf(nb_def));
			}
		}
	};
	
		/**
		 * Replaces CR, LF and '>' with spaces, trims each entry and drops entries that end up
		 * empty. It makes two passes, counting first and then copying, so the result array has
		 * exactly that size. Example: {"41 01 00\r", ">", ""} gives {"41 01 00"}. A null entry
		 * would throw.
		 */
		private String[] nettoyage_string (String[] le_message)
		{
		  String[] nouveau_message=new String[le_message.length];
		  
		  int compteur=0;	
		  
			 for (int i=0;i<le_message.length;i++)
			 {
					   nouveau_message[i]=le_message[i];
					   nouveau_message[i]=nouveau_message[i].replace("\r"," ");
					   nouveau_message[i]=nouveau_message[i].replace("\n"," ");
					   nouveau_message[i]=nouveau_message[i].replace(">"," ");
					   nouveau_message[i]=nouveau_message[i].trim();

					   if (!nouveau_message[i].isEmpty())
					   {
                           compteur=compteur+1;
					   }
						
			  }

			 String[] nouveau_message_filtre=new String[compteur];
			 compteur=0;
			 for (int i=0;i<le_message.length;i++)
			 {
				   	  
					   if (!nouveau_message[i].isEmpty())
					   {
						   nouveau_message_filtre[compteur]=nouveau_message[i];
						   compteur=compteur+1;
					   }						
			  }
		  
		  return nouveau_message_filtre;	
		}
	
		// Splits lines received without spaces into a header followed by space separated bytes
		private String[] MPM_COM_rebuilt (String[] le_message)
		{
		  String[] nouveau_message=new String[le_message.length];
		  String chaine_recue="";
		  
		  // These traces go only to logcat, not to the log file.
		  Log.d("WriteLogFile","MPM_COM Rebuilt :Nb de messages :"+le_message.length);
		  
		  for (int i=0;i<le_message.length;i++)
			 {
				  Log.d("WriteLogFile","Msg Brut #"+String.valueOf(i)+":"+le_message[i]);
			 }
		  
            for (int i=0;i<le_message.length;i++)
		 {
				chaine_recue=le_message[i];
				
			    String[] ligne_filtre=chaine_recue.split(" ");

				if ((ligne_filtre.length==1)&!chaine_recue.isEmpty())
				{
					StringBuilder Contenu_Ligne = new StringBuilder();
					try
					{
						// After removing an odd-length header of three or an even-length header of
						// two, the remaining length is even, so every character falls into a byte
						// pair.
						if (IsOdd(chaine_recue.length()))
						{
							Contenu_Ligne.append(chaine_recue.substring(0, 3));							
							int n=(chaine_recue.length()-3)/2;
							for (int j = 0; j < n; j++)
							{	
								Contenu_Ligne.append(" "+chaine_recue.substring(3+2*j,5+2*j));
							}
						}
						else
						{
							Contenu_Ligne.append(chaine_recue.substring(0, 2));
							int n=(chaine_recue.length()-2)/2;
							for (int j = 0; j < n; j++)
							{	
								Contenu_Ligne.append(" "+chaine_recue.substring(2+2*j,4+2*j));
							}
						}
						nouveau_message[i]=Contenu_Ligne.toString().trim();
						Log.d("WriteLogFile","MPM COM rebuilt : "+Contenu_Ligne.toString().trim());
					}
					catch (Exception e) 
					{
						// If a substring call fails, the bytes split so far are kept as the line.
						nouveau_message[i]=Contenu_Ligne.toString().trim();
						Log.d("WriteLogFile","Erreur MPM COM rebuilt : "+Contenu_Ligne.toString().trim());
					}	
				}
			 else
			 {
				nouveau_message[i]=le_message[i];
			 }
			 
			 
		  }
		   
		return nouveau_message;	
		}
		
	// Reassembles a segmented ISO 15765 answer read from the port buffer
	private String ReadIso15765Msg()
	{  
   	 String dtc_reponse="";  
   	 
   	 final String ERREUR  ="Erreur ISO15765";
   	 final String ERREUR_1=ERREUR+": pas de reponse";
   	 final String ERREUR_3="Erreur MPMCOM+ISO15765: pas de header";
   	 final String ERREUR_4=ERREUR+": debut de sequence message segmente non valide";
   	 final String ERREUR_5=ERREUR+": nombre de lignes segmentees inferieur e celui attendu";
   	 final String ERREUR_6=ERREUR+": message ISO 15765 segmente non conforme";
   	 final String ERREUR_7=ERREUR+": impossible de reassambler le message";
   	 final String ERREUR_8=ERREUR+": nettoyage final du message";
 		
  	 int 	compteur_trame_libre = 0;

  	 String dtc = "";
  	 String dtc_concatene = "";
  	 String chaine_a_filtrer  = "";
  	 
     String premiere_ligne = "";

  	 int entier_trames_libres=0;
  	 int reste_trames_libres=0;
  	 int nb_trames_libres=0;
  	 int nb_trames_message=0;

  	 int index=0;
   
  	 try {
  		// Takes everything pending on the port, because a segmented answer arrives as several
  		// CR-separated lines.
  		chaine_a_filtrer = mon_port_DTC.Get_Buffer();
  	 } catch (Exception e1) {
 		e1.printStackTrace();
 		WriteLogFileDTCUnconfirmed(false,"Pb Acces au Port"); 
 		return "Pb Acces au Port";
 	 }

     WriteLogFileDTCUnconfirmed(true, "ISO 15765-Reponse brute buffer :"+chaine_a_filtrer);
   
     String[] la_trame = chaine_a_filtrer.split("\r");
     
     la_trame = nettoyage_string(la_trame);
     
     for (int i = 0; i < la_trame.length; i++)
     {
 		WriteLogFileDTCUnconfirmed(true, "Ligne #"+String.valueOf(i)+": "+la_trame[i]);	
 	 }
 
     if (la_trame.length==0)
     { return ERREUR_1;}
     
     switch (mon_port_DTC.InterfaceType)
     {
    	 case MPM_COM_Bluetooth:
    	 {
           la_trame=MPM_COM_rebuilt(la_trame);
           
       	   index=0;
           
           try {
           do
           {
              WriteLogFileDTCUnconfirmed(false, "Ligne="+la_trame[index]);
        	  // After splitting, index 0 is the header, index 1 is the PCI byte and the data
        	  // starts at index 2.
        	  String[] chaine_filtree=nettoyage_string(la_trame[index].split(" "));
   		      
        	  if (chaine_filtree[0].length()<3)
              { return ERREUR_3;}
        	  
        	  int the_byte=MainActivity.Convert_hexa_to_dec(chaine_filtree[1]);
        	  WriteLogFileDTCUnconfirmed(false, "the_byte="+Integer.toString(the_byte));   
   		      
   		      // PCI type: 0x00 single frame, 0x10 first frame, 0x20 consecutive frame
   		      switch (the_byte &0xF0)
   		      {
   		        case 0x00            :
   		        	{
                    	WriteLogFileDTCUnconfirmed(false, "case 0:");   
   		        		
   		        		// Single frame: the low nibble is the data length. Example: "7E8 04 47 01
   		        		// 01 33" returns "47 01 01 33".
   		        		int longueur=the_byte &0x0F;
   		        		
   		        		for (int i=0;i<longueur;i++)
   		        		{ 
                           dtc_reponse=dtc_reponse+ chaine_filtree[i+2] +" ";
   		        		}
   		        		return dtc_reponse.trim();
   		        	}
   		        case 0x10           :
   		        	{
                        
   		        		WriteLogFileDTCUnconfirmed(false, "case 10:"); 
   		        		 
   		        		
   		        		// First frame: index 2 holds the total length byte, and 6 data bytes
   		        		// follow from index 3. compteur_trame_libre counts the bytes collected so
   		        		// far.
   		        		nb_trames_message=MainActivity.Convert_hexa_to_dec(chaine_filtree[2]);
   		        		
   		        		for (int i=0;i<6;i++)
   		        		{
   		        			dtc_reponse=dtc_reponse+ chaine_filtree[i+3] +" ";
   		        		}
   		        		compteur_trame_libre=6;
   		        		break;
   		        	}
   		        case 0x20           :
   		        	{

   		        		
   		        		WriteLogFileDTCUnconfirmed(false, "case 20:"); 
   		        		int i=0;
   		        		// Consecutive frame: takes up to 7 bytes from index 2 and stops at the
   		        		// announced total. Example: with 10 bytes announced, the first frame gives
   		        		// 6 and this frame adds 4, then the answer is returned.
   		        		do
   		        		{
                            compteur_trame_libre=compteur_trame_libre+1;
   		        			dtc_reponse=dtc_reponse+ chaine_filtree[i+2] +" ";
   		        			i=i+1;
   		        		}
   		        		while ((i<7)&(compteur_trame_libre!=nb_trames_message));
   		        		if (compteur_trame_libre==nb_trames_message)
   		        		{
   		        			return dtc_reponse.trim();
   		        		}
   		        		break;
   		        	}
   		      }

   		   // A first line whose PCI type is none of the three leaves both counters at 0, so the
   		   // loop ends and an empty string is returned.
   		   index=index+1;
   		   WriteLogFileDTCUnconfirmed(false, "compteur="+Integer.toString(index));
   		   }
   		   while (compteur_trame_libre<nb_trames_message);
           } catch (ArrayIndexOutOfBoundsException e) {
        	   // Fewer lines or bytes than announced
        	   return ERREUR_6;
           }
           break;
    	 }
    	 
    	 default :
       	 {
   		        // In the adapter's layout a multi-frame answer starts with a three-digit hex byte
   		        // count. Any other first line is a single-frame answer and is returned as it is.
   		        if(la_trame[0].length()!=3)
   		        {
   		        	return la_trame[0];
   		        }
   		   
   		        // Only the last two hex digits of the count are kept. Example: "00A" gives 10
   		        // bytes.
   		        premiere_ligne=la_trame[0].substring(1);
   		        try 
   		        {
   		        	nb_trames_message=MainActivity.Convert_hexa_to_dec(premiere_ligne);
   		        }
   		        catch (Exception e)
   		        {
          		   	e.printStackTrace();
          		   	return ERREUR_4;
   		        }
   		        // The first segment holds 6 bytes and each later one holds 7. Example: 10 bytes
   		        // gives 4 remaining, 0 full segments and a remainder of 4, so 2 segments, and at
   		        // least 3 lines including the count line.
   		        nb_trames_libres=nb_trames_message-6;
   		        entier_trames_libres=nb_trames_libres/7;
   		        reste_trames_libres=nb_trames_libres -entier_trames_libres*7;
   		        int nb_de_trames_max=0;
   		        nb_de_trames_max=entier_trames_libres+1;
   		        if (reste_trames_libres>0) nb_de_trames_max=nb_de_trames_max+1;

                if (la_trame.length<nb_de_trames_max+1) { return ERREUR_5; }
                
                while (index<nb_de_trames_max)
                {
                	try
                	{
                		dtc=la_trame[index+1];
             		    // Each segment must start with its index and a colon. The two-character
             		    // comparison matches the labels "0:" to "9:".
             		    if (dtc.substring(0, 2).equals(String.valueOf(index)+":"))
                		{
               		               dtc_concatene=dtc_concatene+(dtc.substring(2)).trim()+" ";        	 	
                		}
                		else
                		{
           	    		    return ERREUR_6;
       	                }
             		    index=index+1;
                	}
                	catch (Exception e)
                	{
                		e.printStackTrace();
                		return ERREUR_7;
                	}
                }

                WriteLogFileDTCUnconfirmed(false, "Msg avant netoyage:"+dtc_concatene);
          
                try{
                	 // Keeps exactly the announced number of bytes, dropping the padding at the
                	 // end of the last segment. Example: 13 bytes collected with 10 announced
                	 // drops 3.
                	 String[] filtered_dtc=dtc_concatene.trim().split(" ");
     		        
          	         int data_length=nb_trames_message;
         	         for (int i=0;i<data_length;i++)
         	         {
         		        dtc_reponse=dtc_reponse+ filtered_dtc[i] +" ";
         	         }

         	         dtc_reponse=dtc_reponse.trim();
         	         
              	}
                catch (Exception e1) 
              	{
   		         e1.printStackTrace();
   		         return ERREUR_8;
              	}
                break;
       	 }
     }

	 return dtc_reponse ;
	
	}
	
	/**
	 * Same reassembly as the non-MPM branch of ReadIso15765Msg, but each error text starts with
	 * "Erreur ISO15765: ", and a port failure returns an empty string.
	 */
	private String Get_Iso15765_Answer_New()
	{  
   	 String dtc_reponse="";  
   	 
   	 final String ERREUR="Erreur ISO15765: ";
   	 final String ERREUR_1="pas de réponse";
  	 final String ERREUR_4="debut de séquence message segmenté non valide";
  	 final String ERREUR_5="nombre de lignes segmentées inférieur à celui attendu";
  	 final String ERREUR_6="message ISO 15765 segmenté non conforme";
  	 final String ERREUR_7="impossible de réassambler le message";
  	 final String ERREUR_8="nettoyage final du message";

  	 String dtc = "";
  	 String dtc_concatene = "";
  	 String chaine_a_filtrer  = "";
  	 
     String premiere_ligne = "";

  	 int entier_trames_libres=0;
  	 int reste_trames_libres=0;
  	 int nb_trames_libres=0;
  	 int nb_trames_message=0;

  	 int index=0;
   
  	 try {
  		chaine_a_filtrer = mon_port_DTC.Get_Buffer();
  	 } catch (Exception e1) {
 		e1.printStackTrace();
 		WriteLogFileDTCUnconfirmed(false,"Pb Accès au Port"); 
 		return "";
 	 }

     WriteLogFileDTCUnconfirmed(true, "ISO 15765-Réponse brute buffer :"+chaine_a_filtrer);
   
     String[] la_trame = chaine_a_filtrer.split("\r");
     
     la_trame = nettoyage_string(la_trame);
     
     for (int i = 0; i < la_trame.length; i++)
     {
 		WriteLogFileDTCUnconfirmed(true, "Ligne #"+String.valueOf(i)+": "+la_trame[i]);	
 	 }
 
     if (la_trame.length==0)
     { return ERREUR +ERREUR_1;}
     
     if(la_trame[0].length()!=3)
     {
       	return la_trame[0];
     }
   
     premiere_ligne=la_trame[0].substring(1);
     try 
     {
      	nb_trames_message=MainActivity.Convert_hexa_to_dec(premiere_ligne);
      }
      catch (Exception e){
      	   e.printStackTrace();
      	   return ERREUR +ERREUR_4;
      }
  	  nb_trames_libres=nb_trames_message-6;
  	  entier_trames_libres=nb_trames_libres/7;
  	  reste_trames_libres=nb_trames_libres -entier_trames_libres*7;
  	  int nb_de_trames_max=0;
  	  nb_de_trames_max=entier_trames_libres+1;
  	  if (reste_trames_libres>0) nb_de_trames_max=nb_de_trames_max+1;

      if (la_trame.length<nb_de_trames_max+1) { return ERREUR +ERREUR_5; }
             
      while (index<nb_de_trames_max)
      {
    	  try
    	  {
            dtc=la_trame[index+1];
 		    if (dtc.substring(0, 2).equals(String.valueOf(index)+":"))
    		{
   		               dtc_concatene=dtc_concatene+(dtc.substring(2)).trim()+" ";        	 	
    		}
    		else
    		{
    	    		    		return ERREUR +ERREUR_6;
    		                }
 		    index=index+1;
    	  }
    	  catch (Exception e)
    	  {
    		  e.printStackTrace();
    		  return ERREUR +ERREUR_7;
    	  }
        }
          
        try{
            	 String[] filtered_dtc=dtc_concatene.trim().split(" ");
 		        
      	         int data_length=nb_trames_message;
     	         for (int i=0;i<data_length;i++)
     	         {
     		        dtc_reponse=dtc_reponse+ filtered_dtc[i] +" ";
     	         }

     	         dtc_reponse=dtc_reponse.trim();
          	}
            catch (Exception e1) 
          	{
              e1.printStackTrace();
              return ERREUR +ERREUR_8;
          	}
    	
	 return dtc_reponse ;
	
	}
	

	/**
	 * Accepts only a reply starting with "41 01" that is at least 17 characters long, which is
	 * four data bytes. Example: status byte 0x83 sets the lamp on (bit 7) and 3 codes (0x83 &
	 * 0x7F). Every rejection sets the count to 0 and the lamp to off.
	 */
	private Boolean decode_PID01_new(String Reponse)
	{
		Reponse=Reponse.replace("\r", " ");
		Reponse=Reponse.replace(">", " ");
		Reponse=Reponse.trim();
		message_filtre=Reponse;
		
		if (message_filtre.isEmpty()) 
		{
      	    nb_DTC=0;
      	    Lampe_on=false;
      	    return false;
		}

	    if (message_filtre.length()<17) 
	    {
                 nb_DTC=0;
                 Lampe_on=false;
                 return false;
		}

	    String stringbyte0=Reponse.substring(0, 5);
	    if (!stringbyte0.equals("41 01")) 
	    {
            nb_DTC=0;
            Lampe_on=false;
	    	return false;
	    }

	    // bit 7: MIL state, bits 0-6: number of stored DTCs
	    int the_byte=MainActivity.Convert_hexa_to_dec(Reponse.substring(6, 8));         
        Lampe_on=(((the_byte &0xF0) >>7)==1);
	    nb_DTC=(the_byte& 0x7F);

	    return true;
	}
	
	/**
	 * The top two bits of the first byte choose P, C, B or U. The remaining six bits and the
	 * second byte each give two hex digits. Example: 0x01, 0x33 gives "P0133", and 0x43, 0x00
	 * gives "C0300". toHexString produces lowercase letters, and the handler upper-cases them.
	 */
	private String mise_en_forme_DTC_new(int first_byte,int second_byte)
	{
		String first_string="";
		String second_string="";
		String third_string="";		
		
		String DTC_valeur="";
		
		third_string="";
			
		switch ((first_byte &0xC0) >> 6)
		{
	  		case 0	:first_string=first_string+"P";break; 
			case 1	:first_string=first_string+"C";break;
			case 2	:first_string=first_string+"B";break;
			case 3	:first_string=first_string+"U";break;
		}
				
		third_string=Integer.toHexString(first_byte & 0x3F);
		if (third_string.length()==1) third_string="0"+third_string;
        first_string=first_string+third_string;
				
		second_string=Integer.toHexString(second_byte);
		if (second_string.length()==1) second_string="0"+second_string;
        first_string=first_string+second_string;
		DTC_valeur=first_string;
		
		if (DTC_valeur=="P0000"){DTC_valeur="Pas de défaut";}
		
		return DTC_valeur;	
	}
	
	/**
	 * Returns the code table name for the manufacturer. If the database cannot be opened, it
	 * writes the error into the description fields and returns "erreur_base". A creation failure
	 * throws an Error, which ends the activity.
	 */
	private String search_dtc_table_name_into_database(String Constructeur)
	{
		String   dtc_table_name=null;
		DB       myDb           = new DB(this);   

		try {
            myDb.create();
		}
		catch (IOException ioe) 
		{
			WriteLogFileDTCUnconfirmed(false, "impossible de creer la base de donnees");
			throw new Error("Unable to create database");				  
		}	

		if (myDb.open())
        {
			dtc_table_name= myDb.getDtcTable(Constructeur);
	    }

	    else
		{
			// Called from onCreate before the fields are bound
			editText_dtc_design = (EditText) findViewById(R.id.editText_dtc_design);
			editText_dtc_cause = (EditText) findViewById(R.id.editText_dtc_cause);
			editText_dtc_design.setText("Erreur lors de l'acces e la base de donnees !");	
			editText_dtc_cause.setText("Pas d'information disponible");

			WriteLogFileDTCUnconfirmed(false,"impossible d'ouvrir la base de donnees");

			dtc_table_name="erreur_base";
		}
	    
		return  dtc_table_name;

	}
	
	
	/**
	 * Fills both description fields from the French texts of the matching row. A row without a
	 * code gives the unknown-code advice, and a database that cannot be opened gives an access
	 * error.
	 */
	private void search_dtc_into_database(String dtc_table_name,String code)
	{
		DB       myDb           = new DB(this);             
		 
		try
		{
			myDb.create();
		}
		catch (IOException ioe)
		{
			WriteLogFileDTCUnconfirmed(false, "impossible de créer la base de données");
			throw new Error("Unable to create database");	     
		}
		if (myDb.open())
		{
			CodeDefaut cd=new CodeDefaut();
			cd= myDb.getDTC(dtc_table_name,code);

			if (cd.DTC_Code!=null && !cd.DTC_Code.isEmpty())
			{
				editText_dtc_design.setText(cd.French_designation.trim());
				editText_dtc_cause.setText(cd.French_repair.trim());  
			}
			else
			{					
				editText_dtc_design.setText("Ce code defaut est inconnu de OBD Diag & Scan \nCONSEIL => Recherchez sur internet ou contactez notre service technique");	
				editText_dtc_cause.setText("Pas d'information disponible");
			}

		}
		else
		{
			editText_dtc_design.setText("Erreur lors de l'accès à la base de données !");	
			editText_dtc_cause.setText("Pas d'information disponible");

			WriteLogFileDTCUnconfirmed(false, "impossible d'ouvrir la base de données");
		}	
	}
	
	// A non zero second character means a manufacturer specific code
	private boolean dtc_is_specific(String code)
	{
		boolean specific=false;		
		
		try 
		{
			
			if (Integer.parseInt(code.substring(1, 2))!=0) 
			{
				specific=true;
			}

		} 
		catch (Exception ex) 
		{
			specific=false;	
		}		
		return specific;
	}

    /**
     * Resets the decode state, then requires a reply of at least 5 characters starting with "47"
     * whose remaining tokens all parse as hex. Every rejection puts "Erreur de lecture" in the
     * list and returns false. Example: "47 02 01 33 01 71" has 5 bytes, an odd count, announces 2
     * and yields P0133 and P0171, so the read is confirmed.
     */
    private Boolean multi_decode_DTC_new(String Reponse)
    {
	 read_is_confirmed=false;
	 nb_def=0;

	 DTC_list = new ArrayList<String>();

	 Reponse=Reponse.replace("\r", " ");
	 Reponse=Reponse.replace(">", " ");
	 Reponse=Reponse.trim();
	 message_filtre=Reponse;

	 if (message_filtre.isEmpty())
	 {
		 read_is_confirmed=false;
		 nb_def=0;
		 DTC_list.add("Erreur de lecture");
		 return false;
	 }

	 if (message_filtre.length()<5) 
	 {
		 read_is_confirmed=false;
		 nb_def=0;
		 DTC_list.add("Erreur de lecture");
		 return false;
	 }

	 String stringbyte0=Reponse.substring(0, 2);
	 if (!stringbyte0.equals("47"))
	 {
		 read_is_confirmed=false;
		 nb_def=0;
		 DTC_list.add("Erreur de lecture");
		 return false;
	 }

	 String[] octets=new String[0];
	 int compteur=0;

	 int[] numberArray ;
	 try
	 {
		 message_filtre=Reponse.substring(2);
		 message_filtre=message_filtre.trim();
		 octets = message_filtre.split(" ");
		 numberArray =new int[octets.length];
		 compteur=octets.length;
		 for (int i=0;i<octets.length;i++)
		 {
			 numberArray[i]=MainActivity.Convert_hexa_to_dec(octets[i]);
		 }
	 }
	 catch(Exception e)
	 {
		 read_is_confirmed=false;
		 nb_def=0;
		 DTC_list.add("Erreur de lecture");
		 return false;
	 }

	 // Even byte count: DTC pairs only; odd: first byte is the DTC count
	 Boolean Pair=(Math.IEEEremainder(compteur, 2) == 0) ;

	 if (Pair)
	 {
		 if (compteur<2)	 
		 { 
			 read_is_confirmed=false;
			 nb_def=0;
			 DTC_list.add("Erreur de lecture");
			 return false;
		 }

		 // With an even count every pair is a code, and 00 00 pairs are skipped. Example: "47 01
		 // 33 00 00" gives one code, P0133.
		 for (int i=0;i<compteur;i=i+2) 
		 {
			 if ((numberArray[i]==0)&(numberArray[i+1]==0))
			 {
			 }
			 else 
			 {
				 DTC_list.add(mise_en_forme_DTC_new(numberArray[i],numberArray[i+1]));
			 }
		 }

		 read_is_confirmed=true;
		 nb_def=DTC_list.size();
		 return true;
	 }
	 else
	 {
		 int nb_def_annonce=numberArray[0];
		 // A count byte alone means success with "Pas de défaut" when it is 0, and a read error
		 // otherwise.
		 if (compteur<3){
			 if (nb_def_annonce==0){ 
				 read_is_confirmed=true;
				 nb_def=0;
				 DTC_list.add("Pas de défaut");
				 return true;
			 }
			 else
			 {
				 read_is_confirmed=false;
				 nb_def=0;
				 DTC_list.add("Erreur de lecture");
				 return false;
			 }
		 }

		 // The pairs start after the count byte. Because the byte count is odd, i+1 always stays
		 // in range.
		 for (int i=1;i<compteur;i=i+2) 
		 {
			 if ((numberArray[i]==0)&(numberArray[i+1]==0))
			 {
			 }
			 else
			 {
				 DTC_list.add(mise_en_forme_DTC_new(numberArray[i],numberArray[i+1]));
			 }
		 }

		 // A count mismatch still returns true, so DoTheJob stops retrying, but read_is_confirmed
		 // stays false and the handler flags the mismatch.
		 if (DTC_list.size()==nb_def_annonce)
		 {
			 read_is_confirmed=true;
			 nb_def=DTC_list.size();
			 return true;	
		 } 

		 else
		 {
			 read_is_confirmed=false;
			 nb_def=DTC_list.size();
			 return true;	
		 }
	 }
	}
    
    /**
     * Tests the lowest bit, so negative odd values are also reported as odd.
     */
    public boolean IsOdd(int val)
	{
	   return ((val & 0x01) != 0);
	}	
    
    /**
     * Always writes the plain text to logcat. The file gets either the plain line or "#" followed
     * by the XOR-encoded text, one line per call, and the writer is opened and closed on each
     * call. I/O failures are only printed.
     */
    public void WriteLogFileDTCUnconfirmed(Boolean encrypt,String texte)
	{
		
		Log.d("WriteLogFile",texte);
		try{
			BufferedWriter out = new BufferedWriter(new FileWriter(this.logFile,true));
			if (!encrypt)
			{
			  out.append(texte);
			  out.newLine();
			  out.close();
			} 
			else
			{
			  texte= "#"+Encrypt(texte);
			  out.append(texte);
			  out.newLine();
			  out.close();
			}
		} catch(IOException e){      
			e.printStackTrace();
		} 
	}
}
