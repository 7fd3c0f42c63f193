/*
 * Carries one row of the table DB.getConstructeurs reads by column position; fields default to
 * zero or empty strings.
 */
package com.lorvavia.obddiagscan.database;

public class Constructeur {

	public int id = 0;
	public String nom = "";
	public String dtc_table = "";
	public String image_file_name = "";
	public int Is_matmut = 0;

	@Override
	public String toString() {
		return "Constructeur [id=" + id + ",name=" + nom+ ",dtc_table=" + dtc_table+ ",image_file_name=" + image_file_name+"]";
	}
}
