/*
 * Fills each book row of a list backed by string maps, then restyles it. It picks row colours from
 * a stored user mode, or from night mode, and shows a closing balance stored in preferences under
 * the row's book id. Earliest and latest dates in yyyyMMdd form are reformatted through a user
 * pattern or the system date format, and checked rows are marked. The constructor reads the night
 * mode and the date pattern once, while getView rereads the mode on every call and calls
 * formatDate for each eight-character date.
 */
package com.norlarix.cashbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class bListAdapter extends SimpleAdapter {

    private Context myContext;
    SharedPreferences defaultSettings;
    String userMode;
    String userDatePattern = "";
    String minorUnit;
    /**
     * Holds only the night bits of uiMode and is captured once, so this adapter keeps the night
     * state it was built with.
     */
    int currentNightMode;
    /**
     * Reassigned on every getView call from the user mode and night mode, so their values are
     * never carried over between modes.
     */
    int lightCol, midCol, darkCol, rowSelectCol;
    Configuration config;
    SimpleDateFormat userDateFormat;

    public bListAdapter(Context context, List<HashMap<String, String>> items,
                        int resource, String[] from, int[] to) {
        super(context, items, resource, from, to);
        myContext = context;

        // The same preferences file holds userMode, datePattern and the per-book closing balances
        // read in getView.
        defaultSettings = myContext.getSharedPreferences("localPreferences",
                Context.MODE_PRIVATE);

        currentNightMode = myContext.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        config = myContext.getResources().getConfiguration();

        // An empty or "Default" pattern leaves userDateFormat null, which makes formatDate fall
        // back to the system date format.
        userDatePattern = defaultSettings.getString("datePattern","");
        if (userDatePattern != null && !userDatePattern.equals("") &&
            !userDatePattern.equals("Default")) {
            userDateFormat = new SimpleDateFormat(userDatePattern);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass binds the from keys into the to views first, so every text read below is
        // that row's map value.
        View view = super.getView(position, convertView, parent);


        ImageView image = view.findViewById(R.id.imageRight);
        TextView bookIdTV = view.findViewById(R.id.bookIdTV);
        TextView balanceTextTV = view.findViewById(R.id.balanceTextTV);
        TextView clBalanceTV = view.findViewById(R.id.clBalanceTV);
        TextView currencyTV = view.findViewById(R.id.currencyTV);
        TextView earliestLabelTV = view.findViewById(R.id.earliestLabelTV);
        TextView earliestTextTV = view.findViewById(R.id.earliestTextTV);
        TextView latestLabelTV = view.findViewById(R.id.latestLabelTV);
        TextView latestTextTV = view.findViewById(R.id.latestTextTV);
        TextView checkBoxTV = view.findViewById(R.id.checkBoxTV);

        // Read on each call, so a mode change shows at the next redraw without a new adapter; an
        // unset mode counts as "C".
        userMode = defaultSettings.getString("userMode","");

        if (userMode == null || userMode.equals(""))
            userMode = "C";

        if (userMode.equals("C")) {
            lightCol = myContext.getResources().getColor(R.color.lCB);
            midCol = myContext.getResources().getColor(R.color.mCB);
            darkCol = myContext.getResources().getColor(R.color.dCB);
        }
        if (userMode.equals("E")) {
            lightCol = myContext.getResources().getColor(R.color.lET);
            midCol = myContext.getResources().getColor(R.color.mET);
            darkCol = myContext.getResources().getColor(R.color.dET);
        }

        if (userMode.equals("I")) {
            lightCol = myContext.getResources().getColor(R.color.lIT);
            midCol = myContext.getResources().getColor(R.color.mIT);
            darkCol = myContext.getResources().getColor(R.color.dIT);
        }

        rowSelectCol = myContext.getResources().getColor(R.color.lightGrey);

        // Night mode overrides the mode colours with the grey set, and selected rows turn black
        // instead of light grey.
        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            lightCol = myContext.getResources().getColor(R.color.lightG);
            midCol = myContext.getResources().getColor(R.color.midG);
            darkCol = myContext.getResources().getColor(R.color.darkG);

            rowSelectCol = myContext.getResources().getColor(android.R.color.black);
        }

        // The balance key is the book id text plus "clBal", so book id 3 reads key "3clBal".
        String prefKeyStr = bookIdTV.getText().toString()+"clBal";
        String clBalStr = defaultSettings.getString(prefKeyStr,"");

        // With no stored balance, the balance label and value are removed and the currency view is
        // shown in their place.
        if (clBalStr == null || clBalStr.equals("")) {
            balanceTextTV.setVisibility(View.GONE);
            clBalanceTV.setVisibility(View.GONE);
            currencyTV.setVisibility(View.VISIBLE);
        } else {
            clBalanceTV.setText(clBalStr);

            clBalanceTV.setVisibility(View.VISIBLE);
            balanceTextTV.setVisibility(View.VISIBLE);
            currencyTV.setVisibility(View.INVISIBLE);
        }


//earliest date adjustment
        String dateStr = earliestTextTV.getText().toString();

        // Only text of exactly eight characters is treated as yyyyMMdd; anything else hides both
        // the date and its label.
        if (dateStr == null || !(dateStr.length() == 8)) {
            earliestTextTV.setVisibility(View.GONE);
            earliestLabelTV.setVisibility(View.GONE);
        } else {
            dateStr = formatDate(dateStr);
            earliestTextTV.setText(dateStr);
            earliestTextTV.setVisibility(View.VISIBLE);
            earliestLabelTV.setVisibility(View.VISIBLE);
        }
//latest date adjustment
        dateStr = latestTextTV.getText().toString();

        if (dateStr == null || !(dateStr.length() == 8)) {
            latestTextTV.setVisibility(View.GONE);
            latestLabelTV.setVisibility(View.GONE);
        } else {
            dateStr = formatDate(dateStr);
            latestTextTV.setText(dateStr);
            latestTextTV.setVisibility(View.VISIBLE);
            latestLabelTV.setVisibility(View.VISIBLE);
        }

//checked state of the book row
        String checkStr = checkBoxTV.getText().toString();

        // Checked rows use the selection colour, while unchecked rows alternate: position 0 gets
        // darkCol, position 1 midCol, and so on.
        if (checkStr.equals("ON")) {
            image.setImageResource(android.R.drawable.checkbox_on_background);
            view.setBackgroundColor(rowSelectCol);
        }
        else {
            image.setImageResource(android.R.drawable.checkbox_off_background);
            view.setBackgroundColor(midCol);
            if (position % 2 == 0)
                view.setBackgroundColor(darkCol);
        }
        return view;
    }

    /**
     * Rebuilds the text as dd/MM/yyyy from characters 6–8 (day), 4–6 (month) and 0–4 (year),
     * parses it, then formats it with the chosen format.
     */
    public String formatDate(String origDate) {

        String inStr, outStr;
        //origDate is expected as yyyyMMdd

        inStr = origDate.substring(6,8)+"/"+origDate.substring(4,6)+"/"+origDate.substring(0,4);
        SimpleDateFormat sdfIn = new SimpleDateFormat("dd/MM/yyyy");
        Date date = null;
        try {
            date = sdfIn.parse(inStr);
        } catch ( ParseException ex ) {
        }

        // Taken from the application context, so it follows the device's locale and date settings.
        Format systemFormat = DateFormat.getDateFormat(myContext.getApplicationContext());

        Format localeFormat;

        // A user pattern, once set in the constructor, takes priority over the system format.
        if (this.userDateFormat == null)
            localeFormat = systemFormat;
        else //user settings via pattern
            localeFormat = this.userDateFormat;

        outStr = localeFormat.format(date);

        return outStr;
    }
}
