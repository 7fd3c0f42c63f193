package com.lorvavia.obddiagscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.lorvavia.obddiagscan.database.ELM_PROTOCOL;
import com.lorvavia.obddiagscan.database.Interface;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FreezeActivity extends Activity {
	
	private File logFile;
	private ProgressDialog progressDialog;
	private BluetoothManager mon_port_Freeze;
	private AlertDialog alertDialog;
	ListView msgList;
	ArrayList<FreezeDetail> details;
	TimerTask timerTask;
	Timer timer;
	Boolean I_Cont;
	Boolean read_is_ok;
	String message_filtre;
	double read_value=0;
	int index=0;
	private int[] databytes;
	EditText editText_dtc;
	String DTC_FREEZE;
	PowerManager pm;
	PowerManager.WakeLock wl;
	Thread read;
	
	/*Cette fonction crée le "Handler" pour la communication des données entre le process d'acquisition et le thread principal"*/
	final Handler handler_monitor = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// Voici les données reçues
			Bundle b = msg.getData();
			String detail = b.getString("ObdDiag&Scan");
			String [] split = detail.split(";");
		
			if(split[0].equals("Start")){
				Start();
			} else {
				if(split[0].equals("Stop")){
					Stop();
				} else{
					int int_PID = Integer.valueOf(split[0]);
					if(int_PID >=0){
						FreezeDetail freezeDetail = details.get(int_PID);
						freezeDetail.setValue(split[1]);
						details.set(int_PID,freezeDetail);
						((CustomFreezeAdapter) msgList.getAdapter()).notifyDataSetChanged();
					} else {//C'est le DTC Gelé
						editText_dtc.setText(split[1]);
					}
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.freeze_layout);
		
		File dossier = Environment.getExternalStorageDirectory(); //Dossier racine de la carte SD
		logFile = new File(dossier+"/ObdDiagScan/", "logMain.txt"); // Déclaration du fichier log
		 //Si le fichier n'existe pas, on le créé
    	if (!logFile.exists())
    	{
    		logFile.getParentFile().mkdirs();
    		try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		WriteLogFreeze(false,"----------------------------------------");
		WriteLogFreeze(false,"* Entree dans le module Données gelées *");
		WriteLogFreeze(false,"----------------------------------------");
		WriteLogFreeze(false,"Recuperation des donnees du port:");
		
		Intent intent = getIntent();
		Bundle mesExtras = intent.getExtras();
		this.mon_port_Freeze = new BluetoothManager();
		
			
		mon_port_Freeze.selected_device = mesExtras.getString("PortName");
		WriteLogFreeze(false,"Nom du port:"+mon_port_Freeze.selected_device);
		mon_port_Freeze.MultipleReponse = mesExtras.getBoolean("MultipleReponse");
		WriteLogFreeze(false,"Multiple reponse:"+mon_port_Freeze.MultipleReponse);
		mon_port_Freeze.nb_ECU_OBD =mesExtras.getInt("nb_ECU_OBD");
		WriteLogFreeze(false,"nb ECU Obd:"+String.valueOf(mon_port_Freeze.nb_ECU_OBD));
		mon_port_Freeze.selected_protocol=ELM_PROTOCOL.fromInteger(mesExtras.getInt("ProtocolID"));
		WriteLogFreeze(false,"ProtocolID:"+String.valueOf(mesExtras.getInt("ProtocolID")));
		mon_port_Freeze.ID_Active_ECU = mesExtras.getString("ID_Active_ECU");
		WriteLogFreeze(false,"ID_Active_ECU:"+mesExtras.getString("ID_Active_ECU"));
		mon_port_Freeze.InterfaceType = Interface.valueOf(mesExtras.getString("InterfaceType"));
		WriteLogFreeze(false,"InterfaceType:"+mesExtras.getString("InterfaceType"));
		
		this.editText_dtc = (EditText) findViewById(R.id.editText_dtc_permanent);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		msgList = (ListView) findViewById(R.id.MessageList);
			
		FreezeDetail freezeDetail;
		details = new ArrayList<FreezeDetail>();
			
		for(int i=0;i<MainActivity.PID.length;i++){
			freezeDetail = new FreezeDetail();
			freezeDetail.setDesign(MainActivity.Description[i]);
			freezeDetail.setValue("---");
			freezeDetail.setUnit(MainActivity.Unites[i]);
			details.add(freezeDetail);
		}
		
		msgList.setAdapter(new CustomFreezeAdapter(details, this));
		
		//Anti-Stand by
		  pm = (PowerManager) getSystemService(Context.POWER_SERVICE);  
		  wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"My Tag");  
		  wl.setReferenceCounted(false); // tenu tant que l'ecran est visible (onResume/onPause)
		  wl.acquire();//Anti-Standby
		 
	}
		
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	    	            // Fermeture de la connexion Bluetooth
			wl.release();//Anti-Standby
			
			if (mon_port_Freeze != null ) {	    	        	
	    	    try {
	        		   mon_port_Freeze.Disconnect();
	        		   WriteLogFreeze(false,"Fermeture du port Bluetooth OK");
	        	   } catch (Exception e) {    	
	        	       e.printStackTrace();
	        	       WriteLogFreeze(false,"Erreur lors de la fermeture du port Bluetooth");
	        	   }	
	    }	
			mon_port_Freeze = null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		wl.release();//Anti-Standby
		if (timer != null)
			timer.cancel(); // onResume relance la collecte
	}
	
	@Override
	public void onResume() {
		super.onResume();
		wl.acquire();//Anti-Standby
		// Un releve en cours garde le port : pas de second
		if (read != null && read.isAlive()) return;
		OpenPort();
		if (mon_port_Freeze.is_connected == true){
			if (timer!= null) {
				timer.cancel();
				timer = null;
			    }
			startTimer();
		} else {
			Show_Alert("Connexion Bluetooth perdue !");
		}
	}
		
	public void Start(){
		this.popUp("La collecte des donnees est en cours");
		this.I_Cont = true;
		mon_port_Freeze.Reset_TimeStamp();
	// On lance le process de collecte
		Monitoring();
	}
		
	public void Stop(){
		this.popUp("Collecte terminee");
		this.I_Cont = false;
	}
	
	// Le principe de base pour récupérer les DTC figés est d'envoyer l'ordre "02 02" avec le code PID 02 comme pour toutes les données figées... Par contre le PID élémentaire vaut toujours "02".
	private void Monitoring(){
		read = new Thread(new Runnable() {
			
			@Override
			 public void run() {
				try {
					Boolean encrypt = true; 
					String reponse;
					String commande;
					
					mon_port_Freeze.Reset_Buffer();//Vide le buffer précédent
		        	int essai_lecture = 0;
		        	
		        	/** Phase de lecture DTC ayant causé le défaut **/
		        	// On fait une lecture du DTC ayant causé le défaut (mode 02), 5 essais au maximum
		        	
		        	do {
		        		mon_port_Freeze.Reset_Buffer();//Vide le buffer précédent
			        	commande = "02 02"; //commande de lecture
		           		mon_port_Freeze.WriteMessage(commande);
		           		String log = "Demande DTC ayant cause le GEL, Ordre envoye :"+commande;
		           		WriteLogFreeze(false,log);
		          		reponse = mon_port_Freeze.ReadAndFilter().message;
		           		String log2 = "Reponse obtenue :"+reponse;
		           		WriteLogFreeze(false,log2);
		           		DTC_FREEZE = decode_DTC_freeze(reponse);
		           	
		           		if(read_is_ok == true) {
		           			String log3 = "Reponse valide:"+DTC_FREEZE;
		           			WriteLogFreeze(encrypt,log3);
		           			break;
		           		} else {
		           			String log3 = "Reponse non-valide:"+message_filtre;
		           			WriteLogFreeze(true,log3);
		           			essai_lecture++;
		           		}
		        	} while((essai_lecture < 5) & (read_is_ok == false));
		        	
		        	//Envoi du DTC ayant causé le GEL
		        	
		        	Send_Message(-1+";"+DTC_FREEZE);
	        	    
					WriteLogFreeze(encrypt,"Lecture blanche");
		        	ELM_MSG msg = mon_port_Freeze.ReadAndFilter();
		        	String log4 = " Message recu :"+msg.message;
		        	WriteLogFreeze(encrypt,log4);
		        	decode_freeze(msg.message);
		        	WriteLogFreeze(encrypt,"Fin de la Lecture blanche");
		        	
		        	
		        	//On parcours point par point les PIDs
		        	int i=0;
		        	while(i < MainActivity.PID.length) {
		        		commande = "02"+ " " + MainActivity.PID[i]; //On envoie la commande du PID unique
		        		mon_port_Freeze.WriteMessage(commande);
		        		String log = " Ordre envoye :"+ commande;
		        		WriteLogFreeze(encrypt,log);
		        		msg = mon_port_Freeze.ReadAndFilter();
		        		String log2 = " Message recu :"+msg.message;
		        		WriteLogFreeze(encrypt,log2);
		        		decode_freeze(msg.message); //Decode de  la reponse du message
		        		if(read_is_ok == true){
		        			String log3 = "Reponse valide:"+message_filtre +"=>Decodee ="+String.valueOf(read_value);
		        			WriteLogFreeze(encrypt,log3);
		        			Send_Message(String.valueOf(index)+";"+String.valueOf(read_value));
		        		} else {
		        			String log3 = "Reponse non-valide:"+message_filtre;
		        			WriteLogFreeze(true,log3);
		        			Send_Message(String.valueOf(i)+";"+"non dispo");
		        		}
		            	i++;
		        	}
		        	String log3 = "Releve termine";
		        	WriteLogFreeze(encrypt,log3);
		        	Send_Message("Stop");
				} catch (NullPointerException e) {
					// onDestroy a ferme le port sous le releve
					if (!isDestroyed()) throw e;
				}
			}
		});
		read.start();
	}

