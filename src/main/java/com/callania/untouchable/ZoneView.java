package com.callania.untouchable;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * One touch-blocking overlay window. It is attached when constructed, so ZoneService can
 * place it with updateViewLayout, and leaves the screen on destroy().
 */
public class ZoneView extends View {

    public ZoneView(Context context){
        super(context);
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Not focusable, so keys still reach the app below; touches on the zone stop here.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        windowManager().addView(this, params);
    }

    public void destroy(){
        windowManager().removeView(this);
    }

    private WindowManager windowManager(){
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }
}
