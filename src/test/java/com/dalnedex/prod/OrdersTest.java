/*
 * Drives the buy, order-history, seller-review and notification screens, checking both what the
 * screens show and what lands in the `server` fixture's order, transaction, review, user and
 * notification maps. Setup calls the app's Webservice methods directly: each seller signs up, gets
 * a subscription marked paid and publishes one product, while `as` wipes shared preferences before
 * logging a user in, so each MainActivity acts for one user only. List checks build each adapter
 * row and join chosen TextView texts. View lookups search only the visible part of the tree,
 * because pagers keep hidden pages attached.
 */
package com.dalnedex.prod;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalnedex.prod.Activity.MainActivity;
import com.dalnedex.prod.Activity.Order;
import com.dalnedex.prod.Activity.OrderHistory;
import com.dalnedex.prod.Activity.ProductDetail;
import com.dalnedex.prod.Activity.UserProfile;
import com.dalnedex.prod.Utils.Constant;
import com.dalnedex.prod.Utils.SharedPref;
import com.dalnedex.prod.Utils.Webservice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buy and orders, seller reviews, notifications. */
public class OrdersTest extends TestBase {
    /**
     * Every account uses this password, so `token` and `as` can log any user in by email alone.
     */
    private static final String PW = "secret1";

    /** Login required, quantity within stock, required address, cash on delivery submits and notifies the seller. */
    @Test
    public void placeOrderCashOnDelivery() throws Exception {
        JSONObject product = sellerProduct("Sam");
        String bea = signUp("Bea", "bea@x.io", PW).getString("_id");
        MainActivity main = startMain();
        ProductDetail detail = start(ProductDetail.class, new Intent().putExtra("sData", product.toString()));
        click(detail.findViewById(R.id.btnAddCart));
        // Before login, tapping add to cart only shows this toast.
        assertEquals("Please login to continue.", toast());
        // String.valueOf turns a missing next activity into "null", so the check passes whether
        // nothing started or some other screen did.
        assertFalse(String.valueOf(shadowOf(detail).getNextStartedActivity()).contains("Order"));

        login(main, "bea@x.io", PW);
        // Quantity starts at 1, so six taps would reach 7; the expected "Quantity: 5" shows it
        // stops at the stock of 5, giving 5 × $25 = $125.
        for (int i = 0; i < 6; i++) click(detail.findViewById(R.id.btnIncrease));
        click(detail.findViewById(R.id.btnAddCart));
        Order order = next(detail, Order.class);
        assertEquals(Arrays.asList("Quantity: 5", "Total Price: $125"), texts(order.getWindow().getDecorView(), R.id.tvQuantity, R.id.tvAmount));
        // Bea has no PayPal id yet, so only cash on delivery is offered.
        assertFalse(order.findViewById(R.id.rbPaypal).isEnabled());
        click(order.findViewById(R.id.btnSubmitOrder));
        // With the address empty, submitting only flags the field and nothing reaches the server.
        assertEquals("Required Field", ((TextView) order.findViewById(R.id.edtAddress)).getError().toString());
        assertTrue(server.orders.isEmpty());

        submit(order);
        assertEquals("Order submitted successfully!", toast());
        // A successful cash-on-delivery submit closes the order screen.
        assertTrue(order.isFinishing());
        JSONObject saved = first(server.orders);
        // The stored total compares as the number 125.0, although the price was sent as the string
        // "25".
        assertEquals(Arrays.asList(bea, "cod", 125.0), Arrays.asList(saved.get("userId"), saved.get("paymentMethod"), saved.get("totalPrice")));
        JSONObject notice = first(server.notifications), meta = notice.getJSONObject("meta");
        // The seller, not the buyer, gets a NEW_ORDER notice whose meta carries the buyer's name
        // and the saved order's id.
        assertEquals(Arrays.asList(product.get("ownerId"), "NEW_ORDER", "Bea", saved.get("_id")), Arrays.asList(notice.get("userId"),
                notice.get("event"), meta.getJSONObject("buyer").get("name"), meta.getJSONObject("order").get("_id")));
    }

