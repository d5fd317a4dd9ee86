/*
 * Runs the screen that lists, adds, edits, copies and deletes the entries of one book between a
 * start and an end date, and turns them into HTML for printing, saving to a file, mailing and
 * single receipts. onCreate reads the book map and the yyyyMMdd date range from the launching
 * intent, wires the views and listeners, then calls loadTxnList, which calls DBOps.fetchExpTxnList
 * and refreshes the adapter built on the static expTxnList and expTxnGroup lists. Rows are string
 * maps keyed by names such as date, amount, currencyCode, groupId and checkBox, and payments carry
 * negative amounts. After a save or delete nothing is reloaded: the code patches the row list, the
 * group sums (updateGroupArray), the per-currency totals in txnTotalMap and, in mode C, the
 * opening and closing balance texts, all by the same signed amount. Row selection lives in the
 * checkBox values plus the static cbCounter, and the editor panel clTxn takes the place of the
 * list panels while an entry is added, edited or copied.
 */
package com.norlarix.cashbook;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class Transactions extends AppCompatActivity {

    DBOps DB;
    ExpandableListView txnExpListView;
    txnExpListAdapter expAdapter;
    /**
     * Flat list of the rows shown, one map per entry, in fetch order. A row belongs to the group
     * whose groupId and groupCurrencyCode equal its own groupId and currencyCode, and a child
     * position inside a group is found by counting matching rows in list order. It is static, so
     * it outlives one instance of the screen; onStart finishes the activity when it is null.
     */
    public static ArrayList<HashMap<String, String>> expTxnList;
    /**
     * Group headers, each holding groupId, groupCurrencyCode, groupAmount (the formatted signed
     * sum), groupCount (the row count as text) and groupMinorUnit. updateGroupArray keeps these in
     * sync with the rows and re-sorts them by the key groupId|currency when it adds a new group.
     */
    public static ArrayList<HashMap<String, String>> expTxnGroup;
    TextView mainTitle,txnCurrencyLabel,txnQtyLabel,txnPartnerLabel;
    TextView totalBalanceText,startBalanceText,endBalanceText;
    TextView totalBalance,startBalance,endBalance,totalClick;
    EditText startDateText,endDateText,txnDateText,txnAmountText,txnNarrationText,txnQtyText;
    AutoCompleteTextView txnHeadText,txnUnitText,txnMethodText,txnPartnerText,txnClassificationText;
    Button addReceiptButton,addPaymentButton,editTxnButton,deleteTxnButton,copyTxnButton;
    Button saveTxnButton,cancelTxnButton,printReceiptButton,mailReceiptButton;
    FloatingActionButton fab;
    TextView startDateLabel,endDateLabel,startCurrency,endCurrency;
    Spinner txnTypeSpinner;
    ConstraintLayout clTxnParent,clTxnTop,clTxnDates,clTxnList,clTxn,clTxnTotals,clTxnBottom,clPrintMail;
    RelativeLayout rlTxnAds;
    AdView mAdView;

    SharedPreferences defaultSettings;
    SimpleDateFormat userDateFormat;

    HashMap<String, ArrayList<String>> currencyList;
    public static ArrayList<String> currTextList;
    public static ArrayList<String> currCodeList;
    public static ArrayList<String> currTextCodeList;
    public static ArrayList<String> currMinorUnitList;
    ArrayAdapter currAdapter;
    ArrayList<String> headsList;
    ArrayAdapter headsAdapter;
    ArrayList<String> unitCodesList;
    ArrayAdapter unitCodesAdapter;
    ArrayList<String> methodsList;
    ArrayAdapter methodsAdapter;
    ArrayList<String> partnersList;
    ArrayAdapter partnersAdapter;
    ArrayList<String> classificationList;
    ArrayAdapter classificationAdapter;

    ImageView amountTextCancel,headTextCancel,narrationTextCancel,qtyTextCancel,unitTextCancel,methodTextCancel;
    ImageView partnerTextCancel,classificationTextCancel,newTT,rowTT;
    InputMethodManager imm;

    Dialog dialog;

    String userMode;
    String defaultUserView;
    String currentUserView;

    String bookType;
    String bookTypeText;
    String bookId;
    String bookTitle;
    String bookCurrCode;
    String bookMinorUnit;
    String startDate;
    String endDate;
    String currentDate;
    String sortBy;
    /**
     * Grouping key: "book" in the transactions view, otherwise the stored groupBy preference.
     * saveTxn derives a new row's groupId from it and formExportString picks the summary column
     * heading from it, so both must agree with the keys used by the grouping dialog.
     */
    public static String groupBy;
    String opBal;
    String clBal;
    /**
     * Set to "X" by the date picker when the start or end date moves, so the next loadTxnList
     * refetches that balance from the database; loadTxnList clears the flag again after using it.
     */
    String startBalChange;
    String endBalChange;
    /**
     * Background colours for the editor panel when the type spinner is on receipt (position 0) or
     * payment (position 1); night mode swaps in the dark variants.
     */
    int recCol;
    int payCol;
    /**
     * Layout width of the list as inflated, kept so onConfigurationChanged can restore it when the
     * device returns to portrait.
     */
    int originalListViewWidth;
    /**
     * "Y" while a long-click selection is active, empty otherwise. While set, editTxn, copyTxn and
     * printMailReceipt look up the first checked row instead of trusting txnListPosition, and a
     * plain click toggles a row rather than opening it.
     */
    String longClicked;
    /**
     * "addTxn" or "editTxn". It tells saveTxn whether to insert a new row or replace the one at
     * txnListPosition; copyTxn sets "addTxn" so a copied entry is saved as a new row.
     */
    String saveTxnCaller;
    String txnDate;
    /**
     * Index in expTxnList of the row opened or selected last; editTxn, saveTxn (edit branch) and
     * printMailReceipt read it.
     */
    int txnListPosition;
    /**
     * Count of rows whose checkBox is "ON". It is static, so onStop resets it to 0; deleteTxn,
     * cancelTxn and the menu visibility rules rely on it matching the number of checked rows.
     */
    public static int cbCounter;
    /**
     * Period total per currency code, stored as formatted text. updateTotalBalance adds signed
     * amounts to one key and rebuilds the display string from all keys.
     */
    public static HashMap<String, String> txnTotalMap = new HashMap<>();
    /**
     * True when no group is expanded. The print, file and mail exports read it to choose between a
     * summary of group totals and a full list of entries, and it also names the exported file.
     */
    Boolean allGroupsCollapsed = Boolean.FALSE;
    String username;
    String businessname;
    String businessaddress;
    String businesscontact;
    String businessreg;

    String exportString;
    String mailBody;
    String totalBalString;
    /**
     * Request code for the create-document picker; onActivityResult compares the returned code
     * with it and writes the export only for code 1.
     */
    int fileIntentCode;

    /**
     * Which date field opened the picker: "startDt", "endDt" or "txnDt". The picker callback reads
     * it to decide which date to validate and store.
     */
    String pickerCaller;
    String userDatePattern = "";

    /**
     * Group index and child index last touched by updateGroupArray; after an add, saveTxn turns
     * them into a flat position and scrolls the list there.
     */
    int savedGroupPos = 0;
    int savedChildInGroupPos = 0;

    /**
     * Builds the screen in a fixed order: intent data and preferences first, then views, then the
     * currency dialog, then the adapter and the first loadTxnList, then the remaining listeners,
     * colours, list width and ads. The adapter must exist before loadTxnList because that method
     * notifies it, and a pending print or export named in the callMethod extra runs last, after
     * the lists are filled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transactions);

        Intent intent = getIntent( );
        // Precondition: the launching intent must carry the book map under "hashmap" with bookId,
        // bookType, title, currencyCode and minorUnit. The startDate and endDate extras are
        // yyyyMMdd strings, the form formatDate and every Integer.parseInt date comparison in this
        // class depend on.
        HashMap<String, String> sentBookData = (HashMap<String, String>) intent.getSerializableExtra("hashmap");
        startDate = intent.getStringExtra("startDate");
        endDate = intent.getStringExtra("endDate");
        // The end date of the range doubles as currentDate, which is the default date of new
        // entries and the prefix of every new txnId, and as the first txnDate the picker opens on.
        currentDate = intent.getStringExtra("endDate");
        txnDate = intent.getStringExtra("endDate");

        bookId = sentBookData.get("bookId");
        bookType = sentBookData.get("bookType");
        bookTitle = sentBookData.get("title");
        bookCurrCode = sentBookData.get("currencyCode");
        bookMinorUnit = sentBookData.get("minorUnit");

        defaultSettings = getSharedPreferences("localPreferences", MODE_PRIVATE);
        userMode = defaultSettings.getString("userMode","");
        // Missing or empty mode falls back to "C" and is written back, so later reads of the
        // preference find a value. Modes "E" and "I" hide one of the two add buttons and lock the
        // type spinner elsewhere.
        if (userMode==null || userMode.equals("")){
            userMode = "C";
            defaultSettings.edit().putString("userMode",userMode).apply();
        }

        userDatePattern = (defaultSettings.getString("datePattern",""));
        // An empty pattern or the value "Default" leaves userDateFormat null, and formatDate then
        // uses the system short date format instead.
        if (userDatePattern != null && !(userDatePattern.equals("")) && !(userDatePattern.equals("Default"))) {
            userDateFormat = new SimpleDateFormat(userDatePattern);
        }

        DB = new DBOps(this);

        // Balances are fetched only in mode C and only for a real book id, not XXXT or XXXS.
        // Otherwise opBal and clBal stay null and formatAmount below shows them as zero at the
        // book's minor unit, for example "0.00" when the minor unit is 2.
        if (userMode.equals("C") && !(bookId.equals("XXXT")) && !(bookId.equals("XXXS"))) {
            opBal = DB.fetchBookOpBal(bookId, startDate);
            clBal = DB.fetchBookClBal(bookId, endDate);
        }

        defaultUserView = defaultSettings.getString("defaultUserView","txns");
        currentUserView = defaultUserView;
        // The transactions view always groups by book; only the summary view honours the stored
        // groupBy preference. loadTxnList repeats this choice each time it reloads.
        if (currentUserView.equals("txns")) {
            groupBy = "book";
        }
        else {
            groupBy = defaultSettings.getString("groupBy","");
        }

        clTxnParent = findViewById(R.id.clTxnParent);
        clTxnTop = findViewById(R.id.clTxnTop);
        clTxnDates = findViewById(R.id.clTxnDates);
        clTxnList = findViewById(R.id.clTxnList);
        clTxn = findViewById(R.id.clTxn);
        clTxnTotals = findViewById(R.id.clTxnTotals);
        clTxnBottom = findViewById(R.id.clTxnBottom);
        clPrintMail = findViewById(R.id.clPrintMail);

        rlTxnAds = findViewById(R.id.rlTxnAds);

        mainTitle = findViewById(R.id.mainTitle);
        txnExpListView = findViewById(R.id.txnExpListView);
        addReceiptButton = findViewById(R.id.addReceiptButton);
        addPaymentButton = findViewById(R.id.addPaymentButton);
        editTxnButton = findViewById(R.id.editTxnButton);
        deleteTxnButton = findViewById(R.id.deleteTxnButton);
        copyTxnButton = findViewById(R.id.copyTxnButton);
        saveTxnButton = findViewById(R.id.saveTxnButton);
        cancelTxnButton = findViewById(R.id.cancelTxnButton);
        printReceiptButton = findViewById(R.id.printReceiptButton);
        mailReceiptButton = findViewById(R.id.mailReceiptButton);
        fab = findViewById(R.id.fab);

        startDateLabel = findViewById(R.id.startDateLabel);
        startDateText = findViewById(R.id.startDateText);
        startBalanceText = findViewById(R.id.startBalanceText);
        startBalance = findViewById(R.id.startBalance);
        startCurrency = findViewById(R.id.startCurrency);
        endDateLabel = findViewById(R.id.endDateLabel);
        endDateText = findViewById(R.id.endDateText);
        endBalanceText = findViewById(R.id.endBalanceText);
        endBalance = findViewById(R.id.endBalance);
        endCurrency = findViewById(R.id.endCurrency);
        totalBalanceText = findViewById(R.id.totalBalanceText);
        totalBalance = findViewById(R.id.totalBalance);
        totalClick = findViewById(R.id.totalClick);

        txnDateText = findViewById(R.id.txnDateText);
        txnTypeSpinner = findViewById(R.id.txnTypeSpinner);
        txnCurrencyLabel = findViewById(R.id.txnCurrencyLabel);
        txnAmountText = findViewById(R.id.txnAmountText);
        txnHeadText = findViewById(R.id.txnHeadText);
        txnNarrationText = findViewById(R.id.txnNarrationText);
        txnQtyLabel = findViewById(R.id.txnQtyLabel);
        txnQtyText = findViewById(R.id.txnQtyText);
        txnUnitText = findViewById(R.id.txnUnitText);
        txnMethodText = findViewById(R.id.txnMethodText);
        txnPartnerText = findViewById(R.id.txnPartnerText);
        txnClassificationText = findViewById(R.id.txnClassificationText);

        amountTextCancel = findViewById(R.id.amountTextCancel);
        headTextCancel = findViewById(R.id.headTextCancel);
        narrationTextCancel = findViewById(R.id.narrationTextCancel);
        qtyTextCancel = findViewById(R.id.qtyTextCancel);
        unitTextCancel = findViewById(R.id.unitTextCancel);
        txnPartnerLabel = findViewById(R.id.txnPartnerLabel);
        methodTextCancel = findViewById(R.id.methodTextCancel);
        partnerTextCancel = findViewById(R.id.partnerTextCancel);
        classificationTextCancel = findViewById(R.id.classificationTextCancel);
        newTT = findViewById(R.id.newTT);
        rowTT = findViewById(R.id.rowTT);

        String displayStartDate = formatDate(startDate);
        startDateText.setText(displayStartDate);
        String displayEndDate = formatDate(endDate);
        endDateText.setText(displayEndDate);

        // From here on opBal and clBal hold the formatted display text, not the raw database
        // value.
        String displayOpBal = formatAmount(opBal,bookMinorUnit);
        opBal = displayOpBal;
        startBalance.setText(displayOpBal);
        startCurrency.setText(bookCurrCode);

        String displayClBal = formatAmount(clBal,bookMinorUnit);
        clBal = displayClBal;
        endBalance.setText(displayClBal);
        endCurrency.setText(bookCurrCode);

        setTitle(getResources().getString(R.string.transactions) + ": " + bookTitle);
        mainTitle.setText(getResources().getString(R.string.transactions) + ": " + bookTitle);

        startDateText.setFocusable(false);
        endDateText.setFocusable(false);
        txnDateText.setFocusable(false);

        // Screen size in dp decides the text size of the date and balance rows. For example 1080
        // px at density 3 is 360 dp, above 320, so medium text is used; 720 px at density 2.25 is
        // exactly 320 dp and, in portrait, keeps the layout sizes.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        float height = dm.heightPixels;
        float width = dm.widthPixels;
        float dp = width / dm.density;

        if (dp > 320 || width > height) {

            // setTextAppearance(int) is an API 23 call; because the test is strictly greater than
            // M, API 23 itself and older versions take the branch that sets 18 sp directly.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                startDateLabel.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
                startDateText.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
                startBalanceText.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
                startBalance.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
                startCurrency.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
                endDateLabel.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
                endDateText.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
                endBalanceText.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
                endBalance.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
                endCurrency.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
                totalBalanceText.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
                totalBalance.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
            } else {
                startDateLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                startDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                startBalanceText.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                startBalance.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                startCurrency.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                endDateLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                endDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                endBalanceText.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                endBalance.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                endCurrency.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                totalBalanceText.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                totalBalance.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            }
        }

        //Populate currencyList
        currencyList = DB.fetchCurrencies("currency");

        //Populate currTextList
        currTextList = currencyList.get("currTextList");

        //Populate currCodeList
        currCodeList = currencyList.get("currCodeList");

        //Populate currTextCodeList
        currTextCodeList = currencyList.get("currTextCodeList");

        //Populate currMinorUnitList
        currMinorUnitList = currencyList.get("currMinorUnitList");

        // Opens a searchable currency chooser built from the currency lists loaded just above. The
        // picked code is written to txnCurrencyLabel, which saveTxn later reads to find the
        // currency's minor unit. In mode C, addTxn and editTxn disable the label, so the chooser
        // opens only in the other modes.
        txnCurrencyLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog = new Dialog(Transactions.this);
                dialog.setContentView(R.layout.dialog_searchable_spinner);
                // The window size is given in raw pixels, so the dialog covers a different share
                // of the screen on different densities.
                dialog.getWindow().setLayout(650,800);
                dialog.setTitle(getResources().getString(R.string.selectCurrency));
                dialog.show();

                EditText currSpinnerText = dialog.findViewById(R.id.currSpinnerText);
                currSpinnerText.requestFocus();
                ImageView currClearTextImage = dialog.findViewById(R.id.currClearTextImage);
                ListView currListView = dialog.findViewById(R.id.currSpinnerListView);

                currAdapter = new ArrayAdapter<String>(Transactions.this, R.layout.list_item, currTextCodeList);
                currListView.setAdapter(currAdapter);

                String selectedCurrencyCode = txnCurrencyLabel.getText().toString();
                if (selectedCurrencyCode!= null) {
                    // Preselects the current code by its index in currCodeList, which lines up
                    // with currTextCodeList because the currency lists are parallel, one index per
                    // currency.
                    int selCurrPosn = currCodeList.indexOf(selectedCurrencyCode);
                    if (selCurrPosn != -1) {
                        currListView.setSelection(selCurrPosn);
                    }
                }

                currSpinnerText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Filtering changes the adapter's visible items, so a click position
                        // refers to the filtered list; the item click below therefore maps the
                        // clicked text back to an index in the unfiltered lists.
                        currAdapter.getFilter().filter(s);

                        if (s.length()>0) {
                            currClearTextImage.setVisibility(View.VISIBLE);
                        }
                        else {
                            currClearTextImage.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                currListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // For example, if the filter leaves one visible item at position 0, the
                        // item's text is looked up in currTextCodeList and the code at that same
                        // index in currCodeList is shown on the label.
                        String currTextData = currAdapter.getItem(position).toString();
                        int currPosition = currTextCodeList.indexOf(currTextData);
                        String currData = currCodeList.get(currPosition);
                        txnCurrencyLabel.setText(currData);
                        dialog.dismiss();
                    }
                });

                currClearTextImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currSpinnerText.setText("");
                    }
                });
            }
        });

        // New empty lists are bound to the adapter before loadTxnList runs, because loadTxnList
        // notifies expAdapter and later code indexes these same list objects.
        expTxnList = new ArrayList<HashMap<String, String>>();
        expTxnGroup = new ArrayList<HashMap<String, String>>();
        expAdapter = new txnExpListAdapter(this, expTxnGroup, expTxnList);
        txnExpListView.setAdapter(expAdapter);

        //Load data and switch to Transactions screen, whose tips depend on the loaded list
        loadTxnList();

        setViews();

        clTxnDates.setVisibility(View.VISIBLE);
        clTxnTotals.setVisibility(View.VISIBLE);
        clTxnList.setVisibility(View.VISIBLE);
        clTxn.setVisibility(View.GONE);
        addReceiptButton.setVisibility(View.VISIBLE);
        addPaymentButton.setVisibility(View.VISIBLE);
        editTxnButton.setVisibility(View.GONE);
        deleteTxnButton.setVisibility(View.GONE);
        copyTxnButton.setVisibility(View.GONE);
        saveTxnButton.setVisibility(View.GONE);
        cancelTxnButton.setVisibility(View.GONE);

        if (userMode.equals("E")) { addReceiptButton.setVisibility(View.GONE); }
        if (userMode.equals("I")) { addPaymentButton.setVisibility(View.GONE); }

        // Suggestion lists for the autocomplete fields are loaded once here; saveTxn appends new
        // heads, methods, partners and classifications to them and rebinds fresh adapters.
        headsList = new ArrayList<>();
        headsList = DB.fetchHeads(headsList);
        headsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, headsList);
        txnHeadText.setAdapter(headsAdapter);

        unitCodesList = new ArrayList<>();
        unitCodesList = DB.fetchUnitCodes(unitCodesList);
        unitCodesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, unitCodesList);
        txnUnitText.setAdapter(unitCodesAdapter);

        methodsList = new ArrayList<>();
        methodsList = DB.fetchMethods(methodsList);
        methodsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, methodsList);
        txnMethodText.setAdapter(methodsAdapter);

        partnersList = new ArrayList<>();
        partnersList = DB.fetchPartners(partnersList);
        partnersAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, partnersList);
        txnPartnerText.setAdapter(partnersAdapter);

        classificationList = new ArrayList<>();
        classificationList = DB.fetchClassifications(classificationList);
        classificationAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, classificationList);
        txnClassificationText.setAdapter(classificationAdapter);

        //Edit or delete book entry
        txnExpListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Rows of the XXXT and XXXS ids cannot be opened; returning false leaves the click
                // unhandled.
                if (bookId.equals("XXXT") || bookId.equals("XXXS")) {
                    return false;
                }
                HashMap<String, String> sentGroupData = expTxnGroup.get(groupPosition);
                String groupId = sentGroupData.get("groupId");
                String groupCurrencyCode = sentGroupData.get("groupCurrencyCode");
                // Child positions count only rows of this group. For example, with rows Food/USD,
                // Rent/USD, Food/USD and a click on child 1 of the Food/USD group, the loop skips
                // the Rent row and sets txnPosition to 2. If no row matches, txnPosition stays 0.
                int listSize = expTxnList.size();
                int txnPosition = 0;
                int groupChild = 0;
                //Map the child position within the group to the position in the full list
                for (int i = 0; i < listSize; i++) {
                    HashMap<String, String> sentChildData = expTxnList.get(i);
                    String txnGroupId = sentChildData.get("groupId");
                    String txnCurrencyCode = sentChildData.get("currencyCode");
                    if (txnGroupId.equals(groupId) && txnCurrencyCode.equals(groupCurrencyCode)) {
                        if (groupChild == childPosition) {
                            txnPosition = i;
                            break;
                        } else {
                            groupChild += 1;
                        }
                    }
                }
                // During a long-click selection a tap toggles the row's mark instead of opening
                // the editor.
                if (longClicked != null && longClicked.equals("Y")) {
                    longClickAction(txnPosition);
                }
                else {
                    // With nothing checked, the tapped row is marked and the editor opens through
                    // the edit button's click. With one row checked, tapping another row moves the
                    // mark to it and opens it, while tapping the same row toggles its mark and
                    // opens the editor only when the mark ends up ON.
                    if (cbCounter==0) {
                        HashMap<String, String> txn = expTxnList.get(txnPosition);
                        cbCounter += 1;
                        txn.put("checkBox", "ON");
                        expTxnList.set(txnPosition, txn);
                        expAdapter.notifyDataSetChanged();
                        txnListPosition = txnPosition;
                        editTxnButton.performClick();
                    } else {
                        String txnChecked = "ON";
                        if (txnPosition != txnListPosition) {
                            HashMap<String, String> txn = expTxnList.get(txnListPosition);
                            cbCounter -= 1;
                            txn.put("checkBox", "OFF");
                            expTxnList.set(txnListPosition, txn);

                            txn = expTxnList.get(txnPosition);
                            cbCounter += 1;
                            txn.put("checkBox", "ON");
                            expTxnList.set(txnPosition, txn);
                        }
                        else {
                            HashMap<String, String> txn = expTxnList.get(txnListPosition);
                            txnChecked = txn.get("checkBox");
                            switch (txnChecked) {
                                case "ON":
                                    cbCounter -= 1;
                                    txnChecked = "OFF";
                                    break;
                                case "OFF":
                                    cbCounter += 1;
                                    txnChecked = "ON";
                                    break;
                                default:
                                    break;
                            }
                            txn.put("checkBox", txnChecked);
                            expTxnList.set(txnListPosition, txn);
                        }
                        expAdapter.notifyDataSetChanged();

                        // txnChecked keeps its initial "ON" in the move case, so the editor opens
                        // for the newly tapped row.
                        if (!(txnChecked.equals("OFF"))) {
                            txnListPosition = txnPosition;
                            editTxnButton.performClick();
                        }
                    }
                }
                hideToolTips();
                return true;
            }
        });

        //selecting long click for marking entries for delete etc.
        txnExpListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (bookId.equals("XXXT") || bookId.equals("XXXS")) {
                    return false;
                }
                // The id is read as a packed position; only a child position continues, so a long
                // click on a group header returns false and is left to the list.
                long packedPosition = id;
                int longGroup;
                int longChild;
                int txnPosition = 0;
                if (ExpandableListView.getPackedPositionType(packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    longGroup = ExpandableListView.getPackedPositionGroup(packedPosition);
                    longChild = ExpandableListView.getPackedPositionChild(packedPosition);

                    HashMap<String, String> sentGroupData = expTxnGroup.get(longGroup);
                    String groupId = sentGroupData.get("groupId");
                    String groupCurrencyCode = sentGroupData.get("groupCurrencyCode");
                    int listSize = expTxnList.size();
                    int groupChild = 0;
                    // Same mapping as in the child click: the child index within the group becomes
                    // an index in the flat expTxnList by counting rows with the same groupId and
                    // currencyCode.
                    for (int i = 0; i < listSize; i++) {
                        HashMap<String, String> sentChildData = expTxnList.get(i);
                        String txnGroupId = sentChildData.get("groupId");
                        String txnCurrencyCode = sentChildData.get("currencyCode");
                        if (txnGroupId.equals(groupId) && txnCurrencyCode.equals(groupCurrencyCode)) {
                            if (groupChild == longChild) {
                                txnPosition = i;
                                break;
                            } else {
                                groupChild += 1;
                            }
                        }
                    }
                    txnListPosition = txnPosition;
                    longClickAction(txnListPosition);
                    return true;
                }
                return false;
            }
        });

        txnExpListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Any expanded group means the exports treat the view as a full entry list.
                allGroupsCollapsed = Boolean.FALSE;
            }
        });

        txnExpListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // A collapse sets the flag only after checking every group, so collapsing one
                // group while another stays open keeps allGroupsCollapsed false.
                allGroupsCollapsed = Boolean.TRUE;
                for (int i=0;i<expTxnGroup.size();i++) {
                    if (txnExpListView.isGroupExpanded(i)) {
                        allGroupsCollapsed = Boolean.FALSE;
                        break;
                    }
                }
            }
        });

        txnTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is a receipt and anything else a payment; the same rule decides the
                // stored type "R" or "P" and the sign of the amount in saveTxn.
                if (position==0) {
                    clTxn.setBackgroundColor(recCol);
                    txnPartnerLabel.setText(getResources().getString(R.string.fromPartner));
                }
                else {
                    clTxn.setBackgroundColor(payCol);
                    txnPartnerLabel.setText(getResources().getString(R.string.toPartner));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Save edited txn data
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // 99 is a custom IME action id; the editor action listeners below treat it as a save, so
        // the keyboard's action key saves the entry from any of these eight fields.
        txnAmountText.setImeActionLabel(getResources().getString(R.string.saveTxn),99);
        txnHeadText.setImeActionLabel(getResources().getString(R.string.saveTxn),99);
        txnNarrationText.setImeActionLabel(getResources().getString(R.string.saveTxn),99);
        txnQtyText.setImeActionLabel(getResources().getString(R.string.saveTxn),99);
        txnUnitText.setImeActionLabel(getResources().getString(R.string.saveTxn),99);
        txnMethodText.setImeActionLabel(getResources().getString(R.string.saveTxn),99);
        txnPartnerText.setImeActionLabel(getResources().getString(R.string.saveTxn),99);
        txnClassificationText.setImeActionLabel(getResources().getString(R.string.saveTxn),99);

        txnAmountText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction (TextView v,int actionId, KeyEvent event){
                // The other seven editor listeners repeat this exact check, so a change to the
                // save shortcut has to be made in all eight.
                if (actionId == 99) {
                    saveTxnButton.performClick();
                    return true;
                }
                return false;
            }
        });

        txnHeadText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction (TextView v,int actionId, KeyEvent event){
                if (actionId == 99) {
                    saveTxnButton.performClick();
                    return true;
                }
                return false;
            }
        });

        txnNarrationText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction (TextView v,int actionId, KeyEvent event){
                if (actionId == 99) {
                    saveTxnButton.performClick();
                    return true;
                }
                return false;
            }
        });

        txnQtyText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction (TextView v,int actionId, KeyEvent event){
                if (actionId == 99) {
                    saveTxnButton.performClick();
                    return true;
                }
                return false;
            }
        });

        txnUnitText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction (TextView v,int actionId, KeyEvent event){
                if (actionId == 99) {
                    saveTxnButton.performClick();
                    return true;
                }
                return false;
            }
        });

        txnMethodText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction (TextView v,int actionId, KeyEvent event){
                if (actionId == 99) {
                    saveTxnButton.performClick();
                    return true;
                }
                return false;
            }
        });

        txnPartnerText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction (TextView v,int actionId, KeyEvent event){
                if (actionId == 99) {
                    saveTxnButton.performClick();
                    return true;
                }
                return false;
            }
        });

        txnClassificationText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction (TextView v,int actionId, KeyEvent event){
                if (actionId == 99) {
                    saveTxnButton.performClick();
                    return true;
                }
                return false;
            }
        });

        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                switch (view.getId()) {
                    // Each clear icon shows only while its field is focused.
                    case R.id.txnAmountText:
                        if (hasFocus == true) {
                            amountTextCancel.setVisibility(View.VISIBLE);
                        } else {
                            amountTextCancel.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.txnNarrationText:
                        if (hasFocus == true) {
                            narrationTextCancel.setVisibility(View.VISIBLE);
                        } else {
                            narrationTextCancel.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.txnQtyText:
                        if (hasFocus == true) {
                            qtyTextCancel.setVisibility(View.VISIBLE);
                        } else {
                            qtyTextCancel.setVisibility(View.GONE);
                        }
                        break;

                    case R.id.txnHeadText:
                        if (hasFocus == true) {
                            headTextCancel.setVisibility(View.VISIBLE);
                        } else {
                            headTextCancel.setVisibility(View.GONE);
                        }
                        break;

                    case R.id.txnUnitText:
                        if (hasFocus == true) {
                            unitTextCancel.setVisibility(View.VISIBLE);
                        } else {
                            unitTextCancel.setVisibility(View.GONE);
                        }
                        break;

                    case R.id.txnMethodText:
                        if (hasFocus == true) {
                            methodTextCancel.setVisibility(View.VISIBLE);
                        } else {
                            methodTextCancel.setVisibility(View.GONE);
                        }
                        break;

                    case R.id.txnPartnerText:
                        if (hasFocus == true) {
                            partnerTextCancel.setVisibility(View.VISIBLE);
                        } else {
                            partnerTextCancel.setVisibility(View.GONE);
                        }
                        break;

                    case R.id.txnClassificationText:
                        if (hasFocus == true) {
                            classificationTextCancel.setVisibility(View.VISIBLE);
                        } else {
                            classificationTextCancel.setVisibility(View.GONE);
                        }
                        break;

                    default:
                        break;
                }
            }
        };

        txnAmountText.setOnFocusChangeListener(focusListener);
        txnHeadText.setOnFocusChangeListener(focusListener);
        txnNarrationText.setOnFocusChangeListener(focusListener);
        txnQtyText.setOnFocusChangeListener(focusListener);
        txnUnitText.setOnFocusChangeListener(focusListener);
        txnMethodText.setOnFocusChangeListener(focusListener);
        txnPartnerText.setOnFocusChangeListener(focusListener);
        txnClassificationText.setOnFocusChangeListener(focusListener);

        // While the editor is open, the button acts as Back and cancels the edit. Otherwise it
        // switches between the entry view and the summary view, changes the icon to match, and
        // reloads because the grouping depends on the view.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clTxn.getVisibility()==View.VISIBLE) {
                    onBackPressed();
                }
                else {
                    if (currentUserView.equals("txns")){
                        currentUserView = "summary";
                        fab.setImageResource(R.drawable.baseline_edit_24);
                    }
                    else {
                        currentUserView = "txns";
                        fab.setImageResource(R.drawable.round_grading_24);
                    }
                    loadTxnList();
                }
                invalidateOptionsMenu();
            }
        });

        //Long click toggles expanding and collapsing all groups
        fab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // In the editor the long click is not consumed; on the list it expands every group
                // when all are collapsed and collapses them all otherwise.
                if (clTxn.getVisibility() == View.VISIBLE) {
                    return false;
                }
                else {
                    if (allGroupsCollapsed) {
                        expandAllGroups();
                    }
                    else {
                        collapseAllGroups();
                    }
                    return true;
                }
            }
        });

        //Set theme
        if (userMode.equals("C")) {
            // Each mode gets its own light background; in night mode the switch below replaces it
            // with the dark background.
            clTxnParent.setBackgroundColor(getResources().getColor(R.color.lCB));
        }
        if (userMode.equals("E")) {
            clTxnParent.setBackgroundColor(getResources().getColor(R.color.lET));
        }
        if (userMode.equals("I")) {
            clTxnParent.setBackgroundColor(getResources().getColor(R.color.lIT));
        }

        // The receipt and payment colours are chosen here, after the spinner listener was
        // registered, which is fine because that listener reads recCol and payCol only when a
        // selection is made.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        recCol = getResources().getColor(R.color.lightGreen);
        payCol = getResources().getColor(R.color.lightRed);
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                clTxnParent.setBackgroundColor(getResources().getColor(R.color.darkG));
                recCol = getResources().getColor(R.color.darkGreen);
                payCol = getResources().getColor(R.color.darkRed);
                break;

            case Configuration.UI_MODE_NIGHT_NO:
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                break;
        }

        //Set expList width in landscape
        int orientation = getResources().getConfiguration().orientation;
        int sWidth = getResources().getConfiguration().screenWidthDp;
        int density = Math.round(Resources.getSystem().getDisplayMetrics().density);
        ConstraintLayout.LayoutParams listLayout = (ConstraintLayout.LayoutParams) txnExpListView.getLayoutParams();
        originalListViewWidth = listLayout.width;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (sWidth > 450) {
                // The product is evaluated left to right in integers. For example, screenWidthDp
                // 451 at density 3 gives 4*451 = 1804, then 1804/5 = 360, then 360*3 = 1080 px; if
                // that exceeded the screen's pixel width, four fifths of the pixel width would be
                // used instead.
                int listViewWidth = 4*sWidth/5*density;
                int screenWidth = Math.round(Resources.getSystem().getDisplayMetrics().widthPixels);
                if (listViewWidth > screenWidth) {
                    listViewWidth = 4*screenWidth/5;
                }
                listLayout.width = listViewWidth;
                txnExpListView.setLayoutParams(listLayout);
            }
        }

        //Show ads
        mAdView = new AdView(this);
        // The banner is created in code and added to the ads container; the unit id string is
        // passed through unchanged.
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setVisibility(View.VISIBLE);
        rlTxnAds.addView(mAdView);

        //Get calling method
        String returnMethod = intent.getStringExtra("callMethod");
        // A pending print or export requested in the launching intent runs once here after the
        // lists are loaded; the extra is removed first so a later read of the same intent does not
        // run it again.
        if (returnMethod != null && !(returnMethod.equals(""))) {
            intent.removeExtra("callMethod");
            if (returnMethod.equals("printBook")) {printBook();}
            if (returnMethod.equals("exportFile")) {exportFile();}
            if (returnMethod.equals("exportMail")) {exportMail();}

        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // The screen cannot work without the static row list and its adapter, so it closes itself
        // when either is null.
        if (expTxnList==null || expAdapter==null) { finish(); }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the shown closing figure per book under bookId + "clBal": in mode C the end balance
     * followed by the book currency code, in other modes the whole total text, which already
     * carries its currency codes. It also records this screen as the last one used.
     */
    @Override
    protected void onPause() {
        super.onPause();

        String clBalKey = bookId + "clBal";
        String clBalValue = endBalance.getText().toString() + " " + bookCurrCode;
        if (!userMode.equals("C")) {
            clBalValue = totalBalance.getText().toString();
        }
        defaultSettings.edit().putString(clBalKey,clBalValue).apply();
        defaultSettings.edit().putString("lastActivity","Transactions").apply();

        hideToolTips();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // cbCounter is static and would otherwise carry a stale selection count into the next time
        // the screen is shown.
        cbCounter = 0;
        longClicked = "";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Recomputes the list width with the same formula as onCreate when the device rotates:
     * landscape screens wider than 450 dp get four fifths of the width, portrait gets the inflated
     * width back, and a narrow landscape screen keeps whatever width the list already had.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int sWidth = newConfig.screenWidthDp;
        int density = Math.round(Resources.getSystem().getDisplayMetrics().density);

        ConstraintLayout.LayoutParams listLayout = (ConstraintLayout.LayoutParams) txnExpListView.getLayoutParams();
        int listViewWidth = listLayout.width;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (sWidth > 450) {
                listViewWidth = 4 * sWidth / 5 * density;
                int screenWidth = Math.round(Resources.getSystem().getDisplayMetrics().widthPixels);
                if (listViewWidth > screenWidth) {
                    listViewWidth = 4 * screenWidth / 5;
                }
            }
        }
        else {
            listViewWidth = originalListViewWidth;
        }
        listLayout.width = listViewWidth;
        txnExpListView.setLayoutParams(listLayout);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Escape behaves like Back. Enter saves when the editor is open and is consumed in either
        // case, so it never reaches the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ESCAPE:
                onBackPressed();
                return true;

            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            if (clTxn.getVisibility()==View.VISIBLE){
                saveTxnButton.performClick();
            }
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // With the editor open, Back cancels the edit and clears any selection through the cancel
        // button; only from the list does it close the screen.
        if (clTxn.getVisibility()==View.VISIBLE) {
            cancelTxnButton.performClick();
        }
        else {
            finish();
        }
        invalidateOptionsMenu();
    }

    /**
     * Click handler for the small clear icons; the view id picks which input field to empty, and
     * unknown ids do nothing.
     */
    public void clearText(View view) {
        switch (view.getId()){
            case R.id.amountTextCancel:
                txnAmountText.setText("");
                break;
            case R.id.headTextCancel:
                txnHeadText.setText("");
                break;
            case R.id.narrationTextCancel:
                txnNarrationText.setText("");
                break;
            case R.id.qtyTextCancel:
                txnQtyText.setText("");
                break;
            case R.id.unitTextCancel:
                txnUnitText.setText("");
                break;
            case R.id.methodTextCancel:
                txnMethodText.setText("");
                break;
            case R.id.partnerTextCancel:
                txnPartnerText.setText("");
                break;
            case R.id.classificationTextCancel:
                txnClassificationText.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * Expects an 8-character yyyyMMdd string. It is rebuilt as dd/MM/yyyy, parsed, and printed
     * with the user's pattern when one is set, otherwise with the system short date format; a
     * ParseException is caught and ignored.
     */
    public String formatDate(String dateToFormat) {
        String dateOut = dateToFormat;
        String formattedDate = (dateToFormat.substring(6,8) + "/"
                + dateToFormat.substring(4,6) + "/"
                + dateToFormat.substring(0,4));

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date date = null;
        try {
            date = sdf.parse(formattedDate);
        } catch (ParseException e) {

        }
        Format dateFormat = DateFormat.getDateFormat(getApplicationContext());
        if (userDateFormat != null) dateFormat = userDateFormat;
        dateOut = dateFormat.format(date);

        return dateOut;
    }

    /**
     * Expects yyyyMM; it builds the first day of that month and prints the full month name and
     * year in the default locale, for example month digits 07 print as July. If parsing fails the
     * input is returned unchanged.
     */
    public String formatMonth(String monthToFormat) {
        String monthOut = monthToFormat;
        String formattedDate = "01" + "/"
                + monthToFormat.substring(4,6) + "/"
                + monthToFormat.substring(0,4);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date date = null;
        try {
            date = sdf.parse(formattedDate);
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM yyyy");
            monthOut = dateFormat.format(date);
        } catch (ParseException e) {
            monthOut = monthToFormat;
        }

        return monthOut;
    }

    /**
     * Null or empty amount and minor unit both become "0". A comma decimal mark is turned into a
     * dot before parsing, and the result has exactly minorUnit decimals, e.g. "12,5" with unit 2
     * gives "12.50". String.format uses the default locale, so the output can carry a comma again,
     * which is why every parse in this class replaces commas first.
     */
    public String formatAmount(String amountToFormat, String minorUnit) {
        String amountOut;
        amountToFormat = (amountToFormat==null || amountToFormat.equals(""))? "0" : amountToFormat;
        minorUnit = (minorUnit==null || minorUnit.equals(""))? "0" : minorUnit;
        Double amountValue = Double.parseDouble(amountToFormat.replace(",","."));
        amountOut = String.format("%." + minorUnit + "f",amountValue);
        return amountOut;
    }

    /**
     * One handler for the three date fields. The view id chooses the field, title and starting
     * date; an unknown view keeps the start-date defaults.
     */
    public void showDatePicker(View view) {
        pickerCaller = "startDt";
        String title = getResources().getString(R.string.selectStartDate);

        startDateText = findViewById(R.id.startDateText);
        endDateText = findViewById(R.id.endDateText);

        switch (view.getId()) {
            case R.id.startDateText:
                pickerCaller = "startDt";
                break;

            case R.id.endDateText:
                pickerCaller = "endDt";
                break;

            case R.id.txnDateText:
                pickerCaller = "txnDt";
                break;

            default:
                break;
        }

        String dateSelected = startDate;
        if (pickerCaller.equals("startDt")) {title = getResources().getString(R.string.selectStartDate); dateSelected = startDate;}
        if (pickerCaller.equals("endDt")) {title = getResources().getString(R.string.selectEndDate); dateSelected = endDate;}
        if (pickerCaller.equals("txnDt")) {title = getResources().getString(R.string.selectTxnDate); dateSelected = txnDate;}

        // The stored date is yyyyMMdd; DatePickerDialog counts months from 0, so the month is
        // lowered by one here and raised by one in the callback.
        int sYear = Integer.parseInt(dateSelected.substring(0,4));
        int sMonth = Integer.parseInt(dateSelected.substring(4,6));
        sMonth -= 1;
        int sDay = Integer.parseInt(dateSelected.substring(6,8));

        final DatePickerDialog datePickerDialog = new DatePickerDialog(Transactions.this, new DatePickerDialog.OnDateSetListener() {
            // The flag lets the callback act only once per dialog, so a repeated date-set call has
            // no effect.
            boolean pickerDone = Boolean.FALSE;
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                if (pickerDone==false) {
                    pickerDone = Boolean.TRUE;
                    String pickerYear = Integer.toString(year);
                    String pickerMonth = Integer.toString(month + 1);
                    // Month and day are left-padded to two digits so the rebuilt value is again
                    // 8-character yyyyMMdd, e.g. month index 2 becomes "03".
                    pickerMonth = (pickerMonth.length() == 1 ? "0" + pickerMonth : pickerMonth);
                    String pickerDay = Integer.toString(dayOfMonth);
                    pickerDay = (pickerDay.length() == 1 ? "0" + pickerDay : pickerDay);

                    String dateSelected = pickerYear + pickerMonth + pickerDay;
                    String formattedDate = formatDate(dateSelected);

                    if (pickerCaller.equals("startDt")) {
                        // A start date after the end date, or an end date before the start date,
                        // is refused with an alert and the stored dates stay as they were. A valid
                        // change flags that balance for refetching and reloads the list.
                        if (Integer.parseInt(dateSelected) > Integer.parseInt(endDate)) {
                            String message = getResources().getString(R.string.dateValidation1);
                            errorAlert(message);
                        } else {
                            if (startDate != dateSelected) {
                                startDateText.setText(formattedDate);
                                startDate = dateSelected;
                                startBalChange = "X";
                                loadTxnList();
                            }
                        }
                    }

                    if (pickerCaller.equals("endDt")) {
                        if (Integer.parseInt(dateSelected) < Integer.parseInt(startDate)) {
                            String message = getResources().getString(R.string.dateValidation2);
                            errorAlert(message);
                        } else {
                            if (endDate != dateSelected) {
                                endDateText.setText(formattedDate);
                                endDate = dateSelected;
                                endBalChange = "X";
                                loadTxnList();
                            }
                        }
                    }

                    // The entry date only updates the editor field and txnDate; nothing is
                    // reloaded until the entry is saved.
                    if (pickerCaller.equals("txnDt")) {
                        if (txnDate != dateSelected) {
                            txnDateText.setText(formattedDate);
                            txnDate = dateSelected;
                        }
                    }
                }
            }
        }, sYear, sMonth, sDay);
        datePickerDialog.setTitle(title);
        datePickerDialog.show();
    }

    /**
     * Sets the title and shows or hides the balance rows. Real books show the bottom bar and, in
     * mode C, the opening and closing balances, then tooltips; the XXXT and XXXS ids hide all of
     * these.
     */
    public void setViews(){
        setTitle(getResources().getString(R.string.transactions) + ": " + bookTitle);
        mainTitle.setText(getResources().getString(R.string.transactions) + ": " + bookTitle);

        if (!bookId.equals("XXXT") && !bookId.equals("XXXS")) {
            clTxnBottom.setVisibility(View.VISIBLE);
            if (userMode.equals("C")) {
                startBalanceText.setVisibility(View.VISIBLE);
                startBalance.setVisibility(View.VISIBLE);
                startCurrency.setVisibility(View.VISIBLE);
                endBalanceText.setVisibility(View.VISIBLE);
                endBalance.setVisibility(View.VISIBLE);
                endCurrency.setVisibility(View.VISIBLE);
            }
            else {
                startBalanceText.setVisibility(View.GONE);
                startBalance.setVisibility(View.GONE);
                startCurrency.setVisibility(View.GONE);
                endBalanceText.setVisibility(View.GONE);
                endBalance.setVisibility(View.GONE);
                endCurrency.setVisibility(View.GONE);
            }
            startDateText.setEnabled(true);
            endDateText.setEnabled(true);
            showToolTips();
        }
        else {
            //Hide balances for the combined views
            clTxnBottom.setVisibility(View.GONE);
            startBalanceText.setVisibility(View.GONE);
            startBalance.setVisibility(View.GONE);
            startCurrency.setVisibility(View.GONE);
            endBalanceText.setVisibility(View.GONE);
            endBalance.setVisibility(View.GONE);
            endCurrency.setVisibility(View.GONE);
            startDateText.setEnabled(true);
            endDateText.setEnabled(true);
            hideToolTips();
        }

        if (currentUserView.equals("summary")) fab.setImageResource(R.drawable.baseline_edit_24);
        else fab.setImageResource(R.drawable.round_grading_24);

    }

    /**
     * Refetches a balance only when the date picker flagged it, then reads the sort and group
     * preferences and asks DBOps for the rows of the range before refreshing the adapter. The
     * summary view and XXXS start collapsed, other views start expanded, and the flag the exports
     * read is set to match.
     */
    public void loadTxnList() {
        if (startBalChange != null && startBalChange.equals("X") && userMode.equals("C")) {
            String displayOpBal = formatAmount(DB.fetchBookOpBal(bookId, startDate),bookMinorUnit);
            startBalance.setText(displayOpBal);
            startBalChange = "";
        }
        if (endBalChange != null && endBalChange.equals("X") && userMode.equals("C")) {
            String displayClBal = formatAmount(DB.fetchBookClBal(bookId, endDate),bookMinorUnit);
            endBalance.setText(displayClBal);
            endBalChange = "";
        }

        sortBy = defaultSettings.getString("sortBy","");
        if (currentUserView.equals("txns")) {
            groupBy = "book";
        }
        else {
            groupBy = defaultSettings.getString("groupBy","");
        }

        DB.fetchExpTxnList(bookId, startDate,  endDate, sortBy, groupBy);
        expAdapter.notifyDataSetChanged();

        if (bookId.equals("XXXS") || currentUserView.equals("summary")) {
            collapseAllGroups();
            allGroupsCollapsed = Boolean.TRUE;
        }
        else {
            expandAllGroups();
            allGroupsCollapsed = Boolean.FALSE;
        }

        // Adding zero rebuilds the total text and makes sure the book's currency has an entry in
        // txnTotalMap, so the total line shows at least that currency.
        updateTotalBalance(0d, bookCurrCode);

        invalidateOptionsMenu();
    }

    /**
     * Bounds come from the adapter's group count, which must match expTxnGroup for the indexes to
     * be valid.
     */
    public void expandAllGroups(){
        for (int i=0;i<expAdapter.getGroupCount();i++) {
            expandGroup(i);
        }
    }

    public void expandGroup(int groupPosition){
        txnExpListView.expandGroup(groupPosition);
    }

    public void collapseAllGroups(){
        for (int i=0;i<expAdapter.getGroupCount();i++) {
            collapseGroup(i);
        }
    }

    public void collapseGroup(int groupPosition) {
        txnExpListView.collapseGroup(groupPosition);
    }

    /**
     * Toggles the mark of one row and shows the selection buttons. Edit and copy are hidden once
     * more than one row is marked because they work on a single row, and when the last mark is
     * removed the cancel button's click closes selection mode.
     */
    public void longClickAction(int txnPosition){
        longClicked = "Y";
        addReceiptButton.setVisibility(View.GONE);
        addPaymentButton.setVisibility(View.GONE);
        editTxnButton.setVisibility(View.VISIBLE);
        deleteTxnButton.setVisibility(View.VISIBLE);
        copyTxnButton.setVisibility(View.VISIBLE);
        saveTxnButton.setVisibility(View.GONE);
        cancelTxnButton.setVisibility(View.VISIBLE);

        HashMap<String, String> txn = expTxnList.get(txnPosition);
        String txnChecked = txn.get("checkBox");
        if (txnChecked.equals("OFF")) {
            cbCounter += 1;
            txnChecked = "ON";
        }
        else {
            cbCounter -= 1;
            txnChecked = "OFF";
        }
        txn.put("checkBox", txnChecked);
        expTxnList.set(txnPosition, txn);
        expAdapter.notifyDataSetChanged();
        if (cbCounter > 1) {
            editTxnButton.setVisibility(View.GONE);
            copyTxnButton.setVisibility(View.GONE);
        }
        else {
            editTxnButton.setVisibility(View.VISIBLE);
            copyTxnButton.setVisibility(View.VISIBLE);
        }
        if (cbCounter == 0) {
            longClicked = "";
            cancelTxnButton.performClick();
        }
        hideToolTips();
    }

    /**
     * Opens an empty editor for a new entry; the pressed button sets the type spinner to receipt
     * or payment, and saveTxn later inserts the row because saveTxnCaller is "addTxn".
     */
    public void addTxn(View view) {
        setTitle(getResources().getString(R.string.addTxn));
        String creditType = "";
        switch (view.getId()){
            case R.id.addReceiptButton:
                creditType = "addReceipt";
                break;
            case R.id.addPaymentButton:
                creditType = "addPayment";
                break;
            default:
                creditType = "";
                break;
        }
        saveTxnCaller = "addTxn";

        clTxnDates.setVisibility(View.GONE);
        clTxnTotals.setVisibility(View.GONE);
        clTxnList.setVisibility(View.GONE);
        clTxn.setVisibility(View.VISIBLE);
        addReceiptButton.setVisibility(View.GONE);
        addPaymentButton.setVisibility(View.GONE);
        editTxnButton.setVisibility(View.GONE);
        deleteTxnButton.setVisibility(View.GONE);
        copyTxnButton.setVisibility(View.GONE);
        saveTxnButton.setVisibility(View.VISIBLE);
        cancelTxnButton.setVisibility(View.VISIBLE);
        printReceiptButton.setVisibility(View.GONE);
        mailReceiptButton.setVisibility(View.GONE);
        fab.setImageResource(android.R.drawable.ic_menu_revert);

        // The date field is only filled when empty, so a date picked for the previous entry
        // carries over to the next new one.
        if (txnDateText.length()==0) {
            String dateToday = formatDate(currentDate);
            txnDateText.setText(dateToday);
            txnDate = currentDate;
        }
        if (creditType.equals("addReceipt")) {
            txnTypeSpinner.setSelection(0);
        }
        if (creditType.equals("addPayment")) {
            txnTypeSpinner.setSelection(1);
        }

        if (userMode.equals("E") || userMode.equals("I")) { txnTypeSpinner.setEnabled(false); }

        // The currency last saved in this book, stored under bookId + "lastTxnCurr", becomes the
        // default; the book's own currency is used when none is stored. In mode C the label is
        // disabled, so the currency cannot be changed there.
        String lastTxnCurr = defaultSettings.getString(bookId + "lastTxnCurr","");
        if (lastTxnCurr == null || lastTxnCurr.equals("")) {
            txnCurrencyLabel.setText(bookCurrCode);
        }
        else txnCurrencyLabel.setText(lastTxnCurr);

        if (userMode.equals("C")) txnCurrencyLabel.setEnabled(false);

        // Every text field except the payment method is cleared, so the last method entered stays
        // filled in.
        txnAmountText.setText("");
        txnHeadText.setText("");
        txnPartnerText.setText("");
        txnNarrationText.setText("");
        txnQtyText.setText("");
        txnUnitText.setText("");
        txnClassificationText.setText("");

        invalidateOptionsMenu();

        hideToolTips();

        txnAmountText.requestFocus();
    }

    /**
     * Fills the editor from one row and sets saveTxnCaller to "editTxn", so saveTxn replaces the
     * row at txnListPosition. The print and mail receipt buttons are shown only in this mode.
     */
    public void editTxn(View view) {
        setTitle(getResources().getString(R.string.editTxn));
        saveTxnCaller = "editTxn";

        clTxnDates.setVisibility(View.GONE);
        clTxnTotals.setVisibility(View.GONE);
        clTxnList.setVisibility(View.GONE);
        clTxn.setVisibility(View.VISIBLE);
        addReceiptButton.setVisibility(View.GONE);
        addPaymentButton.setVisibility(View.GONE);
        editTxnButton.setVisibility(View.GONE);
        deleteTxnButton.setVisibility(View.GONE);
        copyTxnButton.setVisibility(View.GONE);
        saveTxnButton.setVisibility(View.VISIBLE);
        cancelTxnButton.setVisibility(View.VISIBLE);
        printReceiptButton.setVisibility(View.VISIBLE);
        mailReceiptButton.setVisibility(View.VISIBLE);
        fab.setImageResource(android.R.drawable.ic_menu_revert);

        // The row at txnListPosition is read first; during a long-click selection the loop
        // replaces it with the first checked row and moves txnListPosition there, so saveTxn later
        // edits that same row.
        HashMap<String, String> txn = expTxnList.get(txnListPosition);
        //After a long click, edit the checked transaction
        if (longClicked != null && !longClicked.equals("")) {
            int txnSize = expTxnList.size();
            for (int i = 0; i < txnSize; i++) {
                txn = expTxnList.get(i);
                String checkValue = txn.get("checkBox");
                if (checkValue.equals("ON")) {
                    txnListPosition = i;
                    break;
                }
            }
        }

        String type = txn.get("type");
        String classification = txn.get("classification");
        String date = txn.get("date");
        String amount = txn.get("amount");
        String currencyCode = txn.get("currencyCode");
        String qty = txn.get("quantity");
        String unit = txn.get("unit");
        String head = txn.get("head");
        String narration = txn.get("narration");
        String method = txn.get("method");
        String partner = txn.get("partner");
        String minorUnit = txn.get("minorUnit");
        txnDate = date;

        String displayDate = formatDate(date);
        txnDateText.setText(displayDate);

        if (type.equals("R")) txnTypeSpinner.setSelection(0);
        if (type.equals("P")) txnTypeSpinner.setSelection(1);

        if (userMode.equals("E") || userMode.equals("I")) { txnTypeSpinner.setEnabled(false); }

        txnCurrencyLabel.setText(currencyCode);

        if (userMode.equals("C")) txnCurrencyLabel.setEnabled(false);

        // Payments are stored negative, so the editor shows the absolute value and saveTxn applies
        // the sign again from the spinner. For example "-25.5" with minor unit 2 shows as "25.50".
        Double amountValue = Double.parseDouble(amount.replace(",","."));
        Double amountPosValue = Math.abs(amountValue);
        String amountPos = Double.toString(amountPosValue);
        amount = formatAmount(amountPos,minorUnit);

        txnAmountText.setText(amount);
        txnHeadText.setText(head);
        txnNarrationText.setText(narration);
        txnQtyText.setText(qty);
        txnUnitText.setText(unit);
        txnMethodText.setText(method);
        txnPartnerText.setText(partner);
        txnClassificationText.setText(classification);

        invalidateOptionsMenu();
    }

    /**
     * Prefills the editor like editTxn but saves as a new row. The source row's mark is removed
     * and cbCounter lowered, so after the copy the list has no selection left from it.
     */
    public void copyTxn (View view) {
        setTitle(getResources().getString(R.string.addTxn));
        saveTxnCaller = "addTxn";

        clTxnDates.setVisibility(View.GONE);
        clTxnTotals.setVisibility(View.GONE);
        clTxnList.setVisibility(View.GONE);
        clTxn.setVisibility(View.VISIBLE);
        addReceiptButton.setVisibility(View.GONE);
        addPaymentButton.setVisibility(View.GONE);
        editTxnButton.setVisibility(View.GONE);
        deleteTxnButton.setVisibility(View.GONE);
        copyTxnButton.setVisibility(View.GONE);
        saveTxnButton.setVisibility(View.VISIBLE);
        cancelTxnButton.setVisibility(View.VISIBLE);
        printReceiptButton.setVisibility(View.GONE);
        mailReceiptButton.setVisibility(View.GONE);
        fab.setImageResource(android.R.drawable.ic_menu_revert);

        HashMap<String, String> txn = expTxnList.get(txnListPosition);
        //After a long click, copy the checked transaction
        if (longClicked != null && !longClicked.equals("")) {
            int txnSize = expTxnList.size();
            for (int i = 0; i < txnSize; i++) {
                txn = expTxnList.get(i);
                String checkValue = txn.get("checkBox");
                if (checkValue.equals("ON")) {
                    txnListPosition = i;
                    break;
                }
            }
        }

        String type = txn.get("type");
        String classification = txn.get("classification");
        String date = txn.get("date");
        String amount = txn.get("amount");
        String currencyCode = txn.get("currencyCode");
        String qty = txn.get("quantity");
        String unit = txn.get("unit");
        String head = txn.get("head");
        String narration = txn.get("narration");
        String method = txn.get("method");
        String partner = txn.get("partner");
        String minorUnit = txn.get("minorUnit");
        txnDate = date;

        String displayDate = formatDate(date);
        txnDateText.setText(displayDate);

        if (type.equals("R")) txnTypeSpinner.setSelection(0);
        if (type.equals("P")) txnTypeSpinner.setSelection(1);

        if (userMode.equals("E") || userMode.equals("I")) { txnTypeSpinner.setEnabled(false); }

        txnCurrencyLabel.setText(currencyCode);

        if (userMode.equals("C")) txnCurrencyLabel.setEnabled(false);

        Double amountValue = Double.parseDouble(amount.replace(",","."));
        Double amountPosValue = Math.abs(amountValue);
        String amountPos = Double.toString(amountPosValue);
        amount = formatAmount(amountPos,minorUnit);

        txnAmountText.setText(amount);
        txnHeadText.setText(head);
        txnNarrationText.setText(narration);
        txnQtyText.setText(qty);
        txnUnitText.setText(unit);
        txnMethodText.setText(method);
        txnPartnerText.setText(partner);
        txnClassificationText.setText(classification);

        //Change back highlighted row details
        txn.put("checkBox", "OFF");
        cbCounter -= 1;
        expTxnList.set(txnListPosition, txn);
        expAdapter.notifyDataSetChanged();
        longClicked = "";

        invalidateOptionsMenu();
    }

    public void deleteTxn(View view){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.deleteTxn));
        // The confirmation message includes the current cbCounter, the number of rows about to be
        // removed.
        String message = String.format(getResources().getString(R.string.deleteConfirmation),cbCounter);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setIcon(android.R.drawable.ic_delete);
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancelTxn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The database deletion takes no arguments; the loop below then removes the
                // checked rows from the shown list and reverses their amounts on screen.
                DB.deleteTxns();
                int txnSize = expTxnList.size();
                for (int i=0;i<txnSize;i++) {
                    HashMap<String, String> txn = expTxnList.get(i);
                    String checkValue = txn.get("checkBox");
                    String amount = txn.get("amount");
                    String groupCurrencyCode = txn.get("currencyCode");
                    String txnDate = txn.get("date");
                    String groupId = txn.get("groupId");
                    if (checkValue.equals("ON")) {
                        expTxnList.remove(i);
                        // After a removal the next row shifts into index i, so i is stepped back
                        // and the size reduced to visit it.
                        i -= 1;
                        txnSize = txnSize - 1;
                        cbCounter -= 1;
                        Double amtToDelete = 0d;
                        amount = amount.replace(",",".");
                        // The stored signed amount is negated, so deleting a payment of -40 adds
                        // 40 back to the balances and totals, and deleting a receipt of 40
                        // subtracts 40.
                        amtToDelete = amtToDelete - Double.parseDouble(amount);
                        if (userMode.equals("C")) {
                            // In mode C an entry dated before the start date counted in the
                            // opening balance and one dated up to the end date counted in the
                            // closing balance, so the reversal is applied to each balance that
                            // included it.
                            if (Integer.parseInt(txnDate) < Integer.parseInt(startDate)) {
                                updateStartBalance(amtToDelete);
                            }
                            if (Integer.parseInt(txnDate) <= Integer.parseInt(endDate)) {
                                updateEndBalance(amtToDelete);
                            }
                        }
                        updateTotalBalance(amtToDelete,groupCurrencyCode);
                        updateGroupArray(groupId,groupCurrencyCode,amtToDelete,-1);
                    }
                    // Stops as soon as every checked row has been handled, leaving the rest of the
                    // list unvisited.
                    if (cbCounter==0) { break; }
                }
                expAdapter.notifyDataSetChanged();


                clTxnDates.setVisibility(View.VISIBLE);
                clTxnTotals.setVisibility(View.VISIBLE);
                clTxnList.setVisibility(View.VISIBLE);
                clTxn.setVisibility(View.GONE);
                addReceiptButton.setVisibility(View.VISIBLE);
                addPaymentButton.setVisibility(View.VISIBLE);
                editTxnButton.setVisibility(View.GONE);
                deleteTxnButton.setVisibility(View.GONE);
                copyTxnButton.setVisibility(View.GONE);
                saveTxnButton.setVisibility(View.GONE);
                cancelTxnButton.setVisibility(View.GONE);
                printReceiptButton.setVisibility(View.GONE);
                mailReceiptButton.setVisibility(View.GONE);

                if (userMode.equals("E")) { addReceiptButton.setVisibility(View.GONE); }
                if (userMode.equals("I")) { addPaymentButton.setVisibility(View.GONE); }

                longClicked = "";
                invalidateOptionsMenu();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Validates the editor, builds a row map, writes it through DBOps and then patches the shown
     * list, group sums, totals and balances without reloading. Checks run in order: amount
     * present, decimals within the currency's minor unit, head present, quantity numeric. The
     * first failure shows a message and returns before anything is written.
     */
    public void saveTxn(View view) {
        if (saveTxnCaller == null || saveTxnCaller.equals("")) {
            saveTxnCaller = "addTxn";
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        if (txnAmountText.length() == 0) {
            Snackbar.make(clTxn, getResources().getString(R.string.amountNotBlank), Snackbar.LENGTH_SHORT)
                    .setAction(null,null).show();
            return;
        }

        String groupCurrencyCode = txnCurrencyLabel.getText().toString();
        // The minor unit is taken from the parallel currency lists at the index of the chosen
        // code.
        int currPosition = currCodeList.indexOf(groupCurrencyCode);
        String groupMinorUnit = currMinorUnitList.get(currPosition);

        String amount = txnAmountText.getText().toString();
        if (txnAmountText.length() > 0) {
            String amountS;
            // The amount is split at a dot or comma and the fractional part is checked against the
            // minor unit. For example "12.345" with minor unit 2 has three decimals and is
            // refused, while "12.3" passes.
            String[] parts = amount.split("[.,]");
            if (parts.length > 1) {
                amountS = parts[1];
                if (amountS.length() > Integer.parseInt(groupMinorUnit)) {
                    Snackbar.make(clTxn, getResources().getString(R.string.amountIncorrecDecimals), Snackbar.LENGTH_SHORT)
                            .setAction(null, null).show();
                    return;
                }
            }
        }

        if (txnHeadText.length()==0) {
            Snackbar.make(clTxn, getResources().getString(R.string.headNotBlank), Snackbar.LENGTH_SHORT)
                    .setAction(null,null).show();
            return;
        }

        String qty = txnQtyText.getText().toString();
        String txnQty = qty;
        // An empty quantity is allowed; a non-empty one must parse as a float.
        if (qty != null && !qty.equals("")) {
            try {
                Float.parseFloat(qty);
            } catch (NumberFormatException e) {
                Snackbar.make(clTxn, getResources().getString(R.string.qtyNotNumeric), Snackbar.LENGTH_SHORT)
                        .setAction(null, null).show();
                return;
            }
        }

        // The current time is formatted as HHmmss with each part padded to two digits, so 9:05:07
        // becomes "090507".
        String hourNow = Integer.toString(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        hourNow = (hourNow.length() == 1 ? "0" + hourNow : hourNow);
        String minuteNow = Integer.toString(Calendar.getInstance().get(Calendar.MINUTE));
        minuteNow = (minuteNow.length() == 1 ? "0" + minuteNow : minuteNow);
        String secondNow = Integer.toString(Calendar.getInstance().get(Calendar.SECOND));
        secondNow = (secondNow.length() == 1 ? "0" + secondNow : secondNow);
        String timeNow = hourNow + minuteNow + secondNow;
        String txnId = "";

        String txnHead = txnHeadText.getText().toString();
        String txnNarration = txnNarrationText.getText().toString();
        String txnUnit = txnUnitText.getText().toString();
        String txnMethod = txnMethodText.getText().toString();
        String txnPartner = txnPartnerText.getText().toString();
        String txnClassification = txnClassificationText.getText().toString();

        if (txnNarration==null) { txnNarration = ""; }
        if (txnQty==null) { txnQty = ""; }
        if (txnUnit==null) { txnUnit = ""; }
        if (txnMethod==null) { txnMethod = ""; }
        if (txnPartner==null) { txnPartner = ""; }
        if (txnClassification==null) { txnClassification = ""; }
        // A quantity without a unit is stored with the unit "units".
        if (!txnQty.equals("") && txnUnit.equals("")) { txnUnit = "units"; }

        // The id joins currentDate, the range's end date, with the six-digit time, so two saves
        // within the same second get the same id.
        txnId = currentDate + timeNow;
        String txnType = "R";
        // An empty classification defaults to "I" for a receipt and "E" for a payment;
        // printMailReceipt treats these two values, like an empty one, as meaning the receipt
        // number is the txnId.
        if (txnTypeSpinner.getSelectedItemPosition()==0 && txnClassification.equals("")) {
            txnClassification = "I";
        }
        if (txnTypeSpinner.getSelectedItemPosition()==1) {
            txnType = "P";
            if (txnClassification.equals("")) {
                txnClassification = "E";
            }
        }

        // The period is the yyyyMM prefix of the entry date, used as the groupId when grouping by
        // month.
        String period = txnDate.substring(0,6);

        // The typed amount is made positive and then negated for payments, so the stored amount's
        // sign always follows the type.
        Double amountValue = Math.abs(Double.parseDouble(amount.replace(",",".")));
        if (txnType.equals("P")) amountValue = - amountValue;
        String amountString = Double.toString(amountValue);
        amount = formatAmount(amountString,groupMinorUnit);

        //To update txnExpGroup[]

        String groupId = null;
        // The new row's groupId must follow the same rule as the grouping in effect, or
        // updateGroupArray would put it under a wrong or new header; an unknown groupBy value
        // falls back to the account head.
        switch (groupBy) {
            case "book":
                groupId = bookId;
                break;
            case "date":
                groupId = txnDate;
                break;
            case "month":
                groupId = period;
                break;
            case "type":
                groupId = txnType;
                break;
            case "classification":
                groupId = txnClassification;
                break;
            case "account head":
                groupId = txnHead;
                break;
            case "payment method":
                groupId = txnMethod;
                break;
            case "partner":
                groupId = txnPartner;
                break;
            case "currency":
                groupId = groupCurrencyCode;
                break;
            default:
                groupId = txnHead;
                break;
        }

        HashMap<String, String> txn = new HashMap<>();
        txn.put("bookId", bookId);
        txn.put("txnId", txnId);
        txn.put("type", txnType);
        txn.put("classification", txnClassification);
        txn.put("date", txnDate);
        txn.put("period", period);
        txn.put("amount", amount);
        txn.put("currencyCode", groupCurrencyCode);
        txn.put("quantity", txnQty);
        txn.put("unit", txnUnit);
        txn.put("head", txnHead);
        txn.put("narration", txnNarration);
        txn.put("method", txnMethod);
        txn.put("partner", txnPartner);
        txn.put("minorUnit", groupMinorUnit);
        txn.put("checkBox", "OFF");
        txn.put("groupId", groupId);

        // The row is written to the database before the lists change. The group and totals are
        // then adjusted by the same signed amount, but only a row dated within the shown range is
        // listed, grouped and counted in the period total.
        boolean inRange = Integer.parseInt(txnDate) >= Integer.parseInt(startDate) && Integer.parseInt(txnDate) <= Integer.parseInt(endDate);
        // A new row updates the opening balance when dated before the start date and the closing
        // balance when dated up to the end date, both in mode C; the period total changes only for
        // a row inside the range.
        if (saveTxnCaller.equals("addTxn")) {
            DB.addTxn(txn);
            if (inRange) expTxnList.add(txn);

            if (inRange) updateGroupArray(groupId, groupCurrencyCode, amountValue, 1);
            expAdapter.notifyDataSetChanged();

            if (userMode.equals("C")) {
                if (Integer.parseInt(txnDate) < Integer.parseInt(startDate)) {
                    updateStartBalance(amountValue);
                }
                if (Integer.parseInt(txnDate) <= Integer.parseInt(endDate)) {
                    updateEndBalance(amountValue);
                }
            }
            if (inRange) updateTotalBalance(amountValue, groupCurrencyCode);
        }

        if (saveTxnCaller.equals("editTxn")) {
            // The old row is read before the list changes, so its group, amount, date and currency
            // can be reversed afterwards.
            HashMap<String, String> txnOld = expTxnList.get(txnListPosition);

            DB.editTxn(txnOld,txn);
            if (inRange) expTxnList.set(txnListPosition,txn); else expTxnList.remove(txnListPosition);

            // The new values are added to their group with count +1 and the old amount is removed
            // from the old group with count -1, so an edit that keeps the group leaves its count
            // the same and only shifts its sum.
            if (inRange) updateGroupArray(groupId, groupCurrencyCode, amountValue, 1);
            String groupIdOld = txnOld.get("groupId");
            String groupCurrCodeOld = txnOld.get("currencyCode");
            String groupAmountOld = txnOld.get("amount");
            groupAmountOld = groupAmountOld.replace(",",".");
            Double groupAmountOldValue = Double.parseDouble(groupAmountOld);
            Double groupAmountOldNeg = 0 - groupAmountOldValue;
            updateGroupArray(groupIdOld, groupCurrCodeOld, groupAmountOldNeg, -1);
            expAdapter.notifyDataSetChanged();

            String originalDate = txnOld.get("date");
            String updatedDate = txn.get("date");
            String originalAmount = txnOld.get("amount");
            String updatedAmount = txn.get("amount");
            String originalCurrency = txnOld.get("currencyCode");
            String updatedCurrency = txn.get("currencyCode");

            originalAmount = originalAmount.replace(",",".");
            updatedAmount = updatedAmount.replace(",",".");
            // Balances and totals change only if amount, date or currency changed. The old amount
            // is reversed first and the new one applied, for example an in-range edit from 100 to
            // 150 moves the total by -100 then +150, a net +50.
            if (!(originalAmount.equals(updatedAmount)) || !(originalDate.equals(updatedDate)) || !(originalCurrency.equals(updatedCurrency))){
                //Reverse the original amount, then apply the updated amount
                Double originalAmountValue = 0d - Double.parseDouble(originalAmount);
                if (userMode.equals("C")) {
                    if (Integer.parseInt(originalDate) < Integer.parseInt(startDate)) {
                        updateStartBalance(originalAmountValue);
                    }
                    if (Integer.parseInt(originalDate) <= Integer.parseInt(endDate)) {
                        updateEndBalance(originalAmountValue);
                    }
                }
                // The old amount is taken out of the total without a range check, while the new
                // amount is added back only when the new date is in range.
                updateTotalBalance(originalAmountValue, originalCurrency);

                Double updatedAmountValue = 0d + Double.parseDouble(updatedAmount);
                if (userMode.equals("C")) {
                    if (Integer.parseInt(updatedDate) < Integer.parseInt(startDate)) {
                        updateStartBalance(updatedAmountValue);
                    }
                    if (Integer.parseInt(updatedDate) <= Integer.parseInt(endDate)) {
                        updateEndBalance(updatedAmountValue);
                    }
                }
                if (inRange) updateTotalBalance(updatedAmountValue, updatedCurrency);
            }
        }

        // A head not yet known is appended to the suggestions, rebound on a new adapter and stored
        // through DBOps; methods and partners below follow the same path and skip empty values.
        if (headsList!=null && !headsList.contains(txnHead)){
            headsList.add(txnHead);
            headsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, headsList);
            txnHeadText.setAdapter(headsAdapter);
            DB.addHead(txnHead);
        }

        if (methodsList!=null && !(txnMethod.equals("")) && !methodsList.contains(txnMethod)){
            methodsList.add(txnMethod);
            methodsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, methodsList);
            txnMethodText.setAdapter(methodsAdapter);
            DB.addMethod(txnMethod);
        }

        if (partnersList!=null && !(txnPartner.equals("")) && !partnersList.contains(txnPartner)){
            partnersList.add(txnPartner);
            partnersAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, partnersList);
            txnPartnerText.setAdapter(partnersAdapter);
            DB.addPartner(txnPartner);
        }

        // New classifications are added to the suggestions for this screen only; no database call
        // is made for them.
        if (classificationList!=null && !(txnClassification.equals("")) && !classificationList.contains(txnClassification)){
            classificationList.add(txnClassification);
            classificationAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, classificationList);
            txnClassificationText.setAdapter(classificationAdapter);
        }

        // Remembers the currency of this save as the default for the next new entry in the same
        // book.
        defaultSettings.edit().putString(bookId + "lastTxnCurr", groupCurrencyCode).apply();

        // Saving ends any selection and returns to the list layout; the add buttons again follow
        // the mode rules.
        cbCounter = 0;
        longClicked = "";
        clTxnDates.setVisibility(View.VISIBLE);
        clTxnTotals.setVisibility(View.VISIBLE);
        clTxnList.setVisibility(View.VISIBLE);
        clTxn.setVisibility(View.GONE);
        addReceiptButton.setVisibility(View.VISIBLE);
        addPaymentButton.setVisibility(View.VISIBLE);
        editTxnButton.setVisibility(View.GONE);
        deleteTxnButton.setVisibility(View.GONE);
        copyTxnButton.setVisibility(View.GONE);
        saveTxnButton.setVisibility(View.GONE);
        cancelTxnButton.setVisibility(View.GONE);
        printReceiptButton.setVisibility(View.GONE);
        mailReceiptButton.setVisibility(View.GONE);

        if (userMode.equals("E")) { addReceiptButton.setVisibility(View.GONE); }
        if (userMode.equals("I")) { addPaymentButton.setVisibility(View.GONE); }
        if (currentUserView.equals("summary")) fab.setImageResource(R.drawable.baseline_edit_24);
        else fab.setImageResource(R.drawable.round_grading_24);
        setTitle(getResources().getString(R.string.transactions) + ": " + bookTitle);
        mainTitle.setText(getResources().getString(R.string.transactions) + ": " + bookTitle);

        invalidateOptionsMenu();
        showToolTips();

        // After an add, the group and child positions recorded by updateGroupArray are turned into
        // a flat list position, and the list scrolls there when that position is visible in the
        // current expansion.
        if (saveTxnCaller.equals("addTxn")) {
            int flatPosition;
            long gcPos = ExpandableListView.getPackedPositionForChild(savedGroupPos, savedChildInGroupPos);
            flatPosition = txnExpListView.getFlatListPosition(gcPos);
            if (flatPosition != -1)
                txnExpListView.smoothScrollToPosition(flatPosition);
        }

    }

    /**
     * Returns to the list without saving. When rows are marked, each ON mark is switched OFF and
     * the loop stops once cbCounter reaches zero.
     */
    public void cancelTxn(View view){
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        clTxnDates.setVisibility(View.VISIBLE);
        clTxnTotals.setVisibility(View.VISIBLE);
        clTxnList.setVisibility(View.VISIBLE);
        clTxn.setVisibility(View.GONE);
        addReceiptButton.setVisibility(View.VISIBLE);
        addPaymentButton.setVisibility(View.VISIBLE);
        editTxnButton.setVisibility(View.GONE);
        deleteTxnButton.setVisibility(View.GONE);
        copyTxnButton.setVisibility(View.GONE);
        saveTxnButton.setVisibility(View.GONE);
        cancelTxnButton.setVisibility(View.GONE);
        printReceiptButton.setVisibility(View.GONE);
        mailReceiptButton.setVisibility(View.GONE);

        if (userMode.equals("E")) { addReceiptButton.setVisibility(View.GONE); }
        if (userMode.equals("I")) { addPaymentButton.setVisibility(View.GONE); }

        if (currentUserView.equals("summary")) fab.setImageResource(R.drawable.baseline_edit_24);
        else fab.setImageResource(R.drawable.round_grading_24);

        if (cbCounter>0) {
            HashMap<String, String> txn = new HashMap<>();
            int txnSize = expTxnList.size();
            for (int i = 0; i < txnSize; i++) {
                txn = expTxnList.get(i);
                String checkValue = txn.get("checkBox");
                if (checkValue.equals("ON")) {
                    cbCounter -= 1;
                    checkValue = "OFF";
                }
                txn.put("checkBox", checkValue);
                if (cbCounter == 0) {
                    break;
                }
            }
            //Refresh list
            expAdapter.notifyDataSetChanged();
        }

        longClicked = "";

        setTitle(getResources().getString(R.string.transactions) + ": " + bookTitle);
        mainTitle.setText(getResources().getString(R.string.transactions) + ": " + bookTitle);

        invalidateOptionsMenu();
    }

    /**
     * Reads the shown opening balance, adds the signed amount and writes it back formatted to the
     * book's minor unit. It depends on the text holding formatAmount output; a comma decimal mark
     * is converted before parsing.
     */
    public void updateStartBalance(Double amtToUpdate) {
        String startBookBalString = startBalance.getText().toString();
        startBookBalString = startBookBalString.replace(",",".");
        Double startBookBalValue = Double.parseDouble(startBookBalString);
        startBookBalValue += amtToUpdate;
        String updatedBalance = Double.toString(startBookBalValue);
        updatedBalance = formatAmount(updatedBalance,bookMinorUnit);
        startBalance.setText(updatedBalance);
    }

    /**
     * Same steps as updateStartBalance, applied to the shown closing balance.
     */
    public void updateEndBalance(Double amtToUpdate){
        String endBookBalString = endBalance.getText().toString();
        endBookBalString = endBookBalString.replace(",",".");
        Double endBookBalValue = Double.parseDouble(endBookBalString);
        endBookBalValue += amtToUpdate;
        String updatedBalance = Double.toString(endBookBalValue);
        updatedBalance = formatAmount(updatedBalance,bookMinorUnit);
        endBalance.setText(updatedBalance);

    }

    /**
     * Adds a signed amount to one currency's total and rebuilds the total line from every currency
     * in txnTotalMap, e.g. "50.00 USD, 12.00 EUR". Each code must be present in currCodeList so
     * its minor unit can be found.
     */
    public void updateTotalBalance(Double amtToUpdate, String currCode){
        String txnTotalString = txnTotalMap.get(currCode);
        Double txnTotalValue = (txnTotalString == null || txnTotalString.equals("")? 0d : Double.parseDouble(txnTotalString.replace(",",".")));
        txnTotalValue = txnTotalValue + amtToUpdate;
        String updateTotalString = Double.toString(txnTotalValue);
        int position = currCodeList.indexOf(currCode);
        String unit = currMinorUnitList.get(position);
        updateTotalString = formatAmount(updateTotalString,unit);
        txnTotalMap.put(currCode,updateTotalString);

        totalBalString = "";
        ArrayList<String> keys = new ArrayList<>(txnTotalMap.keySet());
        int keySize = keys.size();
        for (int i=0;i<keySize;i++) {
            String mapCurrCode = keys.get(i);
            String mapTotalString = txnTotalMap.get(mapCurrCode);
            int mapPosition = currCodeList.indexOf(mapCurrCode);
            String mapUnit = currMinorUnitList.get(mapPosition);
            mapTotalString = formatAmount(mapTotalString,mapUnit);
            if (i==0) {totalBalString = mapTotalString + " " + mapCurrCode;}
            else { totalBalString = totalBalString + ", " + mapTotalString + " " + mapCurrCode; }
        }
        // In mode E all minus signs are removed from the displayed text, so totals show as
        // positive numbers there.
        if (userMode.equals("E")) { totalBalString = totalBalString.replace("-", ""); }
        totalBalance.setText(totalBalString);
        // With three or more currencies the joined text is replaced by a message and hidden, and
        // the clickable view is shown instead; totalAlert lists the individual totals.
        if (keySize > 2) {
            totalBalance.setText(getResources().getString(R.string.multipleBals));
            totalBalance.setVisibility(View.GONE);
            totalClick.setVisibility(View.VISIBLE);
        } else {
            totalBalance.setVisibility(View.VISIBLE);
            totalClick.setVisibility(View.GONE);
        }
    }

    /**
     * Adds an amount and a row count to the group matching groupId and currency, or creates that
     * group. A new group starts with count 1, and count -1 on an existing group lowers it. A group
     * whose count ends at 0 is removed, and any other touched group is expanded. The position it
     * touched is kept in savedGroupPos and savedChildInGroupPos for saveTxn's scroll.
     */
    public void updateGroupArray(String groupId, String currencyCode, Double amount, int count){
        int grpSize = expTxnGroup.size();
        Boolean grpFound = Boolean.FALSE;
        int children = 0;

        for (int i=0; i<grpSize; i++) {
            HashMap<String, String> group = expTxnGroup.get(i);
            String groupIdToCheck = group.get("groupId");
            String currToCheck = group.get("groupCurrencyCode");
            if (groupIdToCheck.equals(groupId) && currencyCode.equals(currToCheck)) {
                grpFound = Boolean.TRUE;
                String groupAmt = group.get("groupAmount");
                String groupUnit = group.get("groupMinorUnit");
                Double groupAmtValue = (groupAmt==null || groupAmt.equals("")? 0d : Double.parseDouble(groupAmt.replace(",",".")));
                groupAmtValue += amount;
                groupAmt = Double.toString(groupAmtValue);
                groupAmt = formatAmount(groupAmt,groupUnit);
                group.put("groupAmount", groupAmt);
                children = Integer.parseInt(group.get("groupCount"));
                // For example a group with count "3" and count -1 becomes "2"; one with "1"
                // becomes "0" and is removed at the end of this method.
                children += count;
                group.put("groupCount", Integer.toString(children));
                savedGroupPos = i;
                // After an increase, the last child index is taken as the added row's position,
                // matching an add that appended the row to expTxnList.
                savedChildInGroupPos = children - 1;
                break;
            }
        }
        if (!(grpFound)) {
            int currPosition = currCodeList.indexOf(currencyCode);
            String groupMinorUnit = currMinorUnitList.get(currPosition);
            String groupAmount = Double.toString(amount);
            groupAmount = formatAmount(groupAmount,groupMinorUnit);

            HashMap<String, String> group = new HashMap<>();
            group.put("groupId", groupId);
            group.put("groupCount", "1");
            group.put("groupAmount", groupAmount);
            group.put("groupCurrencyCode", currencyCode);
            group.put("groupMinorUnit", groupMinorUnit);

            expTxnGroup.add(group);

            // A new group is appended and then the whole header list is reordered by the text key
            // groupId|currency. For example keys Food|USD and Rent|USD plus a new Fuel|USD sort to
            // Food, Fuel, Rent, and the new group lands at index 1.
            String groupKey = groupId + "|" + currencyCode;
            int groupSize = expTxnGroup.size();

            //Sort group list to insert record in correct position
            ArrayList<String> groupList = new ArrayList<String>();
            for (int i=0; i<groupSize; i++) {
                group = expTxnGroup.get(i);
                String currTextId = group.get("groupId") + "|" + group.get("groupCurrencyCode");
                groupList.add(currTextId);
            }
            Collections.sort(groupList);

            // A copy of the current order is walked and each group is written to the index of its
            // key in the sorted key list, so the shared expTxnGroup list is reordered in place.
            ArrayList<HashMap<String, String>> sortedArray = new ArrayList<HashMap<String,String>>(expTxnGroup);
            for (int i=0; i<groupSize; i++) {
                group = sortedArray.get(i);
                String currTextId = group.get("groupId") + "|" + group.get("groupCurrencyCode");
                int groupPosition = groupList.indexOf(currTextId);

                expTxnGroup.set(groupPosition, group);
                if (currTextId.equals(groupKey)) {
                    savedGroupPos = groupPosition;
                    savedChildInGroupPos = 0;
                    children = 1;
                }
            }
        }

        // children is above zero for an expanded or new group; zero means the group just lost its
        // last row and is removed.
        if (children > 0){
            expandGroup(savedGroupPos);
        }
        else {
            expTxnGroup.remove(savedGroupPos);
        }
    }

    /**
     * Shows a message with a single button that only closes the dialog.
     */
    public void errorAlert(String message){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.error));
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setIcon(android.R.drawable.stat_notify_error);
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Lists every currency total from txnTotalMap, formatted to each currency's minor unit and
     * without minus signs in mode E. It takes a View, so it can be bound as a click handler.
     */
    public void totalAlert(View view){
        ArrayList<String> keys = new ArrayList<>(txnTotalMap.keySet());
        int keySize = keys.size();
        String txnTotalList[] = new String[keys.size()];
        for (int i=0;i<keySize;i++) {
            String mapCurrCode = keys.get(i);
            String mapTotalString = txnTotalMap.get(mapCurrCode);
            int mapPosition = currCodeList.indexOf(mapCurrCode);
            String mapUnit = currMinorUnitList.get(mapPosition);
            mapTotalString = formatAmount(mapTotalString,mapUnit);
            if (userMode.equals("E")) { mapTotalString = mapTotalString.replace("-", ""); }
            txnTotalList[i] =  mapTotalString + " " + mapCurrCode;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.showTotal));
        alertDialogBuilder.setItems(txnTotalList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialogBuilder.show();
    }

    //Menu handling
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_transactions, menu);

        return true;
    }

    /**
     * Export, print, sort and group items are shown only while the list is visible, and grouping
     * only in the summary view. Any active selection hides them all. The receipt items appear
     * while editing an existing entry or when exactly one row is marked on the list.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem printBook = menu.findItem(R.id.printBook);
        MenuItem exportFile = menu.findItem(R.id.exportFile);
        MenuItem exportMail = menu.findItem(R.id.exportMail);
        MenuItem sortList= menu.findItem(R.id.sortList);
        MenuItem groupList = menu.findItem(R.id.groupList);
        MenuItem printReceipt = menu.findItem(R.id.printReceiptMenu);
        MenuItem mailReceipt = menu.findItem(R.id.mailReceiptMenu);

        if (clTxnList.getVisibility()==View.VISIBLE) {
            exportFile.setVisible(true);
            exportMail.setVisible(true);
            printBook.setVisible(true);
        }
        else {
            exportFile.setVisible(false);
            exportMail.setVisible(false);
            printBook.setVisible(false);
        }

        if (clTxnList.getVisibility()==View.VISIBLE) {
            sortList.setVisible(true);
            if (currentUserView.equals("summary")) { groupList.setVisible(true);}
            else { groupList.setVisible(false);}
        }
        else {
            sortList.setVisible(false);
            groupList.setVisible(false);
        }

        if (cbCounter != 0) {
            exportFile.setVisible(false);
            exportMail.setVisible(false);
            sortList.setVisible(false);
            groupList.setVisible(false);
            printBook.setVisible(false);
        }

        // && binds tighter than ||, so this reads as (editor open and editing) or (editor hidden
        // and exactly one row marked).
        if (clTxn.getVisibility() == View.VISIBLE && saveTxnCaller.equals("editTxn") || clTxn.getVisibility()==View.GONE && cbCounter==1) {
            printReceipt.setVisible(true);
            mailReceipt.setVisible(true);
        }
        else {
            printReceipt.setVisible(false);
            mailReceipt.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        String title;
        switch (item.getItemId()) {

            case R.id.printBook:
                printBook();
                return true;

            case R.id.exportFile:
                exportFile();
                return true;

            case R.id.exportMail:
                exportMail();
                return true;

            case R.id.printReceiptMenu:
                printMailReceipt(printReceiptButton);
                return true;

            case R.id.mailReceiptMenu:
                printMailReceipt(mailReceiptButton);
                return true;

            case R.id.sortList:

                // The first sort option's label names the book type of the current mode.
                bookTypeText = getResources().getString(R.string.cb);
                switch (userMode) {
                    case "C":
                        bookTypeText = getResources().getString(R.string.cb);
                        break;
                    case "E":
                        bookTypeText = getResources().getString(R.string.et);
                        break;
                    case "I":
                        bookTypeText = getResources().getString(R.string.it);
                        break;
                    default:
                        break;
                }
                title = String.format(getResources().getString(R.string.sortBook),bookTypeText);
                //Sort data
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(getResources().getString(R.string.sortMessage));
                alertDialogBuilder.setIcon(android.R.drawable.ic_menu_sort_alphabetically);
                String[] sortOptions = {title,getResources().getString(R.string.sortDate),getResources().getString(R.string.sortType),getResources().getString(R.string.sortAmount),getResources().getString(R.string.sortHead), getResources().getString(R.string.sortMethod), getResources().getString(R.string.sortPartner), getResources().getString(R.string.sortClassification), getResources().getString(R.string.sortEntry)};
                alertDialogBuilder.setItems(sortOptions, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog index maps to the sort key passed to sortList, which stores
                        // it in the sortBy preference; the order here must match the order of
                        // sortOptions above.
                        switch(which) {
                            case 0:
                                sortList("book");
                                break;

                            case 1:
                                sortList("date");
                                break;

                            case 2:
                                sortList("type");
                                break;

                            case 3:
                                sortList("amount");
                                break;

                            case 4:
                                sortList("account head");
                                break;

                            case 5:
                                sortList("payment method");
                                break;

                            case 6:
                                sortList("partner");
                                break;

                            case 7:
                                sortList("classification");
                                break;

                            case 8:
                                sortList("entry");
                                break;

                            default:
                                break;

                        }}
                });

                alertDialogBuilder.setNeutralButton(getResources().getString(R.string.cancelBook), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialogBuilder.show();

                return true;

            case R.id.groupList:

                bookTypeText = getResources().getString(R.string.cb);
                switch (userMode) {
                    case "C":
                        bookTypeText = getResources().getString(R.string.cb);
                        break;
                    case "E":
                        bookTypeText = getResources().getString(R.string.et);
                        break;
                    case "I":
                        bookTypeText = getResources().getString(R.string.it);
                        break;
                    default:
                        break;
                }
                title = String.format(getResources().getString(R.string.groupBook),bookTypeText);
                //Group data
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.groupMessage));
                builder.setIcon(android.R.drawable.ic_menu_sort_by_size);
                String[] groupOptions = {title, getResources().getString(R.string.groupDate), getResources().getString(R.string.groupMonth),getResources().getString(R.string.groupType),getResources().getString(R.string.groupHead), getResources().getString(R.string.groupCurrency), getResources().getString(R.string.groupMethod), getResources().getString(R.string.groupPartner), getResources().getString(R.string.groupClassification)};
                builder.setItems(groupOptions, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog index sets the static groupBy and regroups. The order follows
                        // groupOptions, where index 5 is currency, so it differs from the order of
                        // the sort keys.
                        switch(which) {
                            case 0:
                                groupBy = "book";
                                break;

                            case 1:
                                groupBy = "date";
                                break;

                            case 2:
                                groupBy = "month";
                                break;

                            case 3:
                                groupBy = "type";
                                break;

                            case 4:
                                groupBy = "account head";
                                break;

                            case 5:
                                groupBy = "currency";
                                break;

                            case 6:
                                groupBy = "payment method";
                                break;

                            case 7:
                                groupBy = "partner";
                                break;

                            case 8:
                                groupBy = "classification";
                                break;

                            default:
                                break;

                        }
                        groupList(groupBy);
                    }});

                builder.setNeutralButton(getResources().getString(R.string.cancelBook), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();

                return true;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Writes the current export HTML to a cache file and opens it in a viewer through a content
     * URI. The name is bookId-currency-view-start-end.html, or mode-view-start-end.html for the
     * XXXT and XXXS ids, where view is "summary" when all groups are collapsed and "txns"
     * otherwise.
     */
    public void printBook() {
        bookTypeText = getResources().getString(R.string.cb);
        switch (userMode) {
            case "C":
                bookTypeText = getResources().getString(R.string.cb);
                break;
            case "E":
                bookTypeText = getResources().getString(R.string.et);
                break;
            case "I":
                bookTypeText = getResources().getString(R.string.it);
                break;
            default:
                break;
        }

        String viewType = "";
        if (allGroupsCollapsed) { viewType = "summary"; } else { viewType = "txns"; }
        String exportFileName = bookId + "-" + bookCurrCode + "-" + viewType + "-" + startDate + "-" + endDate + ".html";
        if (bookId.equals("XXXT") || bookId.equals("XXXS")) {
            exportFileName = userMode + "-" + viewType + "-" + startDate + "-" + endDate + ".html";
        }
        // The HTML is rebuilt from the lists and views as shown right now, so it reflects the
        // current grouping, expansion and dates.
        formExportString();

        try {
            File txCacheFolder = new File(getCacheDir() + File.separator + "htmlfiles");
            txCacheFolder.mkdirs();
            File exportFile = new File(txCacheFolder, exportFileName);
            FileOutputStream fileOutputStream = new FileOutputStream(exportFile);
            fileOutputStream.write((exportString).getBytes());
            fileOutputStream.close();

            File txCacheDir = new File(getCacheDir(), "htmlfiles");
            // FileProvider only issues URIs for the authority and paths declared for the app, so
            // this authority string and the htmlfiles cache folder must match that declaration.
            Uri exportFileUri = FileProvider.getUriForFile(this, "com.norlarix.cashbook.fileprovider", new File(txCacheDir, exportFileName));

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(exportFileUri, "text/html");
            startActivity(intent);
        }catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(clTxnList, e.getMessage(), Snackbar.LENGTH_LONG).setAction(null,null).show();
        }
    }

    /**
     * Builds the export HTML now and asks the user where to save it; onActivityResult writes the
     * kept exportString to the chosen document once the picker returns.
     */
    public void exportFile() {
        bookTypeText = getResources().getString(R.string.cb);
        switch (userMode) {
            case "C":
                bookTypeText = getResources().getString(R.string.cb);
                break;
            case "E":
                bookTypeText = getResources().getString(R.string.et);
                break;
            case "I":
                bookTypeText = getResources().getString(R.string.it);
                break;
            default:
                break;
        }

        String viewType = "";
        if (allGroupsCollapsed) { viewType = "summary"; } else { viewType = "txns"; }
        String exportFileName = bookId + "-" + bookCurrCode + "-" + viewType + "-" + startDate + "-" + endDate + ".html";
        if (bookId.equals("XXXT") || bookId.equals("XXXS")) {
            exportFileName = userMode + "-" + viewType + "-" + startDate + "-" + endDate + ".html";
        }

        formExportString();
        //Navigate to file location and create file
        fileIntentCode = 1;
        Intent exportIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        exportIntent.addCategory(Intent.CATEGORY_OPENABLE);
        exportIntent.setType("text/html");
        exportIntent.putExtra(Intent.EXTRA_TITLE, exportFileName);
        startActivityForResult(exportIntent, fileIntentCode);
    }

    /**
     * Writes the export HTML into files/textfiles and starts a share chooser with the file
     * attached, the subject naming book type, title, view and shown dates, and the body set to the
     * heading and date range built by formExportString.
     */
    public void exportMail() {
        bookTypeText = getResources().getString(R.string.cb);
        switch (userMode) {
            case "C":
                bookTypeText = getResources().getString(R.string.cb);
                break;
            case "E":
                bookTypeText = getResources().getString(R.string.et);
                break;
            case "I":
                bookTypeText = getResources().getString(R.string.it);
                break;
            default:
                break;
        }

        String viewType = "";
        if (allGroupsCollapsed) { viewType = "summary"; } else { viewType = "txns"; }
        String mailTitle = bookTypeText + " - " + bookTitle + " - " + viewType + " - " + startDateText.getText().toString() + " " + getResources().getString(R.string.to) + " " + endDateText.getText().toString();
        String exportFileName = bookId + "-" + bookCurrCode + "-" + viewType + "-" + startDate + "-" + endDate + ".html";
        if (bookId.equals("XXXT") || bookId.equals("XXXS")) {
            exportFileName = userMode + "-" + viewType + "-" + startDate + "-" + endDate + ".html";
        }

        formExportString();

        // The folder is created if missing and the file is overwritten on each export with the
        // same name.
        File txFileFolder = new File(getFilesDir() + File.separator + "textfiles");
        txFileFolder.mkdirs();
        File exportFile = new File(txFileFolder, exportFileName);
        try{
            FileOutputStream fileOutputStream = new FileOutputStream(exportFile);
            fileOutputStream.write((exportString).getBytes());
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            errorAlert(getResources().getString(R.string.mailExportFailure));
        }

        File txFileMailDir = new File(getFilesDir(), "textfiles");
        Uri exportFileUri = FileProvider.getUriForFile(this, "com.norlarix.cashbook.fileprovider", new File(txFileMailDir, exportFileName));

        //Trigger mail send
        Intent exportMailIntent = new Intent();
        exportMailIntent.setAction(Intent.ACTION_SEND);
        exportMailIntent.putExtra(Intent.EXTRA_TEXT, mailBody);
        exportMailIntent.putExtra(Intent.EXTRA_SUBJECT, mailTitle);
        exportMailIntent.putExtra(Intent.EXTRA_STREAM,exportFileUri);
        exportMailIntent.setType("text/html");
        startActivity(Intent.createChooser(exportMailIntent,"Sending mail..."));
    }

    /**
     * Needs a cashier name and a business name in preferences. When either is missing, the
     * matching prompt opens and the method returns without a receipt, so the user taps again after
     * filling it in. Otherwise it builds a single-entry HTML receipt and either opens it for
     * printing or attaches it to a mail, depending on which button view is passed.
     */
    public void printMailReceipt(View view) {
        username = defaultSettings.getString("username","");
        username = username.replace("'","");
        if (username == null || username.equals("")) {
            getUsername();
        }
        else {
            businessname = defaultSettings.getString("businessname", "");
            if (businessname == null || businessname.equals("")) {
                getBusinessDetails();
            }
            else {
                businessaddress = defaultSettings.getString("businessaddress", "");
                businesscontact = defaultSettings.getString("businesscontact", "");
                businessreg = defaultSettings.getString("businessreg", "");

                // An open edit is saved first, so the receipt shows the entry as it was just
                // edited.
                if (clTxn.getVisibility() == View.VISIBLE && saveTxnCaller.equals("editTxn")) {
                    saveTxn(saveTxnButton);
                }

                String receiptGreeting = getResources().getString(R.string.receipt);
                String receiptHead = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><title>" + receiptGreeting + "</title>";
                receiptHead = receiptHead + "<script type=\"text/javascript\"></script>";
                receiptHead = receiptHead + "</head>";
                receiptHead = receiptHead + "<body>";
                receiptHead = receiptHead + "<form><input type=\"button\" value=\"Print\" onclick=\"window.print()\"/></form>";
                receiptHead = receiptHead + "<h1 style=\"text-align:center;\">" + businessname + "</h1>";
                receiptHead = receiptHead + "<p style=\"text-align:center;\">" + "<small>" + businessaddress + "<br>" + businesscontact + "<br>" + businessreg + "</small>" + "</p>" + "<br>";
                receiptHead = receiptHead + "<h2 style=\"text-align:center;\">" + receiptGreeting + "</h2>";

                HashMap<String, String> txn = new HashMap<>();
                // In selection mode the first marked row becomes the receipt row; its mark is
                // cleared and the list buttons are restored, ending the selection.
                if (longClicked != null && !longClicked.equals("")) {
                    int txnSize = expTxnList.size();
                    for (int i = 0; i < txnSize; i++) {
                        txn = expTxnList.get(i);
                        String checkValue = txn.get("checkBox");
                        if (checkValue.equals("ON")) {
                            txnListPosition = i;
                            cbCounter = cbCounter - 1;
                            longClicked = "";
                            expTxnList.get(i).put("checkBox", "OFF");
                            expAdapter.notifyDataSetChanged();
                            addReceiptButton.setVisibility(View.VISIBLE);
                            addPaymentButton.setVisibility(View.VISIBLE);
                            editTxnButton.setVisibility(View.GONE);
                            deleteTxnButton.setVisibility(View.GONE);
                            copyTxnButton.setVisibility(View.GONE);
                            saveTxnButton.setVisibility(View.GONE);
                            cancelTxnButton.setVisibility(View.GONE);
                            printReceiptButton.setVisibility(View.GONE);
                            mailReceiptButton.setVisibility(View.GONE);

                            if (userMode.equals("E")) {
                                addReceiptButton.setVisibility(View.GONE);
                            }
                            if (userMode.equals("I")) {
                                addPaymentButton.setVisibility(View.GONE);
                            }
                            break;
                        }
                    }
                }

                txn = expTxnList.get(txnListPosition);
                String type = txn.get("type");
                String classification = txn.get("classification");
                String date = txn.get("date");
                String amount = txn.get("amount");
                String currencyCode = txn.get("currencyCode");
                String qty = txn.get("quantity");
                String unit = txn.get("unit");
                String head = txn.get("head");
                String narration = txn.get("narration");
                String method = txn.get("method");
                String partner = txn.get("partner");
                String minorUnit = txn.get("minorUnit");
                String txnId = txn.get("txnId");

                String displayDate = formatDate(date);
                String displayAmount = formatAmount(amount,minorUnit);

                receiptHead = receiptHead + "<p style=\"text-align:center;\">" + getResources().getString(R.string.txnDate) + ":&nbsp;" + displayDate + "</p>";
                // A classification other than empty, "I" or "E" is printed as the receipt number;
                // otherwise the txnId serves as the number.
                if (classification.length()==0 || classification.equals("I") || classification.equals("E")) {
                    receiptHead = receiptHead + "<p style=\"text-align:center;\">" + getResources().getString(R.string.receiptNo) + ":&nbsp;" + txnId + "</p>";
                }
                else {
                    receiptHead = receiptHead + "<p style=\"text-align:center;\">" + getResources().getString(R.string.receiptNo) + ":&nbsp;" + classification + "</p>";
                }

                if (type.equals("R")) {
                    receiptHead = receiptHead + "<p style=\"text-align:center;\">" + getResources().getString(R.string.receivedFrom) + ":&nbsp;<b>" + partner + "</b></p>";
                }
                else {
                    receiptHead = receiptHead + "<p style=\"text-align:center;\">" + getResources().getString(R.string.paidTo) + ":&nbsp;<b>" + partner + "</b></p>";
                }
                receiptHead = receiptHead + "<p style=\"text-align:center;\">" + getResources().getString(R.string.beingFor) + ":&nbsp;<b>" + head + "</b>&nbsp;" + narration +"</p>";
                receiptHead = receiptHead + "<p style=\"text-align:center;\">" + getResources().getString(R.string.amount) + ":&nbsp;<b>" + displayAmount + "&nbsp;" + currencyCode + "</b></p>";
                receiptHead = receiptHead + "<p style=\"text-align:center;\">" + getResources().getString(R.string.cashier) + ":&nbsp;" + username + "</p>";
                receiptHead = receiptHead + "<p style=\"text-align:center;\">" + getResources().getString(R.string.payMethod) + ":&nbsp;" + method + "</p>";

                receiptHead = receiptHead + "</body>";
                receiptHead = receiptHead + "</html>";

                try {
                    // The receipt file is named after the txnId, so printing the same entry again
                    // overwrites the same cache file.
                    String receiptFileName = getResources().getString(R.string.receipt) + "-" + txnId + ".html";
                    File txCacheFolder = new File(getCacheDir() + File.separator + "htmlfiles");
                    txCacheFolder.mkdirs();
                    File receiptFile = new File(txCacheFolder, receiptFileName);
                    FileOutputStream fileOutputStream = new FileOutputStream(receiptFile);
                    fileOutputStream.write((receiptHead).getBytes());
                    fileOutputStream.close();

                    File txCacheDir = new File(getCacheDir(), "htmlfiles");
                    Uri exportReceiptUri = FileProvider.getUriForFile(this, "com.norlarix.cashbook.fileprovider", new File(txCacheDir, receiptFileName));

                    switch (view.getId()) {
                        case R.id.printReceiptButton:
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(exportReceiptUri, "text/html");
                            startActivity(intent);
                            break;

                        case R.id.mailReceiptButton:
                            Intent receiptMailIntent = new Intent();
                            receiptMailIntent.setAction(Intent.ACTION_SEND);
                            // The partner text is used as the recipient address, so a partner
                            // stored as an email address fills the To field.
                            receiptMailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{partner});
                            receiptMailIntent.putExtra(Intent.EXTRA_TEXT, mailBody);
                            receiptMailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.receipt) + "-" + txnId);
                            receiptMailIntent.putExtra(Intent.EXTRA_STREAM, exportReceiptUri);
                            receiptMailIntent.setType("text/html");

                            startActivity(Intent.createChooser(receiptMailIntent,"Sending mail..."));
                        break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar.make(clTxnList, e.getMessage(), Snackbar.LENGTH_LONG).setAction(null, null).show();
                }
            }
        }
    }

    /**
     * Asks for the cashier name shown on receipts, limited to 20 characters; apostrophes are
     * removed and the preference is written only when the value changed.
     */
    public void getUsername() {
        final EditText edittext = new EditText(this);
        edittext.setHint(getResources().getString(R.string.cashier));
        edittext.setText(username);
        edittext.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.cashier));
        alert.setView(edittext);
        alert.setMessage(getResources().getString(R.string.cashierMessage));
        alert.setIcon(android.R.drawable.ic_menu_myplaces);
        alert.setPositiveButton(getResources().getString(R.string.saveTxn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newUsername = edittext.getText().toString().replace("'","");
                if (!newUsername.equals(username)) {
                    username = newUsername;
                    defaultSettings.edit().putString("username",newUsername).apply();
                }

            }
        });

        alert.setNeutralButton(getResources().getString(R.string.cancelTxn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    /**
     * Asks for business name, address, contact and registration, each limited to 50 characters,
     * and writes each preference only when its value changed.
     */
    public void getBusinessDetails() {
        final EditText nameText = new EditText(this);
        nameText.setHint(getResources().getString(R.string.businessNameLabel));
        nameText.setText(businessname);
        nameText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
        nameText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        final EditText addressText = new EditText(this);
        addressText.setHint(getResources().getString(R.string.businessAddressLabel));
        addressText.setText(businessaddress);
        addressText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
        addressText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        final EditText contactText = new EditText(this);
        contactText.setHint(getResources().getString(R.string.businessContactLabel));
        contactText.setText(businesscontact);
        contactText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
        final EditText regText = new EditText(this);
        regText.setHint(getResources().getString(R.string.businessRegLabel));
        regText.setText(businessreg);
        regText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(nameText);
        layout.addView(addressText);
        layout.addView(contactText);
        layout.addView(regText);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.businessDetailsLabel));
        alert.setView(layout);
        alert.setMessage(getResources().getString(R.string.businessDetailsMessage));
        alert.setIcon(android.R.drawable.ic_dialog_info);
        alert.setPositiveButton(getResources().getString(R.string.saveTxn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newName = nameText.getText().toString();
                if (!newName.equals(businessname)) {
                    businessname = newName;
                    defaultSettings.edit().putString("businessname",newName).apply();
                }

                String newAddress = addressText.getText().toString();
                if (!newAddress.equals(businessaddress)) {
                    businessaddress = newAddress;
                    defaultSettings.edit().putString("businessaddress",newAddress).apply();
                }

                String newContact = contactText.getText().toString();
                if (!newContact.equals(businesscontact)) {
                    businesscontact = newContact;
                    defaultSettings.edit().putString("businesscontact",newContact).apply();
                }

                String newReg = regText.getText().toString();
                if (!newReg.equals(businessreg)) {
                    businessreg = newReg;
                    defaultSettings.edit().putString("businessreg",newReg).apply();
                }

            }
        });

        alert.setNeutralButton(getResources().getString(R.string.cancelTxn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    /**
     * Builds exportString, an HTML page with a print button, heading, date range, a table and the
     * total line, and sets mailBody to the heading plus the date range. Collapsed groups give one
     * row per group (description, amount, currency); otherwise one row per entry. In mode C for a
     * real book the opening and closing balances are added.
     */
    public void formExportString() {
        exportString = "";
        bookTypeText = getResources().getString(R.string.cb);
        switch (userMode) {
            case "C":
                bookTypeText = getResources().getString(R.string.cb);
                break;
            case "E":
                bookTypeText = getResources().getString(R.string.et);
                break;
            case "I":
                bookTypeText = getResources().getString(R.string.it);
                break;
            default:
                break;
        }

        exportString = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><title>";
        String htmlHead = "";
        if (allGroupsCollapsed) {
            if (!bookId.equals("XXXS")) {
                htmlHead = bookTypeText + " - " + bookTitle + " - " + getResources().getString(R.string.summary);
            }
            else {
                htmlHead = bookTitle + " - " + getResources().getString(R.string.summary);
            }
        }
        else {
            if (!bookId.equals("XXXT")) {
                htmlHead = bookTypeText + " - " + bookTitle + " - " + getResources().getString(R.string.transactions);
            }
            else {
                htmlHead = bookTitle + " - " + getResources().getString(R.string.transactions);
            }
        }

        exportString = exportString + htmlHead + "</title>";
        exportString = exportString + "<script type=\"text/javascript\"></script>";
        exportString = exportString + "</head>";
        exportString = exportString + "<body>";
        exportString = exportString + "<form><input type=\"button\" value=\"Print this Page\" onclick=\"window.print()\"/></form>";
        exportString = exportString + "<p>" + htmlHead + "</p>";
        mailBody = htmlHead;
        exportString = exportString + "<p>" + startDateText.getText().toString() + "&nbsp;" + getResources().getString(R.string.to) + "&nbsp;" + endDateText.getText().toString() + "</p>";
        mailBody = mailBody + "\n" + startDateText.getText().toString() + " " + getResources().getString(R.string.to) + " " + endDateText.getText().toString();
        // Opening and closing balances are written only in mode C and only for a real book id,
        // matching where setViews shows them.
        if (userMode.equals("C") && !(bookId.equals("XXXT")) && !(bookId.equals("XXXS"))) {
            exportString = exportString + "<p>" + getResources().getString(R.string.openingBalance) + "&nbsp;" + startCurrency.getText().toString() + "&nbsp;" + startBalance.getText().toString() + "</p>";
        }
        exportString = exportString + "<table id=\"book\" border=\"1\">";
        exportString = exportString + "<tr>";
        if (allGroupsCollapsed) {
            // The first column's heading follows the grouping key; an unknown key falls back to
            // the account heading.
            String groupHeader = getResources().getString(R.string.account);
            switch (groupBy) {
                case "book":
                    groupHeader = bookTitle;
                    break;
                case "date":
                    groupHeader = getResources().getString(R.string.txnDate);
                    break;
                case "month":
                    groupHeader = getResources().getString(R.string.month);
                    break;
                case "type":
                    groupHeader = getResources().getString(R.string.type);
                    break;
                case "classification":
                    groupHeader = getResources().getString(R.string.classification);
                    break;
                case "account head":
                    groupHeader = getResources().getString(R.string.account);
                    break;
                case "payment method":
                    groupHeader = getResources().getString(R.string.method);
                    break;
                case "partner":
                    groupHeader = getResources().getString(R.string.partner);
                    break;
                case "currency":
                    groupHeader = getResources().getString(R.string.currency);
                    break;
                default:
                    groupHeader = getResources().getString(R.string.account);
                    break;
            }
            if (!bookId.equals("XXXS")) {
                exportString = exportString + "<th>" + groupHeader + "</th>" + "<th>" + getResources().getString(R.string.amount) + "</th>" + "<th>" + getResources().getString(R.string.currency) + "</th>";
            }
            else {
                exportString = exportString + "<th>" + groupHeader + "</th>" + "<th>" + getResources().getString(R.string.amount) + "</th>" + "<th>" + getResources().getString(R.string.currency) + "</th>";
            }
        }
        else {
            if (!bookId.equals("XXXT")) {
                exportString = exportString + "<th>" + getResources().getString(R.string.type) + "</th>" + "<th>" + getResources().getString(R.string.classification) + "</th>" + "<th>" + getResources().getString(R.string.txnDate) + "</th>" + "<th>" + getResources().getString(R.string.amount) + "</th>" + "<th>" + getResources().getString(R.string.currency) + "</th>" + "<th>" + getResources().getString(R.string.quantity) + "</th>" + "<th>" + getResources().getString(R.string.unit) + "</th>" + "<th>" + getResources().getString(R.string.account) + "</th>" + "<th>" + getResources().getString(R.string.partner) + "</th>" + "<th>" + getResources().getString(R.string.narration) + "</th>" + "<th>" + getResources().getString(R.string.payMethod) + "</th>" + "<th>" + getResources().getString(R.string.txnId) + "</th>";
            } else {
                exportString = exportString + "<th>" + bookTypeText + "</th>" + "<th>" + getResources().getString(R.string.type) + "</th>" + "<th>" + getResources().getString(R.string.classification) + "</th>" + "<th>" + getResources().getString(R.string.txnDate) + "</th>" + "<th>" + getResources().getString(R.string.amount) + "</th>" + "<th>" + getResources().getString(R.string.currency) + "</th>" + "<th>" + getResources().getString(R.string.quantity) + "</th>" + "<th>" + getResources().getString(R.string.unit) + "</th>" + "<th>" + getResources().getString(R.string.account) + "</th>" + "<th>" + getResources().getString(R.string.partner) + "</th>" + "<th>" + getResources().getString(R.string.narration) + "</th>" + "<th>" + getResources().getString(R.string.payMethod) + "</th>" + "<th>" + getResources().getString(R.string.txnId) + "</th>";
            }
        }
        exportString = exportString + "</tr>";

        if (allGroupsCollapsed) {
            int groupSize = expTxnGroup.size();
            for (int i = 0; i < groupSize; i++) {
                HashMap<String, String> group = expTxnGroup.get(i);

                String currGroupId = group.get("groupId");
                String currGroupCurrencyCode = group.get("groupCurrencyCode");
                String currGroupAmount = group.get("groupAmount");
                String currGroupMinorUnit = group.get("groupMinorUnit");
                currGroupAmount = formatAmount(currGroupAmount,currGroupMinorUnit);
                if (userMode.equals("E")) {
                    currGroupAmount = currGroupAmount.replace("-", "");
                }

                String currGroupDesc = currGroupId;

                // When grouping by book, the group id is looked up in the Books list of the
                // current mode to show the book's title; an id not found there is printed as is.
                if (groupBy.equals("book")) {
                    ArrayList<HashMap<String, String>> bookList = new ArrayList<>();
                    if (userMode.equals("C")) {
                        bookList = Books.cBookList;
                    }
                    if (userMode.equals("E")) {
                        bookList = Books.eBookList;
                    }
                    if (userMode.equals("I")) {
                        bookList = Books.iBookList;
                    }
                    HashMap<String, String> sentBookData = new HashMap<>();
                    for (int b = 0; b < bookList.size(); b++) {
                        sentBookData = bookList.get(b);
                        String searchBookId = sentBookData.get("bookId");
                        if (searchBookId.equals(currGroupId)) {
                            currGroupDesc = sentBookData.get("title");
                            break;
                        }
                    }
                }

                // Date and month group ids are turned into readable text only when they have the
                // expected 8 or 6 digits; anything else is printed raw.
                if (groupBy.equals("date") && currGroupId.length() == 8 && (TextUtils.isDigitsOnly(currGroupId))) {
                    currGroupDesc = formatDate(currGroupId);
                }

                if (groupBy.equals("month") && currGroupId.length() == 6 && (TextUtils.isDigitsOnly(currGroupId))) {
                    currGroupDesc = formatMonth(currGroupId);
                }
                // Any type id other than "R" is described as paid.
                if (groupBy.equals("type")) {
                    if (currGroupId.equals("R")) {
                        currGroupDesc = getResources().getString(R.string.received);
                    } else {
                        currGroupDesc = getResources().getString(R.string.paid);
                    }
                }

                exportString = exportString + "<tr>";
                if (!bookId.equals("XXXS")) {
                    exportString = exportString + "<td>" + currGroupDesc + "</td>" + "<td align=\"right\">" + currGroupAmount + "</td>" + "<td>" + currGroupCurrencyCode + "</td>";
                } else {
                    exportString = exportString + "<td>" + currGroupDesc + "</td>" + "<td align=\"right\">" + currGroupAmount + "</td>" + "<td>" + currGroupCurrencyCode + "</td>";
                }
                exportString = exportString + "</tr>";
            }
        }
        else {
            int txnSize = expTxnList.size();
            for (int i = 0; i < txnSize; i++) {
                HashMap<String, String> txn = expTxnList.get(i);

                String txnBookTitle = txn.get("title");
                String txnType = txn.get("type");
                // The stored type code is shown with the spinner's own labels, position 0 for "R"
                // and 1 for "P".
                if (txnType.equals("R")) {
                    txnType = txnTypeSpinner.getItemAtPosition(0).toString();
                }
                if (txnType.equals("P")) {
                    txnType = txnTypeSpinner.getItemAtPosition(1).toString();
                }
                String txnClassification = txn.get("classification");
                String txnDate = txn.get("date");
                if (txnDate != null && !txnDate.equals("")) { txnDate = formatDate(txnDate);}
                String txnAmount = txn.get("amount");
                String txnCurrCode = txn.get("currencyCode");
                String txnMinorUnit = txn.get("minorUnit");
                txnAmount = formatAmount(txnAmount.replace(",","."),txnMinorUnit);
                if (userMode.equals("E")) {
                    txnAmount = txnAmount.replace("-", "");
                }
                String txnQty = txn.get("quantity");
                String txnUnit = txn.get("unit");
                String txnHead = txn.get("head");
                String txnNarration = txn.get("narration");
                String txnMethod = txn.get("method");
                String txnPartner = txn.get("partner");
                String txnId = txn.get("txnId");

                exportString = exportString + "<tr>";
                if (!bookId.equals("XXXT")) {
                    exportString = exportString + "<td>" + txnType + "</td>" + "<td>" + txnClassification + "</td>" + "<td>" + txnDate + "</td>" + "<td align=\"right\">" + txnAmount + "</td>" + "<td>" + txnCurrCode + "</td>" + "<td align=\"right\">" + txnQty + "</td>" + "<td>" + txnUnit + "</td>" + "<td>" + txnHead + "</td>" + "<td>" + txnPartner + "</td>" + "<td>" + txnNarration + "</td>" + "<td>" + txnMethod + "</td>" + "<td>" + txnId + "</td>";
                } else {
                    exportString = exportString + "<td>" + txnBookTitle + "</td>" + "<td>" + txnType + "</td>" + "<td>" + txnClassification + "</td>" + "<td>" + txnDate + "</td>" + "<td align=\"right\">" + txnAmount + "</td>" + "<td>" + txnCurrCode + "</td>" + "<td align=\"right\">" + txnQty + "</td>" + "<td>" + txnUnit + "</td>" + "<td>" + txnHead + "</td>" + "<td>" + txnPartner + "</td>" + "<td>" + txnNarration + "</td>" + "<td>" + txnMethod + "</td>" + "<td>" + txnId + "</td>";
                }
                exportString = exportString + "</tr>";
            }
        }
        exportString = exportString + "</table>";
        // The total line reuses totalBalString as last built by updateTotalBalance, so it matches
        // the total shown on screen.
        exportString = exportString + "<p>" + getResources().getString(R.string.total) + "&nbsp;" + totalBalString + "</p>";
        if (userMode.equals("C") && !(bookId.equals("XXXT")) && !(bookId.equals("XXXS"))) {
            exportString = exportString + "<p>" + getResources().getString(R.string.closingBalance) + "&nbsp;" + endCurrency.getText().toString() + "&nbsp;" + endBalance.getText().toString() + "</p>";
        }
        exportString = exportString + "</body></html>";
    }

    /**
     * Handles only the create-document result for code 1: the kept exportString is written through
     * a file descriptor opened for writing. When opening or writing fails, a short notice is shown
     * and the export falls back to exportFileAutoLocation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == fileIntentCode && resultCode == RESULT_OK) {
            if (data != null && fileIntentCode == 1) {
                Uri exportUri = data.getData();
                try {
                    ParcelFileDescriptor fileDescriptor = getContentResolver().openFileDescriptor(exportUri, "w");
                    FileOutputStream fileOutputStream = new FileOutputStream(fileDescriptor.getFileDescriptor());
                    fileOutputStream.write((exportString).getBytes());
                    fileOutputStream.close();
                    fileDescriptor.close();
                    Snackbar.make(clTxn, getResources().getString(R.string.fileExportSuccess), Snackbar.LENGTH_LONG).setAction(null,null).show();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.fileExportFailure), Toast.LENGTH_SHORT).show();
                    exportFileAutoLocation();
                }catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.fileExportFailure), Toast.LENGTH_SHORT).show();
                    exportFileAutoLocation();
                }
            }
        }
    }

    /**
     * Without the write permission this only requests it and returns without writing. With the
     * permission and mounted external storage, the file goes into a PocketCashBookReports folder
     * at the storage root under the same naming rule as the other exports.
     */
    public void exportFileAutoLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
        else {
            String viewType = "";
            if (allGroupsCollapsed) { viewType = "summary"; } else { viewType = "txns"; }
            String exportFileName = bookId + "-" + bookCurrCode + "-" + viewType + "-" + startDate + "-" + endDate + ".html";
            if (bookId.equals("XXXT") || bookId.equals("XXXS")) {
                exportFileName = userMode + "-" + viewType + "-" + startDate + "-" + endDate + ".html";
            }
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File exportDirectory = Environment.getExternalStorageDirectory();
                File reportsFolder = new File(exportDirectory + File.separator + "PocketCashBookReports");
                reportsFolder.mkdirs();
                File exportFile = new File(reportsFolder, exportFileName);
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(exportFile);
                    fileOutputStream.write((exportString).getBytes());
                    fileOutputStream.close();
                    Toast.makeText(getBaseContext(), "File exported - " + exportFile.toString(), Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    errorAlert(getResources().getString(R.string.fileExportFailureMail));
                }
            } else {
                errorAlert(getResources().getString(R.string.fileExportFailureCardError));
            }
        }
    }

    /**
     * Reloads with a new sort, keeps it for groupList and stores it. loadTxnList reads it back
     * from preferences.
     */
    public void sortList(String sortBy){
        this.sortBy = sortBy;
        expTxnList.clear();
        expTxnGroup.clear();
        DB.fetchExpTxnList(bookId, startDate, endDate, sortBy, groupBy);
        expAdapter.notifyDataSetChanged();
        Snackbar.make(clTxnList, String.format(getResources().getString(R.string.sortedMessage),sortBy), Snackbar.LENGTH_SHORT).setAction(null,null).show();
        defaultSettings.edit().putString("sortBy",sortBy).apply();
    }

    /**
     * The caller sets the static groupBy before calling. The lists are cleared and refetched with
     * the current sort, and the chosen grouping is stored as the preference that the summary view
     * reads.
     */
    public void groupList(String groupByText){
        expTxnList.clear();
        expTxnGroup.clear();
        DB.fetchExpTxnList(bookId, startDate, endDate, sortBy, groupByText);
        expAdapter.notifyDataSetChanged();
        Snackbar.make(clTxnList, String.format(getResources().getString(R.string.groupedMessage),groupByText), Snackbar.LENGTH_SHORT).setAction(null,null).show();
        defaultSettings.edit().putString("groupBy",groupByText).apply();
    }

    /**
     * Tooltips are on unless the preference holds another value: the add tip shows when the list
     * is empty and the row tip when it holds exactly one entry; both are hidden first so at most
     * one shows.
     */
    public void showToolTips() {
        newTT.setVisibility(View.GONE);
        rowTT.setVisibility(View.GONE);
        String toolTips = defaultSettings.getString("tooltips","");
        if (toolTips == null || toolTips.equals("") || toolTips.equals("ON")) {
            if (expTxnList.size()==0) newTT.setVisibility(View.VISIBLE);
            if (expTxnList.size()==1) rowTT.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides both tips; called whenever the user opens the editor or changes the selection.
     */
    public void hideToolTips() {
        newTT.setVisibility(View.GONE);
        rowTT.setVisibility(View.GONE);
    }
}
