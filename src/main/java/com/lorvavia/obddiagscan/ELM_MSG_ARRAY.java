/*
 * Eight ELM_MSG slots, each starting as an empty message with timestamp zero, plus a message count
 * and a state code.
 */
package com.lorvavia.obddiagscan;

public class ELM_MSG_ARRAY
    {
		final int SUCCESS = 0;
		final int ERR_ELM_NOT_READY = 1;
		final int ERR_MSG_ELM_READY = 2;
		final int ERR_MSG_ELM_NOT_READY = 3;
		final int ERR_TIMEOUT = 9;
		final int ERR_FAILED = 7;
		public int Etat = 0;
		
		public int nb_message = 0;
		
		ELM_MSG message [] = new ELM_MSG[8];

		public ELM_MSG_ARRAY()
			{
				for(int i=0;i<8;i++)
				{
				message[i] = new ELM_MSG("",0);
				}
			}
	}
