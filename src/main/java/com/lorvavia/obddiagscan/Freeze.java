/*
 * Reads the freeze-frame data an OBD-II unit stored at a fault over a Bluetooth link, and shows
 * the values in a list. onCreate configures the BluetoothManager from the launching intent's
 * extras, prepares a log file and one list row per entry in MainActivity.PID. onResume opens the
 * port and calls ReleveFreeze, which runs DoTheJob on a worker thread behind a progress dialog.
 * DoTheJob sends mode 02 requests, and the decode methods report back through the shared fields
 * read_is_ok, message_filtre and read_value. Results travel as "index;value" strings to
 * handler_monitor, which updates the widgets on the main thread.
 */
package com.lorvavia.obddiagscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvavia.obddiagscan.database.ELM_PROTOCOL;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class Freeze extends Activity {

	/**
	 * Link built in onCreate from the intent extras; onDestroy disconnects it and sets it to null.
	 */
	private BluetoothManager				mon_port_Freeze;
	private ProgressDialog				progressDialog;
	ListView							msgList;
	ArrayList < FreezeDetail >			details;
	/**
	 * Raw data bytes A, B, ... of the current PID reply, filled by decode_freeze and read by its
	 * formulas.
	 */
	private int[]		databytes ;
	String DTC_FREEZE;
	private File	logFile;
	EditText 	editText_dtc;
	/**
	 * Last reply text after trimming, kept for the log lines written by DoTheJob.
	 */
	String 		message_filtre;
	/**
	 * Set by every decode call and tested by the retry loops in DoTheJob.
	 */
	Boolean read_is_ok;
	private AlertDialog			alertDialog;
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		databytes = new int [8];
        setContentView(R.layout.freeze_layout);
        editText_dtc=(EditText) findViewById(R.id.editText_dtc_permanent);
		
		// The launching intent must carry PortName, MultipleReponse, nb_ECU_OBD, ProtocolID and
		// ID_Active_ECU.
		Bundle i = getIntent().getExtras();
		
		mon_port_Freeze =new BluetoothManager();
		mon_port_Freeze.selected_device = i.getString("PortName");
		mon_port_Freeze.MultipleReponse = i.getBoolean("MultipleReponse");
		mon_port_Freeze.nb_ECU_OBD = i.getInt("nb_ECU_OBD");
		mon_port_Freeze.selected_protocol = ELM_PROTOCOL.fromInteger(i.getInt("ProtocolID"));
		mon_port_Freeze.ID_Active_ECU = i.getString("ID_Active_ECU"); 
		
		// The log lives in ObdDiagScan/logMain.txt on external storage; if creating it fails, the
		// error is only printed.
		File sdCard = Environment.getExternalStorageDirectory();
		File logFilebak = new File(sdCard+ "/ObdDiagScan/", "logMain.txt");
		if (!logFilebak.exists()) 
		{
			logFilebak.getParentFile().mkdirs();	    
			try {		    	
				logFilebak.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		this.logFile=logFilebak;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
		msgList = (ListView) findViewById(R.id.MessageList);
		details = new  ArrayList<FreezeDetail>();
		
		// Builds one row per PID, taking Description and Unites at the same index, so those arrays
		// must be at least as long as PID. A row's position equals its PID index, which
		// handler_monitor relies on. Each row shows "---" until a reply arrives.
		for(int i1 = 0; i1 <MainActivity.PID.length ; i1++)
		{
			FreezeDetail sensor = new FreezeDetail();
			sensor.setDesign(MainActivity.Description[i1]);
			sensor.setValue("---");
			sensor.setUnit(MainActivity.Unites[i1]);
			details.add(sensor);
		}		
		
		CustomFreezeAdapter adapter = new CustomFreezeAdapter (details, this);	
		msgList.setAdapter(adapter);		
		ReleveFreeze();
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		WriteLogFreeze(false,"On resume");	
		
		// OpenPort makes up to five attempts; is_connected then decides between reading and the
		// alert.
		OpenPort();
		
		if (mon_port_Freeze.is_connected == true)
		{		
			ReleveFreeze();
			WriteLogFreeze(false,"Releve Freeze OK");
		}
		else
		{		
			Show_Alert("Connexion Bluetooth perdue !");
		}
	}
	
	@Override
	public void onDestroy(){	
		super.onDestroy();
		if (progressDialog != null) progressDialog.dismiss();
		
		// The worker thread may still be reading when the link is closed here; ReleveFreeze's
		// catch covers the NullPointerException once the field is nulled.
		if(mon_port_Freeze != null)
		{	
			try{				
				mon_port_Freeze.Disconnect();
				WriteLogFreeze(false,"Fermeture du port Bluetooth OK");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				WriteLogFreeze(false,"Erreur lors de la fermeture du port Bluetooth");
			}
			
		}
		
		mon_port_Freeze = null;	
	}
	
	
	private void ReleveFreeze()
	{	
		progressDialog = new ProgressDialog(this);		
		progressDialog.setMessage("Relev\u00ef\u00bf\u00bd des donn\u00ef\u00bf\u00bdes gel\u00ef\u00bf\u00bdes en cours.\nVeuillez patientez ...");
		progressDialog.show();
		
		// Port reads block, so the whole request sequence runs off the UI thread; results reach
		// the UI only through Send_Message.
		new Thread(new Runnable(){
			public void run() {			
				try {
					DoTheJob();
				} catch (NullPointerException e) {
					// onDestroy has closed the port under the read
					if (!isDestroyed()) throw e;
				}
				progressDialog.dismiss();
			}      
		}).start();	
	
	}
	
	int index ;
	double read_value = 0 ;
	private void DoTheJob()
	{			
		int n = 0;
		mon_port_Freeze.Reset_Buffer();		
		// Replies get a 1500 wait during the freeze read; it is set back to 1000 when the read
		// ends.
		mon_port_Freeze.delai_attente = 1500;
		
		/////////////////////////////////////////////////////////////////////////////
		
		do
		{
			// Clearing the buffer before each request keeps leftovers of an earlier reply from
			// being decoded as this one.
			mon_port_Freeze.Reset_Buffer();				
			
			String order="02 02";
			mon_port_Freeze.WriteMessage(order);
			
			WriteLogFreeze(false,"Demande DTC ayant caus\u00ef\u00bf\u00bd le GEL, Ordre envoy\u00ef\u00bf\u00bd :" + order);
			String read_buffer = mon_port_Freeze.ReadAndFilter().message;	
			
			WriteLogFreeze(false,"R\u00ef\u00bf\u00bdponse obtenue :" + read_buffer);
			// Sets read_is_ok and message_filtre as side effects, which the branch below and the
			// loop condition read.
			DTC_FREEZE = decode_DTC_freeze(read_buffer);
			
			if (read_is_ok)
			{
				WriteLogFreeze(true,"R\u00ef\u00bf\u00bdponse valide:" + DTC_FREEZE);			
			}
			else
			{		
				WriteLogFreeze(true,"R\u00ef\u00bf\u00bdponse non-valide:" + message_filtre);
				n++;
			}				
				 		
		}while (!read_is_ok & n < 5);//Si pas de réponse en 5x, on abandonne !
		
		
		// Index -1 sends the text to the DTC field rather than a list row. DTC_FREEZE holds the
		// last attempt's result, so after five failures it is an error text.
		Send_Message("-1;" + DTC_FREEZE);	
		
		/////////////////////////////////////////////////////////////////////////////
		
		for(index=0; index < MainActivity.PID.length ; index++) 
		{ 	
			// Each PID gets at most two tries. A failed try posts "non dispo" at once, and a later
			// success overwrites it in the same row.
			n=0;
			
			do
			{							
				mon_port_Freeze.Reset_Buffer();				
				
				// The PID table entries are sent as written, so each must be the hex text the
				// adapter expects after "02 ".
				String order= "02 "+MainActivity.PID[index];
				mon_port_Freeze.WriteMessage(order);
	
				WriteLogFreeze(true," Ordre envoy\u00ef\u00bf\u00bd :" + order);

				String read_buffer1 = mon_port_Freeze.ReadAndFilter().message;
				
				decode_freeze(read_buffer1);				
				
				if (read_is_ok)
				{
					WriteLogFreeze(true,"R\u00ef\u00bf\u00bdponse valide:" + message_filtre + "=>D\u00ef\u00bf\u00bdcode\u00ef\u00bf\u00bd=" + String.valueOf(read_value));
					// read_value is a double, so a value is shown as, for example, "1726.0".
					Send_Message(String.valueOf(index) + ";" + String.valueOf(read_value));
				}
				else
				{					
					WriteLogFreeze(true,"R\u00ef\u00bf\u00bdponse non-valide:" + message_filtre);
					n++;
			
					Send_Message(String.valueOf(index) + ";non dispo");
				}				
			} while (!read_is_ok & n < 2);//Si pas de réponse en 2x, on passe au PID suivant! 
			      
		}//boucle for
		
		WriteLogFreeze(true,"* Releve termine *");
		mon_port_Freeze.delai_attente = 1000;
	}
	
	
	private String decode_DTC_freeze(String response) 
	{	
		String d = "";
		// Carriage returns and the '>' prompt become spaces, so trim removes them from the ends.
		response = response.replace("\r", " ");
		response = response.replace(">", " ");
		
		message_filtre = response.trim();
		
		if (message_filtre.isEmpty())
		{
			read_is_ok = false;
			return "Pas de r\u00ef\u00bf\u00bdponse";
		}
		
		// 8 characters is the shortest reply, "42 02 00" (no fault). One that holds a DTC has 11,
		// for example "42 02 01 33".
		if (message_filtre.length() < 02+6)
		{
			read_is_ok = false;
			return "R\u00ef\u00bf\u00bdponse incoh\u00ef\u00bf\u00bdrente";
		}
		else
		{
			// The reply must open with "42 02": the mode 02 response code followed by the echoed
			// PID.
			if (!message_filtre.substring(0, (3+2)).equals("42 02"))
			{
				read_is_ok = false;
				return "R\u00ef\u00bf\u00bdponse incoh\u00ef\u00bf\u00bdrente";
			}
		}
		
		try
		{
			// Drops the "42 02" header and leaves only the data bytes. For "42 02 01 33" this
			// gives ["01","33"].
			message_filtre = message_filtre.substring(2+3);
			message_filtre = message_filtre.trim();
			String[] array = message_filtre.split(" ");
			
			int n = array.length;
			int[] decdata = new int[n];
			
			for (int i = 0; i < array.length ; i++)
			{
				// Any exception while converting the hex bytes lands in the catch below and is
				// reported as an incoherent reply.
				decdata[i] =  MainActivity.Convert_hexa_to_dec(array[i]);
			}
			
			// With an even count, the first two bytes form the code. With an odd count, the first
			// byte is skipped. A lone byte of 0 means no stored code. IEEEremainder gives 0 only
			// for even n: 3 gives -1 and 1 gives 1.
			Boolean pair = ((Math.IEEEremainder(n, 2) == 0.0f  ) );
			
			if (pair)
			{
				if (n >= 2)
				{
					d = mise_en_forme_DTC_new(decdata[0],decdata[1]);
					read_is_ok = true;
				}
				else
				{
					d= "Erreur de lecture";
					read_is_ok = false;
				}				
			}
			else
			{
				if (n >= 3)
				{
					d = mise_en_forme_DTC_new(decdata[1],decdata[2]);	
					read_is_ok = true;
				}
				else
				{
					if (decdata[0] == 0)
					{
						d= "Pas de d\u00ef\u00bf\u00bdfaut";	
						read_is_ok = true;
					}
					else
					{
						d= "Erreur de lecture";
						read_is_ok = false;
					}
				}
			}
		}
		catch (Exception e)
		{
			//Réponse incohérente
			read_is_ok = false;
			return "R\u00ef\u00bf\u00bdponse incoh\u00ef\u00bf\u00bdrente";
		}
		
		return d;
	}
	
	
	/**
	 * The top two bits of A choose the letter, and the low six bits of A and all of B follow as
	 * two hex digits each. For A=0x01, B=0x33: bits 00 give P, then "01" and "33", so "P0133". For
	 * A=0x41 the letter is C, giving "C0133".
	 */
	private String mise_en_forme_DTC_new(int data_a, int data_b) {
        String DTC = "";
        int dec_premier_digit = 0;
        dec_premier_digit = (data_a & 0xC0) >> 6;

        switch (dec_premier_digit) {
        case (0):DTC = DTC+"P";
            break;
        case (1): DTC = DTC+"C";
            break;
        case (2): DTC = DTC+"B";
            break;
        case (3): DTC = DTC+"U";
            break;
        }

		dec_premier_digit = (data_a & 0x3F);
		
		// toHexString drops leading zeros and uses lower case, so 0x0A is padded to "0a" and 0xAB
		// appears as "ab".
		if (Integer.toHexString(dec_premier_digit).length() == 1)
        {
			DTC = DTC + "0"+ Integer.toHexString(dec_premier_digit);
        }
		else
		{
			DTC = DTC + Integer.toHexString(dec_premier_digit);
		}        

		dec_premier_digit = data_b;
		
		if (Integer.toHexString(dec_premier_digit).length() == 1)
        {
			DTC = DTC + "0"+ Integer.toHexString(dec_premier_digit);
        }
		else
		{
			DTC = DTC + Integer.toHexString(dec_premier_digit);
		}  
		
        // An all-zero code means no stored fault, and is shown as text instead of "P0000".
        if ("P0000".equals(DTC))
        {
            DTC = "Pas de defaut";
            return DTC;
        }

        return DTC;
      
    } 
	
	
	private void decode_freeze (String read_buffer1)
	{
		double result = 0;		
		
		//Test intégrité du message
		read_buffer1 = read_buffer1.trim();
		// Saved before any check, so a failed reply can still be logged as it arrived.
		message_filtre = read_buffer1;
		
		if (read_buffer1.isEmpty())
		{
			read_is_ok = false;
			read_value = 0;
			return;
		}
		
		//Test réponse à la requête
		if ( (read_buffer1.length() < (2+3)) )
		{
			//Mauvaise réponse
			read_is_ok = false;
			read_value = 0;
			return;
		}
		else
		{
			// The first five characters must be "42 " plus the current PID, so every entry in
			// MainActivity.PID must be two hex characters.
			if (!read_buffer1.substring(0, (2+3)).equals("42 "+MainActivity.PID[index]))
			{
				//Mauvaise réponse
				read_is_ok = false;
				read_value = 0;
				return;
			}			
		}
		
		//Nombre d'octets attendus pour ce PID
		int byteto_read = MainActivity.Data_bytes[index];
		
		// Each data byte takes three characters, "XX ", after the five-character header. For two
		// bytes the reply needs at least 11 characters, as in "42 0C 1A F8".
		if (read_buffer1.length() < 3*byteto_read+(2+3))
		{
			//Mauvaise réponse
			read_is_ok = false;
			read_value = 0;
			return;
		}
		
		//la longueur de la réponse est suffisante
		read_buffer1 = read_buffer1.substring(2+3+1);
		
		for (int i = 0; i < byteto_read ; i++)
		{
			int start = 3*i;
			int end = start +2;
			databytes[i] = MainActivity.Convert_hexa_to_dec(read_buffer1.substring(start, end));
		}
		
		// Case labels are the decimal values of the hex PID: "0C" gives 12. With the bytes above,
		// (26*256+248)/4 = 6904/4 = 1726.
		switch (MainActivity.Convert_hexa_to_dec(MainActivity.PID[index]))
		{			
			case 04:
				// Integer arithmetic here, so the result is truncated before it becomes a double:
				// A=128 gives 12800/255 = 50.
				result = databytes[0]*100/255;
				break;
					
			case 05:
				result = (databytes[0]-40);
				break;
				
			case 06:
				
				result = (databytes[0]-128)*100/128;
				break;	
				
			case 07:
				result = (databytes[0]-128)*100/128;
				break;	
				
			case 8:
				result = (databytes[0]-128)*100/128;
				break;
				
			case 9:
				result = (databytes[0]-128)*100/128;
				break;	
				
			case 10:
				result=databytes[0]*3;
				break;
				
			case 11:
				result=databytes[0];
				break;
					
			case 12:					
				result=(databytes[0]*256+databytes[1])/4;
				break;
				
			case 13:
				
				result=databytes[0];
				break;		
					
			case 14:				
				result=(databytes[0]/2)-64;
				break;
				
			case 15:
				result=(databytes[0]-40);
				break;
			case 16:
				
				result=(databytes[0]*256+databytes[1])/100.0;
				break;
				
			case 17:
				result=databytes[0]*100/255;
				break;
					
			case 20:		
				result=(databytes[0]*0.005);
				break;
					
			case 21:
				result=(databytes[0]*0.005);
				break;
					
			case 22:
				result=(databytes[0]*0.005);
				break;
					
			case 23:
				result=(databytes[0]*0.005);
				break;
					
			case 24:
				result=(databytes[0]*0.005);
				break;
					
			case 25:
				result=(databytes[0]*0.005);
				break;
					
			case 26:
				result=(databytes[0]*0.005);
				break;
					
			case 27:
				result=(databytes[0]*0.005);
				break;															
				
				
				
			case 31:
				
				result=(databytes[0]*256+databytes[1]);
				break;
					
			case 33:
				
				result=(databytes[0]*256+databytes[1]);
				break;
					
			case 34:
				
				result=((databytes[0]*256+databytes[1])*0.079);
				break;
					
			case 35:
				
				result=((databytes[0]*256+databytes[1])*10);
				break;
					
			case 36:
				
				result=((databytes[0]*256+databytes[1])*3.05e-05);
				break;
					
			case 37:
				
				result=((databytes[0]*256+databytes[1])*3.05e-05);
				break;
					
			case 38:
				
				result=((databytes[0]*256+databytes[1])*3.05e-05);
				break;
					
			case 39:
				
				result=((databytes[0]*256+databytes[1])*3.05e-05);
				break;
					
			case 40:
				
				result=((databytes[0]*256+databytes[1])*3.05e-05);
				break;
					
			case 41:
				
				result=((databytes[0]*256+databytes[1])*3.05e-05);
				break;
					
			case 42:
				
				result=((databytes[0]*256+databytes[1])*3.05e-05);
				break;
					
			case 43:
				
				result=((databytes[0]*256+databytes[1])*3.05e-05);
				break;					
				
			case 44:
				
				result=databytes[0]*100/255;
				break;												
					
			case 45:
				
				result=(databytes[0]*0.78125)-100;
				break;
					
			case 46:
				
				result=databytes[0]*100/255;
				break;
					
			case 47:
				
				result=databytes[0]*100/255;
				break;					
					
			case 49:
				
				result=databytes[0]*256+databytes[1];
				break;
					
			case 50:
				
				// A and B form a signed 16-bit value, in quarters of a pascal
				result=((short)(databytes[0]*256+databytes[1]))/4.0;
				break;
					
			case 51:

				result=(databytes[0]);
				break;
					
			case 52:
				
				result=((databytes[0]*256+databytes[1])*3.05e-05);
				break;
					
			case 53:
				
				result=((databytes[0]*256+databytes[1])*3.05e-05);
				break;
					
			case 54:
				
				result=((databytes[0]*256+databytes[1])*3.05e-05);
				break;
					
			case 55:
				
				result=((databytes[0]*256+databytes[1])*3.05e-05);
				break;
					
			case 56:
				
				result=((databytes[0]*256+databytes[1])*3.05e-05);
				break;
					
			case 57:
				
				result=((databytes[0]*256+databytes[1])*3.05e-05);
				break;																											
					
			case 58:
				
				result=((databytes[0]*256+databytes[1])*3.05e-05);
				break;
					
			case 59:
				
				result=((databytes[0]*256+databytes[1])*3.05e-05);
				break;
					
			case 60:
				
				result=(((databytes[0]*256+databytes[1])/10)-40);
				break;
					
			case 61:
					
				result=(((databytes[0]*256+databytes[1])/10)-40);
				break;
				
			case 62:
				
				result=(((databytes[0]*256+databytes[1])/10)-40);
				break;
				
			case 63:
				
				result=(((databytes[0]*256+databytes[1])/10)-40);
				break;																											
				
				
			case 66:
				
				result=((databytes[0]*256+databytes[1])/1000.0);
				break;
				
			case 67:
				
				result=((databytes[0]*256+databytes[1])*100/255);
				break;
				
			case 68:
				
				result=((databytes[0]*256+databytes[1])*3.05e-05);
				break;
				
			case 69:

				result=databytes[0]*100/255;
				break;
					
			case 70:
				
				result=(databytes[0])-40 ;
				break;
					
			case 71:
				
				result=databytes[0]*100/255;
				break;
					
			case 72:
				
				result=databytes[0]*100/255;
				break;					
					
			case 73:
				
				result=databytes[0]*100/255;
				break;
					
			case 74:

				result=databytes[0]*100/255;
				break;
					
			case 75:
				
				result=databytes[0]*100/255;
				break;
					
			case 76:
				
				result=databytes[0]*100/255;
				break;	
			
			case 77:				
				
				result=((databytes[0]*256+databytes[1]));
				break;
					
			case 80:
				
				result=databytes[0]*10;
				break;
				
			// A PID with no formula here still counts as a valid read, with the value 0.
			default:
				result = 0;
		}
		
		read_value = result;
		read_is_ok = true;
	}
	

	
	/**
	 * Can be called from the worker thread: the handler was created with the activity on the main
	 * thread, so handleMessage runs there.
	 */
	private void Send_Message(String message)
	{
		 Bundle bu = new Bundle();
    	 Message msg = handler_monitor.obtainMessage();			 		 
		 bu.putString("ObdDiag&Scan", message);			
		 msg.setData(bu);		 
		 handler_monitor.sendMessage(msg);
	}
	
	/**
	 * Splits the message on ';'. A non-negative index replaces the value of that list row and
	 * refreshes the adapter. A negative index writes the text into the DTC field.
	 */
	private Handler handler_monitor = new Handler() 
    {
        public void handleMessage(Message msg) 
        {
        	String data = msg.getData().getString("ObdDiag&Scan");
        	String[] array = data.split(";");   
    
        	int s = Integer.valueOf(array[0]);
        	
        	if (s >= 0)
        	{
        		FreezeDetail f = details.get(s);
        		f.setValue(array[1]);
        		details.set(s,f);	         	
        		((CustomFreezeAdapter) msgList.getAdapter()).notifyDataSetChanged();
        	}
        	else
        	{
        		editText_dtc.setText(array[1]);	
        	}
	            
        }
    };
    
    
    /**
     * XORs every character with 0xAAAA, so applying it twice returns the original string.
     */
    public String Encrypt(String myString)
	{
		String buf="";		
		for (int i = 0; i < myString.length(); i++)
		{
			char c = (char) 0xAAAA;
			buf= buf + (char) (myString.charAt(i)^c); 	
		}		
		return buf;
	}
    
    
    
    
	/**
	 * Opens the log in append mode and closes it on every call, so each line is on disk as soon as
	 * the call returns. Either value of needNewLine appends the text and one line break. Write
	 * errors are only printed.
	 */
	public void WriteLogFreeze(Boolean needNewLine,String read_buffer)
	{
		BufferedWriter writer = null;

		try {
			writer = new BufferedWriter(new FileWriter(logFile, true));		 
			
			if (needNewLine==false)
			{
				writer.append(read_buffer);
				writer.newLine();
				writer.close();	
			}
			else
			{
				
				writer.append(read_buffer);
				writer.newLine();
				writer.close();
			}				
			
			
		} catch ( IOException e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Runs on the calling thread. Each failed attempt disconnects, waits one second and clears
	 * is_connected, so up to five failures take about five seconds. A success sets is_connected
	 * and leaves the loop at once.
	 */
	private void OpenPort()
	{
		Boolean Fatal_error =false;
		int essai = 0;
		do
		{							
			if (mon_port_Freeze.Connect())
			{
				mon_port_Freeze.is_connected  = true;
				WriteLogFreeze(false,"Port Ouvert avec succ\u00ef\u00bf\u00bds");
				break;
			}
			else
			{
				essai = essai + 1;
				WriteLogFreeze(false,"Echec tentative de connexion Bluetooth #" + String.valueOf(essai));
			}
			
			mon_port_Freeze.Disconnect();
			
			try
			{
				Thread.sleep(1000);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}

			mon_port_Freeze.is_connected =  false;
			
		}while (Fatal_error==false && essai < 5);
	}
    
    /**
     * The dialog cannot be cancelled, so only its OK button closes it.
     */
    private void Show_Alert(String msg)
	{		
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setCancelable(false);
		alertDialog.setTitle("OBD Diag & Scan");
		alertDialog.setMessage(msg);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            	dialog.dismiss();
            }
        });
        
		alertDialog.show();		
	}
    
}
