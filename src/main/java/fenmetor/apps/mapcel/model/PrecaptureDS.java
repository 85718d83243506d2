/*
 * Reads folios and their forms from two SQLite tables, and writes back their processed and sent
 * flags. Callers open a PrecaptureDS before any query or update and close it afterwards. getFolios
 * builds each Folio from one row and loads its forms with a nested query, so a Folio arrives with
 * its ordered forms and five display columns, and each form with four. Folio, Form and Column are
 * plain holders this class fills from cursors; they are Serializable so they can be passed in
 * intents.
 */
package fenmetor.apps.mapcel.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

/**
 * Data source of the precaptured folios (service orders) and their forms, kept in the app's
 * SQLite database precapture.db. The schema is in Helper.onCreate.
 */
public class PrecaptureDS {

    private static final String DATABASE_NAME = "precapture.db";
    private static final int DATABASE_VERSION = 1;

    private final Helper _helper;
    /**
     * Null until open runs. Every query and update goes through it, so each of them needs open
     * first.
     */
    private SQLiteDatabase _db;

    public PrecaptureDS(Context context) {
        _helper = new Helper(context);
    }

    public void open() {
        // getWritableDatabase creates precapture.db through Helper.onCreate the first time it
        // runs.
        _db = _helper.getWritableDatabase();
    }

    public void close() {
        // Closing the helper closes the database that open handed out, so _db cannot be used again
        // until the next open.
        _helper.close();
    }

    /**
     * Active folios only, in route order.
     */
    public ArrayList<Folio> getActiveFolios() {
        // The active column defaults to 1, so rows inserted without it count as active.
        return getFolios("active = 1", null);
    }

    public Folio getFolioById(long id) {
        ArrayList<Folio> folios = getFolios("id = ?", new String[]{String.valueOf(id)});
        // The id is the primary key, so at most one row matches; when none does, the result is
        // null.
        return folios.isEmpty() ? null : folios.get(0);
    }

    public void setFolioProcessed(long id, boolean processed) {
        update("folios", "processed", id, processed);
    }

    public void setFormSent(long id, boolean sent) {
        update("forms", "sent", id, sent);
    }

    private void update(String table, String column, long id, boolean value) {
        ContentValues values = new ContentValues();
        // Booleans are stored as 1 or 0. The readers turn any non-zero value back into true.
        values.put(column, value ? 1 : 0);
        // Only the row whose id matches changes. An id with no row changes nothing and raises no
        // error.
        _db.update(table, values, "id = ?", new String[]{String.valueOf(id)});
    }

    private ArrayList<Folio> getFolios(String selection, String[] args) {
        ArrayList<Folio> folios = new ArrayList<>();
        // Rows come sorted by seq, and by id among equal seq values. A null column list selects
        // every column, which the name lookups below rely on.
        try (Cursor c = _db.query("folios", null, selection, args, null, null, "seq, id")) {
            while (c.moveToNext()) {
                Folio folio = new Folio();
                // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing,
                // so the names here must match the CREATE TABLE in Helper.onCreate.
                folio._id = c.getLong(c.getColumnIndexOrThrow("id"));
                folio._idInterno = c.getLong(c.getColumnIndexOrThrow("id_interno"));
                folio._order = c.getInt(c.getColumnIndexOrThrow("seq"));
                folio._date = new Date(c.getLong(c.getColumnIndexOrThrow("date")));
                folio._pdiCode = c.getString(c.getColumnIndexOrThrow("pdi_code"));
                folio._pdiName = c.getString(c.getColumnIndexOrThrow("pdi_name"));
                folio._pdiAddress = c.getString(c.getColumnIndexOrThrow("pdi_address"));
                folio._pdiConfirm = c.getString(c.getColumnIndexOrThrow("pdi_confirm"));
                folio._pdiLatitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
                folio._pdiLongitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
                folio._processed = c.getInt(c.getColumnIndexOrThrow("processed")) != 0;
                // Five column pairs, col1 to col5, matching columnsSql(5) in the folios table.
                folio._columns = readColumns(c, 5);
                // Runs a second query per folio while this cursor is still open, so loading n
                // folios costs n + 1 queries.
                folio._forms = getForms(folio._id);
                folios.add(folio);
            }
        }
        return folios;
    }

