/*
 * Sends a broadcast to AlarmReceiver every 2 seconds, starting 1 second after each start command.
 * It uses a scheduled pool that onDestroy shuts down. START_STICKY asks the system to recreate the
 * service after it is killed.
 */
package com.android.apktouch.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.apktouch.receiver.AlarmReceiver;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LatestAppService extends Service {
	/**
	 * Time in milliseconds of the latest start command.
	 */
	public long start;

	private ScheduledExecutorService scheduExec;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (scheduExec != null) {
			scheduExec.shutdown();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A new two-thread pool is built on every start command; the previous one is shut down.
		if (scheduExec != null) {
			scheduExec.shutdown();
		}
		scheduExec = Executors.newScheduledThreadPool(2);
		start = System.currentTimeMillis();
		this.start();
		return Service.START_STICKY;
	}

	@SuppressLint("NewApi")
	public void start() {
		final Intent alarmIntent = new Intent(this, AlarmReceiver.class);
		scheduExec.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				LatestAppService.this.sendBroadcast(alarmIntent);
			}
		}, 1000, 2000, TimeUnit.MILLISECONDS);
	}
}
