/*
 * Starts the main screen and checks that each bottom tab swaps the visible content: Home lists
 * Electronics, Chat and Notifications ask for login ending in a period, Sell ending in an
 * exclamation mark, Account shows login and sign-up, and Home returns.
 */
package com.dalnedex.prod;

import com.dalnedex.prod.Activity.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class MainActivityTest extends TestBase {

    @Test
    public void opensOnHomeAndTabsSwitchScreens() {
        MainActivity activity = startMain();
        assertEquals("Home", text(activity.getWindow().getDecorView(), R.id.tvTitle));
        assertNotNull(find(activity, "Electronics"));

        tab(activity, "Chat");
        assertNull(find(activity, "Electronics"));
        assertNotNull(find(activity, "Please login to continue."));

        tab(activity, "Sell");
        assertNotNull(find(activity, "Please login to continue!"));

        tab(activity, "Notifications");
        assertNotNull(find(activity, "Please login to continue."));
        // The two prompts differ only in their last character, which tells the Notifications page
        // apart from a leftover Sell page.
        assertNull(find(activity, "Please login to continue!"));

        tab(activity, "Account");
        assertNotNull(activity.findViewById(R.id.btnLogin).getParent());
        assertNotNull(find(activity, "Sign up"));

        tab(activity, "Home");
        assertNotNull(find(activity, "Electronics"));
    }
}
