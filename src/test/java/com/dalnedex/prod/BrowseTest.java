/*
 * Robolectric tests for browsing: Home's category and sub-category grids, search, the category,
 * price and location filters, paging and pull-to-refresh, the product detail screen and the seller
 * profile. Test data is created by calling Webservice directly with a token, not through the UI.
 * seller registers, logs in and pays a subscription, and product creates a listing from defaults
 * plus overrides. cameraShop builds the shared fixture with two uploaded photos and then starts
 * MainActivity. Rows are read the way the app builds them: names asks the adapter for each row
 * view and reads its tvName, and open clicks that same view, so each tap goes through the listener
 * a finger would hit.
 */
package com.dalnedex.prod;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalnedex.prod.Activity.ChatDetail;
import com.dalnedex.prod.Activity.MainActivity;
import com.dalnedex.prod.Activity.Maps;
import com.dalnedex.prod.Activity.Order;
import com.dalnedex.prod.Activity.ProductDetail;
import com.dalnedex.prod.Activity.SearchMaps;
import com.dalnedex.prod.Activity.UserProfile;
import com.dalnedex.prod.Utils.Constant;
import com.dalnedex.prod.Utils.Webservice;
import com.google.android.gms.location.places.ui.PlacePicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browse: Home's categories, search and filters, product detail, seller profile. */
public class BrowseTest extends TestBase {
    /**
     * Set by cameraShop and read later for its _id, ownerId and sharedUrl; it stays null in tests
     * that never call cameraShop.
     */
    private JSONObject camera;

    /** Signs a seller up, logs in, buys a subscription and pays it (the test's own call). Returns the token. */
    private static String seller(String name, String email) throws Exception {
        // The phone number given here becomes the seller's number, which the profile's call button
        // later dials.
        Webservice.Post(Constant.registerLocal, json("name", name, "email", email, "password", "secret1", "phoneNumber", "0912345678"));
        String token = token(email), pkg = "";
        // Takes the last package whose type is subscription; if there is none, pkg stays empty and
        // the subscription is requested with an empty packageId.
        for (int i = 0; i < server.packages.length(); i++)
            if (server.packages.optJSONObject(i).optString("type").equals("subscription")) pkg = server.packages.optJSONObject(i).optString("_id");
        // markPaid settles the transaction that createSubscription returned, so the seller counts
        // as subscribed before any product is created.
        server.markPaid(Webservice.Post(Constant.createSubscription, json("paymentMethod", "paypal", "packageId", pkg), token).optString("_id"));
        return token;
    }

    private static String token(String email) throws Exception {
        // Every account in these tests uses the password secret1, so only the email is needed to
        // get a token.
        return Webservice.Post(Constant.loginLocal, json("email", email, "password", "secret1")).optString("token");
    }

