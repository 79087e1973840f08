package com.dalnedex.prod;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnedex.prod.Activity.ChatDetail;
import com.dalnedex.prod.Activity.ComplainTicket;
import com.dalnedex.prod.Activity.MainActivity;
import com.dalnedex.prod.Utils.Constant;
import com.dalnedex.prod.Utils.Webservice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends TestBase {
    /**
     * Every ChatDetail opened by chatWith is kept here so closeChats can pause each one after the
     * test.
     */
    private final List<ActivityController<ChatDetail>> chats = new ArrayList<>();
    private String ann, bob;

    @After
    public void closeChats() {
        for (ActivityController<ChatDetail> c : chats) c.pause(); // onPause disconnects the socket
    }

    /**
     * Registers both users so ann and bob hold their ids, then logs in the given one. The password
     * is chosen by the email's prefix, so only the ann and bob addresses log in.
     */
    private MainActivity loggedIn(String email) throws Exception {
        ann = signUp("Ann", "ann@x.io", "pw1").optString("_id");
        bob = signUp("Bob", "bob@x.io", "pw2").optString("_id");
        MainActivity main = startMain();
        login(main, email, email.startsWith("ann") ? "pw1" : "pw2");
        return main;
    }

    /** Opens ChatDetail the way ProductDetail/UserProfile do: an Intent with "SellerId". */
    private ChatDetail chatWith(String sellerId) {
        // setup() takes the screen through create, start and resume, so it has already asked the
        // server for the group before idle() settles the looper.
        ActivityController<ChatDetail> c = Robolectric.buildActivity(ChatDetail.class,
                new Intent().putExtra("SellerId", sellerId)).setup();
        chats.add(c);
        idle();
        return c.get();
    }

    private static void send(ChatDetail chat, String text) {
        type(chat.getWindow().getDecorView(), R.id.edtTextMessage, text);
        click(chat.findViewById(R.id.btnSend));
    }

    /**
     * A fresh row view is built for each adapter position, so rows scrolled out of view still
     * count. With no adapter set, the list is empty.
     */
    private static List<String> shown(ChatDetail chat) {
        ListView lv = chat.findViewById(R.id.lvData);
        List<String> out = new ArrayList<>();
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
            out.add(text(lv.getAdapter().getView(i, null, lv), R.id.tvMessage));
        return out;
    }

    /**
     * Logs in over HTTP without going through the app, to get a token for acting as the other
     * member.
     */
    private static String token(String email, String password) throws Exception {
        return Webservice.Post(Constant.loginLocal, new JSONObject().put("email", email).put("password", password).toString()).optString("token");
    }

    /** Lets the socket's events arrive and the main looper run until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 seconds in 50 ms steps. The sleep gives events from other threads
        // time to arrive, and the final assert fails the test if the deadline passes first.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static View row(ListView lv, int i) {
        return lv.getAdapter().getView(i, null, lv);
    }

    @Test
    public void chatTabListsConversationsAndOpensTheOtherMember() throws Exception {
        ann = signUp("Ann", "ann@x.io", "pw1").optString("_id");
        bob = signUp("Bob", "bob@x.io", "pw2").optString("_id");
        MainActivity main = startMain();
        tab(main, "Chat");
        assertNotNull(find(main, "Please login to continue."));

        login(main, "ann@x.io", "pw1");
        tab(main, "Chat");
        assertNotNull(find(main, "No group chat yet."));

        // Bob posts only after Ann is seen online, so the new row can reach her while the tab
        // stays open.
        waitFor(() -> server.isOnline(ann)); // MainActivity listens on the socket once logged in
        String bobToken = token("bob@x.io", "pw2");
        JSONObject group = Webservice.Post(Constant.createGroup, new JSONObject().put("recipientId", ann).toString(), bobToken);
        Webservice.Post(Constant.sendMessage, new JSONObject().put("messageGroupId", group.optString("_id"))
                .put("content", "Still for sale").toString(), bobToken);
        ListView lv = main.findViewById(R.id.lvData);
        // The Chat tab is not reopened here, so the row must arrive while the tab is shown.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        View dot = main.findViewById(R.id.ivChatRedIcon), row = row(lv, 0);
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertEquals("Bob", text(row, R.id.tvSellerName));
        assertEquals("Still for sale", text(row, R.id.tvLastMessage));

        row.performClick();
        // The row starts ChatDetail for a result. Any returned result, even RESULT_CANCELED,
        // clears the red dot.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ChatDetail.class.getName(), started.getComponent().getClassName());
        assertEquals(bob, started.getStringExtra("SellerId"));
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(View.GONE, dot.getVisibility());
    }

    @Test
    public void chatDetailCreatesOrReusesTheGroupAndSendsMessages() throws Exception {
        loggedIn("ann@x.io");
        ChatDetail chat = chatWith(bob);
        assertEquals("Chat with Bob", text(chat.getWindow().getDecorView(), R.id.tvTitle));
        // Opening the chat alone creates the group on the server, before any message is sent.
        assertEquals(1, server.groups.size());

        send(chat, "Hello Bob");
        JSONObject msg = server.messages.values().iterator().next();
        assertEquals("Hello Bob", msg.optString("content"));
        assertEquals(ann, msg.optString("senderId"));
        assertEquals("Hello Bob", server.groups.values().iterator().next().optString("lastContent"));
        assertEquals(List.of("Hello Bob"), shown(chat));
        assertEquals("", text(chat.getWindow().getDecorView(), R.id.edtTextMessage));

        send(chat, "   "); // blank text is not sent
        assertEquals(1, server.messages.size());

        // A second screen for the same member reuses the one group and loads its earlier message.
        ChatDetail again = chatWith(bob);
        assertEquals(1, server.groups.size());
        assertEquals(List.of("Hello Bob"), shown(again));
    }

    @Test
    public void pullLoadsTheOlderPageUntilNoneIsLeft() throws Exception {
        loggedIn("ann@x.io");
        ChatDetail chat = chatWith(bob);
        // Twelve messages against a page of 10, so the first load shows the newest ten, m3 to m12,
        // oldest at the top.
        for (int i = 1; i <= 12; i++) send(chat, "m" + i);
        List<String> page1 = shown(chat);
        assertEquals(10, page1.size());
        assertEquals("m3", page1.get(0));
        assertEquals("m12", page1.get(9));

        // One pull puts the older page, m1 and m2, above the rest and keeps chronological order.
        pull(chat);
        List<String> all = shown(chat);
        assertEquals(12, all.size());
        assertEquals("m1", all.get(0));
        assertEquals("m12", all.get(11));

        pull(chat); // the empty third page ends the paging; a further pull changes nothing
        pull(chat);
        assertEquals(12, shown(chat).size());
    }

    private static void pull(ChatDetail chat) {
        ListView lv = chat.findViewById(R.id.lvData);
        lv.setSelection(0); // scrolled to the top, as a user does before pulling
        idle();
        View swipe = chat.findViewById(R.id.swipe_refresh_layout);
        // Positions are in dp times density, so the drag covers the same 110 dp from down to up at
        // any screen density.
        float dp = chat.getResources().getDisplayMetrics().density, x = swipe.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, two moves and up with rising timestamps make one downward drag starting near the
        // top edge.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10 * dp, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 60 * dp, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, 120 * dp, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, 120 * dp, 0));
        idle();
    }

    @Test
    public void theOtherMembersOpenChatReloadsOnNewMessage() throws Exception {
        loggedIn("bob@x.io");
        ChatDetail bobsChat = chatWith(ann); // connects with Bob's stored token
        String annToken = token("ann@x.io", "pw1");
        // Opening the chat made the only group, so its id is the first key.
        String groupId = server.groups.keySet().iterator().next();
        // Ann posts only once Bob is online, so his open screen must reload by itself.
        waitFor(() -> server.isOnline(bob));

        Webservice.Post(Constant.sendMessage, new JSONObject().put("messageGroupId", groupId)
                .put("content", "Hi Bob, from Ann").toString(), annToken);
        waitFor(() -> !shown(bobsChat).isEmpty());
        assertEquals(List.of("Hi Bob, from Ann"), shown(bobsChat));
    }

    @Test
    public void complainTicketsAreWrittenListedAndShown() throws Exception {
        MainActivity main = loggedIn("ann@x.io");
        String bobToken = token("bob@x.io", "pw2");
        Webservice.Post(Constant.createTicket, new JSONObject().put("subject", "Bob's").put("body", "b").toString(), bobToken);
        tab(main, "Account");
        click(main.findViewById(R.id.tvComplainTicket));
        ComplainTicket tickets = next(main, ComplainTicket.class);
        assertNotNull(find(tickets, "No tickets yet.")); // Bob's ticket is not Ann's

        click(tickets.findViewById(R.id.btnWriteTicket));
        Dialog write = dialog();
        // Submitting while empty flags the subject. With only a subject, the content is flagged.
        // Nothing reaches the server until both are filled.
        click(write.findViewById(R.id.btnSubmit));
        assertEquals("Required Field", ((TextView) write.findViewById(R.id.edtSubject)).getError().toString());
        type(write.getWindow().getDecorView(), R.id.edtSubject, "Late delivery");
        click(write.findViewById(R.id.btnSubmit));
        assertEquals("Required Field", ((TextView) write.findViewById(R.id.edtContent)).getError().toString());
        // This is still only Bob's ticket.
        assertEquals(1, server.tickets.size());

        type(write.getWindow().getDecorView(), R.id.edtContent, "My order never came.");
        click(write.findViewById(R.id.btnSubmit));
        assertEquals("Successfully!", toast());
        assertEquals(2, server.tickets.size());
        ListView lv = tickets.findViewById(R.id.lvData);
        assertEquals(1, lv.getAdapter().getCount());
        assertNull(find(tickets, "No tickets yet."));
        View row = row(lv, 0);
        assertEquals("Late delivery", text(row, R.id.tvSubject));

        click(row);
        View detail = dialog().getWindow().getDecorView();
        assertEquals("Late delivery", text(detail, R.id.tvSubject));
        assertEquals("My order never came.", text(detail, R.id.tvContent));
        // Only the shape is checked, MM/dd/yyyy HH:mm, because the creation time varies.
        assertTrue(text(detail, R.id.tvDateTime).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
    }

    @Test
    public void chatTimesFollowDaylightSaving() throws Exception {
        ann = signUp("Ann", "ann@x.io", "pw1").optString("_id");
        bob = signUp("Bob", "bob@x.io", "pw2").optString("_id");
        String bobToken = token("bob@x.io", "pw2");
        JSONObject group = Webservice.Post(Constant.createGroup, new JSONObject().put("recipientId", ann).toString(), bobToken);
        Webservice.Post(Constant.sendMessage, new JSONObject().put("messageGroupId", group.optString("_id"))
                .put("content", "Hi").toString(), bobToken);
        // Both stored timestamps are overwritten with one fixed UTC instant in July, after
        // creation.
        server.groups.values().iterator().next().put("updatedAt", "2026-07-01T12:00:00.000Z");
        server.messages.values().iterator().next().put("createdAt", "2026-07-01T12:00:00.000Z");
        inBerlin(() -> {
            MainActivity main = startMain();
            login(main, "ann@x.io", "pw1");
            // 12:00 UTC on 1 July is 14:00 in Berlin, which is on UTC+2 in summer. The list row
            // and the message both show local time.
            assertEquals("07/01/2026 14:00", text(row(main.findViewById(R.id.lvData), 0), R.id.tvDateTime));
            ListView lv = chatWith(bob).findViewById(R.id.lvData);
            assertEquals("07/01/2026 14:00", text(row(lv, 0), R.id.tvDateTime));
        });
    }

    @Test
    public void aTicketThatFailsToSendIsReportedAndKept() throws Exception {
        MainActivity main = loggedIn("ann@x.io");
        tab(main, "Account");
        click(main.findViewById(R.id.tvComplainTicket));
        ComplainTicket tickets = next(main, ComplainTicket.class);
        click(tickets.findViewById(R.id.btnWriteTicket));
        type(dialog().getWindow().getDecorView(), R.id.edtSubject, "Late delivery");
        type(dialog().getWindow().getDecorView(), R.id.edtContent, "My order never came.");
        // Every request fails while the submit runs.
        failing(r -> true, () -> click(dialog().findViewById(R.id.btnSubmit)));
        assertEquals("Connection failed. Please try again.", toast());
        // Reopening the write dialog shows the subject and content typed before the failure.
        click(tickets.findViewById(R.id.btnWriteTicket));
        assertEquals("Late delivery", text(dialog().getWindow().getDecorView(), R.id.edtSubject));
        assertEquals("My order never came.", text(dialog().getWindow().getDecorView(), R.id.edtContent));
    }
}
