/*
 * Drives the selling features end to end under Robolectric against the local ApiServer from
 * TestBase, then checks what reached the server in server.products, server.transactions,
 * server.images and server.files. Each screen change is done by hand: a click that starts an
 * activity for a result is followed by open, which builds that activity from the recorded intent,
 * and a finished child is handed back to its parent with back, so the parent sees the result and
 * reloads. Payments never leave the test: a package choice creates a pending transaction, and
 * server.markPaid stands in for the buyer paying it. Helpers such as member, subscribedSeller,
 * sellProduct and myProfile stack on one another, so each test begins from a fresh server and
 * builds its own seller and product.
 */
package com.dalnedex.prod;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.dalnedex.prod.Activity.MainActivity;
import com.dalnedex.prod.Activity.MyProductActivity;
import com.dalnedex.prod.Activity.MyProfile;
import com.dalnedex.prod.Activity.Subscription;
import com.dalnedex.prod.Activity.SubscriptionList;
import com.dalnedex.prod.Activity.UpdateProduct;
import com.dalnedex.prod.Utils.Constant;
import com.dalnedex.prod.Utils.Helper;
import com.dalnedex.prod.Utils.SharedPref;
import com.dalnedex.prod.Utils.Webservice;
import com.google.android.gms.location.places.ui.PlacePicker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Add a product, my products, update a product, subscription/featured purchase, subscription history. */
public class SellTest extends TestBase {

    /**
     * A member without a PayPal id meets the paywall on the Sell tab: the form (svData) stays
     * hidden behind an alert until a subscription is paid, choosing a package is refused until a
     * PayPal id is set, and only after markPaid does the form appear and a product can be created.
     */
    @Test
    public void j15_j23_sellBehindPaidSubscription() throws Exception {
        MainActivity main = member("sam@shop.io", false);
        tab(main, "Sell");
        View sell = sellView(main);
        assertFalse(shown(sell, R.id.svData));
        assertTrue(text(sell, R.id.tvAlert).startsWith("You did not subscribe any package"));

        Subscription sub = open(main, sell.findViewById(R.id.btnSubscription), Subscription.class);
        assertEquals("subscription", sub.getIntent().getStringExtra("PackageType"));
        click(row(sub.findViewById(R.id.lvData), 0));
        assertEquals("Please update PayPal ID in your profile.", toast());
        // The refusal happens before any transaction is created on the server.
        assertTrue(server.transactions.isEmpty());
        // Uses the token the app stored at login, so the id is set for the account that is logged
        // in on screen.
        setPaypal(SharedPref.getKey(main, "TOKEN"));
        click(sub.findViewById(R.id.btnBack));
        back(main, sub);

        sub = open(main, sell.findViewById(R.id.btnSubscription), Subscription.class);
        click(row(sub.findViewById(R.id.lvData), 0));
        // Only one transaction exists at this point, so the first value is the one just created.
        JSONObject tx = server.transactions.values().iterator().next();
        assertEquals("subscription|pending", fields(tx, "type", "status"));
        WebView page = dialog().findViewById(R.id.wvPaypal);
        assertEquals(tx.getString("paymentLink"), shadowOf(page).getLastLoadedUrl());
        // Closing the PayPal dialog without paying leaves the transaction pending, so the form
        // must stay hidden.
        dialog().onBackPressed();
        idle();
        back(main, sub);
        assertFalse(shown(sell, R.id.svData));

        // Marks the payment done on the server only; the app learns of it when the Sell tab
        // reloads after the Subscription screen is left.
        server.markPaid(tx.getString("_id"));
        sub = open(main, sell.findViewById(R.id.btnSubscription), Subscription.class);
        click(sub.findViewById(R.id.btnBack));
        back(main, sub);
        assertTrue(shown(sell, R.id.svData));
        assertFalse(shown(sell, R.id.rlAlert));

        fill(main, "Phone X", "100", "80");
        addPhoto(main, sell.findViewById(R.id.ivAddPhoto));
        click(sell.findViewById(R.id.btnSave));
        assertEquals("Product has been created.", toast());
        JSONObject p = server.products.values().iterator().next();
        // One line per product field, joined by fields(). location lists longitude first: fill()
        // picks latitude 48.85 and longitude 2.35, and the server holds [2.35,48.85].
        // stockQuantity 3 is what the form holds after fill's two btnIncrease clicks, and discount
        // true comes from fill ticking cbDiscountPrice because a discount price was given.
        assertEquals("Phone X|cat-phones|{\"storage\":\"128 GB\"}|New|100|true|80|3|0123456789|Brand new phone|1 Main St|[2.35,48.85]",
                fields(p, "name", "categoryId", "attributes", "productCondition", "price", "discount", "discountPrice",
                        "stockQuantity", "phoneNumber", "description", "address", "location"));
        assertEquals(1, server.images.size());
        // The product's main image must be the one upload the server received.
        assertEquals(server.images.values().iterator().next().getString("url"), p.getString("mainImageUrl"));
        // After a successful save the form is reset: the name is empty and llPhoto is back to a
        // single child.
        assertEquals("", text(sell, R.id.edtName));
        assertEquals(1, ((ViewGroup) sell.findViewById(R.id.llPhoto)).getChildCount());
    }

