package com.dalnedex.prod;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnedex.prod.Activity.MainActivity;
import com.dalnedex.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** The start: runs the server stand-in on 127.0.0.1, launches MainActivity under Robolectric and prints its first screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        ApiServer server = ApiServer.start();
        System.setProperty("dalnedex.base", server.getBase());
        System.setProperty("dalnedex.baseSocket", server.getBaseSocket());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Server stand-in: " + server.getBase());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
