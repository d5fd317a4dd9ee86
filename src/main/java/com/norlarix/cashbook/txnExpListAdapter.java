/*
 * Feeds an expandable list of transactions: each map in expGroups becomes a header row, and its
 * child rows are the maps in expItems whose groupId and currencyCode equal the group's groupId and
 * groupCurrencyCode. The constructor reads the preferences and picks colors from the user mode and
 * night setting, and the view methods reuse those fields while binding rows. Children are found by
 * a linear scan that counts matches, so the nth match is child n. getChildrenCount trusts the
 * group's groupCount entry to agree with that scan. Amounts and dates pass through formatAmount,
 * formatDate and formatMonth before display.
 */
package com.norlarix.cashbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class txnExpListAdapter extends BaseExpandableListAdapter {

    private Context myContext;

    /**
     * Backed by the private "localPreferences" file; getGroupView reads it again for "darkCol" on
     * every header bind.
     */
    SharedPreferences defaultSettings;
    /**
     * Holds only the night bits of uiMode, so it can be compared directly with UI_MODE_NIGHT_YES.
     */
    int currentNightMode;
    /**
     * darkCol paints group headers, midCol unchecked child rows and rowSelectCol checked ones,
     * while recCol and payCol sit behind the received or paid label.
     */
    int darkCol, lightCol, midCol, rowSelectCol, recCol, payCol;
    Configuration config;

    /**
     * Group maps carry groupId, groupCurrencyCode, groupCount, groupAmount and groupMinorUnit;
     * item maps carry groupId, currencyCode and the transaction fields read in getChildView.
     */
    List<HashMap<String,String>> expGroups, expItems;

    /**
     * When this holds "XXXT", each child row also shows its own book title.
     */
    String bookId;
    /**
     * One of "C", "E" or "I" in the shown branches; it selects the color set and book list, and
     * decides whether amounts keep their sign.
     */
    String userMode;
    String userDatePattern = "";

    /**
     * Stays null unless a custom pattern is stored; when set, formatDate uses it instead of the
     * system date format.
     */
    SimpleDateFormat userDateFormat;


    public txnExpListAdapter(Context context, List<HashMap<String,String>> _expGroups, List<HashMap<String,String>> _expItems) {
        myContext=context;
        expGroups = _expGroups;
        expItems = _expItems;
        
        //settings
        defaultSettings = myContext.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);

        currentNightMode = myContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        config = myContext.getResources().getConfiguration();

        userDatePattern = defaultSettings.getString("datePattern", "");
        // An empty value or "Default" means the system date format; anything else is taken as a
        // SimpleDateFormat pattern, which throws IllegalArgumentException here if it is malformed.
        if (userDatePattern != null && !userDatePattern.equals("") && !userDatePattern.equals("Default")) {
            userDateFormat = new SimpleDateFormat(userDatePattern);
        }
        userMode = defaultSettings.getString("userMode","");
        // A missing mode falls back to "C", so formatAmount and the color choice always have a
        // mode to test.
        if (userMode == null || userMode.equals("")) {
            userMode = "C";
        }

        // set colors for book type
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
        recCol = myContext.getResources().getColor(R.color.lightGreen);
        payCol = myContext.getResources().getColor(R.color.lightRed);

        // default night mode
        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            lightCol = myContext.getResources().getColor(R.color.lightG);
            midCol = myContext.getResources().getColor(R.color.midG);
            darkCol = myContext.getResources().getColor(R.color.darkG);
            rowSelectCol = myContext.getResources().getColor(android.R.color.black);
            recCol =  myContext.getResources().getColor(R.color.darkGreen);
            payCol =  myContext.getResources().getColor(R.color.darkRed);
        }
        
        bookId = defaultSettings.getString("bookId","");
        if (bookId == null) {
            bookId = "";
        }
    } //constructor


    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // subscript is on the number of items in the group
        // get base key of the group
        HashMap<String,String> group = expGroups.get(groupPosition);
        // A child belongs to this group only when both the id and the currency match, so one
        // groupId can split into several groups by currency.
        String groupIdKey = group.get("groupId");
        String groupCcyKey = group.get("groupCurrencyCode");
        // scan through expItems to find the key values
        HashMap<String,String> thisItem = new HashMap<String, String>();
        int k = 0;
        int itemCnt = expItems.size();
        // k counts only matching items; for items [A in g1, B in g2, C in g1] with group g1 and
        // childPosition 1, A raises k to 1, B is skipped, and C returns.
        for (int j = 0; j < itemCnt; ++j) {
            thisItem = expItems.get(j);
            String groupIdTest = thisItem.get("groupId");
            String groupCcyTest = thisItem.get("currencyCode");

            // Every item must have groupId and currencyCode entries, since equals is called on the
            // item's values.
            if (groupIdTest.equals(groupIdKey) && groupCcyTest.equals(groupCcyKey)) {
                if (k == childPosition) {
                    return thisItem;
                }
                ++k;
            } //if    
        } //j
        // Reached when fewer than childPosition+1 items match: it returns the last item scanned,
        // even one from another group, or an empty map when expItems is empty.
        return thisItem;
    } //getChild


    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Position within the group, so ids repeat across groups; hasStableIds reports false
        // accordingly.
        return childPosition;
    }


    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, 
        View convertView, ViewGroup parent) {
        View v = convertView;

        // A recycled row is reused as is; every field below is set again so no earlier row's data
        // shows through.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.txnlist, null);
        }

        ImageView vCheckBox;
        TextView vTxnType, vDate, vAmt, vParty, vHead, vBook, vCurr, vNarr, vDet, vMethod, vPartner, vMinorUnit, vClassification;

        vCheckBox = v.findViewById(R.id.checkboxIV);
        vTxnType = v.findViewById(R.id.txnTypeTV);
        vDate = v.findViewById(R.id.txnDateTV);
        vAmt = v.findViewById(R.id.txnAmtTV);
        vCurr = v.findViewById(R.id.txnCurrTV);
        vHead = v.findViewById(R.id.txnHeadTV);
        vBook = v.findViewById(R.id.txnBookTitleTV);
        vNarr = v.findViewById(R.id.txnNarrationTV);
        vDet = v.findViewById(R.id.txnQuantityTV);
        vParty = v.findViewById(R.id.txnUnitTV);
        vMethod = v.findViewById(R.id.txnMethodTV); 
        vPartner = v.findViewById(R.id.txnPartnerTV); 
        vMinorUnit = v.findViewById(R.id.txnMinorUnitTV);
        vClassification = v.findViewById(R.id.txnClassificationTV);

        // get base key of the group
        HashMap<String,String> group = expGroups.get(groupPosition);
        String groupIdKey = group.get("groupId");
        String groupCcyKey = group.get("groupCurrencyCode");

        // scan through expItems to find the key values
        HashMap<String,String> thisItem = new HashMap<String, String>();
        int k = 0;
        int itemCnt = expItems.size();
        for (int j = 0; j < itemCnt; ++j) {
            thisItem = expItems.get(j);
            String groupIdTest = thisItem.get("groupId");
            String groupCcyTest = thisItem.get("currencyCode");

            // Uses the same matching rule and counting as getChild, so both return the same item
            // for a given position.
            if (groupIdTest.equals(groupIdKey) && groupCcyTest.equals(groupCcyKey)) {

                if (k == childPosition) {
                    String bookId = thisItem.get("bookId");
                    String title = thisItem.get("title");
                    String txnType = thisItem.get("type");
                    String txnClassification = thisItem.get("classification");
                    String txnDate = thisItem.get("date");
                    String txnAmount = thisItem.get("amount");
                    String txnQuantity = thisItem.get("quantity");
                    String txnUnit = thisItem.get("unit");
                    String txnHead = thisItem.get("head");
                    String txnNarration = thisItem.get("narration");
                    String txnMethod = thisItem.get("method");
                    String txnPartner = thisItem.get("partner");
                    String txnCurrency = thisItem.get("currencyCode");
                    String txnMinorUnit = thisItem.get("minorUnit");

                    String txnCheckBox = thisItem.get("checkBox");
                    // The checkBox entry must be present; "ON" shows the ticked box and the
                    // selection color, while any other value hides the box and uses midCol.
                    if (txnCheckBox.equals("ON")) {
                        vCheckBox.setImageResource(android.R.drawable.checkbox_on_background);
                        vCheckBox.setVisibility(View.VISIBLE);
                        v.setBackgroundColor(rowSelectCol);
                    } else {
                        vCheckBox.setImageResource(android.R.drawable.checkbox_off_background);
                        vCheckBox.setVisibility(View.INVISIBLE);
                        v.setBackgroundColor(midCol);
                        if (childPosition % 2 == 0) {
                            v.setBackgroundColor(midCol);
                        }
                    }

                    // Any type other than "R" is labeled as paid.
                    if (txnType.equals("R")) {
                        vTxnType.setBackgroundColor(recCol);
                        vTxnType.setText(myContext.getResources().getString(R.string.received));
                    } else {
                        vTxnType.setBackgroundColor(payCol);
                        vTxnType.setText(myContext.getResources().getString(R.string.paid));
                    }
                    // txnDate holds the date as yyyyMMdd; any other text is shown as it is, so a
                    // recycled row never keeps the previous row's date
                    if (txnDate.length() == 8) {
                        vDate.setText(formatDate(txnDate));
                    } else {
                        vDate.setText(txnDate);
                    }

                    // format the amount with the currency's decimal places
                    txnAmount = formatAmount(txnAmount, txnMinorUnit);
                    vAmt.setText(txnAmount);

                    // txnCurrency is the currency code
                    vCurr.setText(txnCurrency);
                    // Headers
                    vHead.setText(txnHead);

                    // build description line
                    List<String> txnDet = new ArrayList<String>();
                    // Every detail field must be non-null because length is called on it; for
                    // example partner "Shop", quantity "2", unit "kg" and narration "rent" join
                    // below to "Shop - 2 kg - rent".
                    if (txnPartner.length() != 0) {
                        txnDet.add(txnPartner);
                    }
                    if (txnQuantity.length() != 0) {
                            txnDet.add(txnQuantity + " " + txnUnit);
                    }
                    if (txnMethod.length() != 0) {
                        txnDet.add(txnMethod);
                    }
                    // Only classifications longer than one character are shown, so
                    // single-character values are left out of the line.
                    if (txnClassification.length() > 1) {
                        txnDet.add(txnClassification);
                    }
                    if (txnNarration.length() != 0) {
                        txnDet.add(txnNarration);
                    }

                    // join with separator
                    String txnDetailString = "";
                    if (txnDet.size() > 0) {
                        txnDetailString = TextUtils.join(" - ", txnDet);
                    }
                    // GONE rather than INVISIBLE, so a row with no details takes no space for the
                    // narration line.
                    if (txnDetailString.length() > 0) {
                        vNarr.setVisibility(View.VISIBLE);
                        vNarr.setText(txnDetailString);
                    } else {
                        vNarr.setVisibility(View.GONE);
                    }
                    
                    // this.bookId is the field read from preferences, not the item's bookId local
                    // declared above.
                    if (this.bookId.equals("XXXT")) {
                        vBook.setVisibility(View.VISIBLE);
                        vBook.setText(title);
                    } else {
                        vBook.setVisibility(View.GONE);
                    }

                    return v;
                } //if
                ++k;
            } //if    
        } //j


        // Reached when no item matches childPosition; the view is returned without binding, so a
        // recycled row keeps its earlier content.
        return v;

    } //getChildView

    /**
     * Turns stored amount text into display text: null or empty becomes 0, a comma becomes a
     * decimal point, modes other than C drop the sign, and minorUnit sets the decimal places; e.g.
     * "-12,5" with minorUnit "2" in mode E gives 12.5 and then "12.50".
     */
    public String formatAmount(String amt,String minorUnit){

        if(amt == null || amt.equals("")) {
            amt = "0";
        }

        amt = amt.replace(",", ".");
        // Throws NumberFormatException when the text is not a number after the comma is replaced.
        Double amount = Double.parseDouble(amt);

        if (!userMode.equals("C")) {
            amount = Math.abs(amount);
        }

        if(minorUnit == null || minorUnit.equals("")) {
            minorUnit = "0";
        }

        // minorUnit must be a digit string, because it is spliced into the format pattern.
        String amountFormat = "%." + minorUnit + "f";

        // String.format uses the default locale, so the decimal separator shown may be a comma
        // again.
        String moneyString = String.format(amountFormat,amount);
        return moneyString;
    }

    /**
     * Expects at least six characters in yyyyMM order; getGroupView checks for six digits before
     * calling. It builds a first-of-month dd/MM/yyyy string and reformats it as the full month
     * name and year in the default locale.
     */
    public String formatMonth(String yyyyMM) {

        String sDate;
        Date dDate;
        String dt = "01" + "/" + yyyyMM.substring(4,6) + "/" + yyyyMM.substring(0,4); 
        yyyyMM = dt;

        SimpleDateFormat lclDateFormat = new SimpleDateFormat("dd/MM/yyyy");

        try {
            dDate = lclDateFormat.parse(yyyyMM);
            Format formatter = new SimpleDateFormat("MMMM yyyy");
            sDate = formatter.format(dDate);
            yyyyMM = sDate;
        } catch (ParseException e) {}

        return yyyyMM;

    }

    /**
     * Rearranges yyyyMMdd into dd/MM/yyyy, parses that, and formats the result with userDateFormat
     * when set, otherwise with the system's short date format; input shorter than eight characters
     * throws on substring.
     */
    public String formatDate(String yyyyMMdd){

        String fmtYMD = yyyyMMdd.substring(6,8) + "/" +
                yyyyMMdd.substring(4,6) + "/" + yyyyMMdd.substring(0,4);
        yyyyMMdd = fmtYMD;

        String sDate;
        Date dDate;
        SimpleDateFormat lclDateFormat = new SimpleDateFormat("dd/MM/yyyy");

        try {
            // SimpleDateFormat is lenient by default, so an out-of-range day or month rolls over
            // into a later date rather than failing.
            dDate = lclDateFormat.parse(yyyyMMdd);
        } catch (ParseException e) {
            dDate = null;
        }

        Format formatter = DateFormat.getDateFormat(myContext.getApplicationContext());

        if (userDateFormat != null) {
            formatter = userDateFormat;
        }

        sDate = formatter.format(dDate);
        return sDate;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // value of the group's "groupCount" entry
        HashMap<String,String> group = expGroups.get(groupPosition);
        // The stored count must equal the number of matching expItems; a larger count sends
        // getChild and getChildView past the last match.
        return Integer.parseInt(group.get("groupCount"));
    }


    @Override
    public Object getGroup(int groupPosition) {
        HashMap<String,String> group = expGroups.get(groupPosition);

        return group;
    } //getGroup


    @Override
    public int getGroupCount() {
        return expGroups.size();
    } //getGroupCount


    @Override
    public long getGroupId(int groupPosition) {
        // Position-based like getChildId, so ids change when groups are reordered.
        return groupPosition;
    } //getGroupId


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, 
        ViewGroup parent) {
        View v = convertView;
        if (v == null) {
	    LayoutInflater vi = (LayoutInflater)myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    v = vi.inflate(R.layout.txngroup, null);
        }

        // A stored "darkCol" setting overrides the constructor's color on every bind and is
        // written back into the field.
        darkCol = defaultSettings.getInt("darkCol", darkCol);
        v.setBackgroundColor(darkCol);

        TextView groupName = v.findViewById(R.id.groupTV);
        TextView groupItemCount = v.findViewById(R.id.groupCountTV);
        TextView groupTotalAmount = v.findViewById(R.id.groupAmtTV);

        HashMap<String,String> group = expGroups.get(groupPosition);

        String id = group.get("groupId");

        // Transactions.groupBy decides how the raw groupId becomes a label; any id not converted
        // by its case is shown unchanged.
        switch (Transactions.groupBy) {
            case "date":
                if (id.length() == 8 && TextUtils.isDigitsOnly(id)) {
                    id = formatDate(id);
                }
                break;
            case "month":
                if (id.length() == 6 && TextUtils.isDigitsOnly(id)) {
                    id = formatMonth(id);
                }
                break;
            case "book":
                // The mode picks which book list is searched; the first entry whose bookId equals
                // the group id supplies the title.
                ArrayList<HashMap<String, String>> bookList = new ArrayList<HashMap<String, String>>();
                if (userMode.equals("C")) {
                    bookList = Books.cBookList;
                }
                if (userMode.equals("E")) {
                    bookList = Books.eBookList;
                }
                if (userMode.equals("I")) {
                    bookList = Books.iBookList;
                }
                HashMap<String, String> thisBook = new HashMap<String, String>();
                for (int b = 0; b < bookList.size(); ++b) {
                    thisBook = bookList.get(b);
                    if (thisBook.get("bookId").equals(id)) {
                        id = thisBook.get("title");
                        break;
                    }
                }
                break;
            case "type":
                // Only "P" and "R" are translated; other type codes stay as they are.
                switch (id) {
                    case "P":
                        id = myContext.getResources().getString(R.string.paid);
                        break;
                    case "R":
                        id = myContext.getResources().getString(R.string.received);
                        break;
                }
                break;
            case "currency":
                // currCodeList and currTextList are read as parallel lists, so a code's display
                // text is at the same index.
                int idx = Transactions.currCodeList.indexOf(id);
                if (idx > -1) {
                    id = Transactions.currTextList.get(idx);
                }
                break;
        }   
        groupName.setText(id);

        groupItemCount.setText(group.get("groupCount"));

        String thisGroupTotal = group.get("groupAmount"); //total

        // The total uses the group's own minor unit, and in modes other than C it is shown without
        // its sign, as formatAmount does for items.
        String thisTotal = formatAmount(thisGroupTotal,group.get("groupMinorUnit"));
        groupTotalAmount.setText(thisTotal + " " + group.get("groupCurrencyCode"));

        return v;

    } //getGroupView


    @Override
    public boolean hasStableIds() {
        // False because group and child ids are positions rather than keys tied to the data.
        return false;
    } //hasStableIds


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row accepts clicks, including rows whose checkbox is hidden.
        return true;
    } // isChildSelectable


}//adapter
