/*
 * Keeps the app's local SQLite store of downloaded firmware updates, subscriptions, power meters,
 * rides and special requests, and keeps the firmware image files that belong to the update rows.
 * initialize must run first: it sets the firmware directory and the open helper, matches files
 * against UpdateInfo rows, runs the schema updater and registers a receiver. Broadcasts to that
 * receiver then drive the device name, version and factory-settings writes. Every database access
 * goes through the one static helper under one shared lock, and writes to subscriptions, rides and
 * power meters tell BackupManager that data changed. Rows become model objects by column position,
 * so the projection arrays and the reader methods must stay in step.
 */
package com.zalletro.sensitivusgauge;

import android.support.v4.content.LocalBroadcastManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import com.zalletro.sensitivusgauge.btsmart.BLEService;
import com.zalletro.sensitivusgauge.btsmart.DeviceVersionInformation;
import com.zalletro.sensitivusgauge.btsmart.FactorySettings;
import com.zalletro.sensitivusgauge.data.Release;
import com.zalletro.sensitivusgauge.json.SettingsChangeDoc;
import com.zalletro.sensitivusgauge.json.UploadDir;
import com.zalletro.sensitivusgauge.license.model.FirmwareInfo;
import com.zalletro.sensitivusgauge.license.model.PowerMeter;
import com.zalletro.sensitivusgauge.license.model.ReadRequest;
import com.zalletro.sensitivusgauge.license.model.Request;
import com.zalletro.sensitivusgauge.license.model.Subscription;
import com.zalletro.sensitivusgauge.license.model.SubscriptionStatus;
import com.zalletro.sensitivusgauge.util.FileUtil;
import com.zalletro.sensitivusgauge.util.StringUtil;
import com.zalletro.sensitivusgauge.util.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class LocalDatabase {

	/**
	 * Set by initialize and used whenever an image file is written, deleted or wiped during an
	 * upgrade; it is null until initialize runs.
	 */
	static File firmwareDirectory;
	/**
	 * Guards every use of databaseHelper in this class. Java monitors are reentrant, so a method
	 * that holds the lock may call another that takes it again, as findCompatibleUpdates does with
	 * loadUpdateInfo.
	 */
	private static final Object dbLock = new Object();

	/**
	 * Holds one entry per table and is handed to DatabaseSchemaUpdater in initialize. Each entry
	 * mirrors the CREATE statement below: the table name comes before the semicolon, then
	 * comma-separated column entries give the name, the type, N where the column is NOT NULL, K on
	 * the primary key and any default as the last part. For example, beta-int-N-v-0 matches beta
	 * int not null default 0.
	 */
	private static final String[] tableSchemas = {"UpdateInfo;_id-string-n-K-,updateType-int-n-v-,requiredBootloaderMajorMinimum-int-n-v-,requiredBootloaderMinorMinimum-int-n-v-,firmwareVersionMajor-int-n-v-,firmwareVersionMinor-int-n-v-,imageSize-int-n-v-,imageOffset-int-n-v-,filename-string-n-v-,newsflash-string-n-v-,channels-string-n-v-,dbRevision-string-n-v-,beta-int-N-v-0",
		"CompatibleHardware;_id-INTEGER-n-K-,updateId-string-n-v-,hardwareType-int-n-v-,mininmumHardwareRevision-int-n-v-,maximumHardwareRevision-int-n-v-",
		"ClientCodes;_id-INTEGER-n-K-,updateId-string-n-v-,clientCode-int-n-v-",
		"Subscriptions;SubscriptionId-INTEGER-n-K-,UserId-INTEGER-N-v-,PowermeterAddress-TEXT-n-v-,DataDeliveryUntil-INT8-n-v-,PaidUntil-INT8-n-v-,SubscriptionStatus-INT-N-v-,Category-INT-n-v-",
		"Powermeters;_id-INTEGER-n-K-,PowermeterAddress-TEXT-N-v-,Unlocked-BOOLEAN-N-v-,FreeDataUntil-INT8-n-v-,Name-string-n-v-,A1-int-n-v-,B1-int-n-v-,C1-int-n-v-,A2-int-n-v-,B2-int-n-v-,C2-int-n-v-,Z1-int-n-v-,Z2-int-n-v-,Z3-int-n-v-,Z4-int-n-v-,vbatFactor-int-n-v-,temperatureOffset-int-n-v-,blVersionMajor-int-n-v-,blVersionMinor-int-n-v-,fwVersionMajor-int-n-v-,fwVersionMinor-int-n-v-,hardwareRevision-int-n-v-,hardwareType-int-n-v-,clientCode-int-n-v-,subscriptionCategory-int-n-v-,firmwareMinimumMajor-int-n-v-,firmwareMinimumMinor-int-n-v-,deviceInfoReserved-int-n-v-",
		"Rides;_id-INTEGER-n-K-,localUploadId-TEXT-N-v-,startTime-INT8-n-v-,durationSeconds-INT-N-v-,connects-INT-N-v-,note-TEXT-n-v-,ftp20-int-N-v-,maxPower-int-N-v-,averagePower-int-N-v-,ftp20Completed-int-N-v-1,tags-int-N-v-0",
		"SpecialRequestsTable;_id-INTEGER-n-K-,Comment-TEXT-n-v-,RequestType-TEXT-N-v-,Request-TEXT-N-v,RequestId-TEXT-N-v,Status-int-N-v-0"};
	/**
	 * Created by initialize. Every accessor dereferences it, so calling one of them before
	 * initialize throws a NullPointerException.
	 */
	private static FirmwareDatabaseHelper databaseHelper;

	/**
	 * Projection order for readSubscription, which reads positions 0 to 6 in exactly this order.
	 */
	private static final String[] subscriptionColumns = {"SubscriptionId", "UserId", "PowermeterAddress", "DataDeliveryUntil", "PaidUntil", "SubscriptionStatus", "Category"};
	/**
	 * The order matches the positional comparison in updateFactorySettings: index 0 is A1, on
	 * through index 11, which is temperatureOffset.
	 */
	private static final String[] powermeterSettingsColumns = {"A1",  "B1",  "C1",  "A2",  "B2",  "C2",  "Z1",  "Z2",  "Z3",  "Z4",  "vbatFactor",  "temperatureOffset"};
	/**
	 * Projection for readPowermeter, which reads indexes 0 to 4. Calibration and device-info
	 * columns are not loaded into a PowerMeter.
	 */
	private static final String[] powermeterColumns = {"_id", "PowermeterAddress", "Unlocked", "FreeDataUntil", "Name"};
	/**
	 * readRide reads by these positions, so note sits at index 4 and ftp20 at index 5, which is
	 * not the column order of the table itself.
	 */
	private static final String[] rideColumns = {"_id", "localUploadId", "startTime", "durationSeconds", "note", "ftp20", "connects", "maxPower", "averagePower", "ftp20Completed", "tags"};
	/**
	 * Used both by the upgrade step that adds these columns and by the version read and compare
	 * code. That code indexes them from 0 to 10 in this order, so reordering them changes what
	 * each index means.
	 */
	private static final String[] deviceInfoColumns = {"blVersionMajor", "blVersionMinor",
		"fwVersionMajor", "fwVersionMinor", "hardwareRevision", "hardwareType",
		"clientCode", "subscriptionCategory", "firmwareMinimumMajor",
		"firmwareMinimumMinor", "deviceInfoReserved"};
	/**
	 * readSpecialRequest reads positions 1 to 5 and skips _id at position 0.
	 */
	private static final String[] specialRequestColumns = {"_id", "Comment", "RequestType", "Request", "RequestId", "Status"};

	/**
	 * Opens firmware.db and creates or migrates its tables the first time a database is requested.
	 */
	static class FirmwareDatabaseHelper extends SQLiteOpenHelper {
		public FirmwareDatabaseHelper(Context context) {
			// Schema version 15. When a stored database has a lower number, opening it calls
			// onUpgrade with that old number.
			super(context, "firmware.db", null, 15);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// All tables are created in one transaction, so a failure leaves none of them behind.
			// Every statement uses IF NOT EXISTS, which is also what lets the default branch of
			// onUpgrade call this without touching the Powermeters table it keeps.
			db.beginTransaction();
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS UpdateInfo (_id string primary key, updateType int, requiredBootloaderMajorMinimum int, requiredBootloaderMinorMinimum int, firmwareVersionMajor int, firmwareVersionMinor int, imageSize int, imageOffset int, filename string,  newsflash string, channels string, dbRevision string, beta int not null default 0);");
				db.execSQL("CREATE TABLE IF NOT EXISTS CompatibleHardware (_id INTEGER PRIMARY KEY AUTOINCREMENT, updateId string, hardwareType int, mininmumHardwareRevision int, maximumHardwareRevision int)");
				db.execSQL("CREATE TABLE IF NOT EXISTS ClientCodes (_id INTEGER PRIMARY KEY AUTOINCREMENT, updateId string, clientCode int)");

				db.execSQL("CREATE TABLE IF NOT EXISTS Subscriptions (SubscriptionId INTEGER PRIMARY KEY, UserId INTEGER NOT NULL, PowermeterAddress TEXT, DataDeliveryUntil INT8, PaidUntil INT8, SubscriptionStatus INT NOT NULL, Category INT)");
				// Subscriptions already exists from the statement above, and the helper issues the
				// same CREATE, so this call changes nothing here.
				createSubscriptionsTable(db);
				createPowermeterTable(db);
				createSpecialRequestsTable(db);
				db.execSQL("CREATE TABLE IF NOT EXISTS Rides (_id INTEGER PRIMARY KEY, localUploadId TEXT NOT NULL, startTime INT8, durationSeconds INT NOT NULL, connects INT NOT NULL, note TEXT, ftp20 int NOT NULL,maxPower int NOT NULL,averagePower int NOT NULL,ftp20Completed int NOT NULL DEFAULT 1,tags int NOT NULL DEFAULT 0)");
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each case lists every step still needed to go from that old version up to 15 and
			// then breaks, so no case falls through. The steps are ordered so that later ones find
			// what earlier ones made. For example, from version 5 the settings columns are added
			// before rebuildPowermeterTable copies them. Each add-column helper checks
			// columnExists first, so it can run on a table that already has the column.
			switch( oldVersion ) {
			case 1:
				// Runs only from version 1. Unlike the helper methods, it adds the column without
				// first checking whether it exists.
				db.execSQL("ALTER TABLE UpdateInfo ADD COLUMN newsflash string");
				createSubscriptionsTable(db);
				// Creates Powermeters with the full current column set when the table is missing.
				// The add-column calls that follow then find their columns present and skip them.
				createPowermeterTable(db);
				addPowermeterNameColumn(db);
				addPowermeterSettingsColumns(db);
				// Copies the existing rows into a freshly created table. It needs the Name and
				// settings columns added just above, because its INSERT selects them from the old
				// table.
				rebuildPowermeterTable(db);
				createRidesTable(db);
				addSubscriptionCategoryColumn(db);
				addRideFtp20CompletedColumn(db);
				addRideTagsColumn(db);
				addDeviceInfoColumns(db);
				addUpdateInfoColumns(db);
				createSpecialRequestsTable(db);
				break;
			case 2:
				createSubscriptionsTable(db);
				createPowermeterTable(db);
				addPowermeterNameColumn(db);
				addPowermeterSettingsColumns(db);
				rebuildPowermeterTable(db);
				createRidesTable(db);
				addSubscriptionCategoryColumn(db);
				addRideFtp20CompletedColumn(db);
				addRideTagsColumn(db);
				addDeviceInfoColumns(db);
				addUpdateInfoColumns(db);
				createSpecialRequestsTable(db);
				break;
			case 3:
				createPowermeterTable(db);
				addPowermeterNameColumn(db);
				addPowermeterSettingsColumns(db);
				rebuildPowermeterTable(db);
				createRidesTable(db);
				addSubscriptionCategoryColumn(db);				
				addRideFtp20CompletedColumn(db);
				addRideTagsColumn(db);
				addDeviceInfoColumns(db);
				addUpdateInfoColumns(db);
				createSpecialRequestsTable(db);
				break;
			case 4:
				createPowermeterTable(db);
				addPowermeterNameColumn(db);
				addPowermeterSettingsColumns(db);
				rebuildPowermeterTable(db);
				createRidesTable(db);
				addSubscriptionCategoryColumn(db);
				addRideFtp20CompletedColumn(db);
				addRideTagsColumn(db);
				addDeviceInfoColumns(db);
				addUpdateInfoColumns(db);
				createSpecialRequestsTable(db);
				break;
			case 5:
				addPowermeterSettingsColumns(db);
				rebuildPowermeterTable(db);
				createRidesTable(db);
				addSubscriptionCategoryColumn(db);
				addRideFtp20CompletedColumn(db);
				addRideTagsColumn(db);
				addDeviceInfoColumns(db);
				addUpdateInfoColumns(db);
				createSpecialRequestsTable(db);
				break;
			case 6:
				rebuildPowermeterTable(db);
				createRidesTable(db);
				addSubscriptionCategoryColumn(db);				
				addRideFtp20CompletedColumn(db);
				addRideTagsColumn(db);
				addDeviceInfoColumns(db);
				addUpdateInfoColumns(db);
				createSpecialRequestsTable(db);
				break;
			case 7:
				createRidesTable(db);
				addSubscriptionCategoryColumn(db);
				addRideFtp20CompletedColumn(db);
				addRideTagsColumn(db);
				addDeviceInfoColumns(db);
				addUpdateInfoColumns(db);
				createSpecialRequestsTable(db);
				break;
			case 8:
				addSubscriptionCategoryColumn(db);
				addRideFtp20CompletedColumn(db);
				addRideTagsColumn(db);
				addDeviceInfoColumns(db);
				addUpdateInfoColumns(db);
				createSpecialRequestsTable(db);
				break;
			case 9:
				addRideFtp20CompletedColumn(db);
				addRideTagsColumn(db);
				addDeviceInfoColumns(db);
				addUpdateInfoColumns(db);
				createSpecialRequestsTable(db);
				break;
			case 10:
				addRideTagsColumn(db);
				addDeviceInfoColumns(db);
				addUpdateInfoColumns(db);
				createSpecialRequestsTable(db);
				break;
			case 11:
				addDeviceInfoColumns(db);
				addUpdateInfoColumns(db);
				createSpecialRequestsTable(db);
				break;
			case 12:
				// columnExists returns true when the column is missing, so this branch runs only
				// when a version 12 database does not yet have the device columns.
				if( columnExists(db, "Powermeters", "firmwareMinimumMinor")) {
					Log.d("LocalDatabase", "Upgrading database from version 12");
					addDeviceInfoColumns(db);
				} else {
					Log.d("LocalDatabase", "Database does not need upgrading from version 12");
				}
				addUpdateInfoColumns(db);
				createSpecialRequestsTable(db);
				break;
			case 13:
				addUpdateInfoColumns(db);
				createSpecialRequestsTable(db);
				break;
			case 14:
				createSpecialRequestsTable(db);
				break;
			// Handles any old version that has no case of its own. The image files are deleted and
			// every table except Powermeters is dropped, so stored updates, subscriptions, rides
			// and requests are cleared before onCreate rebuilds them. Powermeters survives because
			// onCreate only creates it when it is missing.
			default:
				// firmwareDirectory must already be set here, and initialize sets it before it
				// first opens the database.
				FileUtil.deleteRecursively(firmwareDirectory);
				Log.i("LocalDatabase", "Upgrading database from " + oldVersion + " to " + newVersion);
				db.execSQL("drop table if exists CompatibleHardware");
				db.execSQL("drop table if exists ClientCodes");
				db.execSQL("drop table if exists UpdateInfo");
				db.execSQL("DROP TABLE IF EXISTS Subscriptions");
				db.execSQL("DROP TABLE IF EXISTS Rides");
				db.execSQL("DROP TABLE IF EXISTS SpecialRequestsTable");
				onCreate(db);
			}
		}

		/**
		 * Adds each missing device-info column, all in one transaction, so a failing ALTER rolls
		 * back every column added in this call.
		 */
		private void addDeviceInfoColumns(SQLiteDatabase db){
			db.beginTransaction();
			try {
				for( String colName : deviceInfoColumns ) {
					if( columnExists(db, "Powermeters", colName))
						db.execSQL("ALTER TABLE Powermeters ADD COLUMN " + colName + " int");
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		/**
		 * The new column is NOT NULL with a default of 1, so existing rides read back as
		 * completed. SQLite requires a non-null default when a NOT NULL column is added.
		 */
		private void addRideFtp20CompletedColumn(SQLiteDatabase db) {
			if( columnExists(db, "Rides", "ftp20Completed") ) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE Rides ADD COLUMN ftp20Completed int NOT NULL DEFAULT 1");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		}

		/**
		 * Each of the three columns is added in its own transaction and only when missing, so a
		 * column that is already present does not stop the others. beta gets a default of 0, so
		 * older updates read back as not beta.
		 */
		private void addUpdateInfoColumns(SQLiteDatabase db){
			if( columnExists(db, "UpdateInfo", "channels") ){
				db.beginTransaction();
				try{
					db.execSQL("ALTER TABLE UpdateInfo ADD COLUMN channels string");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			if( columnExists(db, "UpdateInfo", "dbRevision") ){
				db.beginTransaction();
				try{
					db.execSQL("ALTER TABLE UpdateInfo ADD COLUMN dbRevision string");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			if( columnExists(db, "UpdateInfo", "beta") ){
				db.beginTransaction();
				try{
					db.execSQL("ALTER TABLE UpdateInfo ADD COLUMN beta int not null default 0");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		}

		/**
		 * Existing rides get tags 0 from the column default.
		 */
		private void addRideTagsColumn(SQLiteDatabase db) {
			if( columnExists(db, "Rides", "tags") ) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE Rides ADD COLUMN tags int NOT NULL DEFAULT 0");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		}

		/**
		 * IF NOT EXISTS lets every upgrade path call this as its last step without a check. New
		 * rows get Status 0 unless a value is given.
		 */
		private void createSpecialRequestsTable(SQLiteDatabase db) {
			db.beginTransaction();
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS SpecialRequestsTable (_id INTEGER PRIMARY KEY, Comment TEXT,"
					+ "RequestType TEXT NOT NULL,"
					+ "Request TEXT NOT NULL,"
					+ "RequestId TEXT NOT NULL,"
					+ "Status int DEFAULT 0 NOT NULL)");
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		/**
		 * Existing subscriptions get a null Category, which readSubscription leaves unset on the
		 * model.
		 */
		private void addSubscriptionCategoryColumn(SQLiteDatabase db) {
			if( columnExists(db, "Subscriptions", "Category") ) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE Subscriptions ADD COLUMN Category INT");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		}

		/**
		 * Uses the same layout as the Rides statement in onCreate and the Rides schema string, so
		 * a change to one must be made in all three.
		 */
		private void createRidesTable(SQLiteDatabase db) {
			db.beginTransaction();
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS Rides "
						+ "(_id INTEGER PRIMARY KEY, "
						+ "localUploadId TEXT NOT NULL, "
						+ "startTime INT8, "
						+ "durationSeconds INT NOT NULL, "
						+ "connects INT NOT NULL, "
						+ "note TEXT, "
						+ "ftp20 int NOT NULL,"
						+ "maxPower int NOT NULL,"
						+ "averagePower int NOT NULL,"
						+ "ftp20Completed int NOT NULL DEFAULT 1,"
						+ "tags int NOT NULL DEFAULT 0)");
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		/**
		 * Adds each missing calibration column as int. Existing rows read these columns as null
		 * until updateFactorySettings writes them.
		 */
		void addPowermeterSettingsColumns(SQLiteDatabase db){
			db.beginTransaction();
			String[] colNames = { "A1",  "B1",  "C1",  "A2",  "B2",  "C2",  "Z1",  "Z2",  "Z3",  "Z4",  "vbatFactor",  "temperatureOffset" };
			try {
				for( String colName: colNames ) {
					if( columnExists(db, "Powermeters", colName))
						db.execSQL("ALTER TABLE Powermeters ADD COLUMN " + colName + " int");
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		void addPowermeterNameColumn(SQLiteDatabase db){
			db.beginTransaction();
			try{
				if(columnExists(db, "Powermeters", "Name" ))
					db.execSQL("ALTER TABLE Powermeters ADD COLUMN Name string");
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		/**
		 * Uses the same column list as the CREATE in rebuildPowermeterTable and the Powermeters
		 * schema string, so a change must be made in all three.
		 */
		void createPowermeterTable(SQLiteDatabase db) {
			db.beginTransaction();
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS Powermeters (_id INTEGER PRIMARY KEY, PowermeterAddress TEXT not null, Unlocked BOOLEAN NOT NULL, FreeDataUntil INT8, Name string, "
						+ "A1 int, B1 int, C1 int, A2 int, B2 int, C2 int, Z1 int, Z2 int, Z3 int, Z4 int, vbatFactor int, temperatureOffset int, "
						+ "blVersionMajor int, blVersionMinor int, fwVersionMajor int, fwVersionMinor int, hardwareRevision int, hardwareType int, clientCode int, subscriptionCategory int, "
						+ "firmwareMinimumMajor int, firmwareMinimumMinor int, deviceInfoReserved int)");
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		void createSubscriptionsTable(SQLiteDatabase db) {
			db.beginTransaction();
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS Subscriptions (SubscriptionId INTEGER PRIMARY KEY, UserId INTEGER NOT NULL, PowermeterAddress TEXT, DataDeliveryUntil INT8, PaidUntil INT8, SubscriptionStatus INT NOT NULL, Category INT)");
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		/**
		 * Runs in one transaction: rename, create the current layout, copy, then drop. Only the 17
		 * columns named in the INSERT are copied, so the device-info columns start out null for
		 * every row until updateDeviceVersion fills them.
		 */
		void rebuildPowermeterTable(SQLiteDatabase db) {
			db.beginTransaction();
			try {
				db.execSQL("ALTER TABLE Powermeters RENAME TO Powermeters_old");
				db.execSQL("CREATE TABLE IF NOT EXISTS Powermeters (_id INTEGER PRIMARY KEY, PowermeterAddress TEXT not null, Unlocked BOOLEAN NOT NULL, FreeDataUntil INT8, Name string, "
						+ "A1 int, B1 int, C1 int, A2 int, B2 int, C2 int, Z1 int, Z2 int, Z3 int, Z4 int, vbatFactor int, temperatureOffset int, "
						+ "blVersionMajor int, blVersionMinor int, fwVersionMajor int, fwVersionMinor int, hardwareRevision int, hardwareType int, clientCode int, subscriptionCategory int, "
						+ "firmwareMinimumMajor int, firmwareMinimumMinor int, deviceInfoReserved int)");
				db.execSQL("INSERT INTO Powermeters(_id, PowermeterAddress, Unlocked, Name, FreeDataUntil, A1, B1, C1, A2, B2, C2, Z1, Z2, Z3, Z4, vbatFactor, temperatureOffset)\n "
						+ "  SELECT _id, PowermeterAddress, Unlocked, Name, FreeDataUntil, A1, B1, C1, A2, B2, C2, Z1, Z2, Z3, Z4, vbatFactor, temperatureOffset FROM Powermeters_old");
				db.execSQL("DROP TABLE Powermeters_old");
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	// Returns true when the column can NOT be queried, i.e. when it is missing
	private static boolean columnExists(SQLiteDatabase db, String tableName, String colName){
		// A query that names an unknown column throws, so reaching the assignment below means the
		// column exists. Any exception, including one for a missing table, counts as missing.
		boolean result = false;
		try{
			Cursor cur = db.query(tableName, new String[] { colName }, null, null, null, null, null, null);
			if( cur != null )
				cur.close();
			result = true;
		}
		catch (Exception ex) {
		}
		return !result;
	}

	/**
	 * Returns the id of the first row with this filename, or null when none matches. initialize
	 * uses it to remove update rows whose file is gone.
	 */
	private static UUID findUpdateIdByFilename(String filename) {
		synchronized( dbLock ) {
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			try (Cursor cursor = db.query("UpdateInfo", new String[] { "_id" }, "filename=?", new String[] { filename }, null, null, null, null)) {
				if( cursor.moveToFirst() )
					return UUID.fromString(cursor.getString(0));
			}			
		}
		return null;
	}

	static String[] getUpdateIds() {
		synchronized( dbLock ) {
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			// Only column 0, the id, goes into the result. SQLite matches _Id to _id because
			// column names ignore case.
			try (Cursor cursor = db.query("UpdateInfo", new String[] { "_Id", "newsflash" }, null, null, null, null, null, null)) {
				int size = cursor.getCount();
				String[] result = new String[size];
				// On an empty table moveToFirst fails, but the loop runs zero times, so an empty
				// array is returned. The same holds for every array-building loop in this class.
				cursor.moveToFirst();
				for( int k = 0; k < size; k++, cursor.moveToNext() )
					result[k] = cursor.getString(0);				
				return result; 
			}
		}
	}

	/**
	 * Reverses joinCsv. One leading comma and one trailing comma are stripped before splitting, so
	 * ",a,b," gives [a, b], and null gives an empty array.
	 */
	private static String[] splitCsv( String inValue ) {
		if( inValue == null )
			return new String[0];
		if( inValue.startsWith(",") )
			inValue = inValue.substring(1);
		if( inValue.endsWith(",") )
			inValue = inValue.substring(0, inValue.length() - 1);
		String[] result = inValue.split(",");
		return result;
	}

	/**
	 * The id must exist: with no row, moveToFirst fails and the getString below throws. Indexes
	 * follow the projection, and the setters take the values as addUpdate stored them, with
	 * newsflash as the label.
	 */
	private static UpdateInfo loadUpdateInfo( UUID updateId ) {
		synchronized( dbLock ) {
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			UpdateInfo updateInfo;
			try (Cursor cursor = db.query("UpdateInfo",
				new String[] { "_id", "updateType", "requiredBootloaderMajorMinimum", "requiredBootloaderMinorMinimum",
					"firmwareVersionMajor", "firmwareVersionMinor", "imageSize", "imageOffset", "filename", "newsflash", "channels", "beta" },
				"_Id=?", new String[] { updateId.toString() }, null, null, null, null)) {
				cursor.moveToFirst();
				updateInfo = new UpdateInfo();
				updateInfo.setUuid(UUID.fromString(cursor.getString(0)));
				updateInfo.setType((byte) cursor.getInt(1));
				updateInfo.setRequiredBootloaderMajor(cursor.getInt(2));
				updateInfo.setRequiredBootloaderMinor(cursor.getInt(3));
				updateInfo.setFirmwareMajor(cursor.getInt(4));
				updateInfo.setFirmwareMinor(cursor.getInt(5));
				updateInfo.setImageSize(cursor.getInt(6));
				updateInfo.setDataOffset(cursor.getInt(7));
				updateInfo.setFileName(cursor.getString(8));
				updateInfo.setLabel(cursor.getString(9));
				updateInfo.setModels(splitCsv(cursor.getString(10)));
				updateInfo.setBeta(cursor.getInt(11) != 0 );
				// Compatibility rows come back in query order. The byte casts undo the 0 to 255
				// widening that addUpdate applied, so a stored 255 becomes -1 and 200 becomes -56.
				try (Cursor cursor2 = db.query("CompatibleHardware",
					new String[] { "hardwareType", "mininmumHardwareRevision", "maximumHardwareRevision" }, "updateId=?", new String[] { updateId.toString() }, null, null, null, null)) {
					int hardwareEntries = cursor2.getCount();
					UpdateInfo.CompatibilityEntry[] compatibilityEntries = new UpdateInfo.CompatibilityEntry[hardwareEntries];
					cursor2.moveToFirst();
					for (int k = 0; k < hardwareEntries; k++, cursor2.moveToNext())
						compatibilityEntries[k] = new UpdateInfo.CompatibilityEntry((byte) cursor2.getInt(0),
							(byte) cursor2.getInt(1), (byte) cursor2.getInt(2));
					updateInfo.setCompatibilityEntries(compatibilityEntries);
				}
				try (Cursor cursor3 = db.query("ClientCodes", new String[] { "clientCode" }, "updateId=?", new String[] { updateId.toString() }, null, null, null, null)) {
					int clientCodeCount = cursor3.getCount();
					// Client codes go into the update's data array, narrowed to bytes in the same
					// way. addUpdate skipped zero codes, so none appear here.
					byte[] clientCodes = new byte[clientCodeCount];
					cursor3.moveToFirst();
					for (int k = 0; k < clientCodeCount; k++, cursor3.moveToNext())
						clientCodes[k] = (byte) cursor3.getInt(0);
					updateInfo.setData(clientCodes);
				}
			}
			return updateInfo;
		}
	}

	/**
	 * Refreshes only the metadata a release can change (newsflash, revision, channels and beta) on
	 * an existing row. No row is added when the id is absent, and the image and its hardware rows
	 * stay as stored. isRevisionCurrent compares against the dbRevision written here.
	 */
	static void saveUpdateInfo( Release updateInfo ) {
		// UUID.fromString throws IllegalArgumentException on a malformed id, before anything is
		// written.
		UUID updateId = UUID.fromString(updateInfo.id);
		ContentValues updateInfoValues = new ContentValues();
		updateInfoValues.put("newsflash", updateInfo.newsFlash);
		updateInfoValues.put("dbRevision", updateInfo.revision);
		updateInfoValues.put("channels", joinCsv(updateInfo.channels));
		updateInfoValues.put("beta", updateInfo.beta?1:0);
		synchronized( dbLock ) {
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.update("UpdateInfo", updateInfoValues, "_id=?", new String[] { updateId.toString() });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Builds every column except SubscriptionId, so the same values serve both insert and update.
	 * A null date or address becomes SQL NULL, so an update clears the stored value.
	 */
	private static ContentValues subscriptionValues(Subscription subscription) {
		Date d1, d2;

		ContentValues cv = new ContentValues();
		d1 = subscription.getDataDeliveryUntil();
		d2 = subscription.getPaidUntil();
		String powermeterAddress = subscription.getPowermeterAddress();

		cv.put("UserId", subscription.getUserId());
		// The address is stored lowercase because getActiveSubscription matches against the
		// lowercased address.
		if( powermeterAddress != null )
			cv.put("PowermeterAddress", subscription.getPowermeterAddress().toLowerCase());
		else
			cv.putNull("PowermeterAddress");
		if( d1 != null )
			cv.put("DataDeliveryUntil", d1.getTime());
		else
			cv.putNull("DataDeliveryUntil");
		if( d2 != null )
			cv.put("PaidUntil", subscription.getPaidUntil().getTime());
		else
			cv.putNull("PaidUntil");
		// The status is stored as the enum ordinal, and readSubscription turns it back with
		// values()[...]. Reordering SubscriptionStatus would therefore remap stored rows, and a
		// null status is stored as Unknown.
		if( subscription.getSubscriptionStatus() != null )
			cv.put("SubscriptionStatus", subscription.getSubscriptionStatus().ordinal());
		else
			cv.put("SubscriptionStatus", SubscriptionStatus.Unknown.ordinal());
		// The category is masked to 0 to 255, so a byte of -127 is stored as 129. When the
		// category is null the key is left out, so an update keeps the stored Category.
		if( subscription.getSubscriptionCategory() != null )
			cv.put("Category",  subscription.getSubscriptionCategory() & 0xff);
		return cv;
	}

	/**
	 * insertOrThrow raises an SQLException if the id already exists, because SubscriptionId is the
	 * primary key.
	 */
	private static void insertSubscription(Subscription subscription) {
		ContentValues cv = subscriptionValues(subscription);
		cv.put("SubscriptionId", subscription.getSubscriptionId());
		synchronized( dbLock ) {
			databaseHelper.getWritableDatabase().insertOrThrow("Subscriptions", null, cv);
		}
		// Called outside the lock, after the write has finished. The same pattern follows every
		// subscription, ride and power meter write in this class.
		BackupManager.dataChanged( PowerMeterApp.getAppContext().getPackageName() );
	}

	private static void updateSubscription(Subscription subscription) {
		ContentValues cv = subscriptionValues(subscription);
		// The id is bound as text. SQLite applies the column's integer affinity to it, so "42"
		// matches the stored 42.
		String[] whereArgs = {subscription.getSubscriptionId() + ""};
		synchronized( dbLock ) {
			databaseHelper.getWritableDatabase().update("Subscriptions", cv, "SubscriptionId=?", whereArgs);
		}
		BackupManager.dataChanged(PowerMeterApp.getAppContext().getPackageName());
	}

	private static void deleteSubscription(Subscription subscription) {
		String[] whereArgs = {subscription.getSubscriptionId() + ""};
		synchronized( dbLock ) {
			databaseHelper.getWritableDatabase().delete("Subscriptions", "SubscriptionId=?", whereArgs);
		}
		BackupManager.dataChanged( PowerMeterApp.getAppContext().getPackageName() );
	}

	/**
	 * A linear scan that returns the first match or null. syncSubscriptions calls it once per
	 * subscription on each side.
	 */
	private static Subscription findSubscriptionById(Subscription[] subscriptions, int subscriptionId) {
		for( Subscription subscription : subscriptions )
			if( subscription.getSubscriptionId() == subscriptionId )
				return subscription;
		return null;
	}

	/**
	 * A null-aware comparison: two nulls are equal, exactly one null counts as different, and
	 * otherwise compareTo decides. savePowermeter relies on PowerMeter being Comparable so that it
	 * can pass meters here.
	 */
	private static <T extends Comparable<T>> boolean valuesDiffer(T v1, T v2) {
		if( v1 == null && v2 == null )
			return false;
		else if( v1 == null || v2 == null )
			return true;
		else
			return v1.compareTo(v2) != 0;
	}

	/**
	 * Compares every stored field except the id. The status is an enum, so comparing references is
	 * enough.
	 */
	private static boolean subscriptionChanged(Subscription s1, Subscription s2) {
		if( s1.getUserId() != s2.getUserId() )
			return true;
		else if( s1.getSubscriptionStatus() != s2.getSubscriptionStatus() )
			return true;
		else if( valuesDiffer(s1.getDataDeliveryUntil(), s2.getDataDeliveryUntil()) )
			return true;
		else if( valuesDiffer(s1.getPaidUntil(), s2.getPaidUntil()) )
			return true;
		else if( valuesDiffer(s1.getSubscriptionCategory(), s2.getSubscriptionCategory()) )
			return true;
		else
			return valuesDiffer(s1.getPowermeterAddress(), s2.getPowermeterAddress());
	}

	/**
	 * Deletes every subscription row, then signals the backup change.
	 */
	public static void clearSubscriptions() {
		synchronized( dbLock ) {
			databaseHelper.getWritableDatabase().delete("Subscriptions", null, null);
		}
		BackupManager.dataChanged(PowerMeterApp.getAppContext().getPackageName());
	}

	/**
	 * Replaces the whole table in one transaction, so readers never see it half filled. Any stored
	 * Status values are lost, and the new rows take the default 0. Null or incomplete requests are
	 * skipped, and an empty array leaves the table empty.
	 */
	public static void replaceSpecialRequests(Request[] requests) {
		synchronized( dbLock ) {
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete("SpecialRequestsTable", null, null);
				for (Request request : requests)
					if (request != null && request.isComplete())
						db.insert("SpecialRequestsTable", null, specialRequestValues(request));
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Matching ignores case, so a stored id still matches the lowercase form that UUID.toString
	 * produces whichever case it was written in. No rows change when the id is not stored.
	 */
	public static void updateSpecialRequestStatus( UUID requestId, int status ) {
		synchronized( dbLock ) {
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				ContentValues values = new ContentValues();
				values.put("Status", status);
				db.update("SpecialRequestsTable", values, "RequestId=? COLLATE NOCASE", new String[] { requestId.toString() });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Builds the WHERE clause from the non-null parts, joined by AND. With type Read Memory and
	 * newOnly set it becomes RequestType=? AND Status=0 with one argument. With a null type and
	 * newOnly false there is no clause, and every row is returned.
	 */
	public static Request[] getSpecialRequests(String requestType, boolean newOnly) {
		String[] whereArgs, clauseParts;
		whereArgs = requestType == null ? null : new String[] {requestType};
		if( newOnly )
			clauseParts = new String[] {requestType == null ? null : "RequestType=?", requestType == null ? "Status=0" : "Status=0"};
		else
			clauseParts = new String[] {requestType == null ? null : "RequestType=?"};
		StringBuilder sb = new StringBuilder();
		for( String clausePart : clauseParts ) {
			if( clausePart == null )
				continue;
			if( sb.length() > 0 )
				sb.append(" AND ");
			sb.append(clausePart);
		}
		synchronized( dbLock ) {
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			// An empty builder passes a null selection, which returns all rows.
			try (Cursor cursor = db.query("SpecialRequestsTable", specialRequestColumns, sb.length() < 1 ? null : sb.toString(),
					whereArgs, null, null, null)) {
				Request[] result = new Request[cursor.getCount()];
				cursor.moveToFirst();
				for (int k = 0; k < result.length; k++, cursor.moveToNext())
					result[k] = readSpecialRequest(cursor);
				return result;
			}
		}
	}

	/**
	 * Each stored request body is Base64-encoded JSON. It is decoded into a ReadRequest with dates
	 * in the given pattern, and the stored id and status are copied over. Any entry that fails to
	 * decode or parse is dropped: three stored requests with one bad body yield an array of two in
	 * the original order.
	 */
	public static ReadRequest[] getReadMemoryRequests(boolean newOnly) {
		Request[] requests = getSpecialRequests("Read Memory", newOnly);
		int failedCount = 0;
		ReadRequest[] cooked = new ReadRequest[requests.length];
		GsonBuilder builder = new GsonBuilder();
		builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		Gson serializer = builder.create();
		for( int k = 0; k < requests.length; k++ ) {
			try {
				String content = new String(Base64.decode(requests[k].getRequest(), Base64.DEFAULT));
				cooked[k] = serializer.fromJson(content, ReadRequest.class);
				cooked[k].setRequestId(requests[k].getRequestId());
				cooked[k].setStatus(requests[k].getStatus());
			} catch (Exception e) {
				cooked[k] = null;
				failedCount++;
			}
		}
		// Compacts the array only when something failed, so the common case returns it as built.
		if( failedCount > 0 ) {
			ReadRequest[] result = new ReadRequest[cooked.length - failedCount];
			int k = 0;
			for( ReadRequest item : cooked ) {
				if( item != null ) {
					result[k] = item;
					k++;
				}
			}
			return result;
		} else {
			return cooked;
		}
	}

	/**
	 * Uses the same decode and compaction as getReadMemoryRequests, over every Additional Firmware
	 * request whatever its status. Only the request id is copied onto each result.
	 */
	public static FirmwareInfo[] getSpecialFirmware() {
		Request[] requests = getSpecialRequests("Additional Firmware", false);
		int failedCount = 0;
		FirmwareInfo[] cooked = new FirmwareInfo[requests.length];
		GsonBuilder builder = new GsonBuilder();
		builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		Gson serializer = builder.create();
		for( int k = 0; k < requests.length; k++ ) {
			try {
				String content = new String(Base64.decode(requests[k].getRequest(), Base64.DEFAULT));
				cooked[k] = serializer.fromJson(content, FirmwareInfo.class);
				cooked[k].setRequestId(requests[k].getRequestId());
			} catch( Exception e ) {
				cooked[k] = null;
				failedCount++;
			}
		}
		if( failedCount > 0 ) {
			FirmwareInfo[] result = new FirmwareInfo[cooked.length - failedCount];
			int k = 0;
			for( FirmwareInfo item : cooked ) {
				if( item != null ) {
					result[k] = item;
					k++;
				}
			}
			return result;
		} else {
			return cooked;
		}
	}

	/**
	 * Nullable columns are read only when they are not null, so otherwise the model keeps its own
	 * default. Status and category are read back from the forms that subscriptionValues wrote.
	 */
	private static Subscription readSubscription(Cursor cursor) {
		Subscription subscription = new Subscription();
		subscription.setSubscriptionId(cursor.getInt(0));
		subscription.setUserId(cursor.getInt(1));
		if( !cursor.isNull(2) )
			subscription.setPowermeterAddress(cursor.getString(2));
		if( !cursor.isNull(3) )
			subscription.setDataDeliveryUntil(new Date(cursor.getLong(3)));
		if( !cursor.isNull(4) )
			subscription.setPaidUntil(new Date(cursor.getLong(4)));
		// Throws ArrayIndexOutOfBoundsException if a stored ordinal lies outside the enum.
		subscription.setSubscriptionStatus(SubscriptionStatus.values()[cursor.getInt(5)]);
		if( !cursor.isNull(6) )
			subscription.setSubscriptionCategory((byte) cursor.getInt(6));			
		return subscription;
	}

	/**
	 * UUID.fromString throws on a malformed RequestId, and the exception propagates out of
	 * getSpecialRequests.
	 */
	private static Request readSpecialRequest(Cursor cursor) {
		Request specialRequest = new Request();
		if( !cursor.isNull(1) )
			specialRequest.setComment(cursor.getString(1));
		specialRequest.setRequestType(cursor.getString(2));
		specialRequest.setRequest(cursor.getString(3));
		specialRequest.setRequestId(UUID.fromString(cursor.getString(4)));
		specialRequest.setStatus(cursor.getInt(5));
		return specialRequest;
	}

	/**
	 * Column indexes follow rideColumns. _id goes into the ride's id, durationSeconds into its
	 * duration and note into its comment. rideToValues writes the same pairs back, and deleteRide
	 * uses the id as the row id.
	 */
	private static Ride readRide(Cursor cursor) {
		Ride ride = new Ride();
		ride.setId(cursor.getInt(0));
		ride.setLocalUploadId(cursor.getString(1));
		ride.setDate(new Date(cursor.getLong(2)));
		ride.setDuration(cursor.getInt(3));
		if( !cursor.isNull(4) )
			ride.setComment(cursor.getString(4));
		ride.setFtp20(cursor.getInt(5));
		ride.setConnects(cursor.getInt(6));
		ride.setMaxPower(cursor.getInt(7));
		ride.setAveragePower(cursor.getInt(8));
		// A ride counts as synced once UploadDir no longer holds a document under its local upload
		// id. This checks the upload directory for every ride read.
		ride.setSynced(!UploadDir.hasDocument(ride.getLocalUploadId()));
		ride.setFtp20Completed(cursor.getInt(9) != 0);
		ride.setTags(cursor.getInt(10));
		return ride;
	}

	/**
	 * Reads positions in powermeterColumns order. Unlocked is stored as 1 or 0, and any non-zero
	 * value reads back as true.
	 */
	private static PowerMeter readPowermeter(Cursor cursor) {
		PowerMeter powerMeter = new PowerMeter();
		powerMeter.setPowermeterId(cursor.getInt(0));
		powerMeter.setAddress(cursor.getString(1));
		powerMeter.setUnlocked(cursor.getInt(2) != 0);
		if( !cursor.isNull(3) )
			powerMeter.setFreeDataUntil(new Date(cursor.getLong(3)));
		powerMeter.setName(cursor.getString(4));
		return powerMeter;
	}

	/**
	 * The inverse of readRide: the local variable note holds getLocalUploadId and name holds
	 * getComment. A null local upload id is left out, and the NOT NULL column then makes
	 * insertOrThrow fail. No _id is put, so SQLite assigns the row id.
	 */
	private static ContentValues rideToValues(Ride ride) {
		Date date = ride.getDate();
		String note = ride.getLocalUploadId();		
		String name = ride.getComment();
		ContentValues values = new ContentValues();
		if( note != null )
			values.put("localUploadId", note);
		if( date != null )
			values.put("startTime", date.getTime());
		values.put("durationSeconds", ride.getDuration());
		if( name != null )
			values.put("note", name);
		values.put("ftp20", ride.getFtp20());
		values.put("connects", ride.getConnects());
		values.put("maxPower", ride.getMaxPower());
		values.put("averagePower", ride.getAveragePower());
		values.put("ftp20Completed", ride.isFtp20Completed() ? 1 : 0);
		values.put("tags", ride.getTags());
		return values;
	}

	/**
	 * Status is not put, so inserted rows take the column default 0, which getSpecialRequests
	 * treats as new. The table requires RequestType, Request and a non-null request id.
	 */
	private static ContentValues specialRequestValues(Request specialRequest) {
		ContentValues values = new ContentValues();
		String comment = specialRequest.getComment();
		if( comment != null )
			values.put("Comment", comment);
		values.put("RequestType", specialRequest.getRequestType());
		values.put("Request", specialRequest.getRequest());
		values.put("RequestId", specialRequest.getRequestId().toString());
		return values;
	}

	/**
	 * Returns all rows in table order, or an empty array when the table is empty.
	 */
	public static Subscription[] getSubscriptions() {
		synchronized( dbLock ) {
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			try (Cursor cursor = db.query("Subscriptions", subscriptionColumns, null, null, null, null, null)) {
				Subscription[] subscriptions = new Subscription[cursor.getCount()];
				cursor.moveToFirst();
				for (int k = 0; k < subscriptions.length; k++, cursor.moveToNext())
					subscriptions[k] = readSubscription(cursor);
				return subscriptions;
			}
		}
	}

	public static Ride[] getRides() {
		synchronized( dbLock ) {
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			// Sorting by descending _id returns the newest rows first.
			try (Cursor cursor = db.query("Rides", rideColumns, null, null, null, null, " _id DESC")) {
				Ride[] rides = new Ride[cursor.getCount()];
				cursor.moveToFirst();
				for (int k = 0; k < rides.length; k++, cursor.moveToNext())
					rides[k] = readRide(cursor);
				return rides;
			}
		}
	}

	/**
	 * Wraps items in commas, so [a, b] becomes ",a,b," and each item is bounded on both sides.
	 * Items that contain a comma are left out, because they would split into pieces when read
	 * back. An empty array gives ",".
	 */
	private static String joinCsv( String[] data ) {
		StringBuilder builder = new StringBuilder();
		builder.append(",");
		for( String item : data )
			if( !item.contains(",") )
				builder.append(item).append(',');
		return builder.toString();
	}

	/**
	 * Parses the image into an UpdateInfo, then stores its row, compatibility rows and client
	 * codes and writes the image to the firmware directory, all within one transaction. Throws
	 * IllegalArgumentException when the id is already stored.
	 */
	static UpdateInfo addUpdate(byte[] update, Release updateInfo) throws Exception {
		UpdateInfo localInfo;
		UUID updateId = UUID.fromString(updateInfo.id);
		// Checked before the lock is taken. insertOrThrow on the primary key also rejects a
		// duplicate id.
		if( updateInfoExists(updateId) )
			throw new IllegalArgumentException(updateId.toString() + " already exists in the database");
		// The file name is the id followed by .sev. initialize later matches directory entries
		// against this stored name.
		String filename = updateId.toString() + ".sev";
		localInfo = new UpdateInfo(update, filename);
		localInfo.setLabel(updateInfo.newsFlash);
		localInfo.setModels(updateInfo.channels);
		localInfo.setBeta(updateInfo.beta);
		ContentValues cv = new ContentValues();
		cv.put("_id", updateId.toString());
		cv.put("updateType", localInfo.getType());
		cv.put("requiredBootloaderMajorMinimum", localInfo.getRequiredBootloaderMajor());
		cv.put("requiredBootloaderMinorMinimum", localInfo.getRequiredBootloaderMinor());
		cv.put("firmwareVersionMajor", localInfo.getFirmwareMajor());
		cv.put("firmwareVersionMinor", localInfo.getFirmwareMinor());
		cv.put("imageSize", localInfo.getImageSize());
		cv.put("imageOffset", localInfo.getDataOffset());
		cv.put("filename", localInfo.getFileName());
		cv.put("newsflash", localInfo.getLabel());
		cv.put("dbRevision", updateInfo.revision);
		cv.put("channels", joinCsv(updateInfo.channels));
		cv.put("beta", updateInfo.beta ? 1 : 0);
		synchronized( dbLock ) {
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.insertOrThrow("UpdateInfo", null, cv);
				for (UpdateInfo.CompatibilityEntry entry : localInfo.getCompatibilityEntries()) {
					// Bytes are widened to 0 to 255 before storing, so -1 becomes 255. Entries
					// with type 0 are skipped and not stored anywhere.
					int hwType = entry.getType() < 0 ? (256 + entry.getType()) : entry.getType(),
						hwLower, hwUpper;
					if( hwType == 0 )
						continue;
					hwLower = entry.getLowerBound() < 0 ? (256 + entry.getLowerBound()) : entry.getLowerBound();
					hwUpper = entry.getUpperBound() < 0 ? (256 + entry.getUpperBound()) : entry.getUpperBound();
					cv.clear();
					cv.put("updateId", updateId.toString());
					cv.put("hardwareType", hwType);
					cv.put("mininmumHardwareRevision", hwLower);
					cv.put("maximumHardwareRevision", hwUpper);
					db.insertOrThrow("CompatibleHardware", null, cv);
				}
				// Client codes are widened in the same way, so -1 becomes 255, which
				// findCompatibleUpdates treats as matching any device. Zero codes are skipped.
				for (int clientCode : localInfo.getData()) {
					if( clientCode == 0 )
						continue;
					if( clientCode < 0 )
						clientCode = 256 + clientCode;
					cv.clear();
					cv.put("updateId", updateId.toString());
					cv.put("clientCode", clientCode);
					db.insertOrThrow("ClientCodes", null, cv);
				}
				// The file is written before setTransactionSuccessful, so a failed write ends the
				// transaction unmarked and none of the rows above are kept.
				try (FileOutputStream sw = new FileOutputStream( firmwareDirectory.getPath() + "/" + filename )) {
					sw.write(update);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		return localInfo;
	}

	/**
	 * A count-only check by primary key; the cursor is closed explicitly.
	 */
	private static boolean updateInfoExists(UUID updateId) {
		synchronized( dbLock ) {
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			Cursor cursor = db.query("UpdateInfo",
				new String[] { "_id" },
				"_id=?",
				new String[] { updateId.toString() }, null, null, null);
			boolean result = cursor.getCount() > 0;
			cursor.close();
			return result;
		}
	}

	/**
	 * Inserts a new ride row. The id comes from SQLite because rideToValues puts no _id.
	 */
	public static void insertRide(Ride ride) {
		ContentValues cv = rideToValues(ride);
		synchronized( dbLock ) {
			databaseHelper.getWritableDatabase().insertOrThrow("Rides", null, cv);
		}
		BackupManager.dataChanged( PowerMeterApp.getAppContext().getPackageName() );
	}

	public static void deleteRide(Ride ride) {
		// readRide stores the row _id in the ride's id, so this deletes by row id.
		String[] whereArgs = {ride.getId() + ""};
		synchronized( dbLock ) {
			databaseHelper.getWritableDatabase().delete("Rides", "_Id=?", whereArgs);			
		}
		BackupManager.dataChanged( PowerMeterApp.getAppContext().getPackageName() );
	}

	/**
	 * The address is trimmed and lowercased to match how insertPowermeter and updatePowermeter
	 * store it. Returns null when no row matches, and otherwise the first matching row.
	 */
	public static PowerMeter findPowermeter(String powermeterAddress) {
		synchronized( dbLock ) {
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			try (Cursor cursor = db.query("Powermeters", powermeterColumns, "PowermeterAddress=?", new String[] {powermeterAddress.trim().toLowerCase()}, null, null, null)) {
				if( cursor.getCount() < 1 )
					return null;
				cursor.moveToFirst();
				return readPowermeter(cursor);
			}
		}
	}

	/**
	 * The caller's id becomes the row id. The name key is written in lower case, and because
	 * SQLite column names ignore case it lands in Name.
	 */
	private static void insertPowermeter(PowerMeter powermeter) {
		ContentValues cv = new ContentValues();
		String address = powermeter.getAddress(),
			name = powermeter.getName();
		Date date = powermeter.getFreeDataUntil();

		cv.put("_id", powermeter.getPowermeterId());
		cv.put("PowermeterAddress", address.trim().toLowerCase());
		cv.put("Unlocked", powermeter.isUnlocked() ? 1 : 0);
		if( date != null )
			cv.put("FreeDataUntil", date.getTime());
		if( name != null )
			cv.put("name", name);

		synchronized( dbLock ) {
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			db.insertOrThrow("Powermeters", null, cv);
		}
		BackupManager.dataChanged(PowerMeterApp.getAppContext().getPackageName());
	}

	/**
	 * A null FreeDataUntil clears the stored date, but a null name leaves the stored name
	 * unchanged. The row is chosen by id, so the address itself can be changed.
	 */
	private static void updatePowermeter(PowerMeter powermeter) {
		ContentValues cv = new ContentValues();
		String address = powermeter.getAddress(),
			name = powermeter.getName();
		Date date = powermeter.getFreeDataUntil();

		cv.put("PowermeterAddress", address.trim().toLowerCase());
		cv.put("Unlocked", powermeter.isUnlocked() ? 1 : 0);
		if( date != null )
			cv.put("FreeDataUntil", date.getTime());
		else
			cv.putNull("FreeDataUntil");
		if( name != null )
			cv.put("Name", name);

		// The English locale keeps the id in ASCII digits for the text match on _Id.
		String[] whereArgs = {String.format(Locale.ENGLISH, "%d", powermeter.getPowermeterId())};
		synchronized( dbLock ) {			
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			db.update("Powermeters", cv, "_Id=?", whereArgs);
		}
		BackupManager.dataChanged(PowerMeterApp.getAppContext().getPackageName());
	}

	/**
	 * The bootloader and application pairs are written only when present, while the other fields
	 * are always written. A version with a null pair therefore leaves the stored pair as it was.
	 */
	private static ContentValues deviceVersionInformationValues(DeviceVersionInformation version) {
		ContentValues result = new ContentValues();
		if( version.bootloaderVersion != null ) {
			result.put("blVersionMajor", version.bootloaderVersion.getMajor());
			result.put("blVersionMinor", version.bootloaderVersion.getMinor());
		}
		if( version.applicationVersion != null ) {
			result.put("fwVersionMajor", version.applicationVersion.getMajor());
			result.put("fwVersionMinor", version.applicationVersion.getMinor());
		}
		result.put("hardwareRevision", version.hardwareRevision);
		result.put("hardwareType", version.hardwareType);
		result.put("clientCode", version.clientCode);
		result.put("subscriptionCategory", version.subscriptionCategory);
		result.put("firmwareMinimumMajor", version.firmwareMinimumMajor);
		result.put("firmwareMinimumMinor", version.firmwareMinimumMinor);
		result.put("deviceInfoReserved", version.reserved);
		return result;
	}

	/**
	 * Writes the device version only when a Powermeters row exists for the address and a stored
	 * value differs, and a read error also forces the write. Nothing is inserted for an unknown
	 * address.
	 */
	private static void updateDeviceVersion(String address, DeviceVersionInformation version) {
		boolean update = false;
		synchronized( dbLock ) {
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			try(Cursor cursor = db.query("Powermeters", deviceInfoColumns, "PowermeterAddress=?", new String[] {address.trim().toLowerCase()}, null, null, null)) {
				if( cursor.getCount() <= 0 )
					return;
				try{
					cursor.moveToFirst();
					// A version pair that is null in the argument is not compared, which matches
					// deviceVersionInformationValues, since that method does not write it.
					update = (version.bootloaderVersion != null && cursor.getInt(0) != version.bootloaderVersion.getMajor()) ||
						(version.bootloaderVersion != null && cursor.getInt(1) != version.bootloaderVersion.getMinor()) ||
						(version.applicationVersion != null && cursor.getInt(2) != version.applicationVersion.getMajor()) ||
						(version.applicationVersion != null && cursor.getInt(3) != version.applicationVersion.getMinor()) ||
						cursor.getInt(4) != version.hardwareRevision ||
						cursor.getInt(5) != version.hardwareType ||
						cursor.getInt(6) != version.clientCode ||
						cursor.getInt(7) != version.subscriptionCategory ||
						cursor.getInt(8) != version.firmwareMinimumMajor ||
						cursor.getInt(9) != version.firmwareMinimumMinor ||
						cursor.getInt(10) != version.reserved;
				} catch( Exception ex){
					update=true;
				}
			}
			if( update ) {
				ContentValues cv = deviceVersionInformationValues(version);				
				// The write happens under the same lock right after the read, so no other method
				// here can change the row between the compare and the write.
				databaseHelper.getWritableDatabase().update("Powermeters", cv, "PowermeterAddress=?", new String[] {address.trim().toLowerCase()});
				BackupManager.dataChanged(PowerMeterApp.getAppContext().getPackageName());
			}
		}
	}

	/**
	 * Returns null when no row matches the trimmed, lowercased address. Otherwise both version
	 * objects are always built, and the last four fields are narrowed to bytes.
	 */
	public static DeviceVersionInformation loadDeviceVersion(String address) {
		synchronized( dbLock ) {
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			try (Cursor cursor = db.query("Powermeters", deviceInfoColumns, "PowermeterAddress=?", new String[] {address.trim().toLowerCase()}, null, null, null)) {
				if( cursor.getCount() < 1 )
					return null;
				DeviceVersionInformation result;
				cursor.moveToFirst();
				result = new DeviceVersionInformation();
				result.bootloaderVersion = new Version(cursor.getInt(0), cursor.getInt(1));
				result.applicationVersion = new Version(cursor.getInt(2), cursor.getInt(3));
				result.hardwareRevision = cursor.getInt(4);
				result.hardwareType = cursor.getInt(5);
				result.clientCode = cursor.getInt(6);
				result.subscriptionCategory = (byte) cursor.getInt(7);
				result.firmwareMinimumMajor = (byte) cursor.getInt(8);
				result.firmwareMinimumMinor = (byte) cursor.getInt(9);
				result.reserved = (byte) cursor.getInt(10);
				return result;
			}
		}
	}

	/**
	 * Writes the same twelve columns that updateFactorySettings compares, in
	 * powermeterSettingsColumns order.
	 */
	private static ContentValues factorySettingsValues(FactorySettings settings) {
		ContentValues cv = new ContentValues();
		cv.put("A1", settings.A1);
		cv.put("B1", settings.B1);
		cv.put("C1", settings.C1);
		cv.put("A2", settings.A2);
		cv.put("B2", settings.B2);
		cv.put("C2", settings.C2);
		cv.put("Z1", settings.Z1);
		cv.put("Z2", settings.Z2);
		cv.put("Z3", settings.Z3);
		cv.put("Z4", settings.Z4);
		cv.put("vbatFactor", settings.vbatFactor);
		cv.put("temperatureOffset", settings.temperatureOffset);
		return cv;
	}

	/**
	 * Saves only when a row exists for the address and the stored name differs or is null. It then
	 * hands the renamed meter to savePowermeter.
	 */
	private static void setPowermeterName(String address, String name) {
		PowerMeter powermeter = findPowermeter(address);
		if( powermeter == null || (powermeter.getName() != null && powermeter.getName().equals(name))  )
			return;
		powermeter.setName(name);
		savePowermeter(powermeter);
	}

	/**
	 * Does what updateDeviceVersion does, but for the twelve calibration values. On a change it
	 * also queues a SettingsChangeDoc built from the settings. A failure to queue is logged and
	 * reported, but the database update has already been made and stays.
	 */
	private static void updateFactorySettings(String address, FactorySettings settings) {
		boolean update = false;
		synchronized( dbLock ) {
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			try (Cursor cursor = db.query("Powermeters", powermeterSettingsColumns, "PowermeterAddress=?", new String[] {address.trim().toLowerCase()}, null, null, null)) {
				if( cursor.getCount() <= 0 )
					return;
				try {
					cursor.moveToFirst();
					update = !(cursor.getInt(0) == settings.A1 &&
						cursor.getInt(1) == settings.B1 &&
						cursor.getInt(2) == settings.C1 &&
						cursor.getInt(3) == settings.A2 &&
						cursor.getInt(4) == settings.B2 &&
						cursor.getInt(5) == settings.C2 &&
						cursor.getInt(6) == settings.Z1 &&
						cursor.getInt(7) == settings.Z2 &&
						cursor.getInt(8) == settings.Z3 &&
						cursor.getInt(9) == settings.Z4 &&
						cursor.getInt(10) == settings.vbatFactor &&
						cursor.getInt(11) == settings.temperatureOffset);
				} catch( Exception ex ){
					update = true;
				}
			}
			if( update ){
				ContentValues cv = factorySettingsValues(settings);				
				databaseHelper.getWritableDatabase().update("Powermeters", cv, "PowermeterAddress=?", new String[] {address.trim().toLowerCase()});
				SettingsChangeDoc changeDoc = SettingsChangeDoc.fromSettings(settings);
				try {
					changeDoc.saveToQueue();
				} catch (IOException exception) {
					Log.d("LocalDatabase", exception.getMessage());
					PowerMeterApp.reportException(exception, true);
				}
				BackupManager.dataChanged( PowerMeterApp.getAppContext().getPackageName() );
			}
		}
	}

	/**
	 * Matches the lowercased address without trimming it. If several active rows exist, the first
	 * one the query returns is used.
	 */
	public static Subscription getActiveSubscription(String powermeterAddress) {
		synchronized( dbLock ) {
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			// The status is matched by ordinal, the form in which subscriptionValues stores it.
			try (Cursor cursor = db.query("Subscriptions", subscriptionColumns, "PowermeterAddress=? AND SubscriptionStatus=?",
				new String[] { powermeterAddress.toLowerCase(),
					String.format(Locale.ENGLISH, "%d", SubscriptionStatus.Active.ordinal())
				}, null, null, null)) {
				if( cursor.getCount() < 1 )
					return null;
				cursor.moveToFirst();
				return readSubscription(cursor);
			}
		}
	}

	/**
	 * Returns active subscriptions that are not tied to a power meter. Category 0 means any
	 * category. Otherwise the byte is masked, so (byte) 0x81 is matched as 129, as
	 * subscriptionValues stored it.
	 */
	public static Subscription[] getSubscriptionsByCategory(byte category) {
		synchronized( dbLock ) {
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			String whereClause;
			String[] whereArgs;
			if (category != 0) {
				whereArgs = new String[] {
					String.format(Locale.ENGLISH, "%d", SubscriptionStatus.Active.ordinal()),
					(category & 0xff) + ""
				};
				whereClause = "PowermeterAddress IS NULL AND SubscriptionStatus=? AND Category=?";
			} else {
				whereArgs = new String[] {
						String.format(Locale.ENGLISH, "%d", SubscriptionStatus.Active.ordinal())
				};
				whereClause = "PowermeterAddress IS NULL AND SubscriptionStatus=?";
			}
			try (Cursor cursor = db.query("Subscriptions", subscriptionColumns, whereClause, whereArgs, null, null, null)) {
				Subscription[] result = new Subscription[cursor.getCount()];
				cursor.moveToFirst();
				for (int k = 0; k < result.length; k++, cursor.moveToNext())
					result[k] = readSubscription(cursor);
				return result;
			}
		}
	}

	/**
	 * Returns active subscriptions without an address, of any category.
	 */
	public static Subscription[] getGenericSubscriptions() {
		return getSubscriptionsByCategory((byte) 0);
	}

	/**
	 * Passing 0xFF for both minimums turns off the firmware-version filter in the overload below.
	 */
	public static UpdateInfo[] findCompatibleUpdates(int hardwareType,
																									 int hardwareRevision,
																									 int clientCode,
																									 byte category,
																									 String model) {
		return findCompatibleUpdates(hardwareType, hardwareRevision, clientCode, category, model,
			(byte) 0xFF, (byte) 0xFF);
	}

	/**
	 * Lists the ids of updates that match the hardware, revision, client code and type, loads each
	 * one, then filters by model. Results come newest firmware first.
	 */
	public static UpdateInfo[] findCompatibleUpdates(int hardwareType,
																									 int hardwareRevision,
																									 int clientCode,
																									 byte category,
																									 String model,
																									 byte firmwareMinimumMajor,
																									 byte firmwareMinimumMinor) {
		StringBuilder query = new StringBuilder();
		ArrayList<String> queryArgs = new ArrayList<>();
		// ClientCodes value 255 matches any device client code. The hardware revision must lie
		// within the stored inclusive range, and the category argument is compared against
		// updateType. An update that several joined rows match is listed once.
		query.append(
			"SELECT DISTINCT UpdateInfo._id " +
			"FROM UpdateInfo " +
			"INNER JOIN CompatibleHardware ON UpdateInfo._id=CompatibleHardware.updateId " +
			"INNER JOIN ClientCodes ON UpdateInfo._id=ClientCodes.updateId " +
			"WHERE CompatibleHardware.hardwareType=? " +
			"AND CompatibleHardware.mininmumHardwareRevision<=? " +
			"AND CompatibleHardware.maximumHardwareRevision>=? " +
			"AND UpdateInfo.updateType=? " +
			"AND (ClientCodes.clientCode=? OR ClientCodes.clientCode=255)");
		queryArgs.add(hardwareType + "");
		queryArgs.add(hardwareRevision + "");
		queryArgs.add(hardwareRevision + "");
		queryArgs.add(category + "");
		queryArgs.add(clientCode + "");

		// A minimum major of 0xFF disables the version filter. With a minimum of 2.5 the clause
		// keeps 3.x and 2.5 upward. With a minor of 0xFF only the major is compared, so 2.0 and up
		// pass. Both values are widened to 0 to 255 to match the stored values.
		if( firmwareMinimumMajor != (byte)0xFF ) {
			if( firmwareMinimumMinor != (byte)0xFF ) {
				query.append(" AND (UpdateInfo.firmwareVersionMajor>?  OR (UpdateInfo.firmwareVersionMajor=? AND UpdateInfo.firmwareVersionMinor>=?))");
				queryArgs.add((0xFF & firmwareMinimumMajor) + "");
				queryArgs.add((0xFF & firmwareMinimumMajor) + "");
				queryArgs.add((0xFF & firmwareMinimumMinor) + "");
			} else {
				query.append(" AND UpdateInfo.firmwareVersionMajor>=?");
				queryArgs.add((0xFF & firmwareMinimumMajor) + "");
			}
		}

		query.append(" ORDER BY UpdateInfo.firmwareVersionMajor DESC, UpdateInfo.firmwareVersionMinor DESC");
		LinkedList<UpdateInfo> updates = new LinkedList<>();
		// Read before the lock is taken here; getSpecialRequests takes the lock itself.
		FirmwareInfo[] specialFw = getSpecialFirmware();
		synchronized( dbLock ) {
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			String[] queryArgArray = new String[queryArgs.size()];
			queryArgs.toArray(queryArgArray);
			try (Cursor cursor = db.rawQuery(query.toString(), queryArgArray)) {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					// loadUpdateInfo takes dbLock again, which is allowed because the monitor is
					// reentrant.
					UpdateInfo info = loadUpdateInfo(UUID.fromString(cursor.getString(0)));
					// A null model accepts every update. An update that does not list the model is
					// still kept when a stored Additional Firmware request names its id. A request
					// whose id cannot be compared is logged and skipped.
					if (model == null || info.supportsModel(model))
						updates.add(info);
					else if (specialFw != null && specialFw.length > 0)
						for (FirmwareInfo fw : specialFw)
							try {
								if (fw.getFirmwareID().equals(info.getUuid()))
									updates.add(info);
							} catch (Exception ex) {
								Log.w("LocalDatabase", "Ignoring special fimware entry. Seems malformed.");
							}
				}
				UpdateInfo[] result = new UpdateInfo[updates.size()];
				updates.toArray(result);
				return result;
			}
		}
	}

	public static UpdateInfo[] findCompatibleUpdates(DeviceVersionInformation version, byte category, String model){
		return findCompatibleUpdates(version.hardwareType, version.hardwareRevision, version.clientCode, category,
			model, version.firmwareMinimumMajor, version.firmwareMinimumMinor);
	}

	/**
	 * Matches the address exactly as given, without trimming or lowercasing, so callers must pass
	 * the stored lowercase form. Returns null when no row matches.
	 */
	public static String getPowermeterName(String powermeterAddress) {
		synchronized( dbLock ) {
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			try (Cursor cursor = db.query("Powermeters", new String[] { "Name" }, "PowermeterAddress=?", new String[]{powermeterAddress}, null, null, null)) {
				if (cursor.getCount() < 1)
					return null;
				cursor.moveToFirst();
				return cursor.getString(0);
			}
		}
	}

	/**
	 * Returns true only when the update row exists and its stored dbRevision equals the release's
	 * revision. A missing row, a null revision or a mismatch gives false.
	 */
	public static boolean isRevisionCurrent(Release obj) {
		UUID updateId = UUID.fromString(obj.id);
		synchronized( dbLock ) {
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			try (Cursor cursor = db.query("UpdateInfo", new String[] { "dbRevision" }, "_id=?", new String[] { updateId.toString() }, null, null, null)) {
				if( !cursor.moveToFirst() ) {
					return false;
				}
				if (cursor.isNull(0))
					return false;
				String value = cursor.getString(0);
				if( value == null || !value.equals(obj.revision) ) {
					return false;
				}
				return true;
			}
		}
	}

	/**
	 * Looks the meter up by id. It inserts the meter when absent, and updates it only when
	 * valuesDiffer, through PowerMeter's compareTo, reports a difference.
	 */
	public static void savePowermeter(PowerMeter powerMeter) {
		PowerMeter oldPowerMeter = findPowermeterById(powerMeter.getPowermeterId());
		if( oldPowerMeter == null )
			insertPowermeter(powerMeter);
		else if( valuesDiffer(powerMeter, oldPowerMeter) )
			updatePowermeter(powerMeter);
	}

	/**
	 * Makes the table match the given array by id. Stored ids that are not in the array are
	 * deleted first, then new ids are inserted and changed ones updated, and each write notifies
	 * BackupManager on its own. The old set is read only once, so a duplicate id in the array is
	 * inserted twice and the second insertOrThrow throws.
	 */
	public static void syncSubscriptions(Subscription[] subscriptions) {
		Subscription[] oldSubscriptions = getSubscriptions();
		for (Subscription oldSubscription : oldSubscriptions)
			if (findSubscriptionById(subscriptions, oldSubscription.getSubscriptionId()) == null) {
				Log.d("LocalDatabase", "Delete subscription with id " + oldSubscription.getSubscriptionId());
				deleteSubscription(oldSubscription);
			}
		for (Subscription subscription : subscriptions) {
			Subscription oldSubscription = findSubscriptionById(oldSubscriptions, subscription.getSubscriptionId());
			if( oldSubscription == null ) {
				Log.d("LocalDatabase", "Create subscription with id " + subscription.getSubscriptionId());
				insertSubscription(subscription);
			} else if( subscriptionChanged(oldSubscription, subscription) ) {
				Log.d("LocalDatabase", "Update subscription with id " + subscription.getSubscriptionId());
				updateSubscription(subscription);
			}
		}
	}

	private static PowerMeter findPowermeterById(int powermeterId) {
		synchronized( dbLock ) {
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			// The English locale keeps the id in ASCII digits.
			try (Cursor cursor = db.query("Powermeters", powermeterColumns, "_id=?",
				new String[] { String.format(Locale.ENGLISH, "%d", powermeterId) }, null, null, null)) {
				if (cursor.getCount() < 1)
					return null;
				cursor.moveToFirst();
				return readPowermeter(cursor);
			}
		}
	}

	/**
	 * loadUpdateInfo runs first to get the file name, and it throws if the id is not stored. The
	 * child rows and the update row are deleted in one transaction, and the image file is deleted
	 * afterwards, outside it.
	 */
	static void deleteUpdate(UUID updateId) {
		synchronized( dbLock ) {
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			UpdateInfo info = loadUpdateInfo(updateId);
			db.beginTransaction();
			try {
				db.delete("ClientCodes", "updateId=?", new String[]{updateId.toString()});
				db.delete("CompatibleHardware", "updateId=?", new String[]{updateId.toString()});
				db.delete("UpdateInfo", "_Id=?", new String[]{updateId.toString()});
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			File firmwareFile = new File(firmwareDirectory.getPath() + "/" + info.getFileName());
			firmwareFile.delete();
			Log.i("LocalDatabase", "Deleting " + firmwareFile.getPath());
		}
	}

	/**
	 * Runs any statement it is given. Text that does not start with SELECT, compared
	 * case-insensitively and without trimming, goes to execSQL, commits and returns OK. A SELECT
	 * returns a header line of column names and then one line per row, with fields separated by
	 * tabs, so two columns give a header of _id, a tab and note, then a newline and the row
	 * values. The SELECT's transaction ends unmarked, so it rolls back.
	 */
	public static String executeRawSql(String sql) {
		String stringResult;
		synchronized( dbLock ) {
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				if( !sql.toUpperCase().startsWith("SELECT") ) {
					db.execSQL(sql);
					db.setTransactionSuccessful();
					return "OK";
				} else {
					try (Cursor cursor = db.rawQuery(sql, null)) {
						StringBuilder result = new StringBuilder();
						int itemCount = cursor.getCount(), columnCount = cursor.getColumnCount();
						for (int k = 0; k < columnCount; k++) {
							if( k > 0 )
								result.append('\t');
							result.append(cursor.getColumnName(k));
						}
						cursor.moveToFirst();
						for (int k = 0; k < itemCount; k++, cursor.moveToNext()) {
							result.append("\n");
							for (int k2 = 0; k2 < columnCount; k2++) {
								if( k2 > 0 )
									result.append('\t');
								result.append(cursor.getString(k2));
							}
						}
						stringResult = result.toString();
					}
				}
			} finally {
				db.endTransaction();
			}
		}
		return stringResult;
	}

	/**
	 * firmwareDirectory is set before the helper is created and first opened, because an upgrade
	 * may delete that directory.
	 */
	static void initialize(Context appContext) {
		firmwareDirectory = new File(appContext.getFilesDir() + "/firmware");
		if( !firmwareDirectory.exists() )
			firmwareDirectory.mkdir();
		databaseHelper = new FirmwareDatabaseHelper(appContext);
		// The database is first opened here, which runs onCreate or onUpgrade when needed.
		String[] updateFilenames = getUpdateFilenames();
		String[] actualFiles = firmwareDirectory.list();
		// Files with no UpdateInfo row are deleted first. Then rows whose file is missing are
		// removed through deleteUpdate, so the directory and the table are matched in both
		// directions.
		for( String actualFilename : actualFiles )
			if( !StringUtil.containsString(updateFilenames, actualFilename) ) {
				Log.w("LocalDatabase", "Unknown file: " + actualFilename);
				new File( firmwareDirectory.getPath() + "/" + actualFilename ).delete();
			}
		for( String databaseFilename : updateFilenames )
			if( !StringUtil.containsString(actualFiles, databaseFilename) ) {
				Log.w("LocalDatabase", "Update without file: " + databaseFilename);
				UUID removedUpdateId = findUpdateIdByFilename(databaseFilename);
				if( removedUpdateId != null )
					deleteUpdate(removedUpdateId);
			}

		// After the helper's own migration, the updater compares the database with tableSchemas
		// and creates, adds or migrates whatever differs. Any change it made is reported as a
		// MissingEntriesException that lists the changes.
		DatabaseSchemaUpdater updater = new DatabaseSchemaUpdater();
		updater.setSchema(tableSchemas);
		updater.setDatabase(databaseHelper.getWritableDatabase());
		updater.createMissingTables();
		updater.addMissingColumns();
		updater.migrateColumns();
		List<String> changeList = updater.getChanges();
		if( changeList.size() > 0 ) {
			MissingEntriesException exception = new MissingEntriesException("Bodget has made changes");
			exception.entries = changeList;
			PowerMeterApp.reportException(exception, true);
		}

		// The receiver is registered with the local broadcast manager, so only broadcasts sent
		// through it within the app arrive.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.zalletro.action.connect.connected");
		intentFilter.addAction("com.zalletro.factorysetttings.got");
		intentFilter.addAction("com.zalletro.update.infochanged");
		LocalBroadcastManager.getInstance(appContext).registerReceiver(new ServiceEventReceiver(), intentFilter);
	}

	/**
	 * A null action is replaced by an empty string, which matches no case. On connect the stored
	 * name is refreshed, and factory settings are requested even without a service instance. The
	 * other two actions need the service and write only when it supplies both an address and data.
	 */
	private static void handleBroadcast(Intent intent) {
		BLEService bleService = BLEService.getInstance();
		switch( intent.getAction() != null ? intent.getAction() : "" ) {
		case "com.zalletro.action.connect.connected":
			if( bleService != null ){
				String name1 = bleService.getDeviceName();
				String address = bleService.getDeviceAddress();
				if( address != null && name1 != null )
					setPowermeterName(address, name1);
			}
			BLEService.requestFactorySettings(PowerMeterApp.getAppContext());
		break;
		case "com.zalletro.update.infochanged":
			if( bleService != null ) {
				String address2 = bleService.getDeviceAddress();
				DeviceVersionInformation version = bleService.getVersionInformation();
				if( address2 != null && version != null )
					updateDeviceVersion(address2, version);
			}
			break;
		case "com.zalletro.factorysetttings.got":
			if( bleService != null ) {
				String address = bleService.getDeviceAddress();
				FactorySettings factorySettings = BLEService.getFactorySettings();
				if (address != null && factorySettings != null)
					updateFactorySettings(address, factorySettings);
			}
			break;
		}
	}

	/**
	 * Returns the stored file name of each update row; initialize uses the list to match against
	 * the firmware directory.
	 */
	private static String[] getUpdateFilenames() {
		synchronized( dbLock ) {
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			try (Cursor cursor = db.query("UpdateInfo", new String[] { "filename" }, null, null, null, null, null, null)) {
				String[] result = new String[cursor.getCount()];
				cursor.moveToFirst();
				for (int k = 0; k < result.length; k++, cursor.moveToNext())
					result[k] = cursor.getString(0);
				return result;
			}
		}
	}

	/**
	 * Forwards each intent for the registered actions to handleBroadcast.
	 */
	private static class ServiceEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleBroadcast(intent);
		}
	}
}
