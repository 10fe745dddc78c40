/*
 * Base for screen tests. data writes the given JSON to a temp file, points bmob.data at it with u1
 * signed in, and resets DataStore so the next cloud call reads it. dropData clears both properties
 * after each test. locate grants location permission and sets a last known GPS fix, and idle runs
 * the paused main looper. text, rows and texts read what views show; texts walks the view tree
 * depth first.
 */
package com.yang.sportsCampus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.bmob.v3.DataStore;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Cloud data from a file, user u1 signed in, a device location, and reading what a screen shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {

    /** Loads the cloud tables from json written with ' for ". */
    protected static void data(String json) throws Exception {
        File file = File.createTempFile("data", ".json");
        // deleteOnExit removes the file only when the JVM ends, so every file from a test run
        // remains until then.
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.replace('\'', '"').getBytes("UTF-8"));
        out.close();
        // Both properties are set before reset, so the next store reads this file and user.
        System.setProperty("bmob.data", file.getPath());
        System.setProperty("bmob.user", "u1");
        DataStore.reset();
    }

    @After
    public void dropData() {
        System.clearProperty("bmob.data");
        System.clearProperty("bmob.user");
        DataStore.reset();
    }

    protected static void locate(double lat, double lng) {
        // Tests that skip locate get neither the permissions nor the fix, and so see the screens'
        // no-location path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of each row on screen. */
    protected static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<String>();
        // Only attached child views are read, so rows scrolled off screen are not included.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    /** The visible, non-empty texts in view, " | "-joined. */
    protected static String texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews add nothing, so blank fields produce no extra " | " separators.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            // Children are visited in index order, so texts come out depth first in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