    /** PayPal (only with a paypalId) opens the stand-in's payment page; the order stays unpaid. */
    @Test
    public void payPalOrderOpensPaymentPageAndStaysUnpaid() throws Exception {
        JSONObject product = sellerProduct("Sam");
        signUp("Bea", "bea@x.io", PW);
        // Setting a PayPal id on Bea's profile through the API is what the next check expects to
        // enable the PayPal option.
        Webservice.Put(Constant.updateCurrentProfile, new JSONObject().put("paypalId", "bea@paypal").toString(), token("bea@x.io"));
        // Quantity 2 at $25 gives the $50 the payment page must mention.
        Order order = orderScreen(as("bea@x.io"), product, 2);
        assertTrue(order.findViewById(R.id.rbPaypal).isEnabled());
        click(order.findViewById(R.id.rbPaypal));
        submit(order);

        JSONObject saved = first(server.orders);
        assertEquals(Arrays.asList("paypal", false), Arrays.asList(saved.get("paymentMethod"), saved.get("paid")));
        assertEquals("pending", server.transactions.get(saved.getString("transactionId")).getString("status"));
        // The payment page loads in a WebView inside a dialog, at exactly the order's stored
        // paymentLink.
        WebView page = dialog().findViewById(R.id.wvPaypal);
        assertEquals(saved.getString("paymentLink"), shadowOf(page).getLastLoadedUrl());
        assertTrue(Webservice.GetString(saved.getString("paymentLink"), "").contains("PayPal payment of $50"));
        // Unlike cash on delivery, the order screen stays open while payment is pending.
        assertFalse(order.isFinishing());
    }

    /** All/bought/sold tabs, the detail dialog, the seller changes the status (Sold and All), the buyer sees it. */
    @Test
    public void orderHistoryTabsAndStatusChange() throws Exception {
        // sellerProduct also signs each seller up, so Bea and Sam both exist and can buy from each
        // other.
        JSONObject samPhone = sellerProduct("Sam"), beaPhone = sellerProduct("Bea");
        buy(as("bea@x.io"), samPhone, 2);
        MainActivity main = as("sam@x.io");
        buy(main, beaPhone, 1);
        OrderHistory history = history(main);
        // Rows join user name, product, amount and status; the name column shows the buyer in both
        // directions, sold amounts carry + and bought amounts carry -.
        String sold = "Bea|Sam phone|Amount: + $50|Status: ", bought = "Sam|Bea phone|Amount: - $25|Status: pending";
        // In All, Sam's own later purchase is expected above the earlier sale.
        assertEquals(Arrays.asList(bought, sold + "pending"), orders(history));
        tab(history, "Bought");
        assertEquals(Arrays.asList(bought), orders(history));
        tab(history, "Sold");
        assertEquals(Arrays.asList(sold + "pending"), orders(history));

        // On Sold the only row is Bea's purchase, so the dialog labels its party as buyer and
        // shows the quantity and the address typed by submit.
        Dialog detail = tapRow(history, R.id.lvOrder, 0);
        assertEquals(Arrays.asList("BUYER INFORMATION", "Bea", "Quantity : 2", "5 Buyer Road"), texts(detail.getWindow().getDecorView(),
                R.id.tvUserTitle, R.id.tvUserName, R.id.tvQuantity, R.id.tvAddress));
        changeStatus(detail, R.id.rbShipping);
        assertEquals("shipping", first(server.orders).getString("status"));
        // The Sold list shows the new status without switching tabs or reopening the screen.
        assertEquals(Arrays.asList(sold + "shipping"), orders(history));

        tab(history, "All");
        assertEquals(Arrays.asList(bought, sold + "shipping"), orders(history));
        // Row 1 of All is the sale, since the purchase sits above it.
        changeStatus(tapRow(history, R.id.lvOrder, 1), R.id.rbFinished);
        assertEquals("finished", first(server.orders).getString("status"));

        OrderHistory buyer = history(as("bea@x.io"));
        tab(buyer, "Bought");
        assertEquals(Arrays.asList("Bea|Sam phone|Amount: - $50|Status: finished"), orders(buyer));
        View view = tapRow(buyer, R.id.lvOrder, 0).getWindow().getDecorView();
        assertEquals(Arrays.asList("finished", "SELLER INFORMATION", "Sam"), texts(view, R.id.tvStatus, R.id.tvUserTitle, R.id.tvUserName));
        // Only the seller gets the change-status button; for the buyer it is GONE.
        assertEquals(View.GONE, view.findViewById(R.id.btnChangeStatus).getVisibility());
    }

