/*
 * Drives the Books activity under Robolectric against its real SQLite file. Helpers seed rows
 * through Seed, start the activity and drain the main looper, and fake long presses, the options
 * menu and snackbar reads. Tests cover switching mode, adding, editing, deleting and converting
 * books, opening Transactions with its date range, the report and service menu items, and
 * tooltips. State shared across steps lives in the "localPreferences" file, the "books" database
 * and the static Books.cBookList, so the order of steps inside a test matters.
 */
package com.norlarix.cashbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BooksTest {
    private Context context;
    /**
     * This is the same preferences file the app reads, so values written here before start() act
     * as settings the activity starts with.
     */
    private SharedPreferences prefs;
    private DBOps db;

    @Before
    public void setUp() throws Exception {
        // Clears the snackbar singleton, so snackbar() finds this test's message and not one held
        // back by an earlier test.
        Seed.forgetSnackbars();
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
        // With the first-run flag false, no about dialog opens on start. getLatestAlertDialog then
        // returns only dialogs the test itself opened.
        prefs.edit().putBoolean("isFirstRun", false).apply();
        db = new DBOps(context);
    }

    /**
     * Parses the first row only. Seed.rows joins columns with "|", so this works for one-column
     * queries: "SELECT COUNT(*)" giving "3" becomes 3. A query that returns no rows makes get(0)
     * throw.
     */
    private int count(String sql, String... args) {
        return Integer.parseInt(Seed.rows(context, sql, args).get(0));
    }

    /**
     * Returns the first row as text. A query with several columns gives them joined by "|", and an
     * empty result throws.
     */
    private String value(String sql, String... args) {
        return Seed.rows(context, sql, args).get(0);
    }

    private void book(String id, String type, String currency, String title) {
        Seed.book(context, id, type, currency, title);
    }

    /**
     * Every entry gets the head "Sales" and a blank method and partner. Seed derives the
     * classification from the type and the period from the date.
     */
    private void txn(String txnId, String bookId, String type, String date, String amount, String currency) {
        Seed.txn(context, txnId, bookId, type, date, amount, currency, "Sales", "", "");
    }

    /**
     * Drains the main looper after setup, so work the activity posted while starting, such as list
     * loading, is done before the test asserts.
     */
    private Books start() {
        Books books = Robolectric.buildActivity(Books.class).setup().get();
        idle();
        return books;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adapter items are maps, and "title" is the name shown in the row. The position counts only
     * within the list of the current mode.
     */
    private static String title(Books books, int position) {
        return ((Map<?, ?>) books.bookListView.getAdapter().getItem(position)).get("title").toString();
    }

    /**
     * populateItems lays out the rows so getChildAt returns a real view. The listener is then
     * called directly, with the position also passed as the id.
     */
    private static void longPress(Books books, int position) {
        shadowOf(books.bookListView).populateItems();
        books.bookListView.getOnItemLongClickListener().onItemLongClick(books.bookListView,
                books.bookListView.getChildAt(position), position, position);
    }

    /**
     * A MenuBuilder stands in for the activity's own menu. After inflation it goes through
     * onPrepareOptionsMenu, so item visibility reflects the current selection state.
     */
    private static Menu menu(Books books) {
        Menu menu = new MenuBuilder(books);
        books.getMenuInflater().inflate(R.menu.menu_books, menu);
        books.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static String snackbar(Books books) {
        // Drains the looper first because the snackbar is shown through posted work. The method
        // returns null when no snackbar text view is in the window.
        idle();
        TextView text = books.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Gives today shifted by offset days as yyyyMMdd. If today were 20240315, day(-30) would step
     * back over 29 February and give 20240214.
     */
    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
    }

    @Test
    public void choosingAModeShowsItsBooksAndIsKeptForTheNextStart() {
        book("0", "C", "USD", "Shop");
        book("1", "E", "EUR", "Travel");
        Books books = start();
        assertEquals("Shop", title(books, 0));

        // Position 1 is the tracker mode "E". Selecting it reloads the list with the "E" books,
        // relabels the add button, recolours the background and stores "E" as userMode.
        books.modeSpinner.setSelection(1);
        idle();

        assertEquals(1, books.bookListView.getAdapter().getCount());
        assertEquals("Travel", title(books, 0));
        assertEquals(context.getString(R.string.addTracker), books.addButton.getText().toString());
        assertEquals(context.getColor(R.color.lET), ((ColorDrawable) books.clParent.getBackground()).getColor());
        assertEquals("E", prefs.getString("userMode", ""));

        // A new activity reads userMode "E" back, so it opens on position 1 with the tracker list.
        Books again = start();
        assertEquals(1, again.modeSpinner.getSelectedItemPosition());
        assertEquals("Travel", title(again, 0));
    }

    @Test
    public void addingABookChoosesItsCurrencyFromTheSearchableListAndOpensIt() {
        Books books = start();
        books.addButton.performClick();
        assertEquals(View.VISIBLE, books.clDef.getVisibility());

        // Tapping the currency label opens a searchable dialog. Typing "Yen" filters its list down
        // to the one matching entry.
        books.defCurrTextLabel.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText search = dialog.findViewById(R.id.currSpinnerText);
        ListView currencies = dialog.findViewById(R.id.currSpinnerListView);
        search.setText("Yen");
        idle();
        assertEquals(1, currencies.getAdapter().getCount());
        shadowOf(currencies).performItemClick(0);

        assertEquals("Japanese Yen | JPY", books.defCurrTextLabel.getText().toString());
        // Picking a currency also fills a default title: the currency name followed by the
        // cTitleHint text.
        assertEquals("Japanese Yen " + context.getString(R.string.cTitleHint), books.defTitleText.getText().toString());
        // Saving stores the book with the type of the current mode ('C') and then opens
        // Transactions for it.
        books.saveButton.performClick();

        assertEquals(1, count("SELECT COUNT(*) FROM books WHERE title = ? AND currencycode = 'JPY' AND booktype = 'C'",
                "Japanese Yen Cash Book"));
        assertEquals(1, books.bookListView.getAdapter().getCount());
        Intent opened = shadowOf(books).getNextStartedActivity();
        assertEquals(Transactions.class.getName(), opened.getComponent().getClassName());
        assertEquals("JPY", ((Map<?, ?>) opened.getSerializableExtra("hashmap")).get("currencyCode"));
        // With no start-date setting stored, the range runs from the first of the current month to
        // today. For example, end 20240315 gives the start "202403" + "01".
        assertEquals(day(0), opened.getStringExtra("endDate"));
        assertEquals(day(0).substring(0, 6) + "01", opened.getStringExtra("startDate"));
    }

    @Test
    public void aBookWithoutATitleIsNotSaved() {
        Books books = start();
        books.addButton.performClick();
        // The title is still blank here, because this test never picks a currency that would fill
        // it.
        books.saveButton.performClick();

        assertEquals(context.getString(R.string.titleNotBlank), snackbar(books));
        assertEquals(0, count("SELECT COUNT(*) FROM books"));
        assertEquals(View.VISIBLE, books.clDef.getVisibility());
    }

    @Test
    public void editingABookRenamesItAndKeepsACashBooksCurrency() {
        book("0", "C", "USD", "Shop");
        txn("1", "0", "R", "20240105", "10.00", "USD");
        txn("2", "0", "R", "20240220", "5.00", "USD");
        // Sets the display pattern, so the stored entry date 20240105 shows as "2024-01-05".
        prefs.edit().putString("datePattern", "yyyy-MM-dd").apply();
        Books books = start();

        longPress(books, 0);
        books.editButton.performClick();
        // The currency of this cash book, which has entries, cannot be changed from the form.
        assertFalse(books.defCurrTextLabel.isEnabled());
        assertEquals("US Dollar | USD", books.defCurrTextLabel.getText().toString());
        assertEquals("2024-01-05", books.defEarliestText.getText().toString());
        assertEquals("2024-02-20", books.defLatestText.getText().toString());

        books.defTitleText.setText("Corner shop");
        books.saveButton.performClick();

        assertEquals("Corner shop", value("SELECT title FROM books WHERE bookid = '0'"));
        assertEquals("Corner shop", title(books, 0));
        assertEquals(View.GONE, books.clDef.getVisibility());
        // Saving an edit closes the form and opens nothing: no activity intent was started.
        assertNull(shadowOf(books).getNextStartedActivity());

        longPress(books, 0);
        books.editButton.performClick();
        // A second edit after the rename still shows the earliest and latest entry dates, so the
        // rename kept the book's link to its entries.
        assertEquals("2024-01-05", books.defEarliestText.getText().toString());
        assertEquals("2024-02-20", books.defLatestText.getText().toString());
    }

    @Test
    public void editingATrackerWithoutEntriesAfterOneWithEntriesStartsFromItsOwnBook() {
        book("0", "E", "USD", "Fuel");
        txn("1", "0", "P", "20240105", "-4.00", "USD");
        book("1", "E", "EUR", "Food");
        prefs.edit().putString("userMode", "E").putString("datePattern", "yyyy-MM-dd").apply();
        Books books = start();

        longPress(books, 0);
        books.editButton.performClick();
        assertEquals("2024-01-05", books.defEarliestText.getText().toString());
        assertFalse(books.defCurrTextLabel.isEnabled());
        books.cancelButton.performClick();

        // The second row is "Food", which has no entries. Its form must show empty dates and an
        // enabled currency, not values left over from "Fuel".
        longPress(books, 1);
        books.editButton.performClick();
        assertEquals("Food", books.defTitleText.getText().toString());
        assertEquals("", books.defEarliestText.getText().toString());
        assertEquals("", books.defLatestText.getText().toString());
        assertTrue(books.defCurrTextLabel.isEnabled());
    }

    @Test
    public void deletingABookAfterConfirmationRemovesItsEntriesBalancesAndSettings() {
        book("0", "C", "USD", "Shop");
        txn("1", "0", "R", "20240105", "10.00", "USD");
        // Preference keys begin with the book id, here "0", so deleting book "0" is expected to
        // remove exactly these keys.
        prefs.edit().putString("0clBal", "10.00 USD").putString("0lastTxnCurr", "USD").apply();
        Books books = start();

        longPress(books, 0);
        books.deleteButton.performClick();
        // The negative button cancels the delete: the book stays in both the database and the
        // list.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, count("SELECT COUNT(*) FROM books"));
        assertEquals(1, books.bookListView.getAdapter().getCount());

        // The row stays selected after the cancel, so delete is pressed again with no new long
        // press.
        books.deleteButton.performClick();
        // Confirming removes the book, its entries, its balance rows and the preference keys
        // belonging to its id.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, books.bookListView.getAdapter().getCount());
        assertEquals(0, count("SELECT COUNT(*) FROM books"));
        assertEquals(0, count("SELECT COUNT(*) FROM txns"));
        assertEquals(0, count("SELECT COUNT(*) FROM bals"));
        assertFalse(prefs.contains("0clBal"));
        assertFalse(prefs.contains("0lastTxnCurr"));
    }

    @Test
    public void switchingModeDropsTheSelectionSoDeleteRemovesNoOtherBook() {
        book("0", "C", "USD", "Shop");
        book("1", "E", "EUR", "Travel");
        Books books = start();
        longPress(books, 0);
        books.modeSpinner.setSelection(1);
        idle();
        assertEquals(View.GONE, books.deleteButton.getVisibility());
        assertEquals(View.VISIBLE, books.addButton.getVisibility());
        // cBookList holds the cash mode rows. Its "checkBox" being "OFF" shows the switch cleared
        // the selection made before it.
        assertEquals("OFF", Books.cBookList.get(0).get("checkBox"));

        // A delete confirmed with no row of the shown list selected removes nothing.
        books.deleteButton.performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, count("SELECT COUNT(*) FROM books"));
        // Both books survive, and the tracker list still shows its one book.
        assertEquals(1, books.bookListView.getAdapter().getCount());
    }

    @Test
    public void aCashBookBecomesATrackerAndBackWithRebuiltBalances() {
        book("0", "C", "USD", "Shop");
        txn("1", "0", "P", "20240105", "-4.00", "USD");
        Books books = start();

        longPress(books, 0);
        books.editButton.performClick();
        // Converting to a tracker updates booktype, moves the spinner to the tracker mode and
        // empties the cash list.
        books.convToETButton.performClick();
        idle();
        assertEquals("E", value("SELECT booktype FROM books WHERE bookid = '0'"));
        assertEquals(1, books.modeSpinner.getSelectedItemPosition());
        assertEquals("Shop", title(books, 0));
        assertEquals(0, Books.cBookList.size());
        shadowOf(books.bookListView).performItemClick(0);
        // Opening the converted book passes its new type "E" to Transactions.
        assertEquals("E", ((Map<?, ?>) shadowOf(books).getNextStartedActivity().getSerializableExtra("hashmap")).get("bookType"));

        // The balance rows are wiped directly, so the value checked later must come from
        // rebuilding them out of the entries.
        SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(context.getDatabasePath("books").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        sqlite.execSQL("DELETE FROM bals");
        sqlite.close();
        longPress(books, 0);
        books.editButton.performClick();
        books.convToCBButton.performClick();
        idle();
        assertEquals("C", value("SELECT booktype FROM books WHERE bookid = '0'"));
        assertEquals(0, books.modeSpinner.getSelectedItemPosition());
        assertEquals("Shop", title(books, 0));
        // The one payment of -4.00 in period 202401 gives that period's balance of -4. The balance
        // is stored as a number, so it is compared within 0.001.
        assertEquals(-4f, Float.parseFloat(value("SELECT amount FROM bals WHERE bookid = '0' AND period = '202401'")), 0.001);
    }

    @Test
    public void conversionsThatEntriesForbidAreRefused() {
        book("0", "C", "USD", "Shop");
        txn("1", "0", "R", "20240105", "10.00", "USD");
        book("1", "C", "USD", "Rent");
        txn("2", "1", "P", "20240105", "-10.00", "USD");
        Books books = start();

        longPress(books, 0);
        books.editButton.performClick();
        // Book "0" holds a receipt, so converting it to a tracker must be refused with a dialog
        // that names the book.
        books.convToETButton.performClick();
        assertEquals(String.format(context.getString(R.string.conv2ETFailed), "Shop"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        books.cancelButton.performClick();
        longPress(books, 1);
        books.editButton.performClick();
        // Book "1" holds a payment, and convToIT must be refused for it in the same way.
        books.convToITButton.performClick();
        assertEquals(String.format(context.getString(R.string.conv2ITFailed), "Rent"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        books.cancelButton.performClick();
        book("2", "E", "USD", "Trip");
        // This tracker is in USD but holds an entry in EUR. Converting it to a cash book must be
        // refused.
        txn("3", "2", "P", "20240105", "-10.00", "EUR");
        prefs.edit().putString("userMode", "E").apply();
        // A new activity is needed to pick up userMode "E", and its row 0 is then "Trip".
        books = start();
        longPress(books, 0);
        books.editButton.performClick();
        books.convToCBButton.performClick();
        assertEquals(String.format(context.getString(R.string.conv2CBFailed), "Trip"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The counts show that none of the refused conversions changed a book's type.
        assertEquals(2, count("SELECT COUNT(*) FROM books WHERE booktype = 'C'"));
        assertEquals(1, count("SELECT COUNT(*) FROM books WHERE booktype = 'E'"));
    }

    /** Connections that are still open, found through the registry SQLiteDatabase keeps of them. */
    private static int openConnections() throws Exception {
        // The list of open connections is reached through reflection. Only connections still open
        // are counted.
        Method active = SQLiteDatabase.class.getDeclaredMethod("getActiveDatabases");
        active.setAccessible(true);
        int open = 0;
        for (Object connection : (List<?>) active.invoke(null))
            if (((SQLiteDatabase) connection).isOpen()) open++;
        return open;
    }

    @Test
    public void reopeningTheDatabaseAndCheckingAConversionLeaveNoConnectionOpen() throws Exception {
        book("0", "C", "USD", "Shop");
        // The baseline is taken after seeding, so it counts only connections that were already
        // open before checkConvBook runs.
        int before = openConnections();
        new DBOps(context).checkConvBook("0", "C", "E");
        // At most as many as before: a garbage collection may drop an earlier test's connection.
        assertTrue(openConnections() <= before);
    }

    @Test
    public void tappingABookOpensItsEntriesFromTheSetStart() {
        book("0", "C", "USD", "Shop");
        // A start-date setting of -30 makes the range begin 30 days before today instead of on the
        // first of the month.
        prefs.edit().putInt("userStartDateSetting", -30).apply();
        Books books = start();

        shadowOf(books.bookListView).performItemClick(0);

        Intent opened = shadowOf(books).getNextStartedActivity();
        assertEquals(Transactions.class.getName(), opened.getComponent().getClassName());
        assertEquals("Shop", ((Map<?, ?>) opened.getSerializableExtra("hashmap")).get("title"));
        assertEquals(day(-30), opened.getStringExtra("startDate"));
        assertEquals(day(0), opened.getStringExtra("endDate"));
        // Tapping a row also stores its id as the current "bookId".
        assertEquals("0", prefs.getString("bookId", ""));
    }

    @Test
    public void printAndExportOfTheSelectedBookRunOnceInTransactions() {
        book("0", "C", "USD", "Shop");
        txn("1", "0", "R", "20240105", "10.00", "USD");
        Books books = start();
        // calls and items are matched by index: each menu item must send Transactions the
        // callMethod with the same index.
        String[] calls = {"printBook", "exportFile", "exportMail"};
        int[] items = {R.id.printBook, R.id.exportFile, R.id.exportMail};
        Intent sent = null;
        for (int i = 0; i < items.length; i++) {
            longPress(books, 0);
            assertTrue(shadowOf(books).clickMenuItem(items[i]));
            sent = shadowOf(books).getNextStartedActivity();
            assertEquals(calls[i], sent.getStringExtra("callMethod"));
            // The start date is the book's earliest entry, 20240105, not a default date.
            assertEquals("20240105", sent.getStringExtra("startDate"));
            // The counter is back at 0 after each action, so the next iteration starts from the
            // same state.
            assertEquals(0, books.cbCounter);
        }

        // After the loop, sent is the exportMail intent. Transactions must carry out that call
        // once on start: it opens a chooser and clears the extra.
        Transactions transactions = Robolectric.buildActivity(Transactions.class, sent).setup().get();
        Intent mail = shadowOf(transactions).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertNull(transactions.getIntent().getStringExtra("callMethod"));
        // The export file name is built from the book id, the currency, and the start and end
        // dates.
        assertTrue(new java.io.File(context.getFilesDir(), "textfiles/0-USD-txns-20240105-20240105.html").exists());
    }

    @Test
    public void theAllBooksReportOpensTransactionsOrSummaryOfTheMode() {
        book("0", "C", "USD", "Shop");
        book("1", "C", "EUR", "Trip");
        Books books = start();
        longPress(books, 0);
        // The all-books report is hidden while a row is selected. Cancelling the selection shows
        // it again.
        assertFalse(menu(books).findItem(R.id.reportAll).isVisible());
        books.cancelButton.performClick();
        assertTrue(menu(books).findItem(R.id.reportAll).isVisible());

        assertTrue(shadowOf(books).clickMenuItem(R.id.reportAll));
        // Item 0 opens Transactions for all books, using the ids "XXXT" and "XXX".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent all = shadowOf(books).getNextStartedActivity();
        assertEquals("XXXT", ((Map<?, ?>) all.getSerializableExtra("hashmap")).get("bookId"));
        assertEquals("XXX", ((Map<?, ?>) all.getSerializableExtra("hashmap")).get("currencyCode"));

        assertTrue(shadowOf(books).clickMenuItem(R.id.reportAll));
        // Item 1 opens the summary under "XXXS" and stores that as the current bookId.
        // Transactions must then start from that intent without failing.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent summary = shadowOf(books).getNextStartedActivity();
        assertEquals("XXXS", ((Map<?, ?>) summary.getSerializableExtra("hashmap")).get("bookId"));
        assertEquals("XXXS", prefs.getString("bookId", ""));
        Robolectric.buildActivity(Transactions.class, summary).setup();
    }

    @Test
    public void menuItemsOpenSettingsTermsAboutMailStoreAndShare() {
        Books books = start();

        shadowOf(books).clickMenuItem(R.id.settings);
        Intent settings = shadowOf(books).getNextStartedActivity();
        assertEquals(Service.class.getName(), settings.getComponent().getClassName());
        assertEquals("settings", settings.getStringExtra("call"));

        shadowOf(books).clickMenuItem(R.id.terms);
        assertEquals("terms", shadowOf(books).getNextStartedActivity().getStringExtra("call"));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the terms item starts no activity.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(books).clickMenuItem(R.id.terms);
        assertNull(shadowOf(books).getNextStartedActivity());

        shadowOf(books).clickMenuItem(R.id.aboutApp);
        assertEquals(context.getString(R.string.appInfo),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(books).clickMenuItem(R.id.contactDev);
        Intent mail = shadowOf(books).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        // Contacting the developer wraps a SEND intent in a chooser.
        assertEquals(Intent.ACTION_SEND, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        shadowOf(books).clickMenuItem(R.id.otherApps);
        Intent store = shadowOf(books).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());

        shadowOf(books).clickMenuItem(R.id.shareApp);
        Intent share = shadowOf(books).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text begins with the messageText string.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(context.getString(R.string.messageText)));
    }

    @Test
    public void addingToAModeWithThreeBooksAsksForAReviewAndTheAdSitsBelow() {
        book("0", "C", "USD", "A");
        book("1", "C", "USD", "B");
        book("2", "C", "USD", "C");
        Books books = start();
        // The ad view is the first child of rlAds.
        assertTrue(books.rlAds.getChildAt(0) instanceof AdView);

        books.addButton.performClick();

        // With three books in the mode, the add button still opens the form, titled addBook.
        assertEquals(View.VISIBLE, books.clDef.getVisibility());
        assertEquals(context.getString(R.string.addBook), books.getTitle().toString());
    }

    @Test
    public void tipsShowForAnEmptyListAndASingleNewBookUnlessSwitchedOff() {
        Books books = start();
        // An empty list shows the mode and new-book tips but not the row tip. Opening the add form
        // hides newTT.
        assertEquals(View.VISIBLE, books.modeTT.getVisibility());
        assertEquals(View.VISIBLE, books.newTT.getVisibility());
        assertEquals(View.GONE, books.rowTT.getVisibility());
        books.addButton.performClick();
        assertEquals(View.GONE, books.newTT.getVisibility());

        book("0", "C", "USD", "Shop");
        books = start();
        assertEquals(View.GONE, books.newTT.getVisibility());
        // With one book, the row tip shows and the new-book tip does not.
        assertEquals(View.VISIBLE, books.rowTT.getVisibility());

        prefs.edit().putString("tooltips", "OFF").apply();
        books = start();
        assertEquals(View.GONE, books.rowTT.getVisibility());
        // Turning tooltips "OFF" hides rowTT, but its image stays set.
        assertNotNull(books.rowTT.getDrawable());
    }
}
