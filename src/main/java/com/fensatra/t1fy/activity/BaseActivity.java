/*
 * Base screen for the app's activities: it builds a custom action bar with back, title, action and
 * filter controls, registers itself with the application, and owns a loading dialog, an optional
 * hardware-scanner receiver and the request array it closes on destroy. Subclasses supply the
 * layout and toolbar through setContentLayout and initToolbar, which onCreate calls first. They
 * then adjust the protected flags, which onPostCreate applies to the views. The loading dialog is
 * shown at once by showHandler and hidden by dismissHandler, which is queued as an idle handler
 * and forced to run after 300 ms if the queue has not run it. Request callbacks route errors and
 * results to showError, showMessage and dismissLoading.
 */
package com.fensatra.t1fy.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.order.DataResult;

import com.fensatra.resources.R;

import app.order3.DialogUtils;
import app.order3.PriceProviderFactory;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import pricing.DataRequest;
import pricing.ErrorListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity implements ErrorListener {
	private Dialog loadingDialog;
	private BroadcastReceiver scannerReceiver;
	protected Toolbar toolbar;

	public DataRequest<DataResult> getRequest() {
		return request;
	}
	/**
	 * Created in onCreate; the Back key on the loading dialog cancels this request, not the ones
	 * in requests.
	 */
	protected DataRequest<DataResult> request;
	/**
	 * Sticky: set by any showLoading(false) call. While it is set, the dialog is made
	 * non-cancelable and dismissLoading does nothing. Only dismissHandler clears it.
	 */
	private boolean notCancelable;
	protected String title = "";
	protected TextView titleView;
	protected boolean actionVisible = true;
	protected boolean titleClickable = false;
	protected ImageButton actionButton;
	protected int actionIcon = R.drawable.moreaction;
	protected boolean filterVisible = false;
	/**
	 * Read in onCreate right after setContentLayout and initToolbar, so a subclass changing it
	 * after super.onCreate has no effect.
	 */
	protected boolean actionBarEnabled = true; // 是否显示ActionBar

	private SoundPool soundPool = null;
	private int soundId;
	/**
	 * Kept by onPause/onResume; results from the first scanner broadcast action are dropped while
	 * it is true.
	 */
	private boolean paused = false;
	private boolean loadingShown = false;
	/**
	 * The message queue's own idle-handler list, obtained by reflection in onCreate; stays null if
	 * no field matched.
	 */
	private ArrayList<MessageQueue.IdleHandler> pendingIdleHandlers;
	private final MessageQueue messageQueue = Looper.myQueue();
	/**
	 * Two slots, initially null; onDestroy closes each non-null entry.
	 */
	private DataRequest[] requests = new DataRequest[2];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Layout first, so initToolbar can find the toolbar; in the shown subclasses initToolbar
		// installs it with setSupportActionBar, which is what getSupportActionBar returns below.
		setContentLayout();
		initToolbar();

		((BaseApplication) getApplication()).addActivity(this);
		request = PriceProviderFactory.createPriceProvider(this, 0);

		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			android.support.v7.app.ActionBar.LayoutParams params = new android.support.v7.app.ActionBar.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			View view = View.inflate(this, R.layout.actionbar_layout, null);

			// titleView and actionButton come only from this inflated view, so they stay null when
			// there is no action bar, and setTitleView, setActionVisible and updateActionButton
			// rely on them.
			ImageButton backButton = (ImageButton) view
					.findViewById(R.id.action_back);
			backButton.setOnClickListener(clickListener);

			titleView = (TextView) view.findViewById(R.id.title);
			actionButton = (ImageButton) view.findViewById(R.id.action_view);
			actionBar.setDisplayOptions(16);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(view, params);
			if (!actionBarEnabled) {
				actionBar.hide();
			}
		}
		// Grab the queue's internal idle handler list so pending handlers can be inspected
		try {
			// Takes the first field the queue's class declares with type exactly ArrayList. If
			// none matches, pendingIdleHandlers stays null and dismissLoadingLater falls back to
			// addIdleHandler.
			Class mqCls = messageQueue.getClass();
			Field[] fields = mqCls.getDeclaredFields();
			for (Field field : fields) {
				if (field.getType() == ArrayList.class) {
					field.setAccessible(true);
					pendingIdleHandlers = (ArrayList<MessageQueue.IdleHandler>) field
							.get(messageQueue);
					break;
				}
			}

		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

	}

	protected abstract void setContentLayout();

	protected abstract void initToolbar();

	@Override
	protected void onDestroy() {
		((BaseApplication) getApplication()).removeActivity(this);
		super.onDestroy();
		// Set only when initScanner found a supported device, so unregistering is skipped
		// otherwise.
		if (scannerReceiver != null) {
			unregisterReceiver(scannerReceiver);
		}
		if (loadingDialog != null) {
			loadingDialog.cancel();
			loadingDialog.dismiss();
			loadingShown = false;
			loadingDialog = null;
		}
		// Entries are closed only if setRequests or a caller writing into the array returned by
		// getRequests filled them.
		for (DataRequest request : requests) {
			if (request != null) {
				request.close();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The down broadcast goes out only for the first event of a held key (repeat count 0),
		// while every matching key-up sends the up broadcast.
		if (event.getScanCode() == 249 && event.getRepeatCount() == 0) {
			sendBroadcast(new Intent("android.intent.action.SCANNER_BUTTON_DOWN"));

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (event.getScanCode() == 249) {
			sendBroadcast(new Intent("android.intent.action.SCANNER_BUTTON_UP"));

		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the loading dialog when leaving the screen, unless notCancelable is set.
		dismissLoading();
		paused = true;

		
	}

	/**
	 * One listener serves back, action, filter and title. Each view id maps to a hook that
	 * subclasses may override; the hooks default to doing nothing.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.action_back:
				onBackPressed();
				break;
			case R.id.action_view:
				showHelp();
				break;
			case R.id.filter:
				onFilterClick();
				break;
			case R.id.title:
				onTitleClick();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Skipped when initToolbar left toolbar null. This runs after subclass onCreate, so flags
		// set there are applied, e.g. BaseListActivity's filterVisible = true.
		if (toolbar != null) {
			titleView.setText(title);
			updateActionButton();
			if(titleClickable){
				titleView.setOnClickListener(clickListener);
				titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.vane_clk, 0);
			}
			setFilterVisible(filterVisible);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
	}

	/**
	 * Unlike setTitle, this also updates the view at once.
	 */
	protected void setTitleView(String title) {
		this.title = title;
		titleView.setText(title);
	}

	public void showLoading(boolean blocked) {
		try {
			// Example: showLoading(false) sets the flag, so the dialog is made non-cancelable and
			// later dismissLoading calls are ignored until dismissHandler runs; showLoading(true)
			// leaves the flag as it was.
			notCancelable = notCancelable || !blocked;
			// Runs the show handler directly on the calling thread instead of queueing it, so the
			// dialog appears now; any exception is only printed.
			showHandler.queueIdle();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returning false means the queue drops it after one run. Flags are reset even when no dialog
	 * was showing or the activity is finishing.
	 */
	private MessageQueue.IdleHandler dismissHandler = new MessageQueue.IdleHandler() {

		@Override
		public boolean queueIdle() {
			if (loadingShown && loadingDialog != null && !isFinishing()) {
				loadingDialog.dismiss();
			}
			notCancelable = false;
			loadingShown = false;
			return false;
		}
	};
	private MessageQueue.IdleHandler showHandler = new MessageQueue.IdleHandler() {

		@Override
		public boolean queueIdle() {
			if (!isFinishing()) {
				// The dialog is built once and reused by later calls; onDestroy nulls it.
				if (loadingDialog == null) {
					loadingDialog = new Dialog(
							BaseActivity.this, R.style.NotitleDialog);
					View view = View.inflate(BaseActivity.this,
							R.layout.netloading, null);
					if (view.getParent() != null) {
						ViewGroup parent = (ViewGroup) view.getParent();
						parent.removeView(view);
					}
					loadingDialog.setContentView(view);

					// setCancelable is only ever called with false in this class.
					if (notCancelable) {
						loadingDialog.setCancelable(false);
					}
					loadingDialog.setCanceledOnTouchOutside(false);
					// Back cancels the pending request, then returns false so the dialog's normal
					// Back handling still runs.
					loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {

							if (keyCode == KeyEvent.KEYCODE_BACK
									&& request != null) {
								request.cancel(null);
							}
							return false;
						}
					});
					loadingDialog.show();
				} else if (!loadingDialog.isShowing()) {
					if (notCancelable) {
						loadingDialog.setCancelable(false);
					}
					loadingDialog.show();
				} else {
					if (notCancelable) {
						loadingDialog.setCancelable(false);
					}
				}
				loadingShown = true;
			}

			return false;
		}
	};

	public void showLoadingDialog() {
		showLoading(true);
	}

	protected void initScanner() {
		boolean support = false;
		// Scanner support is chosen by exact model or a display-build substring; on other devices
		// no receiver or sound is set up and onScanResult is never called.
		if ("U+2000".equals(Build.MODEL)) {
			support = true;
		} else if (Build.DISPLAY.contains("SQ27_")) {
			support = true;
		}

		if (support) {
			// One stream at a time on the notification stream; soundId is used by playScanSound.
			soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100);
			soundId = soundPool.load(this, R.raw.scan, 1);
			scannerReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// This action clears any EditText focus first and maps a missing extra to an
					// empty string, so onScanResult gets "" rather than null; no sound is played
					// on this path.
					if ("com.android.server.scannerservice.broadcast".equals(intent.getAction())
							&& !paused ) {
						clearInputFocus();
						String scannerData = intent.getStringExtra("scannerdata");
						if (scannerData == null) {
							scannerData = "";
						}
						onScanResult(scannerData.trim());
					} else if ("urovo.rcv.message".equals(intent.getAction())) {
						byte[] barocode = intent.getByteArrayExtra("barocode");
						int barocodelen = intent.getIntExtra("length", 0);
						if (barocode == null || barocodelen < 0 || barocodelen > barocode.length) {
							return;
						}
						String scanResult = new String(barocode, 0, barocodelen);
						onScanResult(scanResult.trim());
						playScanSound();
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.android.server.scannerservice.broadcast");
			intentFilter.addAction("urovo.rcv.message");
			registerReceiver(scannerReceiver, intentFilter);
		}

	}

	/**
	 * Hook for scan results, already trimmed; empty by default.
	 */
	protected void onScanResult(String result) {
	}

	public void playScanSound() {
		if (soundPool != null) {
			// Left and right volume 1, priority 1, no loop, normal rate; a no-op when initScanner
			// did not create the pool.
			soundPool.play(soundId, 1, 1, 1, 0, 1);
		}
	}

	protected void refreshTitle() {
		titleView.setText(title);
	}
	
	/**
	 * Overloads, rather than overrides, Activity.setTitle(CharSequence). It only stores the text,
	 * which appears on refreshTitle or onPostCreate.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public void setActionVisible(boolean visible) {
		this.actionVisible = visible;
		actionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setTitleClickable(boolean clickable){
		this.titleClickable = clickable;
		if (clickable) {
			titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.vane_clk, 0);
		}else{
			titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}
	
	/**
	 * When notCancelable is set the dialog stays up; only the dismissHandler run clears that flag.
	 */
	public void dismissLoading() {
		if (!notCancelable) {
			dismissLoadingLater(false);
		}
	}

	public boolean isLoadingShown() {
		return loadingShown;
	}

	/**
	 * Holds the queue's monitor while touching its handler list, since the list is the queue's
	 * own.
	 */
	public void dismissLoadingLater(boolean immediate) {
		if (!isFinishing() && messageQueue != null) {
			synchronized (messageQueue) {
				// When the reflected list exists and lacks the handler it is appended straight to
				// it; otherwise it goes through addIdleHandler.
				if (pendingIdleHandlers != null && !pendingIdleHandlers.contains(dismissHandler)) {
					pendingIdleHandlers.add(dismissHandler);
				} else {
					messageQueue.addIdleHandler(dismissHandler);
				}

				// Run the dismiss handler ourselves, on the main thread, if the queue has not done so after 300 ms
				Observable.just(0).delay(300, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
					@Override
					public void accept(Integer o) {
						synchronized (messageQueue) {
							// Each pass runs the handler and removes one occurrence, until none
							// remain in the list.
							while (pendingIdleHandlers != null && pendingIdleHandlers.contains(dismissHandler)){
								dismissHandler.queueIdle();
								pendingIdleHandlers.remove(dismissHandler);
							}
						}
					}
				});
			}
		}
	}

	public boolean isPaused() {
		return paused;
	}
	protected void onTitleClick(){}
	protected void onFilterClick() {}

	public void setActionIcon(int resId) {
		this.actionIcon = resId;
		updateActionButton();
	}

	/**
	 * Icon and click listener are re-applied on each call, so setActionIcon takes effect
	 * immediately.
	 */
	protected void updateActionButton() {
		if (actionVisible) {
			actionButton.setVisibility(View.VISIBLE);
			actionButton.setImageDrawable(getResources().getDrawable(actionIcon));
			actionButton.setOnClickListener(clickListener);
		} else {
			actionButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Toasts only while loading is shown. Example: in onDataLoaded, dismissLoading has only queued
	 * the handler, so loadingShown is still true and the toast appears.
	 */
	public void showMessage(String msg) {
		if (loadingShown) {
			dismissLoading();
			DialogUtils.showToast(this, msg);
		}

	}
	/**
	 * Unlike showMessage, this always toasts.
	 */
	public void showError(String msg) {
		DialogUtils.showToast(this, msg);
		if (loadingShown) {
			dismissLoading();
		}

	}

	/**
	 * Acts only when an EditText has focus; focus moves to the toolbar, if there is one.
	 */
	public void clearInputFocus() {
		View inputFocus = getWindow().getCurrentFocus();
		if (inputFocus instanceof EditText) {
			inputFocus.clearFocus();
			if (toolbar != null){
				toolbar.setFocusable(true);
				toolbar.setFocusableInTouchMode(true);
				toolbar.requestFocus();
			}

		}
	}

	public void setFilterVisible(boolean filterVisible) {
		this.filterVisible = filterVisible;

		// The filter button is looked up inside the toolbar, so this needs a toolbar holding that
		// id.
		ImageButton filterButton = (ImageButton) toolbar.findViewById(R.id.filter);
		filterButton.setVisibility(filterVisible ? View.VISIBLE : View.GONE);
		filterButton.setOnClickListener(clickListener);
	}

	/**
	 * The cast is unchecked, so a wrong V surfaces as ClassCastException at the caller's
	 * assignment.
	 */
	@SuppressWarnings("unchecked")
	protected <V extends View> V findViewOrThrow(int id) {
		final View view = findViewById(id);
		if (view == null) {
			throw new NullPointerException("查找控件失败,id为" + id);
		}
		return (V) view;
	}

	@Override
	public void onRequestError(String message, Exception exception) {
		showError(message);
	}

	@Override
	public void onJsonLoaded(JSONObject json) {
	}
	@Override
	public void onDataLoaded(List<Map<String, String>> data, String[] columns, boolean empty) {
		onStringsLoaded(columns);
		if (empty) {
			showMessage("没有找到符合的内容");
		}
		dismissLoading();
	}
	protected void onStringsLoaded(String[] columns){
		dismissLoading();
	}
	protected void showHelp(){}
	/**
	 * Returns the live array, so writes into it change what onDestroy closes.
	 */
	public DataRequest<DataResult>[] getRequests() {
		return requests;
	}

	public void setRequests(DataRequest<DataResult>[] requests) {
		this.requests = requests;
	}
}
