// Stand-in for the overlay library's OverlayService, which no registry serves: it keeps the
// service in the foreground with the notification that the subclass builds, and binds nothing.
package com.jawsware.core.share;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class OverlayService extends Service {

    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, foregroundNotification(NOTIFICATION_ID));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract Notification foregroundNotification(int id);
}
