/*
 * Runs in the background to keep per-app network byte counts, a Bluetooth printer and an offline
 * data download going while bound clients use it. onCreate sets a byte baseline through
 * loadTraffic, and registers a receiver whose Wi-Fi state changes call updateTraffic.
 * updateTraffic adds the bytes moved since the last sample to the Wi-Fi or mobile buckets for day,
 * week and month, and stores them as JSON under the "traffic" preference. Clients bind through
 * LocalBinder and call startOfflineDownload, whose progress is shown as notifications and passed
 * on to a listener they set.
 */
package com.fensatra.t1fy.activity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fensatra.resources.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.order3.BluetoothPrinter;
import app.order3.DbSyncTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MyService extends Service {
    /**
     * Cleared on CONNECTING and DISCONNECTED and set on CONNECTED; updateTraffic's bucket choice
     * depends only on wifiActive.
     */
    private boolean wifiConnected;
    /**
     * Set only after updateTraffic has run for a Wi-Fi change, so bytes from before the change go
     * to the old network's buckets.
     */
    private boolean wifiActive;
    private LocalBinder binder = new LocalBinder();
    private DbSyncTask offlineDownloader;
    private Map<String, Long> trafficStats;
    private DbSyncTask.ProgressListener downloadListener;
    private NetworkStateReceiver networkReceiver;
    private PendingIntent pendingIntent;
    private NotificationManager notificationManager;
    private long rxBytes;
    private long txBytes;
    /**
     * Baseline of this uid's rx+tx byte counters; updateTraffic counts only the bytes above it,
     * then moves it up to the current sample.
     */
    private long lastTotalBytes;

    /**
     * Uses notification id 1, so each call replaces the previous notification rather than adding
     * one; tapping it opens the offline manage screen through pendingIntent.
     */
    private void showNotification(String message, boolean alert) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        builder.setContentText(message);
        builder.setContentTitle(getResources().getString(R.string.app_name));
        
        // Building the style with the builder attaches it, so long messages expand in full even
        // though the style object is not used again.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
        style.setBigContentTitle(getResources().getString(R.string.app_name));
        style.bigText(message);

        // Only progress callbacks pass true, so the start notification appears silently.
        if (alert) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        notificationManager.notify(1, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // FLAG_CANCEL_CURRENT drops any matching earlier PendingIntent, so the notification always
        // holds a fresh one.
        pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, ActivityOfflineManage.class), PendingIntent.FLAG_CANCEL_CURRENT);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        networkReceiver = new NetworkStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Must be paired with the unregisterReceiver call in onDestroy, or the registration
        // outlives the service.
        registerReceiver(networkReceiver, filter);
        // Sets the byte baseline and rolls over stale counters before any Wi-Fi broadcast can call
        // updateTraffic.
        loadTraffic();
        BluetoothPrinter.getInstance().start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stores the bytes used since the last sample before the service goes away.
        updateTraffic();
        BluetoothPrinter.getInstance().release();
        unregisterReceiver(networkReceiver);
    }

    /**
     * Rolls the stored counters over to the current period and resets the byte baseline, writing
     * back only when a period has changed or nothing was stored. A missing or empty value starts
     * every bucket at zero. A malformed value is logged and ignored.
     */
    public void loadTraffic() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String value = prefs.getString("traffic", null);
            if (trafficStats == null) {
                trafficStats = new HashMap<String, Long>();
            }
            rxBytes = TrafficStats.getUidRxBytes(Process.myUid());
            txBytes = TrafficStats.getUidTxBytes(Process.myUid());
            lastTotalBytes = rxBytes + txBytes;

            // WEEK_OF_MONTH and DAY_OF_WEEK depend on the locale's first day of the week, so this
            // locale sets when the week and day buckets reset.
            final Calendar calendar = Calendar.getInstance(Locale.CHINA);
            int todayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            int todayOfYear = calendar.get(Calendar.WEEK_OF_MONTH);
            int todayOfMonth = calendar.get(Calendar.MONTH);
            int todayYear = calendar.get(Calendar.YEAR);
            Date today = new Date();
            if (value != null && !"".equals(value)) {
                JSONTokener tokener = new JSONTokener(value);
                JSONObject jsonObject = new JSONObject(tokener);
                calendar.setTimeInMillis(jsonObject.getLong("lastupdate"));
                int lastUpdateDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                int lastUpdateDayOfYear = calendar.get(Calendar.WEEK_OF_MONTH);
                int lastUpdateDayOfMonth = calendar.get(Calendar.MONTH);
                int lastUpdateYear = calendar.get(Calendar.YEAR);
                // MONTH is zero-based, but only the order matters. Example: last update in month
                // 4, now month 5, so every bucket and total go back to zero.
                if (lastUpdateYear < todayYear || lastUpdateDayOfMonth < todayOfMonth) {
                    trafficStats.put("todaywifi", 0L);
                    trafficStats.put("todaymobile", 0L);
                    trafficStats.put("weekmobile", 0L);
                    trafficStats.put("weekwifi", 0L);
                    trafficStats.put("monthwifi", 0L);
                    trafficStats.put("monthmobile", 0L);
                    trafficStats.put("lastupdate", today.getTime());
                    trafficStats.put("total", 0L);
                    JSONObject json = new JSONObject(trafficStats);
                    Editor editor = prefs.edit();
                    editor.putString("traffic", json.toString());
                    editor.apply();
                } else if (lastUpdateDayOfYear < todayOfYear) {
                    trafficStats.put("todaywifi", 0L);
                    trafficStats.put("todaymobile", 0L);
                    trafficStats.put("weekmobile", 0L);
                    trafficStats.put("weekwifi", 0L);
                    trafficStats.put("monthwifi", jsonObject.getLong("monthwifi"));
                    trafficStats.put("monthmobile", jsonObject.getLong("monthmobile"));
                    trafficStats.put("lastupdate", today.getTime());
                    trafficStats.put("total", jsonObject.getLong("total"));
                    JSONObject json = new JSONObject(trafficStats);
                    Editor editor = prefs.edit();
                    editor.putString("traffic", json.toString());
                    editor.apply();
                } else if(lastUpdateDayOfWeek < todayOfWeek) {
                    trafficStats.put("todaywifi", 0L);
                    trafficStats.put("todaymobile", 0L);
                    trafficStats.put("weekmobile", jsonObject.getLong("weekmobile"));
                    trafficStats.put("weekwifi", jsonObject.getLong("weekwifi"));
                    trafficStats.put("monthwifi", jsonObject.getLong("monthwifi"));
                    trafficStats.put("monthmobile", jsonObject.getLong("monthmobile"));
                    trafficStats.put("lastupdate", today.getTime());
                    trafficStats.put("total", jsonObject.getLong("total"));
                    JSONObject json = new JSONObject(trafficStats);
                    Editor editor = prefs.edit();
                    editor.putString("traffic", json.toString());
                    editor.apply();
                }
            } else {
                trafficStats.put("todaywifi", 0L);
                trafficStats.put("todaymobile", 0L);
                trafficStats.put("weekmobile", 0L);
                trafficStats.put("weekwifi", 0L);
                trafficStats.put("monthwifi", 0L);
                trafficStats.put("monthmobile", 0L);
                trafficStats.put("lastupdate", today.getTime());
                trafficStats.put("total", 0L);
                JSONObject json = new JSONObject(trafficStats);
                Editor editor = prefs.edit();
                editor.putString("traffic", json.toString());
                editor.apply();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds the bytes this uid moved since the last sample to the buckets for the current network,
     * then stores them with the new timestamp.
     */
    public void updateTraffic() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String value = prefs.getString("traffic", null);
            rxBytes = TrafficStats.getUidRxBytes(Process.myUid());
            txBytes = TrafficStats.getUidTxBytes(Process.myUid());
            // Must be taken before loadTraffic, which moves lastTotalBytes. Example: baseline
            // 1000, counters now 1500, so 500 bytes are added.
            long totalBytes = rxBytes + txBytes - lastTotalBytes;

            Date today = new Date();

            // Rolls the period over first, so the bytes land in fresh buckets when a day, week or
            // month has passed.
            loadTraffic();
            // With nothing stored before, loadTraffic has just written zeros; this sample's bytes
            // are dropped and only the baseline moves.
            if (value == null || "".equals(value)) {
                return;
            }
            // Reads the key again rather than using value, because apply() updates the in-memory
            // preferences at once and loadTraffic may just have reset them.
            JSONTokener tokener = new JSONTokener(prefs.getString("traffic", value));
            JSONObject jsonObject = new JSONObject(tokener);
            // This is true whenever wifiActive is true, whatever wifiConnected holds.
            if (wifiConnected && wifiActive || wifiActive) {
                trafficStats.put("todaywifi", jsonObject.getLong("todaywifi") + totalBytes);
                trafficStats.put("todaymobile", jsonObject.getLong("todaymobile"));
                trafficStats.put("weekmobile", jsonObject.getLong("weekmobile"));
                trafficStats.put("weekwifi", jsonObject.getLong("weekwifi") + totalBytes);
                trafficStats.put("monthwifi", jsonObject.getLong("monthwifi") + totalBytes);
                trafficStats.put("monthmobile", jsonObject.getLong("monthmobile"));
            } else {
                trafficStats.put("todaywifi", jsonObject.getLong("todaywifi"));
                trafficStats.put("todaymobile", jsonObject.getLong("todaymobile") + totalBytes);
                trafficStats.put("weekmobile", jsonObject.getLong("weekmobile") + totalBytes);
                trafficStats.put("weekwifi", jsonObject.getLong("weekwifi"));
                trafficStats.put("monthwifi", jsonObject.getLong("monthwifi"));
                trafficStats.put("monthmobile", jsonObject.getLong("monthmobile") + totalBytes);
            }
            trafficStats.put("total", totalBytes + jsonObject.getLong("total"));
            trafficStats.put("lastupdate", today.getTime());
            JSONObject json = new JSONObject(trafficStats);
            Editor editor = prefs.edit();
            editor.putString("traffic", json.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally{
            // Runs even on a JSON error, so those bytes are never counted twice.
            lastTotalBytes = txBytes + rxBytes;
        }
    }

    public void setDownloadListener(DbSyncTask.ProgressListener listener) {
        this.downloadListener = listener;
    }

    /**
     * Starts the download when start is true and returns true; otherwise stops it if running and
     * returns whether it still runs. A single DbSyncTask is created lazily and reused. The start
     * notification is shown in both cases.
     */
    public boolean startOfflineDownload(boolean start) {
        showNotification("开始下载离线数据", false);
        boolean running = false;
        if(offlineDownloader == null) {
            offlineDownloader = new DbSyncTask(this);
        }
        if(!start) {
            if(offlineDownloader.isRunning()) {
                offlineDownloader.stop();
            }
            running = offlineDownloader.isRunning();
        } else {
            // Notifications appear only for callbacks flagged start, with a fixed text once
            // finished; every callback is also passed to the client's listener, if one is set.
            offlineDownloader.setListener(new DbSyncTask.ProgressListener() {
                
                @Override
                public void onProgress(boolean start, boolean finished, int step,
                        int count, String message) {
                    if(start) {
                        showNotification(finished ? "下载完成" : message, true);
                    }
                    if(downloadListener != null) {
                        downloadListener.onProgress(start, finished, step, count, message);
                    }
                }
            });
            offlineDownloader.start();
            running = true;
        }
        return running;
    }

    /**
     * Lets a client in the same process reach this service object directly after binding.
     */
    public class LocalBinder extends Binder {
        public MyService getService() {
            return MyService.this;
        }
    }

    /**
     * Tracks Wi-Fi state to attribute traffic, and tells the printer when the Bluetooth adapter
     * state changes.
     */
    public class NetworkStateReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                Parcelable parcelableExtra = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (parcelableExtra != null) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    switch (state) {
                    case CONNECTED:
                        wifiConnected = true;
                        // Runs before wifiActive becomes true, so bytes moved before the
                        // connection go to mobile.
                        updateTraffic();
                        wifiActive = true;
                        Log.d("u_plus", "wifi CONNECTED");
                        break;
                    // Does not sample traffic or change wifiActive; the next CONNECTED or
                    // DISCONNECTED decides the bucket.
                    case CONNECTING:
                        wifiConnected = false;
                        Log.d("u_plus", "wifi CONNECTING");
                        break;
                    case DISCONNECTED:
                        wifiConnected = false;
                        // Runs while wifiActive is still true, so the bytes up to the drop count
                        // as Wi-Fi.
                        updateTraffic();
                        wifiActive = false;
                        Log.d("u_plus", "wifi DISCONNECTED");
                        break;
                    }
                }
            } else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                BluetoothPrinter.getInstance().getHandler().obtainMessage(5).sendToTarget();
            }
        }
    }
}
