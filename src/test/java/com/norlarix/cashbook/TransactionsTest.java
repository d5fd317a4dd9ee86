/*
 * Drives the Transactions screen under Robolectric the way a user would. Each test seeds a book
 * and entries, opens the screen from the Books list, then taps, types and picks dates. It checks
 * the rows written, the balances shown and the static list and group collections the screen keeps.
 * Dates come from the real clock in yyyyMMdd form, so expected values are relative to today.
 * Helpers idle the main looper after every click so posted work has run before the asserts, and
 * tearDown resets static state so one test does not leak into the next.
 */
package com.norlarix.cashbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {
    private Context ctx;
    private SharedPreferences prefs;
    /**
     * All three are yyyyMMdd strings set in setUp. The default range starts at monthStart, so
     * lastMonth always falls before it.
     */
    private String today, monthStart, lastMonth;
    /**
     * The activity opened last by open(); the view helpers below read from it.
     */
    private Transactions t;

    @Before
    public void setUp() throws Exception {
        Seed.forgetSnackbars();
        ctx = RuntimeEnvironment.getApplication();
        prefs = ctx.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
        // Written before any activity is built, so the screens read it from their first start.
        prefs.edit().putBoolean("isFirstRun", false).apply();
        Calendar c = Calendar.getInstance();
        today = ymd(c);
        // Keeps year and month (the first six characters) and sets the day to 01.
        monthStart = today.substring(0, 6) + "01";
        // Moving to day 1 before stepping back a month keeps the step independent of today's day.
        // Day 15 exists in every month, so lastMonth always lands in the previous month.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -1);
        c.set(Calendar.DAY_OF_MONTH, 15);
        lastMonth = ymd(c);
    }

    @After
    public void tearDown() throws Exception {
        // FileProvider keeps its roots per authority in a static map; each test has its own data dir.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // These statics outlive the activity; resetting them keeps one test's values out of the
        // next.
        Transactions.cbCounter = 0;
        Transactions.txnTotalMap = new HashMap<>();
        Transactions.groupBy = null;
    }

    private static String ymd(Calendar c) {
        // Calendar months are zero-based, hence the +1. The padding gives the eight-digit string
        // that the substrings and string comparisons rely on.
        return String.format("%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
    }

    /** A cash book "Cash" in USD: 100 received last month, 50 received and 20 paid this month. */
    private void cashBook() {
        Seed.book(ctx, "1", "C", "USD", "Cash");
        Seed.txn(ctx, "1", "1", "R", lastMonth, "100.00", "USD", "Sales", "", "");
        Seed.txn(ctx, "2", "1", "R", monthStart, "50.00", "USD", "Sales", "Card", "Ann");
        // The payment is stored negative, and totals are plain sums: this month 50 - 20 = 30, and
        // with last month's 100 the end balance is 130.
        Seed.txn(ctx, "3", "1", "P", today, "-20.00", "USD", "Rent", "", "");
    }

    /** Starts Books in the mode, taps its first book and starts Transactions with the intent sent. */
    private Transactions open(String mode) {
        // The mode is stored before Books is built, so it is in place when Books first reads it.
        prefs.edit().putString("userMode", mode).apply();
        Books books = Robolectric.buildActivity(Books.class).setup().get();
        // Clicks row 0; with one seeded book of the mode, that is the book under test.
        books.bookListView.performItemClick(null, 0, 0);
        Intent sent = shadowOf(books).getNextStartedActivity();
        assertEquals(Transactions.class.getName(), sent.getComponent().getClassName());
        // Starting Transactions with the exact intent Books sent keeps the extras just as the app
        // builds them.
        t = Robolectric.buildActivity(Transactions.class, sent).setup().visible().get();
        return t;
    }

    private String text(int id) {
        return ((TextView) t.findViewById(id)).getText().toString();
    }

    /**
     * Runs everything queued on the main looper, so posted updates land before the next assert.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        t.findViewById(id).performClick();
        idle();
    }

    private ExpandableListView list() {
        return t.txnExpListView;
    }

    /**
     * Converts a group/child pair into its position in the visible flat list. The group must be
     * expanded, or the child has no flat position.
     */
    private int flat(int group, int child) {
        return list().getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
    }

    private void tap(int group, int child) {
        int pos = flat(group, child);
        list().performItemClick(null, pos, list().getItemIdAtPosition(pos));
        idle();
    }

    private void longPress(int group, int child) {
        int pos = flat(group, child);
        // Calls the long-click listener directly with the flat position and row id, as a long
        // press on that row would.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, pos, list().getItemIdAtPosition(pos));
        idle();
    }

    private void fill(String amount, String head, String method, String partner) {
        t.txnAmountText.setText(amount);
        t.txnHeadText.setText(head);
        t.txnMethodText.setText(method);
        t.txnPartnerText.setText(partner);
    }

    /**
     * The month is given 1-based and turned into DatePicker's 0-based month. The positive button
     * fires the date-set callback, and idle() lets any reload it starts finish.
     */
    private void pickDate(int field, int y, int m, int d) {
        click(field);
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dp.updateDate(y, m - 1, d);
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * These split a yyyyMMdd string into year, 1-based month and day.
     */
    private static int y(String d) { return Integer.parseInt(d.substring(0, 4)); }
    private static int m(String d) { return Integer.parseInt(d.substring(4, 6)); }
    private static int d(String d) { return Integer.parseInt(d.substring(6, 8)); }

    /**
     * Reads the screen's static group list directly; index 0 is the first group displayed.
     */
    private HashMap<String, String> group(int i) {
        return Transactions.expTxnGroup.get(i);
    }

    @Test
    public void listShowsEntriesGroupedWithTotalsAndBalances() {
        cashBook();
        open("C");
        // The default range runs from the first of this month to today.
        assertEquals(t.formatDate(monthStart), text(R.id.startDateText));
        assertEquals(t.formatDate(today), text(R.id.endDateText));
        // Last month's receipt falls before the range, which leaves this month's two entries.
        assertEquals(2, Transactions.expTxnList.size());
        assertEquals(1, list().getExpandableListAdapter().getGroupCount());
        assertEquals(2, list().getExpandableListAdapter().getChildrenCount(0));
        View g = list().getExpandableListAdapter().getGroupView(0, true, null, list());
        assertEquals("Cash", ((TextView) g.findViewById(R.id.groupTV)).getText().toString());
        assertEquals("2", ((TextView) g.findViewById(R.id.groupCountTV)).getText().toString());
        // 50 received minus 20 paid.
        assertEquals("30.00 USD", ((TextView) g.findViewById(R.id.groupAmtTV)).getText().toString());
        assertTrue(list().isGroupExpanded(0));
        assertEquals("30.00 USD", text(R.id.totalBalance));
        // The start balance is everything before the range, the 100 from last month. The end
        // balance adds the range total: 100 + 30 = 130.
        assertEquals("100.00", text(R.id.startBalance));
        assertEquals("130.00", text(R.id.endBalance));
        assertEquals("USD", text(R.id.startCurrency));
        assertEquals(View.VISIBLE, t.findViewById(R.id.startBalance).getVisibility());
    }

    @Test
    public void rangePickersReloadAndRefuseCrossedDates() {
        cashBook();
        open("C");
        // Moving the start to the 1st of last month pulls the 100 into the range. That gives 3
        // entries, a start balance of 0 and a total of 100 + 50 - 20 = 130.
        pickDate(R.id.startDateText, y(lastMonth), m(lastMonth), 1);
        assertEquals(t.formatDate(lastMonth.substring(0, 6) + "01"), text(R.id.startDateText));
        assertEquals(3, Transactions.expTxnList.size());
        assertEquals("0.00", text(R.id.startBalance));
        assertEquals("130.00 USD", text(R.id.totalBalance));

        // Ending on the 28th of last month leaves only the 100 receipt on the 15th. Since nothing
        // precedes the range, 100 is also the end balance.
        pickDate(R.id.endDateText, y(lastMonth), m(lastMonth), 28);
        assertEquals(1, Transactions.expTxnList.size());
        assertEquals("100.00", text(R.id.endBalance));

        ShadowAlertDialog.reset();
        // A start after the current end is refused with dateValidation1, and the start field keeps
        // its previous date.
        pickDate(R.id.startDateText, y(today), m(today), d(today));
        AlertDialog err = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(t.getString(R.string.dateValidation1), shadowOf(err).getMessage().toString());
        assertEquals(t.formatDate(lastMonth.substring(0, 6) + "01"), text(R.id.startDateText));

        // The reset makes getLatestAlertDialog see only the dialog this pick raises. An end before
        // the start is refused with dateValidation2, and the list stays as it was.
        ShadowAlertDialog.reset();
        pickDate(R.id.endDateText, 2000, 1, 1);
        err = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(t.getString(R.string.dateValidation2), shadowOf(err).getMessage().toString());
        assertEquals(1, Transactions.expTxnList.size());
    }

    @Test
    public void addReceiptAndPaymentWriteRowsBalancesAndLists() {
        cashBook();
        open("C");
        // The receipt button opens the entry panel with today's date, the book's currency and the
        // type spinner at position 0.
        click(R.id.addReceiptButton);
        assertEquals(View.VISIBLE, t.clTxn.getVisibility());
        assertEquals(t.formatDate(today), text(R.id.txnDateText));
        assertEquals("USD", text(R.id.txnCurrencyLabel));
        assertEquals(0, t.txnTypeSpinner.getSelectedItemPosition());
        // 12.5 as typed is stored with two decimals, as 12.50.
        fill("12.5", "Tips", "Cash", "Bob");
        click(R.id.saveTxnButton);
        assertEquals(View.GONE, t.clTxn.getVisibility());
        assertEquals(List.of("R|12.50|USD|" + today), Seed.rows(ctx, "SELECT type,amount,currencycode,date FROM txns WHERE head='Tips' AND method='Cash' AND partner='Bob'"));
        // The month's balance row goes from 130 to 130 + 12.5 = 142.5, and the query returns it as
        // 142.5 with no trailing zero.
        assertEquals(List.of("142.5"), Seed.rows(ctx, "SELECT amount FROM bals WHERE bookid='1' AND period=?", today.substring(0, 6)));
        assertEquals(3, Transactions.expTxnList.size());
        assertEquals("3", group(0).get("groupCount"));
        // The group total becomes 30 + 12.50 = 42.50.
        assertEquals("42.50", group(0).get("groupAmount"));
        assertEquals("100.00", text(R.id.startBalance));
        assertEquals("142.50", text(R.id.endBalance));
        assertEquals("42.50 USD", text(R.id.totalBalance));
        // Saving also writes the head, method and partner into their own tables and adds them to
        // the screen's in-memory lists.
        assertEquals(List.of("Tips"), Seed.rows(ctx, "SELECT head FROM heads WHERE head='Tips'"));
        assertEquals(List.of("Cash"), Seed.rows(ctx, "SELECT method FROM methods"));
        assertEquals(List.of("Bob"), Seed.rows(ctx, "SELECT partner FROM partners"));
        assertTrue(t.headsList.contains("Tips") && t.methodsList.contains("Cash") && t.partnersList.contains("Bob"));

        // The payment button selects position 1, and the payment is saved negated. The end balance
        // becomes 142.50 - 2.25 = 140.25 and the total 42.50 - 2.25 = 40.25.
        click(R.id.addPaymentButton);
        assertEquals(1, t.txnTypeSpinner.getSelectedItemPosition());
        fill("2.25", "Fuel", "", "");
        click(R.id.saveTxnButton);
        assertEquals(List.of("P|-2.25"), Seed.rows(ctx, "SELECT type,amount FROM txns WHERE head='Fuel'"));
        assertEquals("140.25", text(R.id.endBalance));
        assertEquals("40.25 USD", text(R.id.totalBalance));
        assertEquals("4", group(0).get("groupCount"));
    }

    @Test
    public void sevenDigitAmountsKeepTheirCentsInRowsBalancesAndTotals() {
        cashBook();
        open("C");
        click(R.id.addReceiptButton);
        // A seven-digit amount checks that cents survive the whole path. The row keeps 1234567.89,
        // the balance becomes 130 + 1234567.89 = 1234697.89 and the range total 30 + 1234567.89 =
        // 1234597.89.
        fill("1234567.89", "Sale", "", "");
        click(R.id.saveTxnButton);
        assertEquals(List.of("1234567.89"), Seed.rows(ctx, "SELECT amount FROM txns WHERE head='Sale'"));
        assertEquals(List.of("1234697.89"), Seed.rows(ctx,
                "SELECT printf('%.2f', amount) FROM bals WHERE bookid='1' AND period=?", today.substring(0, 6)));
        assertEquals("1234697.89", text(R.id.endBalance));
        assertEquals("1234597.89 USD", text(R.id.totalBalance));
        View g = list().getExpandableListAdapter().getGroupView(0, true, null, list());
        assertEquals("1234597.89 USD", ((TextView) g.findViewById(R.id.groupAmtTV)).getText().toString());
    }

    /** Taps the currency label, types into the searchable dialog and taps the one row left. */
    private void chooseCurrency(String typed, String row) throws Exception {
        // Tapping the currency label opens the searchable dialog, which is then the latest dialog.
        click(R.id.txnCurrencyLabel);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.currSpinnerText)).setText(typed);
        ListView currs = dialog.findViewById(R.id.currSpinnerListView);
        // Polls up to 100 times, 20 ms apart, until the filtered list holds exactly one row, since
        // the narrowed list may not be in place right after the text is set. If it never narrows,
        // the assert below fails and shows the row it found.
        for (int i = 0; i < 100 && currs.getAdapter().getCount() != 1; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(row, currs.getAdapter().getItem(0));
        // Clicking the row picks the currency and closes the dialog.
        currs.performItemClick(null, 0, 0);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void trackersOfferOneTypeAndChooseTheCurrency() throws Exception {
        Seed.book(ctx, "2", "E", "USD", "Food");
        // Mode E takes payments only: the receipt button is hidden and the type spinner is fixed
        // at payment and disabled.
        open("E");
        assertEquals(View.GONE, t.addReceiptButton.getVisibility());
        click(R.id.addPaymentButton);
        assertEquals(1, t.txnTypeSpinner.getSelectedItemPosition());
        assertFalse(t.txnTypeSpinner.isEnabled());
        chooseCurrency("Euro", "Euro | EUR");
        assertEquals("EUR", text(R.id.txnCurrencyLabel));
        fill("7.5", "Lunch", "", "");
        click(R.id.saveTxnButton);
        // The amount is saved as a negative payment in the chosen currency instead of the book's
        // USD.
        assertEquals(List.of("P|-7.50|EUR"), Seed.rows(ctx, "SELECT type,amount,currencycode FROM txns WHERE bookid='2'"));
        assertTrue(text(R.id.totalBalance).contains("7.50 EUR"));

        Seed.book(ctx, "3", "I", "USD", "Pay");
        open("I");
        assertEquals(View.GONE, t.addPaymentButton.getVisibility());
        click(R.id.addReceiptButton);
        assertEquals(0, t.txnTypeSpinner.getSelectedItemPosition());
        assertFalse(t.txnTypeSpinner.isEnabled());
    }

    private String lastSnackbar() {
        List<TextView> found = new ArrayList<>();
        // Walks the whole window tree and returns the text of the last snackbar text view found,
        // or null if none is attached.
        collect(t.getWindow().getDecorView(), found);
        return found.isEmpty() ? null : found.get(found.size() - 1).getText().toString();
    }

    private void collect(View v, List<TextView> found) {
        if (v.getId() == com.google.android.material.R.id.snackbar_text) found.add((TextView) v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), found);
        }
    }

    @Test
    public void saveRefusesBadInputAndWritesNothing() {
        cashBook();
        open("C");
        click(R.id.addReceiptButton);
        // Each case holds the amount, head, quantity and the name of the string resource the
        // snackbar must show.
        String[][] cases = {{"", "Tips", "", "amountNotBlank"}, {"1.234", "Tips", "", "amountIncorrecDecimals"},
                {"1.23", "", "", "headNotBlank"}, {"1.23", "Tips", "abc", "qtyNotNumeric"}};
        for (String[] c : cases) {
            fill(c[0], c[1], "", "");
            t.txnQtyText.setText(c[2]);
            click(R.id.saveTxnButton);
            // Looks the message up by resource name so the table can hold names. An unknown name
            // gives id 0, and getString then throws.
            int id = t.getResources().getIdentifier(c[3], "string", t.getPackageName());
            assertEquals(t.getString(id), lastSnackbar());
            assertEquals(View.VISIBLE, t.clTxn.getVisibility());
        }
        // Still three rows and two listed entries: none of the refused saves wrote anything.
        assertEquals(List.of("3"), Seed.rows(ctx, "SELECT COUNT(*) FROM txns"));
        assertEquals(2, Transactions.expTxnList.size());
    }

    @Test
    public void tapEditsAnEntry() {
        cashBook();
        open("C");
        // Child 1 of the book group is the Rent payment. The editor shows its amount without the
        // sign and the spinner at payment.
        tap(0, 1);
        assertEquals(View.VISIBLE, t.clTxn.getVisibility());
        assertEquals("20.00", t.txnAmountText.getText().toString());
        assertEquals("Rent", t.txnHeadText.getText().toString());
        assertEquals(1, t.txnTypeSpinner.getSelectedItemPosition());
        // Changing 20 to 25 saves it negated: balance 100 + 50 - 25 = 125, total 50 - 25 = 25, and
        // the entry count stays 2.
        t.txnAmountText.setText("25");
        click(R.id.saveTxnButton);
        assertEquals(List.of("P|-25.00"), Seed.rows(ctx, "SELECT type,amount FROM txns WHERE head='Rent'"));
        assertEquals(List.of("125.0"), Seed.rows(ctx, "SELECT amount FROM bals WHERE bookid='1' AND period=?", today.substring(0, 6)));
        assertEquals("125.00", text(R.id.endBalance));
        assertEquals("25.00 USD", text(R.id.totalBalance));
        assertEquals("25.00", group(0).get("groupAmount"));
        assertEquals("2", group(0).get("groupCount"));
    }

    @Test
    public void longPressCopySavesASecondEqualEntry() {
        cashBook();
        open("C");
        // The long press selects the 50 receipt and shows the copy button. Copy fills the editor
        // from it, and saving writes a second row with the same fields.
        longPress(0, 0);
        assertEquals(View.VISIBLE, t.copyTxnButton.getVisibility());
        click(R.id.copyTxnButton);
        assertEquals("50.00", t.txnAmountText.getText().toString());
        click(R.id.saveTxnButton);
        assertEquals(List.of("R|50.00|Sales|Card|Ann", "R|50.00|Sales|Card|Ann"),
                Seed.rows(ctx, "SELECT type,amount,head,method,partner FROM txns WHERE date=? AND head='Sales'", monthStart));
        assertEquals(3, Transactions.expTxnList.size());
        // Total 30 + 50 = 80; end balance 130 + 50 = 180.
        assertEquals("80.00 USD", text(R.id.totalBalance));
        assertEquals("180.00", text(R.id.endBalance));
    }

    @Test
    public void longPressTwoRowsAndDeleteThem() {
        cashBook();
        open("C");
        // Two long presses select both rows, so the confirmation message carries the count 2.
        longPress(0, 0);
        longPress(0, 1);
        click(R.id.deleteTxnButton);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(t.getString(R.string.deleteConfirmation), 2), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only the last-month receipt (txnid 1) is left. The list and groups are empty, the total
        // is 0, and the end balance and this month's stored balance both fall back to 100.
        assertEquals(List.of("1"), Seed.rows(ctx, "SELECT txnid FROM txns"));
        assertEquals(0, Transactions.expTxnList.size());
        assertEquals(0, Transactions.expTxnGroup.size());
        assertEquals("100.00", text(R.id.endBalance));
        assertEquals("0.00 USD", text(R.id.totalBalance));
        assertEquals(List.of("100.0"), Seed.rows(ctx, "SELECT amount FROM bals WHERE bookid='1' AND period=?", today.substring(0, 6)));
    }

    @Test
    public void fabSwitchesViewsAndLongPressFoldsGroups() {
        cashBook();
        // The summary groups by the stored groupBy, here account head, which gives the groups Rent
        // and Sales sorted by name.
        prefs.edit().putString("groupBy", "account head").apply();
        open("C");
        click(R.id.fab);
        assertEquals("summary", t.currentUserView);
        assertEquals(2, Transactions.expTxnGroup.size());
        assertEquals("Rent", group(0).get("groupId"));
        // Summary groups start collapsed. Each long click on the fab toggles all groups between
        // expanded and collapsed.
        assertFalse(list().isGroupExpanded(0));
        assertTrue(t.fab.performLongClick());
        assertTrue(list().isGroupExpanded(0) && list().isGroupExpanded(1));
        assertTrue(t.fab.performLongClick());
        assertFalse(list().isGroupExpanded(0) || list().isGroupExpanded(1));
        // Back in the entry view, entries are grouped by book again, in a single group with id
        // "1".
        click(R.id.fab);
        assertEquals("txns", t.currentUserView);
        assertEquals(1, Transactions.expTxnGroup.size());
        assertEquals("1", group(0).get("groupId"));
    }

    @Test
    public void sortAndGroupMenusReloadAndSaveTheChoice() {
        cashBook();
        open("C");
        // The names follow the item order of the sort dialog; clicking item i must store sorts[i]
        // under sortBy.
        String[] sorts = {"book", "date", "type", "amount", "account head", "payment method", "partner", "classification", "entry"};
        for (int i = 0; i < sorts.length; i++) {
            shadowOf(t).clickMenuItem(R.id.sortList);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            idle();
            assertEquals(sorts[i], prefs.getString("sortBy", ""));
            assertEquals(2, Transactions.expTxnList.size());
            // For sorts 4 to 7 the Rent entry comes first, for the others the Sales entry. The
            // message names the sort that failed.
            assertEquals(sorts[i], i >= 4 && i <= 7 ? "Rent" : "Sales", Transactions.expTxnList.get(0).get("head"));
        }
        click(R.id.fab);
        String[] groups = {"book", "date", "month", "type", "account head", "currency", "payment method", "partner", "classification"};
        // This is the expected id of group 0 under each grouping, in dialog order. Method and
        // partner expect the empty value of the Rent entry ahead of the other entry's.
        String[] firstId = {"1", monthStart, monthStart.substring(0, 6), "P", "Rent", "USD", "", "", "E"};
        for (int i = 0; i < groups.length; i++) {
            shadowOf(t).clickMenuItem(R.id.groupList);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            idle();
            assertEquals(groups[i], prefs.getString("groupBy", ""));
            assertEquals(groups[i], firstId[i], group(0).get("groupId"));
        }
    }

    @Test
    public void groupingAfterASortKeepsTheNewSort() {
        cashBook();
        // Opens directly in the summary view.
        prefs.edit().putString("defaultUserView", "summary").apply();
        open("C");
        assertEquals("Sales", Transactions.expTxnList.get(0).get("head"));
        shadowOf(t).clickMenuItem(R.id.sortList);
        // Picks item 6 of the sort dialog, then item 0 of the grouping dialog. Regrouping must
        // keep the sort just chosen, which puts Rent first instead of the default Sales.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        idle();
        shadowOf(t).clickMenuItem(R.id.groupList);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals("Rent", Transactions.expTxnList.get(0).get("head"));
    }

    private String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void printExportAndMailWriteTheReport() throws Exception {
        cashBook();
        open("C");
        // The report file name is the book id, currency, view, range start and range end, followed
        // by .html.
        String name = "1-USD-txns-" + monthStart + "-" + today + ".html";
        // Printing writes the report under htmlfiles in the cache dir and opens it with
        // ACTION_VIEW through the app's FileProvider authority.
        shadowOf(t).clickMenuItem(R.id.printBook);
        File printed = new File(t.getCacheDir(), "htmlfiles/" + name);
        String html = read(printed);
        assertTrue(html.contains("<td>Rent</td>") && html.contains("<td>Sales</td>"));
        // The report holds the range total and the start and end balances, 100 and 130.
        assertTrue(html.contains("30.00 USD") && html.contains("&nbsp;USD&nbsp;100.00") && html.contains("&nbsp;USD&nbsp;130.00"));
        Intent view = shadowOf(t).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.norlarix.cashbook.fileprovider/htmlfiles/" + name, view.getDataString());

        // After this long click, the exports below are named after the summary view.
        assertTrue(t.fab.performLongClick());
        shadowOf(t).clickMenuItem(R.id.exportFile);
        // Export asks for a target document. The result is fed back with a file URI, and the
        // report is written into that file.
        Intent create = shadowOf(t).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("1-USD-summary-" + monthStart + "-" + today + ".html", create.getStringExtra(Intent.EXTRA_TITLE));
        File doc = new File(t.getFilesDir(), "picked.html");
        doc.createNewFile();
        shadowOf(t).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        html = read(doc);
        // The summary export has the Cash group row with 30.00 and no entry rows.
        assertTrue(html.contains("<td>Cash</td><td align=\"right\">30.00</td>"));
        assertFalse(html.contains("<td>Rent</td>"));

        // Mail wraps an ACTION_SEND in a chooser, and its stream points to a copy written under
        // textfiles in the files dir.
        shadowOf(t).clickMenuItem(R.id.exportMail);
        Intent chooser = shadowOf(t).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.norlarix.cashbook.fileprovider/textfiles/1-USD-summary-" + monthStart + "-" + today + ".html",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(read(new File(t.getFilesDir(), "textfiles/1-USD-summary-" + monthStart + "-" + today + ".html")).contains("30.00 USD"));
    }

    /**
     * Fills the latest alert dialog, whose view is either one EditText or a group of EditTexts
     * filled in child order, then presses the positive button. A child that is not an EditText
     * throws ClassCastException.
     */
    private void answer(String... values) {
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        View v = shadowOf(a).getView();
        List<EditText> fields = new ArrayList<>();
        if (v instanceof EditText) fields.add((EditText) v);
        else for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
            fields.add((EditText) ((android.view.ViewGroup) v).getChildAt(i));
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        a.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void receiptsAskForCashierAndBusinessThenPrintOrMail() throws Exception {
        cashBook();
        open("C");
        // Opens the 50 receipt in the editor.
        tap(0, 0);
        // The first print asks for the cashier name, which is stored as username, and starts
        // nothing. The second asks for four business fields, and only the third click prints.
        click(R.id.printReceiptButton);
        assertEquals(t.getString(R.string.cashier), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer("Jo");
        assertEquals("Jo", prefs.getString("username", ""));
        assertNull(shadowOf(t).getNextStartedActivity());
        click(R.id.printReceiptButton);
        assertEquals(t.getString(R.string.businessDetailsLabel), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer("Acme", "1 Main St", "555", "R-9");
        assertEquals("Acme", prefs.getString("businessname", ""));
        assertNull(shadowOf(t).getNextStartedActivity());
        click(R.id.printReceiptButton);
        assertEquals(View.GONE, t.clTxn.getVisibility());
        // The receipt file name begins with the receipt string and today's date. Its html holds
        // the business name, the cashier, the partner and the amount.
        Intent view = shadowOf(t).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String name = view.getData().getLastPathSegment();
        assertTrue(name.startsWith(t.getString(R.string.receipt) + "-" + today));
        String html = read(new File(t.getCacheDir(), "htmlfiles/" + name));
        assertTrue(html.contains("Acme") && html.contains("Jo") && html.contains("<b>Ann</b>") && html.contains("50.00"));

        // Printed from the selection menu, the receipt file is named by transaction id, here 3 for
        // the Rent entry.
        longPress(0, 1);
        shadowOf(t).clickMenuItem(R.id.printReceiptMenu);
        view = shadowOf(t).getNextStartedActivity();
        assertTrue(view.getDataString().endsWith("/htmlfiles/" + t.getString(R.string.receipt) + "-3.html"));
        longPress(0, 0);
        shadowOf(t).clickMenuItem(R.id.mailReceiptMenu);
        Intent send = shadowOf(t).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The mailed receipt puts the entry's partner value into EXTRA_EMAIL.
        assertEquals("Ann", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().contains("/htmlfiles/"));
        // After the menu actions, a tap opens the editor again.
        tap(0, 1);
        assertEquals(View.VISIBLE, t.clTxn.getVisibility());
    }

    @Test
    public void manyCurrencyTotalsOpenAListAndClearIconsEmptyFields() {
        Seed.book(ctx, "3", "I", "USD", "Pay");
        Seed.txn(ctx, "1", "3", "R", today, "10.00", "USD", "Fee", "", "");
        Seed.txn(ctx, "2", "3", "R", today, "20.00", "EUR", "Fee", "", "");
        // One book has receipts in three currencies. The single total line gives way to a
        // clickable one that lists one total per currency, with JPY shown without decimals.
        Seed.txn(ctx, "3", "3", "R", today, "300", "JPY", "Fee", "", "");
        open("I");
        assertEquals(View.VISIBLE, t.totalClick.getVisibility());
        assertEquals(View.GONE, t.totalBalance.getVisibility());
        click(R.id.totalClick);
        AlertDialog totals = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < totals.getListView().getAdapter().getCount(); i++)
            items.add(totals.getListView().getAdapter().getItem(i).toString());
        assertEquals(3, items.size());
        assertTrue(items.contains("10.00 USD") && items.contains("20.00 EUR") && items.contains("300 JPY"));

        click(R.id.addReceiptButton);
        int[][] pairs = {{R.id.amountTextCancel, R.id.txnAmountText}, {R.id.headTextCancel, R.id.txnHeadText},
                {R.id.narrationTextCancel, R.id.txnNarrationText}, {R.id.qtyTextCancel, R.id.txnQtyText},
                {R.id.unitTextCancel, R.id.txnUnitText}, {R.id.methodTextCancel, R.id.txnMethodText},
                {R.id.partnerTextCancel, R.id.txnPartnerText}, {R.id.classificationTextCancel, R.id.txnClassificationText}};
        // Each clear icon must empty only its own field.
        for (int[] p : pairs) {
            ((EditText) t.findViewById(p[1])).setText("x");
            click(p[0]);
            assertEquals("", text(p[1]));
        }
    }

    @Test
    public void amountAndQuantityClearIconsShowWhileTheirFieldHasFocus() {
        cashBook();
        open("C");
        click(R.id.addReceiptButton);
        int[][] pairs = {{R.id.txnAmountText, R.id.amountTextCancel}, {R.id.txnQtyText, R.id.qtyTextCancel}};
        for (int[] p : pairs) {
            // Each clear icon shows while its field has focus and hides once focus moves to
            // narration.
            assertTrue(t.findViewById(p[0]).requestFocus());
            assertEquals(View.VISIBLE, t.findViewById(p[1]).getVisibility());
            assertTrue(t.txnNarrationText.requestFocus());
            assertEquals(View.GONE, t.findViewById(p[1]).getVisibility());
        }
    }

    @Test
    public void summaryViewSavesPlaceEntriesInTheirGroupsAndBalances() {
        cashBook();
        prefs.edit().putString("defaultUserView", "summary").putString("groupBy", "account head").apply();
        open("C");
        assertEquals(List.of("Rent", "Sales"), List.of(group(0).get("groupId"), group(1).get("groupId")));
        click(R.id.addPaymentButton);
        // A payment of 5 on the 1st of this month falls inside the range. Fuel becomes the first
        // group, at -5.00 and expanded, and the start balance stays 100.
        pickDate(R.id.txnDateText, y(monthStart), m(monthStart), 1);
        fill("5", "Fuel", "", "");
        click(R.id.saveTxnButton);
        assertEquals("100.00", text(R.id.startBalance));
        assertEquals("Fuel", group(0).get("groupId"));
        assertEquals("-5.00", group(0).get("groupAmount"));
        assertTrue(list().isGroupExpanded(0));

        click(R.id.addPaymentButton);
        // A payment of 10 dated last month falls before the range. It is stored with quantity 3,
        // unit "units" and a yyyyMM period. Last month's balance becomes 100 - 10 = 90, the new
        // start balance, and the end balance is 90 + 50 - 20 - 5 = 115.
        pickDate(R.id.txnDateText, y(lastMonth), m(lastMonth), d(lastMonth));
        fill("10", "Fuel", "", "");
        t.txnQtyText.setText("3");
        click(R.id.saveTxnButton);
        assertEquals(List.of("-10.00|3|units|" + lastMonth.substring(0, 6)),
                Seed.rows(ctx, "SELECT amount,quantity,unit,period FROM txns WHERE date=? AND head='Fuel'", lastMonth));
        assertEquals(List.of("90.0"), Seed.rows(ctx, "SELECT amount FROM bals WHERE period=?", lastMonth.substring(0, 6)));
        assertEquals("90.00", text(R.id.startBalance));
        assertEquals("115.00", text(R.id.endBalance));

        // The groups are now Fuel, Rent and Sales. Rent must be expanded so its child has a flat
        // position.
        list().expandGroup(1);
        tap(1, 0);
        assertEquals("Rent", t.txnHeadText.getText().toString());
        // Moving Rent into Sales merges the groups into Fuel and Sales, with Sales holding 2
        // entries and 50 - 20 = 30. The end balance does not change.
        t.txnHeadText.setText("Sales");
        click(R.id.saveTxnButton);
        assertEquals(2, Transactions.expTxnGroup.size());
        assertEquals(List.of("Fuel", "Sales"), List.of(group(0).get("groupId"), group(1).get("groupId")));
        assertEquals("2", group(1).get("groupCount"));
        assertEquals("30.00", group(1).get("groupAmount"));
        assertEquals("115.00", text(R.id.endBalance));
    }

    @Test
    public void amountsTakeTheCurrencyDecimalsEitherMarkAndTheLastCurrency() throws Exception {
        // The book is in JPY, so the 1500 is stored with no decimals.
        Seed.book(ctx, "2", "E", "JPY", "Trip");
        open("E");
        click(R.id.addPaymentButton);
        assertEquals("JPY", text(R.id.txnCurrencyLabel));
        fill("1500", "Taxi", "", "");
        click(R.id.saveTxnButton);
        click(R.id.addPaymentButton);
        chooseCurrency("Kuwait", "Kuwaiti Dinar | KWD");
        // KWD takes three decimals and the comma is read as the decimal mark, so 2,125 is stored
        // as -2.125. Balances keep one row per currency.
        fill("2,125", "Taxi", "", "");
        click(R.id.saveTxnButton);
        assertEquals(List.of("-1500|JPY", "-2.125|KWD"), Seed.rows(ctx, "SELECT amount,currencycode FROM txns ORDER BY currencycode"));
        assertEquals(List.of("-1500|JPY", "-2.125|KWD"), Seed.rows(ctx, "SELECT amount,currencycode FROM bals ORDER BY currencycode"));
        // The next entry starts with the currency used last instead of the book's.
        click(R.id.addPaymentButton);
        assertEquals("KWD", text(R.id.txnCurrencyLabel));
    }

    @Test
    public void tipsFollowTheLoadedEntries() {
        Seed.book(ctx, "1", "C", "USD", "Cash");
        Seed.txn(ctx, "1", "1", "R", today, "5.00", "USD", "Sales", "", "");
        open("C");
        // With one entry loaded, rowTT shows and newTT is hidden.
        assertEquals(View.GONE, t.newTT.getVisibility());
        assertEquals(View.VISIBLE, t.rowTT.getVisibility());
    }

    @Test
    public void allBooksViewListsEveryBookOfTheModeReadOnly() {
        cashBook();
        Seed.book(ctx, "2", "C", "EUR", "Bank");
        Seed.txn(ctx, "4", "2", "R", today, "7.00", "EUR", "Interest", "", "");
        prefs.edit().putString("userMode", "C").apply();
        Books books = Robolectric.buildActivity(Books.class).setup().get();
        // reportAll with its first item opens Transactions over every book of mode C. That gives 3
        // entries (Cash's two in range plus Bank's) and one group per book.
        shadowOf(books).clickMenuItem(R.id.reportAll);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        t = Robolectric.buildActivity(Transactions.class, shadowOf(books).getNextStartedActivity()).setup().get();
        assertEquals(3, Transactions.expTxnList.size());
        assertEquals(2, Transactions.expTxnGroup.size());
        // This view is read-only. The bottom bar and start balance are hidden, each row shows its
        // book title, a tap opens no editor and a long press selects nothing, so cbCounter stays
        // 0.
        assertEquals(View.GONE, t.findViewById(R.id.clTxnBottom).getVisibility());
        assertEquals(View.GONE, t.startBalance.getVisibility());
        View row = list().getExpandableListAdapter().getChildView(0, 0, false, null, list());
        assertEquals(View.VISIBLE, row.findViewById(R.id.txnBookTitleTV).getVisibility());
        tap(0, 0);
        assertEquals(View.GONE, t.clTxn.getVisibility());
        longPress(0, 0);
        assertEquals(0, Transactions.cbCounter);
    }
}
