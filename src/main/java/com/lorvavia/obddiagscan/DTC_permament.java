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
 * Screen that opens the Bluetooth port on each resume, reads PID 01 (announced count and lamp) and
 * service 0A (permanent codes) on a background thread, and shows each code with its description
 * from the local database.
 */
public class DTC_permament extends Activity implements AdapterView.OnItemSelectedListener {

    Button btRAZ;
    Button btExit;
    TextView textviewTitle;
    TextView monTitre;
    TextView monStatusLabel;

    EditText edit_editText_dtc_nb; // suit le nombre de defaut affiche par le vehicule
    EditText editText_dtc_design; //contient la description du code defaut en cours
    EditText editText_dtc_cause;
    CheckBox checkBox_dtc_mil; //indique si la lampe et allumee ou pas sur le vehicule
    CheckBox checkBox_dtc_readOK; //indique si l'ensemble a ete lu ou pas

    Spinner spinner;
    ArrayAdapter<CharSequence> adapter;
    private BluetoothManager mon_port_DTC;
    private ProgressDialog progressDialog;
    private Thread releve;
    private AlertDialog alertDialog;
    private String LocalConstructeur = "";
    private String Localdtc_table = "";
    private File logFile;
    int DTC_position = 0;
    final Context context = this;
    /**
     * Set by multi_decode_DTC_new; 0 on every failed decode.
     */
    private int nb_def = 0; //nb de DTC lu
    List<String> DTC_list; //liste des DTC lus
    Boolean read_is_confirmed; // lecture confirmee
    Boolean resultat4A; // resultat de lecture des DTC 4A
    /**
     * Set by decode_PID01_new, and false on every failed PID 01 read.
     */
    private Boolean Lampe_on = false; //pas de defaut par defaut
    String message_filtre; //message obd filtre
    /**
     * Set by decode_PID01_new from the low seven bits of the status byte.
     */
    int nb_DTC; // nombre de defaut indique par le vehicule
    Boolean resultat41; // resultat de lecture du PID 41