    /** A review is refused before buying from the seller; after an order it shows and the average changes. */
    @Test
    public void reviewSellerOnlyAfterBuying() throws Exception {
        JSONObject product = sellerProduct("Sam");
        signUp("Bea", "bea@x.io", PW);
        MainActivity main = as("bea@x.io");
        ProductDetail detail = start(ProductDetail.class, new Intent().putExtra("sData", product.toString()));
        // Tapping the seller's name on the product opens that seller's profile.
        click(detail.findViewById(R.id.tvUserName));
        UserProfile profile = next(detail, UserProfile.class);
        tab(profile, "User Reviews");
        click(profile.findViewById(R.id.btnWriteReview));
        // With no earlier order from this seller the review is refused with a toast and nothing is
        // stored.
        assertEquals("You have not purchased this seller's product yet!", toast());
        assertTrue(server.reviews.isEmpty());

        buy(main, product, 1);
        review(profile, 4, "Fast delivery");
        assertEquals("Add review successfully!", toast());
        // With a single 4-star review the profile rating shows 4.
        assertEquals(4f, ((RatingBar) profile.findViewById(R.id.rtbUser)).getRating(), 0);
        review(profile, 2, "Box was damaged");
        // Newest review first; the average becomes (4 + 2) / 2 = 3, both on screen and in the
        // seller's reviewRateAvg.
        assertEquals(Arrays.asList("Bea|Box was damaged", "Bea|Fast delivery"), rows(profile, R.id.lvReview, R.id.tvUserName, R.id.tvContent));
        assertEquals(3f, ((RatingBar) profile.findViewById(R.id.rtbUser)).getRating(), 0);
        assertEquals(3.0, server.users.get(product.getString("ownerId")).getDouble("reviewRateAvg"), 0);
        // Index 2 expects the order notice and the first review's notice ahead of it, so this is
        // the second review's notice.
        JSONObject notice = new ArrayList<>(server.notifications.values()).get(2), review = notice.getJSONObject("meta").getJSONObject("review");
        assertEquals(Arrays.asList(product.get("ownerId"), "NEW_REVIEW", "Bea", "Box was damaged"), Arrays.asList(notice.get("userId"),
                notice.get("event"), review.getJSONObject("owner").get("name"), review.get("comment")));
    }

    /** Each user sees their notices; a tap marks it read and opens the order (status changeable) or the reviewer. */
    @Test
    public void notificationsOpenOrderOrReviewer() throws Exception {
        JSONObject product = sellerProduct("Sam");
        String bea = signUp("Bea", "bea@x.io", PW).getString("_id");
        MainActivity main = as("bea@x.io");
        buy(main, product, 1);
        // The review goes straight to the API with the token the app saved under TOKEN at Bea's
        // login.
        Webservice.Post(Constant.createReview, new JSONObject().put("rate", 5).put("comment", "Great").put("objectId",
                product.get("ownerId")).put("objectName", "User").toString(), SharedPref.getKey(main, "TOKEN"));

        MainActivity sam = as("sam@x.io");
        // Sam's notices list newest first: the review, then the order.
        assertEquals(Arrays.asList("New review|Bea", "New order|Bea"), notices(sam));
        // Tapping the order notice opens the order detail dialog, showing the buyer's information
        // to Sam as seller.
        Dialog order = tapRow(sam, R.id.lvData, 1);
        assertEquals("BUYER INFORMATION", text(order.getWindow().getDecorView(), R.id.tvUserTitle));
        changeStatus(order, R.id.rbShipping);
        assertEquals("shipping", first(server.orders).getString("status"));
        // Tapping the review notice starts UserProfile for the reviewer, Bea, rather than for Sam.
        tapRow(sam, R.id.lvData, 0);
        Intent opened = shadowOf(sam).getNextStartedActivity();
        assertEquals(UserProfile.class.getName(), opened.getComponent().getClassName());
        assertEquals(bea, opened.getStringExtra("SellerID"));
        // Sam's two tapped notices are now read, while the status-change notice created for Bea
        // stays unread.
        for (JSONObject n : server.notifications.values()) assertEquals(!n.get("userId").equals(bea), n.get("read"));

        MainActivity buyer = as("bea@x.io");
        // Bea sees only the notice from the status change, named after the seller.
        assertEquals(Arrays.asList("Order changed status|Sam"), notices(buyer));
        View view = tapRow(buyer, R.id.lvData, 0).getWindow().getDecorView();
        assertEquals(Arrays.asList("shipping", "SELLER INFORMATION", "Sam"), texts(view, R.id.tvStatus, R.id.tvUserTitle, R.id.tvUserName));
        // After Bea's tap every notice on the server is read.
        assertTrue(server.notifications.values().stream().allMatch(n -> n.optBoolean("read")));
    }

    // ---------------------------------------------------------------- helpers

    private static String token(String email) throws Exception {
        // Logs in through the API rather than the UI and returns the session token for calls made
        // on a user's behalf.
        JSONObject login = new JSONObject().put("email", email).put("password", PW);
        return Webservice.Post(Constant.loginLocal, login.toString()).getString("token");
    }