    /**
     * Checks the save-time validation in order: photos first, then a minimum price of 0.5, then a
     * discount price that must be strictly below the price, so 10 against 10 fails.
     */
    @Test
    public void addProductRefusesIncompleteForm() throws Exception {
        MainActivity main = subscribedSeller();
        View sell = sellView(main);
        // A null discount leaves cbDiscountPrice unticked, so the click below turns the discount
        // on.
        fill(main, "Lamp", "10", null);
        click(sell.findViewById(R.id.btnSave));
        assertEquals("Photos is required!", toast());

        addPhoto(main, sell.findViewById(R.id.ivAddPhoto));
        type(sell, R.id.edtPrice, "0.4");
        click(sell.findViewById(R.id.btnSave));
        assertEquals("Product price must be larger than or equal to 0.5", error(sell, R.id.edtPrice));

        type(sell, R.id.edtPrice, "10");
        click(sell.findViewById(R.id.cbDiscountPrice));
        type(sell, R.id.edtPriceDiscount, "10");
        click(sell.findViewById(R.id.btnSave));
        assertEquals("Product discount price must be smaller than price", error(sell, R.id.edtPriceDiscount));
        // None of the three refused saves reaches the server.
        assertTrue(server.products.isEmpty());
    }

    /**
     * A seller's own product is listed on MyProfile with its discount price, opens in
     * UpdateProduct when clicked, and is deleted only after the confirmation's positive button,
     * after which the list shows its empty message.
     */
    @Test
    public void j16_myProductsListOpenAndDelete() throws Exception {
        MyProfile profile = myProfile();
        assertTrue(text(root(profile), R.id.tvSubscribed).startsWith("Subscribed to "));
        // The row is built fresh by the adapter; clicks on it run the same listeners the adapter
        // sets on displayed rows.
        View row = row(page(profile).findViewById(R.id.gvMyProduct), 0);
        assertEquals("Phone X", text(row, R.id.tvName));
        assertEquals("$80", text(row, R.id.tvPriceDiscount));

        UpdateProduct update = open(profile, row, UpdateProduct.class);
        assertEquals("Phone X", text(root(update), R.id.edtName));

        click(row.findViewById(R.id.btnDelete));
        // The negative button cancels: the product must still be on the server.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, server.products.size());
        click(row.findViewById(R.id.btnDelete));
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(server.products.isEmpty());
        assertEquals("Delete product successfully.", toast());
        assertTrue(shown(page(profile), R.id.tvMessage));
        assertEquals(0, ((AdapterView<?>) page(profile).findViewById(R.id.gvMyProduct)).getCount());
    }

