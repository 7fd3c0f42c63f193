/*
 * Lists ELM protocol choices in the order of their index comments, which are written in hex, so A
 * to C stand for 10 to 12. fromInteger maps each int from 0 to 12 to the constant with that
 * ordinal.
 */
package com.lorvavia.obddiagscan.database;

public enum ELM_PROTOCOL {
	automatique,	//0
	SAEJ1850_PWM,	//1
	SAEJ1850_VPW,	//2
	ISO9141,		//3
	ISO14230_slow,  //4
	ISO14230_fast, //5
	CAN_11bit_500, //6
	CAN_29bit_500, //7
	CAN_11bit_250, //8
	CAN_29bit_250, //9
	SAEJ1939, //A
	USER_CAN1, //B
	USER_CAN2; //C

	 /**
	  * Any value outside 0 to 12, negatives included, returns null, so callers must check the
	  * result.
	  */
	 public static ELM_PROTOCOL fromInteger(int x)
	    {
	        switch(x)
	        {
	        case 0:
	            return automatique;
	        case 1:
	            return SAEJ1850_PWM;
	        case 2:
	            return SAEJ1850_VPW;
	        case 3:
	            return ISO9141;
	        case 4:
	            return ISO14230_slow;
	        case 5:
	            return ISO14230_fast;
	        case 6:
	            return CAN_11bit_500;
	        case 7:
	            return CAN_29bit_500;
	        case 8:
	            return CAN_11bit_250;
	        case 9:
	            return CAN_29bit_250;
	        case 10:
	            return SAEJ1939;
	        case 11:
	            return USER_CAN1;
	        case 12:
	            return USER_CAN2;
	        }
	        return null;
	    }
}