// ********* DECODE DES DONNEES CONTENUES dans le buffer **********


	private void decode_freeze(String msg){
		Boolean mode02 = false;
		
		Boolean encrypt = true;
		
		message_filtre = msg.trim();
		if (message_filtre.isEmpty()|(message_filtre.length()< 5)){
			String log = "message trop court.";
			WriteLogFreeze(encrypt,log);
			read_is_ok = false;
			read_value=0;
		} else {
			/** Recherche 42 resp au mode **/
			
			if (message_filtre.substring(0, 2).trim().equals("42")){
				mode02 = true;
			}
		
			if (mode02 == true){
				String PID = message_filtre.substring(2, 5).trim();
				String log1 = "PID recherche :"+PID;
	    		 WriteLogFreeze(encrypt,log1); 
				
				index = -1;
				boolean egal = false;
	    		 do {
	    			 index++;
	    			 egal = PID.equals(MainActivity.PID[index]);
	    		 } while(!egal&(index<MainActivity.PID.length-1));
	    		
	    		 if (egal==false){
	    			 String log2 = "PID non trouvé :"+PID;
		    		 WriteLogFreeze(encrypt,log2);
		    		 read_is_ok = false;
		    		 read_value = 0;
		    	 } else {
		    		 String log2 = "PID trouvé :"+MainActivity.PID[index]+" index:"+String.valueOf(index);
		    		 WriteLogFreeze(encrypt,log2);
	  	    	// PID trouvé => index
		    		 int length_value = MainActivity.Data_bytes[index];
		    		 if(message_filtre.length() < (5+3*length_value)){
		    			 String log3 = "Longeur inadaptée";
			    		 WriteLogFreeze(encrypt,log3);
		    			 read_is_ok = false;
		    			 read_value = 0;
		    		 } else {
			    		 String msg_decode = message_filtre.substring(6);
			    		 databytes = new int[4];
			    		 
			    		 for (int x=0; x<length_value;x++){
			    			 String temp = msg_decode.substring(x*3,(x*3)+2);
			    			 databytes[x] = MainActivity.Convert_hexa_to_dec(temp);
			    		 }
			    		 int val_PID = MainActivity.Convert_hexa_to_dec(MainActivity.PID[index]);
			    		 
			    		 switch(val_PID){
			    		 case 4: read_value = databytes[0]*100/255; break; //Charge moteur en %
			    		 case 5: read_value = databytes[0]-40 ; break; //Temp liquide refroidissement en °C
			    		 case 6: read_value = (databytes[0]-128)*100/128 ; break; //Régulation à court terme banc 1 en %
			    		 case 7: read_value = (databytes[0]-128)*100/128 ; break; //Régulation à Long terme banc 1 en %
			    		 case 8: read_value = (databytes[0]-128)*100/128 ; break; //Régulation à court terme banc 2 en %
			    		 case 9: read_value = (databytes[0]-128)*100/128 ; break; //Régulation à Long terme banc 2 en %
			    		 case 10: read_value = 3 * databytes[0] ; break; //Pression carburant kPa
			    		 case 11: read_value = databytes[0]; break; //Pression Admission MAP en kPa
			    		 case 12: read_value = ((databytes[0]*256)+ databytes[1]) /4 ; break; //Régime MOT rot/mn
			    		 case 13: read_value = databytes[0] ; break; //Vitesse Véhicule km/h
			    		 case 14: read_value = (databytes[0]/2)-64; break; //Avance à l'allumage en ° avant PMH
			    		 case 15: read_value = (databytes[0]) -40; break; //Temp Air Admission en °C
			    		 case 16: read_value = ((databytes[0]*256)+ databytes[1]) /100.0; break; //Débit air en g/s
			    		 case 17: read_value = (databytes[0]*100/255); break; //Ouverture volet de papillon
			    		 case 20: read_value = 0.005*databytes[0]; break; //Sonde lambda Banc 1-1
			    		 case 21: read_value = 0.005*databytes[0]; break; //Sonde lambda Banc 1-2
			    		 case 22: read_value = 0.005*databytes[0]; break; //Sonde lambda Banc 1-3
			    		 case 23: read_value = 0.005*databytes[0]; break; //Sonde lambda Banc 1-4
			    		 case 24: read_value = 0.005*databytes[0]; break; //Sonde lambda Banc 2-1
			    		 case 25: read_value = 0.005*databytes[0]; break; //Sonde lambda Banc 2-2
			    		 case 26: read_value = 0.005*databytes[0]; break; //Sonde lambda Banc 2-3
			    		 case 27: read_value = 0.005*databytes[0]; break; //Sonde lambda Banc 2-4
			    		 case 31: read_value = databytes[0]*256 + databytes[1]; break;//Durée depuis le démarrage
			    		 case 33: read_value = (databytes[0]*256) + databytes[1]; break;//Distance depuis erreur lue
			    		 case 34: read_value = (((databytes[0]*256) + databytes[1])*0.079); break;//Pressure Rampe Injection E Injection Directe
			    		 case 35: read_value = (((databytes[0]*256) + databytes[1])*10); break;//Pression Rampe Injection E Diesel
			    		 case 36 : read_value = (((databytes[0]*256) + databytes[1])*(3.05/10E4)); break;//Ratio A/F banc1-S1
			    		 case 37 : read_value = (((databytes[0]*256) + databytes[1])*(3.05/10E4)); break;//Ratio A/F banc1-S2
			    		 case 38 : read_value = (((databytes[0]*256) + databytes[1])*(3.05/10E4)); break;//Ratio A/F banc1-S3
			    		 case 39 : read_value = (((databytes[0]*256) + databytes[1])*(3.05/10E4)); break;//Ratio A/F banc2-S1
			    		 case 40 : read_value = (((databytes[0]*256) + databytes[1])*(3.05/10E4)); break;//Ratio A/F banc2-S2
			    		 case 41 : read_value = (((databytes[0]*256) + databytes[1])*(3.05/10E4)); break;//Ratio A/F banc2-S3
			    		 case 42 : read_value = (((databytes[0]*256) + databytes[1])*(3.05/10E4)); break;//Ratio A/F banc3-S1
			    		 case 43 : read_value = (((databytes[0]*256) + databytes[1])*(3.05/10E4)); break;//Ratio A/F banc3-S2
			    		 case 44 : read_value = (databytes[0]*100/255); break;
			    		 case 45 : read_value = (databytes[0]*0.78125-100); break;
			    		 case 46 : read_value = (databytes[0]*100/255); break;
			    		 case 47 : read_value = (databytes[0]*100/255); break;
			    		 case 49 : read_value = ((databytes[0]*256)+ databytes[1]); break;
			    		 case 50 : read_value = ((short)((databytes[0]*256)+ databytes[1]))/4.0; break;//Pression vapeur carburant (signee)
			    		 case 51 : read_value = databytes[0]; break;//Pressure atmospherique
			    		 case 52 : read_value = (((databytes[0]*256) + databytes[1])*(3.05/10E4)); break;//Ratio A/F banc1-S1
			    		 case 53 : read_value = (((databytes[0]*256) + databytes[1])*(3.05/10E4)); break;//Ratio A/F banc1-S2
			    		 case 54 : read_value = (((databytes[0]*256) + databytes[1])*(3.05/10E4)); break;//Ratio A/F banc1-S3
			    		 case 55 : read_value = (((databytes[0]*256) + databytes[1])*(3.05/10E4)); break;//Ratio A/F banc2-S1
			    		 case 56 : read_value = (((databytes[0]*256) + databytes[1])*(3.05/10E4)); break;//Ratio A/F banc2-S2
			    		 case 57 : read_value = (((databytes[0]*256) + databytes[1])*(3.05/10E4)); break;//Ratio A/F banc2-S3
			    		 case 58 : read_value = (((databytes[0]*256) + databytes[1])*(3.05/10E4)); break;//Ratio A/F banc3-S1
			    		 case 59 : read_value = (((databytes[0]*256) + databytes[1])*(3.05/10E4)); break;//Ratio A/F banc3-S2
			    		 case 60 : read_value = (((databytes[0]*256) + databytes[1])/10 -40); break;//Temp catalyseur
			    		 case 61 : read_value = (((databytes[0]*256) + databytes[1])/10 -40); break;//Temp catalyseur
			    		 case 62 : read_value = (((databytes[0]*256) + databytes[1])/10 -40); break;//Temp catalyseur
			    		 case 63 : read_value = (((databytes[0]*256) + databytes[1])/10 -40); break;//Temp catalyseur
			    		 case 66 : read_value = (((databytes[0]*256) + databytes[1])/1000.0); break;//Tension module
			    		 case 67 : read_value = (((databytes[0]*256) + databytes[1])*100/255); break;
			    		 case 68 : read_value = (((databytes[0]*256) + databytes[1])*(3.05/10E4)); break;
			    		 case 69 : read_value = (databytes[0]*100/255); break;
			    		 case 70 : read_value = (databytes[0]-40); break;
			    		 case 71 : read_value = (databytes[0]*100/255); break;
			    		 case 72 : read_value = (databytes[0]*100/255); break;
			    		 case 73 : read_value = (databytes[0]*100/255); break;
			    		 case 74 : read_value = (databytes[0]*100/255); break;
			    		 case 75 : read_value = (databytes[0]*100/255); break;
			    		 case 76 : read_value = (databytes[0]*100/255); break;
			    		 case 77 : read_value = (databytes[0]*256 + databytes[1]); break;
			    		 case 80 : read_value = databytes[0]*10; break;
			    		 default : read_value = 0; break;
			    		 }
			    		 read_is_ok = true;
			    		 
			    		 String log4 = "Valeur décodée ="+String.valueOf(read_value);
		    			 WriteLogFreeze(encrypt,log4);
		    		 }
		    	 }
			} else {
				String log = "42 non trouvé";
				WriteLogFreeze(encrypt,log);
				read_is_ok = false;
				read_value = 0;
			}
		}	
	}
	