    /**
     * Edits the product made by myProfile: new name and price, discount switched off, a new place
     * and a second photo; the save reports success, returns RESULT_OK, and the server holds the
     * new values and images.
     */
    @Test
    public void j17_updateProductFieldsPlaceAndPhotos() throws Exception {
        MyProfile profile = myProfile();
        // Both ids are taken before editing, while exactly one product and one image exist.
        String id = server.products.keySet().iterator().next(), oldImage = server.images.keySet().iterator().next();
        UpdateProduct update = open(profile, row(page(profile).findViewById(R.id.gvMyProduct), 0), UpdateProduct.class);
        View v = root(update);
        Subscription featured = open(update, v.findViewById(R.id.tvFeaturedProduct), Subscription.class);
        click(featured.findViewById(R.id.btnBack)); // back without buying: the form is loaded again
        back(update, featured);
        click(v.findViewById(R.id.actvCondition));
        assertEquals(2, ((AutoCompleteTextView) v.findViewById(R.id.actvCondition)).getAdapter().getCount());
        assertEquals("Phone X", text(v, R.id.edtName));
        type(v, R.id.edtName, "Phone X2");
        type(v, R.id.edtPrice, "90");
        // sellProduct saved the product with a discount, so the box starts ticked and this click
        // clears it, giving discount false below.
        click(v.findViewById(R.id.cbDiscountPrice));
        // Latitude 51.5 and longitude -0.12 come back from the server as [-0.12,51.5], longitude
        // first.
        pickPlace(update, v.findViewById(R.id.tvLocation), "9 Quay Rd", 51.5, -0.12);
        ViewGroup photos = update.findViewById(R.id.llPhoto);
        assertEquals(2, photos.getChildCount());
        addPhoto(update, v.findViewById(R.id.ivAddPhoto));
        click(v.findViewById(R.id.btnSave));

        assertEquals("Product has been updated.", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
        JSONObject p = server.products.get(id);
        assertEquals("Phone X2|90|false|9 Quay Rd|[-0.12,51.5]", fields(p, "name", "price", "discount", "address", "location"));
        // Saving replaces the product's images: the image from sellProduct is gone and two remain,
        // one per photo in the form.
        assertFalse(server.images.containsKey(oldImage));
        assertEquals(2, server.images.size());
        // Handing the result back makes MyProfile reload its list, which now shows the new name.
        back(profile, update);
        assertEquals("Phone X2", text(row(page(profile).findViewById(R.id.gvMyProduct), 0), R.id.tvName));
    }

    /**
     * Follows the Account tab's subscription history: empty at first, then a paid subscription
     * row, then a featured-product purchase made from MyProductActivity and UpdateProduct, which
     * sets isFeatured once paid and stays in the history after the product is deleted.
     */
    @Test
    public void j24_j23_subscriptionHistoryAndFeaturedUpgrade() throws Exception {
        MainActivity main = member("sam@shop.io", true);
        tab(main, "Account");
        View account = main.findViewById(R.id.llOtherTabs);
        SubscriptionList history = open(main, account.findViewById(R.id.tvSubscription), SubscriptionList.class);
        assertTrue(shown(page(history), R.id.tvMessage));
        Subscription sub = open(history, page(history).findViewById(R.id.btnAdd), Subscription.class);
        assertEquals("subscription", sub.getIntent().getStringExtra("PackageType"));
        click(row(sub.findViewById(R.id.lvData), 0));
        // Paid before the dialog is closed, so the history reloaded by back() already shows the
        // transaction as completed.
        server.markPaid(server.transactions.keySet().iterator().next());
        dialog().onBackPressed();
        idle();
        back(history, sub);
        View row = row(page(history).findViewById(R.id.lvData), 0);
        assertEquals("Seller 30 days", text(row, R.id.tvName));
        assertEquals("$9.99 due Every 30 day(s)", text(row, R.id.tvAmount));
        assertEquals("completed", text(row, R.id.tvStatus));
        assertFalse(shown(page(history), R.id.tvMessage));
        click(history.findViewById(R.id.btnBack));
        back(main, history);

        tab(main, "Sell");
        sub = open(main, sellView(main).findViewById(R.id.btnSubscription), Subscription.class);
        click(sub.findViewById(R.id.btnBack)); // the Sell tab reloads the profile: subscribed now
        back(main, sub);
        sellProduct(main);
        String id = server.products.keySet().iterator().next();
        tab(main, "Account");
        history = open(main, account.findViewById(R.id.tvSubscription), SubscriptionList.class);
        // Switches the history's pager to its featured list, which is empty because only a
        // subscription has been bought.
        tab(history, "Featured Products");
        assertTrue(shown(page(history), R.id.tvMessage));
        MyProductActivity mine = open(history, page(history).findViewById(R.id.btnAdd), MyProductActivity.class);
        UpdateProduct update = open(mine, row(mine.findViewById(R.id.gvMyProduct), 0), UpdateProduct.class);
        Subscription featured = open(update, update.findViewById(R.id.tvFeaturedProduct), Subscription.class);
        assertEquals("featuredProduct", featured.getIntent().getStringExtra("PackageType"));
        assertEquals(id, featured.getIntent().getStringExtra("ProductID"));
        assertEquals("Featured 7 days", text(row(featured.findViewById(R.id.lvData), 0), R.id.tvName));
        click(row(featured.findViewById(R.id.lvData), 0));
        // The second key is taken because the subscription was created first; this relies on
        // server.transactions iterating in insertion order.
        JSONObject tx = server.transactions.get(new java.util.ArrayList<>(server.transactions.keySet()).get(1));
        assertEquals("featuredProduct|pending|" + id, fields(tx, "type", "status", "productId"));
        // The product becomes featured only when the featured transaction is paid, not when it is
        // created.
        assertFalse(server.products.get(id).getBoolean("isFeatured"));
        server.markPaid(tx.getString("_id"));
        assertTrue(server.products.get(id).getBoolean("isFeatured"));
        dialog().onBackPressed();
        idle();
        back(update, featured);
        click(update.findViewById(R.id.btnBack));
        back(mine, update);
        assertTrue(text(row(mine.findViewById(R.id.gvMyProduct), 0), R.id.tvIsFeatured).startsWith("Featured to "));
        click(row(mine.findViewById(R.id.gvMyProduct), 0).findViewById(R.id.btnDelete));
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(root(mine), R.id.tvMessage));
        assertEquals(0, ((AdapterView<?>) mine.findViewById(R.id.gvMyProduct)).getCount());
        click(mine.findViewById(R.id.btnBack));
        back(history, mine);
        // The featured purchase stays in the history after its product is deleted.
        row = row(page(history).findViewById(R.id.lvData), 0);
        assertEquals("Featured 7 days", text(row, R.id.tvName));
        assertEquals("completed", text(row, R.id.tvStatus));
        assertFalse(shown(page(history), R.id.tvMessage));

        click(history.findViewById(R.id.btnBack));
        back(main, history);
        // Either 29 or 30 is accepted, so the check does not depend on how the part of a day
        // already gone is counted.
        assertTrue(text(account, R.id.tvSubscription).matches("Subscription expires in (29|30) day\\(s\\)"));
    }

