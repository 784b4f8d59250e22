/*
 * Tests that the service shows each chosen zone as one touchable overlay window, sized from the
 * settings or the zone file and the display rotation. Each test runs launch(), which seeds the
 * zone preference, starts the activity and then creates the service that activity asked for;
 * zones() then reads back every ZoneView window that Robolectric's window manager holds.
 */
package com.callania.untouchable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ZoneServiceTest {

    /** Starts the app as the launcher does, then the service that the activity asked for. */
    static ZoneShowActivity launch(String... zones){
        // Committed before the activity is built, so the first zone layout already sees these
        // zones.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("pref_zones", set(zones)).commit();
        ZoneShowActivity activity = Robolectric.buildActivity(ZoneShowActivity.class).setup().get();
        // Robolectric only records startService, so the recorded intent is taken and the service
        // is created by hand.
        Robolectric.buildService(ZoneService.class, shadowOf(activity).getNextStartedService()).create();
        return activity;
    }

    /** Each zone window, once, as "x,y widthxheight" and its tint when it has one. */
    static HashSet<String> zones(){
        HashSet<String> zones = new HashSet<String>();
        for(View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager())).getViews()){
            if(view instanceof ZoneView){
                WindowManager.LayoutParams p = (WindowManager.LayoutParams) view.getLayoutParams();
                assertEquals(0, p.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // The add must succeed, so two windows with identical place, size and tint fail
                // the test, as stacked windows from a rebuild would.
                assertTrue(zones.add(p.x + "," + p.y + " " + p.width + "x" + p.height + (view.getBackground() == null ? ""
                        : " #" + Integer.toHexString(((ColorDrawable) view.getBackground()).getColor()))));
            }
        }
        return zones;
    }

    static HashSet<String> set(String... items){
        return new HashSet<String>(Arrays.asList(items));
    }

    private static WindowManager windowManager(){
        return (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
    }

    @Test
    public void launchRunsTheServiceInTheForegroundWithItsNotification(){
        ZoneShowActivity activity = launch();
        Notification notification = shadowOf(ZoneService.instance).getLastForegroundNotification();

        assertEquals(R.drawable.icon_32, notification.icon);
        assertEquals(activity.getString(R.string.title_notification), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(activity.getString(R.string.message_notification), notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ZoneShowActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-xhdpi")
    public void edgeStripsAreHundredDpAlongTheirEdges(){
        launch("left", "top", "right", "bottom");

        // At xhdpi one dp is two pixels, so the 320x470 dp screen is 640x940 px and each 100 dp
        // strip is 200 px; the right strip starts at 640-200=440 and the bottom at 940-200=740.
        assertEquals(set("0,0 200x940 #55cccccc", "0,0 640x200 #55cccccc", "440,0 200x940 #55cccccc",
                "0,740 640x200 #55cccccc"), zones());
    }

    @Test
    public void customZonesComeFromTheFileUpToANumberTooLargeForInt() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "unTouchable.txt");
        // Deleted first so the service must write its default zone file.
        file.delete();
        launch("custom");

        // The default line gives left 0, top 0, right 50, bottom 100, hence the 50x100 zone at the
        // origin below.
        assertEquals("0,0,50,100 //left,top,right,bottom", new String(Files.readAllBytes(file.toPath())));
        assertEquals(set("0,0 50x100 #55cccccc"), zones());

        FileWriter writer = new FileWriter(file);
        // Only "10,20,30,40" yields a zone (width 30-10=20, height 40-20=20); the text line and
        // the three-number line add nothing, and no zone from "50,60,70,80" appears after the line
        // whose number overflows int.
        writer.write("10,20,30,40 first\nnot a zone\n5,6,7\n1,2,3,99999999999\n50,60,70,80\n");
        writer.close();
        ZoneService.instance.displayZones();
        assertEquals(set("10,20 20x20 #55cccccc"), zones());
    }

    @Test
    public void customZonesFollowTheDisplayRotation(){
        new File(Environment.getExternalStorageDirectory(), "unTouchable.txt").delete();
        launch("custom");
        Point size = new Point();
        windowManager().getDefaultDisplay().getSize(size);
        int[] rotations = {Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
        // The 50x100 zone at the top left, placed for rotations of 90, 180 and 270 degrees; at 90
        // and 270 its width and height swap.
        String[] expected = {"0," + (size.y - 50) + " 100x50", (size.x - 50) + "," + (size.y - 100) + " 50x100",
                (size.x - 100) + ",0 100x50"};

        for(int i = 0; i < 3; i++){
            shadowOf(windowManager().getDefaultDisplay()).setRotation(rotations[i]);
            ZoneService.instance.displayZones();
            assertEquals(set(expected[i] + " #55cccccc"), zones());
        }
    }

    @Test
    public void hiddenZonesDrawNothingButStillTakeTouches(){
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_visible", false).commit();
        launch("top");

        // With visibility off the window has no background, so no tint is listed, yet zones()
        // still checked that it takes touches.
        assertEquals(set("0,0 320x100"), zones());
    }

    @Test
    public void changesOnTheScreenOrARotationRebuildTheZonesWithoutStacking(){
        ZoneShowActivity activity = launch();
        assertTrue(zones().isEmpty());

        ((MultiSelectListPreference) activity.findPreference("pref_zones")).setValues(set("left", "top"));
        // Also rebuilds after the preference change has already done so, and zones() would fail if
        // that left duplicate windows.
        ZoneService.instance.onConfigurationChanged(new Configuration());
        // With the default qualifiers one dp is one pixel on a 320x470 screen.
        assertEquals(set("0,0 100x470 #55cccccc", "0,0 320x100 #55cccccc"), zones());

        ((MultiSelectListPreference) activity.findPreference("pref_zones")).setValues(set());
        assertTrue(zones().isEmpty());
    }

    @Test
    public void stopEndsARunningServiceAndItsZones(){
        ZoneService.instance = null; // as in a fresh process, where none was created
        // Must not throw when no service exists.
        ZoneService.stop();

        ZoneShowActivity activity = launch("left", "top");
        ZoneService service = ZoneService.instance;
        ZoneService.stop();
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Robolectric does not run onDestroy after stopSelf, so it is called here; the later
        // preference change must not bring the zones back.
        service.onDestroy();
        ((CheckBoxPreference) activity.findPreference("pref_visible")).setChecked(false);
        assertTrue(zones().isEmpty());
    }
}
