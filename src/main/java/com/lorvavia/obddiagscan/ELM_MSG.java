/*
 * One received text line with its timestamp in milliseconds.
 */
package com.lorvavia.obddiagscan;

public class ELM_MSG
    {
		public long TimeStamp;
		public String message;

		public ELM_MSG(String msg, long tmp)
			{
				this.message = msg;
				this.TimeStamp = tmp;
			}
	}
