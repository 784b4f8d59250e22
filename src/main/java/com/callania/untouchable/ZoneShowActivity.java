package com.callania.untouchable;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The launcher activity: the zone settings. It starts ZoneService, and any change to the
 * settings rebuilds the running service's zones at once.
 */
public class ZoneShowActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        startService(new Intent(this, ZoneService.class));
    }

    @Override
    protected void onDestroy(){
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
        if(ZoneService.instance != null){
            ZoneService.instance.displayZones();
        }
    }
}
