package com.alvotro.utl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Wraps the "systems" table in the SQLite database "data". open() must be called before any other
 * method, because every query uses mDb directly.
 */
public class SystemDbAdapter
{
    // The index (key) column name for use in where clauses.
    public static final String KEY_DB_ID = "_id";
    public static final String KEY_ROLE = "role";
    public static final String KEY_SET = "setSaved";
    public static final String KEY_NAME = "name";
    public static final String KEY_IP_ADDRESS = "ipAddress";
    public static final String KEY_PORT = "port";
    public static final String KEY_USER_NAME = "userName";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_VSTREAM = "vStream";
    /**
     * Marks "no system". It equals the -1 that insert returns on failure, and SystemListHelper
     * stores it when the list is empty.
     */
    public static final int INVALID = -1;

    // TAG for debugging.
    private static final String TAG = "QuipDbAdapter";

    // Database fields
    private static final String DATABASE_TABLE = "systems";

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * ipAddress, userName and password are required. port defaults to 443 and vStream to 0. With
     * AUTOINCREMENT, ids of deleted rows are not reused.
     */
    private static final String DATABASE_CREATE = "create table systems (_id integer "
            + "primary key autoincrement, role text default null, setSaved text default null, name text default null,"
            + "ipAddress text not null, port integer not null DEFAULT 443,"
            + " userName text not null, password text not null, vStream int not null DEFAULT 0);";

    private final Context mContext;
    private static final String DATABASE_NAME = "data";
    /**
     * Raising this triggers onUpgrade, which only logs; the existing table is left as it is.
     */
    private static final int DATABASE_VERSION = 1;

    public SystemDbAdapter(Context context)
    {
        this.mContext = context;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper
    {

        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
            Log.w(TAG, "UPGRADE");
        }
    }

    /**
     * Open the data database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public SystemDbAdapter open() throws SQLException
    {
        mDbHelper = new DatabaseHelper(mContext);
        // The first call creates the table through onCreate. Throws SQLiteException if the
        // database cannot be opened.
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close()
    {
        // Requires a prior open(), because mDb and mDbHelper stay null until then.
        synchronized(mDb)
        {
            mDb.close();
        }
        synchronized(mDbHelper)
        {
            mDbHelper.close();
        }
    }

    /**
     * Create a new system using the given param. If the system is successfully created return the new rowId for the system,
     * otherwise return a -1 to indicate failure.
     * 
     * @param name 
     * @param ipAddress
     * @param userName
     * @param password 
     * @return rowId or -1 if failed
     */
    public long addSystem(String name, String ipAddress, String userName, String password)
    {
        ContentValues contentValues = new ContentValues();
        // A null name is left out, so the column default NULL applies.
        if (name != null) {
            contentValues.put(KEY_NAME, name);
        }
        // A null ipAddress, userName or password breaks a NOT NULL constraint, and insert then
        // returns -1.
        contentValues.put(KEY_IP_ADDRESS, ipAddress);
        contentValues.put(KEY_PORT, 443);
        contentValues.put(KEY_USER_NAME, userName);
        contentValues.put(KEY_PASSWORD, password);
        contentValues.put(KEY_VSTREAM, 0);
        // Role and set start as "" rather than NULL, so the saved-role and saved-set getters
        // return "" for a new system.
        contentValues.put(KEY_ROLE, "");
        contentValues.put(KEY_SET, "");
        Log.i(TAG, "Add New System: " + ipAddress + " " + userName);

        return mDb.insert(DATABASE_TABLE, null, contentValues);
    }

    /**
     * Delete the system with the given rowId.
     * 
     * @param rowId id of the system to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteSystem(long rowId)
    {
        return mDb.delete(DATABASE_TABLE, KEY_DB_ID + "=" + rowId, null) > 0;
    }

    /**
     * Return a Cursor over the list of all systems in the database
     * 
     * @return Cursor over all systems
     */
    public Cursor fetchAllSystems()
    {
        // _id must be in the projection for cursor adapters. port, setSaved and vStream are not
        // included.
        String[] projection = new String[] { KEY_DB_ID, KEY_NAME, KEY_IP_ADDRESS, KEY_USER_NAME, KEY_PASSWORD, KEY_ROLE };
        return mDb.query(DATABASE_TABLE, projection, 
                null, null, null, null, 
                KEY_DB_ID + " ASC"); // sort order
    }

