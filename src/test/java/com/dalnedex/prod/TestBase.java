/*
 * Sets up every Robolectric test: one ApiServer for the whole JVM, reset before each test, with
 * its addresses put into system properties before any test runs. AsyncTasks are sent to one
 * background thread and counted, and idle() loops the main looper until that count is zero and the
 * looper has nothing left, so most helpers here call it after acting. MainActivity instances made
 * by startMain are paused after each test. The other helpers find views by id or text, read toasts
 * and dialogs, sign up and log in, and swap the default time zone or the HTTP client for one step.
 */
package com.dalnedex.prod;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnedex.prod.Activity.MainActivity;
import com.dalnedex.prod.Utils.Constant;
import com.dalnedex.prod.Utils.Webservice;
import com.dalnedex.server.ApiServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Shared setup: the server stand-in on 127.0.0.1, the app pointed at it, AsyncTasks run one at a time in the background, screen helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
    /**
     * Shared by all tests; reset() clears it before each one.
     */
    protected static final ApiServer server = ApiServer.start();
    /**
     * One thread, so background tasks run one at a time in submission order.
     */
    private static final ExecutorService background = Executors.newSingleThreadExecutor();
    private static final AtomicInteger running = new AtomicInteger();
    private static final List<ActivityController<MainActivity>> mains = new ArrayList<>();

    static {
        // Set when the class loads, before any test body runs.
        System.setProperty("dalnedex.base", server.getBase());
        System.setProperty("dalnedex.baseSocket", server.getBaseSocket());
    }

    @Before
    public void resetServer() {
        server.reset();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before the task is queued, so idle() sees it even before the thread has
            // started it.
            running.incrementAndGet();
            background.execute(() -> {
                try {
                    task.run();
                } finally {
                    // In finally so a task that throws still lets idle() finish.
                    running.decrementAndGet();
                }
            });
        });
    }

    @After
    public void pauseMains() {
        for (ActivityController<MainActivity> c : mains) c.pause(); // onPause disconnects the socket
        mains.clear();
    }

    /** Runs the main looper until no AsyncTask is left running and nothing is left to do on the main thread. */
    protected static void idle() {
        // Twenty seconds at most, then the test fails.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Main-thread work can start new tasks and finished tasks post back to the main
            // thread, so both checks are repeated until they hold together.
            shadowOf(Looper.getMainLooper()).idle();
            if (running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("background work did not finish");
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static MainActivity startMain() {
        // setup() takes the activity through create, start and resume before any background work
        // is awaited.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        mains.add(c);
        idle();
        return c.get();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the activity that `from` started last, as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // Reads a plain startActivity, not one started for a result.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        // The newest toast of the test, which may come from an earlier step if the current one
        // showed none.
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Finds the visible view showing exactly this text under root. */
    protected static View find(View root, String text) {
        // Depth first in child order, returning the first match; hidden views and everything
        // inside them are skipped.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    protected static void tab(Activity activity, String title) {
        // When no tab has that title, find returns null and the click fails with a
        // NullPointerException.
        click(find(activity.findViewById(R.id.tabs), title));
    }

    /** Creates an account through the app's own sign-up call. */
    protected static JSONObject signUp(String name, String email, String password) throws Exception {
        JSONObject params = new JSONObject().put("name", name).put("email", email).put("password", password);
        // Runs on the calling thread, outside the app's screens.
        return Webservice.Post(Constant.registerLocal, params.toString());
    }

    /** Logs in through the Account tab's form. */
    protected static void login(MainActivity activity, String email, String password) {
        tab(activity, "Account");
        type(activity.getWindow().getDecorView(), R.id.edtEmail, email);
        type(activity.getWindow().getDecorView(), R.id.edtPassword, password);
        click(activity.findViewById(R.id.btnLogin));
    }

    protected interface Step {
        void run() throws Exception;
    }

    /** Runs the step with the device in Europe/Berlin, where July is on daylight saving (UTC+2). */
    protected static void inBerlin(Step step) throws Exception {
        // The old zone is restored in finally, even when the step fails.
        TimeZone old = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            step.run();
        } finally {
            TimeZone.setDefault(old);
        }
    }

    /** Runs the step with the app's requests that match failing, as they do with no network. */
    protected static void failing(Predicate<Request> which, Runnable step) {
        OkHttpClient old = Webservice.client;
        // A copy of the app's client with an interceptor that throws before a matching request is
        // sent; others pass through. The old client is restored in finally, and because click()
        // waits for background work, requests started in the step use the failing client.
        Webservice.client = old.newBuilder().addInterceptor(chain -> {
            if (which.test(chain.request())) throw new IOException("offline");
            return chain.proceed(chain.request());
        }).build();
        try {
            step.run();
        } finally {
            Webservice.client = old;
        }
    }
}
