/*
 * Runs the settings screen and the terms screen as one activity, picked by the "call" extra: terms
 * loads a bundled HTML page into a WebView, while settings fills labels and spinners from the
 * "localPreferences" file and writes changes back through dialogs and spinner listeners. A list
 * panel in the same layout shows one of four lookup lists at a time; currentList, set by the
 * maintain methods, decides which DBOps methods addItem, editItem and deleteItem call. Backup and
 * restore go through the system document picker, and fileIntentCode records which of the two
 * requests onActivityResult is answering. Changes that affect the Books screen set restartBooks,
 * which onStop reads when this activity is finishing.
 */
package com.norlarix.cashbook;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The public methods that take a single View have the signature of layout click handlers.
 * onBackPressed steps back from the list panel to settings before it finishes the activity.
 */
public class Service extends AppCompatActivity {

    /**
     * Created once in onCreate and kept for the activity's lifetime; the list panel, the item
     * dispatch methods and rebuildBalances all go through it.
     */
    DBOps DB;

    /**
     * Holds "" until a date pattern change, a start-date change or a completed restore sets it to
     * "Y"; onStop is its only reader.
     */
    String restartBooks = "";

    /**
     * The three panels swap by visibility. Settings needs both scrollView and settingsLayout
     * visible, so every switch sets all four views to keep exactly one panel showing.
     */
    WebView webView;
    ScrollView scrollView;
    ConstraintLayout settingsLayout;
    ConstraintLayout listLayout;
    ListView listView;

    /**
     * These labels show the stored preferences and are rewritten in place when a dialog saves, so
     * the screen stays current without a reload.
     */
    TextView cashierLabel, themeLabel;
    TextView businessNameLabel, businessAddressLabel;
    TextView businessContactLabel, businessRegLabel;
    ToggleButton tooltipsToggleButton;

    /**
     * Every preference key this screen reads or writes lives in this file; toggleTooltips opens
     * the same file again by name.
     */
    SharedPreferences defaultSettings;
    /**
     * Cached copies of the stored strings. The dialogs start from these values and compare their
     * input with them, so only changed fields get written.
     */
    String username, businessname, businessaddress, businesscontact, businessreg;

    /**
     * Backing list for itemsAdapter, rebuilt by each maintain method. Edits, adds and deletes
     * change it in place and then notify the adapter, so the rows stay in step with the database
     * without fetching again.
     */
    ArrayList<String> itemsList;
    /**
     * One of "heads", "units", "methods" or "partners", assigned only by the maintain methods; it
     * is null until one of them has run.
     */
    String currentList;
    /**
     * Text of the row tapped last. The edit and delete callbacks read it after the dialog closes,
     * so it must still hold the old text when editItem or deleteItem is called.
     */
    String itemClicked;
    ArrayAdapter itemsAdapter;
    /**
     * Set by the maintain methods for the add dialog: addButtonText becomes its title, and
     * hintText becomes both the field hint and the item name in the add confirmation.
     */
    String addButtonText, hintText;
    FloatingActionButton addButton;

