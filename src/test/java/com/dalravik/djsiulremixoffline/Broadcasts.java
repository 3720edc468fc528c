package com.dalravik.djsiulremixoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Records the local broadcasts of the given actions, and runs services as the system would.
 */
class Broadcasts extends BroadcastReceiver {

    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Intents that carry the default category match only if the filter lists it; intents with
        // no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers on construction, so only broadcasts sent after this instance exists are
        // recorded.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The actions received so far, each without the given prefix. */
    List<String> actions(String prefix) {
        // Local broadcasts reach receivers through the main looper, so pending ones are delivered
        // before the list is read.
        idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Cuts as many leading characters as the prefix has without comparing them, so every
            // recorded action must start with the prefix.
            actions.add(intent.getAction().substring(prefix.length()));
        }
        return actions;
    }

    Intent last() {
        idle();
        // Throws if nothing has been received yet.
        return received.get(received.size() - 1);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of about 10 ms give the ten seconds. If the condition never holds it returns
        // without failing, and the caller's assertions report it.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
    }

    /** The next service the app started, which the test then runs as the system would. */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Creates the intent service and hands it the intent on this thread, as its worker would. */
    static <T extends IntentService> T handle(Class<T> serviceClass, Intent intent) {
        // handleIntent runs the service's work on the calling thread. The idle then delivers the
        // broadcasts it sent.
        T service = Robolectric.buildIntentService(serviceClass, intent).create().handleIntent().get();
        idle();
        return service;
    }
}
