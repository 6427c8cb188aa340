package com.caldefen.android.vguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The library's in-process broadcaster between its parts and the host app. A receiver may be
 * registered with several filters and is removed with all of them by one unregisterReceiver.
 * sendBroadcast may be called from any thread; the matching receivers get the intent later on
 * the main thread, each at most once, unless unregistered by then. Receivers may register,
 * unregister and send from inside onReceive.
 */
public final class LocalBroadcastManager {

	private static final String TAG = "LocalBroadcastManager";
	private static final Object LOCK = new Object();
	private static LocalBroadcastManager mInstance;

	private final Context mAppContext;
	private final Handler mMainHandler;
	private final Map<BroadcastReceiver, List<IntentFilter>> mReceivers = new LinkedHashMap<>();

	private LocalBroadcastManager(Context context) {
		mAppContext = context;
		mMainHandler = new Handler(Looper.getMainLooper());
	}

	public static LocalBroadcastManager getInstance(Context context) {
		synchronized (LOCK) {
			// one broadcaster for the application (a new application in the same process gets its own)
			if (mInstance == null || mInstance.mAppContext != context.getApplicationContext()) {
				mInstance = new LocalBroadcastManager(context.getApplicationContext());
			}
			return mInstance;
		}
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (mReceivers) {
			List<IntentFilter> filters = mReceivers.get(receiver);
			if (filters == null) {
				filters = new ArrayList<>();
				mReceivers.put(receiver, filters);
			}
			filters.add(filter);
		}
	}

	/**
	 * Removes the receiver with all its filters; an unknown or null receiver is ignored.
	 */
	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (mReceivers) {
			mReceivers.remove(receiver);
		}
	}

	/**
	 * Queues the intent for the receivers that have a matching filter now. Returns whether any did.
	 */
	public boolean sendBroadcast(final Intent intent) {
		String type = intent.resolveTypeIfNeeded(mAppContext.getContentResolver());
		final List<BroadcastReceiver> targets = new ArrayList<>();
		synchronized (mReceivers) {
			for (Map.Entry<BroadcastReceiver, List<IntentFilter>> entry : mReceivers.entrySet()) {
				for (IntentFilter filter : entry.getValue()) {
					if (filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
							intent.getCategories(), TAG) >= 0) {
						targets.add(entry.getKey());
						break;
					}
				}
			}
		}
		if (targets.isEmpty()) {
			return false;
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BroadcastReceiver receiver : targets) {
					boolean registered;
					synchronized (mReceivers) {
						registered = mReceivers.containsKey(receiver);
					}
					if (registered) {
						receiver.onReceive(mAppContext, intent);
					}
				}
			}
		});
		return true;
	}
}