    /**
     * The log file is prepared first because every later step writes to it. The extras read below
     * must be present in the Intent that starts this screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dtc_layout);

        // Initialisation du fichier de log
        File sdcard = Environment.getExternalStorageDirectory();
        logFile = new File(sdcard + "/ObdDiagScan/", "logMain.txt");
        if (!logFile.exists()) {
            logFile.getParentFile().mkdirs();
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        WriteLogFileDTCPermanent(false, "----------------------------------------");
        WriteLogFileDTCPermanent(false, "Entree dans le module DTC Permanents ");
        WriteLogFileDTCPermanent(false, "----------------------------------------");

        //Creation du Bundle
        WriteLogFileDTCPermanent(false, "Recuperation des donnees du port:");
        Bundle extras = this.getIntent().getExtras();
        //Creation du Port Bluetooth
        mon_port_DTC = new BluetoothManager();

        //Recuperation du Nom du port
        String NomPort = extras.getString("PortName");
        WriteLogFileDTCPermanent(false, "Nom du port:" + NomPort);
        mon_port_DTC.selected_device = NomPort;

        //Recuperation du parametre Multiple Reponse
        Boolean MultipleReponse = extras.getBoolean("MultipleReponse");
        WriteLogFileDTCPermanent(false, "Multiple reponse:" + MultipleReponse);
        mon_port_DTC.MultipleReponse = MultipleReponse;

        //Recuperation du parametre nb_ECU_OBD
        int nb_ECU_OBD = extras.getInt("nb_ECU_OBD");
        WriteLogFileDTCPermanent(false, "nb ECU Obd:" + String.valueOf(nb_ECU_OBD));
        mon_port_DTC.nb_ECU_OBD = nb_ECU_OBD;

        //Recuperation du parametre ProtocolID
        int ProtocolID = extras.getInt("ProtocolID");
        WriteLogFileDTCPermanent(false, "ProtocolID:" + String.valueOf(ProtocolID));
        mon_port_DTC.selected_protocol = ELM_PROTOCOL.fromInteger(ProtocolID);

        //Recuperation du parametre ID_Active_ECU
        String ID_Active_ECU = extras.getString("ID_Active_ECU");
        WriteLogFileDTCPermanent(false, "ID_Active_ECU:" + ID_Active_ECU);
        mon_port_DTC.ID_Active_ECU = ID_Active_ECU;

        //Recuperation du parametre ID_Active_Tester
        String ID_Active_Tester = extras.getString("ID_Active_Tester");
        WriteLogFileDTCPermanent(false, "ID_Active_Tester:" + ID_Active_Tester);
        mon_port_DTC.ID_Active_Tester = ID_Active_Tester;

        //Recuperation du parametre Constructeur
        String Constructeur = extras.getString("Constructeur");
        WriteLogFileDTCPermanent(false, "Constructeur:" + Constructeur);
        LocalConstructeur = Constructeur;

        //Recuperation du parametre dtc_table
        String dtc_table = search_dtc_table_name_into_database(Constructeur);
        // Holds "erreur_base" when the database cannot be opened.
        WriteLogFileDTCPermanent(false, "dtc_table:" + dtc_table);
        Localdtc_table = dtc_table;

        //Recuperation du parametre Interface BLuetooth
        String InterfaceName = extras.getString("InterfaceType");
        WriteLogFileDTCPermanent(false, "InterfaceType:" + InterfaceName);
        // The "InterfaceType" extra must be exactly the name of an Interface constant;
        // Enum.valueOf throws on null or any other name.
        mon_port_DTC.InterfaceType = Interface.valueOf(InterfaceName);

        // orientation Portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //textview
        monTitre = (TextView) findViewById(R.id.textView_DTC_Title);
        monTitre.setText(R.string.button_DTC_Permanent);

        //textview
        monStatusLabel = (TextView) findViewById(R.id.textView_StatusLabel);

        // bouton continuer
        btExit = (Button) findViewById(R.id.button_dtc_exit);
        btExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WriteLogFileDTCPermanent(false, "------------------------------------");
                WriteLogFileDTCPermanent(false, " Sortie du module DTC Permanents ");
                WriteLogFileDTCPermanent(false, "------------------------------------");

                finish();
            }
        });

        //bouton RAZ (Reset code defaut)
        btRAZ = (Button) findViewById(R.id.button_dtc_RAZ);
        btRAZ.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                button_RAZ_Permanent_Click();
            }
        });

        // nombre de code defaut signale par le vehicule
        edit_editText_dtc_nb = (EditText) findViewById(R.id.editText_dtc_nb);
        //Designation du code defaut en cours de consultation
        editText_dtc_design = (EditText) findViewById(R.id.editText_dtc_design);
        //Cause du code defaut en cours de consultation
        editText_dtc_cause = (EditText) findViewById(R.id.editText_dtc_cause);
        // la lampe est-elle allumee ?
        checkBox_dtc_mil = (CheckBox) findViewById(R.id.checkBox_dtc_mil);
        // les DTC ont-ils ete lus?
        checkBox_dtc_readOK = (CheckBox) findViewById(R.id.checkBox_dtc_readOK);

        //Liste deroulante des defauts
        spinner = (Spinner) findViewById(R.id.spinner_dtc);
        spinner.setOnItemSelectedListener(this);

        // Empty until the first decode replaces it.
        DTC_list = new ArrayList<>();
    }

    /**
     * Runs on every return to this screen, so the port is reopened and the codes are read again
     * each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A read still running keeps the port: no second one
        if (releve != null && releve.isAlive()) return;
        WriteLogFileDTCPermanent(false, "On resume");
        //Ouverture du port de communication
        OpenPort();
        // Lecture des codes defauts
        if (mon_port_DTC.is_connected) {
            // Reading starts only when one of the connection attempts in OpenPort succeeded.
            ReleveDTC();
            WriteLogFileDTCPermanent(false, "Releve DTC OK");
        } else {
            Show_Alert("Connexion Bluetooth perdue !");
        }
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null) progressDialog.dismiss();
        //Effacement de la page
        try {
            // Sent while the port is still open, before Disconnect below, so headers switched on
            // by ath1 in ConfigObdLink are switched off again.
            WriteLogFileDTCPermanent(true, "at h0");
            mon_port_DTC.WriteMessage("at h0");
            final String ReponseObd = mon_port_DTC.ReadAndFilter().message;
            WriteLogFileDTCPermanent(true, "Reponse:" + ReponseObd);
        } catch (Exception e) {
            e.printStackTrace();
            WriteLogFileDTCPermanent(true, "Erreur at h0");
        }

        // essaye de fermer le port bluetooth avant de fermer ce module
        super.onDestroy();
        //Fermeture du port Bluetooth
        if (mon_port_DTC != null) {
            try {
                mon_port_DTC.Disconnect();
                WriteLogFileDTCPermanent(false, "Fermeture du port Bluetooth OK");
            } catch (Exception e) {
                e.printStackTrace();
                WriteLogFileDTCPermanent(false, "Erreur lors de la fermeture du port Bluetooth");
            }
        }
        mon_port_DTC = null;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {
        // Stored before the lookup because affiche_description reads DTC_position.
        DTC_position = pos;
        affiche_description();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        editText_dtc_design.setText("Pas de valeur selectionnee");
        editText_dtc_cause.setText("Pas de valeur selectionnee");
    }

    //Handler pour l'envoi d'un message au thread principal
    private Handler handler = new Handler() {
        // Created with the no-argument constructor while the activity is built, so messages run on
        // the main thread's looper and may update views. Only "DTC:Etape1" and "DTC:Etape2" are
        // acted on; any other text is only logged.
        @Override
        public void handleMessage(Message msg) {
            //Mise a jour du detail
            Bundle b = msg.getData();
            String datapassed = b.getString("ObdDiag&Scan");
            WriteLogFileDTCPermanent(false, datapassed);


            if (datapassed.equals("DTC:Etape1")) {
                edit_editText_dtc_nb.setText(String.valueOf(nb_DTC));  //on renseigne la case du nombre de defaut signales vehicule
                checkBox_dtc_mil.setChecked(Lampe_on);  //on indique si la lampe est allumee ou pas
                if (Lampe_on) {
                    checkBox_dtc_mil.setText("ON");
                } else {
                    checkBox_dtc_mil.setText("OFF");
                }

            }
            if (datapassed.equals("DTC:Etape2")) {
                int nb_def_reel = nb_def; //nb de DTC lus
                int nb_def_annonce = nb_DTC; //nb de DTC annonces par le vehicule

                //creation spinner
                adapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                //remplissage spinner
                if (DTC_list.size() > 0) {
                    //on peut remplir le spinner parce que l'on a eu un comptage valide
                    int n = 1;
                    for (int i = 0; i < DTC_list.size(); i++) {
                        adapter.add(DTC_list.get(i).toUpperCase());
                        WriteLogFileDTCPermanent(false, "Code defaut n" + String.valueOf(n) + ":" + DTC_list.get(i));
                        n++;
                    }
                } else {
                    WriteLogFileDTCPermanent(false, "Pas de defaut");
                    adapter.add("Pas de defaut");
                }
                spinner.setAdapter(adapter);
                //liste deroulante remplie

                //gestion des incoherences
                Boolean defaut = (nb_def_annonce > 0);
                Boolean total_different = (nb_def_reel != nb_def_annonce);
                Boolean lampe_eteinte = !Lampe_on;

                // Three flags are packed into 0..7: 4 when the lamp is off, 2 when the vehicle
                // announced at least one code, and 1 when the number read differs from the number
                // announced. Example: lamp on, 2 announced and 2 read gives 0+2+0 = 2, the
                // coherent case. Each term is 0 or 1, so the default branch is never reached.
                int code_coherence = (4 * (lampe_eteinte ? 1 : 0)) + (2 * (defaut ? 1 : 0) + (1 * (total_different ? 1 : 0)));

                switch (code_coherence) {
                    case 0:
                        //aucun defaut n'est present mais la lampe est allumee
                        Show_Alert("INCOHERENCE:" +
                                " Aucun code defaut n'est present, mais le vehicule signale quand meme le temoin defaut comme allume.");
                        WriteLogFileDTCPermanent(false, "INCOHERENCE #0:" +
                                " Aucun code defaut n'est present, mais le vehicule signale quand meme le temoin defaut comme allume");
                        break;

                    case 1:
                        //des defauts ont ete lus mais le vehicule n'en annonce aucun
                        Show_Alert("INCOHERENCE:" +
                                " Un ou plusieurs code(s) defaut(s) ont ete pu releves, mais leur total ne correspond pas e celui signale.");
                        WriteLogFileDTCPermanent(false, "INCOHERENCE #1:" +
                        " Un ou plusieurs code(s) defaut(s) ont ete pu releves, mais leur total ne correspond pas e celui signale.");
                        break;

                    case 2:
                        //il y a des defauts et leur releve est coherent
                        WriteLogFileDTCPermanent(false, "CAS #2:" +
                                " Il y a des defauts et leur releve est coherent");
                        //On valide la lecture
                        checkBox_dtc_readOK.setChecked(true);
                        break;

                    case 3:
                        //il y a un defaut et leur comptage est possible
                        //mais les nombres ne correspondent pas
                        Show_Alert("INCOHERENCE:" +
                                " Le nombre de code(s) defaut(s) releve(s) ne correspond pas au total de defaut signales par le vehicule.");
                        WriteLogFileDTCPermanent(false, "INCOHERENCE #3:" +
                                "Le nombre de code(s) defaut(s) releve(s) ne correspond pas au total de defaut signales par le vehicule.");
                        break;

                    case 4:
                        //il n'y a pas de defaut et la lampe est eteinte
                        WriteLogFileDTCPermanent(false, "CAS #4:" +
                                " Il y n'a pas de defaut et le releve est coherent");
                        //On valide la lecture
                        checkBox_dtc_readOK.setChecked(true);

                        break;

                    case 5:
                        //des defauts ont ete lus mais la lampe est eteinte et le vehicule n'en annonce aucun
                        Show_Alert("INCOHERENCE:" +
                                " Des code(s) defaut(s) ont pu etre releve(s) mais la voiture signale le temoin defaut eteint et un nombre de defaut a releve nul ");
                        WriteLogFileDTCPermanent(false, "INCOHERENCE #5:" +
                                " Des code(s) defaut(s) ont pu etre releve(s) mais la voiture signale le temoin defaut eteint et un nombre de defaut a releve nul ");
                        break;

                    case 6:
                        Show_Alert("INCOHERENCE:" +
                                " Des code(s) defaut(s) ont pu etre releve(s) mais la voiture signale le temoin defaut eteint.");
                        WriteLogFileDTCPermanent(false, "INCOHERENCE #6:" +
                                " Des code(s) defaut(s) ont pu etre releve(s) mais la voiture signale le temoin defaut eteint");
                        break;
                    case 7:
                        Show_Alert("INCOHERENCE:" +
                                " La voiture signale le temoin defaut eteint tout en indiquant des defauts e relever.De plus, le total des defaut(s) releve(s) ne corresponds pas e celui attendu.");
                        WriteLogFileDTCPermanent(false, "INCOHERENCE #7:" +
                                " La voiture signale le temoin defaut eteint tout en indiquant des defauts e releves.De plus, le total des defaut(s) releve(s) ne corresponds pas e celui attendu.");
                        break;

                    default:
                        WriteLogFileDTCPermanent(false, " /!\\ Erreur d'aiguillage /!\\");
                        break;
                }

                // Replaces the count shown at Etape1, which the vehicle announced, with the number
                // actually decoded.
                edit_editText_dtc_nb.setText(String.valueOf(nb_def)); // affiche le nombre de DTC releves
            }
        }
    };

    /**
     * permet d'effectuer le job en arriere plan
     */
    public void DoTheJob() {
        //Reset du buffer port
        try {
            // Clears stale bytes so the first read below gets only the PID 01 reply. A failure is
            // logged and the reading goes on.
            mon_port_DTC.Reset_Buffer();
            WriteLogFileDTCPermanent(true, "Reset Port OK");
        } catch (Exception e) {
            e.printStackTrace();
            WriteLogFileDTCPermanent(true, "Erreur reset port");
        }

        //Lecture du PID 01 (01 01)
        int essai = 0;
        // Up to 3 tries. Etape1 is posted only on a valid reply, so after three failures the
        // screen keeps its previous count and lamp state until Etape2.
        do {
            //Envoi de la commande au port
            try {
                if (mon_port_DTC.WriteMessage("01 01")) {
                    WriteLogFileDTCPermanent(true, "01 01 Envoye");
                } else {
                    WriteLogFileDTCPermanent(true, "Erreur envoi 01 00 ");
                }
            } catch (Exception e) {
                e.printStackTrace();
                WriteLogFileDTCPermanent(true, "Erreur envoi 01 00 :");
            }

            String reponse = mon_port_DTC.ReadAndFilter().message;

            //Traitement de la reponse obtenue par le port bluetooth
            resultat41 = decode_PID01_new(reponse);
            if(resultat41){
                WriteLogFileDTCPermanent(true, "Reponse valide:" + message_filtre);
                WriteLogFileDTCPermanent(true, "      =>Nombre de code defaut =" + String.valueOf(nb_DTC));
                WriteLogFileDTCPermanent(true, "      =>Temoin defaut allume  =" + Lampe_on);

                //envoi du resultat au thread principal
                Send_Message("DTC:Etape1"); // nb de defaut vehicule
            }else{
                // la lecture n'a pas marche, on incremente le nombre d'essai
                essai += 1;
            }
        } while (  (essai < 3) & !(resultat41) );


        //Si protocole CAN 11 bits, on reconfigure l'interface
        if(((mon_port_DTC.selected_protocol == ELM_PROTOCOL.CAN_11bit_500) | (mon_port_DTC.selected_protocol == ELM_PROTOCOL.CAN_11bit_250) )) {
            // Runs after PID 01 and before 0A, and only for the two 11-bit CAN protocols, so only
            // the 0A request goes out with the settings applied there.
            ConfigObdLink();
        }

        //Lecture des codes defauts permanents (0A)
        essai = 0;
        do {
            //Envoi de la commande au port
            try {
                if (mon_port_DTC.WriteMessage("0A")) {
                    WriteLogFileDTCPermanent(true, "0A Envoye");
                } else {
                    WriteLogFileDTCPermanent(true, "Erreur envoi 0A :");
                }
            } catch (Exception e) {
                e.printStackTrace();
                WriteLogFileDTCPermanent(true, "Erreur envoi 0A :Impossible d'acceder au port");
            }

            //Lecture de la reponse (apres une temporisation)
            //Temporisation 330 millisecondes
            try {
                Thread.sleep(330);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            // Both branches wait 1330 ms in total before reading. The two 11-bit CAN protocols take
            // the whole buffer and reassemble a segmented reply; the others take one filtered
            // read.
            String reponse = "";

            //Temporisation 1000 millisecondes
            if(((mon_port_DTC.selected_protocol == ELM_PROTOCOL.CAN_11bit_500) | (mon_port_DTC.selected_protocol == ELM_PROTOCOL.CAN_11bit_250))) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // lecture d'un message ISO 15765 segmente
                reponse = ReadIso15765Msg();
                WriteLogFileDTCPermanent(true, "Reponse ISO 15765 obtenue:" + reponse);
            }else{
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                //Lecture de la reponse
                reponse = mon_port_DTC.ReadAndFilter().message;
                WriteLogFileDTCPermanent(true, "Reponse obtenue:" + reponse);

            }

            //Traitement de la ligne de reponse pour en extraire les defauts
            resultat4A = multi_decode_DTC_new(reponse);

            // Up to 5 tries. A reply decoded with a count mismatch still counts as success and
            // stops the loop.
            if(!resultat4A) {
                // pb de lecture, on incremente le comptage d'essai
                essai += 1;
                WriteLogFileDTCPermanent(true, "Reponse non valide:" + message_filtre);
                WriteLogFileDTCPermanent(true, "     =>Lecture confirmee:" + read_is_confirmed);
                WriteLogFileDTCPermanent(true, "     =>nb_DTC           :" + String.valueOf(nb_def));
            }else{
                WriteLogFileDTCPermanent(true, "Reponse valide:" + message_filtre);
                WriteLogFileDTCPermanent(true, "     =>Lecture confirmee:" + read_is_confirmed);
                WriteLogFileDTCPermanent(true, "     =>nb_DTC           :" + String.valueOf(nb_def));
            }

        } while (  (essai < 5) & !(resultat4A) );

        //envoi d'un message au thread principal
        Send_Message("DTC:Etape2"); // liste de defaut

    }