// ********* DECODE DU DTC GELE **********
	private String decode_DTC_freeze(String msg){
		String DTC="";
		int DTC_byte;
		int[] tab_octets;
		Boolean pair;
		
		/** Supprime les \r et les > **/
		message_filtre=msg.replace("\r"," ");
		message_filtre=message_filtre.replace(">"," ");
		message_filtre=message_filtre.trim();
		
		/** Préambule **/
		
		if (message_filtre.isEmpty()){
			DTC="Pas de reponse";
			read_is_ok = false;
		} else {
			if(message_filtre.length()<8){ // "42 02 00" : pas de defaut
				DTC="Reponse incoherente";
				read_is_ok = false;
			} else {
				String pre_amb = message_filtre.substring(0, 5);
				if(!pre_amb.equals("42 02")){
					DTC="Reponse incoherente";
					read_is_ok = false;
				} else {
					try {
						message_filtre=message_filtre.substring(5); // Supprime l'entête
			    		message_filtre=message_filtre.trim(); // Supprime les espaces avant et après
						String [] split_msg = message_filtre.split(" "); // Split message
						int long_msg = split_msg.length;
					
					/** Conversion du tableau en décimal **/
						tab_octets=new int[long_msg];
					
						for (int y=0;y<split_msg.length;y++){
							tab_octets[y] = MainActivity.Convert_hexa_to_dec(split_msg[y]);
						}
					
					/** Detection de multi-reponse **/
					
						pair = long_msg % 2==0;
               
						if (pair==true){
							/** Si pair => Pas de pre-octet et le nombre de défaut est forcément != 0  **/
							if(long_msg < 2){
								DTC="Erreur de lecture";
								read_is_ok = false;
							} else {
								DTC = mise_en_forme_DTC_new(tab_octets[0],tab_octets[1]);
								read_is_ok = true;
							}
						} else {
           		 	/** Recherche du pre-temps **/
           		 			DTC_byte=tab_octets[0];
           		 			if(long_msg < 3){
           		 				if(DTC_byte ==0){
           		 					DTC = "Pas de defaut";
           		 					read_is_ok = true;
           		 				} else {
           		 					DTC="Erreur de lecture";
									read_is_ok = false;
           		 				}
           		 			} else {
           		 				DTC = mise_en_forme_DTC_new(tab_octets[1],tab_octets[2]);
           		 				read_is_ok = true;
           		 			}
						}
					} catch(Exception e){
						DTC="Reponse incoherente";
						read_is_ok = false;
					}
				}
			}
		}
		return DTC;
	}
		
		private String mise_en_forme_DTC_new(int octetA, int octetB){
			String DTC_1="";
			//Octet A
			// Les 2 premiers bits de l'octet déterminent le type de code
			switch ((octetA & 0xC0)>>6) {
		    case 0:  
		    	DTC_1=DTC_1+"P";
		        break;
		    case 1:  
		        DTC_1=DTC_1+"C";
		        break;
		    case 2:  
		    	DTC_1=DTC_1+"B";
		        break;
		    case 3:  
		    	DTC_1=DTC_1+"U";
		        break;
		    default:
		        break;
			}
		    //Les 6 bits suivants forment le premier octet de la partie numérique du DTC.
		    String OctetA_Bits_2To7 = Integer.toHexString(octetA & 0x3F);
		    if(OctetA_Bits_2To7.length()==1) {
		    	OctetA_Bits_2To7="0"+OctetA_Bits_2To7;
		    }
		    
		    DTC_1=DTC_1+OctetA_Bits_2To7.substring(0, 2);
		  
		    String OctetB_Hexa= Integer.toHexString(octetB);
		    if(OctetB_Hexa.length()==1){
		    	OctetB_Hexa="0"+OctetB_Hexa;
		    }
		    DTC_1=DTC_1+OctetB_Hexa;
		    if ("P0000".equals(DTC_1)){
		    	DTC_1 = "Pas de defaut";
		    }
			return(DTC_1);
		}
		
	// Méthode pour envoyer une info à l'IHM
	private void Send_Message(String message){
		Bundle bundle = new Bundle();
		Message msg = handler_monitor.obtainMessage();
		bundle.putString("ObdDiag&Scan", message);
	    msg.setData(bundle);
	    handler_monitor.sendMessage(msg);
	}
		
	public void popUp(String message) {
		Toast.makeText(FreezeActivity.this,
			message, Toast.LENGTH_SHORT).show();
	}

	private void OpenPort() {
		Boolean encrypt=false;
		
		// Ouverture du port
		int essai = 0;
		while(essai<5) { // je teste 5 fois la reconnexion
			if (mon_port_Freeze.Connect()) {
				WriteLogFreeze(encrypt,"Port Ouvert avec succès");
				mon_port_Freeze.is_connected = true;
				break;
			} else {
				essai++;
				WriteLogFreeze(encrypt,"Echec tentative de connexion Bluetooth #"+String.valueOf(essai));
				mon_port_Freeze.Disconnect();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mon_port_Freeze.is_connected = false;
					
			}
		}
	}
	
	//Procédure d'écriture des sorties de log
			public void WriteLogFreeze(Boolean encrypt, String msg){
				try
				{
					//BufferedWriter for performance, true to set append to file flag
			        BufferedWriter buf = new BufferedWriter(new FileWriter(logFile,true)); 
			        if(!encrypt){
			        	buf.append(msg);
			        	buf.newLine();
			        	buf.close();
			        } else {
			        	String msg_crypted = "#"+Encrypt(msg);
			        	buf.append(msg_crypted);
			        	buf.newLine();
			        	buf.close();
			        }
				 }
				 catch (IOException e)
				 {
				    	e.printStackTrace();
				 }    
			}
		
			//Procedure de cryptage d'un string
					public String Encrypt(String message){
						int key = 0xAAAA;
						String encrypted_message = "";
						
						for (int i=0;i < message.length(); i++){
							int character = message.charAt(i) ^ key;
							encrypted_message = encrypted_message+(char)character;
						}	
						return encrypted_message;
					}
					
					// Alert Box Message

					private void Show_Alert(String message){
						// Creation de l'alert
						alertDialog = new AlertDialog.Builder(FreezeActivity.this).create();				    
						alertDialog.setCancelable(false);
						alertDialog.setTitle("OBD Diag & Scan");
						alertDialog.setMessage(message);
						// bouton OK
						alertDialog.setButton("OK",  new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int which) {
						      dialog.dismiss();
						   }
						});
						alertDialog.show();
					}	
					
				/***
				 * Timer
				 */				
				private void startTimer() {
					timer = new Timer();
					//initialize the TimerTask's job
					initializeTimerTask();

					//the TimerTask runs once, after 1000ms
					timer.schedule(timerTask, 1000);
				}
				
				public void initializeTimerTask() {
					timerTask = new TimerTask() {
						@Override
						public void run() {
							handler_monitor.post(new Runnable() {
								public void run() {
									Send_Message("Start");
				
								}
							});
						}
					};
				}

				private void decode(long time, String message) {}
}
