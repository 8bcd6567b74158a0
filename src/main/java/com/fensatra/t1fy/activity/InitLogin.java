/*
 * Shows a splash screen for at least two seconds while it queries the server with 109 and the
 * saved "Ztname" preference, then opens Login and finishes. The query callback counts down a latch
 * on success or error. A background thread waits on that latch for up to two seconds, sleeps out
 * whatever remains of the two seconds, and then starts Login. A successful reply adds "showLogin",
 * taken from the "密码" field, to the Login intent.
 */
package com.fensatra.t1fy.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.fensatra.resources.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.order3.AppUtil;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import pricing.DataCallback;

public class InitLogin extends BaseActivity {
	/**
	 * Counted down once by the query callback; the splash thread waits on it for at most two
	 * seconds.
	 */
	final CountDownLatch latch = new CountDownLatch(1);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = new Intent(this, Login.class);

		Consumer onNext=new Consumer() {
			@Override
			public void accept(Object aLong) {
				startActivity(intent);
				finish();
			}
		};
		// One item drives a single run of the wait on a new thread. onNext handles both the item
		// and any error, so Login opens even if the wait is interrupted.
		Observable.fromArray(new Integer[]{0}).doOnNext(
				new Consumer<Object>() {// wait for the login check, at least 2 seconds in total
					@Override
					public void accept(Object o) throws InterruptedException {
						long diff,start = System.currentTimeMillis();
						latch.await(2, TimeUnit.SECONDS);
						// Example: a reply after 500 ms leaves diff at 1500, so the thread sleeps
						// 1500 ms more. A timeout at 2000 ms leaves diff at about 0, so no sleep
						// follows.
						diff=2000-(System.currentTimeMillis() - start);
						if(diff>0)
							Thread.sleep(diff);
					}
				})
				.subscribeOn(Schedulers.newThread())
				.subscribe(onNext,onNext);
		SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);
		List<Object> params = new ArrayList<>();
		params.add(109);
		params.add(prefs.getString("Ztname",""));
		ReportRequester.queryListWithLoading(new DataCallback() {
			@Override
			public void onDataLoaded(List<Map<String, String>> data, String[] labels, boolean empty) {
				if(!empty){
					// The extra is put before countDown, so it is set before Login starts. Empty
					// results and errors leave showLogin out.
					intent.putExtra("showLogin",AppUtil.isTrue(data.get(0).get("密码")));
				}
				latch.countDown();
			}

			@Override
			public void onRequestError(String message, Exception exception) {
				latch.countDown();
			}
		},params, false);
	}

	@Override
	protected void initToolbar() {

	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.activity_init_login);
	}
}
