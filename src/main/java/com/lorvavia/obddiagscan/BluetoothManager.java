/*
 * Runs a text command link to a paired Bluetooth adapter. Connect opens an RFCOMM socket and its
 * streams, WriteMessage sends a command ended by a carriage return, and ReadLine, ReadMsgs and
 * ReadAndFilter poll the input stream into a shared text buffer and cut it at carriage returns.
 * The buffer, the last command sent and the timestamp origin are state shared across calls.
 * Connect must succeed before any read or write, because those use the streams without null
 * checks.
 */
package com.lorvavia.obddiagscan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.lorvavia.obddiagscan.database.ELM_PROTOCOL;
import com.lorvavia.obddiagscan.database.Interface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class BluetoothManager
	{
	    /**
	     * Connect picks the first bonded device whose name contains this text.
	     */
	    public String selected_device = "";

		public BluetoothDevice device = null;
		public BluetoothSocket socket = null;

		public InputStream receiveStream = null;
		public OutputStream sendStream = null;
		
		public boolean is_connected = false;
		
		final int SUCCESS = 0;
		final int ERR_ELM_NOT_READY = 1;
		final int ERR_MSG_ELM_READY = 2;
		final int ERR_MSG_ELM_NOT_READY = 3;
		final int ERR_TIMEOUT = 9;
		final int ERR_FAILED = 7;
		
		public Interface InterfaceType = Interface.Inconnue;

		public ELM_PROTOCOL selected_protocol = ELM_PROTOCOL.automatique;
		
		public Boolean Is_Manu_Mode = false;
		
		public boolean Obd_is_active = false;
		public Boolean MultipleReponse = false;
		public String ID_Active_ECU = "";
		public String ID_Active_Tester = "";
		public String DIAG_protocol = "";
		public String OBD_Protocol = "";
		
		public Boolean Is_registrated = false;
		public int nb_ECU_OBD = 0;
		
	    /**
	     * Received text not yet returned as a line; ReadLine, ReadMsgs, Get_Buffer and
	     * Reset_Buffer all consume it.
	     */
	    private String Buffer = "";
	    /**
	     * Last command given to WriteMessage, without its terminator, so ReadAndFilter can resend
	     * it on retry.
	     */
	    private String Previous_command = "";
		private final String LineFeed = "\r";

		/**
		 * Read timeout in milliseconds for ReadAndFilter; the constructor raises it to 1000.
		 */
		public int delai_attente = 500;
		public int delai_attente_long = 5000;

		/**
		 * Origin for the millisecond timestamps that ReadMsgs puts on each line.
		 */
		long Reference_time;
		///////////////////////////////////////////
		public BluetoothManager()
			{
			   Buffer = "";
	           Previous_command = "";
			   delai_attente = 1000;
			}
		///////////////////////////////////////////
		public void Reset_TimeStamp()
			{
				Reference_time = System.nanoTime();
			}
		///////////////////////////////////////////
		public boolean Connect()
		{
			boolean retour = false;

			// Closes any earlier socket and streams, so a reconnect does not keep them open.
			Disconnect();
			
			Reset_TimeStamp();
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// On récupère la liste des devices pairés
			Set<BluetoothDevice> pairedDevice = mBluetoothAdapter.getBondedDevices();
			BluetoothDevice[] blueDevicesArray; 
			blueDevicesArray = pairedDevice.toArray(new BluetoothDevice[pairedDevice.size()]);
			for (int j = 0; j<blueDevicesArray.length ;j++)
				{
				   // The search stops at the first matching name, even if socket creation for it
				   // then fails.
				   if(blueDevicesArray[j].getName().contains(selected_device))
				   {
			      device = blueDevicesArray[j];

			      try {
			          // The standard Serial Port Profile UUID.
			          UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
			          socket = device.createRfcommSocketToServiceRecord(uuid);
			          receiveStream = socket.getInputStream();
			          sendStream = socket.getOutputStream();

			      } catch (IOException e2) {
			          e2.printStackTrace();
			      }
			      break;
			   }
				}
			// No matching paired device or socket creation failed
			if (socket == null) return false;
			try {
			    // Blocks until linked; on IOException the socket and streams stay assigned and
			    // false is returned.
			    socket.connect();
			    retour = true;
			} catch (IOException e) {
			    // Unable to connect
			    e.printStackTrace();
			}

			return retour;

		}
		///////////////////////////////////////////
		public void Disconnect()
		{
			// Each close has its own try, so one failure does not skip the rest; nulling the
			// fields makes repeated calls do nothing.
			if (receiveStream != null)
		    {
				try 
				{
					receiveStream.close();
				} catch (Exception e) {}
		        receiveStream = null;
		    }

		    if (sendStream != null)
		    {
		    	try 
				{
		    		sendStream.close();
		    	} catch (Exception e) {}
		        sendStream = null;
		    }
		    
		    if (socket != null)
		    {
		    	try 
				{
		    		socket.close();
		    	} catch (Exception e) {}
		        socket = null;
		    }

		}
		///////////////////////////////////////////
		public boolean WriteMessage(String Outgoingmessage)
			{
			Boolean result = false;
			
            // Stored before the carriage return is appended, so a resend adds exactly one
            // terminator.
            Previous_command = Outgoingmessage;
            Outgoingmessage += LineFeed;

			try {
				 sendStream.write(Outgoingmessage.getBytes());
				 sendStream.flush();
				 result = true;
			} catch (IOException e1) {
				 e1.printStackTrace();
			}
			return result;
			}
		/////////////////////////////////
		public ELM_MSG ReadAndFilter(){

		ELM_MSG result = new ELM_MSG("",0);

		// Data bytes of the frame that answers, kept apart from the shared receive buffer.
		String trame = "";

		boolean retry = true;
		int nb_retry = 0;

		// One read per pass; up to three passes when the answer contains STOPPED, with the command
		// resent in between.
		while(retry)
			{
				result = new ELM_MSG("",0);
				nb_retry++;

				// Single-answer mode reads one line, with MPM spacing repair on.
				if (MultipleReponse == false)
					{
						ELM_MSG[] local = ReadMsgs(delai_attente, 1, true);

						if(local.length >= 1)
						{
							result = local[0];
						}
					}
				else //only if OBD for multi message
					{
					// Multi-answer mode returns the payload of the first line whose third token
					// equals ID_Active_ECU: for tokens A B C D E F with C matching, j runs from 3
					// to length minus 2 and gives D E, dropping the last token. A line with fewer
					// than three tokens throws inside the try and is skipped.
					ELM_MSG[] local = ReadMsgs(delai_attente, nb_ECU_OBD, false);

					for (int i=0;i<local.length;i++)
					{
						//parse sur chaine
						String[] mes_local = local[i].message.trim().split(" ");

						switch(selected_protocol)
						{
							case CAN_11bit_250:
							case CAN_11bit_500:
							case CAN_29bit_250:
							case CAN_29bit_500:
							case automatique:
								//recup le buffer oe ID_Tester + 3
								try {
									if(mes_local[2]. equals( ID_Active_ECU))
									{
										for(int j=3;j<mes_local.length-1;j++)
										{
											//recup le buffer oe ID_Tester + 3
											trame += mes_local[j] + " ";
										}
										trame = trame.trim();
										result = new ELM_MSG(trame,local[i].TimeStamp);
										return result;
									}
								} catch (Exception e) {e.printStackTrace();}
								break;
						}
					}
					}

				// In multi-answer mode result is still empty here, so only single-answer mode
				// retries.
				if(result.message.contains("STOPPED") & (nb_retry < 3))
					retry = true;
				else
					retry = false;
					
				if(retry)
					{
						// Waits, strips leading carriage returns and resends the stored command
						// before the next read.
						try {Thread.sleep(250);} catch (InterruptedException e) {e.printStackTrace();}
						CleanBuffer();
						WriteMessage(Previous_command);
						try {Thread.sleep(250);} catch (InterruptedException e) {e.printStackTrace();}
					}

			}
		return result;
	}		
		////////////////////////////
		public String ReadLine(int timeout)
		{
		    // Polls every 100 ms and returns the text before the first carriage return, leaving
		    // the rest in Buffer. Returns an empty string after timeout milliseconds; at least one
		    // poll always runs.
		    int receiveCount = 0;
		    boolean loop = true;
		    long debut = System.nanoTime();
		    int index = 0;
		    
		 while (loop) 
			{
			    	try { Thread.sleep( 100); } catch (InterruptedException e) { e.printStackTrace(); }
				    	
			        try {
			                receiveCount = receiveStream.available();
			            } catch (IOException e) {
			            	e.printStackTrace();
			            	receiveCount = 0;
			        }

			        if (receiveCount > 0) 
			        { 
			            byte[] packetBytes = new byte[receiveCount];
			            try { receiveStream.read(packetBytes, 0, receiveCount); 
			            	Buffer += new String(packetBytes); }
			            catch (IOException e) { e.printStackTrace(); } }
			        
			        // Without this, a leading carriage return would return an empty line.
			        CleanBuffer();
			        
					//detect @ carriage return
					index = Buffer.indexOf("\r");
					if(index != -1)
					{
						String resultat = Buffer.substring(0,index);
						try 
						{
							Buffer = Buffer.substring(index + 1);
						} 
						catch (Exception e) 
						{
							Buffer = "";
							e.printStackTrace();
						}
						return resultat;
					}
		        
					if(((System.nanoTime() - debut)/1000000 >= timeout))loop = false;
			}
			return "";
		}
	
		public boolean IsOdd(int value) 
			{
			    // A nonzero remainder also catches negative odd values, where % yields -1.
			    return (value % 2) != 0;
			}
		///////////////////////////////////////////
		public ELM_MSG[] ReadMsgs(int timeout, int NbMsgAtt, Boolean filter_trame)
		{
			// Collects lines until timeout milliseconds pass or NbMsgAtt lines arrive. Each poll
			// takes at most one line, so lines already buffered still need one 100 ms poll each.
			ELM_MSG messages_captes[] = new ELM_MSG[8];
			boolean loop = true;
			long debut;
			int receiveCount = 0;
	        int index = 0;
	        
			// Clamped to 1..8 to fit the 8-slot messages_captes array.
			if(NbMsgAtt > 8) NbMsgAtt = 8;
	        if(NbMsgAtt < 1) NbMsgAtt = 1;
	        debut = System.nanoTime();
			int nb_msg_captee = 0;
			while(loop) 
				{
				 	
		    	try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
			    	
		        try {
		                receiveCount = receiveStream.available();
		            } catch (IOException e) {
		            	e.printStackTrace();
		            	receiveCount = 0;
		        }

		        if (receiveCount > 0) 
		        { 

		            byte[] packetBytes = new byte[receiveCount];
		            try { receiveStream.read(packetBytes, 0, receiveCount); 
		            	Buffer += new String(packetBytes); }
		            catch (IOException e) { e.printStackTrace(); } }
		        
		        CleanBuffer();
		        
				//detect @ carriage return
					index = Buffer.indexOf("\r");
					if(index != -1)
					{
						String for_mpm = Buffer.substring(0,index);

						//filter_trame if MPM on COM
						if (filter_trame == true)
						{

							// For MPM_COM_Bluetooth lines with no spaces: an odd length keeps a
							// three-character header, then pairs, so 7E80641 becomes 7E8 06 41; an
							// even length splits into pairs, so 410C1AF8 becomes 41 0C 1A F8. A
							// one-character line throws on substring(0, 3) and the catch leaves it
							// empty.
							if ((InterfaceType == Interface.MPM_COM_Bluetooth))
							{

								if(for_mpm.split(" ").length == 1 )
								{
									if (!for_mpm.isEmpty())
									{
										Log.d("WriteLogFile", "MPM_COM rebuilt brut :" + for_mpm);
										String rebuilt_MPM_COM = "";
										try
										{
											if (IsOdd(for_mpm.length()))
											{
												rebuilt_MPM_COM += for_mpm.substring(0, 3);
												for (int i = 0; i < (for_mpm.length() - 3) / 2; i++)
												{
													rebuilt_MPM_COM += " " + for_mpm.substring(3 + i * 2, 5 + i * 2);
												}
											}
											else
											{
												rebuilt_MPM_COM += for_mpm.substring(0, 2);
												for (int i = 0; i < (for_mpm.length() - 2) / 2; i++)
												{
													rebuilt_MPM_COM += " " + for_mpm.substring(2 + i * 2, 4 + i * 2);
												}
											}
											for_mpm = rebuilt_MPM_COM.trim();
											Log.d("WriteLogFile", "MPM COM rebuilt : " + for_mpm);
										}
										catch (Exception e)
										{
											for_mpm = rebuilt_MPM_COM.trim();
											Log.d("WriteLogFile", "Erreur MPM COM rebuilt : " + for_mpm);
										}
									}
								}
							}
						}

						// Measured from Reference_time, not from this call, so stamps from
						// separate reads stay comparable.
						messages_captes[nb_msg_captee] = new ELM_MSG(for_mpm,((System.nanoTime() - Reference_time)/1000000));
						nb_msg_captee++;

						try 
						{
							Buffer = Buffer.substring(index + 1);
							CleanBuffer();
						} catch (Exception e) 
						{
							Buffer = "";
							e.printStackTrace();
						}

					}
					if(((System.nanoTime() - debut)/1000000 < timeout) & (nb_msg_captee < NbMsgAtt))loop = true;
					else loop = false;
				}

			ELM_MSG[] tab_reponse = new ELM_MSG[nb_msg_captee];
			
			for(int i=0; i<nb_msg_captee;i++)
			{
				// Prompt characters and line feeds become spaces and are trimmed, so >41 00
				// becomes 41 00.
				tab_reponse[i] = new ELM_MSG(messages_captes[i].message.replace('>', ' ').replace('\n', ' ').trim(), messages_captes[i].TimeStamp);
			}
			
			
			return tab_reponse;
		}
		///////////////////////////////////////////
		public void CleanBuffer() 
			{
			try {
				// Strips only leading carriage returns: \r\rOK\r> becomes OK\r>, keeping later
				// ones for the line split.
				char[] mChar = this.Buffer.toCharArray(); 

				int retour = 0;
				String result ="";

				// skip leading carriage returns
				while(retour < mChar.length && mChar[retour] == '\r')
				{
					retour++;
				}

				for(int i=retour;i < this.Buffer.length(); i++) 
				{
					result += mChar[i];
				}

				this.Buffer = result;
			} catch (Exception e) {e.printStackTrace();}
			}
		///////////////////////////////////////////
		public  void Reset_Buffer() 
			{
		        // Reads the bytes currently available, then empties Buffer, discarding both.
		        int receiveCount = 0;


		            try {
		                    receiveCount = receiveStream.available();
		                } catch (IOException e) {
		                	e.printStackTrace();
		            }

		            if (receiveCount > 0) 
		                { 
		                    byte[] packetBytes = new byte[receiveCount];
		                    try { receiveStream.read(packetBytes, 0, receiveCount); 
		                        Buffer += new String(packetBytes); }
		                    catch (IOException e) { e.printStackTrace(); } }
		                Buffer = "";
			}
		////////////////////////////
		public String Get_Buffer()
		{
	        // Returns buffered text plus the bytes now available, unsplit, and leaves Buffer
	        // empty.
	        int receiveCount = 0;
	        String result = "";
	        
	            try {
	                    receiveCount = receiveStream.available();
	                } catch (IOException e) {
	                	e.printStackTrace();
	            }

                if (receiveCount > 0) 
                    { 
                        byte[] packetBytes = new byte[receiveCount];
                        try { receiveStream.read(packetBytes, 0, receiveCount); 
                            Buffer += new String(packetBytes); }
                        catch (IOException e) { e.printStackTrace(); }
                        	}
                    
                    result = Buffer;
                    
                    Buffer = "";
                    
			return result;
		}
	}
