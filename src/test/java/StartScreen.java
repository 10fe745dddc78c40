/*
 * Robolectric test that starts one app screen, configured through system properties, and prints
 * what it shows. It optionally sets a device location, builds an Intent with typed extras, drives
 * the activity through setup and then idles. It then walks the window's view tree depth first,
 * printing one line per recognised view, followed by the latest toast. Unlisted properties fall
 * back to defaults, so no property at all starts DynamicActivity without extras or location.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import com.yang.sportsCampus.ScreenTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts one screen (com.yang.sportsCampus.activity.&lt;-Dscreen&gt;) and prints what it shows. Out of
 * the default test run. -Dbmob.data / -Dbmob.user: the cloud stand-in's data file and signed-in user;
 * -Dlocation=lat,lng: the device's last known location; -Dextras=name[:double|int|long|boolean]=value,...
 */
public class StartScreen extends ScreenTestBase {
    private Activity activity;

    @Test
    public void start() throws Exception {
        // An absent property splits to one empty element and is skipped; "31.2, 121.5" gives two
        // parts that are trimmed and parsed, and any other count of parts is ignored.
        String[] ll = System.getProperty("location", "").split(",");
        if (ll.length == 2) {
            locate(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()));
        }
        @SuppressWarnings("unchecked")
        Class<Activity> screen = (Class<Activity>) Class.forName("com.yang.sportsCampus.activity." + System.getProperty("screen", "DynamicActivity"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // "extra_data=abc,count:int=3" puts the string "abc" under extra_data and the int 3 under
        // count; values cannot contain commas, an entry without "=" throws, and an unknown type is
        // stored as a string.
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.trim().isEmpty()) continue;
            // The limit of 2 keeps any further "=" as part of the value.
            String[] kv = extra.split("=", 2);
            String[] name = kv[0].trim().split(":");
            String type = name.length > 1 ? name[1] : "string";
            if (type.equals("double")) intent.putExtra(name[0], Double.parseDouble(kv[1]));
            else if (type.equals("int")) intent.putExtra(name[0], Integer.parseInt(kv[1]));
            else if (type.equals("long")) intent.putExtra(name[0], Long.parseLong(kv[1]));
            else if (type.equals("boolean")) intent.putExtra(name[0], Boolean.parseBoolean(kv[1]));
            else intent.putExtra(name[0], kv[1]);
        }
        // setup drives the screen through create, start and resume and makes it visible.
        activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Lets work the screen posted during startup run before its views are read.
        idle();

        System.out.println("== " + screen.getSimpleName());
        print(activity.getWindow().getDecorView());
        // Only the most recent toast is printed, not every toast shown.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Prints one line per recognised view, in tree order. Hidden or gone views are skipped with
     * their whole subtree. The order of the checks matters: EditText and Button are tested before
     * TextView, which they extend. Toolbar, MapView and RecyclerView are printed as one summary
     * and their children are not visited. A view with text or a content description is printed
     * instead of recursed into, so only unrecognised groups reach the last branch.
     */
    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Toolbar) {
            System.out.println("toolbar: " + ((Toolbar) view).getTitle());
            Menu menu = ((Toolbar) view).getMenu();
            // Only visible menu items are listed.
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) System.out.println("menu: " + menu.getItem(i).getTitle());
            }
        } else if (view instanceof MapView) {
            LatLng centre = ((MapView) view).getMap().getMapStatus().target;
            System.out.println("map centre: " + centre.latitude + "," + centre.longitude + " zoom " + ((MapView) view).getMap().getMapStatus().zoom);
            // Bounds spanning every latitude and longitude, so the query returns every marker on
            // the map.
            LatLngBounds world = new LatLngBounds(new LatLng(90, 180), new LatLng(-90, -180));
            for (Marker marker : ((MapView) view).getMap().getMarkersInBounds(world)) {
                BitmapDescriptor icon = marker.getIcon();
                Drawable background = icon.getView() == null ? null : icon.getView().getBackground();
                // A marker icon is either a drawable resource, printed by entry name, or a view,
                // printed by its texts plus its background's resource when it has one.
                String source = icon.getView() == null ? "@drawable/" + name(icon.getResourceId())
                        : "view " + texts(icon.getView()) + (background == null ? "" : " on @drawable/" + name(shadowOf(background).getCreatedFromResId()));
                System.out.println("marker: " + marker.getPosition().latitude + "," + marker.getPosition().longitude + " icon " + source);
            }
        } else if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            // Shows the adapter's total row count, while the loop below lists only rows laid out
            // on screen.
            System.out.println("list " + name(list.getId()) + ": " + (list.getAdapter() == null ? 0 : list.getAdapter().getItemCount()) + " rows, on screen:");
            for (int i = 0; i < list.getChildCount(); i++) {
                // getChildAdapterPosition gives the adapter position of each laid-out child, or -1
                // when it has none.
                System.out.println("  row " + list.getChildAdapterPosition(list.getChildAt(i)) + ": " + texts(list.getChildAt(i)));
            }
        } else if (view instanceof EditText) {
            System.out.println("field " + name(view.getId()) + ": \"" + ((EditText) view).getText() + "\" (hint " + ((EditText) view).getHint() + ")");
        } else if (view instanceof Button) {
            System.out.println("button: " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("button: " + view.getContentDescription());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Resource entry name for an id, or the number itself when the lookup throws; a view without
     * an id prints "-1".
     */
    private String name(int id) {
        try {
            return activity.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return String.valueOf(id);
        }
    }
}