    /**
     * Database file name, used to find the live file through getDatabasePath, as the prefix of
     * backup names and as the first table the restore check looks for.
     */
    String DB_NAME = "books";
    /**
     * Filled by the backup dialog as zero-padded YYYYMMDD and HHMMSS strings.
     */
    String currentDate, currentTime;
    /**
     * Suggested backup name in the form books_YYYYMMDD_HHMMSS.backup; exportFileAutoLocation
     * reuses it, so it holds whatever the last backup dialog built.
     */
    String backupFilename;
    /**
     * 1 marks a backup request and 2 a restore request. It is set just before the picker starts,
     * and onActivityResult accepts only a requestCode equal to it.
     */
    int fileIntentCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service);

        webView = findViewById(R.id.webview);
        scrollView = findViewById(R.id.scrollView);
        settingsLayout = findViewById(R.id.settingsLayout);
        listLayout = findViewById(R.id.listLayout);
        listView = findViewById(R.id.listView);
        Spinner dateFormatSpinner = findViewById(R.id.dateFormatSpinner);
        Spinner userViewSpinner = findViewById(R.id.userViewSpinner);
        Spinner startDateSpinner = findViewById(R.id.setStartDateSpinner);
        addButton = findViewById(R.id.addButton);
        tooltipsToggleButton = findViewById(R.id.tooltipsToggleButton);
        defaultSettings = getSharedPreferences("localPreferences", Context.MODE_PRIVATE);

        themeLabel = findViewById(R.id.themeLabel);
        cashierLabel = findViewById(R.id.cashierLabel);
        businessNameLabel = findViewById(R.id.businessNameLabel);
        businessAddressLabel = findViewById(R.id.businessAddressLabel);
        businessContactLabel = findViewById(R.id.businessContactLabel);
        businessRegLabel = findViewById(R.id.businessRegLabel);

        // Hide all views initially
        webView.setVisibility(View.GONE);
        settingsLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);

        // Check whether it is Terms or Settings
        String call = getIntent().getStringExtra("call");
        // "terms" shows the EULA asset, and "settings" shows the scrollable settings panel. Any
        // other value leaves all four views hidden from the first step above.
        if(call.equals("terms")) {
            setTitle(getResources().getString(R.string.terms));
            webView.setVisibility(View.VISIBLE);
            settingsLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            listLayout.setVisibility(View.GONE);
            webView.loadUrl("file:///android_asset/eula.html");
        }
        if(call.equals("settings")) {
            setTitle(getResources().getString(R.string.settings));
            webView.setVisibility(View.GONE);
            settingsLayout.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
        }

        // Placer with theme
        String theme = defaultSettings.getString("theme", "");
        // The stored theme is "light", "dark" or missing, because changeTheme removes the key for
        // the default. Missing, empty or any other value shows the default label.
        if(theme != null && !theme.equals("")) {
            switch (theme) {
                case "light":
                    themeLabel.setText(String.format(getResources().getString(R.string.themeLabel), getResources().getString(R.string.themeLight)));
                    break;
                case "dark":
                    themeLabel.setText(String.format(getResources().getString(R.string.themeLabel), getResources().getString(R.string.themeDark)));
                    break;
                default:
                    themeLabel.setText(String.format(getResources().getString(R.string.themeLabel), getResources().getString(R.string.themeDef)));
            }
        } else {
            themeLabel.setText(String.format(getResources().getString(R.string.themeLabel), getResources().getString(R.string.themeDef)));
        }

        // Placer with username
        username = defaultSettings.getString("username", "");
        // Apostrophes are stripped here just as changeCashier strips them before saving. An empty
        // name is shown as "anon" on the label, and the field itself stays empty.
        username = username.replace("'","");
        cashierLabel.setText(String.format(getResources().getString(R.string.cashierLabel), username));
        if(username == null || username.equals("")) cashierLabel.setText(String.format(getResources().getString(R.string.cashierLabel), "anon"));

        // Placer with business name
        businessname = defaultSettings.getString("businessname", "");
        // Each business label shows its stored text, or the field's own resource label as a
        // placeholder when nothing is stored. The same pattern repeats for address, contact and
        // registration.
        businessNameLabel.setText(businessname);
        if(businessname == null || businessname.equals("")) businessNameLabel.setText(getResources().getString(R.string.businessNameLabel));

        // Placer with business address
        businessaddress = defaultSettings.getString("businessaddress", "");
        businessAddressLabel.setText(businessaddress);
        if(businessaddress == null || businessaddress.equals("")) businessAddressLabel.setText(getResources().getString(R.string.businessAddressLabel));

        // Placer with business contact
        businesscontact = defaultSettings.getString("businesscontact", "");
        businessContactLabel.setText(businesscontact);
        if(businesscontact == null || businesscontact.equals("")) businessContactLabel.setText(getResources().getString(R.string.businessContactLabel));

        // Placer with business registration
        businessreg = defaultSettings.getString("businessreg", "");
        businessRegLabel.setText(businessreg);
        if(businessreg == null || businessreg.equals("")) businessRegLabel.setText(getResources().getString(R.string.businessRegLabel));

        // Set tooltips toggle button
        String tooltips = defaultSettings.getString("tooltips", "");
        // Tooltips count as on when the key is missing or empty, as well as when it is "ON". Any
        // other stored value, such as the "OFF" written by toggleTooltips, unchecks the button.
        if(tooltips == null || tooltips.equals("") || tooltips.equals("ON")) {
            tooltipsToggleButton.setChecked(true);
        } else {
            tooltipsToggleButton.setChecked(false);
        }

        // Placer with set date format item selected
        final String userDatePattern = defaultSettings.getString("datePattern", "");
        // The stored pattern is matched against the entries of the date pattern array to find the
        // spinner position. If it is the third entry, index reaches 2 and that row is selected.
        // When no entry matches, the loop ends without changing the selection.
        if(userDatePattern != null && !userDatePattern.equals("")) {
            final String dateFormats[] = getResources().getStringArray(R.array.datePatternSpinner);
            int index = 0;
            for (String dateFormat : dateFormats) {
                if (dateFormat.equals(userDatePattern)) {
                    dateFormatSpinner.setSelection(index);
                    break;
                }
                index++;
            }
        } else {
            dateFormatSpinner.setSelection(0);
        }

        // Default user view
        String defaultUserView = defaultSettings.getString("defaultUserView", "txns");
        // "txns" maps to position 0. Any other non-empty value maps to position 1, which is the
        // "summary" value the listener below writes.
        if(defaultUserView != null && !defaultUserView.equals("")) {
            if(defaultUserView.equals("txns")) userViewSpinner.setSelection(0);
            else userViewSpinner.setSelection(1);
        } else {
            userViewSpinner.setSelection(0);
        }

        // Placer with set start date default selected
        final int oldDateSetting = defaultSettings.getInt("userStartDateSetting", 0);
        // Stored day offsets -60, -45, -30, -15, -10 and -5 map to positions 1 through 6. Zero or
        // any other value maps to position 0. startDateListener applies the reverse mapping, so
        // -30 and position 3 correspond both ways.
        switch (oldDateSetting) {
            case -60:
                startDateSpinner.setSelection(1);
                break;
            case -45:
                startDateSpinner.setSelection(2);
                break;
            case -30:
                startDateSpinner.setSelection(3);
                break;
            case -15:
                startDateSpinner.setSelection(4);
                break;
            case -10:
                startDateSpinner.setSelection(5);
                break;
            case -5:
                startDateSpinner.setSelection(6);
                break;
            default:
                startDateSpinner.setSelection(0);
                break;
        }

        // Listens to changes in date format selection
        AdapterView.OnItemSelectedListener dateFormatListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String selectedItem = parent.getItemAtPosition(pos).toString();
                // Position 0 stores an empty pattern, which the next load treats as no user
                // pattern. Leaving a stored pattern for it restarts Books like any other change.
                if(pos == 0) {
                    defaultSettings.edit().putString("datePattern", "").apply();
                    if(!userDatePattern.equals("")) restartBooks = "Y";
                } else {
                    // For positions above 0, a pattern different from the one loaded is stored and
                    // flags a restart. Picking the loaded pattern again writes nothing and sets no
                    // flag.
                    if(userDatePattern != null && !selectedItem.equals(userDatePattern))
                        defaultSettings.edit().putString("datePattern", selectedItem).apply();
                    if(!selectedItem.equals(userDatePattern))
                        restartBooks = "Y";
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        };
        dateFormatSpinner.setOnItemSelectedListener(dateFormatListener);

        // Listens to changes in user view default selection
        AdapterView.OnItemSelectedListener userViewListener = new AdapterView.OnItemSelectedListener() {
            // Writes the choice on every callback, changed or not, and never touches restartBooks,
            // because this setting does not make Books restart.
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if(pos == 0) {
                    defaultSettings.edit().putString("defaultUserView", "txns").apply();
                } else {
                    defaultSettings.edit().putString("defaultUserView", "summary").apply();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        };
        userViewSpinner.setOnItemSelectedListener(userViewListener);

        // Listens to changes in default date start view selection
        AdapterView.OnItemSelectedListener startDateListener = new AdapterView.OnItemSelectedListener() {
            // Kept as a field of the listener and rewritten on each selection. The comparison
            // below is always against oldDateSetting as read in onCreate, not against the last
            // value written.
            int newDateSetting = 0;
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                switch (pos) {
                    case 1:
                        newDateSetting = -60;
                        break;
                    case 2:
                        newDateSetting = -45;
                        break;
                    case 3:
                        newDateSetting = -30;
                        break;
                    case 4:
                        newDateSetting = -15;
                        break;
                    case 5:
                        newDateSetting = -10;
                        break;
                    case 6:
                        newDateSetting = -5;
                        break;
                    default:
                        newDateSetting = 0;
                        break;
                }
                if(newDateSetting != oldDateSetting) {
                    defaultSettings.edit().putInt("userStartDateSetting", newDateSetting).apply();
                    restartBooks = "Y";
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        };
        startDateSpinner.setOnItemSelectedListener(startDateListener);

        // Connect to database for this session
        DB = new DBOps(this);

        // Initiate AlertDialog for editing and deleting item
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                String itemName = "";
                itemClicked = itemsList.get(position);
                final EditText editText = new EditText(Service.this);
                editText.setText(itemClicked);
                if(currentList.equals("heads")) {
                    itemName = getResources().getString(R.string.account);
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
                    editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                }
                if(currentList.equals("units")) {
                    itemName = getResources().getString(R.string.unit);
                    editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
                }
                if(currentList.equals("methods")) {
                    itemName = getResources().getString(R.string.payMethod);
                    editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
                    editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                }
                if(currentList.equals("partners")) {
                    itemName = getResources().getString(R.string.partner);
                    editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
                    editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                }
                // Placers for AlertDialog
                final String deleteAlertMessage = String.format(getResources().getString(R.string.deleteConfirmationSettings), itemName, itemClicked);
                final String deleteAlertTitle = String.format(getResources().getString(R.string.deleteItem), itemName);
                final String editConfirmation = String.format(getResources().getString(R.string.editItemConfirmation), itemName, itemClicked);
                final String deleteConfirmation = String.format(getResources().getString(R.string.deleteItemConfirmation), itemName, itemClicked);
                AlertDialog.Builder builder = new AlertDialog.Builder(Service.this);
                builder.setTitle(itemName);
                builder.setMessage(itemClicked);
                builder.setView(editText);
                builder.setIcon(android.R.drawable.ic_menu_edit);
                builder.setPositiveButton(getResources().getString(R.string.saveTxn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String editedItem = editText.getText().toString();
                        // If it is blank or unchanged, treat as cancel button, else do the update of item
                        if(editedItem.equals(itemClicked) || editedItem.length() == 0) {
                            // "Cancel" button
                        } else {
                            // The row at the tapped position is replaced first and the adapter
                            // redrawn, and then the database is updated by old and new text. For
                            // example, row 2 "Cash" edited to "Till" sets itemsList[2] to "Till"
                            // and calls editItem("Cash", "Till").
                            itemsList.set(position, editedItem);
                            itemsAdapter.notifyDataSetChanged();
                            editItem(itemClicked, editedItem);
                            Snackbar.make(listLayout, editConfirmation, Snackbar.LENGTH_SHORT).setAction(null, null).show();
                        }
                    }
                });
                builder.setNeutralButton(getResources().getString(R.string.cancelTxn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // "Cancel" button
                    }
                });
                // Only the positive button of this second dialog deletes. Its cancel button just
                // closes the confirmation, which leaves the list and the database untouched.
                builder.setNegativeButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Request confirmation to delete selected entry
                        AlertDialog.Builder builder = new AlertDialog.Builder(Service.this);
                        builder.setTitle(deleteAlertTitle);
                        builder.setMessage(deleteAlertMessage);
                        builder.setIcon(android.R.drawable.ic_delete);
                        builder.setNegativeButton(getResources().getString(R.string.cancelTxn), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The row is removed by position and then deleted from the
                                // database by its text, which itemClicked still holds.
                                itemsList.remove(position);
                                itemsAdapter.notifyDataSetChanged();
                                deleteItem(itemClicked);
                                Snackbar.make(listLayout, deleteConfirmation, Snackbar.LENGTH_SHORT).setAction(null, null).show();
                            }
                        });
                        builder.show();
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // restartBooks is set to "Y" by a changed date pattern, a changed start-date setting or a
        // successful restore, and nothing in this class resets it. Books is started only when
        // this screen is left, not when a document picker covers it, so the picker's result still
        // arrives here. FLAG_ACTIVITY_CLEAR_TOP clears any activities above Books in the task, and
        // it shows with the new settings.
        if(restartBooks.equals("Y") && isFinishing()) {
            Intent goBooks = new Intent(getApplicationContext(), Books.class);
            goBooks.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(goBooks);
        }
    }

    /**
     * The three choices map to a stored "light", a stored "dark" or a removed key, and to
     * AppCompat night modes NO, YES and FOLLOW_SYSTEM. recreate() then rebuilds this activity
     * under the new mode.
     */
    public void changeTheme(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Service.this);
        builder.setTitle(getResources().getString(R.string.changeTheme));
        CharSequence themeList[] = new CharSequence[] {getResources().getString(R.string.themeLight), getResources().getString(R.string.themeDark), getResources().getString(R.string.themeDef)};
        builder.setItems(themeList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case 0:
                        defaultSettings.edit().putString("theme", "light").apply();
                        themeLabel.setText(String.format(getResources().getString(R.string.themeLabel), getResources().getString(R.string.themeLight)));
                        // apply() updates the in-memory preferences at once, so the onCreate that
                        // runs after recreate() already reads the new theme value for its label.
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                        recreate();
                        break;
                    case 1:
                        defaultSettings.edit().putString("theme", "dark").apply();
                        themeLabel.setText(String.format(getResources().getString(R.string.themeLabel), getResources().getString(R.string.themeDark)));
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                        recreate();
                        break;
                    case 2:
                        defaultSettings.edit().remove("theme").apply();
                        themeLabel.setText(String.format(getResources().getString(R.string.themeLabel), getResources().getString(R.string.themeDef)));
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                        recreate();
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Prefills the cached name, capped at 20 characters. Save strips apostrophes and stores the
     * result only if it differs from the cached name. An emptied name is stored as an empty
     * string, and onCreate shows it as "anon" next time.
     */
    public void changeCashier(View view) {
        final EditText editText = new EditText(Service.this);
        editText.setHint(getResources().getString(R.string.cashier));
        editText.setText(username);
        editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
        AlertDialog.Builder builder = new AlertDialog.Builder(Service.this);
        builder.setTitle(getResources().getString(R.string.cashier));
        builder.setView(editText);
        builder.setMessage(getResources().getString(R.string.cashierMessage));
        builder.setIcon(android.R.drawable.ic_menu_myplaces);
        builder.setPositiveButton(getResources().getString(R.string.saveTxn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String newname = editText.getText().toString().replace("'", "");
                if(!newname.equals(username)) {
                    username = newname;
                    defaultSettings.edit().putString("username", username).apply();
                    cashierLabel.setText(String.format(getResources().getString(R.string.cashierLabel), username));
                }
            }
        });
        builder.setNeutralButton(getResources().getString(R.string.cancelTxn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // "Cancel" button
            }
        });
        builder.show();
    }

    /**
     * Builds four 50-character fields stacked in a vertical LinearLayout as the dialog's view.
     * Name and address get sentence capitalisation; contact and registration keep the default
     * input type.
     */
    public void changeBusinessDetails(View view) {
        final EditText bname = new EditText(Service.this);
        bname.setHint(getResources().getString(R.string.businessNameLabel));
        bname.setText(businessname);
        bname.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
        bname.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        final EditText baddress = new EditText(Service.this);
        baddress.setHint(getResources().getString(R.string.businessAddressLabel));
        baddress.setText(businessaddress);
        baddress.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
        baddress.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        final EditText bcontact = new EditText(Service.this);
        bcontact.setHint(getResources().getString(R.string.businessContactLabel));
        bcontact.setText(businesscontact);
        bcontact.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});

        final EditText breg = new EditText(Service.this);
        breg.setHint(getResources().getString(R.string.businessRegLabel));
        breg.setText(businessreg);
        breg.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});

        final LinearLayout bdetails = new LinearLayout(Service.this);
        bdetails.setOrientation(LinearLayout.VERTICAL);
        bdetails.addView(bname);
        bdetails.addView(baddress);
        bdetails.addView(bcontact);
        bdetails.addView(breg);
        AlertDialog.Builder builder = new AlertDialog.Builder(Service.this);
        builder.setTitle(getResources().getString(R.string.businessDetailsLabel));
        builder.setView(bdetails);
        builder.setMessage(getResources().getString(R.string.businessDetailsMessage));
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(getResources().getString(R.string.saveTxn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Each field is compared with its cached value separately, so a save writes only
                // the fields that changed, each with its own apply. Here the label takes the new
                // text as is; the placeholder for an empty value is chosen only in onCreate.
                String newbnameString = bname.getText().toString();
                if(!newbnameString.equals(businessname)) {
                    businessname = newbnameString;
                    defaultSettings.edit().putString("businessname", businessname).apply();
                    businessNameLabel.setText(businessname);
                }
                String newbaddressString = baddress.getText().toString();
                if(!newbaddressString.equals(businessaddress)) {
                    businessaddress = newbaddressString;
                    defaultSettings.edit().putString("businessaddress", businessaddress).apply();
                    businessAddressLabel.setText(businessaddress);
                }
                String newbcontactString = bcontact.getText().toString();
                if(!newbcontactString.equals(businesscontact)) {
                    businesscontact = newbcontactString;
                    defaultSettings.edit().putString("businesscontact", businesscontact).apply();
                    businessContactLabel.setText(businesscontact);
                }
                String newbregString = breg.getText().toString();
                if(!newbregString.equals(businessreg)) {
                    businessreg = newbregString;
                    defaultSettings.edit().putString("businessreg", businessreg).apply();
                    businessRegLabel.setText(businessreg);
                }
            }
        });
        builder.setNeutralButton(getResources().getString(R.string.cancelTxn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // "Cancel" button
            }
        });
        builder.show();
    }

    /**
     * By the time this handler runs the button has already flipped, so isChecked gives the new
     * state, stored as "ON" or "OFF" for onCreate to read.
     */
    public void toggleTooltips(View view) {
        SharedPreferences defaultPreferences = getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
        boolean tooltips = ((ToggleButton) view).isChecked();
        if(tooltips) defaultPreferences.edit().putString("tooltips", "ON").apply();
        else defaultPreferences.edit().putString("tooltips", "OFF").apply();
    }

    /**
     * Asks first, then on confirmation disables the tapped view for the rest of this activity
     * instance. DB.rebuildBals runs inside the click callback on the UI thread, with the progress
     * bar added just before the call and removed just after it.
     */
    public void rebuildBalances(final View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Service.this);
        builder.setTitle(R.string.rebuildBals);
        builder.setMessage(R.string.rebuildConfirmation);
        builder.setIcon(android.R.drawable.stat_notify_error);
        builder.setPositiveButton(getResources().getString(R.string.rebuild), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                view.setEnabled(false);
                ProgressBar pb = new ProgressBar(Service.this);
                settingsLayout.addView(pb);
                DB.rebuildBals();
                settingsLayout.removeView(pb);
                Snackbar.make(settingsLayout, R.string.rebuildCompleted, Snackbar.LENGTH_SHORT).setAction(null, null).show();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancelTxn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // "Cancel" button
            }
        });
        builder.show();
    }

    /**
     * Switches to the list panel for account heads and sets currentList, the title and the add
     * dialog labels before loading rows, because the click and add handlers read these fields.
     */
    public void maintainHeads(View view) {
        listLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        settingsLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        currentList = "heads";
        setTitle(R.string.maintainHeads);
        addButtonText = String.format(getResources().getString(R.string.addItem), getResources().getString(R.string.account));
        hintText = getResources().getString(R.string.account);
        // An empty list is handed to fetchHeads and the returned list is kept. The adapter is
        // bound to that same object, so later set, add and remove calls on itemsList show after
        // notifyDataSetChanged.
        itemsList = new ArrayList<>();
        itemsList = DB.fetchHeads(itemsList);
        itemsAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, itemsList);
        listView.setAdapter(itemsAdapter);
    }

    /**
     * Same steps as maintainHeads for unit codes, whose entries the dialogs cap at 10 characters.
     */
    public void maintainUnits(View view) {
        listLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        settingsLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        currentList = "units";
        setTitle(R.string.maintainUnits);
        addButtonText = String.format(getResources().getString(R.string.addItem), getResources().getString(R.string.unit));
        hintText = getResources().getString(R.string.unit);
        itemsList = new ArrayList<>();
        itemsList = DB.fetchUnitCodes(itemsList);
        itemsAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, itemsList);
        listView.setAdapter(itemsAdapter);
    }

    /**
     * Same steps as maintainHeads for payment methods, capped at 20 characters in the dialogs.
     */
    public void maintainMethods(View view) {
        listLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        settingsLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        currentList = "methods";
        setTitle(R.string.maintainMethods);
        addButtonText = String.format(getResources().getString(R.string.addItem), getResources().getString(R.string.payMethod));
        hintText = getResources().getString(R.string.payMethod);
        itemsList = new ArrayList<>();
        itemsList = DB.fetchMethods(itemsList);
        itemsAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, itemsList);
        listView.setAdapter(itemsAdapter);
    }

    /**
     * Same steps as maintainHeads for partners, capped at 50 characters in the dialogs.
     */
    public void maintainPartners(View view) {
        listLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        settingsLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        currentList = "partners";
        setTitle(R.string.maintainPartners);
        addButtonText = String.format(getResources().getString(R.string.addItem), getResources().getString(R.string.partner));
        hintText = getResources().getString(R.string.partner);
        itemsList = new ArrayList<>();
        itemsList = DB.fetchPartners(itemsList);
        itemsAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, itemsList);
        listView.setAdapter(itemsAdapter);
    }

    /**
     * Shows an entry dialog with the same per-list length caps and capitalisation as the edit
     * dialog. Empty input is ignored. The new text is appended to the end of the list with no
     * duplicate check here, and then passed to the String overload to be stored.
     */
    public void addItem(View view) {
        final EditText editText = new EditText(Service.this);
        editText.setHint(hintText);
        if(currentList.equals("heads")) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
            editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        if(currentList.equals("units")) editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
        if(currentList.equals("methods")) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
            editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        if(currentList.equals("partners")) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
            editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(Service.this);
        builder.setTitle(addButtonText);
        builder.setView(editText);
        builder.setIcon(android.R.drawable.ic_menu_add);
        builder.setPositiveButton(getResources().getString(R.string.saveTxn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String newItem = editText.getText().toString();
                if(!newItem.equals("")) {
                    itemsList.add(newItem);
                    itemsAdapter.notifyDataSetChanged();
                    // The String argument makes Java pick the addItem(String) overload, not this
                    // View handler, so the call reaches the database dispatch.
                    addItem(newItem);
                    Snackbar.make(listLayout, String.format(getResources().getString(R.string.addItemConfirmation), hintText, newItem), Snackbar.LENGTH_SHORT).setAction(null, null).show();
                }
            }
        });
        builder.setNeutralButton(getResources().getString(R.string.cancelTxn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // "Cancel" button
            }
        });
        builder.show();
    }

    /**
     * The four list names are distinct, so at most one branch runs. If currentList matches none of
     * them, nothing is stored.
     */
    public void addItem(String item) {
        if(currentList.equals("heads")) DB.addHead(item);
        if(currentList.equals("units")) DB.addUnitCode(item);
        if(currentList.equals("methods")) DB.addMethod(item);
        if(currentList.equals("partners")) DB.addPartner(item);
    }

    /**
     * Passes the old text as the key and the new text as the replacement to the DBOps edit method
     * for the open list.
     */
    public void editItem(String itemOld, String itemNew) {
        if(currentList.equals("heads")) DB.editHead(itemOld, itemNew);
        if(currentList.equals("units")) DB.editUnitCode(itemOld, itemNew);
        if(currentList.equals("methods")) DB.editMethod(itemOld, itemNew);
        if(currentList.equals("partners")) DB.editPartner(itemOld, itemNew);
    }

    /**
     * Deletes by text from the table behind the open list. The row has already been removed from
     * itemsList by the caller.
     */
    public void deleteItem(String item) {
        if(currentList.equals("heads")) DB.deleteHead(item);
        if(currentList.equals("units")) DB.deleteUnitCode(item);
        if(currentList.equals("methods")) DB.deleteMethod(item);
        if(currentList.equals("partners")) DB.deletePartner(item);
    }

    @Override
    public void onBackPressed() {
        if(listLayout.getVisibility() == View.VISIBLE) {
            listLayout.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            settingsLayout.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);
            setTitle(getResources().getString(R.string.settings));
        } else {
            finish();
        }
    }

    /**
     * On confirmation, builds a timestamped name and opens a create-document picker. The copy
     * itself happens in onActivityResult once a destination has been chosen.
     */
    public void backupDB(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Service.this);
        builder.setTitle(getResources().getString(R.string.backupDB));
        builder.setMessage(getResources().getString(R.string.backupConfirmation));
        builder.setPositiveButton(getResources().getString(R.string.backup), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Each field reads its own Calendar instance, and each part shorter than two
                // digits gets a leading zero. Calendar.MONTH counts from 0, hence the +1: index 2
                // gives "3" and then "03".
                String fyear = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
                String fmonth = Integer.toString(Calendar.getInstance().get(Calendar.MONTH)+ 1);
                if (fmonth.length() == 1) fmonth = "0" + fmonth;
                String fday = Integer.toString(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                if (fday.length() == 1) fday = "0" + fday;
                currentDate = fyear + fmonth + fday;

                String fhour = Integer.toString(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                if (fhour.length() == 1) fhour = "0" + fhour;
                String fminute = Integer.toString(Calendar.getInstance().get(Calendar.MINUTE));
                if (fminute.length() == 1) fminute = "0" + fminute;
                String fsecond = Integer.toString(Calendar.getInstance().get(Calendar.SECOND));
                if (fsecond.length() == 1) fsecond = "0" + fsecond;
                currentTime = fhour + fminute + fsecond;

                backupFilename = DB_NAME + "_" + currentDate + "_" + currentTime + ".backup";
                fileIntentCode = 1;

                // CREATE_DOCUMENT lets the user choose the folder and keep or change the suggested
                // title. The result comes back under request code 1.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/octet-stream");
                intent.putExtra(Intent.EXTRA_TITLE, backupFilename);

                startActivityForResult(intent, fileIntentCode);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancelTxn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // "Cancel" button
            }
        });
        builder.show();
    }

    /**
     * On confirmation, opens a picker for an existing openable file. The result comes back under
     * request code 2, and the database is replaced only if that file passes the table check.
     */
    public void restoreDB(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Service.this);
        builder.setTitle(getResources().getString(R.string.restoreDB));
        builder.setMessage(getResources().getString(R.string.restoreConfirmation));
        builder.setPositiveButton(getResources().getString(R.string.restore), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                fileIntentCode = 2;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/octet-stream");
                startActivityForResult(intent, fileIntentCode);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancelTxn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // "Cancel" button
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == fileIntentCode && resultCode == RESULT_OK && data != null) {
            if (fileIntentCode == 1) {
                // The backup branch copies the live database file byte for byte into the chosen
                // document, which is opened in "w" mode. The outer catch covers a missing database
                // file; the inner catches cover a destination that cannot be opened and failures
                // during the copy.
                Uri returnUri = data.getData();
                try {
                    File filepath = getDatabasePath(DB_NAME);
                    String databasePath = filepath.getPath();
                    FileInputStream fileInputStream = new FileInputStream(databasePath);
                    try {
                        ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(returnUri, "w");
                        FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                        byte[] buffer = new byte[1024];
                        int length;
                        // The loop copies 1024-byte blocks until read returns -1 at end of file. A
                        // 2500-byte database takes three reads of 1024, 1024 and 452 bytes.
                        while ((length = fileInputStream.read(buffer)) > 0)
                            fileOutputStream.write(buffer, 0, length);
                        fileOutputStream.close();
                        pfd.close();
                        fileInputStream.close();
                        Snackbar.make(settingsLayout, getResources().getString(R.string.backupComplete), Snackbar.LENGTH_LONG).setAction(null, null).show();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        errorAlert(getResources().getString(R.string.backupFailedNoOutputFile));
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorAlert(getResources().getString(R.string.backupFailedOther));
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    errorAlert(getResources().getString(R.string.backupFailedNoInputFile));
                }
            }
            if (fileIntentCode == 2) {
                // The restore branch first copies the chosen file to "restore_books" in the cache
                // directory and checks that copy as a database. The live file is overwritten only
                // after the check passes.
                Uri returnUri = data.getData();
                try {
                    ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(returnUri, "r");
                    FileDescriptor fileDescriptor = pfd.getFileDescriptor();
                    FileInputStream fileInputStream = new FileInputStream(fileDescriptor);
                    File cacheDir = getCacheDir();
                    File outputFile = new File(cacheDir, "restore_books");
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = fileInputStream.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, length);
                        }
                        fileOutputStream.close();
                        fileInputStream.close();
                        pfd.close();

                        // Check that the copied file holds all expected tables
                        String isItFine = "";
                        try {
                            SQLiteDatabase testDB = SQLiteDatabase.openDatabase(outputFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
                            Cursor expectedTables;
                            expectedTables = testDB.rawQuery("PRAGMA table_info(" + DB_NAME + ")", null);
                            if (expectedTables != null) {
                                if (expectedTables.moveToFirst()) {
                                    isItFine = "Pass";
                                } else {
                                    isItFine = "Fail";
                                }
                                expectedTables.close();
                            }
                            expectedTables = testDB.rawQuery("PRAGMA table_info(txns)", null);
                            if (expectedTables != null && !isItFine.equals("Fail")) {
                                if (expectedTables.moveToFirst()) {
                                    isItFine = "Pass";
                                } else {
                                    isItFine = "Fail";
                                }
                                expectedTables.close();
                            }
                            expectedTables = testDB.rawQuery("PRAGMA table_info(bals)", null);
                            if (expectedTables != null && !isItFine.equals("Fail")) {
                                if (expectedTables.moveToFirst()) {
                                    isItFine = "Pass";
                                } else {
                                    isItFine = "Fail";
                                }
                                expectedTables.close();
                            }
                            expectedTables = testDB.rawQuery("PRAGMA table_info(heads)", null);
                            if (expectedTables != null && !isItFine.equals("Fail")) {
                                if (expectedTables.moveToFirst()) {
                                    isItFine = "Pass";
                                } else {
                                    isItFine = "Fail";
                                }
                                expectedTables.close();
                            }
                            expectedTables = testDB.rawQuery("PRAGMA table_info(units)", null);
                            if (expectedTables != null && !isItFine.equals("Fail")) {
                                if (expectedTables.moveToFirst()) {
                                    isItFine = "Pass";
                                } else {
                                    isItFine = "Fail";
                                }
                                expectedTables.close();
                            }
                            expectedTables = testDB.rawQuery("PRAGMA table_info(currs)", null);
                            if (expectedTables != null && !isItFine.equals("Fail")) {
                                if (expectedTables.moveToFirst()) {
                                    isItFine = "Pass";
                                } else {
                                    isItFine = "Fail";
                                }
                                expectedTables.close();
                            }
                            testDB.close();
                        } catch (SQLiteException e) {
                            isItFine = "Fail";
                        }

                        // Only a copy on which every check found its table reaches here; an empty
                        // or failed result shows the wrong-file error.
                        if (isItFine.equals("Pass")) {
                            File filedb = getDatabasePath(DB_NAME);
                            // The source document is opened a second time and streamed straight
                            // into the database path, because the stream read earlier has already
                            // been closed. It is opened before the database file is truncated.
                            ParcelFileDescriptor pfd2 = getContentResolver().openFileDescriptor(returnUri, "r");
                            FileDescriptor fileDescriptor2 = pfd2.getFileDescriptor();
                            FileInputStream fileInputStream2 = new FileInputStream(fileDescriptor2);
                            FileOutputStream fileOutputStream2 = new FileOutputStream(filedb);
                            byte[] buffer2 = new byte[1024];
                            int length2;
                            while ((length2 = fileInputStream2.read(buffer2)) > 0) {
                                fileOutputStream2.write(buffer2, 0, length2);
                            }
                            fileInputStream2.close();
                            fileOutputStream2.close();
                            pfd2.close();
                            Snackbar.make(settingsLayout, getResources().getString(R.string.restoreComplete), Snackbar.LENGTH_LONG).setAction(null, null).show();
                            // Flags Books to be reopened when this screen finishes, so it loads
                            // the restored data.
                            restartBooks = "Y";
                        } else {
                            errorAlert(getResources().getString(R.string.restoreFailedIncorrectInputFile));
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        errorAlert(getResources().getString(R.string.restoreFailedNoOutputFile));
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorAlert(getResources().getString(R.string.restoreFailedOther));
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    errorAlert(getResources().getString(R.string.restoreFailedNoInputFile));
                }
            }
        }
    }

    /**
     * Copies the live database into a "PocketCashBookBackup" folder at the external storage root
     * under backupFilename. Without write permission it only requests it with code 0 and returns
     * without copying, so the copy needs another call once permission is granted.
     */
    public void exportFileAutoLocation() {
        // Check for permission to use external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        } else {
            try {
                File filepath = getDatabasePath(DB_NAME);
                String databasePath = filepath.getPath();
                FileInputStream fileInputStream = new FileInputStream(databasePath);
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    File baseDir = Environment.getExternalStorageDirectory();
                    File dirPath = new File(baseDir + File.separator + "PocketCashBookBackup");
                    // mkdirs creates the folder and any missing parents. Its result is not
                    // checked, so a folder that could not be created surfaces as
                    // FileNotFoundException when the output is opened.
                    dirPath.mkdirs();
                    File path = new File(dirPath, backupFilename);
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(path);
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = fileInputStream.read(buffer)) > 0) fileOutputStream.write(buffer, 0, length);
                        fileOutputStream.close();
                        fileInputStream.close();
                        Snackbar.make(listLayout, "Backup File exported - " + path.toString(), Snackbar.LENGTH_LONG).setAction(null, null).show();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        errorAlert(getResources().getString(R.string.backupFailedNoOutputFile));
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorAlert(getResources().getString(R.string.backupFailedOther));
                    }
                } else {
                    // External storage not mounted
                    errorAlert(getResources().getString(R.string.fileExportFailureCardError));
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                errorAlert(getResources().getString(R.string.backupFailedNoInputFile));
            }
        }
    }

    /**
     * Shows the message under an error title, with a single Done button that closes the dialog;
     * the backup and restore failures all report through it.
     */
    public void errorAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Service.this);
        builder.setTitle(getResources().getString(R.string.error));
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.stat_notify_error);
        builder.setNegativeButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Same shape as errorAlert, with an info title and icon, for messages that are not failures.
     */
    public void infoAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Service.this);
        builder.setTitle(getResources().getString(R.string.info));
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setNegativeButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
