package com.norlarix.cashbook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class Books extends AppCompatActivity
{
    ListView bookListView;
    /**
     * saveCaller holds "addBook" or "editBook" so the shared save button knows whether to insert a
     * new record or replace the selected one; bookType is set from userMode on each save.
     */
    String userMode, title, saveCaller, bookType;
    /**
     * currentDate and monthStartDate are compact YYYYMMDD strings, the same form formatDate
     * expects, and are passed to Transactions as the default range; userDatePattern is the
     * SimpleDateFormat pattern from Settings, or empty or "Default" to follow the phone.
     */
    String currentDate, monthStartDate, userDatePattern = "";
    TextView defCurrLabel, defTitleLabel, defEarliestLabel, defEarliestText, defLatestLabel, defLatestText, defCurrTextLabel, defCurrMessage;
    EditText defTitleText;
    /**
     * Result of DB.fetchCurrencies, read only through the four keys used in onCreate.
     */
    HashMap<String, ArrayList<String>> currencyList;
    /**
     * Parallel lists: the same index gives one currency's display text, code, minor unit and
     * combined text-and-code label, so code finds an index in currTextCodeList (the label shown in
     * defCurrTextLabel) and reads the other lists at that index.
     */
    ArrayList<String> currCodeList, currTextList, currMinorUnitList, currTextCodeList;
    InputMethodManager imm;
    ArrayAdapter currAdapter, modeAdapter;
    Dialog dialog;
    /**
     * cbCounter counts rows whose "checkBox" value is "ON"; cbListPosition is the index of the
     * last long-pressed row and is what edit, delete, convert, print and export read as the
     * selected book.
     */
    int cbCounter, cbListPosition;
    Spinner modeSpinner;
    /**
     * After setup this is not a separate list but points at one of cBookList, eBookList or
     * iBookList, so adding or removing rows here changes that static list too.
     */
    ArrayList<HashMap<String, String>> bookList;
    SharedPreferences defaultSettings;
    bListAdapter rAdapter;
    /**
     * One list per mode, created empty in onCreate right before DB.fetchBookList(); each row is a
     * map with the keys bound in the bListAdapter calls.
     */
    public static ArrayList<HashMap<String, String>> cBookList, eBookList, iBookList;
    DBOps DB;
    ImageView newTT, rowTT, modeTT, defTitleClearTextImage;
    Button addButton, editButton, saveButton, cancelButton, deleteButton, convToCBButton, convToETButton, convToITButton;
    ConstraintLayout clTop, clList, clDef, clBottom, clParent;
    RelativeLayout rlAds;
    //Google AdMob banner
    AdView bannerAdView;
    /**
     * Refreshed from cm before each terms action; a null result means no active network, and then
     * the terms screen is not opened.
     */
    NetworkInfo ni;
    /**
     * Installer package name, replaced by "not found" when unknown so the substring checks in the
     * menu always have a string to test.
     */
    String installSource;
    /**
     * List width taken from the layout before any landscape change; onConfigurationChanged
     * restores it in portrait.
     */
    int originalListViewWidth;
    ConnectivityManager cm;
    /**
     * Stays null unless Settings holds a real pattern; formatDate then falls back to the phone's
     * date format.
     */
    SimpleDateFormat userDateFormat;

    /**
     * Order matters: preferences are read first because theme, date pattern, mode and start-date
     * offset all come from them; the book lists must be loaded before the adapter is bound, and
     * the currency lists before addBook or the currency dialog use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.books);

        defaultSettings = getSharedPreferences("localPreferences", MODE_PRIVATE);
        
        // An empty or missing "theme" leaves the night mode untouched; "light" and "dark" force
        // it, and any other stored value follows the system.
        String userTheme = defaultSettings.getString("theme", "");
	    if (userTheme != null && !userTheme.equals(""))
	    {
            switch (userTheme)
            {
                case "light":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case "dark":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                default:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    break;
            }
        }

        //get the current Date format chosen by user in Settings with userDateFormat or phone locale setting
        userDatePattern = defaultSettings.getString("datePattern", "");
        // "Default" is a stored choice meaning the phone locale, so it is treated like an empty
        // value and no custom formatter is built.
        if (userDatePattern != null && !userDatePattern.equals("") && !userDatePattern.equals("Default"))
            userDateFormat = new SimpleDateFormat(userDatePattern);

        modeSpinner = findViewById(R.id.modeSpinner);
        clParent = findViewById(R.id.clParent);
        clTop = findViewById(R.id.clTop);
        clList = findViewById(R.id.clList);
        clDef = findViewById(R.id.clDef);
        clBottom = findViewById(R.id.clBottom);
        rlAds = findViewById(R.id.rlAds);
        addButton = findViewById(R.id.addButton);
        editButton = findViewById(R.id.editButton);
        deleteButton = findViewById(R.id.deleteButton);
        saveButton = findViewById(R.id.saveButton);
        cancelButton = findViewById(R.id.cancelButton);
        convToCBButton = findViewById(R.id.convToCBButton);
        convToETButton = findViewById(R.id.convToETButton);
        convToITButton = findViewById(R.id.convToITButton);
        bookListView = findViewById(R.id.bookListView);
        defCurrLabel = findViewById(R.id.defCurrLabel);
        defTitleLabel = findViewById(R.id.defTitleLabel);
        defTitleClearTextImage = findViewById(R.id.defTitleClearTextImage);
        defEarliestLabel = findViewById(R.id.defEarliestLabel);
        defEarliestText = findViewById(R.id.defEarliestText);
        defLatestLabel = findViewById(R.id.defLatestLabel);
        defLatestText = findViewById(R.id.defLatestText);
        defCurrTextLabel = findViewById(R.id.defCurrTextLabel);
        defTitleText = findViewById(R.id.defTitleText);
        defCurrMessage = findViewById(R.id.defCurrMessage);
        modeTT = findViewById(R.id.modeTT);
        newTT = findViewById(R.id.newTT);
        rowTT = findViewById(R.id.rowTT);

        title = getResources().getString(R.string.main_title);
        setTitle(title);

        DB = new DBOps(this);

        // Builds today's date as YYYYMMDD by zero-padding month and day; Calendar months start at
        // 0, so the month is raised by 1 before padding, e.g. MONTH 2 becomes "3" and then "03",
        // and day 7 becomes "07".
        String currYear = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
        String currMonth = Integer.toString((Calendar.getInstance().get(Calendar.MONTH)) + 1);
        if (currMonth.length() == 1)
            currMonth = "0" + currMonth;

        String currDay = Integer.toString(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        if (currDay.length() == 1)
            currDay = "0" + currDay;

        currentDate = currYear + currMonth + currDay;
        // The default range starts on the first of the current month, so a book opens on this
        // month's entries up to today.
        monthStartDate = currYear + currMonth + "01";

        // A non-zero "userStartDateSetting" replaces that start with today moved by that many
        // days, padded the same way; for example -30 gives the date thirty days back, with
        // Calendar rolling month and year over as needed, while 0 keeps the first of the month.
        int startDateMonth = defaultSettings.getInt("userStartDateSetting", 0);
        if (startDateMonth != 0)
        {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, startDateMonth);

			String sdmYear = Integer.toString(cal.get(Calendar.YEAR));
			String sdmMonth = Integer.toString((cal.get(Calendar.MONTH)) + 1);
			if (sdmMonth.length() == 1)
			    sdmMonth = "0" + sdmMonth;
			String sdmDay = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
			if (sdmDay.length() == 1)
			    sdmDay = "0" + sdmDay;

			monthStartDate = sdmYear + sdmMonth + sdmDay;
        }
        bookList = new ArrayList<>();
        
        // Set-Up Spinner Arrays
        cBookList = new ArrayList<>();
        eBookList = new ArrayList<>();
        iBookList = new ArrayList<>();
        
		// The three lists above are created empty just before this call and nothing else in
		// onCreate adds stored books to them, so what the list shows at start comes from this
		// call.
		DB.fetchBookList();
        
        // Define Mode Spinner Values
        modeAdapter = new ArrayAdapter<>(Books.this, android.R.layout.select_dialog_item, getResources().getStringArray(R.array.modeSpinner));
        modeSpinner.setAdapter(modeAdapter);
        
        // A first run has no stored mode; it defaults to "C" and is saved so later launches and
        // the spinner listener start from it.
        userMode = defaultSettings.getString("userMode", "");
        if (userMode == null || userMode.equals(""))
        {
            userMode = "C";
            defaultSettings.edit().putString("userMode", userMode).apply();
        }

        // Points bookList at the mode's list and sets the spinner and tooltip images to match;
        // userMode holds a single letter, so at most one of the three blocks runs.
        if (userMode.equals("C"))
        {
            modeSpinner.setSelection(0);
            bookList = cBookList;
            
            modeTT.setImageResource(R.drawable.cashbooktt);
            newTT.setImageResource(R.drawable.newcashbooktt);
        }
        if (userMode.equals("E"))
        {
            modeSpinner.setSelection(1);
            bookList = eBookList;
            
            modeTT.setImageResource(R.drawable.expensetrackertt);
            newTT.setImageResource(R.drawable.newtrackertt);
        }
        if (userMode.equals("I"))
        {
            modeSpinner.setSelection(2);
            bookList = iBookList;
            
            modeTT.setImageResource(R.drawable.incometrackertt);
            newTT.setImageResource(R.drawable.newtrackertt);
        }

        // The key array and the view id array pair up by position, so "title" fills bookTitleTV
        // and "checkBox" fills checkBoxTV; the same pairing is rebuilt when the mode changes, and
        // both arrays must stay in step.
        rAdapter = new bListAdapter(this, bookList, R.layout.blist,
                new String[]{"bookId", "title", "currencyCode", "minorUnit", "earliestDate", "latestDate", "checkBox"},
                new int[]{R.id.bookIdTV, R.id.bookTitleTV, R.id.currencyTV, R.id.minorUnitTV, R.id.earliestTextTV, R.id.latestTextTV, R.id.checkBoxTV});

        bookListView.setAdapter(rAdapter);
	// Show tooltips if applicable
        showToolTips();

        // Define Default
        clList.setVisibility(View.VISIBLE);
        clDef.setVisibility(View.GONE);
        addButton.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        
        // Define Currency Spinner
        currencyList = DB.fetchCurrencies("currency");

        // Four parallel lists pulled by key from the currency map; the lookups in the dialog,
        // addBook, editBook and saveBook rely on them having the same length and order.
        currTextList = currencyList.get("currTextList");

        currCodeList = currencyList.get("currCodeList");
        
        currTextCodeList = currencyList.get("currTextCodeList");

        currMinorUnitList = currencyList.get("currMinorUnitList");

        // Captured so the anonymous listeners below can pass the activity as the Context for new
        // intents and adapters.
        final Books myContext = this;
        bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
            {
                HashMap<String, String> map = bookList.get(position);

                // Opening a book first hides the tooltips and resets any selection or open panel,
                // so the screen is in plain list state on return.
                hideToolTips();
                
                // Undo any actions
                cancelButton.performClick();
                
                // Now go to Book
                defaultSettings.edit().putString("bookId", map.get("bookId")).apply();

                // The chosen bookId is also stored under "bookId" in preferences; Transactions
                // receives the whole map and the default range from monthStartDate to currentDate.
                Intent transactions = new Intent(myContext, Transactions.class);
                transactions.putExtra("hashmap", map);
                transactions.putExtra("startDate", monthStartDate);
                transactions.putExtra("endDate", currentDate);
                startActivity(transactions);
            }
        });

        bookListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long itemId)
            {
                // A long press toggles selection of the pressed row and switches the bottom bar to
                // edit, delete and cancel.
                cbListPosition = position;
                
                addButton.setVisibility(View.GONE);
                editButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);

                String checkBox;
                HashMap<String, String> map = bookList.get(cbListPosition);

                // Flips the row's flag and keeps cbCounter in step: OFF to ON adds 1, ON to OFF
                // subtracts 1.
                checkBox = map.get("checkBox");
                if (checkBox.equals("OFF"))
                {
                    cbCounter++;
                    checkBox = "ON";
                }
                else
                {
                    cbCounter--;
                    checkBox = "OFF";
                }
                
                map.put("checkBox", checkBox);
                bookList.set(cbListPosition, map);
                
                // Remove selection from other items
                if (cbCounter > 1)
                {
                    // Keeps a single selection: if another row was already ON, cbCounter is 2
                    // here, so every other ON row is turned OFF and counted down. For example with
                    // row 2 ON, a long press on row 5 takes the counter from 1 to 2, row 2 is
                    // cleared, the counter is back to 1 and cbListPosition is 5.
                    int cnt = bookList.size();
                    for (int ii = 0; ii < cnt; ii++)
                    {
                        if (ii != position)
                        {
                            map = bookList.get(ii);
                            checkBox = map.get("checkBox");
                            if (checkBox.equals("ON"))
                            {
                                checkBox = "OFF";
                                cbCounter--;
                            }
                            map.put("checkBox", checkBox);
                            bookList.set(ii, map);
                        }
                    }
                }

                // Pressing the only selected row again leaves nothing ON, so the cancel handler
                // restores the plain list buttons.
                if (cbCounter == 0)
                    cancelButton.performClick();
                
                // Redraws the check marks; invalidateOptionsMenu below makes onPrepareOptionsMenu
                // show or hide the print, export and report items for the new count.
                rAdapter.notifyDataSetChanged();
                
                hideToolTips();
                
                invalidateOptionsMenu();
                
                return true;
            }
        });
        
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId)
            {
                // A selection belongs to the list it was made in, so it is cleared before the
                // list changes.
                if (cbCounter > 0)
                    cancelButton.performClick();

                // Each case points bookList at another mode's list, relabels the three buttons and
                // sets the background colour and tooltip images for that mode.
                String chosenUserMode = "";
                
                switch (position)
                {
                    case 0:
                        bookList = cBookList;
                        
                        addButton.setText(getResources().getString(R.string.addBook));
                        editButton.setText(getResources().getString(R.string.editBook));
                        deleteButton.setText(getResources().getString(R.string.deleteBook));
                        
                        clParent.setBackgroundColor(getResources().getColor(R.color.lCB));
                        
                        modeTT.setImageResource(R.drawable.cashbooktt);
                        newTT.setImageResource(R.drawable.newcashbooktt);
                        
                        chosenUserMode = "C";
                        break;
                    case 1:
                        bookList = eBookList;
                        
                        addButton.setText(getResources().getString(R.string.addTracker));
                        editButton.setText(getResources().getString(R.string.editTracker));
                        deleteButton.setText(getResources().getString(R.string.deleteTracker));
                        
                        clParent.setBackgroundColor(getResources().getColor(R.color.lET));
                        
                        modeTT.setImageResource(R.drawable.expensetrackertt);
                        newTT.setImageResource(R.drawable.newtrackertt);
                        
                        chosenUserMode = "E";
                        break;
                    case 2:
                        bookList = iBookList;
                        
                        addButton.setText(getResources().getString(R.string.addTracker));
                        editButton.setText(getResources().getString(R.string.editTracker));
                        deleteButton.setText(getResources().getString(R.string.deleteTracker));
                        
                        clParent.setBackgroundColor(getResources().getColor(R.color.lIT));
                        
                        modeTT.setImageResource(R.drawable.incometrackertt);
                        newTT.setImageResource(R.drawable.newtrackertt);
                        
                        chosenUserMode = "I";
                        break;
                }

                // In night mode the per-mode colour just set is replaced by one dark background
                // shared by all modes.
                int uiMode = getResources().getConfiguration().uiMode;
                if ((uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
                    clParent.setBackgroundColor(getResources().getColor(R.color.darkG));

		// The adapter is rebuilt and the mode saved only when the letter really changes; a
		// selection of the mode already stored only refreshes labels and colours.
		if (!chosenUserMode.equals(userMode))
		{
		    hideToolTips();
		    
		    userMode = chosenUserMode;
		    
		    // A new bListAdapter is needed because the previous one is bound to the previous list
		    // object.
		    rAdapter = new bListAdapter(myContext, bookList, R.layout.blist,
                        new String[]{"bookId", "title", "currencyCode", "minorUnit", "earliestDate", "latestDate", "checkBox"},
                        new int[]{R.id.bookIdTV, R.id.bookTitleTV, R.id.currencyTV, R.id.minorUnitTV, R.id.earliestTextTV, R.id.latestTextTV, R.id.checkBoxTV});
		    bookListView.setAdapter(rAdapter);

		    defaultSettings.edit().putString("userMode", userMode).apply();
		    
		    showToolTips();

		    invalidateOptionsMenu();
		}
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent){}
        });
        
        // Define Currency Text and List
		defCurrTextLabel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
			    // Launch Currency Spinner Dialog
			    dialog = new Dialog(Books.this);
			    dialog.setContentView(R.layout.dialog_searchable_spinner);
			    // Width and height are handed to Window.setLayout in pixels.
			    dialog.getWindow().setLayout(650, 800);
			    dialog.setTitle(getResources().getString(R.string.selectCurrency));
			    
			    dialog.show();

			    final EditText currSpinnerText = dialog.findViewById(R.id.currSpinnerText);
				currSpinnerText.requestFocus();
                final ImageView currClearTextImage = dialog.findViewById(R.id.currClearTextImage);
                final ListView currListView = dialog.findViewById(R.id.currSpinnerListView);
			    
			    // Backed by currTextCodeList; the filter below changes which rows the adapter
			    // shows, so positions in the dialog list are positions among the matching rows.
			    currAdapter = new ArrayAdapter<>(Books.this, R.layout.list_item, currTextCodeList);
			    currListView.setAdapter(currAdapter);

                // Scrolls to the currency already shown in the label; indexOf gives -1 when the
                // label text is not in the list, and then no scroll happens.
                String textDisplay = defCurrTextLabel.getText().toString();
                if (textDisplay != null)
                {
                    int position = currTextCodeList.indexOf(textDisplay);
                    if (position != -1)
                        currListView.setSelection(position);
                }
			    
			    currSpinnerText.addTextChangedListener(new TextWatcher()
			    {
			    	@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						// Each keystroke refilters the currency adapter and shows the clear icon
						// only while there is text.
						currAdapter.getFilter().filter(s);
                        if (s.length() > 0)
                            currClearTextImage.setVisibility(View.VISIBLE);
                        else
                            currClearTextImage.setVisibility(View.GONE);
					}

			        @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			        @Override
                    public void afterTextChanged(Editable s){}
			    });
			    
			    currListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			    {
			    	@Override
					public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId)
			        {
			            // Reads the item through the adapter rather than the list, because after
			            // filtering the tapped position counts only the matching rows.
			            String selectedItem = currAdapter.getItem(position).toString();

                        defCurrTextLabel.setText(selectedItem);

			            dialog.dismiss();
			            
						// Maps the picked label back to its index in the full list, which is also
						// its index in currTextList and the other parallel lists; if the filter
						// leaves only the 40th currency, position is 0 but selIndex is 39.
						int selIndex = currTextCodeList.indexOf(selectedItem);
			            String title = currTextList.get(selIndex);
			            
			            // Suggests a title only when the user has not typed one, joining the
			            // currency text and a hint string for the current mode.
			            if (defTitleText.length() == 0)
			            {
					if (userMode.equals("C"))
					    defTitleText.setText(title + " " + getResources().getString(R.string.cTitleHint));
					if (userMode.equals("E"))
					    defTitleText.setText(title + " " + getResources().getString(R.string.eTitleHint));
                    if (userMode.equals("I"))
                        defTitleText.setText(title + " " + getResources().getString(R.string.iTitleHint));
			            }

                    // Remembered as the index addBook preselects the next time a book is created.
                    defaultSettings.edit().putInt("lastNewBookCurrCount", selIndex).apply();
			        }
			    });
			    
			    currClearTextImage.setOnClickListener(new View.OnClickListener()
			    {
					@Override
					public void onClick(View v)
			        {
                        currSpinnerText.setText("");
			        }
			    });
			}
		});
		
		// Imm Handle to Hide the IMM
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Define Title Save
        defTitleText.setImeActionLabel(getResources().getString(R.string.saveBook), 99);
        // 99 is a custom action id paired with the save label set just above; the keyboard's
        // action key then acts like the save button, and any other action returns false for
        // default handling.
        defTitleText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == 99)
                {
                    saveButton.performClick();
                    return true;
                }
                return false;
            }
        });
        
        // Shows the title field's clear icon only while it has text; tapping the icon empties the
        // field.
        defTitleText.addTextChangedListener(new TextWatcher()
	    {
	    	@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
	             if (s.length() > 0)
                    defTitleClearTextImage.setVisibility(View.VISIBLE);
                else
                    defTitleClearTextImage.setVisibility(View.GONE);
			}

	        @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}

	        @Override
            public void afterTextChanged(Editable s){}
	    });

        defTitleClearTextImage.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
	        {
                defTitleText.setText("");
	        }
    	});

	// Kept so the terms buttons can check for an active network before opening the terms screen.
	cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        String packageName = this.getApplicationInfo().packageName;
        
        // Find out which store installed the app; null when the installer is unknown
        installSource = this.getPackageManager().getInstallerPackageName(packageName);

        // Null means the installer is unknown; the fixed text keeps the later contains() calls
        // working.
        if (installSource == null)
            installSource = "not found";
        
        // Only the Done button writes false, so the about dialog comes back on later launches
        // until Done is pressed; Terms opens the terms screen without clearing the flag.
        boolean isFirstRun = defaultSettings.getBoolean("isFirstRun", true);
        if (isFirstRun)
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(Books.this);
            
            alertDialog.setTitle(getResources().getString(R.string.aboutApp));
            alertDialog.setMessage(R.string.appInfo);
            alertDialog.setIcon(R.mipmap.ic_launcher);
            alertDialog.setNegativeButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener()
            {
		@Override
                public void onClick(DialogInterface dialog, int which)
                {
                    defaultSettings.edit().putBoolean("isFirstRun", false).apply();
                    dialog.cancel();
                }
            });

            alertDialog.setPositiveButton(getResources().getString(R.string.terms), new DialogInterface.OnClickListener()
            {
		@Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // getActiveNetworkInfo returns null when no network is active, and then the
                    // tap does nothing.
                    ni = cm.getActiveNetworkInfo();
                    if (ni != null)
                        termsOfUsage();
                }
            });

            alertDialog.show();
        }

        // screenWidthDp is in dp, and the density rounded to a whole number turns it into pixels;
        // a density of 2.625, for instance, is used as 3.
        int screenWidthDp = getResources().getConfiguration().screenWidthDp;
        int screenDensity = Math.round(Resources.getSystem().getDisplayMetrics().density);

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)bookListView.getLayoutParams();
        // Saved before any change so portrait can go back to the layout's own width.
        originalListViewWidth = lp.width;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
	{
            if (screenWidthDp > 450)
		{
			// The target is 80% of the dp width in pixels, capped at 80% of the real pixel width.
			// For example 800 dp at density 2 gives (800 * 4 / 5) * 2 = 1280 px, kept on a 1600 px
			// screen; if the result exceeds widthPixels, 80% of widthPixels is used instead.
			// Screens 450 dp wide or less keep the layout width.
			int newBookListWidth = (screenWidthDp * 4 / 5) * screenDensity;

            if (newBookListWidth > Math.round(Resources.getSystem().getDisplayMetrics().widthPixels))
                lp.width = Math.round(Resources.getSystem().getDisplayMetrics().widthPixels) * 4 / 5;
            else
                lp.width = newBookListWidth;

			bookListView.setLayoutParams(lp);
		}
        }

        // Using Google AdMob banner
        bannerAdView = new AdView(this);
        // SMART_BANNER sizes the banner to the screen width; the view is created in code, loads in
        // the background and is appended to rlAds.
        bannerAdView.setAdSize(AdSize.SMART_BANNER);
        bannerAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder()
            .build();
        // Start loading the ad in the background
        bannerAdView.loadAd(adRequest);
        bannerAdView.setVisibility(View.VISIBLE);
        // Add the ad view to your activity layout
        rlAds.addView(bannerAdView);
    }

	@Override
	protected void onStart()
	{
	    super.onStart();
        
        // Closes the activity when the list or its adapter is missing.
        if (bookList == null || rAdapter == null)
        finish();

        // On return from Transactions the rows are redrawn from the current maps; this screen's
        // own onPause writes "Books", so a pause and resume with no other screen setting the value
        // skips the refresh.
        String lastActivity = defaultSettings.getString("lastActivity", "");
        if (lastActivity.equals("Transactions"))
            rAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume()
	{
	    super.onResume();
	}
	
	@Override
	protected void onPause()
	{
	    super.onPause();
        
        // Marks this screen as the last one active, read back by onStart to decide whether to
        // redraw.
        defaultSettings.edit().putString("lastActivity", "Books").apply();
        
        hideToolTips();
	}
	
	@Override
	protected void onStop()
	{
	    super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
	    super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration configuration)
	{
	    super.onConfigurationChanged(configuration);

	    // Reapplies the width rule from onCreate for the new size and orientation; unlike
	    // onCreate, the params are set on every call, so turning to portrait restores
	    // originalListViewWidth.
	    int screenWidthDp = configuration.screenWidthDp;
	    int screenDensity = Math.round(Resources.getSystem().getDisplayMetrics().density);
	    
	    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)bookListView.getLayoutParams();
		
	    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
	    {
            if (screenWidthDp > 450)
	        {
	        	int newBookListWidth;
	            
	        	// List takes 80% of the screen width
	        	newBookListWidth = (screenWidthDp * 4 / 5) * screenDensity;
	        	
	        	if (newBookListWidth > Math.round(Resources.getSystem().getDisplayMetrics().widthPixels))
	                lp.width = Math.round(Resources.getSystem().getDisplayMetrics().widthPixels) * 4 / 5;
	            else
	        		lp.width = newBookListWidth;
	        }
	    }
	    else
		{
			lp.width = originalListViewWidth;
		}
	    
	    bookListView.setLayoutParams(lp);
	}
	
	@Override
	public void onBackPressed()
	{
	    // Back closes the add or edit panel through the cancel handler first; only from the list
	    // does it leave the activity.
	    if (clDef.getVisibility() == View.VISIBLE)
	        cancelButton.performClick();
	    else
	        finish();
	}
    
    // Convert SQLite Text date 'YYYYMMDD' to value as per user's 'date' system setting
    public String formatDate(String sdate)
    {
        // Build DD/MM/YYYY from SQLite YYYYMMDD
        String inputDate = sdate.substring(6, 8) + "/" + sdate.substring(4, 6) + "/" + sdate.substring(0, 4);
        
        // The input must be YYYYMMDD with at least 8 characters: characters 0 to 3 are the year, 4
        // and 5 the month, 6 and 7 the day, rearranged to dd/MM/yyyy before parsing.
        SimpleDateFormat iDDMMYYYYFormat = new SimpleDateFormat("dd/MM/yyyy");
        java.util.Date date = null;
        try
        {
            date = iDDMMYYYYFormat.parse(inputDate);
        }
        catch (ParseException pe){}

        // The result uses the user's chosen pattern when onCreate built one, otherwise the phone's
        // short date format from the app context.
        java.text.DateFormat formatter = android.text.format.DateFormat.getDateFormat(getApplicationContext());
	if (userDateFormat != null)
		formatter = userDateFormat;
        return formatter.format(date);
    }

    // Start AddBook
    public void addBook(View view)
    {
        // Set Title
        if (userMode.equals("C"))
            setTitle(getResources().getString(R.string.addBook));
        else
            setTitle(getResources().getString(R.string.addTracker));

        // Conversion is offered only while editing, so a new book hides all three convert buttons.
        convToETButton.setVisibility(View.GONE);
        convToITButton.setVisibility(View.GONE);
        convToCBButton.setVisibility(View.GONE);
        
        // Tells saveBook to insert a new record instead of replacing the selected row.
        saveCaller = "addBook";
        
        clTop.setVisibility(View.GONE);
        clList.setVisibility(View.GONE);
        clDef.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        
        // Reset Text to show Hint
        int curr = defaultSettings.getInt("lastNewBookCurrCount", 0);

        // Preselects the currency index saved by the currency dialog, or index 0 if none was ever
        // saved; the stored index must still fall within currTextCodeList.
        String curText = currTextCodeList.get(curr);
        defCurrTextLabel.setText(curText);
        defCurrTextLabel.setEnabled(true);
        defTitleText.setText("");
        if (userMode.equals("C"))
            defCurrMessage.setText(getResources().getString(R.string.bookCurrMessage1));
        else
            defCurrMessage.setText(getResources().getString(R.string.bookCurrMessage2));

        // A new book has no entries yet, so the earliest and latest date rows are hidden.
        defEarliestLabel.setVisibility(View.GONE);
        defEarliestText.setVisibility(View.GONE);

        defLatestLabel.setVisibility(View.GONE);
        defLatestText.setVisibility(View.GONE);
        
        if (userMode.equals("C"))
            defTitleText.setHint(getResources().getString(R.string.nameBook));
        else
            defTitleText.setHint(getResources().getString(R.string.nameTracker));
        
        hideToolTips();
        
	    // With clDef visible, onPrepareOptionsMenu hides the print, export and report items.
	    invalidateOptionsMenu();

                // if more than 2 books ask for a review
                if (bookList.size() >= 3)
                    inAppReview();
    }

    // Functions for Edit Button
    public void editBook(View view)
    {
        // Set Title
        if (userMode.equals("C"))
        {
            // A cashbook ("C") can be turned into either tracker kind, while an "E" or "I" book
            // can only be turned into a cashbook, so only the matching convert buttons appear.
            setTitle(getResources().getString(R.string.editBook));
            convToETButton.setVisibility(View.VISIBLE);
            convToITButton.setVisibility(View.VISIBLE);
            convToCBButton.setVisibility(View.GONE);
        }
        else
        {
            if (userMode.equals("E"))
            {
                setTitle(getResources().getString(R.string.editTracker));
                convToETButton.setVisibility(View.GONE);
                convToITButton.setVisibility(View.GONE);
                convToCBButton.setVisibility(View.VISIBLE);
            }
            else
            {
                if (userMode.equals("I"))
                {
                    setTitle(getResources().getString(R.string.editTracker));
                    convToETButton.setVisibility(View.GONE);
                    convToITButton.setVisibility(View.GONE);
                    convToCBButton.setVisibility(View.VISIBLE);
                }
            }
        }
        
        // Tells saveBook to replace the row at cbListPosition instead of adding one.
        saveCaller = "editBook";
        
        clTop.setVisibility(View.GONE);
        clList.setVisibility(View.GONE);
        clDef.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        
        defEarliestLabel.setVisibility(View.VISIBLE);
        defEarliestText.setVisibility(View.VISIBLE);
        defLatestLabel.setVisibility(View.VISIBLE);
        defLatestText.setVisibility(View.VISIBLE);
        
        String bookId, bookType, bookTitle, currency, minorUnit, earliestDate, latestDate;
        // Reads the row last long-pressed; the edit button is shown only by the long-press
        // handler, so cbListPosition was set there.
        HashMap<String, String> map = bookList.get(cbListPosition);
        
        bookId = map.get("bookId");
        bookType = map.get("bookType");
        bookTitle = map.get("title");
        currency = map.get("currencyCode");
        minorUnit = map.get("minorUnit");
        earliestDate = map.get("earliestDate");
        latestDate = map.get("latestDate");
        
        defTitleText.setText(bookTitle);
        defEarliestText.setText("");
        defLatestText.setText("");
        
        // Stored dates are YYYYMMDD and are shown through formatDate; an empty value leaves the
        // field blank.
        if (earliestDate != null && !earliestDate.equals(""))
        {
            String formattedDate = formatDate(earliestDate);
            defEarliestText.setText(formattedDate);
        }

        if (latestDate != null && !latestDate.equals(""))
        {
            String formattedDate = formatDate(latestDate);
            defLatestText.setText(formattedDate);
        }

		// Falls back to the first currency when the book's code is not in the currency list.
		int selIndex = 0;
        if (currCodeList.contains(currency))
            selIndex = currCodeList.indexOf(currency);

        String curText = currTextCodeList.get(selIndex);
        defCurrTextLabel.setText(curText);
        defCurrTextLabel.setEnabled(true);

        // Set Currency not clickable if earliest or latest dates exist
        if (!earliestDate.equals("") || !latestDate.equals(""))
            defCurrTextLabel.setEnabled(false);

        // Cashbook currency can't be changed
        if (userMode.equals("C"))
        {
            // The currency stays locked for cashbooks even with no entries; for trackers it is
            // locked only once an earliest or latest date exists.
            defCurrTextLabel.setEnabled(false);
            defCurrMessage.setText(getResources().getString(R.string.bookCurrMessage1));
        }
        else
            defCurrMessage.setText(getResources().getString(R.string.bookCurrMessage2));
        
        invalidateOptionsMenu();
    }

    // Functions for Delete Button
    public void deleteBook(View view)
    {
        // The title of the selected row is formatted into the confirmation message.
        HashMap<String, String> map = bookList.get(cbListPosition);
        String bookTitle = map.get("title");
        
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Books.this);
        
        if (userMode.equals("C"))
        {
            alertDialog.setTitle(getResources().getString(R.string.deleteBook));
            alertDialog.setMessage(String.format(getResources().getString(R.string.deleteBookConfirmation), bookTitle));
        }
        else
        {
            alertDialog.setTitle(getResources().getString(R.string.deleteTracker));
            alertDialog.setMessage(String.format(getResources().getString(R.string.deleteTrackerConfirmation), bookTitle));
        }
        
        alertDialog.setIcon(android.R.drawable.ic_delete);
        
        alertDialog.setNegativeButton(getResources().getString(R.string.cancelBook), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        
        // Nothing is removed until the user confirms; the negative button only closes the dialog
        // and keeps the selection.
        alertDialog.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Every ON row is removed. When a row is removed, i and cnt step back so the row
                // that slides into slot i is not skipped. bookId is taken only from the removed
                // row, so with no row ON it stays "" and DB.deleteBook removes nothing.
                HashMap<String, String> map = new HashMap<>();
                String checkBox, bookId = "";
                int cnt = bookList.size();
                for (int i = 0; i < cnt; i++)
                {
                    map = bookList.get(i);
                    checkBox = map.get("checkBox");
                    if (checkBox.equals("ON"))
                    {
                        bookId = map.get("bookId");
                        bookList.remove(i);
                        i--;
                        cnt--;
                        cbCounter--;
                    }
                    if (cbCounter == 0)
                        break;
                }

                rAdapter.notifyDataSetChanged();
                
                invalidateOptionsMenu();
                
                DB.deleteBook(bookId);

                // Drops the preference entries kept under the book id plus "clBal" and
                // "lastTxnCurr", so no per-book settings remain for a deleted book.
                String key = bookId + "clBal";
                defaultSettings.edit().remove(key).apply();
                key = bookId + "lastTxnCurr";
                defaultSettings.edit().remove(key).apply();

                // Back to the list layout; cbCounter has already been counted down by the loop
                // above.
                clTop.setVisibility(View.VISIBLE);
                clList.setVisibility(View.VISIBLE);
                clDef.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            }
        });
        
        alertDialog.show();
    }

    // Functions for Save Button
    public void saveBook(View view)
    {
        // A save with no recorded caller is treated as an add.
        if (saveCaller == null || saveCaller.equals(""))
            saveCaller = "addBook";
        
        // The new or edited record takes the current mode letter as its type.
        bookType = userMode;

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // Title and currency must not be blank
        if (defTitleText.length() == 0)
        {
            // The snackbar is anchored to the definition panel; returning here leaves the panel
            // open with what the user typed.
            Snackbar.make(clDef, getResources().getString(R.string.titleNotBlank), Snackbar.LENGTH_SHORT).setAction(null, null).show();
            return;
        }

        if (defCurrTextLabel.getText().length() == 0)
        {
            Snackbar.make(clDef, getResources().getString(R.string.currNotBlank), Snackbar.LENGTH_SHORT).setAction(null, null).show();
            return;
        }

        // Only an add asks DBOps for a new id; for an edit this "0" is overwritten with the old
        // row's id below.
        String bookId = "0";

        if (saveCaller.equals("addBook"))
            bookId = DB.getNewBookId();
        
        // 1) Get Title
        String title = defTitleText.getText().toString();

        // 2) Get Currency
		String curTextDisplay = defCurrTextLabel.getText().toString();
		// The label text is looked up to get the index shared by the parallel lists, which then
		// gives the currency code and minor unit; the text must be one of the entries in
		// currTextCodeList.
		int position = currTextCodeList.indexOf(curTextDisplay);
        String currency = currCodeList.get(position);

        // 3) Get MinorUnit
        String minorUnit = currMinorUnitList.get(position);
        
        // 4) Build the book record
        HashMap<String, String> map = new HashMap<>();
        // New records start with no dates and unselected, using the same keys the list adapter
        // binds.
        map.put("bookId", bookId);
        map.put("bookType", bookType);
        map.put("title", title);
        map.put("currencyCode", currency);
        map.put("minorUnit", minorUnit);
        map.put("earliestDate", "");
        map.put("latestDate", "");
        map.put("checkBox", "OFF");

        if (saveCaller.equals("addBook"))
        {
            // The same map goes to the database and into bookList, which is the current mode's
            // static list, and is handed to Transactions further down.
            DB.addBook(map);

            bookList.add(map);
            
            rAdapter.notifyDataSetChanged();
        }

        if (saveCaller.equals("editBook"))
        {
            // The edited record keeps the old id and the old earliest and latest dates;
            // DB.editBook gets both old and new maps, and the row is replaced in place with
            // checkBox "OFF".
            HashMap<String, String> oldBook = bookList.get(cbListPosition);

            // Make sure BookId is correct, and keep the dates of the book's entries
            map.put("bookId", oldBook.get("bookId"));
            map.put("earliestDate", oldBook.get("earliestDate"));
            map.put("latestDate", oldBook.get("latestDate"));

            DB.editBook(oldBook, map);

            bookList.set(cbListPosition, map);

            rAdapter.notifyDataSetChanged();
        }

        clTop.setVisibility(View.VISIBLE);
        clList.setVisibility(View.VISIBLE);
        clDef.setVisibility(View.GONE);
        addButton.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        // After an edit the selected row was replaced by an OFF copy, and after an add nothing was
        // selected, so the count is set straight to 0 instead of running cancelBook's loop.
        cbCounter = 0;

        setTitle(this.title);
        
        showToolTips();

	invalidateOptionsMenu();
        
        // A new book is opened at once in Transactions over the default range.
        if (saveCaller.equals("addBook"))
        {
            Intent transactions = new Intent(this, Transactions.class);
            transactions.putExtra("hashmap", map);
            transactions.putExtra("startDate", monthStartDate);
            transactions.putExtra("endDate", currentDate);
            startActivity(transactions);
        }
    }

    // Functions for Cancel Button
    public void cancelBook(View view)
    {
        // Resets to the list layout and clears the ON rows; other code fires it through
        // cancelButton.performClick() as the common way to drop a selection or close the panel.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        clTop.setVisibility(View.VISIBLE);
        clList.setVisibility(View.VISIBLE);
        clDef.setVisibility(View.GONE);
        addButton.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

	    // Walks the rows until cbCounter reaches 0, stopping once the counted ON rows are cleared;
	    // the maps are changed in place, so no set() call is needed.
	    if (cbCounter > 0)
	    {
            HashMap<String, String> map = new HashMap<>();
            String checkBox;
	        int cnt = bookList.size();
	        for (int i = 0; i < cnt; i++)
	        {
	            map = bookList.get(i);
	            checkBox = map.get("checkBox");
	            if (checkBox.equals("ON"))
	            {
	                cbCounter--;
	                map.put("checkBox", "OFF");
	            }
                
	                if (cbCounter == 0)
	                break;
	        }

	        rAdapter.notifyDataSetChanged();
	    }

        // Restore the main title
        setTitle(title);

	    invalidateOptionsMenu();
    }
	
	// Functions for ConvToCB Button
	public void convToCB(View view)
	{
		// Turns the selected tracker into a cashbook: DBOps is asked first whether the conversion
		// is allowed, and an error dialog is shown if not.
		String bookId, bookType, bookTitle;
		
		HashMap<String, String> map = bookList.get(cbListPosition);
		
		bookId = map.get("bookId");
		bookType = map.get("bookType");
		bookTitle = map.get("title");
		
		boolean canConv = DB.checkConvBook(bookId, bookType, "C");
		if (canConv)
		{
			DB.convBook(bookId, bookType, "C");
            // Only this conversion rebuilds balances afterwards; the two tracker conversions skip
            // it.
            DB.rebuildBals();
			
			// Cancel runs before the row moves, so its ON flag is cleared and cbCounter drops to 0
			// while the map is still in bookList.
			cancelButton.performClick();
			
            Snackbar.make(clList, String.format(getResources().getString(R.string.conv2CBSuccess), bookTitle), Snackbar.LENGTH_LONG).setAction(null, null).show();
			
			// The same map moves to the cashbook list with its type changed and is removed from
			// the current list by index.
			map.put("bookType", "C");
			cBookList.add(map);
			bookList.remove(cbListPosition);

			// Setting spinner position 0 makes its listener show the cashbook list, now holding
			// the moved book; the snackbar above is anchored to clList.
			modeSpinner.setSelection(0);
		}
		else
		{
			errorAlert(String.format(getResources().getString(R.string.conv2CBFailed), bookTitle));
		}
	}

	// Functions for ConvToET Button
	public void convToET(View view)
	{
		// Same steps as convToCB for a cashbook becoming type "E", without the balance rebuild,
		// ending on spinner position 1.
		String bookId, bookType, bookTitle;
		
		HashMap<String, String> map = bookList.get(cbListPosition);
		
		bookId = map.get("bookId");
		bookType = map.get("bookType");
		bookTitle = map.get("title");
		
		boolean canConv = DB.checkConvBook(bookId, bookType, "E");
		if (canConv)
		{
			DB.convBook(bookId, bookType, "E");
			
			cancelButton.performClick();
			
            Snackbar.make(clList, String.format(getResources().getString(R.string.conv2ETSuccess), bookTitle), Snackbar.LENGTH_LONG).setAction(null, null).show();
			
			map.put("bookType", "E");
			eBookList.add(map);
			bookList.remove(cbListPosition);

			modeSpinner.setSelection(1);
		}
		else
		{
			errorAlert(String.format(getResources().getString(R.string.conv2ETFailed), bookTitle));
		}
	}

	// Functions for ConvToIT Button
	public void convToIT(View view)
	{
		// Same steps for a cashbook becoming type "I", ending on spinner position 2 so the income
		// list is shown.
		String bookId, bookType, bookTitle;
		
		HashMap<String, String> map = bookList.get(cbListPosition);
		
		bookId = map.get("bookId");
		bookType = map.get("bookType");
		bookTitle = map.get("title");
		
		boolean canConv = DB.checkConvBook(bookId, bookType, "I");
		if (canConv)
		{
			DB.convBook(bookId, bookType, "I");
			
			cancelButton.performClick();
			
            Snackbar.make(clList, String.format(getResources().getString(R.string.conv2ITSuccess), bookTitle), Snackbar.LENGTH_LONG).setAction(null, null).show();
			
			map.put("bookType", "I");
			iBookList.add(map);
			bookList.remove(cbListPosition);

			modeSpinner.setSelection(2);
		}
		else
		{
			errorAlert(String.format(getResources().getString(R.string.conv2ITFailed), bookTitle));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.menu_books, menu);
	    return true;
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Runs after each invalidateOptionsMenu(); visibility depends on cbCounter and on whether
		// the definition panel is open.
		MenuItem printBook = menu.findItem(R.id.printBook);
		MenuItem exportFileBook = menu.findItem(R.id.exportFile);
		MenuItem exportMailBook = menu.findItem(R.id.exportMail);
		MenuItem reportAll = menu.findItem(R.id.reportAll);
		
		// Print and the two exports act on one selected book, so they show only with a selection
		// and the panel closed.
		if (cbCounter <= 0 || clDef.getVisibility() == View.VISIBLE)
		{
		    exportFileBook.setVisible(false);
		    exportMailBook.setVisible(false);
		    printBook.setVisible(false);
		}
		else
		{
		    exportFileBook.setVisible(true);
		    exportMailBook.setVisible(true);
		    printBook.setVisible(true);
		}
		
		// The all-books report shows only with two or more books in the current list, no selection
		// and the panel closed.
		if (bookList.size() <= 1 || cbCounter != 0 || clDef.getVisibility() == View.VISIBLE)
		    reportAll.setVisible(false);
		else
		    reportAll.setVisible(true);
		
	    return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final String subject;
	    
        switch (item.getItemId())
        {
            case R.id.settings:
                // Settings and the terms page are both served by Service and told apart by the
                // "call" extra.
                Intent intent = new Intent(this, Service.class);
                intent.putExtra("call", "settings");
                startActivity(intent);
                return true;
            case R.id.otherApps:
               // Picks the store page for other apps from the installer name; each later matching
               // check overwrites the earlier one, and with no match the market search URI is
               // kept.
               if (installSource == null)
                 installSource = "not found";

				String uriString= "market://search?q=pub:ExampleDev";
			   
		       if (installSource.contains("amazon"))
		         uriString= "http://www.amazon.com/gp/mas/dl/android?p=com.norlarix.cashbook&showAll=1";
		       if (installSource.contains("nokia") || installSource.contains("opera"))
		         uriString= "http://android.oms.apps.bemobi.com/en_gb/?vendor_id=000000";
		       if (installSource.contains("samsung"))
		         uriString= "http://www.samsungapps.com/appquery/sellerProductList.as?SellerID=000000000000";
		    
		       startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriString)));
		       return true;

	    case R.id.contactDev:
		       // Each subject falls back to the one before it in the chain, so when several
		       // installer checks match the last one decides, and with none the plain subject is
		       // used.
		       subject = "Android - " + getResources().getString(R.string.app_name);
		       final String amzSubject = installSource.contains("amazon")? "Android Amazon - " + getResources().getString(R.string.app_name): subject;
		       final String nkSubject = (installSource.contains("nokia") || installSource.contains("opera"))? "Android Nokia - " + getResources().getString(R.string.app_name): amzSubject;
		       final String samSubject = installSource.contains("samsung")? "Android Samsung - " + getResources().getString(R.string.app_name): nkSubject;
		       
			   Intent intent1 = new Intent(android.content.Intent.ACTION_SEND);
		       intent1.setType("text/plain");
			   intent1.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
		       intent1.putExtra(android.content.Intent.EXTRA_SUBJECT, samSubject);
		       startActivity(Intent.createChooser(intent1, "Send mail..."));
		       return true;

	    case R.id.aboutApp:
		       AlertDialog.Builder alertDialog = new AlertDialog.Builder(Books.this);
		       alertDialog.setTitle(getResources().getString(R.string.aboutApp));
		       alertDialog.setMessage(getResources().getString(R.string.appInfo));
		       alertDialog.setIcon(R.mipmap.ic_launcher);
            alertDialog.setNegativeButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener()
            {
			@Override
                	public void onClick(DialogInterface dialog, int which)
            {
			    dialog.cancel();
            }
		    });

		    alertDialog.setPositiveButton(getResources().getString(R.string.terms), new DialogInterface.OnClickListener()
		    {
			@Override
		           public void onClick(DialogInterface dialog, int which)
			{
                ni = cm.getActiveNetworkInfo();
			    if (ni != null)
			    	termsOfUsage();
			}
		    });
		    alertDialog.show();
		    return true;
	
        case R.id.terms:
			ni = cm.getActiveNetworkInfo();
			if (ni != null)
				termsOfUsage();
			return true;

		case R.id.printBook:
			// The selected map is read before cancel clears the selection; the book's own earliest
			// and latest dates become the range, with monthStartDate and currentDate used when
			// either is empty.
			HashMap<String, String> map = bookList.get(cbListPosition);
			
			cancelButton.performClick();
			
			String start, end;
			
			start = map.get("earliestDate");
            if (start == null || start.equals(""))
                start = monthStartDate;
			
			end = map.get("latestDate");
            if (end == null || end.equals(""))
                end = currentDate;
			
			Intent transactions = new Intent(this, Transactions.class);
			transactions.putExtra("hashmap", map);
			transactions.putExtra("startDate", start);
			transactions.putExtra("endDate", end);
			transactions.putExtra("callMethod", "printBook");
			startActivity(transactions);
			
			return true;

            case R.id.exportFile:
			// Same steps as printing, but Transactions gets callMethod "exportFile".
			HashMap<String, String> map2 = bookList.get(cbListPosition);
			
			cancelButton.performClick();
			
			String start2, end2;
			
			start2 = map2.get("earliestDate");
            if (start2 == null || start2.equals(""))
                start2 = monthStartDate;
			
			end2 = map2.get("latestDate");
            if (end2 == null || end2.equals(""))
                end2 = currentDate;
			
			Intent transactions2 = new Intent(this, Transactions.class);
			transactions2.putExtra("hashmap", map2);
			transactions2.putExtra("startDate", start2);
			transactions2.putExtra("endDate", end2);
			transactions2.putExtra("callMethod", "exportFile");
			startActivity(transactions2);
			
			return true;

            case R.id.exportMail:
            // Same steps as printing, but Transactions gets callMethod "exportMail".
            HashMap<String, String> map3 = bookList.get(cbListPosition);
            
            cancelButton.performClick();
            
            String start3, end3;
            
            start3 = map3.get("earliestDate");
            if (start3 == null || start3.equals(""))
                start3 = monthStartDate;
            
            end3 = map3.get("latestDate");
            if (end3 == null || end3.equals(""))
                end3 = currentDate;
            
            Intent transactions3 = new Intent(this, Transactions.class);
            transactions3.putExtra("hashmap", map3);
            transactions3.putExtra("startDate", start3);
            transactions3.putExtra("endDate", end3);
            transactions3.putExtra("callMethod", "exportMail");
            startActivity(transactions3);
            
            return true;
        
            case R.id.shareApp:
            // Shares a text listing store links built from the package name; when the installer
            // matches one of the checks below, that store's link moves to the front.
            String appName = getApplication().getPackageName();
            String googlePlay = "Google Play Store: https://play.google.com/store/apps/details?id=" + appName;
        	String galaxyStore = "Samsung Galaxy Store: http://apps.samsung.com/appquery/appDetail.as?appId=" + appName;
        	String amazonAppstore = "Amazon Appstore: http://www.amazon.com/gp/mas/dl/android?p=" + appName;
			String windowsStore = "Microsoft Store: ";
        	String storeLinks = "\n\n" + googlePlay + "\n\n" + galaxyStore + "\n\n" + amazonAppstore + 
								   "\n\nApple App Store: https://apps.apple.com/app/id0000000000" + "\n\n" + windowsStore + "https://www.microsoft.com/store/apps/000000000000";
			
			if (installSource.contains("amazon"))
				storeLinks = "\n\n" + amazonAppstore + "\n\n" + googlePlay + "\n\n" + galaxyStore + 
								"\n\nApple App Store: https://apps.apple.com/app/id0000000000" + "\n\n" + windowsStore + "https://www.microsoft.com/store/apps/000000000000";
			if (installSource.contains("samsung"))
				storeLinks = "\n\n" + galaxyStore + "\n\n" + googlePlay + "\n\n" + amazonAppstore + 
								"\n\nApple App Store: https://apps.apple.com/app/id0000000000" + "\n\n" + windowsStore + "https://www.microsoft.com/store/apps/000000000000";
			
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.messageText) + " " + storeLinks);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
            return true;
        
            case R.id.reportAll:
            // Offers a transactions or a summary report over all books of the current mode, titled
            // with the spinner's visible text.
            AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(Books.this);
            
            alertDialog2.setTitle(String.format(getResources().getString(R.string.allBooksMessage), modeSpinner.getSelectedItem().toString()));
            alertDialog2.setIcon(R.drawable.baseline_pages_24);

	            alertDialog2.setItems(new CharSequence[]
	            {
		                getResources().getString(R.string.transactions),
		                getResources().getString(R.string.summary),
            }, new DialogInterface.OnClickListener()
            {
		@Override
                public void onClick(DialogInterface dialog, int which)
                {
                    HashMap<String, String> map = new HashMap<>();

                    switch (which)
                    {
                        case 0:
                            map = new HashMap<>();
                            // The record is built here rather than taken from a list, with fixed
                            // id "XXXT" and currency "XXX"; like a real book it is saved as
                            // "bookId" and opened over the default range.
                            map.put("bookId", "XXXT");
                            map.put("bookType", userMode);
                            map.put("title", String.format(getResources().getString(R.string.allBooks), modeSpinner.getSelectedItem().toString()));
                            map.put("currencyCode", "XXX");
                            map.put("minorUnit", "0");
                            map.put("earliestDate", monthStartDate);
                            map.put("latestDate", currentDate);
                            map.put("checkBox", "OFF");
                            
                            defaultSettings.edit().putString("bookId", "XXXT").apply();
                            
                            Intent trans = new Intent(Books.this, Transactions.class);
                            trans.putExtra("hashmap", map);
                            trans.putExtra("startDate", monthStartDate);
                            trans.putExtra("endDate", currentDate);
                            trans.putExtra("callMethod", "");
                            startActivity(trans);
                            
                            break;
                        case 1:
                            map = new HashMap<>();
                            // Same record for the summary choice, differing only by the id "XXXS".
                            map.put("bookId", "XXXS");
                            map.put("bookType", userMode);
                            map.put("title", String.format(getResources().getString(R.string.allBooks), modeSpinner.getSelectedItem().toString()));
                            map.put("currencyCode", "XXX");
                            map.put("minorUnit", "0");
                            map.put("earliestDate", monthStartDate);
                            map.put("latestDate", currentDate);
                            map.put("checkBox", "OFF");
                            
                            defaultSettings.edit().putString("bookId", "XXXS").apply();
                            
                            Intent trans2 = new Intent(Books.this, Transactions.class);
                            trans2.putExtra("hashmap", map);
                            trans2.putExtra("startDate", monthStartDate);
                            trans2.putExtra("endDate", currentDate);
                            trans2.putExtra("callMethod", "");
                            startActivity(trans2);
                            
                            break;
                    }
                }
            });

            alertDialog2.setNegativeButton(getResources().getString(R.string.cancelBook), new DialogInterface.OnClickListener()
            {
		@Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });
            
            alertDialog2.show();
            
            return true;
            
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the terms screen through Service with "call" set to "terms"; both callers check for a
     * network first.
     */
    protected void termsOfUsage()
    {
        Intent intent = new Intent(this, Service.class);
        intent.putExtra("call", "terms");
        startActivity(intent);
    }

	// Show Tool Tips if applicable
    public void showToolTips()
    {
		// Starts with all tooltips hidden, so only the conditions below turn any on.
		modeTT.setVisibility(View.GONE);
		newTT.setVisibility(View.GONE);
		rowTT.setVisibility(View.GONE);

	    // An empty or "ON" setting shows tooltips; any other stored value stops here with all of
	    // them hidden.
	    String showTooltips = defaultSettings.getString("tooltips", "");
	    if (showTooltips != null)
	    {
		if (!showTooltips.equals("") && !showTooltips.equals("ON"))
		    return;
	    }

	    // With no books, the mode and new-book tips point the user at creating one.
	    if (bookList.size() == 0)
	    {
            modeTT.setVisibility(View.VISIBLE);
		    newTT.setVisibility(View.VISIBLE);
	    }

	    // With exactly one book that has no earliest date yet, the row tip is shown.
	    if (bookList.size() == 1)
	    {
            HashMap<String, String> map = bookList.get(0);
            String earliestDate = map.get("earliestDate");
            if (earliestDate == null || earliestDate.equals(""))
                rowTT.setVisibility(View.VISIBLE);
	    }
    }
    
    public void hideToolTips()
    {
        // Hides all three tips; called whenever the list leaves its plain state or the screen
        // pauses.
        modeTT.setVisibility(View.GONE);
	    newTT.setVisibility(View.GONE);
	    rowTT.setVisibility(View.GONE);
    }

    // Ask user for a Google Play in-app review
    public void inAppReview()
    {
        // Requests review info asynchronously and launches the review flow only when that request
        // succeeds; a failed request is ignored, and the finished flow's result is not used.
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task ->
        {
		if (task.isSuccessful())
		{
		    // We got the ReviewInfo object
		    ReviewInfo reviewInfo = task.getResult();
		    Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
		    flow.addOnCompleteListener(tsk ->
		    {
			// Nothing to do once the review flow has finished
		    });
		}
		});
    }

    /**
     * Shows msg in a dialog whose Done button only closes it; the convert actions use it when a
     * conversion is refused.
     */
    public void errorAlert(String msg)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Books.this);
        alertDialog.setTitle(getResources().getString(R.string.error));
        alertDialog.setMessage(msg);
        alertDialog.setIcon(android.R.drawable.stat_notify_error);
        alertDialog.setNegativeButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }
}