    // ------------------------------------------------------------------ helpers

    /** Signs up (with a PayPal id set on the server, if asked) and logs in through the Account tab. */
    private MainActivity member(String email, boolean paypal) throws Exception {
        // Signs up through Webservice rather than the screens, so only the login below goes
        // through the UI.
        signUp("Sam Seller", email, "secret1");
        if (paypal) {
            // A direct login here gets a token for setPaypal before the app's own login runs.
            JSONObject credentials = new JSONObject().put("email", email).put("password", "secret1");
            setPaypal(Webservice.Post(Constant.loginLocal, credentials.toString()).getString("token"));
        }
        MainActivity main = startMain();
        login(main, email, "secret1");
        return main;
    }

    private static void setPaypal(String token) throws Exception {
        // Sends only paypalId in a PUT to updateCurrentProfile under the given token.
        Webservice.Put(Constant.updateCurrentProfile, new JSONObject().put("paypalId", "sam@paypal.me").toString(), token);
    }

    /** A member who bought a subscription through the Sell tab's Subscription screen, paid by the test. */
    private MainActivity subscribedSeller() throws Exception {
        // The PayPal id is set at sign-up, so choosing a package goes straight to a pending
        // transaction.
        MainActivity main = member("sam@shop.io", true);
        tab(main, "Sell");
        Subscription sub = open(main, sellView(main).findViewById(R.id.btnSubscription), Subscription.class);
        click(row(sub.findViewById(R.id.lvData), 0));
        // The only transaction is this subscription; marking it paid before back() lets the Sell
        // tab find the subscription when it reloads.
        server.markPaid(server.transactions.keySet().iterator().next());
        dialog().onBackPressed();
        idle();
        back(main, sub);
        return main;
    }

