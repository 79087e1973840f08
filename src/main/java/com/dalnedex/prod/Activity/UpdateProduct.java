/*
 * Lets the user edit an existing product that arrives as JSON in the "sData" intent extra, then
 * saves it through a chain of network tasks. onCreate parses that JSON and binds the views, then
 * loadData fills the form and builds the category and attribute pickers from cached categories.
 * loadData also starts background loads of the product's current images and of the system config
 * that supplies the list of conditions. Save runs checkSubmit, then a PUT of the body built by
 * getDataSubmit; on success uploadImage uploads each shown photo in turn, then each image listed
 * at load time is deleted by id, and clearFormData closes with RESULT_OK. The tasks pass state
 * through fields (jsonImages, bmImage, imageId and the index and max counters), so each step
 * starts the next only from its onPostExecute.
 */
package com.dalnedex.prod.Activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.dalnedex.prod.R;
import com.dalnedex.prod.Utils.Constant;
import com.dalnedex.prod.Utils.CustomProgressBar;
import com.dalnedex.prod.Utils.Helper;
import com.dalnedex.prod.Utils.SharedPref;
import com.dalnedex.prod.Utils.Webservice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateProduct extends AppCompatActivity implements OnClickListener{

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; the four values
     * differ, so the result branches never overlap.
     */
    private int REQUEST_CODE_PLACE_PICKER = 0;
    private int REQUEST_CODE_GALLERY = 1;
    private int REQUEST_CODE_CAMERA_CAPTURE_IMAGE = 2;
    private int REQUEST_CODE_SUBSCRIPTION = 3;

    private TextView tvTitle,tvQuantity,tvLocation,tvFeaturedProduct;
    private EditText edtName,edtPrice,edtPhone,edtDescription,edtPriceDiscount;
    private AutoCompleteTextView actvCondition, actvCategory;
    private ImageView ivAddPhoto;
    private Button btnBack,btnIncrease,btnDecrease,btnSave;
    private LinearLayout llPhoto,llAttribute;
    private CheckBox cbDiscountPrice;

    private ArrayList<String> lstProductConditions = new ArrayList<>();

    /**
     * Parsed system config, taken from the "JSON_SYSTEM" preference or from
     * AsyncTaskSystemsConfigs; only its "productConditions" array is read here.
     */
    private JSONObject jsonSystem;
    private String jsonCategories = "";
    /**
     * Category items from the "CATEGORIES" preference. This stays null when that cache has no
     * items or fails to parse, and loadAttributes and getDataSubmit then throw into their own
     * catch blocks, which log the error.
     */
    private JSONArray category_array = null;
    /**
     * Set only when the place picker returns OK; while it is null, getDataSubmit sends the
     * product's original location array again.
     */
    private Place place = null;
    /**
     * Bitmap passed from uploadImage, or from the previous upload step, to the next
     * AsyncTaskUploadImage, which compresses it in the background.
     */
    private Bitmap bmImage = null;
    private String productId = "";
    /**
     * Id of the image the next AsyncTaskDeleteImage removes; it is set just before each such task
     * starts.
     */
    private String imageId = "";
    /**
     * Counters for the save chain. The new-image index runs from 1 up to the photo-row child
     * count, because child 0 is the add-photo button. The delete index runs from 0 up to the
     * number of image records present when the chain began.
     */
    private int maxImageDelete,indexImageDelete,maxImageNew,indexImageNew;

    /**
     * Product being edited. It starts empty, so the opt lookups still return defaults if the
     * intent extra is missing or not valid JSON.
     */
    private JSONObject jsonProduct = new JSONObject();
    /**
     * Server image records, loaded by AsyncTaskImagesOfProduct; each upload response during saving
     * is appended to this array.
     */
    private JSONArray jsonImages = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_update_product);
        // The order matters: the product JSON must be parsed and the views bound before loadData
        // copies values into them.
        getIntentData();
        getComponent();
        loadData();
    }

    /**
     * Reads the product JSON from the "sData" extra; a missing extra or bad JSON is swallowed, and
     * jsonProduct stays empty.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        try {
            String sdata = intent.getStringExtra("sData");
            jsonProduct = new JSONObject(sdata);
        }
        catch (Exception ignored) {
        }
    }

    private void getComponent() {
        btnBack = (Button) findViewById(R.id.btnBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("Update Product");
        actvCategory = (AutoCompleteTextView) findViewById(R.id.actvCategory);
        actvCondition = (AutoCompleteTextView) findViewById(R.id.actvCondition);
        edtName = (EditText) findViewById(R.id.edtName);
        edtPrice = (EditText) findViewById(R.id.edtPrice);
        edtPhone = (EditText) findViewById(R.id.edtPhone);
        edtDescription = (EditText) findViewById(R.id.edtDescription);
        ivAddPhoto = (ImageView) findViewById(R.id.ivAddPhoto);
        tvQuantity = (TextView) findViewById(R.id.tvQuantity);
        btnIncrease = (Button) findViewById(R.id.btnIncrease);
        btnDecrease = (Button) findViewById(R.id.btnDecrease);
        tvLocation = (TextView) findViewById(R.id.tvLocation);
        btnSave = (Button) findViewById(R.id.btnSave);
        cbDiscountPrice = (CheckBox) findViewById(R.id.cbDiscountPrice);
        edtPriceDiscount = (EditText) findViewById(R.id.edtPriceDiscount);
        llPhoto = (LinearLayout) findViewById(R.id.llPhoto);
        llAttribute = (LinearLayout) findViewById(R.id.llAttribute);
        tvFeaturedProduct = (TextView) findViewById(R.id.tvFeaturedProduct);

        btnBack.setOnClickListener(this);
        btnIncrease.setOnClickListener(this);
        btnDecrease.setOnClickListener(this);
        tvLocation.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        actvCategory.setOnClickListener(this);
        actvCondition.setOnClickListener(this);
        ivAddPhoto.setOnClickListener(this);
        edtDescription.setOnClickListener(this);
        tvFeaturedProduct.setOnClickListener(this);

        cbDiscountPrice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking the box shows an empty discount field, while unchecking only hides it.
                // Any leftover text is ignored, because checkSubmit and getDataSubmit read the
                // field only while the box is checked.
                if(isChecked){
                    edtPriceDiscount.setText("");
                    edtPriceDiscount.setVisibility(View.VISIBLE);
                }else{
                    edtPriceDiscount.setVisibility(View.INVISIBLE);
                }

            }
        });
    }

    /**
     * Rebuilds the whole form from jsonProduct and the cached config. It runs again after the
     * subscription screen returns, so it first cuts the photo row back to the add-photo button and
     * empties the condition list to avoid duplicates.
     */
    private void loadData() {
        try{
            llPhoto.removeAllViews();
            llPhoto.addView(ivAddPhoto);
            lstProductConditions.clear();

            // Asks for camera and storage access together when camera access is missing, since the
            // camera option writes its photo to external storage.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        0);
            }

            jsonCategories = SharedPref.getKey(this, "CATEGORIES");
            JSONObject object = new JSONObject(jsonCategories);
            // A missing "count" gives an empty string, whose parse throws into the outer catch and
            // skips every later step of this method.
            int count = Integer.valueOf(object.optString("count"));
            if (count > 0)
            {
                final ArrayList<String> lstCategories = new ArrayList<String>();
                category_array = object.optJSONArray("items");
                for(int i = 0; i < category_array.length(); i++)
                {
                    lstCategories.add(category_array.optJSONObject(i).optString("name"));

                }
                ArrayAdapter<String> adtCategory = new ArrayAdapter<String>(this, R.layout.item_drop_down_list, R.id.tvItem,lstCategories);
                actvCategory.setAdapter(adtCategory);
                // A threshold of 0 lets the list open on a tap with no typed text.
                actvCategory.setThreshold(0);
                actvCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String name = lstCategories.get(position);
                        // Choosing a category replaces the attribute rows with that category's
                        // attributes.
                        loadAttributes(name);
                    }
                });
            }

            // If the product has no "category" object, this call throws; the outer catch then
            // skips the remaining fields, the image load and the condition setup.
            actvCategory.setText(jsonProduct.optJSONObject("category").optString("name"));
            edtName.setText(jsonProduct.optString("name"));
            edtPrice.setText(jsonProduct.optString("price"));
            tvLocation.setText(jsonProduct.optString("address"));
            edtPhone.setText(jsonProduct.optString("phoneNumber"));
            edtDescription.setText(jsonProduct.optString("description"));
            tvQuantity.setText(jsonProduct.optString("stockQuantity"));
            // This id fills the "productId" placeholder in the URL of each request this screen
            // makes.
            productId = jsonProduct.optString("_id");
            // Builds empty attribute rows for the product's current category; this method does not
            // copy in the product's existing attribute values.
            loadAttributes(actvCategory.getText().toString());

            if (jsonProduct.optBoolean("discount")){
                cbDiscountPrice.setChecked(true);
                edtPriceDiscount.setText(jsonProduct.optString("discountPrice"));
            }else{
                cbDiscountPrice.setChecked(false);
            }

            // Featured products show the days left until "featuredTo"; for other products the view
            // keeps the text set by the layout.
            if (Boolean.valueOf(jsonProduct.optBoolean("isFeatured",false))){
                try {
                    String expiryDay = jsonProduct.optString("featuredTo");
                    Date expiry = Helper.convertStringToDate(expiryDay,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    Date now = new Date();
                    // The millisecond gap divided by one day, truncated toward zero. For example,
                    // 36 hours left gives 1, and 12 hours past expiry gives 0, so the upgrade text
                    // appears only once the product is a full day or more past expiry.
                    long days =  (expiry.getTime() -  now.getTime()) / (1000 * 60 * 60 * 24);
                    tvFeaturedProduct.setText("Featured Product expires in "+days+" day(s)");
                    if (days < 0){
                        tvFeaturedProduct.setText("Upgrade to featured product");
                    }
                }catch (Exception ex){
                    tvFeaturedProduct.setText("Upgrade to featured product");
                    Log.e("tvFeaturedProduct", ex.toString());
                }
            }
            // Fetches the current images in the background; their rows are appended to llPhoto
            // after the add-photo button.
            new AsyncTaskImagesOfProduct().execute();

            // Uses the cached config when present; otherwise it is fetched, and that task stores
            // it and fills the condition list.
            String system = SharedPref.getKey(this, "JSON_SYSTEM");
            if (system.length() > 0){
                try {
                    jsonSystem = new JSONObject(system);
                    loadDataConditions();
                }catch (Exception ignored) {}

            }else{
                new AsyncTaskSystemsConfigs().execute();
            }

        }catch (Exception ex){
            Log.e("Load DATA", ex.toString());

        }
    }

    /**
     * Replaces the attribute rows with one autocomplete field per attribute of the named category,
     * each offering that attribute's options. The first category with a matching name is used, and
     * an unknown name leaves the area empty.
     */
    private void loadAttributes(String categoryName) {
        try {
            llAttribute.removeAllViews();
            for (int i = 0; i < category_array.length(); i++) {
                if (category_array.optJSONObject(i).optString("name").equals(categoryName)) {
                    JSONArray arrAtt = category_array.optJSONObject(i).optJSONArray("attributes");
                    for (int j = 0; j < arrAtt.length(); j++) {
                        final ArrayList<String> lstAtt = new ArrayList<>();
                        final View viewAttribute = View.inflate(this, R.layout.item_attribute, null);
                        final AutoCompleteTextView actvATT = (AutoCompleteTextView) viewAttribute.findViewById(R.id.actvData);
                        actvATT.setHint(arrAtt.optJSONObject(j).optString("name"));
                        // The tag holds the attribute key that getDataSubmit uses as the JSON
                        // field name; the hint shows the readable name.
                        actvATT.setTag(arrAtt.optJSONObject(j).optString("key"));
                        JSONArray arrOptions = arrAtt.optJSONObject(j).optJSONArray("options");
                        for (int k = 0; k < arrOptions.length(); k++) {
                            lstAtt.add(arrOptions.getString(k));
                        }
                        ArrayAdapter<String> adtATT = new ArrayAdapter<>(this, R.layout.item_drop_down_list, R.id.tvItem, lstAtt);
                        actvATT.setAdapter(adtATT);
                        actvATT.setThreshold(0);
                        // Picking an option only sets the field text, which getDataSubmit reads
                        // back on save.
                        actvATT.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            }
                        });

                        // A tap opens the full option list, since the threshold is 0.
                        actvATT.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                actvATT.showDropDown();
                            }
                        });
                        llAttribute.addView(viewAttribute);
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            Log.e("Category", ex.toString());
        }
    }

    /**
     * Appends the configured conditions to the list, binds it to the condition field and shows the
     * product's saved condition. jsonSystem must be set first, and a config without
     * "productConditions" throws here into the caller's catch.
     */
    private void loadDataConditions() {
        JSONArray jsonArray = jsonSystem.optJSONArray("productConditions");
        for (int i = 0; i < jsonArray.length(); i++){
            lstProductConditions.add(jsonArray.optString(i));
        }
        ArrayAdapter<String> adtProductConditions = new ArrayAdapter<>(this,R.layout.item_drop_down_list,R.id.tvItem,lstProductConditions);
        actvCondition.setAdapter(adtProductConditions);
        actvCondition.setThreshold(0);
        // Shows the saved condition even if it is not in the configured list.
        actvCondition.setText(jsonProduct.optString("productCondition"));
    }

    @Override
    public void onBackPressed() {
        // Closes without setting a result; the back button sets RESULT_CANCELED before calling
        // this.
        finish();
    }

    @Override
    public void onClick(View v) {
        // Back works offline. Every other control, including the quantity buttons and the
        // description editor, needs a network connection; without one it only shows a toast.
        if (v == btnBack)
        {
            setResult(RESULT_CANCELED);
            onBackPressed();
        }
        else if (Helper.isConnectingToInternet(this))
        {
            if (v == btnIncrease){
                // Keeps the quantity between 0 and 999: plus at 999 stays 999 and minus at 0 stays
                // 0. The view must hold an integer, as set by loadData or these buttons.
                int number = Integer.valueOf(tvQuantity.getText().toString());
                if (number < 999)
                {
                    number++;
                }
                tvQuantity.setText(""+number);
            }
            else if (v == btnDecrease)
            {
                int number = Integer.valueOf(tvQuantity.getText().toString());
                if (number > 0)
                {
                    number--;
                }
                tvQuantity.setText(""+number);
            }else if (v == tvFeaturedProduct){
                // Opens the subscription screen for this product. Any result comes back under
                // REQUEST_CODE_SUBSCRIPTION and reloads the form, so the featured status shown is
                // refreshed.
                Intent intent = new Intent();
                intent.putExtra("PackageType", "featuredProduct");
                intent.putExtra("ProductID",productId);
                intent.setClass(this, Subscription.class);
                startActivityForResult(intent,REQUEST_CODE_SUBSCRIPTION);
            }
            else if (v == actvCategory)
            {
                // Reloads the categories from the cache before opening the list, which also
                // refreshes category_array. The item listener set in loadData stays attached,
                // because it belongs to the view and not to the adapter.
                getDataCategory();
                actvCategory.showDropDown();
            }
            else if (v == actvCondition)
            {
                // Binds a fresh adapter over the current list, so conditions that arrived after
                // the first binding appear.
                ArrayAdapter<String> adtProductConditions = new ArrayAdapter<>(this,R.layout.item_drop_down_list,R.id.tvItem,lstProductConditions);
                actvCondition.setAdapter(adtProductConditions);
                actvCondition.setThreshold(0);
                actvCondition.showDropDown();
            }
            else if(v == tvLocation)
            {
                try {
                    // Failures in the place picker are only logged.
                    PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                    startActivityForResult(builder.build(this), REQUEST_CODE_PLACE_PICKER);
                }catch (Exception ex){
                    Log.e("PLACE PICKER ERROR", ex.toString());
                }
            }
            else if (v == btnSave)
            {
                // Save runs only when every form check passes; the update task then starts the
                // image chain.
                if (checkSubmit()){
                    new AsyncTaskUpdateProduct().execute();
                }
            }
            else if (v == ivAddPhoto)
            {
                // Offers the camera or the gallery; both return through onActivityResult, which
                // appends a removable photo row.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("");
                builder.setMessage("Add photo");
                builder.setPositiveButton("Camera", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The camera writes to one fixed external file, so each capture
                            // replaces the one before, and onActivityResult reads it back from the
                            // same path.
                            File file = new File(Environment.getExternalStorageDirectory() + "/shop_product.jpg");
                            Uri uriOutput = Uri.fromFile(file);
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT,uriOutput);
                            startActivityForResult(intent,REQUEST_CODE_CAMERA_CAPTURE_IMAGE);
                        }catch (Exception ex) {
                            Log.e("TAKE PICTURE ERROR", ex.toString());
                        }
                        dialog.dismiss();

                    }
                });
                builder.setNegativeButton("Gallery", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                        photoPickerIntent.setType("image/*");
                        startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
                        dialog.dismiss();

                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else if (v == edtDescription)
            {
                DescriptionDialog(this,edtDescription);
            }
        }
        else
        {
            Helper.showToast(this, R.string.check_network);
        }

    }

    /**
     * Handles the four request codes. Each photo source appends an item_add_photo row to llPhoto,
     * whose remove button drops just that row.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_PLACE_PICKER)
        {
            if (resultCode == RESULT_OK) {

                // A picked place replaces the shown address and makes getDataSubmit send its
                // coordinates instead of the stored ones.
                place = PlacePicker.getPlace(data, this);
                Log.i("PLACE_PICKER", "Place: " + place.getAddress());
                tvLocation.setText(place.getAddress());
            }
        }
        else if (requestCode ==  REQUEST_CODE_GALLERY) {
            if (resultCode == RESULT_OK) {
                try {

                    Uri imageUri = data.getData();
                    InputStream imageStream = getContentResolver().openInputStream(imageUri);
                    // Gallery images are decoded at full size, while camera shots go through
                    // getScaledBitmap.
                    final Bitmap bmPhoto = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();
                    final View view = View.inflate(this,R.layout.item_add_photo, null);
                    final ImageView ivAdd = (ImageView) view.findViewById(R.id.ivAdd);
                    Button btnRemove = (Button) view.findViewById(R.id.btnRemove);
                    ivAdd.setImageBitmap(bmPhoto);
                    llPhoto.addView(view);
                    btnRemove.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            llPhoto.removeView(view);
                        }
                    });

                } catch (Exception ex) {
                    Log.e("REQUEST_CODE_GALLERY", ex.toString());
                }
            }
        }
        else if (requestCode == REQUEST_CODE_CAMERA_CAPTURE_IMAGE) {
            if (resultCode == RESULT_OK) {
                try {
                    // Reads the capture back from the path given to the camera, downsampled by
                    // getScaledBitmap.
                    Bitmap imageBitmap = getScaledBitmap(Environment.getExternalStorageDirectory() + "/shop_product.jpg");
                    if (imageBitmap != null) {
                        final View view = View.inflate(this, R.layout.item_add_photo, null);
                        final ImageView ivAdd = (ImageView) view.findViewById(R.id.ivAdd);
                        Button btnRemove = (Button) view.findViewById(R.id.btnRemove);
                        ivAdd.setImageBitmap(imageBitmap);
                        llPhoto.addView(view);
                        btnRemove.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                llPhoto.removeView(view);
                            }
                        });
                    }
                } catch (Exception ex) {
                    Log.e("REQUEST_CODE_CAMERA", ex.toString());
                }
            }
        }
        else if (requestCode == REQUEST_CODE_SUBSCRIPTION){
            // Reloads the form whatever the result code, so the featured status and the images
            // reflect any change made on the subscription screen.
            loadData();
        }
    }

    /**
     * Decodes in two passes. The first reads only the dimensions, from which calculateInSampleSize
     * picks a divisor, and the second decodes the pixels at that reduced size. On an exception it
     * runs garbage collection and calls itself again with the same path.
     */
    private Bitmap getScaledBitmap(String picturePath)   {
        Bitmap bitmap;
        try {
            BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
            sizeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(picturePath, sizeOptions);
            int inSampleSize = calculateInSampleSize(sizeOptions);
            sizeOptions.inJustDecodeBounds = false;
            sizeOptions.inSampleSize = inSampleSize;
            bitmap = BitmapFactory.decodeFile(picturePath, sizeOptions);
        }catch (Exception e) {
            Log.e("GET PICTURE ERROR", e.toString());
            System.gc();
            bitmap = getScaledBitmap(picturePath);
        }
        return bitmap;
    }

    /**
     * Picks a sample divisor that shrinks the image toward 960 pixels per side, taking the smaller
     * of the two rounded ratios so both sides stay near or above 960. Example: 4000x3000 gives a
     * width ratio of round(4.17)=4 and a height ratio of round(3.125)=3, so 3 is returned. An
     * image within 960 by 960 gets 1. The decoder rounds the divisor down to a power of two.
     */
    private int calculateInSampleSize( BitmapFactory.Options options  ) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        int reqWidth = 960;
        int reqHeight = 960;
        if ( height > reqHeight || width > reqWidth ) {
            final int heightRatio = Math.round( (float) height / (float) reqHeight );
            final int widthRatio = Math.round( (float) width / (float) reqWidth );
            if ( heightRatio < widthRatio ) {
                inSampleSize = heightRatio;
            }
            else {
                inSampleSize = widthRatio;
            }
        }
        return inSampleSize;
    }

    /**
     * Rebuilds the category adapter and category_array from the cache; on any error the previous
     * adapter and array stay in place.
     */
    private void getDataCategory()
    {
        try
        {
            jsonCategories = SharedPref.getKey(this, "CATEGORIES");
            JSONObject object = new JSONObject(jsonCategories);
            int count = Integer.valueOf(object.optString("count"));
            if (count > 0)
            {
                ArrayList<String> lstCategories = new ArrayList<String>();
                category_array = object.optJSONArray("items");
                for(int i = 0; i < category_array.length(); i++)
                {
                    lstCategories.add(category_array.optJSONObject(i).optString("name"));
                }
                ArrayAdapter<String> adtCategory = new ArrayAdapter<String>(this, R.layout.item_drop_down_list, R.id.tvItem,lstCategories);
                actvCategory.setAdapter(adtCategory);
                actvCategory.setThreshold(0);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Checks the form from top to bottom and stops at the first failure, shown as a field error or
     * a toast; later fields are not checked until the earlier ones pass. It returns true only when
     * every check passes.
     */
    private boolean checkSubmit()
    {
        boolean isSuccess = false;
        String sName = edtName.getText().toString().trim();
        String sPhone = edtPhone.getText().toString().trim();
        String sPrice = edtPrice.getText().toString().trim();
        String sDesc = edtDescription.getText().toString().trim();
        // A price that fails to parse stays 0, so it fails the 0.5 minimum below.
        double dPrice = 0;
        try {
            dPrice = Double.valueOf(sPrice);
        }catch (Exception ignored) {}

        if (sName.length() <= 0)
        {
            edtName.setError("Required Field");
        }
        else
        {
            edtName.setError(null);
            if (actvCondition.getText().toString().equals(""))
            {
                Helper.showToastMsg(this,"Product condition is required!");
            }
            else if (actvCategory.getText().toString().equals(""))
            {
                Helper.showToastMsg(this,"Category is required!");
            }
            else if (sPrice.length() <= 0){
                edtPrice.setError("Required Field");
            }
            else{

               edtPrice.setError(null);
               if (dPrice < 0.5 ){
                   edtPrice.setError("Product price must be larger than or equal to 0.5");
               }
               else{

                   edtPrice.setError(null);
                   // The discount checks return early on failure, so the location, phone,
                   // description and photo checks do not run.
                   if (cbDiscountPrice.isChecked()){
                       String sPriceDiscount = edtPriceDiscount.getText().toString();
                       if (sPriceDiscount.length() <= 0)
                       {
                           edtPriceDiscount.setError("Required Field");
                           return isSuccess;
                       }
                       else{
                           edtPriceDiscount.setError(null);
                           double dPriceDiscount = 0;
                           try {dPriceDiscount = Double.valueOf(sPriceDiscount);}catch (Exception ignored){}

                           if (dPriceDiscount < 0.5){
                               edtPriceDiscount.setError("Product discount price must be larger than or equal to 0.5");
                               return isSuccess;
                           }
                           else{
                               edtPriceDiscount.setError(null);
                               // The discount must be strictly below the price: a price of 10 with
                               // a discount of 10 is refused, and 9.99 passes.
                               if (dPrice <= dPriceDiscount) {
                                   edtPriceDiscount.setError("Product discount price must be smaller than price");
                                   return isSuccess;
                               }else{
                                   edtPriceDiscount.setError(null);
                               }

                           }
                       }
                   }

                   // The location text comes from the stored address or from the place picker.
                   if(tvLocation.getText().toString().equals("")){
                       Helper.showToastMsg(this,"Location is required!");
                   }
                   else if (sPhone.length() <= 0){
                       edtPhone.setError("Required Field");
                   }else{
                       edtPhone.setError(null);
                       if (!Helper.isValidMobile(sPhone)){
                           edtPhone.setError("Phone Number is not valid");
                       }
                       else{
                           edtPhone.setError(null);
                           if (sDesc.length() <= 0)
                           {
                               edtDescription.setError("Required Field");
                           }
                           else
                           {
                               edtDescription.setError(null);
                               // Child 0 is the add-photo button, so at least one photo row must
                               // be present.
                               if(llPhoto.getChildCount() < 2)
                               {
                                   Helper.showToastMsg(this,"Photos is required!");
                               }
                               else
                               {
                                   isSuccess = true;
                               }
                           }
                       }
                   }
               }

            }
        }
        return isSuccess;
    }

    /**
     * Ends a successful save: it resets the fields, confirms with a toast and returns RESULT_OK to
     * the caller before closing.
     */
    private void clearFormData()
    {
        edtName.setText("");
        edtPrice.setText("");
        edtDescription.setText("");
        edtPhone.setText("");
        edtPriceDiscount.setText("");
        cbDiscountPrice.setChecked(true);
        actvCategory.setText("");
        actvCondition.setText("");
        tvLocation.setText("");
        llAttribute.removeAllViews();
        llPhoto.removeAllViews();
        llPhoto.addView(ivAddPhoto);
        tvQuantity.setText("1");
        Helper.showToastMsg(this,"Product has been updated.");
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Builds the PUT body from the form: the category id matched by name, non-empty attribute
     * values by key, fixed blank city and region fields, the location and the discount fields. An
     * exception midway is logged, and whatever was put so far is still returned.
     */
    private String getDataSubmit()
    {
        JSONObject objectData = new JSONObject();
        try
        {
            String cateID = "";
            int i;
            // A category name with no match leaves the id empty.
            for (i = 0; i < category_array.length(); i++)
            {
                if (category_array.optJSONObject(i).optString("name").equals(actvCategory.getText().toString()))
                {
                    cateID = category_array.optJSONObject(i).optString("id");
                    break;
                }
            }

            JSONObject objectATT = new JSONObject();
            final int childcount = llAttribute.getChildCount();
            for (i = 0; i < childcount; i++)
            {
                // Relies on the item_attribute layout nesting: a RelativeLayout holding a
                // RelativeLayout whose first child is the autocomplete field.
                final AutoCompleteTextView actvAtt = (AutoCompleteTextView) ((RelativeLayout)((RelativeLayout)llAttribute.getChildAt(i)).getChildAt(0)).getChildAt(0);
                // Blank attributes are left out of the body.
                if (!actvAtt.getText().toString().equals(""))
                {
                    String key = actvAtt.getTag().toString();
                    objectATT.put(key, actvAtt.getText().toString());
                }
            }
            objectData.put("attributes",objectATT);
            objectData.put("name", edtName.getText().toString());
            objectData.put("categoryId", cateID);
            objectData.put("description", edtDescription.getText().toString());
            objectData.put("price", edtPrice.getText().toString());
            objectData.put("phoneNumber", edtPhone.getText().toString());
            objectData.put("city", "");
            objectData.put("cityCode", "");
            objectData.put("state", "");
            objectData.put("stateCode", "");
            objectData.put("country", "");
            objectData.put("countryCode", "");
            objectData.put("zipCode", "");
            objectData.put("isActive", true);
            objectData.put("stockQuantity", tvQuantity.getText().toString());
            objectData.put("productCondition", actvCondition.getText().toString());

            // With no picked place, the original location array is sent unchanged, along with
            // whatever address text is shown.
            if (place == null) {
                JSONArray arrLocation = jsonProduct.optJSONArray("location");
                objectData.put("address", tvLocation.getText().toString());
                objectData.put("location", arrLocation);

            }else {
                JSONArray arrLocation = new JSONArray();
                // Longitude comes before latitude in this array.
                arrLocation.put(place.getLatLng().longitude);
                arrLocation.put(place.getLatLng().latitude);
                objectData.put("address", place.getAddress());
                objectData.put("location", arrLocation);
            }

            // Discount goes as the string "true" or "false"; with no discount, the discount price
            // is sent as "1".
            if (cbDiscountPrice.isChecked()){
                objectData.put("discount", "true");
                objectData.put("discountPrice", edtPriceDiscount.getText().toString());
            }else{
                objectData.put("discount", "false");
                objectData.put("discountPrice", "1");
            }

            Log.i("Json AddProduct", objectData.toString());
        }
        catch (Exception e)
        {
            Log.e("getDataSubmit", e.toString());
        }
        return objectData.toString();
    }

    /**
     * Sends the product update with PUT. A response with a non-empty "name" counts as success and
     * starts the image chain; otherwise the server's "msg" is shown.
     */
    public class AsyncTaskUpdateProduct extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute()
        {
            progressBar = new CustomProgressBar(UpdateProduct.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled()
        {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params)
        {
            // Any exception becomes a null result, which onPostExecute treats as a failed
            // connection.
            JSONObject object = null;
            try {
                String url = Constant.updateProduct;
                // Each "productId" in the URL template is replaced by this product's id; the saved
                // "TOKEN" preference goes with the request.
                url = url.replace("productId",productId);

                object = Webservice.Put(url, getDataSubmit(), SharedPref.getKey(UpdateProduct.this, "TOKEN"));
            } catch (Exception ignored) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (object != null) {
                    Log.i("UpdateProduct",object.toString());
                    if(object.optString("name").length()>0) {
                        uploadImage();
                    }
                    else {
                        Helper.showToastMsg(UpdateProduct.this,object.optString("msg"));
                    }
                }
                else{
                    // A null result writes only a log, so the user sees no message and the screen
                    // stays open.
                    Log.e("UpdateProduct-ERROR", "Connection Time Out");
                }
            }
            catch (Exception e)
            {
                Log.e("UpdateProduct-ERROR", e.toString());
            }
        }
    }

    /**
     * Starts the save chain over the photo row. Each shown photo, including those loaded from the
     * server, is uploaded as a new image, and then the images recorded at load time are deleted.
     * Example: with two existing images, one removed and one added, there are three children.
     * Children 1 and 2 are uploaded, jsonImages grows from 2 to 4 entries, and entries 0 and 1 are
     * deleted.
     */
    private void uploadImage() {

        // This is fixed before the uploads append to jsonImages, so only the records present at
        // this point are deleted.
        maxImageDelete = jsonImages.length();
        indexImageDelete = 0;
        maxImageNew = llPhoto.getChildCount();
        indexImageNew = 1;
        if(indexImageNew < maxImageNew) {
            try {
                // Child 1 of each item_add_photo row is read as its ImageView. A drawable that is
                // not a BitmapDrawable lands in the catch, and the chain stops with a toast.
                ImageView ivData = (ImageView) ((RelativeLayout) llPhoto.getChildAt(indexImageNew)).getChildAt(1);
                bmImage = ((BitmapDrawable) ivData.getDrawable()).getBitmap();
                new AsyncTaskUploadImage().execute();
            } catch (Exception e) {
                Helper.showToastMsg(UpdateProduct.this, "A photo could not be read. Please try again.");
            }
        }
        else {
            // With no photo rows, nothing is uploaded or deleted and the save ends at once.
            clearFormData();
        }
    }

    /**
     * Uploads bmImage for this product. Its onPostExecute then starts the next upload, the first
     * delete, or clearFormData.
     */
    public class AsyncTaskUploadImage extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute()
        {
            progressBar = new CustomProgressBar(UpdateProduct.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled()
        {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params)
        {
            JSONObject object = null;
            try {
                File filesDir = getApplicationContext().getFilesDir();
                // Each upload rewrites the same internal file, which works because the uploads run
                // one after another.
                File imageFile = new File(filesDir, "imageProduct");
                OutputStream os;
                try {
                    os = new FileOutputStream(imageFile);
                    // Compresses the bitmap as a JPEG at quality 70.
                    bmImage.compress(Bitmap.CompressFormat.JPEG, 70, os);
                    os.flush();
                    os.close();
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "Error writing bitmap", e);
                    return null;
                }

                String sURL = Constant.uploadNewImages.replace("productId",productId);
                object = Webservice.UploadImage(sURL, imageFile, SharedPref.getKey(UpdateProduct.this, "TOKEN"));
            } catch (Exception ignored) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                // A reply without a "url" counts as failure: a toast is shown and the chain stops.
                // Earlier uploads stay on the server, and no original image is deleted.
                if (object == null || object.optString("url").length() == 0) {
                    Log.e("UploadImage-ERROR", "Connection Time Out");
                    Helper.showToast(UpdateProduct.this, R.string.connection_failed);
                    return;
                }
                Log.i("UploadImage",object.toString());
                // The upload record goes after the original entries, so delete indexes below
                // maxImageDelete still point at the original images.
                jsonImages.put(object);
                indexImageNew++;
                // After the last photo row, the original images are deleted one by one; if there
                // were none, the save finishes at once.
                if (indexImageNew >= maxImageNew) {
                    if (indexImageDelete < maxImageDelete) {
                        imageId = jsonImages.optJSONObject(indexImageDelete).optString("id");
                        new AsyncTaskDeleteImage().execute();
                    }
                    else {
                        clearFormData();
                    }
                    return;
                }
            }
            catch (Exception e) {
                Log.e("UploadImage-ERROR", e.toString());
                return;
            }
            try {
                // Otherwise the next row's bitmap is loaded and another upload starts.
                ImageView ivData = (ImageView) ((RelativeLayout) llPhoto.getChildAt(indexImageNew)).getChildAt(1);
                bmImage = ((BitmapDrawable) ivData.getDrawable()).getBitmap();
                new AsyncTaskUploadImage().execute();
            } catch (Exception ignored) {
                Helper.showToastMsg(UpdateProduct.this, "A photo could not be read. Please try again.");
            }
        }
    }

    /**
     * Edits the description in a full-screen dialog, working on a copy of the text. OK copies the
     * text back into edtInput, while Back or cancelling keeps the old text. Both buttons close the
     * dialog through cancel, so the empty cancel listener runs each time.
     */
    private void DescriptionDialog(Context context, final EditText edtInput){
        final Dialog dialog = new Dialog(context,R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_description);
        dialog.setCancelable(true);

        final Button btnBack = (Button) dialog.findViewById(R.id.btnBack);
        final Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText("Description");

        final EditText edtDescription = (EditText) dialog.findViewById(R.id.edtDescription);
        edtDescription.setText(edtInput.getText().toString());

        OnClickListener event = new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (v == btnBack) {}
                else if (v == btnOK) {
                    edtInput.setText(edtDescription.getText().toString());
                }
                dialog.cancel();
            }
        };
        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        };

        btnBack.setOnClickListener(event);
        btnOK.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);

        dialog.show();
    }


    /**
     * Fetches the product's stored images and keeps them in jsonImages for deletion on save. It
     * adds one removable photo row per image, and each row's bitmap comes from its own Glide load.
     */
    public class AsyncTaskImagesOfProduct extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute()
        {
            progressBar = new CustomProgressBar(UpdateProduct.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled()
        {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params)
        {
            JSONObject object = null;
            try {
                String url = Constant.getImagesOfProduct;
                url = url.replace("productId",productId);
                object = Webservice.Get(url, SharedPref.getKey(UpdateProduct.this, "TOKEN"));
            } catch (Exception e) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (object != null) {
                    Log.i("ImagesOfProduct",object.toString());
                    // A missing "count" throws here and is logged, so no rows are added and
                    // jsonImages keeps its previous value.
                    int count = Integer.valueOf(object.optString("count"));

                    if(count > 0)
                    {
                        jsonImages = object.optJSONArray("items");
                        if(jsonImages.length()> 0)
                        {
                            for (int i = 0; i < jsonImages.length(); i++)
                            {
                                final View view = View.inflate(UpdateProduct.this,R.layout.item_add_photo, null);
                                final ImageView ivAdd = (ImageView) view.findViewById(R.id.ivAdd);
                                Button btnRemove = (Button) view.findViewById(R.id.btnRemove);
                                final String urlImage = jsonImages.optJSONObject(i).optString("url");

                                // one holder per image so parallel loads don't overwrite each other
                                final Bitmap[] theBitmap = {null};
                                new AsyncTask<Void, Void, Void>(){
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        try {
                                            // Glide's get() blocks, so it runs inside this inner
                                            // background task rather than on the UI thread.
                                            theBitmap[0] = Glide.with(UpdateProduct.this).
                                                    load(urlImage).
                                                    asBitmap().
                                                    into(-1,-1).
                                                    get();
                                        }catch(Exception e) {
                                            Log.e("get-bitmap", e.getMessage());
                                        }
                                        return null;
                                    }
                                    // Runs on the UI thread, so it can set the view; a failed load
                                    // leaves the row without this bitmap.
                                    @Override protected void onPostExecute(Void dummy) {
                                        if (null != theBitmap[0]) {
                                            ivAdd.setImageBitmap(theBitmap[0]);
                                        }
                                    }
                                }.execute();

                                // Rows are added right away, before their bitmaps arrive.
                                llPhoto.addView(view);

                                btnRemove.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // A removed row is not uploaded again, but its original
                                        // record is still deleted with the rest when saving.
                                        llPhoto.removeView(view);
                                    }
                                });
                            }
                        }
                    }
                }
                else{
                    Log.e("ImagesOfProduct-ERROR", "Connection Time Out");
                }
            }
            catch (Exception e) {
                Log.e("ImagesOfProduct-ERROR", e.toString());
            }
        }
    }

    /**
     * Deletes image imageId from this product. Each success moves on to the next original image
     * or, after the last one, calls clearFormData.
     */
    public class AsyncTaskDeleteImage extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute()
        {
            progressBar = new CustomProgressBar(UpdateProduct.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled()
        {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params)
        {
            JSONObject object = null;
            try {
                String sURL = Constant.deleteImage.replace("productId",productId).replace("imageId",imageId);
                object = Webservice.Delete(sURL, SharedPref.getKey(UpdateProduct.this, "TOKEN"));
            } catch (Exception ignored) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (object != null) {
                    Log.i("DeleteImage",object.toString());
                    // The index moves on only after a non-null reply.
                    indexImageDelete++;
                    if (indexImageDelete < maxImageDelete) {
                        imageId = jsonImages.optJSONObject(indexImageDelete).optString("id");
                        new AsyncTaskDeleteImage().execute();
                    }
                    else {
                        clearFormData();
                    }
                }
                else{
                    Log.e("DeleteImage-ERROR", "Connection Time Out");
                    // A failed delete stops the chain with a toast; the screen stays open and the
                    // remaining originals are not deleted.
                    Helper.showToast(UpdateProduct.this, R.string.connection_failed);
                }
            }
            catch (Exception e) {
                Log.e("DeleteImage-ERROR", e.toString());
            }
        }
    }

    /**
     * Fetches the system config when none is cached, stores it under "JSON_SYSTEM" for later loads
     * and fills the condition list.
     */
    public class AsyncTaskSystemsConfigs extends AsyncTask<String, Void, JSONObject>
    {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute()
        {
            progressBar = new CustomProgressBar(UpdateProduct.this);
            progressBar.setCancelable(true);
            progressBar.show();

        }

        @Override
        protected void onCancelled()
        {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params)
        {
            JSONObject object = null;
            try {
                object = Webservice.Get(Constant.systemsConfigs, SharedPref.getKey(UpdateProduct.this, "TOKEN"));
            } catch (Exception ignored) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (object != null) {
                    Log.i("SystemsConfigs",object.toString());

                    jsonSystem = object;
                    // Once stored, later loadData calls read this copy and skip the request.
                    SharedPref.putKey(UpdateProduct.this, "JSON_SYSTEM", object.toString());
                    loadDataConditions();
                }
                else{
                    Log.e("SystemsConfigs-ERROR", "Connection Time Out");
                }
            }
            catch (Exception e)
            {
                Log.e("SystemsConfigs-ERROR", e.toString());
            }
        }
    }
}