    /**
     * ELM327 AT command sequence. AT WS warm-starts the interface so later settings begin from its
     * defaults, AT E0 turns echo off so replies do not repeat the command, and AT PC closes the
     * current protocol before one is selected below. Each command has its own read, and a failing
     * command does not stop the next one.
     */
    private void ConfigObdLink() {
        // Envoi de la commande au port
        if (mon_port_DTC.WriteMessage("AT WS")) {
            WriteLogFileDTCPermanent(true, "AT WS Envoye");
        } else {
            WriteLogFileDTCPermanent(true, "Erreur envoi AT WS:");
        }

        //Lecture de la reponse
        ELM_MSG[] msgs = mon_port_DTC.ReadMsgs(mon_port_DTC.delai_attente_long, 2, false);
        WriteLogFileDTCPermanent(true, "Nb de Reponses obtenues:" + String.valueOf(msgs.length));

        for (int i = 0; i < msgs.length; i++) {
            WriteLogFileDTCPermanent(true, "Reponse #" + String.valueOf(i) + " [" + String.valueOf(msgs[i].TimeStamp + "]=>" + msgs[i].message));
        }

        //Envoi de la commande au port
        if (mon_port_DTC.WriteMessage("AT E0")) {
            WriteLogFileDTCPermanent(true, "AT E0 Envoye");
        } else {
            WriteLogFileDTCPermanent(true, "Erreur envoi AT E0");
        }

        //Lecture de la reponse
        msgs = mon_port_DTC.ReadMsgs(mon_port_DTC.delai_attente_long, 2, false);
        WriteLogFileDTCPermanent(true, "Nb de Reponses obtenues:" + String.valueOf(msgs.length));

        for (int i = 0; i < msgs.length; i++) {
            WriteLogFileDTCPermanent(true, "Reponse #" + String.valueOf(i) + " [" + String.valueOf(msgs[i].TimeStamp + "]=>" + msgs[i].message));
        }

        //Envoi de la commande au port
        try {
            if (mon_port_DTC.WriteMessage("AT PC")) {
                WriteLogFileDTCPermanent(true, "AT PC Envoye");
            } else {
                WriteLogFileDTCPermanent(true, "Erreur envoi AT PC ");
            }
        } catch (Exception e) {
            e.printStackTrace();
            WriteLogFileDTCPermanent(true, "Erreur envoi AT PC :");
        }

        //Lecture de la reponse
        WriteLogFileDTCPermanent(true, "Reponse:" + mon_port_DTC.ReadAndFilter().message);


        switch (mon_port_DTC.InterfaceType) {

            // After the protocol is set, CRA limits received frames to ID_Active_ECU, and SH and
            // FC SH set the request and flow-control header to ID_Active_Tester. CFC1 and FC SM0
            // then turn on automatic flow control so segmented 0A replies keep coming. A null ID
            // is sent as the text "null".
            case STN_Bluetooth_16bits:
                //Envoi de la commande au port
                try {
                    WriteLogFileDTCPermanent(true, "at sp " + mon_port_DTC.selected_protocol.ordinal());
                    mon_port_DTC.WriteMessage("at sp " + mon_port_DTC.selected_protocol.ordinal());

                    //Lecture de la reponse
                    WriteLogFileDTCPermanent(true, "Reponse:" + mon_port_DTC.ReadAndFilter().message);

                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogFileDTCPermanent(true, "Erreur at sp " + mon_port_DTC.selected_protocol.ordinal());
                }

                //Envoi de la commande au port
                try {
                    WriteLogFileDTCPermanent(true, "at dp");
                    mon_port_DTC.WriteMessage("at dp");

                    //Lecture de la reponse
                    WriteLogFileDTCPermanent(true, "Reponse:" + mon_port_DTC.ReadAndFilter().message);

                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogFileDTCPermanent(true, "Erreur at dp");
                }

                //Envoi de la commande au port
                try {
                    WriteLogFileDTCPermanent(true, "atcra" + mon_port_DTC.ID_Active_ECU);
                    mon_port_DTC.WriteMessage("atcra" + mon_port_DTC.ID_Active_ECU);

                    //Lecture de la reponse
                    WriteLogFileDTCPermanent(true, "Reponse:" + mon_port_DTC.ReadAndFilter().message);
                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogFileDTCPermanent(true, "Erreur atcra" + mon_port_DTC.ID_Active_ECU);
                }

                //Envoi de la commande au port
                try {
                    WriteLogFileDTCPermanent(true, "atsh" + mon_port_DTC.ID_Active_Tester);
                    mon_port_DTC.WriteMessage("atsh" + mon_port_DTC.ID_Active_Tester);

                    WriteLogFileDTCPermanent(true, "Reponse:" + mon_port_DTC.ReadAndFilter().message);

                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogFileDTCPermanent(true, "Erreur atsh" + mon_port_DTC.ID_Active_Tester);
                }

                //Envoi de la commande au port
                try {
                    WriteLogFileDTCPermanent(true, "atfcsh" + mon_port_DTC.ID_Active_Tester);
                    mon_port_DTC.WriteMessage("atfcsh" + mon_port_DTC.ID_Active_Tester);

                    WriteLogFileDTCPermanent(true, "Reponse:" + mon_port_DTC.ReadAndFilter().message);

                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogFileDTCPermanent(true, "Erreur atfcsh" + mon_port_DTC.ID_Active_Tester);
                }

                //Envoi de la commande au port
                try {
                    WriteLogFileDTCPermanent(true, "atcfc1");
                    mon_port_DTC.WriteMessage("atcfc1");

                    //Lecture de la reponse
                    WriteLogFileDTCPermanent(true, "Reponse:" + mon_port_DTC.ReadAndFilter().message);
                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogFileDTCPermanent(true, "Erreur atcfc1");
                }

                try {
                    WriteLogFileDTCPermanent(true, "atfcsm0");
                    mon_port_DTC.WriteMessage("atfcsm0");

                    //Lecture de la reponse
                    WriteLogFileDTCPermanent(true, "Reponse:" + mon_port_DTC.ReadAndFilter().message);

                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogFileDTCPermanent(true, "Erreur atfcsm0");
                }

                break;

            // Same sequence as above plus ath1, since the MPM_COM branch of ReadIso15765Msg reads
            // the header as the first token of each line.
            case MPM_COM_Bluetooth:

                //Envoi de la commande au port
                try {
                    WriteLogFileDTCPermanent(true, "at sp " + mon_port_DTC.selected_protocol.ordinal());
                    mon_port_DTC.WriteMessage("at sp " + mon_port_DTC.selected_protocol.ordinal());

                    //Lecture de la reponse
                    WriteLogFileDTCPermanent(true, "Reponse:" + mon_port_DTC.ReadAndFilter().message);

                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogFileDTCPermanent(true, "Erreur at sp " + mon_port_DTC.selected_protocol.ordinal());
                }

                //Envoi de la commande au port
                try {
                    WriteLogFileDTCPermanent(true, "at dp");
                    mon_port_DTC.WriteMessage("at dp");

                    //Lecture de la reponse
                    WriteLogFileDTCPermanent(true, "Reponse:" + mon_port_DTC.ReadAndFilter().message);

                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogFileDTCPermanent(true, "Erreur at dp");
                }

                //Envoi de la commande au port
                try {
                    WriteLogFileDTCPermanent(true, "atcra" + mon_port_DTC.ID_Active_ECU);
                    mon_port_DTC.WriteMessage("atcra" + mon_port_DTC.ID_Active_ECU);

                    //Lecture de la reponse
                    WriteLogFileDTCPermanent(true, "Reponse:" + mon_port_DTC.ReadAndFilter().message);
                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogFileDTCPermanent(true, "Erreur atcra" + mon_port_DTC.ID_Active_ECU);
                }

                //Envoi de la commande au port
                try {
                    WriteLogFileDTCPermanent(true, "atsh" + mon_port_DTC.ID_Active_Tester);
                    mon_port_DTC.WriteMessage("atsh" + mon_port_DTC.ID_Active_Tester);

                    WriteLogFileDTCPermanent(true, "Reponse:" + mon_port_DTC.ReadAndFilter().message);

                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogFileDTCPermanent(true, "Erreur atsh" + mon_port_DTC.ID_Active_Tester);
                }

                //Envoi de la commande au port
                try {
                    WriteLogFileDTCPermanent(true, "atfcsh" + mon_port_DTC.ID_Active_Tester);
                    mon_port_DTC.WriteMessage("atfcsh" + mon_port_DTC.ID_Active_Tester);

                    WriteLogFileDTCPermanent(true, "Reponse:" + mon_port_DTC.ReadAndFilter().message);

                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogFileDTCPermanent(true, "Erreur atfcsh" + mon_port_DTC.ID_Active_Tester);
                }

                //Envoi de la commande au port
                try {
                    WriteLogFileDTCPermanent(true, "atcfc1");
                    mon_port_DTC.WriteMessage("atcfc1");

                    //Lecture de la reponse
                    WriteLogFileDTCPermanent(true, "Reponse:" + mon_port_DTC.ReadAndFilter().message);
                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogFileDTCPermanent(true, "Erreur atcfc1");
                }

                try {
                    WriteLogFileDTCPermanent(true, "atfcsm0");
                    mon_port_DTC.WriteMessage("atfcsm0");

                    //Lecture de la reponse
                    WriteLogFileDTCPermanent(true, "Reponse:" + mon_port_DTC.ReadAndFilter().message);

                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogFileDTCPermanent(true, "Erreur atfcsm0");
                }


                try {
                    WriteLogFileDTCPermanent(true, "ath1");
                    mon_port_DTC.WriteMessage("ath1");

                    //Lecture de la reponse
                    WriteLogFileDTCPermanent(true, "Reponse:" + mon_port_DTC.ReadAndFilter().message);

                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogFileDTCPermanent(true, "ath1");
                }

                break;

            // Same sequence as for STN_Bluetooth_16bits, applied to every other interface type.
            default:
                //Envoi de la commande au port
                try {
                    WriteLogFileDTCPermanent(true, "at sp " + mon_port_DTC.selected_protocol.ordinal());
                    mon_port_DTC.WriteMessage("at sp " + mon_port_DTC.selected_protocol.ordinal());

                    //Lecture de la reponse
                    WriteLogFileDTCPermanent(true, "Reponse:" + mon_port_DTC.ReadAndFilter().message);

                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogFileDTCPermanent(true, "Erreur at sp " + mon_port_DTC.selected_protocol.ordinal());
                }

                //Envoi de la commande au port
                try {
                    WriteLogFileDTCPermanent(true, "at dp");
                    mon_port_DTC.WriteMessage("at dp");

                    //Lecture de la reponse
                    WriteLogFileDTCPermanent(true, "Reponse:" + mon_port_DTC.ReadAndFilter().message);

                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogFileDTCPermanent(true, "Erreur at dp");
                }

                //Envoi de la commande au port
                try {
                    WriteLogFileDTCPermanent(true, "atcra" + mon_port_DTC.ID_Active_ECU);
                    mon_port_DTC.WriteMessage("atcra" + mon_port_DTC.ID_Active_ECU);

                    //Lecture de la reponse
                    WriteLogFileDTCPermanent(true, "Reponse:" + mon_port_DTC.ReadAndFilter().message);
                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogFileDTCPermanent(true, "Erreur atcra" + mon_port_DTC.ID_Active_ECU);
                }

                //Envoi de la commande au port
                try {
                    WriteLogFileDTCPermanent(true, "atsh" + mon_port_DTC.ID_Active_Tester);
                    mon_port_DTC.WriteMessage("atsh" + mon_port_DTC.ID_Active_Tester);

                    WriteLogFileDTCPermanent(true, "Reponse:" + mon_port_DTC.ReadAndFilter().message);

                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogFileDTCPermanent(true, "Erreur atsh" + mon_port_DTC.ID_Active_Tester);
                }

                //Envoi de la commande au port
                try {
                    WriteLogFileDTCPermanent(true, "atfcsh" + mon_port_DTC.ID_Active_Tester);
                    mon_port_DTC.WriteMessage("atfcsh" + mon_port_DTC.ID_Active_Tester);

                    WriteLogFileDTCPermanent(true, "Reponse:" + mon_port_DTC.ReadAndFilter().message);

                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogFileDTCPermanent(true, "Erreur atfcsh" + mon_port_DTC.ID_Active_Tester);
                }

                //Envoi de la commande au port
                try {
                    WriteLogFileDTCPermanent(true, "atcfc1");
                    mon_port_DTC.WriteMessage("atcfc1");

                    //Lecture de la reponse
                    WriteLogFileDTCPermanent(true, "Reponse:" + mon_port_DTC.ReadAndFilter().message);
                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogFileDTCPermanent(true, "Erreur atcfc1");
                }

                try {
                    WriteLogFileDTCPermanent(true, "atfcsm0");
                    mon_port_DTC.WriteMessage("atfcsm0");

                    //Lecture de la reponse
                    WriteLogFileDTCPermanent(true, "Reponse:" + mon_port_DTC.ReadAndFilter().message);

                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogFileDTCPermanent(true, "Erreur atfcsm0");
                }

                break;
        }

    }

