package com.renveren.mobilemapperfield;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * The data of one job: a SQLite database holding, among others, the job's raw-data sessions.
 */
public class GisData {

    /**
     * The table has three columns: the session name as given, a start time and a stop time.
     */
    private static final String RAW_SESSIONS = "raw_sessions";
    private static final String NAME = "name";
    private static final String START = "start";
    private static final String STOP = "stop";

    private final Context mContext;
    private SQLiteDatabase mDatabase;
    private String mFilename;

    public GisData(Context context) {
        mContext = context;
    }

    /**
     * Opens the job, creating it where it does not exist yet, and closes the job open before. A plain
     * name stands in the app's database folder, an absolute path where it points.
     */
    public void open(String filename) {
        // Closing first means one object never holds two jobs open. A RawSession made earlier
        // keeps the old, now closed, database.
        if (mDatabase != null) {
            mDatabase.close();
        }
        File file = new File(filename);
        mDatabase = file.isAbsolute()
                ? SQLiteDatabase.openOrCreateDatabase(file, null)
                : mContext.openOrCreateDatabase(filename, Context.MODE_PRIVATE, null);
        // This runs on every open. IF NOT EXISTS leaves the rows of an existing job untouched.
        mDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + RAW_SESSIONS + " (" + NAME + " TEXT, "
                + START + " INTEGER, " + STOP + " INTEGER)");
        // This is the name exactly as passed, plain or absolute.
        mFilename = filename;
    }

    public String getFilename() {
        return mFilename;
    }

    /** The raw-data sessions of the job open when it was made. */
    public class RawSession {

        /**
         * The database is read once, when the session is made, so a later open() does not move
         * this session to the new job.
         */
        private final SQLiteDatabase mJob = mDatabase;

        public void start(String session, long time) {
            ContentValues values = new ContentValues();
            values.put(NAME, session);
            values.put(START, time);
            mJob.insert(RAW_SESSIONS, null, values);
        }

        public void stop(String session, long time) {
            ContentValues values = new ContentValues();
            values.put(STOP, time);
            // The match is by name only: every row with that name gets the stop time. A name never
            // started updates nothing and adds no row.
            mJob.update(RAW_SESSIONS, values, NAME + " = ?", new String[] {session});
        }
    }
}