    /**
     * Return a Cursor over the system that matches the given rowId
     * 
     * @param rowId id of the system to retrieve
     * @return Cursor over the matching system
     * @throws SQLException if the query fails
     */
    public Cursor fetchSystem(long rowId) throws SQLException
    {
        String[] projection = new String[] {
                KEY_DB_ID, KEY_NAME,
                KEY_IP_ADDRESS, KEY_USER_NAME, KEY_PASSWORD, KEY_ROLE };
        // Distinct query on the id. The cursor is empty when no row matches.
        return mDb.query(true, DATABASE_TABLE, projection, KEY_DB_ID + "=" + rowId,
                        null, null, null, null, null);

    }

    /**
     * Update the system using the details provided. The system to be updated is
     * specified using the rowId.
     * 
     * @param rowId id of system to update
     * @param name value to update
     * @param ipAddress value to update
     * @param username value to update
     * @param password value to update
     * @return true if the system was successfully updated, false otherwise
     */
    public boolean updateSystem(long rowId, String name, String ipAddress, String username, String password)
    {
        // Changes only name, address, user name and password; role, set, port and vStream stay
        // unchanged. Returns false when no row has this id.
        if (rowId == INVALID) {
            return false;
        }

        ContentValues args = new ContentValues();
        args.put(KEY_NAME, name);
        args.put(KEY_IP_ADDRESS, ipAddress);
        args.put(KEY_USER_NAME, username);
        args.put(KEY_PASSWORD, password);

        return mDb.update(DATABASE_TABLE, args, KEY_DB_ID + "=" + rowId, null) > 0;

    }

    /**
     * Update the role of the system specified by the rowId.
     * 
     * @param rowId id of system to update
     * @param role value to update
     * @return true if the system was successfully updated, false otherwise
     */
    public boolean updateSystemRole(long rowId, String role)
    {
        if (rowId == INVALID) { return false; }

        ContentValues args = new ContentValues();
        args.put(KEY_ROLE, role);
        return mDb.update(DATABASE_TABLE, args, KEY_DB_ID + "=" + rowId, null) > 0;
    }

    /**
     * Update the saved set of the system specified by the rowId.
     * 
     * @param rowId id of system to update
     * @param setSaved value to update
     * @return true if the system was successfully updated, false otherwise
     */
    public boolean updateSystemSet(long rowId, String setSaved)
    {
        if (rowId == INVALID) { return false; }

        ContentValues args = new ContentValues();
        args.put(KEY_SET, setSaved);
        return mDb.update(DATABASE_TABLE, args, KEY_DB_ID + "=" + rowId, null) > 0;
    }
    
    public boolean getSystemVStream(long rowId)
    {
        boolean vstream = false;
        // Accepts ids of 0 and up. A stored vStream of 1 means true; any other value means false.
        if(rowId > INVALID)
        {
            Cursor retCursor = mDb.query(true, DATABASE_TABLE, new String[] { KEY_VSTREAM }, KEY_DB_ID + "=" + rowId, null, null, null, null, null);
            if (retCursor != null)
            {
                // rowId must name an existing row, because the first row is read without checking
                // the result of moveToFirst.
                retCursor.moveToFirst();
                if(Integer.parseInt(retCursor.getString(0)) == 1)
                {
                    vstream = true;
                }
                retCursor.close();
            }
        }
        return vstream;
    }
    public String getSystemUserName(long rowId)
    {
        // -1 returns "NONE" without a query. Any other id must exist.
        if (rowId == INVALID) { return "NONE"; }

        Cursor retCursor = mDb.query(true, DATABASE_TABLE, new String[] { KEY_USER_NAME }, KEY_DB_ID + "=" + rowId, null, null, null, null, null);
        if (retCursor != null)
        {
            retCursor.moveToFirst();
            String userName = retCursor.getString(0);
            retCursor.close();
            return userName;
        }
        return "NONE";
    }

    public String getSystemSavedRole(long rowId)
    {
        // A role stored as NULL returns null, not "".
        if (rowId == INVALID) { return ""; }

        Cursor retCursor = mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROLE }, KEY_DB_ID + "=" + rowId, null, null, null, null, null);
        if (retCursor != null) {
            retCursor.moveToFirst();
            String role = retCursor.getString(0);
            retCursor.close();
            return role;
        }
        return "";
    }

    public String getSystemSavedSet(long rowId)
    {
        if (rowId == INVALID) { return ""; }

        Cursor retCursor = mDb.query(true, DATABASE_TABLE, new String[] { KEY_SET }, KEY_DB_ID + "=" + rowId, null, null, null, null, null);
        if (retCursor != null)
        {
            retCursor.moveToFirst();
            String set = retCursor.getString(0);
            retCursor.close();
            return set;
        }
        return "";
    }

    public int getNumberOfSystems()
    { 
        return 0;
    }

}