    /**
     * Permet d'effectuer lecture des dtc en task de fond
     */
    private void ReleveDTC() {
        //Lancement Progress Dialog
        progressDialog = new ProgressDialog(this);
        // The dialog is shown on the UI thread. DoTheJob runs on a new thread and hands its
        // results back through handler, because views may only be changed on the UI thread.
        progressDialog.setMessage("Releve des codes defauts permanents en cours");
        progressDialog.show();

        // Start lengthy operation in a background thread
        releve = new Thread(new Runnable() {
            public void run() {
                //On lance le releve
                try {
                    DoTheJob();
                } catch (NullPointerException e) {
                    // onDestroy has closed the port under the read
                    if (!isDestroyed()) throw e;
                }
                //Destruction du Progress Dialog
                progressDialog.dismiss();
            }
        });
        releve.start();
    }

    /**
     * Permet d'ouvrir le port bluetooth
     */
    private void OpenPort() {
        // Up to 5 connection attempts with a 1 s pause. A failed attempt disconnects before the
        // next one, and after five failures is_connected is false.
        int i = 0;
        Boolean tentative;

        do {
            //Ouverture du port de communication
            tentative = mon_port_DTC.Connect();
            if (tentative) {
                mon_port_DTC.is_connected = true;
                WriteLogFileDTCPermanent(false, "Port Ouvert avec succes");
                break;
            } else {
                i += 1;
                WriteLogFileDTCPermanent(false, "Echec tentative de connexion Bluetooth #" + String.valueOf(i));
                //On essaye de casser la communication avant de reessayer
                mon_port_DTC.Disconnect();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mon_port_DTC.is_connected = false;
            }
        } while (i < 5);

    }

