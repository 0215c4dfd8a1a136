/*
 * Wraps the app's SQLite database, which holds a user table and a table of saved measurement files
 * that refer to users. Callers create a helper, call its methods and close it. The constructor
 * opens the writable database, so onCreate or onUpgrade runs right away. File rows store the save
 * date as text and are read back by column position into FileBiathlon. getFilePdf combines a file
 * with its user for reporting.
 */
package com.cynelin.biathlon.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cynelin.biathlon.FileBiathlon;
import com.cynelin.biathlon.FilePdf;
import com.cynelin.biathlon.User;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String TABLE_NAME = "user_table";

    public static final String DATABASE_NAME = "Biathlon";
    /**
     * Raising this value makes onUpgrade run on existing installs.
     */
    private static final int DATABASE_VERSION = 6;
    public static final String COL_USER_ID = "ID";
    public static final String COL_USER_LASTNAME = "LASTNAME";
    public static final String COL_USER_FIRSTNAME = "FIRSTNAME";

    public DatabaseHelper(Context context) throws IOException {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        //create dababase if it doesn't exist
        this.getWritableDatabase();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order of files_table matters: getFile reads columns 0 to 5 by position in
        // exactly this order. AUTOINCREMENT makes SQLite record each table's highest id in
        // sqlite_sequence, which getLastInsertId reads.
        db.execSQL("CREATE TABLE IF NOT EXISTS user_table (ID INTEGER PRIMARY KEY AUTOINCREMENT, FIRSTNAME TEXT, LASTNAME TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS files_table (" +
                "ID integer primary key autoincrement, " +
                "FILEPATH text not null, " +
                "FILENAME text not null, " +
                "DESCRIPTION text not null, " +
                "USERID integer, " +
                "savedate datetime, " +
                " FOREIGN KEY (USERID) REFERENCES user_table(ID));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only user_table is dropped and rebuilt, so every user is lost on upgrade. files_table
        // survives, because onCreate creates it only when it is missing.
        db.execSQL("DROP TABLE IF EXISTS user_table");
        onCreate(db);
    }

    public SQLiteDatabase getDatabase() {
        return this.getWritableDatabase();
    }

    public void insertUser(User user) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Both names must be non-null because they are trimmed before binding; the id comes from
        // AUTOINCREMENT.
        db.execSQL("INSERT INTO " + TABLE_NAME + " (firstname, lastname) VALUES (?,?)",
                new Object[]{user.getFirstname().trim(), user.getLastname().trim()});

    }

    public long insertFileBiathlon(FileBiathlon file) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        String sqlInsertCommand = "INSERT INTO files_table (" +
                "filepath, " +
                "filename, " +
                "description, " +
                "userid, " +
                "savedate" +
                ") VALUES (?,?,?,?,?)";

        // savedate is stored as "yyyy-MM-dd HH:mm" text, so seconds are dropped and sorting the
        // text sorts by time.
        this.getWritableDatabase().execSQL(sqlInsertCommand, new Object[]{
                file.getFilepath(),
                file.getFilename(),
                file.getDescription(),
                file.getUserid(),
                dateFormat.format(file.getSavedate())});

        // The new id is read back from sqlite_sequence instead of being returned by the insert
        // itself.
        return this.getLastInsertId("files_table");
    }

    public void deleteFileBiathlon(int fileId){
        String sqlDeleteCommand = "DELETE FROM files_table " +
                "WHERE id=" + fileId;

        this.getWritableDatabase().execSQL(sqlDeleteCommand);
    }

public long getLastInsertId(String table_name) {
    long lastId = 0;
    // sqlite_sequence holds the largest id ever issued for the table, so after deletes it can
    // exceed every id still present. When the table has never had a row, 0 is returned.
    Cursor cursor = this.getReadableDatabase().query("sqlite_sequence", new String[] { "seq" },
            "name = ?", new String[] { table_name }, null, null, null, null);
    if (cursor.moveToFirst()) { // if the table contains values
        lastId = cursor.getLong(cursor.getColumnIndex("seq"));
    }
    cursor.close();
    return lastId;
}

    public List<FileBiathlon> loadFilesBiathlon(int userid) throws ParseException {
        // Descending order on the date text gives newest first. A single row whose date cannot be
        // parsed makes the whole call throw ParseException.
        Cursor cursor = this.getWritableDatabase().rawQuery("SELECT * FROM files_table WHERE userid=" + userid +
                " ORDER BY savedate DESC", null);

        List<FileBiathlon> files = new ArrayList<>();

        while (cursor.moveToNext()) {
            FileBiathlon file = getFile(cursor);

            files.add(file);
        }
        cursor.close();

        return files;
    }

    public FileBiathlon loadFileBiathlon(int fileId) throws ParseException {
        Cursor cursor = this.getWritableDatabase().rawQuery("SELECT * FROM files_table WHERE ID=" + fileId, null);

        // The id must exist. With no matching row the cursor has no current row, and the reads in
        // getFile throw.
        cursor.moveToFirst();
        FileBiathlon file = getFile(cursor);
        cursor.close();

        return file;
    }

    private FileBiathlon getFile(Cursor cursor) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyy-MM-dd HH:mm");
        FileBiathlon file = new FileBiathlon();
        // Column positions follow the CREATE TABLE order: 0 ID, 1 FILEPATH, 2 FILENAME, 3
        // DESCRIPTION, 4 USERID, 5 savedate.
        Date date = dateFormat.parse(cursor.getString(5));
        file.setSavedate(date);
        file.setUserid(cursor.getInt(4));
        file.setId(cursor.getInt(0));
        file.setDescription(cursor.getString(3));
        file.setFilepath(cursor.getString(1));
        file.setFilename(cursor.getString(2));
        return file;
    }

    public void delete() {
        // Removes every user but leaves files_table untouched.
        this.getWritableDatabase().execSQL("DELETE FROM user_table");
    }

    public User getUser(int id) {
        Cursor cursor = this.getWritableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE ID=" + id, null);

        cursor.moveToFirst();
        User user = getUser(cursor);
        cursor.close();
        return user;
    }

    public List<User> getUsers() {
        Cursor cursor = this.getWritableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME, null);

        List<User> users = new ArrayList<>();
        while (cursor.moveToNext()) {
            User user = new User();
            user.setId(cursor.getInt(0));
            user.setFirstname(cursor.getString(1));
            user.setLastname(cursor.getString(2));
            users.add(user);
        }
        cursor.close();
        return users;
    }

    /**
     * Columns are found by name, so any cursor over user_table positioned on a row works here. A
     * missing column or an unpositioned cursor is printed and null is returned.
     */
    public User getUser(Cursor cursor) {
        User user = null;
        try {
            int idIndex = cursor.getColumnIndexOrThrow(COL_USER_ID);
            int lastnameIndex = cursor.getColumnIndexOrThrow(COL_USER_LASTNAME);
            int firstnameIndex = cursor.getColumnIndexOrThrow(COL_USER_FIRSTNAME);

            int id = cursor.getInt(idIndex);
            String lastname = cursor.getString(lastnameIndex);
            String firstname = cursor.getString(firstnameIndex);
            user = new User(id, firstname, lastname);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }

    public FilePdf getFilePdf(int fileId) throws ParseException {
        FileBiathlon file = loadFileBiathlon(fileId);
        // The user is looked up by the file's USERID; if no user matches, the FilePdf holds a null
        // user.
        User user = getUser(file.getUserid());

        FilePdf filePdf = new FilePdf();
        filePdf.setFile(file);
        filePdf.setUser(user);
        return filePdf;
    }
}
