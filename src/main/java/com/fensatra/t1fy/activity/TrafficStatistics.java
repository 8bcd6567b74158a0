/*
 * Shows mobile, Wi-Fi and combined traffic for today, this week and this month as three table
 * rows, read from a JSON string stored under "traffic" in the default shared preferences. onCreate
 * binds to MyService, and the views are built only in onServiceConnected, so initViews and
 * loadTraffic run after the binding succeeds. loadTraffic calls updateTraffic on the service
 * before it reads the stored JSON. The button overwrites that JSON with zeroed counters and the
 * current time, then clears and reloads the rows.
 */
package com.fensatra.t1fy.activity;

import app.adapter.DailyPayAdapter;
import app.order3.AppUtil;
import app.order3.StringUtils;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.fensatra.resources.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TrafficStatistics extends BaseActivity {
    /**
     * Created in initViews, which runs only after the service connects, so it is null before that.
     */
    private DailyPayAdapter adapter;
    /**
     * Set in onServiceConnected; loadTraffic checks it for null before calling it.
     */
    private MyService service;
    /**
     * Column titles from the traffichead array. loadTraffic uses indices 0 to 3 as row keys, so
     * the array needs at least four entries.
     */
    private String[] headers;
    private ServiceConnection serviceConnection;

    private void initViews() {
        ListView listView = (ListView) findViewOrThrow(R.id.listView);
        Button btn = (Button) findViewOrThrow(R.id.button);
        adapter = new DailyPayAdapter(this);
        adapter.setTitleOffset(30);
        headers = getResources().getStringArray(R.array.traffichead);
        adapter.setRowWeight(3);
        adapter.bindListView(listView, false);
        // The header titles go to the adapter before loadTraffic adds any data rows.
        adapter.fillRow(headers);
        adapter.setClickable(false);
        listView.setAdapter(adapter);
        adapter.setPlainValues(true);
        loadTraffic();

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TrafficStatistics.this);
                // Every key that loadTraffic reads is written here, so after a reset each getLong
                // succeeds and all three rows show zero.
                Map<String, Long> map = new HashMap<>();
                Date date = new Date();
                map.put("todaywifi", 0l);
                map.put("todaymobile", 0l);
                map.put("weekmobile", 0l);
                map.put("weekwifi", 0l);
                map.put("monthwifi", 0l);
                map.put("monthmobile", 0l);
                // The reset time is stored in epoch milliseconds.
                map.put("lastupdate",date.getTime());
                map.put("total", 0l);
                JSONObject jsonObject = new JSONObject(map);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("traffic", jsonObject.toString());
                // apply updates the in-memory preferences at once, so the getString in the
                // following loadTraffic already sees the zeroed JSON.
                editor.apply();
                // loadTraffic only appends rows, so without this the three new rows would appear
                // below the old ones.
                adapter.clearItems();
                loadTraffic();
            }
        });
    }

    private void loadTraffic() {
        if(service != null)
            service.updateTraffic();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String json = sharedPreferences.getString("traffic", null);
        // A missing or empty value adds no rows, leaving only the header.
        if (json != null && !"".equals(json)) {
            try {
                JSONObject jsonObject = new JSONObject(new JSONTokener(json));
                Map<String, String> map = new HashMap<>();
                map.put(headers[0], "今日");
                // Byte counts are divided by 1024 to give KB, e.g. 2048 bytes gives 2.0, then
                // formatted and suffixed with "KB". The today row passes scale 2 for every column,
                // while the week and month rows pass it only for the total column.
                map.put(headers[1], StringUtils.join(AppUtil.formatAmount(jsonObject.getLong("todaymobile") / 1024.0f, 2), "KB"));
                map.put(headers[2], StringUtils.join(AppUtil.formatAmount(jsonObject.getLong("todaywifi") / 1024.0f, 2), "KB"));
                map.put(headers[3], StringUtils.join(AppUtil.formatAmount((jsonObject.getLong("todaymobile") + jsonObject.getLong("todaywifi")) / 1024.0f, 2), "KB"));
                adapter.add(map);

                Map<String, String> map2 = new HashMap<>();
                map2.put(headers[0], "本周");
                map2.put(headers[1], StringUtils.join(AppUtil.formatAmount(jsonObject.getLong("weekmobile") / 1024.0f), "KB"));
                map2.put(headers[2], StringUtils.join(AppUtil.formatAmount(jsonObject.getLong("weekwifi") / 1024.0f), "KB"));
                map2.put(headers[3], StringUtils.join(AppUtil.formatAmount((jsonObject.getLong("weekmobile") + jsonObject.getLong("weekwifi")) / 1024.0f, 2), "KB"));
                adapter.add(map2);

                Map<String, String> map3 = new HashMap<>();
                map3.put(headers[0], "本月");
                map3.put(headers[1], StringUtils.join(AppUtil.formatAmount(jsonObject.getLong("monthmobile") / 1024.0f), "KB"));
                map3.put(headers[2], StringUtils.join(AppUtil.formatAmount(jsonObject.getLong("monthwifi") / 1024.0f), "KB"));
                map3.put(headers[3], StringUtils.join(AppUtil.formatAmount((jsonObject.getLong("monthmobile") + jsonObject.getLong("monthwifi")) / 1024.0f, 2), "KB"));
                adapter.add(map3);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = "流量统计";
        actionVisible = false;
        filterVisible = false;
        titleClickable = false;
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder iBinder) {
                service = ((MyService.LocalBinder) iBinder).getService();
                // The list is built only here, so it stays empty until the service connects. Each
                // new connection calls initViews again and creates a new adapter.
                initViews();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        bindService(new Intent(this, MyService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the bindService call in onCreate.
        unbindService(serviceConnection);
    }

    @Override
    protected void setContentLayout() {
        // This layout must contain the listView, button and toolbar ids that findViewOrThrow looks
        // up.
        setContentView(R.layout.traffic);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
}
