import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts one screen the way the device would and prints what it shows. Left out of the default
 * test run; see README:
 *   -Dscreen=RunRankActivity            a class in com.yang.sportsCampus.activity
 *   -Dbmob.data=file.json -Dbmob.user=id the cloud data and the signed-in user (the cloud stand-in's properties)
 *   -Dlocation=lat,lng                  the device's last known location (none: location fails)
 *   -Dextras=distance:double=12.5,extra_data=a1   intent extras, type string (default), double, int, long or boolean
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String location = System.getProperty("location");
        if (location != null && !location.isEmpty()) {
            String[] ll = location.split(",");
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(ll[0].trim()));
            fix.setLongitude(Double.parseDouble(ll[1].trim()));
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        }
        Class<?> screen = Class.forName("com.yang.sportsCampus.activity." + System.getProperty("screen", "DynamicActivity"));
        Intent intent = new Intent(app, screen);
        String extras = System.getProperty("extras", "");
        for (String extra : extras.split(",")) {
            if (extra.trim().isEmpty()) {
                continue;
            }
            String[] kv = extra.split("=", 2);
            String[] nameType = kv[0].trim().split(":");
            String type = nameType.length > 1 ? nameType[1] : "string";
            String value = kv[1];
            if (type.equals("double")) intent.putExtra(nameType[0], Double.parseDouble(value));
            else if (type.equals("int")) intent.putExtra(nameType[0], Integer.parseInt(value));
            else if (type.equals("long")) intent.putExtra(nameType[0], Long.parseLong(value));
            else if (type.equals("boolean")) intent.putExtra(nameType[0], Boolean.parseBoolean(value));
            else intent.putExtra(nameType[0], value);
        }
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) screen, intent).setup().get();
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        System.out.println("== " + screen.getSimpleName());
        print(activity.getWindow().getDecorView(), activity);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("started: " + next.getComponent().getShortClassName());
        }
    }

    private void print(View view, Activity activity) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Toolbar) {
            System.out.println("toolbar: " + ((Toolbar) view).getTitle());
            Menu menu = ((Toolbar) view).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    System.out.println("menu: " + menu.getItem(i).getTitle());
                }
            }
            return;
        }
        if (view instanceof MapView) {
            printMap((MapView) view, activity);
            return;
        }
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
            System.out.println("list " + name(activity, list.getId()) + ": " + count + " rows, on screen:");
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<String>();
                collectTexts(list.getChildAt(i), texts);
                System.out.println("  row " + list.getChildAdapterPosition(list.getChildAt(i)) + ": " + String.join(" | ", texts));
            }
            return;
        }
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            System.out.println("field " + name(activity, view.getId()) + ": \"" + edit.getText() + "\" (hint " + edit.getHint() + ")");
        } else if (view instanceof Button) {
            System.out.println("button: " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("button: " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), activity);
            }
        }
    }

    private void printMap(MapView mapView, Activity activity) {
        LatLng centre = mapView.getMap().getMapStatus().target;
        System.out.println("map centre: " + centre.latitude + "," + centre.longitude + " zoom " + mapView.getMap().getMapStatus().zoom);
        LatLngBounds world = new LatLngBounds(new LatLng(90, 180), new LatLng(-90, -180));
        for (Marker marker : mapView.getMap().getMarkersInBounds(world)) {
            BitmapDescriptor icon = marker.getIcon();
            String source;
            if (icon.getView() != null) {
                List<String> texts = new ArrayList<String>();
                collectTexts(icon.getView(), texts);
                Drawable background = icon.getView().getBackground();
                int res = background == null ? 0 : shadowOf(background).getCreatedFromResId();
                source = "view " + String.join(" | ", texts) + (res == 0 ? "" : " on @drawable/" + name(activity, res));
            } else {
                source = "@drawable/" + name(activity, icon.getResourceId());
            }
            System.out.println("marker: " + marker.getPosition().latitude + "," + marker.getPosition().longitude + " icon " + source);
        }
    }

    private void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private String name(Activity activity, int id) {
        try {
            return activity.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return String.valueOf(id);
        }
    }
}