    /**
     * Arguments alternate key and value, keys must be Strings, and the count must be even. Values
     * keep their type, so the JSONArray from at stays an array and true stays a boolean.
     */
    private static String json(Object... keyValues) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
        return o.toString();
    }

    /**
     * Longitude comes first: at(2.35, 48.85) is longitude 2.35, latitude 48.85, which the map test
     * later expects as mlat=48.85&mlon=2.35.
     */
    private static JSONArray at(double lng, double lat) {
        return new JSONArray(Arrays.asList(lng, lat));
    }

    private static JSONObject product(String token, String name, String categoryId, double price, Object... more) throws Exception {
        // The defaults give every product five in stock, no discount and a location of (0, 0). The
        // price goes through String.valueOf, so 200 is sent as "200.0".
        JSONObject p = new JSONObject(json("name", name, "categoryId", categoryId, "price", String.valueOf(price), "description", "About " + name,
                "productCondition", "New", "phoneNumber", "0987654321", "stockQuantity", "5", "address", "Somewhere",
                "location", at(0, 0), "discount", "false", "discountPrice", "1", "isActive", true));
        // Overrides are applied with put after the defaults, so the later value wins; for example,
        // "discount", "true" turns the default "false" on.
        for (int i = 0; i < more.length; i += 2) p.put((String) more[i], more[i + 1]);
        return Webservice.Post(Constant.createProduct, p.toString(), token);
    }

    /** Sam sells Camera (two photos) and Lens in "Home"; calling is allowed. */
    private MainActivity cameraShop() throws Exception {
        String token = seller("Sam Seller", "sam@shop.test");
        // Camera is discounted from 200 to 150 with a stock of two, which the detail test relies
        // on for the struck-through price and the quantity cap. Lens shares its category and is
        // therefore Camera's only related product.
        camera = product(token, "Camera", "cat-home", 200, "discount", "true", "discountPrice", "150", "stockQuantity", "2",
                "productCondition", "Used", "address", "1 Rue de Rivoli, Paris", "location", at(2.35, 48.85));
        product(token, "Lens", "cat-home", 90);
        for (int i = 0; i < 2; i++) {
            File f = File.createTempFile("photo", ".jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 70, out);
            }
            // The upload URL is built by replacing the literal text productId in the constant with
            // the product's id; the loop runs twice, giving Camera two photos.
            Webservice.UploadImage(Constant.uploadNewImages.replace("productId", camera.optString("_id")), f, token);
        }
        // CALL_PHONE is granted in advance, so the call buttons start the dial intent instead of
        // requesting the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        return startMain();
    }

    private static ProductDetail openCamera(MainActivity main) {
        // The category is entered only when the category grid is visible; calling openCamera again
        // from inside Home goes straight to the product.
        if (main.findViewById(R.id.llCategoriesList).getVisibility() == View.VISIBLE) open(grid(main, R.id.gvCategoriesList), "Home");
        open(grid(main, R.id.gvProducts), "Camera");
        return next(main, ProductDetail.class);
    }

    private static MainActivity loggedIn(MainActivity main, String email) {
        login(main, email, "secret1");
        tab(main, "Home");
        return main;
    }

    private static List<String> names(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        // The adapter check covers an empty result, where the grid has no adapter and the list
        // comes back empty. Each row is built fresh with getView(i, null, list).
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            out.add(text(list.getAdapter().getView(i, null, list), R.id.tvName));
        return out;
    }

    /** Taps the item showing this name (the item's own click listener, as a finger would). */
    private static void open(AdapterView<?> list, String name) {
        // Clicking the row view from getView runs that row's own listener, not the AdapterView's
        // item click. An unknown name gives index -1, which getView cannot serve.
        click(list.getAdapter().getView(names(list).indexOf(name), null, list));
    }

    private static List<String> products(Activity a) {
        return names(grid(a, R.id.gvProducts));
    }

    private static AdapterView<?> grid(Activity a, int id) {
        return a.findViewById(id);
    }

    private static String shown(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static Intent startedFor(Activity a, Class<?> type) {
        // Consumes the next for-result intent and asserts which activity it targets, so a second
        // call checks the following start.
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    // ------------------------------------------------------------ categories

    @Test
    public void categoriesSubCategoriesThenProducts() throws Exception {
        String token = seller("Sam Seller", "sam@shop.test");
        product(token, "Phone X", "cat-phones", 300);
        product(token, "Laptop Y", "cat-laptops", 900);
        product(token, "Chair", "cat-home", 40);
        MainActivity main = startMain();
        // Only top-level categories appear on the first grid; sub-categories show up after one of
        // them is opened.
        assertEquals(Arrays.asList("Electronics", "Fashion", "Home"), names(grid(main, R.id.gvCategoriesList)));

        open(grid(main, R.id.gvCategoriesList), "Electronics");
        assertEquals("Sub Categories", shown(main, R.id.tvTitle));
        assertEquals(Arrays.asList("Phones", "Laptops"), names(grid(main, R.id.gvSubCategoriesList)));
        open(grid(main, R.id.gvSubCategoriesList), "Phones");
        assertEquals("Product", shown(main, R.id.tvTitle));
        assertEquals(Arrays.asList("Phone X"), products(main));

        // Each Back press climbs one level: from products to sub-categories, then to the root grid
        // titled Home.
        click(main.findViewById(R.id.btnBack));
        assertEquals("Sub Categories", shown(main, R.id.tvTitle));
        click(main.findViewById(R.id.btnBack));
        assertEquals("Home", shown(main, R.id.tvTitle));
        open(grid(main, R.id.gvCategoriesList), "Home");   // no sub-categories: straight to its products
        assertEquals("Product", shown(main, R.id.tvTitle));
        assertEquals(Arrays.asList("Chair"), products(main));
    }

    // ------------------------------------------------------------ search and filters

    @Test
    public void searchCategoryAndPriceFilters() throws Exception {
        String token = seller("Sam Seller", "sam@shop.test");
        product(token, "Red Phone", "cat-phones", 100);
        product(token, "Blue Phone", "cat-phones", 300);
        product(token, "Red Shoe", "cat-shoes", 50);
        MainActivity main = startMain();
        open(grid(main, R.id.gvCategoriesList), "Electronics");
        open(grid(main, R.id.gvSubCategoriesList), "Phones");
        // Products are listed newest first, so Blue Phone, created after Red Phone, comes first.
        assertEquals(Arrays.asList("Blue Phone", "Red Phone"), products(main));

        click(main.findViewById(R.id.btnSearch));
        EditText search = main.findViewById(R.id.edtSearch);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setText("red");
        // Search also runs from the keyboard's search action, not only from the button.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals(Arrays.asList("Red Phone"), products(main));

        click(main.findViewById(R.id.rlCategories));
        ListView categories = dialog().findViewById(R.id.lvCategory);
        assertEquals("All", names(categories).get(0));
        // Row 0 is All, which drops the category filter. The red search still applies, so a match
        // from another category appears.
        categories.performItemClick(null, 0, 0);
        idle();
        assertEquals("All", shown(main, R.id.tvCategories));
        assertEquals(Arrays.asList("Red Shoe", "Red Phone"), products(main));

        click(main.findViewById(R.id.rlPriceRange));
        View form = dialog().getWindow().getDecorView();
        // type replaces the field text, so the later retry overwrites these values instead of
        // appending to them.
        type(form, R.id.edtPriceFrom, "500");
        type(form, R.id.edtPriceTo, "60");
        click(form.findViewById(R.id.btnOK));   // From > To: refused, the dialog stays
        assertEquals("To Price must higher than From Price", toast());
        assertTrue(dialog().isShowing());
        assertEquals(Arrays.asList("Red Shoe", "Red Phone"), products(main));
        type(form, R.id.edtPriceFrom, "60");
        type(form, R.id.edtPriceTo, "500");
        click(form.findViewById(R.id.btnOK));
        // The range 60 to 500 keeps Red Phone at 100 but drops Red Shoe at 50, while the red
        // search still applies.
        assertEquals("$60 - $500", shown(main, R.id.tvPriceRange));
        assertEquals(Arrays.asList("Red Phone"), products(main));

        type(main.getWindow().getDecorView(), R.id.edtSearch, "green");
        // The first tap on the search button opened the bar; with the bar open, this tap runs the
        // search. With no match the grid's adapter is removed and the message is shown.
        click(main.findViewById(R.id.btnSearch));   // nothing matches: the message instead of the grid
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvMessage).getVisibility());
        assertNull(grid(main, R.id.gvProducts).getAdapter());
    }

    @Test
    public void placeAndRadiusThenMyLocationFilterByDistance() throws Exception {
        String token = seller("Sam Seller", "sam@shop.test");
        product(token, "Paris Bike", "cat-home", 80, "location", at(2.35, 48.85));
        product(token, "Berlin Bike", "cat-home", 90, "location", at(13.40, 52.52));
        // GPS is on while MainActivity starts, so the app can take the simulated fix near the
        // Berlin product. Both providers are turned off afterwards to force the settings path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.50);
        here.setLongitude(13.38);
        shadowOf(lm).simulateLocation(here);
        MainActivity main = startMain();
        open(grid(main, R.id.gvCategoriesList), "Home");
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        // Location off: Android's settings first; MainActivity hands their result to Home, which opens SearchMaps.
        click(main.findViewById(R.id.rlLocation));
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        Intent req = startedFor(main, SearchMaps.class);
        SearchMaps maps = start(SearchMaps.class, req);
        click(maps.findViewById(R.id.tvLocation));
        Intent pick = shadowOf(maps).getNextStartedActivityForResult().intent;
        assertEquals(PlacePicker.PICK_PLACE_ACTION, pick.getAction());
        shadowOf(maps).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("name", "Paris").putExtra("latitude", 48.86).putExtra("longitude", 2.34));
        idle();
        assertEquals("Paris", shown(maps, R.id.tvLocation));
        // The picked point is within a few hundredths of a degree of Paris Bike, and Berlin Bike
        // is far beyond a radius of 50, so only Paris Bike remains.
        type(maps.getWindow().getDecorView(), R.id.edtRadius, "50");
        click(maps.findViewById(R.id.btnOK));
        assertTrue(maps.isFinishing());
        // SearchMaps' result code and intent are forwarded to MainActivity, which applies the
        // place and radius to Home's products.
        shadowOf(main).receiveResult(req, shadowOf(maps).getResultCode(), shadowOf(maps).getResultIntent());
        idle();
        assertEquals("Paris", shown(main, R.id.tvLocation));
        assertEquals(Arrays.asList("Paris Bike"), products(main));

        // "My location": the position MainActivity stored at start, same radius.
        click(main.findViewById(R.id.btnMyLocation));
        assertEquals("My location", shown(main, R.id.tvLocation));
        // The stored fix near Berlin, with the radius still 50, keeps only Berlin Bike.
        assertEquals(Arrays.asList("Berlin Bike"), products(main));

        click(main.findViewById(R.id.rlLocation));   // location on: SearchMaps directly
        startedFor(main, SearchMaps.class);
    }

    @Test
    public void pullToRefreshAndNextPageAtTheEnd() throws Exception {
        String token = seller("Sam Seller", "sam@shop.test");
        // Ten products fill the first page exactly, as the count of 10 shows.
        for (int i = 1; i <= 10; i++) product(token, "Lamp " + i, "cat-home", 10 + i);
        MainActivity main = startMain();
        open(grid(main, R.id.gvCategoriesList), "Home");
        GridView products = main.findViewById(R.id.gvProducts);
        assertEquals(10, products.getAdapter().getCount());

        product(token, "Lamp 11", "cat-home", 21);
        product(token, "Lamp 12", "cat-home", 22);
        View swipe = main.findViewById(R.id.swipe_refresh_layout);
        long t = SystemClock.uptimeMillis();
        // A downward drag from y = 20 to 420 in 40-pixel steps, timed 40 ms apart, is long enough
        // for the swipe layout to start a refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 60; y <= 420; y += 40) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 420, 0));
        idle();
        assertEquals("Lamp 12", names(products).get(0));
        // Refresh reloads page one, so the two new lamps come first and the page still holds ten
        // items: Lamp 12 down to Lamp 3.
        assertEquals(10, products.getAdapter().getCount());

        products.smoothScrollToPosition(9);   // to the end of the grid: page 2 follows
        // The main looper runs for five simulated seconds so the smooth scroll can reach the end
        // and the grid's scroll handling can ask for the next page.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        idle();   // page 2's request runs in the background
        assertEquals(12, products.getAdapter().getCount());
        // Page two adds the two oldest lamps, so the last item is Lamp 1 and the total is 12.
        assertEquals("Lamp 1", names(products).get(11));
    }

    // ------------------------------------------------------------ product detail

    @Test
    public void productDetailShowsTheProductAndItsActions() throws Exception {
        MainActivity main = cameraShop();
        signUp("Bea Buyer", "bea@shop.test", "secret1");
        ProductDetail detail = openCamera(loggedIn(main, "bea@shop.test"));
        assertEquals("Camera", shown(detail, R.id.tvProductName));
        TextView price = detail.findViewById(R.id.tvPrice);
        // With the discount on, the original price is struck through and the discount price is
        // shown beside it; both print without decimals.
        assertEquals("$200", price.getText().toString());
        assertTrue((price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("$150", shown(detail, R.id.tvPriceDiscount));
        assertEquals("Used", shown(detail, R.id.tvCondition));
        assertEquals("About Camera", shown(detail, R.id.tvDescription));
        assertEquals("Sam Seller", shown(detail, R.id.tvUserName));
        assertTrue(shown(detail, R.id.tvCreatedDate).endsWith(" ago"));   // "1 min ago" (the app adds the raw UTC offset only)
        // Related products come from the same category and exclude the product being shown.
        assertEquals(Arrays.asList("Lens"), names(grid(detail, R.id.gvRelatedProduct)));
        click(grid(detail, R.id.gvRelatedProduct).getChildAt(0).findViewById(R.id.btnAddCart));
        Order order = next(detail, Order.class);
        // Ordering a related product opens Order with that product's own name and price, not
        // Camera's.
        assertEquals("Product Name: Lens|Price: $90", shown(order, R.id.tvProductName) + "|" + shown(order, R.id.tvPrice));

        // Three taps up stop at the stock of two, and three taps down stop at one.
        for (int i = 0; i < 3; i++) click(detail.findViewById(R.id.btnIncrease));
        assertEquals("2", shown(detail, R.id.tvQuantity));   // the stock
        for (int i = 0; i < 3; i++) click(detail.findViewById(R.id.btnDecrease));
        assertEquals("1", shown(detail, R.id.tvQuantity));

        click(detail.findViewById(R.id.ivProduct));
        ViewPager pager = dialog().findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(ImageView.ScaleType.MATRIX, ((ImageView) pager.getChildAt(0).findViewById(R.id.image)).getScaleType());   // zoomable
        dialog().dismiss();

        click(detail.findViewById(R.id.ivShare));
        // Sharing goes through a chooser, so the send intent is the chooser's EXTRA_INTENT; its
        // text is the sharedUrl from the create response.
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(camera.optString("sharedUrl"), share.getStringExtra(Intent.EXTRA_TEXT));
        click(detail.findViewById(R.id.ivPhone));
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0987654321", call.getDataString());

        click(detail.findViewById(R.id.tvAddress));
        Maps maps = next(detail, Maps.class);
        assertEquals("1 Rue de Rivoli, Paris", shown(maps, R.id.tvAddress));
        // The map is a WebView; its URL puts latitude before longitude, although the product was
        // stored longitude first.
        assertTrue(shadowOf((WebView) maps.findViewById(R.id.wvMap)).getLastLoadedUrl().contains("mlat=48.85&mlon=2.35"));
    }

    // ------------------------------------------------------------ seller profile

    @Test
    public void sellerProfileShowsRatingProductsReviewsCallAndChat() throws Exception {
        MainActivity main = cameraShop();
        // A second seller's product checks that the profile grid lists only this seller's
        // products.
        product(seller("Olga Other", "olga@shop.test"), "Stool", "cat-home", 5);
        String sam = camera.optString("ownerId");
        signUp("Bea Buyer", "bea@shop.test", "secret1");
        String bea = token("bea@shop.test");
        // The buyer places an order before posting a review on the seller's user object, and that
        // review gives the 4.0 rating the profile shows.
        Webservice.Post(Constant.createOrder, json("sellerId", sam, "paymentMethod", "cod",
                "products", new JSONArray().put(new JSONObject(json("productId", camera.optString("_id"), "quantity", "1")))), bea);
        Webservice.Post(Constant.createReview, json("rate", 4.0, "comment", "Great seller", "objectId", sam, "objectName", "User"), bea);
        ProductDetail detail = openCamera(loggedIn(main, "bea@shop.test"));

        click(detail.findViewById(R.id.tvUserName));
        UserProfile profile = next(detail, UserProfile.class);
        assertEquals("Sam Seller", shown(profile, R.id.tvName));
        assertEquals(4f, ((RatingBar) profile.findViewById(R.id.rtbUser)).getRating(), 0.01);
        // The seller's products appear newest first, so Lens comes before Camera.
        assertEquals(Arrays.asList("Lens", "Camera"), names(grid(profile, R.id.gvUserProduct)));
        tab(profile, "User Reviews");
        ListView reviews = profile.findViewById(R.id.lvReview);
        View row = reviews.getAdapter().getView(0, null, reviews);
        assertEquals("Great seller", text(row, R.id.tvContent));
        assertEquals("Bea Buyer", text(row, R.id.tvUserName));

        click(profile.findViewById(R.id.ivCall));
        assertEquals("tel:0912345678", shadowOf(profile).getNextStartedActivity().getDataString());
        click(profile.findViewById(R.id.ivChat));
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(ChatDetail.class.getName(), chat.getComponent().getClassName());
        // The chat intent carries the seller's id in the SellerId extra.
        assertEquals(sam, chat.getStringExtra("SellerId"));
    }

    @Test
    public void callAndChatNeedALoginAndAnotherUser() throws Exception {
        MainActivity main = cameraShop();
        ProductDetail detail = openCamera(main);
        shadowOf(detail).clearNextStartedActivities();   // the permission requests of the start
        click(detail.findViewById(R.id.ivPhone));
        // Logged out, both buttons show the same login prompt instead of acting.
        assertEquals("Please login to continue.", toast());
        click(detail.findViewById(R.id.ivChat));
        assertEquals("Please login to continue.", toast());
        // Neither button started an activity while the user was logged out.
        assertNull(shadowOf(detail).getNextStartedActivity());

        detail = openCamera(loggedIn(main, "sam@shop.test"));   // the seller himself
        click(detail.findViewById(R.id.tvUserName));
        UserProfile profile = next(detail, UserProfile.class);
        click(profile.findViewById(R.id.ivCall));
        // The seller viewing his own profile is refused both actions, each with its own toast.
        assertEquals("You can't call yourself", toast());
        click(profile.findViewById(R.id.ivChat));
        assertEquals("You can't message yourself", toast());
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void searchTextWithAmpersandIsSentWhole() throws Exception {
        String token = seller("Sam Seller", "sam@shop.test");
        // The query contains &, which as a raw query-string character would split the parameter.
        // Getting Salt & Pepper alone back shows the full text reached the server.
        product(token, "Salt & Pepper", "cat-home", 5);
        product(token, "Lamp", "cat-home", 9);
        MainActivity main = startMain();
        open(grid(main, R.id.gvCategoriesList), "Home");
        click(main.findViewById(R.id.btnSearch));
        type(main.getWindow().getDecorView(), R.id.edtSearch, "& pepper");
        click(main.findViewById(R.id.btnSearch));
        assertEquals(Arrays.asList("Salt & Pepper"), products(main));
    }

    @Test
    public void categoryDialogFiltersByTheSubCategoryPicked() throws Exception {
        String token = seller("Sam Seller", "sam@shop.test");
        product(token, "Phone X", "cat-phones", 300);
        product(token, "Laptop Y", "cat-laptops", 900);
        MainActivity main = startMain();
        open(grid(main, R.id.gvCategoriesList), "Home");
        click(main.findViewById(R.id.rlCategories));
        ListView categories = dialog().findViewById(R.id.lvCategory);
        // Picking Phones in the dialog narrows the products to that sub-category, even though the
        // grid was opened from Home.
        categories.performItemClick(null, names(categories).indexOf("Phones"), 0);
        idle();
        assertEquals(Arrays.asList("Phone X"), products(main));
    }

    @Test
    public void backShowsTheResetFilters() throws Exception {
        MainActivity main = startMain();
        open(grid(main, R.id.gvCategoriesList), "Home");
        click(main.findViewById(R.id.rlPriceRange));
        View form = dialog().getWindow().getDecorView();
        type(form, R.id.edtPriceFrom, "60");
        click(form.findViewById(R.id.btnOK));
        // Setting only From leaves To at its default, shown with grouping commas; Back then shows
        // both ends reset.
        assertEquals("$60 - $1,000,000", shown(main, R.id.tvPriceRange));
        click(main.findViewById(R.id.btnBack));
        assertEquals("$0 - $1,000,000", shown(main, R.id.tvPriceRange));
    }

    @Test
    public void relatedProductIsOrderedWithItsOwnQuantity() throws Exception {
        MainActivity main = cameraShop();
        signUp("Bea Buyer", "bea@shop.test", "secret1");
        ProductDetail detail = openCamera(loggedIn(main, "bea@shop.test"));
        // Camera's quantity is raised to two, but the related product is still ordered with 1,
        // passed as a string extra.
        click(detail.findViewById(R.id.btnIncrease));
        click(grid(detail, R.id.gvRelatedProduct).getChildAt(0).findViewById(R.id.btnAddCart));
        assertEquals("1", next(detail, Order.class).getIntent().getStringExtra("quantity"));
    }

    @Test
    public void sellerWithoutRatingIsShownAndCallAsksForThePermission() throws Exception {
        MainActivity main = cameraShop();
        // With no reviewRateAvg and CALL_PHONE denied, the profile still opens, and tapping call
        // requests the permission instead of dialing.
        server.userByEmail("sam@shop.test").remove("reviewRateAvg");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        signUp("Bea Buyer", "bea@shop.test", "secret1");
        ProductDetail detail = openCamera(loggedIn(main, "bea@shop.test"));
        click(detail.findViewById(R.id.tvUserName));
        UserProfile profile = next(detail, UserProfile.class);
        assertEquals("Sam Seller", shown(profile, R.id.tvName));
        click(profile.findViewById(R.id.ivCall));
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(profile).getLastRequestedPermission().requestedPermissions[0]);
    }
}
