/*
 * Gives access to a SQLite file shipped in the app assets. create deletes any copy that opens at
 * DB_PATH + DB_NAME, lets the helper make its folder, then streams the asset over the file. open
 * stores a read-write handle in db, and getDtcTable, getDTC and getConstructeurs each query
 * through it and close it before returning, so open must run again before every query. getDtcTable
 * turns a maker name into a table name, which getDTC then reads a code row from.
 */
package com.lorvavia.obddiagscan.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

public class DB extends SQLiteOpenHelper {

	private static String DB_NAME = "OBD_20_01_2021.db";
	/**
	 * Static, so each constructor call resets it for every instance; it must end with a slash
	 * because paths append DB_NAME.
	 */
	private static String DB_PATH = "data/data/com.lorvavia.obddiagscan/databases/";
	private static String TABLE_LOCATION = "CONSTRUCTEURS3";

	private SQLiteDatabase db; // Database Object
	private final Context context; // Context Variable


	public DB(Context context) {
		super(context, DB_NAME, null, 1);
		this.context = context;
		// The helper's own folder, wherever the process runs
		DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
	}

	public void create() throws IOException {

        // Replace any existing database with the copy from the assets

		
		if(checkDataBase())
		{
			String filePath = DB_PATH + DB_NAME;
			context.deleteDatabase(filePath);
		}

		{
                // Opening the helper's database first makes its folder exist, so the
                // FileOutputStream in copyDataBase has a directory to write into.
                this.getReadableDatabase();
                copyDataBase();
        }
    }

	/**
	 * True only if the file opens read-only; a missing or unreadable file raises SQLiteException,
	 * which is printed and gives false.
	 */
	private boolean checkDataBase() {

		boolean isExist = false;
		SQLiteDatabase checkDB = null;
		try {
			String myPath = DB_PATH + DB_NAME;
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		if (checkDB != null) {
			checkDB.close();
			isExist = true;
		}

		return isExist;
	}

	/* Copies database from local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled. */
	private void copyDataBase() throws IOException {

		InputStream myInput = context.getAssets().open(DB_NAME);
		String outputFileName = DB_PATH + DB_NAME;
		OutputStream myOutput = new FileOutputStream(outputFileName);
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, which ends the loop; a 2500-byte asset is written as
		// 1024, 1024 and 452 bytes.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	@Override
	public void onCreate(SQLiteDatabase database) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

	}

	/**
	 * Must succeed before getDtcTable, getDTC and getConstructeurs, which query through db. On
	 * failure db is left null.
	 */
	public boolean open() {
		try {
			String myPath = DB_PATH + DB_NAME;
			db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
			return true;
		} catch (SQLException sqle) {
			db = null;
			return false;
		}
	}

	@Override
	public synchronized void close() {
		if (db != null)
			db.close();
		super.close();
	}

    public String getDtcTable(String constructeur)
	{
		// Kept only if the query throws; a name with no matching row gives an empty string
		// instead.
		String table_name="DTC_NON_ISO"; //non iso protocol
		try{
			String s_query = "SELECT * FROM "+TABLE_LOCATION+" WHERE Constructeur=?";

			Cursor cursor = db.rawQuery(s_query, new String[]{constructeur});
			if (cursor.moveToFirst())
			{
				table_name=cursor.getString(2);
			}
			else  table_name="";
			cursor.close();
			
		} catch (Exception e) {
		}
		// Closes the handle from open, so getDTC needs another open first.
		db.close();
		return table_name;
	}



	public CodeDefaut getDTC(String table_dtc, String dtcCode)
	{
		CodeDefaut defaut=new CodeDefaut();
		try{
			// Only the code value is bound; the table name is joined into the text because SQLite
			// cannot bind identifiers.
			String s_query = "SELECT * FROM "+table_dtc+" WHERE DTC =?";

			Cursor cursor = db.rawQuery(s_query, new String[]{dtcCode});
			
			// Only the first match is read; with none, id stays 0 and the strings stay null.
			if (cursor.moveToFirst())
			{
				defaut.id = Integer.parseInt(cursor.getString(0));
				defaut.DTC_Code = cursor.getString(1);
				defaut.English_Designation = cursor.getString(2);
				defaut.French_designation = cursor.getString(3);
				defaut.English_Repair = cursor.getString(4);
				defaut.French_repair = cursor.getString(5);
				
			}
			cursor.close();
			
		} catch (Exception e) {
		}
		db.close();
		return defaut;
	}

	public List<Constructeur> getConstructeurs()
	{
		// Stays null only if rawQuery throws; a row that fails to parse ends the loop, so only the
		// rows before it are returned.
		List<Constructeur> liste_constructeurs = null;
		try{
			String s_query = "SELECT * FROM "+TABLE_LOCATION;
			Cursor cursor = db.rawQuery(s_query,null);
			
			liste_constructeurs= new LinkedList<Constructeur>();
			if (cursor.moveToFirst())
			{
				do {
					Constructeur sc = new Constructeur();
					sc.id = Integer.parseInt(cursor.getString(0));
					sc.nom = cursor.getString(1);
					sc.dtc_table = cursor.getString(2);
					sc.image_file_name = cursor.getString(3);
					sc.Is_matmut = Integer.parseInt(cursor.getString(4));
					liste_constructeurs.add(sc);
				} while (cursor.moveToNext());
			}
			cursor.close();
			
		} catch (Exception e) {
		}
		db.close();
		return liste_constructeurs;
	}

	
}
