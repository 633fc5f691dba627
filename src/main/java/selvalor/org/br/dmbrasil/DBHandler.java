/*
 * Stores meeting records in one SQLite table and reads them back as strings. The helper creates
 * the table on first open, and each method opens its own database handle for a single insert,
 * count, list, delete or lookup. Rows are addressed by the autoincrement ataID, which addAtaDB
 * returns and which deleteAta and getAta take as text. Readers fetch columns by position, so
 * getAllAtas and getAta must follow the column order of the CREATE statement.
 */
package selvalor.org.br.dmbrasil;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBHandler extends SQLiteOpenHelper {
    // Database Version
    private static final int DATABASE_VERSION = 1;
    // Database Name
    private static final String DATABASE_NAME = "atasdatabase";

    public DBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. Column indexes run from 0 for ataID
        // to 23 for representante, and the readers below fetch by those indexes.
        String CREATE_ATAS_TABLE = "create table if not exists dmbrasilatas(ataID integer primary key autoincrement, titulo text, numero text, data text, hora text, idmc text, id1c text, id2c text, idescrivao text, idconsultor text, leitura_numero text, expediente_descricao text, pauta text, tronco_valor text, precsc text, precsv text, preac text, preav text, ordem text, loja text, situacao text, cidade text, encerramento text, representante text);";
        db.execSQL(CREATE_ATAS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Runs the caller's complete SQL text exactly as given, so the caller builds the whole INSERT
     * statement, and returns the ataID of the row it inserted.
     */
    public long addAtaDB(String insertSQL) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(insertSQL);
        // last_insert_rowid belongs to the connection, so it is read on the same handle right
        // after the insert and before close.
        long ataID = DatabaseUtils.longForQuery(db, "select last_insert_rowid()", null);
        db.close();
        return ataID;
    }
    // Getting atas count
    public int getAtasCount() {
        // Counts by fetching every row and reading the cursor's row count.
        String countQuery = "SELECT  * FROM dmbrasilatas";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // Getting All Atas
    public List<String> getAllAtas() {
        List<String> atas = new ArrayList<String>();
        String selectQuery = "SELECT * FROM dmbrasilatas";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        String row = "";
        if (cursor.moveToFirst()) {
            do {
                // Joins ataID, titulo, numero, data and situacao (index 20) with the "<atalist>"
                // marker, giving one string per row; a NULL column appears as the text "null"
                // through string concatenation.
                row =
                        cursor.getString(0) + "<atalist>" +
                                cursor.getString(1) + "<atalist>" +
                                cursor.getString(2) + "<atalist>" +
                                cursor.getString(3) + "<atalist>" +
                                cursor.getString(20);
                atas.add(row);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return atas;
    }

    // Deleting single ata
    public void deleteAta(String ata_ID) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The id is bound as a parameter, and an id that matches no row deletes nothing.
        db.delete("dmbrasilatas", "ataID = ?",
                new String[]{ata_ID});
        db.close();
    }

    // Get single ata
    public Map getAta(String ata_id) {
        String selectQuery = "select * from dmbrasilatas where ataID=?";
        SQLiteDatabase database = this.getReadableDatabase();
        Map<String, String> map = new HashMap<String, String>();
        Cursor cursor = database.rawQuery(selectQuery, new String[]{ata_id});
        if (cursor != null) {
            cursor.moveToFirst();
        }
        // Each key is the column name at that index in the CREATE statement, so a column added or
        // moved there must be matched here.
        map.put("ataID", cursor.getString(0));
        map.put("titulo", cursor.getString(1));
        map.put("numero", cursor.getString(2));
        map.put("data", cursor.getString (3));
        map.put("hora", cursor.getString(4));
        map.put("idmc", cursor.getString (5));
        map.put("id1c", cursor.getString(6));
        map.put("id2c", cursor.getString (7));
        map.put("idescrivao", cursor.getString(8));
        map.put("idconsultor", cursor.getString (9));
        map.put("leitura_numero", cursor.getString(10));
        map.put("expediente_descricao", cursor.getString(11));
        map.put("pauta", cursor.getString(12));
        map.put("tronco_valor", cursor.getString(13));
        map.put("precsc", cursor.getString(14));
        map.put("precsv", cursor.getString(15));
        map.put("preac", cursor.getString(16));
        map.put("preav", cursor.getString(17));
        map.put("ordem", cursor.getString(18));
        map.put("loja", cursor.getString(19));
        map.put("situacao", cursor.getString(20));
        map.put("cidade", cursor.getString(21));
        map.put("encerramento", cursor.getString(22));
        map.put("representante", cursor.getString(23));
        cursor.close();

        return map;
    }


}
