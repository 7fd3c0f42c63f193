/*
 * Plain holder of three strings (design, value and unit), each read and written through its own
 * getter and setter; every field stays null until set.
 */
package com.lorvavia.obddiagscan;

public class FreezeDetail {

	String _Design;
	String _Value;
	String _Unit;
		
	public String getDesign(){
	   return _Design;
	}
	   
	public void setDesign(String design){
	   this._Design = design;
	  }
	   
	public String getValue(){
	   return _Value;
	}
		   
	public void setValue(String value){
	    this._Value = value;
	  }
	
	public String getUnit(){
		   return _Unit;
	}
		   
	public void setUnit(String unit){
	    this._Unit = unit;
	  }
}
