// Stand-in for the Android Support Library class android.support.v4.content.LocalBroadcastManager,
// written for this project: in-process broadcasts to the receivers whose IntentFilter
// matches, delivered on the main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static class ReceiverRecord {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        ReceiverRecord(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private static LocalBroadcastManager mInstance;

    private final Context mAppContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<ReceiverRecord> mReceivers = new ArrayList<>();

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A caller with a different application context replaces the shared instance, dropping all
        // registered receivers. The support library creates its single instance once and keeps it.
        if (mInstance == null || mInstance.mAppContext != appContext) {
            mInstance = new LocalBroadcastManager(appContext);
        }
        return mInstance;
    }

    private LocalBroadcastManager(Context context) {
        mAppContext = context;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mReceivers) {
            mReceivers.add(new ReceiverRecord(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (mReceivers) {
            for (int i = mReceivers.size() - 1; i >= 0; i--) {
                if (mReceivers.get(i).receiver == receiver) mReceivers.remove(i);
            }
        }
    }

    public boolean sendBroadcast(final Intent intent) {
        final List<ReceiverRecord> matching = new ArrayList<>();
        String type = intent.resolveTypeIfNeeded(mAppContext.getContentResolver());
        synchronized (mReceivers) {
            for (ReceiverRecord record : mReceivers) {
                if (record.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matching.add(record);
                }
            }
        }
        if (matching.isEmpty()) return false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ReceiverRecord record : matching) {
                    boolean stillRegistered;
                    synchronized (mReceivers) {
                        stillRegistered = mReceivers.contains(record);
                    }
                    if (stillRegistered) record.receiver.onReceive(mAppContext, intent);
                }
            }
        });
        return true;
    }
}
