/*
 * Launches MainActivity against the local ApiServer, prints the server address, then prints the
 * text of every visible non-empty TextView on the first screen, depth first.
 */
package com.dalnedex.prod;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnedex.prod.Activity.MainActivity;

import org.junit.Test;

/** The start: runs the server stand-in on 127.0.0.1, launches MainActivity under Robolectric and prints its first screen. */
public class Start extends TestBase {

    @Test
    public void start() {
        MainActivity activity = startMain();
        System.out.println("Server stand-in: " + server.getBase());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view stops the walk, so nothing inside it is printed.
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
