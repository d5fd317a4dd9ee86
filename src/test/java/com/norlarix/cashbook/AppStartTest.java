/*
 * Checks the first launch against empty app storage. Starting Books must create the "books"
 * database, load currency codes and select the cash book mode. It must also show the about dialog,
 * whose negative button clears "isFirstRun", so a second start shows no dialog.
 */
package com.norlarix.cashbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartCopiesTheDatabaseAndShowsAboutUntilDone() {
        Context context = RuntimeEnvironment.getApplication();
        // Each Robolectric test starts with empty app storage, so the database file can only come
        // from what Books does during setup.
        assertFalse(context.getDatabasePath("books").exists());

        // setup() runs create, start and resume, so everything the first launch does has happened
        // before the asserts below.
        Books books = Robolectric.buildActivity(Books.class).setup().get();

        assertTrue(context.getDatabasePath("books").exists());
        assertTrue(books.currCodeList.contains("USD"));
        assertTrue(books.currCodeList.contains("XXX"));
        assertEquals("Cash Book", books.modeSpinner.getSelectedItem());
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals(context.getString(R.string.aboutApp), shadowOf(about).getTitle().toString());

        about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The button's handler may post work, so the main looper is drained before the stored flag
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(context.getSharedPreferences("localPreferences", Context.MODE_PRIVATE)
                .getBoolean("isFirstRun", true));

        // reset() clears the recorded latest dialog, so a null afterwards proves that the second
        // start opened none.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(Books.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
