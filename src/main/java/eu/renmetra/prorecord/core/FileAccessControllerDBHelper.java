/*
 * Keeps a local SQLite catalogue of recordings. A Files table holds one row per file, and the
 * File_parts, File_notes and File_geotags tables hold rows that point back to a Files id.
 * addFileNote and addFileGeotag insert the child row and then set the matching has_note or
 * has_geotag flag on the parent; removeFileNote clears that flag. getFile reads those flags to
 * decide whether to run the extra note and geotag queries, and getFileParts copies an already
 * loaded parent's metadata onto each part row. Each method opens the database itself through
 * SQLiteOpenHelper. A version bump and clearDB both drop every table and rebuild it empty.
 */
package eu.renmetra.prorecord.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import eu.renmetra.prorecord.shared.file.SimpleFile;

import java.util.ArrayList;
import java.util.List;

public class FileAccessControllerDBHelper extends SQLiteOpenHelper {

    public static final String TABLE_FILES = "Files";
    public static final String TABLE_FILE_PARTS = "File_parts";
    public static final String TABLE_FILE_NOTES = "File_notes";
    public static final String TABLE_FILE_GEOTAGS = "File_geotags";
    public static final String DB_NAME = "ProRecord.db";

    public static final String FILES_COLUMN_ID = "id";
    public static final String FILES_COLUMN_NAME = "name";
    public static final String FILES_COLUMN_DATE = "date";
    public static final String FILES_COLUMN_CHECKSUM = "checksum";
    public static final String FILES_COLUMN_IS_ONLINE = "is_online";
    public static final String FILES_COLUMN_IS_ENCRYPTED = "is_encrypted";
    public static final String FILES_COLUMN_ENCRYPTION_HASH = "encryption_hash";
    public static final String FILES_COLUMN_HAS_NOTE = "has_note";
    public static final String FILES_COLUMN_HAS_GEOTAG = "has_geotag";

    /**
     * A part row's id is a plain integer with no key or uniqueness constraint, so the same part id
     * can repeat; parts are only ever looked up by main_file_id.
     */
    public static final String FP_COLUMN_ID = "id";
    public static final String FP_COLUMN_MAIN_FILE_ID = "main_file_id";
    public static final String FP_COLUMN_CHECKSUM = "checksum";

    public static final String FN_COLUMN_FILE_ID = "file_id";
    public static final String FN_COLUMN_NOTE = "note";
    public static final String FG_COLUMN_FILE_ID = "file_id";
    /**
     * Altitude and longitude live in text columns, which is why getFileGeoTags hands them back as
     * strings.
     */
    public static final String FG_COLUMN_ALT = "altitude";
    public static final String FG_COLUMN_LONG = "longitude";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which discards
     * every stored row.
     */
    private static final int DATABASE_VERSION = 1;

