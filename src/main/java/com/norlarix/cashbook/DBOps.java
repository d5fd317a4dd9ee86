/*
 * Reads and writes the cashbook's SQLite database: books, transactions (txns), running balances
 * per book, period and currency (bals), and lookup lists for heads, methods, partners, units and
 * currencies. The constructor must run first, because it sets the static DB_PATH that every other
 * method opens. On first run it copies a prebuilt database from the app assets. When the file
 * already exists, it instead adds the partner column and partners table if they are missing. Query
 * methods open the file, run their SQL and close it on each call. Results are either returned to
 * the caller or written into static lists on Books and Transactions. addTxn, editTxn and
 * deleteTxns keep bals in step through updateBals, and rebuildBals recomputes bals from txns.
 */
package com.norlarix.cashbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Extends SQLiteOpenHelper only so the framework creates the file and checks its stored version;
 * the data methods bypass the helper and open DB_PATH directly.
 */
public class DBOps extends SQLiteOpenHelper {

    private final Context myContext;
    /**
     * Static, so one value is shared by every instance; it stays empty until a constructor runs,
     * and every data method depends on it being set.
     */
    private static String DB_PATH = "";
    private static String DB_NAME = "books";
    /**
     * Written into the copied database as its user version, so the helper sees a matching version
     * and does not call onUpgrade again on later opens.
     */
    private static int DB_VERSION = 1;
    /**
     * Set by the constructor and onUpgrade; createEmptyDatabase reads it to decide whether to
     * create an empty file before the asset copy.
     */
    boolean dbFileExists;

