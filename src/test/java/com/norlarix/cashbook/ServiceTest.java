/*
 * Tests the Service activity, reached the way Books reaches it: a menu click whose intent is
 * captured and then started. It covers the terms page, themes, cashier and business details,
 * tooltips, the setting spinners, the list editors, the balance rebuild, and backup and restore
 * through document pickers. Every activity started through start() is tracked and taken down in
 * tearDown, and the night mode is reset, so no test leaks state into the next. Dialog helpers
 * always act on the latest alert dialog and drain the main looper afterwards.
 */
package com.norlarix.cashbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    Context context;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Seed.forgetSnackbars();
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
        // The first-run flag is set to false, so Books opens no about dialog that would become the
        // latest dialog.
        prefs.edit().putBoolean("isFirstRun", false).apply();
    }

    /** Activities a test started; destroyed after it so that no delegate outlives its test. */
    final ArrayList<ActivityController<?>> started = new ArrayList<>();

    <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller;
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : started) {
            // Only activities that are still alive get pause, stop and destroy; an activity that
            // is already destroyed is skipped.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        // The default night mode is process-wide and static, so a theme test would otherwise
        // change the mode of every later test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    // ---- helpers: the app's own paths ----

    Intent sentByBooks(int menuId) {
        Books books = start(Books.class, null).get();
        shadowOf(books).clickMenuItem(menuId);
        Intent intent = shadowOf(books).getNextStartedActivity();
        assertEquals(Service.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    ActivityController<Service> settings() {
        return start(Service.class, sentByBooks(R.id.settings));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The dialog is returned so a caller can still inspect it after its button opens a follow-up
     * dialog.
     */
    static AlertDialog press(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        idle();
        return dialog;
    }

    static void type(String text) {
        // Expects the latest dialog's custom view to be the EditText itself. Any other view makes
        // the cast fail.
        View view = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) view).setText(text);
    }

    String snackbar(Activity activity) {
        // There is no null check, so a test that calls this without a snackbar showing fails with
        // an exception.
        TextView text = activity.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        return text.getText().toString();
    }

    /** Taps the first book row in a new Books and starts the Transactions it asks for. */
    Intent openFirstBook(Books books) {
        ListView list = books.findViewById(R.id.bookListView);
        // Rows must be laid out before getChildAt(0) can return the view that is clicked.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(books).getNextStartedActivity();
        assertEquals(Transactions.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    // ---- jobs ----

    @Test
    public void termsShowTheBundledEula() throws Exception {
        Service service = start(Service.class, sentByBooks(R.id.terms)).get();

        assertEquals(context.getString(R.string.terms), service.getTitle().toString());
        assertEquals(View.VISIBLE, service.webView.getVisibility());
        assertEquals(View.GONE, service.scrollView.getVisibility());
        // The page loads from the bundled asset, shown in the web view while the scroll view stays
        // hidden.
        assertEquals("file:///android_asset/eula.html", shadowOf(service.webView).getLastLoadedUrl());
        String eula = new String(context.getAssets().open("eula.html").readAllBytes(), "UTF-8");
        assertTrue(eula.contains("Terms of use"));
    }

    @Test
    public void themeChoicesAreStoredAppliedAndBooksStartsWithThem() {
        // Arrays are matched by index: choice 0 stores "light", choice 1 stores "dark", and choice
        // 2 removes the key. Each choice maps to the night mode and label at the same index.
        String[] stored = {"light", "dark", null};
        int[] modes = {AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES,
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM};
        String[] labels = {context.getString(R.string.themeLight), context.getString(R.string.themeDark),
                context.getString(R.string.themeDef)};
        ActivityController<Service> controller = settings();
        for (int choice = 0; choice < 3; choice++) {
            Service before = controller.get();
            before.themeLabel.performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(context.getString(R.string.changeTheme), shadowOf(dialog).getTitle().toString());
            shadowOf(dialog).clickOnItem(choice);
            idle();

            assertEquals(stored[choice], prefs.getString("theme", null));
            assertEquals(modes[choice], AppCompatDelegate.getDefaultNightMode());
            // Every choice recreates the activity, so the label is read from the new instance.
            assertNotSame(before, controller.get());
            assertEquals(String.format(context.getString(R.string.themeLabel), labels[choice]),
                    controller.get().themeLabel.getText().toString());
        }

        prefs.edit().putString("theme", "dark").apply();
        // Books applies the stored theme as it starts.
        start(Books.class, null);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void cashierAndBusinessDetailsAreStoredLabelledAndPrintedOnReceipts() throws Exception {
        Service service = settings().get();
        service.cashierLabel.performClick();
        type("Bob");
        press(DialogInterface.BUTTON_POSITIVE);
        service.businessNameLabel.performClick();
        // The business dialog's view holds four EditTexts in the order name, address, contact,
        // registration, matching keys and labels.
        ViewGroup fields = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        String[] values = {"Acme Ltd", "1 Main St", "555-0100", "REG-42"};
        for (int i = 0; i < 4; i++) ((EditText) fields.getChildAt(i)).setText(values[i]);
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Bob", prefs.getString("username", ""));
        assertEquals(String.format(context.getString(R.string.cashierLabel), "Bob"), service.cashierLabel.getText().toString());
        String[] keys = {"businessname", "businessaddress", "businesscontact", "businessreg"};
        TextView[] labels = {service.businessNameLabel, service.businessAddressLabel,
                service.businessContactLabel, service.businessRegLabel};
        for (int i = 0; i < 4; i++) {
            assertEquals(values[i], prefs.getString(keys[i], ""));
            assertEquals(values[i], labels[i].getText().toString());
        }

        Seed.book(context, "1", "C", "USD", "Shop");
        Seed.txn(context, "20240315101010", "1", "R", "20240315", "25.00", "USD", "Sales", "Cash", "Ann");
        Intent open = openFirstBook(start(Books.class, null).get());
        // The start date is moved back to 20240301, so the March entry falls in range whatever
        // today's date is.
        open.putExtra("startDate", "20240301");
        Transactions txns = start(Transactions.class, open).get();
        ExpandableListView list = txns.findViewById(R.id.txnExpListView);
        list.expandGroup(0);
        shadowOf(list).populateItems();
        // Once group 0 is expanded, position 0 is the group row, so position 1 is the first entry.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        shadowOf(txns).clickMenuItem(R.id.printReceiptMenu);
        Uri shown = shadowOf(txns).getNextStartedActivity().getData();
        // The receipt opens through an intent. Its Uri's last segment names the HTML file in the
        // cache's htmlfiles folder.
        File receipt = new File(context.getCacheDir(), "htmlfiles/" + shown.getLastPathSegment());
        String html = new String(Files.readAllBytes(receipt.toPath()), "UTF-8");
        for (String value : values) assertTrue(html.contains(value));
        // On the receipt, the cashier label and name are joined by an HTML non-breaking space.
        assertTrue(html.contains(context.getString(R.string.cashier) + ":&nbsp;Bob"));
    }

    @Test
    public void tooltipsToggleStoresOnOffAndBooksAndTransactionsFollowIt() {
        Seed.book(context, "1", "C", "USD", "Shop");
        Service service = settings().get();
        assertTrue(service.tooltipsToggleButton.isChecked());
        service.tooltipsToggleButton.performClick();
        assertEquals("OFF", prefs.getString("tooltips", ""));
        // A new Service reads the stored "OFF" back into its toggle.
        assertFalse(settings().get().tooltipsToggleButton.isChecked());
        Books books = start(Books.class, null).get();
        assertEquals(View.GONE, books.rowTT.getVisibility());
        Transactions txns = start(Transactions.class, openFirstBook(books)).get();
        assertEquals(View.GONE, txns.newTT.getVisibility());

        // The first Service instance is still usable. Toggling it again stores "ON", and new
        // activities show the tips again.
        service.tooltipsToggleButton.performClick();
        assertEquals("ON", prefs.getString("tooltips", ""));
        books = start(Books.class, null).get();
        assertEquals(View.VISIBLE, books.rowTT.getVisibility());
        txns = start(Transactions.class, openFirstBook(books)).get();
        assertEquals(View.VISIBLE, txns.newTT.getVisibility());
    }

    @Test
    public void spinnersStoreSettingsAndLeavingRestartsBooksWithPatternAndStart() {
        Seed.book(context, "1", "C", "USD", "Shop");
        Seed.txn(context, "20240315101010", "1", "R", "20240315", "25.00", "USD", "Sales", "Cash", "Ann");
        ActivityController<Service> controller = settings();
        Service service = controller.get();
        ((Spinner) service.findViewById(R.id.dateFormatSpinner)).setSelection(3);
        ((Spinner) service.findViewById(R.id.userViewSpinner)).setSelection(1);
        ((Spinner) service.findViewById(R.id.setStartDateSpinner)).setSelection(3);
        idle();
        assertEquals("yyyy-MM-dd", prefs.getString("datePattern", ""));
        assertEquals("summary", prefs.getString("defaultUserView", ""));
        assertEquals(-30, prefs.getInt("userStartDateSetting", 0));

        service.onBackPressed();
        // Leaving after a change starts Books with CLEAR_TOP once the activity stops.
        controller.pause().stop();
        Intent restart = shadowOf(service).getNextStartedActivity();
        assertEquals(Books.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        Books books = start(Books.class, restart).get();
        ListView list = books.findViewById(R.id.bookListView);
        shadowOf(list).populateItems();
        TextView earliest = list.getChildAt(0).findViewById(R.id.earliestTextTV);
        // The restarted list shows the entry date 20240315 in the newly chosen pattern.
        assertEquals("2024-03-15", earliest.getText().toString());
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -30);
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(start.getTime()),
                openFirstBook(books).getStringExtra("startDate"));
    }

    @Test
    public void goingBackToTheDefaultDatePatternRestartsBooks() {
        prefs.edit().putString("datePattern", "dd.MM.yyyy").apply();
        ActivityController<Service> controller = settings();
        ((Spinner) controller.get().findViewById(R.id.dateFormatSpinner)).setSelection(0);
        idle();
        // Position 0 stores an empty pattern. Because that differs from "dd.MM.yyyy", leaving
        // still restarts Books.
        assertEquals("", prefs.getString("datePattern", null));
        controller.get().onBackPressed();
        controller.pause().stop();
        assertEquals(Books.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPickerOpenedAfterADateFormatChangeStillGetsItsResult() {
        Seed.book(context, "1", "C", "USD", "Shop");
        ActivityController<Service> controller = settings();
        Service service = controller.get();
        ((Spinner) service.findViewById(R.id.dateFormatSpinner)).setSelection(3);
        idle();
        Intent picker = pick(service, R.id.backupDBButton, Intent.ACTION_CREATE_DOCUMENT);
        // The picker intent is cleared from the queue, so the null below shows that stopping for
        // the picker started no Books.
        shadowOf(service).clearNextStartedActivities();
        controller.pause().stop();
        assertEquals(null, shadowOf(service).getNextStartedActivity());
        // Back from the picker, the activity receives the chosen document and the backup
        // completes.
        controller.restart().resume();
        File file = new File(context.getFilesDir(), "after-format.backup");
        answer(service, picker, file);
        assertEquals(context.getString(R.string.backupComplete), snackbar(service));
        assertTrue(file.length() > 0);

        // The format change is still pending, so a later real exit restarts Books.
        service.onBackPressed();
        controller.pause().stop();
        assertEquals(Books.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unchangedSettingsDoNotRestartBooks() {
        prefs.edit().putString("datePattern", "dd.MM.yyyy").putInt("userStartDateSetting", -5)
                .putString("defaultUserView", "summary").apply();
        ActivityController<Service> controller = settings();
        // Idling lets any selection callbacks from the first layout run. The asserts then show the
        // stored values were kept, not rewritten.
        idle();
        // The spinners open on the stored values: "dd.MM.yyyy" is position 4, -5 days is position
        // 6, and "summary" is position 1.
        assertEquals(4, ((Spinner) controller.get().findViewById(R.id.dateFormatSpinner)).getSelectedItemPosition());
        assertEquals(6, ((Spinner) controller.get().findViewById(R.id.setStartDateSpinner)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) controller.get().findViewById(R.id.userViewSpinner)).getSelectedItemPosition());
        controller.pause().stop();
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
        assertEquals("dd.MM.yyyy", prefs.getString("datePattern", ""));
        assertEquals(-5, prefs.getInt("userStartDateSetting", 0));
        assertEquals("summary", prefs.getString("defaultUserView", ""));
    }

    /**
     * Matched by index with LIST_SQL. Each query sorts by its single column.
     */
    static final int[] LIST_BUTTONS = {R.id.maintainHeadsButton, R.id.maintainUnitsButton,
            R.id.maintainMethodsButton, R.id.maintainPartnersButton};
    static final String[] LIST_SQL = {"SELECT head FROM heads ORDER BY 1", "SELECT unitcode FROM units ORDER BY 1",
            "SELECT method FROM methods ORDER BY 1", "SELECT partner FROM partners ORDER BY 1"};

    void seedLists() {
        DBOps db = new DBOps(context);
        db.addHead("Rent");
        db.addUnitCode("kg");
        db.addMethod("Card");
        db.addPartner("Zed");
    }

    void tapItem(Service service, int position) {
        // Rows must be laid out first so the child at the given position exists to be clicked.
        shadowOf(service.listView).populateItems();
        service.listView.performItemClick(service.listView.getChildAt(position), position, position);
    }

    @Test
    public void listEditorsShowAddRenameAndDeleteAfterConfirmation() {
        seedLists();
        String[] seeded = {"Rent", "kg", "Card", "Zed"};
        Service service = settings().get();
        for (int l = 0; l < 4; l++) {
            service.findViewById(LIST_BUTTONS[l]).performClick();
            assertEquals(View.VISIBLE, service.listLayout.getVisibility());
            assertEquals(Arrays.asList(seeded[l]), service.itemsList);

            service.addButton.performClick();
            type("Aa");
            press(DialogInterface.BUTTON_POSITIVE);
            // The database sorts "Aa" before the seeded item, while itemsList adds it at the end,
            // so the two orders differ.
            assertEquals(Seed.rows(context, LIST_SQL[l]), Arrays.asList("Aa", seeded[l]));
            assertEquals(Arrays.asList(seeded[l], "Aa"), service.itemsList);

            // Tapping the new item opens a dialog that renames it to "Bb".
            tapItem(service, 1);
            type("Bb");
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(Seed.rows(context, LIST_SQL[l]), Arrays.asList("Bb", seeded[l]));
            assertEquals(Arrays.asList(seeded[l], "Bb"), service.itemsList);

            tapItem(service, 0);
            // In the item dialog, the negative button opens a delete confirmation whose message
            // names the item. The positive button in that confirmation deletes it.
            press(DialogInterface.BUTTON_NEGATIVE);
            AlertDialog confirm = press(DialogInterface.BUTTON_POSITIVE);
            assertTrue(shadowOf(confirm).getMessage().toString().contains(seeded[l]));
            assertEquals(Seed.rows(context, LIST_SQL[l]), Arrays.asList("Bb"));
            assertEquals(Arrays.asList("Bb"), service.itemsList);

            // Back leaves the list editor and shows the settings scroll view again.
            service.onBackPressed();
            assertEquals(View.VISIBLE, service.scrollView.getVisibility());
        }
    }

    @Test
    public void emptyOrUnchangedEditsAndCancelledDeletesChangeNothing() {
        seedLists();
        Service service = settings().get();
        service.findViewById(R.id.maintainHeadsButton).performClick();
        // An empty name and the unchanged name "Rent" are both submitted, and neither may change
        // anything.
        for (String text : new String[] {"", "Rent"}) {
            tapItem(service, 0);
            type(text);
            press(DialogInterface.BUTTON_POSITIVE);
        }
        tapItem(service, 0);
        // The first negative opens the delete confirmation, and the second declines it.
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_NEGATIVE);
        service.addButton.performClick();
        // Adding with an empty name adds nothing.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Rent"), Seed.rows(context, LIST_SQL[0]));
        assertEquals(Arrays.asList("Rent"), service.itemsList);
    }

    @Test
    public void rebuildRecomputesBalancesFromTransactionsAfterConfirmation() {
        Seed.book(context, "1", "C", "USD", "Shop");
        Seed.txn(context, "t1", "1", "R", "20240105", "100", "USD", "Sales", "Cash", "Ann");
        Seed.txn(context, "t2", "1", "P", "20240210", "-30", "USD", "Sales", "Cash", "Ann");
        Seed.txn(context, "t3", "1", "R", "20240220", "5", "USD", "Sales", "Cash", "Ann");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("books").getPath(), null, 0);
        // All balances are overwritten with 999, so only a rebuild can restore the right values.
        db.execSQL("UPDATE bals SET amount = ?", new Object[] {"999"});
        db.close();
        Service service = settings().get();
        View button = service.findViewById(R.id.rebuildBalancesButton);
        button.performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the confirmation leaves both 999 rows in place.
        assertEquals(Arrays.asList("999", "999"), Seed.rows(context, "SELECT amount FROM bals ORDER BY period"));

        button.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The balance carries over between months. January's receipt of 100 gives 100.0, and
        // February adds -30 and 5 to that for 75.0. Columns are bookid, period, amount and
        // currency.
        assertEquals(Arrays.asList("1|202401|100.0|USD", "1|202402|75.0|USD"),
                Seed.rows(context, "SELECT * FROM bals ORDER BY period"));
        assertEquals(context.getString(R.string.rebuildCompleted), snackbar(service));
    }

    Intent pick(Service service, int buttonId, String action) {
        service.findViewById(buttonId).performClick();
        // Each button first asks for confirmation, and the positive button launches the document
        // picker for a result.
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult picker = shadowOf(service).getNextStartedActivityForResult();
        assertEquals(action, picker.intent.getAction());
        return picker.intent;
    }

    void answer(Service service, Intent picker, File file) {
        // The picker's result is faked with a file Uri pointing at the given local file.
        shadowOf(service).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    File backup(Service service) {
        Intent picker = pick(service, R.id.backupDBButton, Intent.ACTION_CREATE_DOCUMENT);
        String name = picker.getStringExtra(Intent.EXTRA_TITLE);
        // The suggested name is "books_", eight digits, an underscore, six digits and ".backup".
        assertTrue(name, name.matches("books_\\d{8}_\\d{6}\\.backup"));
        File file = new File(context.getFilesDir(), name);
        answer(service, picker, file);
        return file;
    }

    @Test
    public void backupCopiesTheDatabaseIntoTheChosenDocument() throws Exception {
        Seed.book(context, "1", "C", "USD", "Shop");
        Service service = settings().get();
        File file = backup(service);
        // The backup must be a byte-for-byte copy of the live database file.
        assertArrayEquals(Files.readAllBytes(context.getDatabasePath("books").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(context.getString(R.string.backupComplete), snackbar(service));
    }

    @Test
    public void restoreReplacesTheDatabaseAndBooksRestartsWithItsBooks() {
        Seed.book(context, "1", "C", "USD", "Kept");
        ActivityController<Service> controller = settings();
        Service service = controller.get();
        File file = backup(service);
        // "Later" is added after the backup, so a restore that works must remove it.
        Seed.book(context, "2", "C", "USD", "Later");

        answer(service, pick(service, R.id.restoreDBButton, Intent.ACTION_OPEN_DOCUMENT), file);
        assertEquals(Arrays.asList("1|C|USD|Kept"), Seed.rows(context, "SELECT * FROM books"));
        assertEquals(context.getString(R.string.restoreComplete), snackbar(service));

        service.onBackPressed();
        controller.pause().stop();
        Intent restart = shadowOf(service).getNextStartedActivity();
        assertEquals(Books.class.getName(), restart.getComponent().getClassName());
        Books books = start(Books.class, restart).get();
        // The restarted Books shows only the book that was in the backup.
        assertEquals(1, books.bookList.size());
        assertEquals("Kept", books.bookList.get(0).get("title"));
    }

    /** A document that opens once: the second open fails, as for a document removed meanwhile. */
    public static class OpensOnce extends ContentProvider {
        static File file;
        /**
         * Each provider instance counts its opens: the first returns the file read-only, and every
         * later one throws.
         */
        int opens;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (opens++ > 0) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void restoreThatCannotReadTheDocumentAgainKeepsTheDatabase() {
        Seed.book(context, "1", "C", "USD", "Kept");
        Service service = settings().get();
        // The static file is set before the provider is registered under the authority "once".
        OpensOnce.file = backup(service);
        Seed.book(context, "2", "C", "USD", "Later");
        Robolectric.setupContentProvider(OpensOnce.class, "once");

        Intent picker = pick(service, R.id.restoreDBButton, Intent.ACTION_OPEN_DOCUMENT);
        shadowOf(service).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://once/backup")));
        idle();
        assertEquals(context.getString(R.string.restoreFailedNoOutputFile),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // When the document fails on a later open, the error dialog shows and both books are still
        // present.
        assertEquals(Arrays.asList("1|C|USD|Kept", "2|C|USD|Later"), Seed.rows(context, "SELECT * FROM books ORDER BY bookid"));
    }

    @Test
    public void restoreRefusesFilesThatAreNotBackupsAndKeepsTheDatabase() throws Exception {
        Seed.book(context, "1", "C", "USD", "Shop");
        // Two files that are not backups are tried: plain text, and a SQLite file holding only a
        // books table.
        File text = new File(context.getFilesDir(), "notes.backup");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a database, just some text that is long enough to matter".getBytes());
        }
        File partial = new File(context.getFilesDir(), "partial.backup");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(partial, null);
        db.execSQL("CREATE TABLE books (bookid TEXT, booktype TEXT, currencycode TEXT, title TEXT)");
        db.close();
        ActivityController<Service> controller = settings();
        Service service = controller.get();
        for (File file : new File[] {text, partial}) {
            answer(service, pick(service, R.id.restoreDBButton, Intent.ACTION_OPEN_DOCUMENT), file);
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(context.getString(R.string.restoreFailedIncorrectInputFile), shadowOf(error).getMessage().toString());
            press(DialogInterface.BUTTON_NEGATIVE);
            assertEquals(Arrays.asList("1|C|USD|Shop"), Seed.rows(context, "SELECT * FROM books"));
        }
        controller.pause().stop();
        // Every intent still in the queue has no component, such as the implicit picker intents,
        // so Books was never restarted.
        for (Intent next; (next = shadowOf(service).getNextStartedActivity()) != null; )
            assertEquals(null, next.getComponent());
    }
}
