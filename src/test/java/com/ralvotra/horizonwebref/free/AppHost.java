package com.ralvotra.horizonwebref.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.AndroidKeyStoreStandIn;
import standin.ServerStandIn;

/**
 * The host's part for the tests and the start: the device's key store, the server stand-in, and
 * AsyncTask threads that can be waited for.
 */
final class AppHost {
    private static final List<Thread> threads = new ArrayList<>();

    static void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        ServerStandIn.start(System.getProperty("stubs"), 443);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread thread = new Thread(task);
            synchronized (threads) {
                threads.add(thread);
            }
            thread.start();
        });
    }

    /** Waits for every background task, then runs on the main thread what they handed on. */
    static void settle() throws InterruptedException {
        while (true) {
            Thread thread;
            synchronized (threads) {
                if (threads.isEmpty()) break;
                thread = threads.remove(0);
            }
            thread.join();
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands the service a push (its data and "from") as Firebase does, on a worker thread without a
     * Looper, then settles. What the worker throws is thrown here.
     */
    static void push(MyFcmListenerService service, Map<String, String> push) throws InterruptedException {
        Bundle bundle = new Bundle();
        push.forEach(bundle::putString);
        Throwable[] thrown = new Throwable[1];
        Thread worker = new Thread(() -> service.onMessageReceived(new RemoteMessage(bundle)));
        worker.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        worker.start();
        worker.join();
        settle();
        if (thrown[0] != null) throw new AssertionError(thrown[0]);
    }

    /** Types the credentials into the main screen and presses its sign-in button. */
    static void signIn(Activity main, String username, String password) {
        ((EditText) main.findViewById(R.id.username)).setText(username);
        ((EditText) main.findViewById(R.id.password)).setText(password);
        main.findViewById(R.id.sign_in).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
