/*
 * Groups vehicle identity strings, the fields it shares with Constructeur (id, dtc_table,
 * image_file_name, Is_matmut), and one string slot per mode answer. Every field is public and
 * starts empty or zero, and the class holds no logic.
 */
package com.lorvavia.obddiagscan.database;

public class Vehicule {

	public String Constructeur = "";
	public String Annee = "";
	public String Modele = "";
	public String Energie_Puissance = "";
	public String Carrosserie_code = "";
	public String Carrosserie_designation = "";
	public String Appelation = "";

	public int id = 0;
	public String dtc_table = "";
	public String image_file_name = "";
	public String Mode0100Answer = "";
	public String Mode0120Answer = "";
	public String Mode0140Answer = "";
	public String Mode010CAnswer = "";
	public String Mode02Answer = "";
	public String Mode03Answer = "";
	public String Mode05Answer = "";
	public String Mode06Answer = "";
	public String Mode07Answer = "";
	public String Mode09Answer = "";
	public String Mode0AAnswer = "";

	public int Is_matmut = 0;


	
}