    /** Seller `name` (name@x.io), paid subscription, one product "name phone" ($25, stock 5), all through the server's API. */
    private static JSONObject sellerProduct(String name) throws Exception {
        // The email is built from the lowercased name, which is the account `as` later logs in
        // with.
        String email = name.toLowerCase() + "@x.io";
        signUp(name, email, PW);
        String token = token(email);
        // A PayPal subscription for the server's first package is created, then marked paid
        // directly on the server, skipping any payment page.
        JSONObject tx = Webservice.Post(Constant.createSubscription, new JSONObject().put("paymentMethod", "paypal")
                .put("packageId", server.packages.getJSONObject(0).getString("_id")).toString(), token);
        server.markPaid(tx.getString("_id"));
        // Price and stock go as the strings "25" and "5"; other tests rely on these for $25 items
        // and a cap of five.
        JSONObject product = new JSONObject().put("attributes", new JSONObject()).put("name", name + " phone")
                .put("categoryId", "cat-phones").put("description", "A phone").put("price", "25").put("phoneNumber", "0123456789")
                .put("isActive", true).put("stockQuantity", "5").put("productCondition", "Used").put("address", "1 Main St")
                .put("location", new JSONArray().put(106.7).put(10.8)).put("discount", "false").put("discountPrice", "1");
        // Returns the server's stored product, whose _id and ownerId the tests read.
        return Webservice.Post(Constant.createProduct, product.toString(), token);
    }

    /** Logs `email` in on a fresh MainActivity, as on that user's own phone. */
    private static MainActivity as(String email) {
        // Clearing the app's preferences drops any earlier login, and commit writes synchronously
        // so startMain sees the empty state.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.dalnedex.prod", 0).edit().clear().commit();
        MainActivity main = startMain();
        login(main, email, PW);
        return main;
    }

    /** Opens the product as Home does, sets the quantity and taps "add to cart". */
    private static Order orderScreen(MainActivity main, JSONObject product, int quantity) {
        ProductDetail detail = start(ProductDetail.class, new Intent(main, ProductDetail.class).putExtra("sData", product.toString()));
        // The quantity starts at 1, so quantity n takes n - 1 taps on increase; quantity 2 means
        // one tap.
        for (int q = 1; q < quantity; q++) click(detail.findViewById(R.id.btnIncrease));
        click(detail.findViewById(R.id.btnAddCart));
        return next(detail, Order.class);
    }

    private static void submit(Order order) {
        // Address and phone are filled before submit; the first test shows an empty address blocks
        // the order.
        type(order.getWindow().getDecorView(), R.id.edtAddress, "5 Buyer Road");
        type(order.getWindow().getDecorView(), R.id.edtPhone, "0987654321");
        click(order.findViewById(R.id.btnSubmitOrder));
    }

    private static void buy(MainActivity main, JSONObject product, int quantity) {
        submit(orderScreen(main, product, quantity));
    }

    private static JSONObject first(Map<String, JSONObject> map) {
        // Returns the value first in the map's iteration order; an empty map makes next() throw.
        return map.values().iterator().next();
    }

    private static OrderHistory history(MainActivity main) {
        tab(main, "Account");
        click(main.findViewById(R.id.tvOrderHistory));
        return next(main, OrderHistory.class);
    }

    /** The view with this id on the shown page (pagers keep all pages, hiding all but one). */
    private static View shown(View root, int id) {
        // A view that is not VISIBLE hides its whole subtree, so the search stops there.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root.getId() == id) return root;
        // Depth-first in child order, returning the first visible match, so a same-id view on a
        // hidden pager page is skipped.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = shown(((ViewGroup) root).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    private static View row(Activity activity, int listId, int index) {
        ListView list = (ListView) shown(activity.getWindow().getDecorView(), listId);
        // getView with no recycled view builds a fresh row; past the last item this returns null,
        // which ends rows.
        return index < list.getCount() ? list.getAdapter().getView(index, null, list) : null;
    }

    /** The shown list's rows, each as the texts of these views joined with "|". */
    private static List<String> rows(Activity activity, int listId, int... ids) {
        List<String> out = new ArrayList<>();
        // The next index is out.size(), so rows 0, 1, 2 and onward are read until row returns
        // null.
        for (View row; (row = row(activity, listId, out.size())) != null; ) out.add(String.join("|", texts(row, ids)));
        return out;
    }

