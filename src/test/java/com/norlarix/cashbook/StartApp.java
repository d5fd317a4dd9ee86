/*
 * Resolves this package's launcher activity through the package manager, as a home screen would,
 * and builds it under Robolectric. It then prints what the first screen shows: the title, the
 * selected mode, the listed books and any dialog that opened on start. Nothing is asserted; the
 * output is only for reading.
 */
package com.norlarix.cashbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.Spinner;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/**
 * Starts the app the way Android does (README: mvn test -Dtest=StartApp): the launcher activity is
 * resolved from the manifest, created and shown, and what its first screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Takes the first match. If the manifest declares no launcher activity for this package,
        // get(0) throws and the run stops here.
        ResolveInfo launcher = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(context, launcher.activityInfo.name);
        // asSubclass throws ClassCastException at once if the resolved class is not an Activity.
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume, so the views read below
        // hold what the user first sees.
        Activity activity = Robolectric.buildActivity(type, launch).setup().visible().get();

        System.out.println("== " + launcher.activityInfo.name + " ==");
        System.out.println("Title: " + activity.getTitle());
        Spinner mode = activity.findViewById(R.id.modeSpinner);
        System.out.println("Mode: " + mode.getSelectedItem());
        ListView books = activity.findViewById(R.id.bookListView);
        System.out.println("Books listed: " + books.getAdapter().getCount());
        for (int i = 0; i < books.getAdapter().getCount(); i++) {
            // Each adapter row is read as a map keyed by "title" and "currencyCode"; an item of
            // another shape throws here.
            Map<?, ?> book = (Map<?, ?>) books.getAdapter().getItem(i);
            System.out.println("  " + book.get("title") + " (" + book.get("currencyCode") + ")");
        }
        // This is the most recent alert dialog created in the run, or null if there is none.
        // isShowing skips one that was already dismissed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + org.robolectric.Shadows.shadowOf(dialog).getTitle());
            System.out.println("  " + org.robolectric.Shadows.shadowOf(dialog).getMessage());
        }
    }
}