    private static void sellProduct(MainActivity main) throws Exception {
        // Needs the Sell form shown, so the member must already be subscribed.
        View sell = sellView(main);
        fill(main, "Phone X", "100", "80");
        addPhoto(main, sell.findViewById(R.id.ivAddPhoto));
        click(sell.findViewById(R.id.btnSave));
        // Exactly one product is expected, so this runs once per test.
        assertEquals(1, server.products.size());
    }

    /**
     * Joins the values of keys with "|". Doubles go through Helper.formatPrice; anything else uses
     * String.valueOf, so a missing key gives "null", a nested object or array its JSON text, for
     * example fields(tx, "type", "status") giving "subscription|pending".
     */
    private static String fields(JSONObject o, String... keys) {
        StringBuilder b = new StringBuilder();
        for (String k : keys) b.append(b.length() > 0 ? "|" : "").append(o.opt(k) instanceof Double
                ? Helper.formatPrice(o.optDouble(k)) : String.valueOf(o.opt(k)));
        return b.toString();
    }

    /**
     * Returns the first visible child of the activity's viewpager and fails the test when none is
     * visible.
     */
    private static View page(Activity a) {
        ViewGroup pager = a.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getVisibility() == View.VISIBLE) return pager.getChildAt(i);
        }
        throw new AssertionError("no page shown");
    }

    /**
     * Asserts the adapter has row i, then asks it for a new view of that row with no view to
     * reuse.
     */
    private static View row(View list, int i) {
        AdapterView<?> lv = (AdapterView<?>) list;
        assertTrue("no row " + i, lv.getAdapter() != null && lv.getAdapter().getCount() > i);
        return lv.getAdapter().getView(i, null, (ViewGroup) lv);
    }

    private static void confirm(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * The field's click must have started PlacePicker for a result; the reply carries the address
     * as both name and address plus latitude and longitude as plain extras.
     */
    private static void pickPlace(Activity host, View field, String address, double lat, double lng) {
        click(field);
        Intent req = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(PlacePicker.PICK_PLACE_ACTION, req.getAction());
        shadowOf(host).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("name", address)
                .putExtra("address", address).putExtra("latitude", lat).putExtra("longitude", lng));
        idle();
    }

    private static boolean shown(View root, int id) {
        // Checks only this view's own visibility, not whether a parent hides it.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String error(View root, int id) {
        // Gives "null" when the field shows no error.
        return String.valueOf(((EditText) root.findViewById(id)).getError());
    }

    private MyProfile myProfile() throws Exception {
        // Builds a paid seller with one product and opens MyProfile from the Account tab's tvName.
        MainActivity main = subscribedSeller();
        sellProduct(main);
        tab(main, "Account");
        return open(main, main.findViewById(R.id.llOtherTabs).findViewById(R.id.tvName), MyProfile.class);
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static View sellView(MainActivity main) {
        // The parent of svData is taken as the Sell tab's root, so rlAlert, btnSubscription and
        // the form fields are all looked up under it.
        return (View) main.findViewById(R.id.svData).getParent();
    }

    /** Clicks a view that starts an activity for a result; builds that activity. */
    private static <T extends Activity> T open(Activity host, View button, Class<T> type) {
        click(button);
        // Takes the recorded request; when the click started nothing for a result this is null and
        // the call fails with a NullPointerException.
        Intent req = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), req.getComponent().getClassName());
        return start(type, req);
    }

    /** Hands a finished child's result back to the activity that started it. */
    private static void back(Activity host, Activity child) {
        // The child must have called finish; its own intent identifies the request, and its result
        // code and data go back to the host.
        assertTrue(child.isFinishing());
        shadowOf(host).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /**
     * Opens the dropdown and completes it with the first item equal to the given text; fails the
     * test when no item matches.
     */
    private static void pick(View field, String item) {
        AutoCompleteTextView v = (AutoCompleteTextView) field;
        click(v);
        ListAdapter a = v.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (item.equals(a.getItem(i))) {
                v.setListSelection(i);
                v.performCompletion();
                idle();
                return;
            }
        }
        fail("no " + item);
    }

    /** Fills the Sell form: category Phones and its storage, condition, prices, phone, description, quantity 3, place. */
    private static void fill(MainActivity main, String name, String price, String discount) {
        View v = sellView(main);
        // The category goes first: the attribute field under llAttribute is picked only after
        // Phones is chosen.
        pick(v.findViewById(R.id.actvCategory), "Phones");
        pick(((ViewGroup) v.findViewById(R.id.llAttribute)).findViewById(R.id.actvData), "128 GB");
        pick(v.findViewById(R.id.actvCondition), "New");
        type(v, R.id.edtName, name);
        type(v, R.id.edtPrice, price);
        if (discount != null) {
            click(v.findViewById(R.id.cbDiscountPrice));
            type(v, R.id.edtPriceDiscount, discount);
        }
        type(v, R.id.edtPhone, "0123456789");
        // The description is typed into a dialog and confirmed with its btnOK rather than written
        // into the form field.
        click(v.findViewById(R.id.edtDescription));
        ((EditText) dialog().findViewById(R.id.edtDescription)).setText("Brand new phone");
        click(dialog().findViewById(R.id.btnOK));
        // Two clicks on btnIncrease give the stock quantity of 3 checked in the tests.
        click(v.findViewById(R.id.btnIncrease));
        click(v.findViewById(R.id.btnIncrease));
        pickPlace(main, v.findViewById(R.id.tvLocation), "1 Main St", 48.85, 2.35);
    }

    /** Add photo → Gallery → a JPEG file comes back as the picked image. */
    private static void addPhoto(Activity host, View button) throws Exception {
        click(button);
        // The negative button is the Gallery choice, which must start an ACTION_PICK request.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        Intent req = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, req.getAction());
        // The nanoTime suffix keeps files from repeated calls apart; the 16x16 bitmap is written
        // as a real JPEG so the app can decode it.
        File file = new File(host.getCacheDir(), "photo" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(host).receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /**
     * Only requests whose path ends in /images fail, so the save reaches the image upload and the
     * app reports the connection failure.
     */
    @Test
    public void failedPhotoUploadIsReported() throws Exception {
        MainActivity main = subscribedSeller();
        View sell = sellView(main);
        fill(main, "Lamp", "10", null);
        addPhoto(main, sell.findViewById(R.id.ivAddPhoto));
        failing(r -> r.url().encodedPath().endsWith("/images"), () -> click(sell.findViewById(R.id.btnSave)));
        assertEquals("Connection failed. Please try again.", toast());
    }

    /**
     * Every POST fails during the save; the product's existing image must survive on the server.
     */
    @Test
    public void updateProductKeepsOldPhotosWhenAnUploadFails() throws Exception {
        MyProfile profile = myProfile();
        String oldImage = server.images.keySet().iterator().next();
        UpdateProduct update = open(profile, row(page(profile).findViewById(R.id.gvMyProduct), 0), UpdateProduct.class);
        failing(r -> r.method().equals("POST"), () -> click(update.findViewById(R.id.btnSave)));
        assertEquals("Connection failed. Please try again.", toast());
        assertTrue(server.images.containsKey(oldImage));
    }

    /**
     * Adds a second image to the product straight through Webservice, then deletes its stored file
     * so that photo cannot be fetched when the update form loads; the save must then report the
     * unreadable photo.
     */
    @Test
    public void updateProductSaysSoWhenAPhotoCannotBeRead() throws Exception {
        MyProfile profile = myProfile();
        File f = new File(profile.getCacheDir(), "second.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        String url = Webservice.UploadImage(Constant.uploadNewImages.replace("productId", server.products.keySet().iterator().next()),
                f, SharedPref.getKey(profile, "TOKEN")).getString("url");
        // The key in server.files is the last path segment of the image URL.
        server.files.remove(url.substring(url.lastIndexOf('/') + 1)); // the second photo can't be downloaded
        UpdateProduct update = open(profile, row(page(profile).findViewById(R.id.gvMyProduct), 0), UpdateProduct.class);
        click(update.findViewById(R.id.btnSave));
        assertEquals("A photo could not be read. Please try again.", toast());
        assertEquals(3, server.images.size()); // both old photos kept, the first re-uploaded
    }
}