    private ArrayList<Form> getForms(long folioId) {
        ArrayList<Form> forms = new ArrayList<>();
        try (Cursor c = _db.query("forms", null, "folio_id = ?", new String[]{String.valueOf(folioId)}, null, null, "id")) {
            while (c.moveToNext()) {
                Form form = new Form();
                form._id = c.getLong(c.getColumnIndexOrThrow("id"));
                form._code = c.getString(c.getColumnIndexOrThrow("code"));
                form._name = c.getString(c.getColumnIndexOrThrow("name"));
                form._sent = c.getInt(c.getColumnIndexOrThrow("sent")) != 0;
                // Forms carry four column pairs against the folios' five, so the count here must
                // match columnsSql(4).
                form._columns = readColumns(c, 4);
                forms.add(form);
            }
        }
        return forms;
    }

    /**
     * Reads count pairs named colN and colN_width. For count 4 it reads col1 through col4 and
     * their widths into indexes 0 to 3.
     */
    private static Column[] readColumns(Cursor c, int count) {
        Column[] columns = new Column[count];
        for (int i = 0; i < count; i++) {
            columns[i] = new Column(c.getString(c.getColumnIndexOrThrow("col" + (i + 1))),
                    c.getInt(c.getColumnIndexOrThrow("col" + (i + 1) + "_width")));
        }
        return columns;
    }

