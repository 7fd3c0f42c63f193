/*
 * Four connection kinds; Inconnue comes first, so its ordinal is 0.
 */
package com.lorvavia.obddiagscan.database;

public enum Interface {
	Inconnue, 
	ELM_Bluetooth_8bits,
	STN_Bluetooth_16bits,
	MPM_COM_Bluetooth;
}