    /**
     * Ends with the file ready for the data methods, either by patching an existing database or by
     * copying the asset database into place.
     */
    public DBOps(Context context){
        super(context, DB_NAME, null, DB_VERSION);
        myContext = context;
        Log.i(this.getClass().getSimpleName(), "Inside constructor");
        DB_PATH = myContext.getDatabasePath(DB_NAME).getPath();
        dbFileExists = checkDbFileExists();
        if (dbFileExists) {
            Log.i(this.getClass().getSimpleName(), "Constructor: DB Already exists");
            // Opening through the helper first lets SQLiteOpenHelper compare versions and run
            // onUpgrade if needed, before the schema check below reads the file.
            this.getWritableDatabase();
            // Run SQLCommands
            SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
            // Add the partner column and the partners table if they are missing
            ArrayList<String> columnNames = new ArrayList<>();
            Cursor cursor = db.rawQuery("PRAGMA table_info(txns)", null);
            if (cursor != null){
                if (cursor.moveToFirst()){
                    do {
                        String columnName = cursor.getString(1);
                        columnNames.add(columnName);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            if (!columnNames.contains("partner")) {
                // The column is added without a declared type, so SQLite gives it no type affinity
                // and stores whatever value addTxn binds.
                String sql = "ALTER TABLE txns ADD COLUMN "
                        + "partner"
                ;
                db.execSQL(sql);
            }
            // IF NOT EXISTS makes this safe to run on every construction; the table has a single
            // partner column, which fetchPartners and the partner edit methods rely on.
            String sql = "CREATE TABLE IF NOT EXISTS partners ("
                    + "partner"
                    + ")"
            ;
            db.execSQL(sql);
            db.close();
            this.close();
        } else {
            Log.i(this.getClass().getSimpleName(), "Constructor: DB Does not Exist, to be created");
            try {
                copyDataBase();
            } catch (IOException e) {
                // Turns the checked IOException into an Error, so a failed first-run copy stops
                // the app instead of leaving an empty database behind.
                throw new Error("Constructor: Error copying database");
            }
        }
    }

    /**
     * Nothing is created here: the tables come from the asset database that copyDataBase writes
     * over the file the helper has just made.
     */
    public void onCreate(SQLiteDatabase db){
        Log.i(this.getClass().getSimpleName(),"Inside OnCreate event");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        Log.i(this.getClass().getSimpleName(),"Inside OnUpgrade event");
        DB_PATH = myContext.getDatabasePath(DB_NAME).getPath();
        dbFileExists = checkDbFileExists();
        if (dbFileExists) {
            Log.i(this.getClass().getSimpleName(), "OnUpgrade: DB Already exists");
            myContext.deleteDatabase(DB_NAME);
            Log.i(this.getClass().getSimpleName(), "OnUpgrade: Existing Database Deleted");
            try {
                Log.i(DBOps.class.getName(),"OnUpgrade: Upgrading database from version " + oldVersion + " to "+ newVersion);
                Log.i(this.getClass().getSimpleName(), "OnUpgrade: Copy Database Method called");
                copyDataBase();
            } catch (IOException e) {
                throw new Error("OnUpgrade: Error copying database");
            }
        }
    }

    /**
     * Checks whether the database file is already on disk; the result picks between the schema
     * patch and the asset copy in the constructor.
     */
    private boolean checkDbFileExists(){
        File dbFile = myContext.getDatabasePath(DB_PATH);
        return dbFile.exists();
    }

    /**
     * Order matters: createEmptyDatabase first lets the helper make the database file and its
     * folder, then the asset bytes overwrite that file, and finally the version is stamped.
     */
    private void copyDataBase() throws IOException{
        // Kept from before the copy so the version stamp is written to the same file the helper
        // set up.
        String existingDbPath = DB_PATH;
        this.createEmptyDatabase();
        try {
            Log.i(this.getClass().getSimpleName(), "CopyDatabase: File copy start");
            InputStream assetFile = myContext.getAssets().open(DB_NAME);
            DB_PATH = myContext.getDatabasePath(DB_NAME).getPath();
            OutputStream newFile = new FileOutputStream(DB_PATH);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, and the loop also stops on 0, so the copy ends
            // when no more bytes come back.
            while ((length = assetFile.read(buffer)) > 0){
                newFile.write(buffer,0,length);
            }
            newFile.flush();
            newFile.close();
            assetFile.close();
            Log.i(this.getClass().getSimpleName(), "CopyDatabase: File copy completed");
            SQLiteDatabase copiedDb = SQLiteDatabase.openDatabase(existingDbPath, null, SQLiteDatabase.OPEN_READWRITE);
            // Writes SQLite's user_version, which is the value SQLiteOpenHelper compares with
            // DB_VERSION on the next open.
            copiedDb.setVersion(DB_VERSION);
            copiedDb.close();
        } catch (IOException e){
            throw new Error("CopyDatabase: Error copying file");
        }
    }

    /**
     * Only runs when no file existed at construction. getWritableDatabase creates the file and
     * calls onCreate, which does nothing. A SQLiteException here is only logged, so the copy still
     * goes ahead.
     */
    private void createEmptyDatabase(){
        if (dbFileExists == false) {
            try {
                this.getWritableDatabase();
                this.close();
                Log.i(this.getClass().getSimpleName(),"CopyDatabase: New empty DB created");
            } catch (SQLiteException e) {
                Log.i(this.getClass().getSimpleName(),"CopyDatabase: Empty DB not created");
            }
        }
    }

    public void fetchBookList() {
        HashMap<String, String> mapData = new HashMap<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        // Get books list
        String sql = "SELECT a.bookid, a.booktype, a.title, a.currencycode, b.minorunit "
                + "FROM books AS a "
                + "LEFT OUTER JOIN currs AS b ON b.currencycode = a.currencycode "
        ;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String bookId = cursor.getString(cursor.getColumnIndexOrThrow("bookid"));
                String bookType = cursor.getString(cursor.getColumnIndexOrThrow("booktype"));
                String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                String currencyCode = cursor.getString(cursor.getColumnIndexOrThrow("currencycode"));
                String minorUnit = cursor.getString(cursor.getColumnIndexOrThrow("minorunit"));
                String earliestDate = "";
                // Two single-row queries per book find the first and last transaction dates by
                // numeric order. A book with no transactions keeps both dates as empty strings.
                sql = "SELECT * "
                        + "FROM txns "
                        + "WHERE bookid = ? "
                        + "ORDER BY CAST(date AS INTEGER) ASC LIMIT 1"
                ;
                Cursor cursor1 = db.rawQuery(sql, new String[] {bookId});
                if (cursor1 != null) {
                    while (cursor1.moveToNext()) {
                        earliestDate = cursor1.getString(cursor1.getColumnIndexOrThrow("date"));
                    }
                    cursor1.close();
                }
                String latestDate = "";
                sql = "SELECT * "
                        + "FROM txns "
                        + "WHERE bookid = ? "
                        + "ORDER BY CAST(date AS INTEGER) DESC LIMIT 1"
                ;
                Cursor cursor2 = db.rawQuery(sql, new String[] {bookId});
                if (cursor2 != null) {
                    while (cursor2.moveToNext()) {
                        latestDate = cursor2.getString(cursor2.getColumnIndexOrThrow("date"));
                    }
                    cursor2.close();
                }
                // A new map per book is needed because the lists hold references; reusing one map
                // would make every entry show the last book.
                mapData = new HashMap<String, String>();
                mapData.put("bookId", bookId);
                mapData.put("bookType", bookType);
                mapData.put("title", title);
                mapData.put("currencyCode", currencyCode);
                mapData.put("minorUnit", minorUnit);
                mapData.put("earliestDate", earliestDate);
                mapData.put("latestDate", latestDate);
                // Every book starts unticked; screens that list books flip this flag to ON.
                mapData.put("checkBox", "OFF");
                if (bookType.equals("C")) {
                    Books.cBookList.add(mapData);
                }
                if (bookType.equals("E")) {
                    Books.eBookList.add(mapData);
                }
                if (bookType.equals("I")) {
                    Books.iBookList.add(mapData);
                }
            }
            cursor.close();
        }
        db.close();
    }

    /**
     * The opening balance at txnDate is the latest bals row for a period before txnDate's period,
     * plus the transactions of txnDate's own period dated earlier than txnDate. For example, with
     * a previous closing of 100 and earlier same-period amounts 20 and -5, the result is "115.0".
     */
    public String fetchBookOpBal(String bookId, String txnDate) {
        String result = "0";
        Double opBal = 0d;
        // The period is the first six characters of the date, so for 20240315 it is 202403. A date
        // shorter than six characters throws here.
        String closePeriod = txnDate.substring(0, 6);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        // bals rows are cumulative, so the newest row before this period is already the full
        // closing balance up to that point. With no such row, the value stays 0.
        String sql = "SELECT * FROM bals WHERE bookid = ? AND CAST(period AS INTEGER) < ? ORDER BY CAST(period AS INTEGER) DESC LIMIT 1";
        Cursor cursor = db.rawQuery(sql, new String[] {bookId, closePeriod});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String amount = cursor.getString(cursor.getColumnIndexOrThrow("amount"));
                if (amount != null) {
                    // Amounts may be stored with a comma as decimal separator, so commas become
                    // dots before parsing.
                    opBal = Double.parseDouble(amount.replace(",", "."));
                }
            }
            cursor.close();
        }
        sql = "SELECT * FROM txns WHERE bookid = ? AND CAST(period AS INTEGER) = ? AND CAST(date AS INTEGER) < ?";
        cursor = db.rawQuery(sql, new String[] {bookId, closePeriod, txnDate});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String amount = cursor.getString(cursor.getColumnIndexOrThrow("amount"));
                Double txnAmt= 0d;
                if (amount != null) {
                    txnAmt = Double.parseDouble(amount.replace(",", "."));
                }
                opBal = opBal + txnAmt;
            }
            cursor.close();
        }
        // The result is always a Double string, such as "115.0" or "0.0", never the initial "0".
        result = Double.toString(opBal);
        db.close();
        return result;
    }

    /**
     * The closing balance at txnDate is the bals amount for txnDate's own period, minus the
     * transactions of that period dated after txnDate. For example, a period balance of 200 with a
     * later amount of 30 gives "170.0".
     */
    public String fetchBookClBal(String bookId, String txnDate) {
        String result = "0";
        Double clBal = 0d;
        String resultFlag = "";
        String closePeriod = txnDate.substring(0, 6);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        String sql = "SELECT * FROM bals WHERE bookid = ? AND CAST(period AS INTEGER) = ?";
        Cursor cursor = db.rawQuery(sql, new String[] {bookId, closePeriod});
        if (cursor != null) {
            // If the period has several bals rows, one per currency, each is processed and the
            // last one read becomes the result.
            while (cursor.moveToNext()) {
                String amount = cursor.getString(cursor.getColumnIndexOrThrow("amount"));
                Double opBal= 0d;
                if (amount != null) {
                    opBal = Double.parseDouble(amount.replace(",", "."));
                }
                clBal = opBal;
                sql = "SELECT * FROM txns WHERE bookid = ? AND CAST(period AS INTEGER) = ? AND CAST(date AS INTEGER) > ?";
                Cursor cursor1 = db.rawQuery(sql, new String[] {bookId, closePeriod, txnDate});
                if (cursor1 != null) {
                    while (cursor1.moveToNext()) {
                        amount = cursor1.getString(cursor1.getColumnIndexOrThrow("amount"));
                        Double txnAmt= 0d;
                        if (amount != null) {
                            txnAmt = Double.parseDouble(amount.replace(",", "."));
                        }
                        clBal = clBal - txnAmt;
                    }
                    cursor1.close();
                }
                result = Double.toString(clBal);
                resultFlag = "Y";
            }
            cursor.close();
        }
        // With no bals row for this period there were no transactions in it, so the closing
        // balance carries over from the newest earlier period. That value is returned as stored,
        // and "0" is returned if none exists.
        if (resultFlag.equals("Y") == false) {
            sql = "SELECT * FROM bals WHERE bookid = ? AND CAST(period AS INTEGER) < ? ORDER BY CAST(period AS INTEGER) DESC LIMIT 1";
            cursor = db.rawQuery(sql, new String[] {bookId, closePeriod});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    result = cursor.getString(cursor.getColumnIndexOrThrow("amount"));
                }
                cursor.close();
            }
        }
        db.close();
        return result;
    }

    /**
     * The new id is the highest numeric bookid plus one, so "7" gives "8". An empty books table
     * gives "0".
     */
    public String getNewBookId() {
        String newId = "";
        int maxId = 0;
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        String sql = "SELECT * FROM books ORDER BY CAST(bookid AS INTEGER) DESC LIMIT 1";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String bookId = cursor.getString(cursor.getColumnIndexOrThrow("bookid"));
                try {
                    // A bookid that is not a number leaves maxId at 0, so the result is "1".
                    maxId = Integer.parseInt(bookId);
                } catch (Throwable t) {
                }
                maxId = maxId + 1;
            }
            cursor.close();
        }
        newId = Integer.toString(maxId);
        db.close();
        return newId;
    }

    /**
     * Appends the heads in name order to the caller's list and returns that same list. It does not
     * clear the list, so calling it twice on one list duplicates entries.
     */
    public ArrayList<String> fetchHeads(ArrayList<String> headsList) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        String sql = "SELECT * FROM heads ORDER BY head";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String head = cursor.getString(cursor.getColumnIndexOrThrow("head"));
                headsList.add(head);
            }
            cursor.close();
        }
        db.close();
        return headsList;
    }

    /**
     * Rows are sorted by the unit column, but only the unitcode column is collected into the
     * caller's list, which is returned after appending.
     */
    public ArrayList<String> fetchUnitCodes(ArrayList<String> unitsList) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        String sql = "SELECT * FROM units ORDER BY unit";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String unitCode = cursor.getString(cursor.getColumnIndexOrThrow("unitcode"));
                unitsList.add(unitCode);
            }
            cursor.close();
        }
        db.close();
        return unitsList;
    }

    /**
     * Appends all payment methods in sorted order to the given list and returns it; existing
     * entries are kept.
     */
    public ArrayList<String> fetchMethods(ArrayList<String> methodsList) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        String sql = "SELECT * FROM methods ORDER BY method";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String method = cursor.getString(cursor.getColumnIndexOrThrow("method"));
                methodsList.add(method);
            }
            cursor.close();
        }
        db.close();
        return methodsList;
    }

    /**
     * Reads the partners table, which the constructor creates if missing, and appends each partner
     * to the given list.
     */
    public ArrayList<String> fetchPartners(ArrayList<String> partnersList) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        String sql = "SELECT * FROM partners ORDER BY partner";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String partner = cursor.getString(cursor.getColumnIndexOrThrow("partner"));
                partnersList.add(partner);
            }
            cursor.close();
        }
        db.close();
        return partnersList;
    }

    /**
     * Collects each distinct classification found in transactions, not from a lookup table. Only
     * values that are in use appear, and a null classification is added as null.
     */
    public ArrayList<String> fetchClassifications(ArrayList<String> classificationsList) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        String sql = "SELECT DISTINCT classification FROM txns ORDER BY classification";
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor != null){
            while(cursor.moveToNext()){
                String classification = cursor.getString(0);
                classificationsList.add(classification);
            }
            cursor.close();
        }
        db.close();
        return classificationsList;
    }

    /**
     * Returns four parallel lists, where the same index in each list describes the same currencs
     * row. The order string is put straight into the ORDER BY clause, so it must be a valid column
     * expression. If the cursor is null, the map comes back empty.
     */
    public HashMap<String, ArrayList<String>> fetchCurrencies(String order) {
        HashMap<String, ArrayList<String>> result = new HashMap<String, ArrayList<String>>();
        ArrayList<String> currTextList = new ArrayList<String>();
        ArrayList<String> currCodeList = new ArrayList<String>();
        ArrayList<String> currTextCodeList = new ArrayList<String>();
        ArrayList<String> currMinorUnitList = new ArrayList<String>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        String sql = "SELECT * FROM currs ORDER BY " + order;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String currency = cursor.getString(cursor.getColumnIndexOrThrow("currency"));
                String currencyCode = cursor.getString(cursor.getColumnIndexOrThrow("currencycode"));
                String currencyMinorUnit = cursor.getString(cursor.getColumnIndexOrThrow("minorunit"));
                currTextList.add(currency);
                currCodeList.add(currencyCode);
                // Builds combined labels such as "X | Y", with the currency text, a spaced bar,
                // and then the code.
                currTextCodeList.add(String.format("%s | %s", currency, currencyCode));
                currMinorUnitList.add(currencyMinorUnit);
            }
            cursor.close();
            result.put("currTextList", currTextList);
            result.put("currCodeList", currCodeList);
            result.put("currTextCodeList", currTextCodeList);
            result.put("currMinorUnitList", currMinorUnitList);
        }
        db.close();
        return result;
    }

    /**
     * Replaces Transactions.expTxnList with the transactions in the date range, one map per row.
     * It also replaces Transactions.expTxnGroup with a count and total per group and currency, and
     * sets Transactions.txnTotalMap to a total per currency. The special ids XXXT and XXXS select
     * every book whose type equals the stored userMode instead of a single book.
     */
    public void fetchExpTxnList(String bookId, String dateFrom, String dateTo, String sort, String group){
        Transactions.expTxnList.clear();
        Transactions.expTxnGroup.clear();
        HashMap<String, String> mapData = new HashMap<>();
        HashMap<String, String> groupTxnMap = new HashMap<>();
        HashMap<String, String> txnTotalMap = new HashMap<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        String orderBy;
        // Named sort keys map to fixed ORDER BY clauses, with date and then title as tiebreakers.
        // Null, empty and "date" all give the date order. Any other value is used verbatim as the
        // whole clause, so it must start with ORDER BY.
        if (sort == null || sort.equals("") || sort.equals("date")) {
            orderBy = "ORDER BY CAST(a.date AS INTEGER), c.title ASC, a.type DESC";
        } else if (sort.equals("type")) {
            orderBy = "ORDER BY a.type DESC, CAST(a.date AS INTEGER) ASC, c.title ASC";
        } else if (sort.equals("amount")) {
            orderBy = "ORDER BY CAST(a.amount AS INTEGER) DESC, CAST(a.date AS INTEGER) ASC, c.title ASC";
        } else if (sort.equals("account head")) {
            orderBy = "ORDER BY a.head ASC, CAST(a.date AS INTEGER) ASC, a.type DESC, c.title ASC";
        } else if (sort.equals("payment method")) {
            orderBy = "ORDER BY a.method ASC, CAST(a.date AS INTEGER) ASC, a.type DESC, c.title ASC";
        } else if (sort.equals("partner")) {
            orderBy = "ORDER BY a.partner ASC, CAST(a.date AS INTEGER) ASC, a.type DESC, c.title ASC";
        } else if (sort.equals("classification")) {
            orderBy = "ORDER BY a.classification ASC, CAST(a.date AS INTEGER) ASC, a.type DESC, c.title ASC";
        } else if (sort.equals("entry")) {
            orderBy = "ORDER BY CAST(a.txnid AS INTEGER) ASC";
        } else if (sort.equals("book")) {
            orderBy = "ORDER BY c.title ASC, CAST(a.date AS INTEGER) ASC, a.type DESC";
        } else {
            orderBy = sort;
        }
        SharedPreferences sp = myContext.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
        // userMode stands for a book type code and is only used as the booktype filter when all
        // books are requested; an empty default matches no book type.
        String userMode = sp.getString("userMode", "");     // Get preferences from local file
        String groupBy = "";
        // Get booklist String
        String[] args = new String[] {bookId, dateFrom, dateTo};
        String sql = "SELECT a.txnid, a.type,a.classification,a.date,a.period,a.amount,a.currencycode,a.quantity,a.unit,a.head,a.narration,a.method,a.partner,b.minorunit,c.bookid,c.title "
                + "FROM txns AS a "
                + "LEFT OUTER JOIN currs AS b ON b.currencycode = a.currencycode "
                + "LEFT OUTER JOIN books AS c ON c.bookid= a.bookid "
                + "WHERE a.bookid = ? AND CAST(a.date AS INTEGER) >= ? AND CAST(a.date AS INTEGER) <= ? "
                + orderBy
        ;
        // If not specific book selected, get list for all books for userMode
        if (bookId.equals("XXXT") || bookId.equals("XXXS")) {
            sql = "SELECT a.txnid, a.type,a.classification,a.date,a.period,a.amount,a.currencycode,a.quantity,a.unit,a.head,a.narration,a.method,a.partner,b.minorunit,c.bookid,c.title "
                    + "FROM txns AS a "
                    + "LEFT OUTER JOIN currs AS b ON b.currencycode = a.currencycode "
                    + "LEFT OUTER JOIN books AS c ON c.bookid= a.bookid "
                    + "WHERE c.booktype = ? AND CAST(a.date AS INTEGER) >= ? AND CAST(a.date AS INTEGER) <= ? "
                    + orderBy
            ;
            args = new String[] {userMode, dateFrom, dateTo};
        }
        Cursor cursor = db.rawQuery(sql, args);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String txnId = cursor.getString(cursor.getColumnIndexOrThrow("txnid"));
                String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                String classification = cursor.getString(cursor.getColumnIndexOrThrow("classification"));
                String date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                String period = cursor.getString(cursor.getColumnIndexOrThrow("period"));
                String amount = cursor.getString(cursor.getColumnIndexOrThrow("amount"));
                String currencyCode = cursor.getString(cursor.getColumnIndexOrThrow("currencycode"));
                String quantity = cursor.getString(cursor.getColumnIndexOrThrow("quantity"));
                String unit = cursor.getString(cursor.getColumnIndexOrThrow("unit"));
                String head = cursor.getString(cursor.getColumnIndexOrThrow("head"));
                String narration = cursor.getString(cursor.getColumnIndexOrThrow("narration"));
                String method = cursor.getString(cursor.getColumnIndexOrThrow("method"));
                String partner = cursor.getString(cursor.getColumnIndexOrThrow("partner"));
                String minorUnit = cursor.getString(cursor.getColumnIndexOrThrow("minorunit"));
                String bookId1 = cursor.getString(cursor.getColumnIndexOrThrow("bookid"));
                String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                if (narration == null) {
                    narration = "";
                }
                if (quantity == null) {
                    quantity = "";
                }
                if (unit == null) {
                    unit = "";
                }
                if (method == null) {
                    method = "";
                }
                if (partner == null) {
                    partner = "";
                }
                // groupId on each row holds the value of the chosen grouping field, so rows can be
                // matched to the group rows built below. An unknown group value groups by head.
                switch (group) {
                    case "date":
                        groupBy = date;
                        break;
                    case "book":
                        groupBy = bookId1;
                        break;
                    case "type":
                        groupBy = type;
                        break;
                    case "classification":
                        groupBy = classification;
                        break;
                    case "month":
                        groupBy = period;
                        break;
                    case "currency":
                        groupBy = currencyCode;
                        break;
                    case "payment method":
                        groupBy = method;
                        break;
                    case "partner":
                        groupBy = partner;
                        break;
                    default:
                        groupBy = head;
                }
                mapData = new HashMap<String, String>();
                mapData.put("bookId", bookId1);
                mapData.put("title", title);
                mapData.put("txnId", txnId);
                mapData.put("type", type);
                mapData.put("classification", classification);
                mapData.put("date", date);
                mapData.put("period", period);
                mapData.put("amount", amount);
                mapData.put("currencyCode", currencyCode);
                mapData.put("quantity", quantity);
                mapData.put("unit", unit);
                mapData.put("head", head);
                mapData.put("narration", narration);
                mapData.put("method", method);
                mapData.put("partner", partner);
                mapData.put("minorUnit", minorUnit);
                mapData.put("checkBox", "OFF");
                mapData.put("groupId", groupBy);
                Transactions.expTxnList.add(mapData);
                // Totals are kept per currency code as Double strings, so amounts in different
                // currencies are never added together.
                Double txnAmount = Double.parseDouble(amount.replace(",", "."));
                Double txnTotal = 0d;
                String valueStr = txnTotalMap.get(currencyCode);
                if (valueStr != null && valueStr.equals("") == false) {
                    txnTotal = Double.valueOf(valueStr);
                    txnTotal = txnTotal + txnAmount;
                } else {
                    txnTotal = txnAmount;
                }
                valueStr = Double.toString(txnTotal);
                txnTotalMap.put(currencyCode, valueStr);
            }
            cursor.close();
        }
        Transactions.txnTotalMap = txnTotalMap;
        // Turns the group name into the matching txns column for the grouping query; it must
        // mirror the per-row switch above so that groupId values line up.
        switch (group) {
            case "date":
                groupBy = "date";
                break;
            case "book":
                groupBy = "bookid";
                break;
            case "type":
                groupBy = "type";
                break;
            case "classification":
                groupBy = "classification";
                break;
            case "month":
                groupBy = "period";
                break;
            case "currency":
                groupBy = "currencycode";
                break;
            case "payment method":
                groupBy = "method";
                break;
            case "partner":
                groupBy = "partner";
                break;
            default:
                groupBy = "head";
        }
        // Get group list String
        sql = "SELECT a." + groupBy + ",COUNT(a.txnId),TOTAL(a.amount),a.currencycode,b.minorunit "
                + "FROM txns AS a "
                + "LEFT OUTER JOIN currs as b ON a.currencycode = b.currencycode "
                + "WHERE a.bookid = ? AND CAST(a.date AS INTEGER) >= ? AND CAST(a.date AS INTEGER) <= ? "
                + "GROUP BY a." + groupBy + ", a.currencycode"
        ;
        // If not specific book selected, get list for all books for userMode
        if (bookId.equals("XXXT") || bookId.equals("XXXS")) {
            sql = "SELECT a." + groupBy + ",COUNT(a.txnId),TOTAL(a.amount),a.currencycode,b.minorunit "
                    + "FROM txns AS a "
                    + "LEFT OUTER JOIN currs AS b ON a.currencycode = b.currencycode "
                    + "LEFT OUTER JOIN books AS c ON c.bookid= a.bookid "
                    + "WHERE c.booktype = ? AND CAST(a.date AS INTEGER) >= ? AND CAST(a.date AS INTEGER) <= ? "
                    + "GROUP BY a." + groupBy + ", a.currencycode"
            ;
        }
        // args was set above to match the chosen query form, either with the book id or with
        // userMode, and both forms take their three placeholders in the same order.
        cursor = db.rawQuery(sql, args);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String gtxnId = cursor.getString(0);
                String gtxnCount = cursor.getString(1);
                // TOTAL returns a floating value, so amounts read like "150.0", and a group with
                // only null amounts gives "0.0".
                String gtxnAmount = cursor.getString(2);
                String gcurrencyCode = cursor.getString(3);
                String gminorUnit = cursor.getString(4);
                groupTxnMap = new HashMap<String, String>();
                groupTxnMap.put("groupId", gtxnId);
                groupTxnMap.put("groupCount", gtxnCount);
                groupTxnMap.put("groupAmount", gtxnAmount);
                groupTxnMap.put("groupCurrencyCode", gcurrencyCode);
                groupTxnMap.put("groupMinorUnit", gminorUnit);
                Transactions.expTxnGroup.add(groupTxnMap);
            }
            cursor.close();
        }
        db.close();
    }

    /**
     * Values are inserted by position, so the books table's columns must be in the order bookid,
     * booktype, currencycode, title. A duplicate or missing key surfaces as a SQLException from
     * execSQL.
     */
    public void addBook(HashMap<String, String> mapData) {
        String bookId = mapData.get("bookId");
        String bookType = mapData.get("bookType");
        String currencyCode = mapData.get("currencyCode");
        String title = mapData.get("title");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        String sql = "INSERT INTO books VALUES (?,?,?,?)";
        db.execSQL(sql, new Object[] {bookId, bookType, currencyCode, title});
        db.close();
    }

    /**
     * Only currency and title change; the book id and type stay as they were, and type changes go
     * through convBook.
     */
    public void editBook(HashMap<String, String> oldBook, HashMap<String, String> newBook) {
        String oldBookId = oldBook.get("bookId");
        String currencyCode = newBook.get("currencyCode");
        String title = newBook.get("title");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        String sql = "UPDATE books SET currencycode = ?, title = ? WHERE bookid = ?";
        db.execSQL(sql, new Object[] {currencyCode, title, oldBookId});
        db.close();
    }

    /**
     * Removes the book together with its transactions and balance rows, so no bals row remains
     * that rebuildBals would have to clear later.
     */
    public void deleteBook(String bookId) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        String sql = "DELETE FROM books WHERE bookid = ?";
        db.execSQL(sql, new Object[] {bookId});
        sql = "DELETE FROM txns WHERE bookid = ?";
        db.execSQL(sql, new Object[] {bookId});
        sql = "DELETE FROM bals WHERE bookid = ?";
        db.execSQL(sql, new Object[] {bookId});
        db.close();
    }

    /**
     * Inserts one transaction and then updates the running balances in the same open database
     * before closing it.
     */
    public void addTxn(HashMap<String, String> mapData) {
        String bookId = mapData.get("bookId");
        String txnId = mapData.get("txnId");
        String type = mapData.get("type");
        String classification = mapData.get("classification");
        String txnDate = mapData.get("date");
        String txnPeriod = mapData.get("period");
        String txnAmount = mapData.get("amount");
        String currencyCode = mapData.get("currencyCode");
        String txnQuantity = mapData.get("quantity");
        String txnUnit = mapData.get("unit");
        String txnHead = mapData.get("head");
        String txnNarration = mapData.get("narration");
        String txnMethod = mapData.get("method");
        String txnPartner = mapData.get("partner");
        // Commas are turned into dots so stored amounts and quantities parse with Double.parseDouble
        // everywhere else. For example, "12,50" becomes "12.50".
        txnAmount = txnAmount.replace(",",".");
        txnQuantity = txnQuantity.replace(",",".");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        // The 14 placeholders follow the txns column order, with partner last, which matches the
        // column the constructor appends.
        String sql = "INSERT INTO txns VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        db.execSQL(sql, new Object[] {txnId, bookId, type, classification, txnDate, txnPeriod, txnAmount,
                currencyCode, txnQuantity, txnUnit, txnHead, txnNarration, txnMethod, txnPartner});
        updateBals(db, bookId, txnPeriod, txnAmount, currencyCode);
        db.close();
    }

    /**
     * Replaces a transaction by deleting the old row and inserting the new one, so its id and book
     * may change. Balances are then corrected by the difference between the new and old amounts.
     */
    public void editTxn(HashMap<String, String> oldTxn, HashMap<String, String> newTxn) {
        String oldBookId = oldTxn.get("bookId");
        String oldTxnId = oldTxn.get("txnId");
        String oldTxnPeriod = oldTxn.get("period");
        String oldTxnAmount = oldTxn.get("amount");
        String oldCurrencyCode = oldTxn.get("currencyCode");
        String bookId = newTxn.get("bookId");
        String txnId = newTxn.get("txnId");
        String type = newTxn.get("type");
        String classification = newTxn.get("classification");
        String txnDate = newTxn.get("date");
        String txnPeriod = newTxn.get("period");
        String txnAmount = newTxn.get("amount");
        String currencyCode = newTxn.get("currencyCode");
        String txnQuantity = newTxn.get("quantity");
        String txnUnit = newTxn.get("unit");
        String txnHead = newTxn.get("head");
        String txnNarration = newTxn.get("narration");
        String txnMethod = newTxn.get("method");
        String txnPartner = newTxn.get("partner");
        txnAmount = txnAmount.replace(",",".");
        txnQuantity = txnQuantity.replace(",",".");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        String sql = "DELETE FROM txns WHERE "
                + "txnid = ? AND "
                + "bookid = ?"
        ;
        db.execSQL(sql, new Object[] {oldTxnId, oldBookId});
        sql = "INSERT INTO txns VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        db.execSQL(sql, new Object[] {txnId, bookId, type, classification, txnDate, txnPeriod, txnAmount,
                currencyCode, txnQuantity, txnUnit, txnHead, txnNarration, txnMethod, txnPartner});
        Double bals = 0d;
        String txnAmt = txnAmount.replace(",",".");
        String oldTxnAmt = oldTxnAmount.replace(",",".");
        // When book, period and currency are unchanged, a single delta is applied; old 50 and new
        // 80 applies +30.0. Otherwise the old amount is reversed where it was booked and the new
        // amount is added where it now belongs.
        if (oldBookId.equals(bookId) && (oldTxnPeriod.equals(txnPeriod)) && oldCurrencyCode.equals(currencyCode)) {
            bals = Double.parseDouble(txnAmt) - Double.parseDouble(oldTxnAmt);
            updateBals(db, oldBookId, oldTxnPeriod, Double.toString(bals), oldCurrencyCode);
        } else {
            bals = 0d - Double.parseDouble(oldTxnAmt);
            updateBals(db, oldBookId, oldTxnPeriod, Double.toString(bals), oldCurrencyCode);
            bals = 0d + Double.parseDouble(txnAmt);
            updateBals(db, bookId, txnPeriod, Double.toString(bals), currencyCode);
        }
        db.close();
    }

    /**
     * Deletes each transaction in Transactions.expTxnList whose checkBox is ON, and reverses its
     * amount in bals.
     */
    public void deleteTxns() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        int cbLoopCount = 0;
        for (int cb = 0; cb < Transactions.expTxnList.size(); cb++){
            Map<String, String> mapData = Transactions.expTxnList.get(cb);
            String cbFlag = mapData.get("checkBox");
            String bookId = mapData.get("bookId");
            String txnId = mapData.get("txnId");
            String txnAmount = mapData.get("amount");
            String currencyCode = mapData.get("currencyCode");
            String txnPeriod = mapData.get("period");
            if (cbFlag.equals("ON")) {
                String sql = "DELETE FROM txns "
                        + "WHERE txnid = ? AND "
                        + "bookid = ?"
                ;
                db.execSQL(sql, new Object[] {txnId, bookId});
                String txnAmt = txnAmount.replace(",",".");
                Double bals = 0d-Double.parseDouble(txnAmt);
                updateBals(db, bookId, txnPeriod, Double.toString(bals), currencyCode);
                cbLoopCount = cbLoopCount + 1;
            }
            // Transactions.cbCounter is taken as the number of ticked rows, so the loop stops once
            // that many have been deleted; a count of 0 stops it after the first row.
            if (cbLoopCount == Transactions.cbCounter) {
                break;
            }
        }
        db.close();
    }

    /**
     * Adds txnAmount to every bals row of the book and currency from txnPeriod onward, because
     * each row is a cumulative balance. If txnPeriod has no row yet, it inserts one. The caller
     * owns db and closes it.
     */
    public void updateBals(SQLiteDatabase db, String bookId, String txnPeriod, String txnAmount, String currencyCode) {
        txnAmount = txnAmount.replace(",",".");
        Boolean balExists = false;
        String sql = "SELECT * FROM bals WHERE bookid = ? AND CAST(period AS INTEGER) >= ? AND currencycode = ?";
        Cursor cursor = db.rawQuery(sql, new String[] {bookId, txnPeriod, currencyCode});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String balAmount = cursor.getString(cursor.getColumnIndexOrThrow("amount"));
                String balPeriod = cursor.getString(cursor.getColumnIndexOrThrow("period"));
                // Marks whether the transaction's own period already has a row; only then is a new
                // row unnecessary.
                if (txnPeriod.equals(balPeriod)) {
                    balExists = true;
                }
                Double currBal = Double.parseDouble(balAmount.replace(",","."));
                Double newBal = Double.parseDouble(txnAmount);
                currBal = currBal + newBal;
                String newAmount = Double.toString(currBal);
                sql = "UPDATE bals SET "
                        + "amount = ? "
                        + "WHERE bookid = ? AND period = ? AND "
                        + "currencycode = ?"
                ;
                // The update uses the row's stored period text, so each later period row is
                // changed in place.
                db.execSQL(sql, new Object[] {newAmount, bookId, balPeriod, currencyCode});
            }
            cursor.close();
        }
        // Example: with rows 202401=100 and 202403=150, adding 20 in 202402 first raises 202403 to
        // 170. It then inserts 202402 as 100+20=120. With no earlier row, the new row holds just
        // the amount.
        if (balExists == false) {
            Double newBal = Double.parseDouble(txnAmount);
            Double preBal = 0d;
            sql = "SELECT * FROM bals WHERE bookid = ? AND CAST(period AS INTEGER) < ? AND currencycode = ? ORDER BY CAST(period AS INTEGER) DESC LIMIT 1";
            cursor = db.rawQuery(sql, new String[] {bookId, txnPeriod, currencyCode});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String balAmount = cursor.getString(cursor.getColumnIndexOrThrow("amount"));
                    String balPeriod = cursor.getString(cursor.getColumnIndexOrThrow("period"));
                    preBal = Double.valueOf(balAmount.replace(",","."));
                    preBal = preBal + newBal;
                    txnAmount = Double.toString(preBal);
                }
                cursor.close();
            }
            sql = "INSERT INTO bals VALUES (?,?,?,?)";
            db.execSQL(sql, new Object[] {bookId, txnPeriod, txnAmount, currencyCode});
        }
    }

    public void addHead(String head) {
        String sql = "INSERT INTO heads VALUES (?)";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql, new Object[] {head});
        db.close();
    }

    public void addMethod(String method) {
        String sql = "INSERT INTO methods VALUES (?)";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql, new Object[] {method});
        db.close();
    }

    public void addPartner(String partner) {
        String sql = "INSERT INTO partners VALUES (?)";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql, new Object[] {partner});
        db.close();
    }

    public void addUnitCode(String unitCode) {
        String sql = "INSERT INTO units VALUES ('custom',?)";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql, new Object[] {unitCode});
        db.close();
    }

    public void editHead(String oldHead, String newHead) {
        String sql = "UPDATE heads SET head = ? WHERE head = ?";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql, new Object[] {newHead, oldHead});
        db.close();
    }

    public void editMethod(String oldMethod, String newMethod) {
        String sql = "UPDATE methods SET method = ? WHERE method = ?";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql, new Object[] {newMethod, oldMethod});
        db.close();
    }

    public void editPartner(String oldPartner, String newPartner) {
        String sql = "UPDATE partners SET partner = ? WHERE partner = ?";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql, new Object[] {newPartner, oldPartner});
        db.close();
    }

    public void editUnitCode(String oldUnitCode, String newUnitCode) {
        String sql = "UPDATE units SET unitcode = ? WHERE unitcode = ?";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql, new Object[] {newUnitCode, oldUnitCode});
        db.close();
    }

    public void deleteHead(String head) {
        String sql = "DELETE FROM heads WHERE head = ?";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql, new Object[] {head});
        db.close();
    }

    public void deleteMethod(String method) {
        String sql = "DELETE FROM methods WHERE method = ?";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql, new Object[] {method});
        db.close();
    }

    public void deletePartner(String partner) {
        String sql = "DELETE FROM partners WHERE partner = ?";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql, new Object[] {partner});
        db.close();
    }

    public void deleteUnitCode(String unitCode) {
        String sql = "DELETE FROM units WHERE unitcode = ?";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql, new Object[] {unitCode});
        db.close();
    }

    /**
     * Recomputes all balances from transactions. Each period row holds the running total of its
     * book and currency up to that period; for example, periods totalling 100 then 20 store 100.0
     * and 120.0.
     */
    public void rebuildBals() {
        String bookId;
        String period;
        String amount;
        String currencyCode;
        String currId = "";
        String currCode = "";
        Double bal = 0d;
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        String sql = "DELETE FROM bals";
        db.execSQL(sql);
        // Grouping includes the period cast to an integer, so periods with the same numeric value
        // but different text merge into one row.
        sql = "SELECT bookid, period, TOTAL(amount), currencycode "
                + "FROM txns "
                + "GROUP BY bookid, currencycode, CAST(period AS INTEGER) "
        ;
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                bookId = cursor.getString(0);
                period = cursor.getString(1);
                amount = cursor.getString(2);
                currencyCode = cursor.getString(3);
                amount = amount.replace(",",".");
                // The running total only continues while consecutive rows share the same book and
                // currency. A new pair restarts it from that row's total.
                if (bookId.equals(currId) && currencyCode.equals(currCode)) {
                    bal = bal + Double.parseDouble(amount);
                } else {
                    currId = bookId;
                    currCode = currencyCode;
                    bal = Double.parseDouble(amount);
                }
                sql = "INSERT INTO bals VALUES (?,?,?,?)";
                db.execSQL(sql, new Object[] {bookId, period, Double.toString(bal), currencyCode});
            }
            cursor.close();
        }
        db.close();
    }

    /**
     * Returns true when the book has no transactions that would block the check for its current
     * type. For type C, a transaction in another currency than the book's blocks it. For E, a
     * transaction of type R blocks it, and for I, one of type P.
     */
    public boolean checkConvBook(String bookId, String currencyCode, String bookType) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        String sql = "";
        if (bookType.equals("C")) {
            sql = "SELECT a.txnid FROM txns AS a INNER JOIN books AS b ON a.bookid = b.bookid WHERE b.bookid = ? AND a.currencycode != b.currencycode";
        } else if (bookType.equals("E")) {
            sql = "SELECT txnid FROM txns WHERE bookid = ? AND type = 'R'";
        } else if (bookType.equals("I")) {
            sql = "SELECT txnid FROM txns WHERE bookid = ? AND type = 'P'";
        }
        Cursor cursor = db.rawQuery(sql, new String[] {bookId});
        boolean result = false;
        if (cursor != null) {
            int count = cursor.getCount();
            // A count of zero means nothing blocks the change; a negative count is treated the
            // same way.
            if (count <= 0) {
                result = true;
            }
        }
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Changes only the stored book type; its transactions and balances are not touched, so
     * checkConvBook is meant to run first.
     */
    public void convBook(String bookId, String currencyCode, String bookType) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        String sql = "UPDATE books SET booktype = ? WHERE bookid = ?";
        db.execSQL(sql, new Object[] {bookType, bookId});
        db.close();
    }
}
