/*
 * Creates and opens the bdd_x1146 SQLite database at schema version 1, building the screenshot
 * table from the CREATE statement in DatabaseStructure.
 */
package com.ca.x1146.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabseHelper extends SQLiteOpenHelper {

	public static final String NOM_BDD = "bdd_x1146";
	public static final int VERSION_BDD = 1;

	public DatabseHelper(Context context, SQLiteDatabase.CursorFactory factory) {

		super(context, NOM_BDD, factory, VERSION_BDD);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		db.execSQL("PRAGMA foreign_keys=ON");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		Log.d("version", "Version number is " + db.getVersion());

		// Dropping first lets onUpgrade reuse this method, so any version change discards all
		// screenshot rows and rebuilds the table.
		db.execSQL("DROP TABLE IF EXISTS " + DatabaseStructure.TABLE_SCREENSHOT);
		db.execSQL(DatabaseStructure.CREATE_TABLE_SCREENSHOT);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

}
