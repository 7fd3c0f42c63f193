/*
 * Holds one row that DB.getDTC reads; fields stay null if no row matches.
 */
package com.lorvavia.obddiagscan.database;

public class CodeDefaut {
    public int id;
    public String DTC_Code;
    public String English_Designation;
    public String French_designation;
    public String English_Repair;
    public String French_repair;

}
