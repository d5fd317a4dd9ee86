/*
 * Helpers shared by the Robolectric tests. They seed books and entries through DBOps, using the
 * map keys the app itself uses. They read rows back through a separate read-only connection to the
 * "books" file, and they clear the Material snackbar singleton before each test. All members are
 * static, and the private constructor keeps the class from being instantiated.
 */
package com.norlarix.cashbook;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Test data written through the app's own DBOps, keyed as Books and Transactions key it. */
final class Seed {
    private Seed() {
    }

    /**
     * Each call builds its own DBOps and passes the map to addBook.
     */
    static void book(Context context, String id, String type, String currency, String title) {
        HashMap<String, String> map = new HashMap<>();
        map.put("bookId", id);
        map.put("bookType", type);
        map.put("currencyCode", currency);
        map.put("title", title);
        new DBOps(context).addBook(map);
    }

    static void txn(Context context, String txnId, String bookId, String type, String date, String amount,
                    String currency, String head, String method, String partner) {
        HashMap<String, String> map = new HashMap<>();
        map.put("txnId", txnId);
        map.put("bookId", bookId);
        map.put("type", type);
        // Type "R" is classified "I"; every other type, such as "P", is classified "E".
        map.put("classification", type.equals("R") ? "I" : "E");
        map.put("date", date);
        // The period is the first six characters of a yyyyMMdd date: "20240105" gives "202401". A
        // date shorter than six characters throws.
        map.put("period", date.substring(0, 6));
        map.put("amount", amount);
        map.put("currencyCode", currency);
        // Quantity, unit and narration are always stored blank.
        map.put("quantity", "");
        map.put("unit", "");
        map.put("head", head);
        map.put("narration", "");
        map.put("method", method);
        map.put("partner", partner);
        new DBOps(context).addTxn(map);
    }

    /**
     * Snackbar's manager is a static singleton that outlives each test's main looper. A snackbar
     * left showing by an earlier test stays "current" and holds back the next one until the
     * garbage collector drops it, so each test starts with a new manager.
     */
    static void forgetSnackbars() throws ReflectiveOperationException {
        // The field is looked up by name. If it is missing, getDeclaredField throws and the
        // calling test's setUp fails.
        Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    /** The rows a query finds in the app's database, each with its columns joined by "|". */
    static List<String> rows(Context context, String sql, String... args) {
        // Each call opens and closes its own read-only connection, so reads cannot change the data
        // and no connection is left open.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("books").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        List<String> rows = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            // Columns are read as text and joined by "|": a row (1, C) gives "1|C". A NULL column
            // is added as the text "null".
            for (int i = 0; i < cursor.getColumnCount(); i++) row.append(i == 0 ? "" : "|").append(cursor.getString(i));
            rows.add(row.toString());
        }
        cursor.close();
        db.close();
        return rows;
    }
}