    private static List<String> orders(Activity history) {
        return rows(history, R.id.lvOrder, R.id.tvUserName, R.id.tvProductName, R.id.tvAmount, R.id.tvStatus);
    }

    private static List<String> notices(MainActivity main) {
        // Switches to the Notifications tab first so its list is the shown lvData.
        tab(main, "Notifications");
        return rows(main, R.id.lvData, R.id.tvEvent, R.id.tvSellerName);
    }

    private static Dialog tapRow(Activity activity, int listId, int index) {
        // Clicks the built row view and returns the dialog the tap is expected to open.
        click(row(activity, listId, index));
        return dialog();
    }

    private static List<String> texts(View root, int... ids) {
        return Arrays.stream(ids).mapToObj(id -> text(root, id)).collect(Collectors.toList());
    }

    /** btnChangeStatus → dialog_update_order_status → the status → btnSubmit. */
    private static void changeStatus(Dialog detail, int status) {
        click(detail.findViewById(R.id.btnChangeStatus));
        Dialog update = dialog();
        // status is the radio button id to pick, such as R.id.rbShipping.
        click(update.findViewById(status));
        click(update.findViewById(R.id.btnSubmit));
        // Every status change is expected to confirm with this toast.
        assertEquals("Updated order status successfully!", toast());
    }

    private static void review(UserProfile profile, int rating, String comment) {
        // shown is needed because the button sits on the reviews page of a pager.
        click(shown(profile.getWindow().getDecorView(), R.id.btnWriteReview));
        // The dialog has its own rtbUser, the same id as the profile's rating bar, so it is looked
        // up in the dialog only.
        Dialog write = dialog();
        ((RatingBar) write.findViewById(R.id.rtbUser)).setRating(rating);
        type(write.getWindow().getDecorView(), R.id.edtReview, comment);
        click(write.findViewById(R.id.btnSubmit));
    }

    /** Scrolled to its end, Bought shows the second page below the first. */
    @Test
    public void boughtAddsTheNextPageBelowTheFirst() throws Exception {
        JSONObject product = sellerProduct("Sam");
        signUp("Bea", "bea@x.io", PW);
        // Eleven orders make one full page of ten plus one more.
        for (int i = 0; i < 11; i++) order(product);
        OrderHistory history = history(as("bea@x.io"));
        tab(history, "Bought");
        ListView list = (ListView) shown(history.getWindow().getDecorView(), R.id.lvOrder);
        assertEquals(10, list.getCount());
        // Scrolling to the last loaded row, index 9, is what should fetch the next page.
        list.smoothScrollToPosition(9);
        // Advancing the main looper's clock by five seconds lets the smooth scroll run out; idle
        // then runs what remains, adding the eleventh row.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        idle();
        assertEquals(11, list.getCount());
    }

    /** Closing an order's detail reloads the Sold list from its first page. */
    @Test
    public void closingTheDetailReloadsSold() throws Exception {
        JSONObject product = sellerProduct("Sam");
        signUp("Bea", "bea@x.io", PW);
        order(product);
        OrderHistory history = history(as("sam@x.io"));
        tab(history, "Sold");
        // This second order is made after Sold has loaded, so only a reload can show it.
        order(product);
        // Closing the detail with its back button must refetch, giving two rows.
        click(tapRow(history, R.id.lvOrder, 0).findViewById(R.id.btnBack));
        assertEquals(2, orders(history).size());
    }

    /** The detail shows the creation time in the local summer time. */
    @Test
    public void detailShowsLocalSummerTime() throws Exception {
        JSONObject product = sellerProduct("Sam");
        signUp("Bea", "bea@x.io", PW);
        // Overwrites the stored creation time with noon UTC in July.
        server.orders.get(order(product).getString("_id")).put("createdAt", "2026-07-01T12:00:00.000Z");
        // Berlin's summer offset is two hours, so 12:00 UTC must show as 14:00, with the date in
        // month/day/year order.
        inBerlin(() -> {
            View detail = tapRow(history(as("bea@x.io")), R.id.lvOrder, 0).getWindow().getDecorView();
            assertEquals("07/01/2026 14:00", text(detail, R.id.tvCreatedDate));
        });
    }

    /** Bea orders one of the product through the server's API. */
    private static JSONObject order(JSONObject product) throws Exception {
        // One line of quantity 1, paid cash on delivery, always as Bea.
        JSONArray lines = new JSONArray().put(new JSONObject().put("productId", product.get("_id")).put("quantity", 1));
        return Webservice.Post(Constant.createOrder, new JSONObject().put("paymentMethod", "cod").put("products", lines).toString(), token("bea@x.io"));
    }
}
