/*
 * Keeps a set of overlay views covering screen zones chosen in the default shared preferences,
 * rebuilding them whenever displayZones runs: on creation and on every configuration change.
 * Preset strings ("left", "top", "right", "bottom") become 100 dp edge strips sized from the
 * current display, while "custom" reads rectangles from a text file on external storage and
 * rotates them to match the display's rotation. Each rectangle is then given its own ZoneView. The
 * static instance field, set in onCreate and cleared in onDestroy, lets stop() reach the running
 * service.
 */
package com.callania.untouchable;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.jawsware.core.share.OverlayService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZoneService extends OverlayService {

    private ArrayList<ZoneView> overlayViews;
    public static ZoneService instance;

    @Override
    public void onCreate(){
        super.onCreate();
        instance = this;
        displayZones();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        instance = null;

        // Releases the overlays so none outlive the service; the null check covers a destroy
        // before displayZones has built the list.
        if(overlayViews != null && overlayViews.size() > 0){
            for(ZoneView view : overlayViews){
                view.destroy();
            }
        }
    }

    /**
     * Does nothing when no service instance is running.
     */
    public static void stop(){
        if(instance != null){
            instance.stopSelf();
        }
    }

    @Override
    protected Notification foregroundNotification(int id){
        // Tapping this foreground notification opens ZoneShowActivity through notificationIntent.
        return new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon_32)
                        .setContentTitle(getString(R.string.title_notification))
                        .setContentText(getString(R.string.message_notification))
                            .setContentIntent(notificationIntent())
                            .build();
    }
    
    private PendingIntent notificationIntent(){
    	Intent intent = new Intent(this, ZoneShowActivity.class);
    	// With request code 0 and FLAG_UPDATE_CURRENT, a matching pending intent that already
    	// exists is reused and its extras replaced rather than a second one being created.
    	return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void displayZones(){
        float density = this.getResources().getDisplayMetrics().density;
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width, height;
        // getSize exists only from API 13; older releases fall back to the deprecated getters, and
        // both report the size in the current orientation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            width = display.getWidth();
            height = display.getHeight();
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Views from a previous call are destroyed first, so repeated calls, such as after
        // rotation, replace overlays instead of stacking them.
        if(overlayViews != null){
            for(ZoneView view : overlayViews){
                view.destroy();
            }
        }
        overlayViews = new ArrayList<ZoneView>();
        ArrayList<Rect> zoneRects = new ArrayList<Rect>();

        // A missing preference yields an empty set, so no zones are shown.
        Set<String> zones = sharedPreferences.getStringSet("pref_zones", Collections.<String>emptySet());
        
        for (String zone : zones) {
            if(zone.equals("left")){
                // Strips are 100 dp thick, for example 200 px at density 2.0, so on a 1080 px wide
                // screen the right strip spans x 880 to 1080.
                zoneRects.add(new Rect(0, 0, (int)(100 * density), height));
            }
            if(zone.equals("top")){
                zoneRects.add(new Rect(0, 0, width, (int)(100 * density)));
            }
            if(zone.equals("right")){
                zoneRects.add(new Rect((width - (int)(100 * density)), 0, width, height));
            }
            if(zone.equals("bottom")){
                zoneRects.add(new Rect(0, (height - (int)(100 * density)), width, height));
            }
            if(zone.equals("custom")){
                // Any exception here, such as unavailable storage or a number too large for
                // parseInt, is swallowed, and rectangles already read stay in the list.
                try{
                    // A missing file is first created with one sample line; the text after the
                    // four numbers is ignored by the pattern.
                    File file = new File(Environment.getExternalStorageDirectory(), "unTouchable.txt");
                    if(!file.exists()){
                        file.createNewFile();
                        BufferedWriter bw = new BufferedWriter(new FileWriter(file));
                        bw.write("0,0,50,100 //left,top,right,bottom");
                        bw.flush();
                        bw.close();
                    }

                    BufferedReader br = new BufferedReader(new FileReader(file));
                    try{
                        String line;
                        // Anchored at line start, so lines with leading spaces, signs or decimals
                        // are skipped. File coordinates are left,top,right,bottom in the unrotated
                        // orientation.
                        Pattern p = Pattern.compile("^([0-9]+),([0-9]+),([0-9]+),([0-9]+)");

                        while ((line = br.readLine()) != null) {
                            Matcher m = p.matcher(line);
                            if(m.find()){
                                RectF newRectF = new RectF(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
                                Matrix matrix = new Matrix();
                                // Map the rect from the file onto the current screen rotation
                                switch(((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()){
                                    case Surface.ROTATION_0:
                                        break;
                                    case Surface.ROTATION_90:
                                        // Rotating by -90 maps (x, y) to (y, -x), then offsetting
                                        // by height brings it on screen: with height 1080,
                                        // "0,0,50,100" becomes 0,1030,100,1080, the bottom-left
                                        // corner.
                                        matrix.setRotate(-90);
                                        matrix.mapRect(newRectF);
                                        newRectF.offset(0, height);
                                        break;
                                    case Surface.ROTATION_180:
                                        matrix.setRotate(180);
                                        matrix.mapRect(newRectF);
                                        newRectF.offset(width, height);
                                        break;
                                    case Surface.ROTATION_270:
                                        matrix.setRotate(90);
                                        matrix.mapRect(newRectF);
                                        newRectF.offset(width, 0);
                                        break;
                                }
                                Rect newRect = new Rect();
                                // roundOut takes the smallest integer rectangle that encloses the
                                // float one, so fractional edges grow outward.
                                newRectF.roundOut(newRect);
                                zoneRects.add(newRect);
                            }
                        }
                    }
                    finally{
                        br.close();
                    }
                }
                catch(Exception ex){
                }
            }

        }

        // Each rectangle gets its own view, with its size and position copied from the rectangle
        // into the window layout params.
        for(Rect zoneRect : zoneRects){
            ZoneView zoneView = new ZoneView(this);
            WindowManager.LayoutParams params =
                    (WindowManager.LayoutParams) zoneView.getLayoutParams();

            params.width = zoneRect.width();
            params.height = zoneRect.height();
            params.x = zoneRect.left;
            params.y = zoneRect.top;

            WindowManager windowManager = (WindowManager) zoneView.getContext()
                    .getSystemService(Context.WINDOW_SERVICE);

            // updateViewLayout is called right after construction, so the view must already be
            // attached to the window manager by then.
            windowManager.updateViewLayout(zoneView, params);

            // Zones are tinted translucent grey unless "pref_visible" is false; the default is
            // visible.
            if(sharedPreferences.getBoolean("pref_visible", true)){
                zoneView.setBackgroundColor(0x55cccccc);
            }

            overlayViews.add(zoneView);

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration){
        // Zone geometry depends on display size and rotation, so every configuration change
        // rebuilds all overlays.
        displayZones();
    }
}
