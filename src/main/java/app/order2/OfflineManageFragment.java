/*
 * Screen for downloading and resetting offline data, driven by a bound MyService. onViewCreated
 * finds the widgets, binds the service, opens the local OrderDatabase if its file exists, and
 * fills a grid with one status row per name in the offlinetables array. Pressing download (outside
 * demo mode) grows the log area and, when that animation ends, asks the service to start or stop
 * the download. The service reports progress through a listener whose updates are posted to the UI
 * thread, marking rows, appending log text and, on success, reopening the database. The delete
 * button drops the order tables after confirmation, but only when data exists and no download is
 * in progress.
 */
package app.order2;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.adapter.SortableListAdapter;
import app.order.OrderDatabase;
import app.order3.DbSyncTask;
import app.order3.DialogUtils;
import app.order3.PermissionManager;
import app.order3.StringUtils;
import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseApplication;
import com.fensatra.t1fy.activity.MyService;

import views.ScrollTextView;

public class OfflineManageFragment extends Fragment implements View.OnClickListener {

    /**
     * Null until onServiceConnected runs; toggleUpdate uses it directly.
     */
    private MyService service;
    // 离线数据下载服务
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        // Once bound, keeps the service and registers the progress listener that drives all
        // download UI updates.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            OfflineManageFragment.this.service = ((MyService.LocalBinder) service).getService();
            OfflineManageFragment.this.service.setDownloadListener(new DbSyncTask.ProgressListener() {

                // Can arrive off the UI thread, so all widget work is posted through
                // runOnUiThread.
                @Override
                public void onProgress(final boolean finished, final boolean success, final int progress, final int errCode, final String msg) {
                    // A detached fragment has no activity to post to, so the update is dropped.
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(progress);
                            // Treats `progress` as a count of finished tables, marking rows 0 to
                            // progress-1 as OK; with progress 3, rows 0, 1 and 2 read "name\tOK".
                            for (int i = 0; i < progress; i++) {
                                tablesAdapter.replaceAt(StringUtils.join(tableNames[i], "\tOK"), i);
                            }
                            // A finished report ends the run either way, so the button is set back
                            // to 更新 (Update) in both branches.
                            if (finished) {
                                if (success) {
                                    logText.append(msg, 0, msg.length());
                                    offlineStateText.setText("离线数据下载:已完成");
                                    // The data is reopened from the application's file so
                                    // refreshTables reads the new last-update date.
                                    if (BaseApplication.getFile() != null && BaseApplication.getFile().exists()) {
                                        offlineData = new OrderDatabase(getActivity(), BaseApplication.getFile());
                                        refreshTables();
                                    }
                                    // Clears PermissionManager's cache after a successful
                                    // download, then shrinks the log back to one line.
                                    PermissionManager.clearCache();
                                    animateLogHeight(false);
                                } else {
                                    // On failure offlineData is dropped, so the delete action then
                                    // reports that nothing has been downloaded.
                                    String err = msg + "\n请重新下载";
                                    logText.append(err, 0, err.length());
                                    offlineStateText.setText("离线数据下载:失败");
                                    offlineData = null;
                                }
                                updateButton.setText("更新");
                            } else {
                                // An intermediate report updates the row at index `progress`,
                                // showing OK or the error code after a tab.
                                if (success) {
                                    String m = msg + "\n";
                                    logText.append(m, 0, m.length());
                                    tablesAdapter.replaceAt(
                                            StringUtils.join(tableNames[progress], "\tOK"), progress);
                                } else {
                                    String m = msg + "\n";
                                    logText.append(m, 0, m.length());
                                    tablesAdapter.replaceAt(
                                            StringUtils.join(tableNames[progress], "\t", errCode), progress);
                                }
                            }
                        }
                    });
                }

            });
        }

    };

    /**
     * Null when no offline file exists or after a failed download; both onClick's delete check and
     * refreshTables treat null as not downloaded.
     */
    private OrderDatabase offlineData;

    private TextView offlineStateText, updateTimeText;
    private ProgressBar progressBar;
    private ScrollTextView logText;
    private TextView databaseNameText;
    private GridView tablesGrid;

    /**
     * Loaded from resources in onViewCreated; its length is the progress bar's maximum, and its
     * order matches the grid rows and the indexes in progress reports.
     */
    private String[] tableNames;
    private SortableListAdapter<String> tablesAdapter;

    private Button updateButton, deleteButton;


    public static Fragment newInstance() {
        return new OfflineManageFragment();
    }

    /**
     * Animates the log's height over 500 ms to four lines (grow) or one line (shrink) from its
     * current height.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void animateLogHeight(final boolean growup) {
        ObjectAnimator val;
        if (growup) {
            val = ObjectAnimator.ofInt(logText, "height",
                    logText.getHeight(), logText.getLineHeight() * 4);
        } else {
            val = ObjectAnimator.ofInt(logText, "height",
                    logText.getHeight(), logText.getLineHeight());
        }
        val.setDuration(500).setInterpolator(new DecelerateInterpolator());
        val.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                logText.setHeight(value);
            }
        });
        val.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            // Growing delays starting or stopping the download until the log is fully expanded;
            // shrinking ends by limiting the log to two visible lines.
            @Override
            public void onAnimationEnd(Animator animation) {
                if (growup) {
                    toggleUpdate();
                } else {
                    logText.setVisibleLines(2);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        val.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.download:

                // In demo mode only a toast appears, and no animation or download runs.
                if(BaseApplication.isDemo()){

                    DialogUtils.showToast(getContext(), "请在正式账套里使用该功能");
                }else{

                    animateLogHeight(true);
                }
                break;
            case R.id.del:
                DialogUtils.showConfirmDialog(getContext(), "是否重置离线数据表?\n(不包含本地单据)", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A database with no last-update value counts as never downloaded, the
                        // same as a null database.
                        if (offlineData == null || offlineData.getLastUpdate() == null) {
                            DialogUtils.showToast(getContext(), "你尚未下载离线数据!");
                            return;
                        }
                        // The button reads 更新 only while no download is running, so this blocks
                        // deleting tables mid-download.
                        String updateText = updateButton.getText().toString();
                        if (!"更新".equals(updateText)) {
                            DialogUtils.showToast(getContext(), "更新完成后再重试");
                            return;
                        }
                        // The table list is refreshed only when dropOrderTables reports success;
                        // on failure nothing is shown.
                        if (offlineData.dropOrderTables()) {
                            DialogUtils.showToast(getContext(), "删除成功");
                            refreshTables();
                        }
                    }
                }, null);

                break;
        }
    }

    /**
     * The button label is the only record of whether a download is running.
     */
    private void toggleUpdate() {
        String buttonText = updateButton.getText().toString();
        // Passes true when the button reads 更新 (idle). When the service returns true, every row
        // resets to 未开始 (not started) and the button becomes 中止 (abort); otherwise it returns to
        // 更新.
        if (service.startOfflineDownload("更新".equals(buttonText))) {
            for (int i = 0; i < tableNames.length; i++) {
                tablesAdapter.replaceAt(StringUtils.join(tableNames[i], "\t未开始"), i);
            }
            updateButton.setText("中止");
        } else {
            updateButton.setText("更新");
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the binding made in onViewCreated.
        getActivity().unbindService(serviceConnection);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_offline_manage, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        offlineStateText = (TextView) v.findViewById(R.id.offdata_state);
        updateTimeText = (TextView) v.findViewById(R.id.updatetime);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        logText = (ScrollTextView) v.findViewById(R.id.scrollText);
        databaseNameText = (TextView) v.findViewById(R.id.database_name);
        tablesGrid = (GridView) v.findViewById(R.id.tables_status);
        deleteButton = (Button) v.findViewById(R.id.del);
        logText.setMovementMethod(ScrollingMovementMethod.getInstance());
        updateButton = (Button) v.findViewById(R.id.download);
        updateButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        Intent intent = new Intent(getActivity(), MyService.class);
        // BIND_AUTO_CREATE starts the service if needed; the connection callback installs the
        // progress listener.
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Opens local data only when the application's file is present, otherwise offlineData
        // stays null.
        if (BaseApplication.getFile() != null && BaseApplication.getFile().exists()) {
            offlineData = new OrderDatabase(getActivity(), BaseApplication.getFile());
        }
        tablesAdapter = new SortableListAdapter<String>(getActivity()) {
            @Override
            public int getLayoutResId() {
                return R.layout.smalltextitem;
            }

            @Override
            public void bindView(ViewHolder holder, int position) {
                TextView text = (TextView) holder.findView(R.id.text1);
                text.setText(getItem(position));
            }
        };
        tableNames = getResources().getStringArray(R.array.offlinetables);
        progressBar.setMax(tableNames.length);
        refreshTables();
    }

    /**
     * Rebuilds the grid from scratch from offlineData, so it can be called after a download or
     * delete without leaving stale rows.
     */
    private void refreshTables() {
        tablesAdapter.clearItems();
        databaseNameText.setText(String.format("数据库名:%s", BaseApplication.getZtName()));
        String lastUpdate;
        // Requires both a database and a last-update date; then every table is shown as OK and the
        // progress bar is full.
        if (offlineData != null && (lastUpdate = offlineData.getLastUpdate()) != null) {
            offlineStateText.setText("离线数据状态:已完成");
            updateTimeText.setText(String.format("更新日期:%s", lastUpdate));
            progressBar.setProgress(tableNames.length);
            for (String tableName : tableNames) {
                tablesAdapter.add(StringUtils.join(tableName, "\tOK"));
            }
        } else {
            updateTimeText.setText("更新日期:");
            offlineStateText.setText("离线数据状态:未下载");
            for (String tableName : tableNames) {
                tablesAdapter.add(StringUtils.join(tableName, "\t未开始"));
            }
        }
        // Setting the adapter again makes the grid pick up the rebuilt list.
        tablesGrid.setAdapter(tablesAdapter);
    }

}