    /**
     * Permet d'afficher une fenetre d'alerte
     *
     * @param message
     */
    //Alerte
    private void Show_Alert(String message) {
        // Not cancelable: the dialog closes only through its OK button.
        alertDialog = new AlertDialog.Builder(DTC_permament.this).create();

        // Setting Dialog Title
        alertDialog.setCancelable(false);
        alertDialog.setTitle("OBD Diag & Scan");

        // Setting Dialog Message
        alertDialog.setMessage(message);

        // Setting OK Button
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Permet de lancer la procedure de reset
     */
    private void button_RAZ_Permanent_Click() {

        // Two confirmation dialogs come before the reset, and "Annuler" in either one stops it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("OBD Diag & Scan");

        //Affichage du message de mise ne garde
        builder.setMessage("Avertissement:" +
                "\n1-Les donnees gelees vont etre ecrasees" +
                "\n2-L'ensemble des codes defauts (DTC) va etre ecrase" +
                "\n3-Le voyant defaut 'Check Engine' va etre eteint" +
                "\nVeuillez confirmer votre choix")
                .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                RAZ_Permanent_Step2();
            }
        }).setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Deuxieme etape du reset
     */
    public void RAZ_Permanent_Step2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("OBD Diag & Scan");

        //Affichage du message de mise ne garde
        builder.setMessage("Veuillez \u00c3\u00a0 ce que le moteur soit eteint MAIS que la clef de contact soit sur ON")
                .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                RAZ_Permanent_Step3();
            }
        }).setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * permet de lancer effctivement la procedure de reset
     */
    public void RAZ_Permanent_Step3() {
        //Reset des DTC
        //Envoi de la commande au port
        try {
            // Service 04 asks the ECU to clear stored codes and freeze frame data. It is sent on
            // the UI thread as soon as the second dialog is confirmed.
            if (mon_port_DTC.WriteMessage("04")) {
                WriteLogFileDTCPermanent(true, "04 Envoye");
            } else {
                WriteLogFileDTCPermanent(true, "Erreur envoi 04 :");
                Show_Alert("Connexion Bluetooth perdue !");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            WriteLogFileDTCPermanent(true, "Erreur envoi 04 : Impossible d'acceder au port");
            Show_Alert("Connexion Bluetooth perdue !");
            return;
        }

        //Lecture de la reponse
        String reponse = mon_port_DTC.ReadAndFilter().message;
        WriteLogFileDTCPermanent(true, "Reponse vehicule: " + reponse);

        // The display is set to lamp off, zero codes and an unconfirmed read without parsing the
        // reply above.
        checkBox_dtc_mil.setText("OFF");
        checkBox_dtc_mil.setChecked(false); //la lampe defaut est eteinte apres le reset
        edit_editText_dtc_nb.setText("0"); // la vehicule ne signale aucun defaut
        checkBox_dtc_readOK.setChecked(false); //la lecture n'est pas effectuee.

        // creation spinner
        // au depart on met qu'un seul elt pour ignorer la lecture si le bouton est actionne
        adapter = new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A single placeholder entry, so the description call below shows the "no code" text.
        adapter.add("Pas de defaut");
        spinner.setAdapter(adapter);

        //On affiche la description associee au premier element (juste pour mise en forme)
        affiche_description();

        //Message de fin du RAZ
        AlertDialog.Builder builderMessage = new AlertDialog.Builder(context);
        builderMessage.setTitle("OBD Diag & Scan");
        builderMessage.setMessage("Reset Effectue").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //nothing
            }
        });
        AlertDialog alerteResetMessage = builderMessage.create();
        alerteResetMessage.show();
        // The reset button stays disabled for the rest of this screen's life.
        btRAZ.setEnabled(false); // le bouton est desactive
    }

    /**
     * permet d'afficher la description du defaut selectionne
     */
    private void affiche_description() {
        //Mise en forme de la liste des DTC
        String dtc_courant;
        // Before the first Etape2 the adapter is null. The exception then leaves dtc_courant empty
        // and the "no code" text is shown; a position beyond the adapter does the same.
        try {
            dtc_courant = ((String) adapter.getItem(DTC_position)).toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
            dtc_courant = "";
        }
        // The comparisons are made on upper-cased text, so "Pas de defaut" is upper-cased too.
        // "P0000" also counts as no code.
        if (dtc_courant.isEmpty() | dtc_courant.equals("Pas de defaut".toUpperCase()) | dtc_courant.equals("P0000")) {
            //cas où il n'y a pas de code defaut
            editText_dtc_design.setText("Votre vehicule n'indique pas de code defaut");
            editText_dtc_cause.setText("Aucune cause de panne");

        } else if (dtc_courant.equals("Erreur de lecture".toUpperCase())) {
            //cas où la lecture a echoue
            editText_dtc_design.setText("Lecture impossible");
            editText_dtc_cause.setText("Lecture impossible");
        } else {
            //Recherche du DTC dans la base
            //Test de specificite du DTC
            int cas = 0;
            // cas gains 1 for a manufacturer-specific code and 2 when no manufacturer is set. With
            // 3 (specific, no manufacturer), no branch matches and both fields keep their previous
            // text.
            if (dtc_is_specific(dtc_courant)) {
                //cas où le DTC est specifique au construteur selectionne
                cas += 1;
            }

            if (MainActivity.Current_Vehicule.Constructeur.isEmpty()) {
                //cas où aucun constructeur n'est specifie
                cas += 2;
            }

            switch (cas) {
                case 0:
                    //cas ou le DTC n'est pas specifique et qu'un constructeur a ete donne
                    search_dtc_into_database("DTC_ISO", dtc_courant);
                    break;

                case 1:
                    //cas ou le DTC est specifique et qu'un constructeur a ete donne
                    monStatusLabel.setText("Constructeur selectionne : " + MainActivity.Current_Vehicule.Constructeur);
                    search_dtc_into_database(MainActivity.Current_Vehicule.dtc_table, dtc_courant);
                    break;

                case 2:
                    //cas ou le DTC n'est pas specifique et qu'aucun constructeur n'a ete donne
                    search_dtc_into_database("DTC_ISO", dtc_courant);
                    break;
            }
        }

        return;
    }


    /**
     * permet de crypter le message avant son inscription dans le log
     *
     * @param message
     * @return
     */
    //Cryptage du message ecrit dans le log
    public String Encrypt(String message) {
        // Each char is XORed with 0xaaaa, and applying the same XOR again restores the text.
        // Example: 'A' (0x41) becomes 0xAAEB. The output has the same length as the input.
        String resultat = "";
        for (int i = 0; i < message.length(); i++) {
            resultat = resultat + (char) (message.charAt(i) ^ 0xaaaa);
        }
        return resultat;
    }

    /**
     * permet de rechercher la table des DTC associee au construteur
     * Cela noous permet d'acceder aux info relative au DTC specifique au constructeur
     *
     * @param nomconstructeur
     * @return
     */
    private String search_dtc_table_name_into_database(String nomconstructeur) {

        // Creation database
        DB mydb = new DB(this);

        try {
            mydb.create();
        } catch (IOException ioe) {
            WriteLogFileDTCPermanent(false, "impossible de creer la base de donnees");
            throw new Error("Unable to create database");
        }
        //On ouvre la base de donnees
        if (mydb.open()) {

            //Access DB
            String reponse = mydb.getDtcTable(nomconstructeur);

            return reponse;
        } else {
            // Called from onCreate before the fields are bound
            editText_dtc_design = (EditText) findViewById(R.id.editText_dtc_design);
            editText_dtc_cause = (EditText) findViewById(R.id.editText_dtc_cause);
            editText_dtc_design.setText("Erreur lors de l'acces e la base de donnees !");
            editText_dtc_cause.setText("Pas d'information disponible");
            WriteLogFileDTCPermanent(false, "impossible d'ouvrir la base de donnees");
            return "erreur_base";
        }
    }


    // Envoi de message au thread principal
    private void Send_Message(String message) {
        // The key "ObdDiag&Scan" must match the one read in handleMessage.
        Bundle b = new Bundle();
        Message msg = handler.obtainMessage();
        b.putString("ObdDiag&Scan", message);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /**
     * permet de netoyer les chaines de caracteres obtenus sur le port bluetooth
     * utiliser pour analyser les DTC en mode confirme
     *
     * @param mon_tableau: tableau à nettoyer
     * @return: retourne le tableau nettoye
     */
    private String[] nettoyage_string(String[] mon_tableau) {
        // The first pass cleans and counts the non-empty entries, and the second copies them, so
        // the result keeps input order and may be shorter. An all-empty input gives a zero-length
        // array, which callers treat as no response.
        String[] mon_nouveau_tableau = new String[mon_tableau.length];

        int nb_valide = 0;
        //on enleve les caracteres de fins de ligne
        for (int i = 0; i < mon_tableau.length; i++) {

            //On enleve tout les caracteres qui pourrait avoir la chaine
            mon_nouveau_tableau[i] = mon_tableau[i].replace("\r", " ");
            mon_nouveau_tableau[i] = mon_nouveau_tableau[i].replace("\n", " ");
            mon_nouveau_tableau[i] = mon_nouveau_tableau[i].replace(">", " ");
            mon_nouveau_tableau[i] = mon_nouveau_tableau[i].trim();

            if (!mon_nouveau_tableau[i].isEmpty()) {
                nb_valide += 1;
            }
        }

        //on copie dan s le tableau les messages valides
        String[] msg_valide = new String[nb_valide];
        int j = 0;
        for (int i = 0; i < mon_tableau.length; i++) {

            if (!mon_nouveau_tableau[i].isEmpty()) {
                msg_valide[j] = mon_nouveau_tableau[i];
                j += 1;
            }
        }

        return msg_valide;
    }

    /**
     * permet de reconstruire les lignes MPM COM recues sans espaces (header puis octets de donnees)
     *
     * @param msgs: tableau contenant la reponse
     */
    private String[] MPM_COM_rebuilt(String[] msgs) {
        // The output has as many entries as the input, in the same order.
        String[] mon_nouveau_tableau = new String[msgs.length];
        String msg = "";
        // On reconstruit le tableau de reponse de l'interface MPM_COM
        Log.d("WriteLogFile", "MPM_COM Rebuilt :Nb de messages :" + msgs.length);
        for (int i = 0; i < msgs.length; i++) {
            Log.d("WriteLogFile", "Msg Brut #" + String.valueOf(i) + ":" + msgs[i]);
        }

        for (int i = 0; i < msgs.length; i++) {
            msg = msgs[i];
            //on traite les lignes sans separateur
            int taille_tableau = msg.split(" ").length;
            if ((taille_tableau == 1) && (!msg.isEmpty())) {
                StringBuilder myLine = new StringBuilder("");
                try {

                    // An odd length means a 3-digit header followed by whole bytes; an even length
                    // means a 2-digit header. Example: "7E803410183" (11 characters) becomes "7E8
                    // 03 41 01 83". Lines that already contain a space pass through unchanged.
                    if (IsOdd(msg.length())) {
                        //cas où le nombre de caractere est impair alors le header est sur 3 chiffres
                        // on traite le header du message
                        myLine.append(msg.substring(0, 3));

                        // puis les octets de donnes
                        int reste = (msg.length() - 3) / 2;
                        for (int j = 0; j < reste; j++) {
                            myLine.append(" " + msg.substring((2 * j + 3), (2 * j + 3) + 2));
                        }

                    } else {
                        // cas où le nombre de caractere est pair alors le header est sur 2 chiffres
                        // on traite le header du message
                        myLine.append(msg.substring(0, 2));

                        // puis les octets de donnes
                        int reste = (msg.length() - 2) / 2;
                        for (int j = 0; j < reste; j++) {
                            myLine.append(" " + msg.substring((2 * j + 2), (2 * j + 2) + 2));
                        }
                    }

                    msg = myLine.toString().trim();
                    Log.d("WriteLogFile", "MPM COM rebuilt : " + msg);

                } catch (Exception e) {
                    // A one-character line fails at the header and becomes an empty string.
                    // Otherwise the part already built is kept.
                    msg = myLine.toString().trim();
                    Log.d("WriteLogFile", "Erreur MPM COM rebuilt : " + msg);
                }
            }
            mon_nouveau_tableau[i] = msg;
        }

        return mon_nouveau_tableau;

    }


    /**
     * permet de lire et reassembler une reponse ISO 15765 segmentee
     *
     * @return
     */
    private String Get_Iso15765_Answer_New() {
        // Same reassembly as the default branch of ReadIso15765Msg, but a port failure returns an
        // empty string.
        String reponse;
        String[] msgs;

        String Message_Brut = "";
        // on recupere tout ce qu'il y a dans le buffer
        try {
            Message_Brut = mon_port_DTC.Get_Buffer();
        } catch (Exception e) {
            e.printStackTrace();
            WriteLogFileDTCPermanent(false, "Pb Acces au Port");
            return "";
        }

        DTC_permament.this.WriteLogFileDTCPermanent(true, "ISO 15765-Reponse brute buffer :" + Message_Brut);

        // nettoyage du tableau
        msgs = Message_Brut.split("\r");
        String[] mon_nouveau_tableau = nettoyage_string(msgs);

        // affichage du message nettoye
        for (int i = 0; i < mon_nouveau_tableau.length; i++) {
            DTC_permament.this.WriteLogFileDTCPermanent(true, "Ligne #" + String.valueOf(i) + ": " + mon_nouveau_tableau[i]);
        }

        // on copie le message nettoye pour travailler dessus
        msgs = mon_nouveau_tableau;

        //en cas de pb de lecture (msgs = 0) on renvoi la reponse vide
        if (msgs.length == 0) {
            // An empty buffer gives this error text rather than an empty string.
            return "Erreur ISO15765: pas de reponse";
        }

        // si le header est different de 3 octets alors la tete de messge n'est pas valide
        if (mon_nouveau_tableau[0].length() != 3) {
            // on renvoi les caracteres recus en clair mais cela ne devrait jamais arriver.
            return msgs[0];
        }

        //on interprete les headers
        int header_length = 0;
        try {
            // The header line is three hex digits, and the last two are read as the byte count;
            // "00A" gives 10.
            header_length = MainActivity.Convert_hexa_to_dec(msgs[0].substring(1));
        } catch (Exception e) {
            e.printStackTrace();
            return "Erreur ISO15765: debut de sequence message segmente non valide";
        }

        //CALCUL DU nombre de ligne attendues
        int lg_msg = (header_length - 6);// 6 octets = 6 caracteres hexa utiles
        // The header gives the total byte count. The first numbered line carries 6 bytes and each
        // following line up to 7. Example: header "014" is 20 bytes, which leaves 14 after the
        // first line, so 2 full lines, no partial line and 3 numbered lines. msgs must then hold
        // at least 4 entries, counting the header line.
        int nb_message_complet = lg_msg / 7;
        int nb_message_partiel = ((lg_msg - nb_message_complet * 7) > 0 ? 1 : 0);

        int nb_ligne_attendues = nb_message_complet + nb_message_partiel + 1; //le +1 est pour la ligne d'entete

        //si on ne la pas suffisament de lignes on envoi un message d'erreur
        if (msgs.length < (nb_ligne_attendues + 1)) {
            return "Erreur ISO15765: nombre de lignes segmentees inferieur e celui attendu";
        }

        //on reconstruit le message de facon lineaire
        String message = "";
        for (int i = 0; i < nb_ligne_attendues; i++) {
            try {
                String str = msgs[i + 1]; //on passer la premiere ligne correspondant a la header
                // Each data line must start with its index and a colon ("0:", "1:", ...) in order;
                // any gap or reordering rejects the whole message.
                if (!str.substring(0, 2).equals(String.valueOf(i) + ":")) {
                    return "Erreur ISO15765: message ISO 15765 segmente non conforme";
                }

                message += str.substring(2).trim() + " ";

            } catch (Exception e) {
                e.printStackTrace();
                return "Erreur ISO15765: impossible de reassambler le message";
            }

        }

        //On enleve tous les caracteres superflus si besoin
        try {
            String[] tab = message.trim().split(" ");
            reponse = "";
            // Keeps only header_length tokens, which drops the padding that fills the last line.
            // Example: 10 bytes spread over "0:" (6) and "1:" (7) leaves 3 padding tokens out.
            for (int i = 0; i < header_length; i++) {
                reponse = reponse + tab[i] + " ";
            }
            reponse = reponse.trim();
        } catch (Exception e) {
            e.printStackTrace();
            reponse = "Erreur ISO15765: nettoyage final du message";
        }

        return reponse;
    }


    /**
     * permet de lire et reassembler une reponse ISO 15765 segmentee,
     * avec un traitement specifique pour l'interface MPM COM
     *
     * @return
     */
    private String ReadIso15765Msg() {
        // Error cases return readable text instead of throwing; none of them can pass the "4A"
        // check of the decoder.
        String reponse = "";
        String[] msgs;

        String Message_Brut = "";
        // on recupere tout ce qu'il y a dans le buffer
        try {
            Message_Brut = mon_port_DTC.Get_Buffer();
        } catch (Exception e) {
            e.printStackTrace();
            WriteLogFileDTCPermanent(false, "Pb Acces au Port");
            return "Pb Acces au Port";
        }

        DTC_permament.this.WriteLogFileDTCPermanent(true, "ISO 15765-Reponse brute buffer :" + Message_Brut);

        // nettoyage du tableau
        msgs = Message_Brut.split("\r");
        String[] mon_nouveau_tableau = nettoyage_string(msgs);

        // affichage du message nettoye
        for (int i = 0; i < mon_nouveau_tableau.length; i++) {
            DTC_permament.this.WriteLogFileDTCPermanent(true, "Ligne #" + String.valueOf(i) + ": " + mon_nouveau_tableau[i]);
        }

        // on copie le message nettoye pour travailler dessus
        msgs = mon_nouveau_tableau;

        //en cas de pb de lecture (msgs = 0) on renvoi la reponse vide
        if (msgs.length == 0) {
            // This error text, like the others returned here, does not start with "4A".
            // multi_decode_DTC_new rejects it, so the 0A retry loop carries on.
            return "Erreur ISO15765: pas de reponse";
        }

        // Specifique au protocol MPM COM
        switch (mon_port_DTC.InterfaceType) {

            case MPM_COM_Bluetooth:

                // reconstruction des lignes sans separateur
                String[] lignes = MPM_COM_rebuilt(msgs);
                int compteur = 0;
                int lg_total_msg = 0;
                int lg_courante = 0;

                // The loop ends once lg_courante reaches lg_total_msg. Both start at 0, so a first
                // line that is neither a single nor a first frame ends it after one pass with
                // reponse still empty.
                try {
                do {

                    WriteLogFileDTCPermanent(false, "Ligne=" + lignes[compteur]);

                    //on enleve les caracteres vides
                    String[] valeur = nettoyage_string(lignes[compteur].split(" "));

                    // le header fait moins de 3 caracteres
                    // La trame n'est pas valide
                    if (valeur[0].length() < 3) {
                        // This branch expects the header as the first token and the PCI byte as
                        // the second; ConfigObdLink sends ath1 for this interface.
                        return "Erreur MPMCOM+ISO15765: pas de header";
                    }

                    // octet PCI : type de trame dans le quartet haut
                    int theByte = MainActivity.Convert_hexa_to_dec(valeur[1]);
                    WriteLogFileDTCPermanent(false, "the_byte=" + Integer.toString(theByte));

                    // The high nibble of the PCI byte gives the frame type: 0 is a single frame
                    // with its length in the low nibble, 0x10 a first frame, 0x20 a consecutive
                    // frame. Any other type adds nothing and moves on to the next line.
                    switch (theByte & 0xf0) {
                        case 0:
                            //trame simple
                            // on recupere la taille du message
                            WriteLogFileDTCPermanent(false, "case 0:");
                            // Example: "7E8 06 41 01 83 07 E5 00" gives PCI 0x06, so the six
                            // tokens after it form the answer.
                            int taille_msg = (theByte & 0x0f);
                            for (int i = 0; i < taille_msg; i++) {
                                reponse += (valeur[i + 2] + " ");
                            }
                            return reponse.trim();

                        case 16:
                            //premiere trame d'un message segmente
                            //on recupere la taille du message
                            WriteLogFileDTCPermanent(false, "case 10:");
                            // The total length is taken from the token after the PCI byte alone.
                            lg_total_msg = MainActivity.Convert_hexa_to_dec(valeur[2]);

                            // la premiere trame contient 6 octets
                            for (int i = 0; i < 6; i++) {
                                // A first frame carries 6 data bytes after the PCI and length
                                // tokens, so lg_courante starts at 6.
                                reponse += valeur[3 + i] + " ";
                            }
                            lg_courante = 6;
                            break;

                        case 32:
                            //trame consecutive : jusqu'a 7 octets
                            WriteLogFileDTCPermanent(false, "case 20:");
                            int j = 0;
                            // Copies up to 7 bytes or until the announced total is reached, so the
                            // padding of the last frame is never appended. Example: a total of 10
                            // after a 6-byte first frame takes 4 bytes from the next line.
                            do {
                                lg_courante += 1;
                                reponse += valeur[j + 2] + " ";
                                j++;
                            } while ((j < 7) & (lg_courante != lg_total_msg));

                            if (lg_courante == lg_total_msg) {
                                // on a lu suffisemment de message, on envoi la reponse
                                return reponse.trim();
                            }
                            break;
                    }

                    compteur += 1;
                    WriteLogFileDTCPermanent(false, "compteur=" + Integer.toString(compteur));
                } while (lg_courante < lg_total_msg);
                } catch (ArrayIndexOutOfBoundsException e) {
                    // Fewer lines or bytes than announced
                    return "Erreur ISO15765: message ISO 15765 segmente non conforme";
                }
                break;

            default:

                // si le header est different de 3 octets alors la tete de messge n'est pas valide
                if (mon_nouveau_tableau[0].length() != 3) {
                    // on renvoi les caracteres recus en clair mais cela ne devrait jamais arriver.
                    return msgs[0];
                }

                //on interprete les headers
                int header_length = 0;
                try {
                    // The header line must be three characters. Its last two hex digits give the
                    // byte count.
                    header_length = MainActivity.Convert_hexa_to_dec(msgs[0].substring(1));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "Erreur ISO15765: debut de sequence message segmente non valide";
                }

                //CALCUL DU nombre de ligne attendues
                int lg_msg = (header_length - 6);// 6 octets = 6 caracteres hexa utiles
                // Same count as above. Example: header "00A" is 10 bytes, so lg_msg 4 gives 0 full
                // lines and 1 partial line. The lines "0:" and "1:" are expected, and msgs needs
                // at least 3 entries.
                int nb_message_complet = lg_msg / 7;
                int nb_message_partiel = ((lg_msg - nb_message_complet * 7) > 0 ? 1 : 0);

                int nb_ligne_attendues = nb_message_complet + nb_message_partiel + 1; //le +1 est pour la ligne d'entete

                //si on ne la pas suffisament de lignes on envoi un message d'erreur
                if (msgs.length < (nb_ligne_attendues + 1)) {
                    return "Erreur ISO15765: nombre de lignes segmentees inferieur e celui attendu";
                }

                //on reconstruit le message de facon lineaire
                String message = "";
                for (int i = 0; i < nb_ligne_attendues; i++) {
                    try {
                        String str = msgs[i + 1]; //on passer la premiere ligne correspondant a la header
                        // Same rule as in Get_Iso15765_Answer_New: the lines must carry their
                        // indexes in order.
                        if (!str.substring(0, 2).equals(String.valueOf(i) + ":")) {
                            return "Erreur ISO15765: message ISO 15765 segmente non conforme";
                        }

                        message += str.substring(2).trim() + " ";

                    } catch (Exception e) {
                        e.printStackTrace();
                        return "Erreur ISO15765: impossible de reassambler le message";
                    }

                }

                WriteLogFileDTCPermanent(false, "Msg avant netoyage:" + message);

                //On enleve tous les caracteres superflus si besoin
                try {
                    String[] tab = message.trim().split(" ");
                    reponse = "";
                    // The trim to header_length tokens removes the padding of the last line; a
                    // shortfall throws and gives the cleanup error text.
                    for (int i = 0; i < header_length; i++) {
                        reponse = reponse + tab[i] + " ";
                    }
                    reponse = reponse.trim();
                } catch (Exception e) {
                    e.printStackTrace();
                    reponse = "Erreur ISO15765: nettoyage final du message";
                }

                break;
        }
        return reponse;

    }

    /**
     * decodage du PID 01 : nombre de DTC et etat du temoin defaut
     */
    private Boolean decode_PID01_new(String message_brut) {
        Boolean is_valid = false;
        message_brut = message_brut.replace("\r", " ");
        message_brut = message_brut.replace(">", " ");
        message_brut = message_brut.trim();

        message_filtre = message_brut;

        // An empty reply, one shorter than 17 characters, or one not starting with "41 01" resets
        // nb_DTC to 0 and the lamp to off before returning false, so a failed try never keeps
        // values from an earlier one. 17 characters is the length of "41 01 83 07 E5 00", six
        // bytes with single spaces.
        if (message_brut.isEmpty()) {
            nb_DTC = 0;
            Lampe_on = false;
            return false;
        } else if (message_brut.length() < 17) {
            // cas où le message est trop court

            nb_DTC = 0;
            Lampe_on = false;
            return false;

        } else if (!(message_brut.substring(0, 2 + 1 + 2).equals("41 01"))) {
            // incoherence dans le message recu de la part de l'ECM
            nb_DTC = 0;
            Lampe_on = false;
            return false;
        } else {
            // on suppose le message valide

            //MAJ de lecture confirmee
            is_valid = true;

            //MAJ du nb_DTC & de la lampe on
            //extraction du code MIL
            int code = MainActivity.Convert_hexa_to_dec(message_brut.substring(6, 8));
            // Only bit 7 of the byte after "41 01" survives the shift, so it alone sets the lamp
            // flag, and the low seven bits give the count. Example: "41 01 83 07 E5 00" gives
            // 0x83, so the lamp is on and nb_DTC is 3.
            Lampe_on = (((code & 0xf0) >> 7) == 1 ? true : false);
            nb_DTC = code & 0x7f;

        }

        return is_valid;
    }

    /**
     * permet de mettre en forme le DTC
     *
     * @param p1
     * @param p2
     * @return
     */
    private String mise_en_forme_DTC_new(int p1, int p2) {
        // The top two bits of the first byte choose the letter (00 P, 01 C, 10 B, 11 U). The
        // remaining six bits and the second byte become four hex digits. Example: p1=0x01, p2=0x33
        // gives "P0133"; p1=0xC1, p2=0x00 gives "U0100".
        int code1 = (p1 & 0xc0) >> 6;

        String myDTC = "";
        switch (code1) {

            case 0:
                //cas Powertrain
                //prefixe P
                myDTC += "P";
                break;
            case 1:
                //cas chassis
                //prefixe C
                myDTC += "C";
                break;
            case 2:
                //cas body
                //prefixe B
                myDTC += "B";
                break;

            case 3:
                //cas reseau
                //prefixe U
                myDTC += "U";
                break;
            default:
                break;
        }

        // Integer.toHexString gives lowercase letters, so a code can come out as "P01a2"; the
        // spinner upper-cases entries when it adds them. Since p1 & 0x3f is at most 0x3f, the
        // first digit here is always 0 to 3.
        String partie1 = Integer.toHexString(p1 & 0x3f);
        if (partie1.length() == 1) {
            partie1 = "0" + partie1;
        }

        myDTC += partie1;

        // This stays two digits only while p2 is at most 0xff.
        String partie2 = Integer.toHexString(p2);
        if (partie2.length() == 1) {
            partie2 = "0" + partie2;
        }
        myDTC += partie2;

        if (myDTC == "P0000") {
            myDTC = "Pas de defaut";
        }

        return myDTC;
    }

    /**
     * permet de traiter l'ensemble des DTC du premier au dernier message
     *
     * @param message_brut
     * @return
     */
    private Boolean multi_decode_DTC_new(String message_brut) {
        //remise à zero des variables globales
        read_is_confirmed = false; //non confirme par defaut
        nb_def = 0;
        // The list object is replaced on every call, so after the retry loop the UI thread sees
        // only the list from the last attempt. Every failing path adds one "Erreur de lecture"
        // entry; the spinner then shows it and affiche_description maps it to "Lecture
        // impossible".
        DTC_list = new ArrayList<String>();

        //On commence par nettoyer la reponse (on enleve les caracteres speciaux)
        // décodage de la trame de debut
        message_brut = message_brut.replace("\r", " ");
        message_brut = message_brut.replace(">", " ");
        message_brut = message_brut.trim();

        message_filtre = message_brut;

        if (message_brut.isEmpty()) {
            read_is_confirmed = false;
            nb_def = 0;
            DTC_list.add("Erreur de lecture");
            return false;
        } else if (message_brut.length() < 5) {
            // cas où le message est trop court

            read_is_confirmed = false;
            nb_def = 0;
            DTC_list.add("Erreur de lecture");
            return false;

        } else if (!(message_brut.substring(0, 2).equals("4A"))) {
            // incoherence dans le message recu de la part de l'ECM
            read_is_confirmed = false;
            nb_def = 0;
            DTC_list.add("Erreur de lecture");
            return false;
        } else {
            // on suppose le message valide


            //creation du tableau de 2 octecs
            try {
                // Drops the "4A" service byte, so message_filtre and the logged text hold only the
                // data tokens.
                message_brut = message_brut.substring(2);
                message_brut = message_brut.trim();
                message_filtre = message_brut;
                String[] mon_message = message_brut.split(" ");
                int[] tableau_octets = new int[mon_message.length];
                for (int i = 0; i < mon_message.length; i++) {
                    tableau_octets[i] = MainActivity.Convert_hexa_to_dec(mon_message[i]);
                }

                // une liste de DTC seule contient un nombre pair de termes
                if (Math.IEEEremainder(tableau_octets.length, 2) == 0) {

                    if (tableau_octets.length < 2) {
                        //il n'y a pas assez de code en memoire
                        read_is_confirmed = false;
                        nb_def = 0;
                        DTC_list.add("Erreur de lecture");
                        return false;
                    }

                    //on compte le nombre de codes
                    for (int i = 0; i < tableau_octets.length; i += 2) {
                        //On ajoute le DTC de tableau_octets[i+1] et tableau_octets[i] si le DTC existe
                        if (!((tableau_octets[i] == 0x00) & (tableau_octets[i + 1] == 0x00))) {
                            // A 00 00 pair is padding and is never added, so nb_def can be lower
                            // than the number of pairs. "4A 00 00" returns true with an empty
                            // list.
                            DTC_list.add(mise_en_forme_DTC_new(tableau_octets[i], tableau_octets[i + 1]));
                        }
                    }

                    //on dit que l'on a lu les messages
                    read_is_confirmed = true;
                    nb_def = DTC_list.size();
                    return true;
                } else {
                    // nombre impair de termes : le premier element donne le nombre de codes annonce,
                    // puis a partir du terme i=1 on compte par paire

                    int code_comptage_annonce = tableau_octets[0];

                    // A single odd token is only the announced count. 00 means a confirmed empty
                    // list ("4A 00" gives "Pas de defaut"), and any other value is treated as a
                    // failed read.
                    if (tableau_octets.length < 3) {
                        if (code_comptage_annonce == 0x00) {
                            //aucun code n'est affche
                            read_is_confirmed = true;
                            nb_def = 0;
                            DTC_list.add("Pas de defaut");
                            return true;

                        } else {
                            //comptage pas clair mais l'ecm annonce du defaut
                            read_is_confirmed = false;
                            nb_def = 0;
                            DTC_list.add("Erreur de lecture");
                            return false;
                        }

                    } else {
                        //on a une liste qui contient au moins 3 termes
                        for (int i = 1; i < tableau_octets.length; i += 2) {
                            //On ajoute le DTC de tableau_octets[i+1] et tableau_octets[i] si le DTC existe
                            if (!((tableau_octets[i] == 0x00) & (tableau_octets[i + 1] == 0x00))) {
                                //s'il y a vraiment un code
                                DTC_list.add(mise_en_forme_DTC_new(tableau_octets[i], tableau_octets[i + 1]));
                            }
                        }

                        // A count mismatch still returns true, so the retry loop in DoTheJob
                        // stops. read_is_confirmed stays false and nb_def holds the number
                        // actually decoded. Example: an announced 2 with one non-zero pair gives
                        // nb_def 1.
                        if (DTC_list.size() == code_comptage_annonce) {
                            //on arrive à une comptage coherent
                            read_is_confirmed = true;
                            nb_def = DTC_list.size();
                            return true;
                        } else {
                            //le comptage n'est pas coherent : lecture non confirmee
                            read_is_confirmed = false;
                            nb_def = DTC_list.size();
                            return true;
                        }
                    }

                }

            } catch (Exception e) {
            }
        }
        //En cas d'erreur on renvoie rien
        read_is_confirmed = false;
        // Reached when a token fails to convert or anything else in the try block throws; the
        // exception itself is dropped.
        nb_def = 0;
        DTC_list.add("Erreur de lecture");
        return false;
    }

    /**
     * recherche la designation et la cause d'un DTC dans la table donnee
     *
     * @param table
     * @param dtc
     */
    private void search_dtc_into_database(String table, String dtc) {

        // Creation database
        DB mydb = new DB(this);

        try {
            mydb.create();
        } catch (IOException ioe) {
            WriteLogFileDTCPermanent(false, "impossible de creer la base de donnees");
            // The Error is not caught here, so a database that cannot be created stops the screen.
            throw new Error("Unable to create database");
        }

        //On ouvre la base de donnees
        if (mydb.open()) {
            CodeDefaut mon_dtc = new CodeDefaut();
            mon_dtc = mydb.getDTC(table, dtc);
            // A null or empty DTC_Code means the code is not in the given table.
            if (mon_dtc.DTC_Code != null && !mon_dtc.DTC_Code.isEmpty()) {
                editText_dtc_design.setText(mon_dtc.French_designation.trim());
                editText_dtc_cause.setText(mon_dtc.French_repair.trim());
            } else {
                editText_dtc_design.setText("Ce code defaut est inconnu de OBD Diag & Scan \nCONSEIL => Recherchez sur internet ou contactez notre service technique");
                editText_dtc_cause.setText("Pas d'information disponible");
            }
        } else {
            editText_dtc_design.setText("Erreur lors de l'acces e la base de donnees !");
            editText_dtc_cause.setText("Pas d'information disponible");
            WriteLogFileDTCPermanent(false, "impossible d'ouvrir la base de donnees");
        }
    }

    /**
     * permet de savoir si un nombre est impair
     *
     * @param number
     * @return
     */
    // Fonction verifiant la parite d'un nombre
    public boolean IsOdd(int number) {
        // True for odd numbers, negative ones included, since -3 % 2 is -1.
        boolean pair = true;

        if (number % 2 == 0) {
            pair = false;
        }

        return pair;
    }

    /**
     * permet d'ecrire dans le fichier de log
     *
     * @param encrypt
     * @param message
     */
    //Ecriture dans le fichier de log
    public void WriteLogFileDTCPermanent(Boolean encrypt, String message) {
        // Logcat always gets the plain message, even when encrypt is true. The file is opened in
        // append mode and closed on each call, so every line is written out before the call
        // returns. Encrypted lines start with '#'.
        Log.d("WriteLogFile", message);
        try {
            //Ecriture dans le fichier de LOG
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            if (!encrypt) {
                buf.append(message);
                buf.newLine();
                buf.close();
            } else {
                buf.append("#" + (Encrypt(message)));
                buf.newLine();
                buf.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /***
     * permet de tester si le code DTC sur 5 caracteres correspond à un code specifique au constructeur
     * @param dtc
     * @return le code est valide ou pas
     */
    private boolean dtc_is_specific(String dtc) {
        // Only the second character is checked: "P1234" is specific, "P0133" is not. Codes built
        // by mise_en_forme_DTC_new always have 0 to 3 there, so parseInt succeeds; a string
        // shorter than 2 characters or a non-digit gives false.
        boolean resultat = false;

        try {
            dtc.substring(1, 2);

            if (Integer.parseInt(dtc.substring(1, 2)) != 0) {
                // un deuxieme caractere different de 0 indique un code specifique au constructeur
                resultat = true;
            }
        } catch (Exception e) {

        }
        return resultat;
    }
}
