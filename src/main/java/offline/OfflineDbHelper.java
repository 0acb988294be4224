package offline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The city's local SQLite database, named after the city. The timetables themselves are read from
 * the binary .gtfs.db file by transit.TransitDataRepository; nothing reads tables from this one,
 * so it is created empty.
 */
public class OfflineDbHelper extends SQLiteOpenHelper {

    public OfflineDbHelper(Context context, String city) {
        // The file is the city name plus ".db", e.g. "lyon" opens "lyon.db", at schema version 1.
        super(context, city + ".db", null, 1);
    }

    /**
     * No tables are created, since nothing reads from this database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * With no tables there is nothing to migrate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