    /**
     * Each pair starts with a comma so the result can follow the last fixed column of a CREATE
     * TABLE. For count 2 it gives ", col1 TEXT NOT NULL DEFAULT '', col1_width INTEGER NOT NULL
     * DEFAULT 0, col2 TEXT NOT NULL DEFAULT '', col2_width INTEGER NOT NULL DEFAULT 0".
     */
    private static String columnsSql(int count) {
        StringBuilder sql = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            sql.append(", col").append(i).append(" TEXT NOT NULL DEFAULT '', col").append(i)
                    .append("_width INTEGER NOT NULL DEFAULT 0");
        }
        return sql.toString();
    }

    /**
     * Opens precapture.db at version 1. The platform calls onCreate only when the database is
     * first created.
     */
    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Column widths are percentages of the row; a width of 0 hides the column.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE folios (id INTEGER PRIMARY KEY, id_interno INTEGER NOT NULL DEFAULT 0,"
                    + " seq INTEGER NOT NULL DEFAULT 0, date INTEGER NOT NULL DEFAULT 0,"
                    + " pdi_code TEXT NOT NULL DEFAULT '', pdi_name TEXT NOT NULL DEFAULT '',"
                    + " pdi_address TEXT NOT NULL DEFAULT '', pdi_confirm TEXT NOT NULL DEFAULT '',"
                    + " latitude REAL NOT NULL DEFAULT 0, longitude REAL NOT NULL DEFAULT 0,"
                    + " processed INTEGER NOT NULL DEFAULT 0, active INTEGER NOT NULL DEFAULT 1"
                    + columnsSql(5) + ")");
            // folio_id links each form to its folio's id, and getForms looks forms up by it.
            db.execSQL("CREATE TABLE forms (id INTEGER PRIMARY KEY, folio_id INTEGER NOT NULL,"
                    + " code TEXT NOT NULL DEFAULT '', name TEXT NOT NULL DEFAULT '',"
                    + " sent INTEGER NOT NULL DEFAULT 0" + columnsSql(4) + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Filled field by field from one folios row by getFolios. Its only setter, setProcessed,
     * changes this object and not the row, so setFolioProcessed is needed to store the flag.
     */
    public static class Folio implements Serializable {
        private long _id;
        private long _idInterno;
        private int _order;
        private Date _date;
        private String _pdiCode;
        private String _pdiName;
        private String _pdiAddress;
        private String _pdiConfirm;
        private double _pdiLatitude;
        private double _pdiLongitude;
        private boolean _processed;
        /**
         * Loaded together with the folio, in id order; it is an empty list when the folio has no
         * forms.
         */
        private ArrayList<Form> _forms;
        /**
         * getFolios puts five entries here, which getColumn1 to getColumn5 read at indexes 0 to 4.
         */
        private Column[] _columns;

        public long getId() {
            return _id;
        }

        public long getIdInterno() {
            return _idInterno;
        }

        public int getOrder() {
            return _order;
        }

        public Date getDate() {
            return _date;
        }

        public String getPdiCode() {
            return _pdiCode;
        }

        public String getPdiName() {
            return _pdiName;
        }

        public String getPdiAddress() {
            return _pdiAddress;
        }

        public String getPdiConfim() {
            return _pdiConfirm;
        }

        public double getPdiLatitude() {
            return _pdiLatitude;
        }

        public double getPdiLongitude() {
            return _pdiLongitude;
        }

        public boolean isProcessed() {
            return _processed;
        }

        public void setProcessed(boolean processed) {
            _processed = processed;
        }

        public ArrayList<Form> getForms() {
            return _forms;
        }

        public Column getColumn1() {
            return _columns[0];
        }

        public Column getColumn2() {
            return _columns[1];
        }

        public Column getColumn3() {
            return _columns[2];
        }

        public Column getColumn4() {
            return _columns[3];
        }

        public Column getColumn5() {
            return _columns[4];
        }
    }

    /**
     * An immutable pair of a display text and its width, read from one colN and colN_width pair.
     */
    public static class Column implements Serializable {
        private final String _value;
        private final int _width;

        public Column(String value, int width) {
            _value = value;
            _width = width;
        }

        public String getValue() {
            return _value;
        }

        /**
         * Width in percent of the row.
         */
        public int getWidth() {
            return _width;
        }
    }

    /**
     * Only id, code, name, sent and the columns come from the forms table. Path, the mapcel form
     * id and check-in-only stay at their defaults until the setters change them.
     */
    public static class Form implements Serializable, Cloneable {
        private long _id;
        private String _code;
        private String _name;
        private String _path;
        private int _mapcelFormId;
        private boolean _checkinOnly;
        private boolean _sent;
        private Column[] _columns;

        public long getId() {
            return _id;
        }

        public String getCode() {
            return _code;
        }

        public String getName() {
            return _name;
        }

        public void setName(String name) {
            _name = name;
        }

        public String getPath() {
            return _path;
        }

        public void setPath(String path) {
            _path = path;
        }

        public int getMapcelFormId() {
            return _mapcelFormId;
        }

        public void setMapcelFormId(int mapcelFormId) {
            _mapcelFormId = mapcelFormId;
        }

        public boolean isCheckinOnly() {
            return _checkinOnly;
        }

        public void setCheckinOnly(boolean checkinOnly) {
            _checkinOnly = checkinOnly;
        }

        public boolean isSent() {
            return _sent;
        }

        public Column getColumn1() {
            return _columns[0];
        }

        public Column getColumn2() {
            return _columns[1];
        }

        public Column getColumn3() {
            return _columns[2];
        }

        public Column getColumn4() {
            return _columns[3];
        }

        @Override
        public Form clone() {
            try {
                return (Form) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Orders forms by name, ignoring case, so "alta" sorts before "Baja".
         */
        public static class NameComparator implements Comparator<Form> {
            @Override
            public int compare(Form f1, Form f2) {
                return f1.getName().compareToIgnoreCase(f2.getName());
            }
        }
    }
}
