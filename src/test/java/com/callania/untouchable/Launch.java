package com.callania.untouchable;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.preference.CheckBoxPreference;
import android.preference.MultiSelectListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, as the launcher would, then sets the zones
 * on the settings screen from -Dzones (comma-separated) and -Dvisible, and prints what shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run(){
        ZoneShowActivity activity = ZoneServiceTest.launch();
        ((MultiSelectListPreference) activity.findPreference("pref_zones")).setValues(
                ZoneServiceTest.set(System.getProperty("zones", "").split(",")));
        ((CheckBoxPreference) activity.findPreference("pref_visible")).setChecked(
                Boolean.parseBoolean(System.getProperty("visible", "true")));

        Notification notification = shadowOf(ZoneService.instance).getLastForegroundNotification();
        System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " - " + notification.extras.getString(Notification.EXTRA_TEXT));
        for(String zone : ZoneServiceTest.zones()){
            System.out.println("Zone at " + zone);
        }
    }
}