    public FileAccessControllerDBHelper(Context context) {
        // Nothing is opened here; the first getWritableDatabase or getReadableDatabase call opens
        // the file and runs onCreate when the database is new.
        super(context, DB_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is declared integer primary key, so it aliases SQLite's rowid and is assigned on
        // insert; that is the value addFile returns. The bool columns end up holding 1 or 0 from
        // ContentValues booleans, which is why readers test getInt greater than 0.
        String createFilesTable = "CREATE TABLE IF NOT EXISTS "+ TABLE_FILES +"("+FILES_COLUMN_ID+" integer primary key, "
                +FILES_COLUMN_NAME+" text,"
                +FILES_COLUMN_DATE+" int,"
                +FILES_COLUMN_CHECKSUM+" text,"
                +FILES_COLUMN_IS_ONLINE+" bool,"
                +FILES_COLUMN_IS_ENCRYPTED+" bool,"
                +FILES_COLUMN_ENCRYPTION_HASH+" text,"
                +FILES_COLUMN_HAS_NOTE+" bool,"
                +FILES_COLUMN_HAS_GEOTAG+" bool)";

        String createFilePartsTable = "CREATE TABLE IF NOT EXISTS "+ TABLE_FILE_PARTS +"("+FP_COLUMN_ID+" integer, "
                +FP_COLUMN_MAIN_FILE_ID+" integer, "
                +FP_COLUMN_CHECKSUM+" text,"
                +"FOREIGN KEY("+FP_COLUMN_MAIN_FILE_ID+") REFERENCES "+TABLE_FILES+"("+FILES_COLUMN_ID+"))";

        String createNotesTable = "CREATE TABLE IF NOT EXISTS "+ TABLE_FILE_NOTES +"("+FN_COLUMN_FILE_ID+" integer, "+FN_COLUMN_NOTE+" text,FOREIGN KEY("+FN_COLUMN_FILE_ID+") REFERENCES "+TABLE_FILES+"("+FILES_COLUMN_ID+"))";

        String createGeoTagsTable = "CREATE TABLE IF NOT EXISTS "+ TABLE_FILE_GEOTAGS +"("+FG_COLUMN_FILE_ID+" integer, "
                +FG_COLUMN_ALT+" text,"+FG_COLUMN_LONG+" text,FOREIGN KEY("+FG_COLUMN_FILE_ID+") REFERENCES "+TABLE_FILES+"("+FILES_COLUMN_ID+"))";

        // IF NOT EXISTS in each statement lets onUpgrade and clearDB call this method after
        // dropping tables without failing on tables that still exist.
        db.execSQL(createFilesTable);
        db.execSQL(createFilePartsTable);
        db.execSQL(createNotesTable);
        db.execSQL(createGeoTagsTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no migration: every table is dropped and recreated whatever oldVersion and
        // newVersion are, so an upgrade loses all catalogue rows.
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_FILES);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_FILE_PARTS);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_FILE_NOTES);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_FILE_GEOTAGS);
        onCreate(db);
    }

    /**
     * Inserts a parent row and returns its new id, or -1 if the insert fails. has_note and
     * has_geotag start false and change only through the note and geotag methods; is_encrypted and
     * encryption_hash are left NULL.
     */
    public long addFile(String name, boolean isPart, long date, String checksum, boolean isOnline){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(FILES_COLUMN_NAME, name);
        contentValues.put(FILES_COLUMN_DATE, date);
        contentValues.put(FILES_COLUMN_CHECKSUM, checksum);
        contentValues.put(FILES_COLUMN_HAS_GEOTAG, false);
        contentValues.put(FILES_COLUMN_IS_ONLINE, isOnline);
        contentValues.put(FILES_COLUMN_HAS_NOTE, false);
        return db.insert(TABLE_FILES, null, contentValues);
    }

    /**
     * Overload that passes isPart as false.
     */
    public long addFile(String name, long date, String checksum, boolean isOnline){
        return addFile(name, false, date, checksum, isOnline);
    }

    /**
     * Overload that passes isOnline as false.
     */
    public long addFile(String name, boolean isPart, long date, String checksum){
        return addFile(name, isPart, date, checksum, false);
    }

    /**
     * Rows in parts, geotags and notes go first, so no child row is left pointing at a deleted id.
     * The count returned comes only from the Files delete: 1 if the id existed, 0 otherwise.
     */
    public long removeFile(long fileId){
        SQLiteDatabase db = this.getWritableDatabase();
        String[] whereArg = new String[]{Long.toString(fileId)};
        db.delete(TABLE_FILE_PARTS, FP_COLUMN_MAIN_FILE_ID+"=?", whereArg);
        db.delete(TABLE_FILE_GEOTAGS, FG_COLUMN_FILE_ID+"=?", whereArg);
        db.delete(TABLE_FILE_NOTES, FN_COLUMN_FILE_ID+"=?", whereArg);
        return db.delete(TABLE_FILES, FILES_COLUMN_ID+"=?", whereArg);
    }

    /**
     * Each call inserts another note row rather than replacing an earlier one, and getFileNote
     * returns only the first row its query yields. The return value is the new note row's rowid,
     * or -1.
     */
    public long addFileNote(long fileId, String note){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(FN_COLUMN_FILE_ID, fileId);
        contentValues.put(FN_COLUMN_NOTE, note);
        long refId = db.insert(TABLE_FILE_NOTES, null, contentValues);

        ContentValues contentValues2 = new ContentValues();
        contentValues2.put(FILES_COLUMN_HAS_NOTE, true);

        // This flag is what makes getFile load the note; while it stays false, getFile never calls
        // getFileNote.
        db.update(TABLE_FILES, contentValues2, FILES_COLUMN_ID+"=?", new String[]{Long.toString(fileId)});
        return refId;
    }

    /**
     * Clears the flag first, then deletes every note row for the file. It returns how many note
     * rows were removed, which is 0 when there were none.
     */
    public long removeFileNote(long fileId){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(FILES_COLUMN_HAS_NOTE, false);
        db.update(TABLE_FILES, contentValues, FILES_COLUMN_ID+"=?", new String[]{Long.toString(fileId)});
        return db.delete(TABLE_FILE_NOTES, FN_COLUMN_FILE_ID+"=?", new String[]{Long.toString(fileId)});
    }

    /**
     * Like addFileNote, each call adds another geotag row and sets has_geotag. The float values go
     * into text columns, so SQLite keeps them as text.
     */
    public long addFileGeotag(long fileId, float longitude, float altitude){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(FG_COLUMN_FILE_ID, fileId);
        contentValues.put(FG_COLUMN_LONG, longitude);
        contentValues.put(FG_COLUMN_ALT, altitude);
        long refId = db.insert(TABLE_FILE_GEOTAGS, null, contentValues);

        ContentValues contentValues2 = new ContentValues();
        contentValues2.put(FILES_COLUMN_HAS_GEOTAG, true);

        db.update(TABLE_FILES, contentValues2, FILES_COLUMN_ID+"=?", new String[]{Long.toString(fileId)});
        return refId;
    }

    @Deprecated
    public List<SimpleFile> getFileAndParts(long fileId){
        return null;
    }

    /**
     * Returns null when no row has this id. Because id is the primary key, the loop body runs at
     * most once. The note and geotags are fetched with separate queries only when their flags are
     * set; otherwise they keep the empty string and the two-element null array passed to the
     * constructor.
     */
    public SimpleFile getFile(long fileId){
        SimpleFile sf = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from " + TABLE_FILES + " WHERE " + FILES_COLUMN_ID + "=?", new String[] { Long.toString(fileId)});
        res.moveToFirst();
        while(res.isAfterLast() == false){
            sf = new SimpleFile(res.getLong(res.getColumnIndex(FILES_COLUMN_ID)),
                    res.getString(res.getColumnIndex(FILES_COLUMN_NAME)),
                    res.getLong(res.getColumnIndex(FILES_COLUMN_DATE)),
                    res.getString(res.getColumnIndex(FILES_COLUMN_CHECKSUM)),
                    false,
                    res.getInt(res.getColumnIndex(FILES_COLUMN_IS_ONLINE)) > 0,
                    res.getInt(res.getColumnIndex(FILES_COLUMN_IS_ENCRYPTED)) > 0,
                    res.getString(res.getColumnIndex(FILES_COLUMN_ENCRYPTION_HASH)),
                    res.getInt(res.getColumnIndex(FILES_COLUMN_HAS_NOTE)) > 0,
                    res.getInt(res.getColumnIndex(FILES_COLUMN_HAS_GEOTAG)) > 0,
                    "",
                    new String[2]);
            if(!sf.isPart()){
                if(sf.hasNote()){sf.setNote(getFileNote(sf.getId()));}
                if(sf.hasGeoTags()){sf.setGeoTags(getFileGeoTags(sf.getId()));}
            }
            res.moveToNext();
        }
        res.close();
        return sf;
    }
    /**
     * mainFile must already be loaded, for example by getFile, because each part copies its name,
     * date, flags, note and geotags. Only the id and checksum come from the part row. Returns an
     * empty list when the file has no parts.
     */
    public List<SimpleFile> getFileParts(SimpleFile mainFile){
        List<SimpleFile> fileList = new ArrayList<SimpleFile>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from " + TABLE_FILE_PARTS + " WHERE " + FP_COLUMN_MAIN_FILE_ID + "=?", new String[] { Long.toString(mainFile.getId()) });
        res.moveToFirst();
        while(!res.isAfterLast()){
            SimpleFile sf = new SimpleFile(res.getLong(res.getColumnIndex(FP_COLUMN_ID)),
                    mainFile.getName(),
                    mainFile.getDate(),
                    res.getString(res.getColumnIndex(FP_COLUMN_CHECKSUM)),
                    true,
                    mainFile.isOnline(),
                    mainFile.isEncrypted(),
                    mainFile.getEncriptionHash(),
                    mainFile.hasNote(),
                    mainFile.hasGeoTags(),
                    mainFile.getNote(),
                    mainFile.getGeoTags());
            fileList.add(sf);
            res.moveToNext();
        }
        res.close();
        return fileList;
    }

    /**
     * Returns the note from the first matching row, or null when there is none. getFile calls this
     * only when has_note is set.
     */
    public String getFileNote(long fileId){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery( "select "+FN_COLUMN_NOTE+" from "+TABLE_FILE_NOTES+" WHERE "+FN_COLUMN_FILE_ID+"=?", new String[]{Long.toString(fileId)} );
        String toReturn = null;
        if(res.moveToFirst()){
            toReturn = res.getString(res.getColumnIndex(FN_COLUMN_NOTE));
        }
        res.close();
        return toReturn;
    }

    /**
     * The result is ordered altitude then longitude, the reverse of addFileGeotag's parameter
     * order. When no row exists, the result is a two-element array of nulls, not null.
     */
    public String[] getFileGeoTags(long fileId){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery( "select "+FG_COLUMN_ALT+", "+FG_COLUMN_LONG+" from "+TABLE_FILE_GEOTAGS+" WHERE "+FG_COLUMN_FILE_ID+"=?", new String[]{Long.toString(fileId)} );
        String[] toReturn = new String[2];
        if(res.moveToFirst()){
            toReturn = new String[]{res.getString(res.getColumnIndex(FG_COLUMN_ALT)), res.getString(res.getColumnIndex(FG_COLUMN_LONG))};
        }
        res.close();
        return toReturn;
    }

    /**
     * Does the same drop-and-recreate as onUpgrade, but at runtime. Afterwards every table exists
     * but is empty, and new Files ids start again from 1.
     */
    public void clearDB(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_FILES);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_FILE_PARTS);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_FILE_NOTES);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_FILE_GEOTAGS);
        onCreate(db);

    }

}
