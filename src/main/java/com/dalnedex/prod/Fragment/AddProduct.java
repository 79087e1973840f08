/*
 * A fragment that lets a logged-in user with an active subscription fill in a product form and
 * publish it. On view creation it reads cached system-config and profile JSON from SharedPref,
 * fetching them over the network when absent, and loadData then shows either the form or an alert
 * and fills the category and condition dropdowns. Save runs checkSubmit, then AsyncTaskAddProduct
 * posts the JSON built by getDataSubmit. A successful response stores the new id in productId, and
 * uploadImage starts a chain of AsyncTaskUploadImage tasks, one per photo row in llPhoto, each
 * launching the next through the shared fields indexImage, maxImage and bmImage until
 * clearFormData resets the form.
 */
package com.dalnedex.prod.Fragment;

import android.app.Activity;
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
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.dalnedex.prod.Activity.Subscription;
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

/**
 * Every clickable widget bound in getComponent routes to onClick, which tells them apart by
 * comparing view identity.
 */
public class AddProduct extends Fragment implements View.OnClickListener {
    private Button btnBack, btnSubscription, btnIncrease, btnDecrease, btnSave;
    private AutoCompleteTextView actvCategory, actvCondition;
    private EditText edtName, edtPrice, edtPhone, edtDescription, edtPriceDiscount;
    private ImageView ivAddPhoto;
    private TextView tvQuantity, tvLocation, tvAlert;
    private CheckBox cbDiscountPrice;
    private LinearLayout llPhoto, llAttribute;
    private ScrollView svData;
    private RelativeLayout rlAlert;

    /**
     * Request codes let onActivityResult tell the place picker, gallery, camera and subscription
     * results apart, so the four values must stay distinct.
     */
    private int REQUEST_CODE_PLACE_PICKER = 0;
    private int REQUEST_CODE_GALLERY = 1;
    private int REQUEST_CODE_CAMERA_CAPTURE_IMAGE = 2;
    private int REQUEST_CODE_SUBSCRIPTION = 3;
    /**
     * Condition names filled by loadDataConditions; loadData triggers a fill only while this list
     * is empty.
     */
    private ArrayList<String> lstProductConditions = new ArrayList<>();
    private String jsonCategories = "";
    /**
     * The category "items" array parsed from the cached CATEGORIES JSON; getDataSubmit looks up
     * the selected category's id here, so it stays null until loadData or getDataCategory has run.
     */
    private JSONArray category_array = null;
    /**
     * Set only when the place picker returns RESULT_OK; while null, getDataSubmit sends zero
     * coordinates and the tvLocation text instead.
     */
    private Place place = null;
    /**
     * Bitmap of the photo currently being uploaded, assigned on the UI thread just before each
     * AsyncTaskUploadImage is executed and read in its doInBackground.
     */
    private Bitmap bmImage = null;
    /**
     * Id of the product returned by the create call; AsyncTaskUploadImage puts it into the upload
     * URL.
     */
    private String productId = "";
    private JSONObject jsonSystem, jsonProfile;
    /**
     * indexImage is the llPhoto child being uploaded, and maxImage is the child count taken when
     * the upload chain starts, so rows added or removed during the chain are not counted.
     */
    private int indexImage = 0, maxImage = 0;

    public AddProduct() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_product, container, false);

        // Keeps the soft keyboard hidden when the screen opens, so no field gets keyboard focus on
        // entry.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Views must be bound before loadData runs below, because it writes to rlAlert, svData and
        // the dropdowns.
        getComponent(view);

        // Camera and external-storage access are requested together, since the camera flow writes
        // its capture to a file on external storage.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }

        // A cached config that fails to parse leaves jsonSystem null, which makes loadData fetch
        // the config from the server instead.
        String system = SharedPref.getKey(getActivity(), "JSON_SYSTEM");
        if (system.length() > 0) {
            try {
                jsonSystem = new JSONObject(system);
            } catch (Exception e) {
            }
        }
        // With a cached profile the form loads at once; otherwise a stored token triggers a
        // profile fetch whose onPostExecute caches the result and calls loadData. With neither,
        // loadData is not called and the views keep their layout defaults.
        String profile = SharedPref.getKey(getActivity(), "JSON_PROFILE");
        if (profile.length() > 0) {
            try {
                jsonProfile = new JSONObject(profile);
                loadData();
            } catch (Exception e) {
            }
        } else {
            String token = SharedPref.getKey(getActivity(), "TOKEN");
            if (token.length() > 0) {
                new AsyncTaskGetProfile().execute();
            }
        }

        return view;
    }

    /**
     * Binds the views and attaches listeners. btnBack lives in the host activity's layout, so it
     * is looked up through getActivity and hidden while this screen shows. btnSubscription starts
     * hidden and only loadData makes it visible.
     */
    private void getComponent(View view) {
        //bind views
        btnBack = getActivity().findViewById(R.id.btnBack);
        btnBack.setVisibility(View.GONE);
        actvCategory = view.findViewById(R.id.actvCategory);
        actvCondition = view.findViewById(R.id.actvCondition);
        edtName = view.findViewById(R.id.edtName);
        edtPrice = view.findViewById(R.id.edtPrice);
        edtPhone = view.findViewById(R.id.edtPhone);
        edtDescription = view.findViewById(R.id.edtDescription);
        btnSubscription = view.findViewById(R.id.btnSubscription);
        btnSubscription.setVisibility(View.GONE);
        ivAddPhoto = view.findViewById(R.id.ivAddPhoto);
        tvQuantity = view.findViewById(R.id.tvQuantity);
        btnIncrease = view.findViewById(R.id.btnIncrease);
        btnDecrease = view.findViewById(R.id.btnDecrease);
        tvLocation = view.findViewById(R.id.tvLocation);
        btnSave = view.findViewById(R.id.btnSave);
        cbDiscountPrice = view.findViewById(R.id.cbDiscountPrice);
        edtPriceDiscount = view.findViewById(R.id.edtPriceDiscount);
        llPhoto = view.findViewById(R.id.llPhoto);
        llAttribute = view.findViewById(R.id.llAttribute);
        svData = view.findViewById(R.id.svData);
        rlAlert = view.findViewById(R.id.rlAlert);
        tvAlert = view.findViewById(R.id.tvAlert);

        btnIncrease.setOnClickListener(this);
        btnDecrease.setOnClickListener(this);
        tvLocation.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        actvCategory.setOnClickListener(this);
        actvCondition.setOnClickListener(this);
        ivAddPhoto.setOnClickListener(this);
        edtDescription.setOnClickListener(this);
        btnSubscription.setOnClickListener(this);
        // Checking the box clears the discount field so an earlier value is not resubmitted;
        // unchecking uses INVISIBLE, which keeps the field's space in the layout.
        cbDiscountPrice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    edtPriceDiscount.setText("");
                    edtPriceDiscount.setVisibility(View.VISIBLE);
                } else {
                    edtPriceDiscount.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    //-------END GET COMPONENT-------

    //-------LOAD DATA-------
    private void loadData() {
        // Chooses between three screens: no stored email shows a login alert; a profile that is
        // subscribing with an expiry not yet passed shows the form; anything else shows the
        // subscription alert and its button. It then fills the category dropdown from cached data
        // and loads product conditions. Any exception is logged and ends the method, so a
        // malformed categories cache also skips the condition loading.
        try {
            cbDiscountPrice.setChecked(false);

            String email = SharedPref.getKey(getActivity(), "EMAIL");
            boolean isSubscribing = jsonProfile.optBoolean("isSubscribing", false);
            // The quoted 'T' and 'Z' in the pattern are matched as literal characters of the
            // stored timestamp.
            Date expiry = Helper.convertStringToDate(jsonProfile.optString("subscribeTo"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            Date now = new Date();
            if (email.equals("")) {
                rlAlert.setVisibility(View.VISIBLE);
                svData.setVisibility(View.GONE);
                tvAlert.setText("Please login to continue!");
            } else if (isSubscribing && expiry.getTime() >= now.getTime()) {
                rlAlert.setVisibility(View.GONE);
                svData.setVisibility(View.VISIBLE);
            } else {
                rlAlert.setVisibility(View.VISIBLE);
                svData.setVisibility(View.GONE);
                tvAlert.setText("You did not subscribe any package or your subscription has been expired.\nPlease click button below to subscribe.");
                btnSubscription.setVisibility(View.VISIBLE);
            }
            //get data categories
            jsonCategories = SharedPref.getKey(getActivity(), "CATEGORIES");
            // A missing or non-numeric "count" makes Integer.valueOf throw, which the outer catch
            // handles, so no categories or conditions are loaded in that case.
            JSONObject object = new JSONObject(jsonCategories);
            final int count = Integer.valueOf(object.optString("count"));
            if (count > 0) {
                final ArrayList<String> lstCategories = new ArrayList<>();
                category_array = object.optJSONArray("items");
                for (int i = 0; i < category_array.length(); i++) {
                    lstCategories.add(category_array.optJSONObject(i).optString("name"));
                }
                ArrayAdapter<String> adtCategory = new ArrayAdapter<>(getActivity(), R.layout.item_drop_down_list, R.id.tvItem, lstCategories);
                actvCategory.setAdapter(adtCategory);
                actvCategory.setThreshold(0);
                // Choosing a category rebuilds the attribute fields: it removes the old rows,
                // finds the first category whose name matches, and adds one dropdown row per entry
                // in its "attributes" array. The early return stops at that first match, so
                // duplicate names only use the first entry.
                actvCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            String name = lstCategories.get(position);
                            llAttribute.removeAllViews();
                            for (int i = 0; i < category_array.length(); i++) {
                                if (category_array.optJSONObject(i).optString("name").equals(name)) {
                                    JSONArray arrAtt = category_array.optJSONObject(i).optJSONArray("attributes");
                                    for (int j = 0; j < arrAtt.length(); j++) {
                                        View viewAttribute = View.inflate(getActivity(), R.layout.item_attribute, null);
                                        final AutoCompleteTextView actvATT = viewAttribute.findViewById(R.id.actvData);
                                        final ArrayList<String> lstAtt = new ArrayList<>();
                                        // The attribute's display name becomes the hint, and its
                                        // key is stored as the view tag; getDataSubmit reads that
                                        // tag as the JSON key for the chosen value.
                                        actvATT.setHint(arrAtt.optJSONObject(j).optString("name"));
                                        actvATT.setTag(arrAtt.optJSONObject(j).optString("key"));
                                        JSONArray arrOptions = arrAtt.optJSONObject(j).optJSONArray("options");
                                        for (int k = 0; k < arrOptions.length(); k++) {
                                            lstAtt.add(arrOptions.getString(k));
                                        }
                                        ArrayAdapter<String> adtATT = new ArrayAdapter<>(getActivity(), R.layout.item_drop_down_list, R.id.tvItem, lstAtt);
                                        actvATT.setAdapter(adtATT);
                                        actvATT.setThreshold(0);
                                        actvATT.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                            }
                                        });
                                        // A threshold of 0 together with showDropDown on tap lists
                                        // every option before the user types anything.
                                        actvATT.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                actvATT.showDropDown();
                                            }
                                        });
                                        llAttribute.addView(viewAttribute);
                                    }
                                    return;
                                }
                            }
                        } catch (Exception ex) {
                            Log.e("Category", ex.toString());
                        }
                    }
                });
            }

            // Conditions come from the cached config when present; otherwise
            // AsyncTaskSystemsConfigs fetches, caches and loads them.
            if (lstProductConditions.size() == 0) {
                if (jsonSystem != null) {
                    loadDataConditions();
                } else {
                    new AsyncTaskSystemsConfigs().execute();
                }
            }
        } catch (Exception ex) {
            Log.e("Load DATA", ex.toString());
        }
    }

    /**
     * Re-reads the cached categories and swaps in a fresh adapter on each category tap. The
     * item-click listener that loadData attached stays in place, because only the adapter is
     * replaced.
     */
    private void getDataCategory() {
        try {
            //get data categories
            jsonCategories = SharedPref.getKey(getActivity(), "CATEGORIES");
            JSONObject object = new JSONObject(jsonCategories);
            int count = Integer.valueOf(object.optString("count"));
            if (count > 0) {
                final ArrayList<String> lstCategories = new ArrayList<>();
                category_array = object.optJSONArray("items");
                for (int i = 0; i < category_array.length(); i++) {
                    lstCategories.add(category_array.optJSONObject(i).optString("name"));
                }
                ArrayAdapter<String> adtCategory = new ArrayAdapter<>(getActivity(), R.layout.item_drop_down_list, R.id.tvItem, lstCategories);
                actvCategory.setAdapter(adtCategory);
                actvCategory.setThreshold(0);
            }
        } catch (Exception ex) {
            Log.e("getDataCategory", ex.toString());
        }
    }

    /**
     * Resets the form after the create and upload chain finishes. llPhoto is emptied and
     * ivAddPhoto put back, so it is again child 0, the layout that uploadImage and checkSubmit
     * depend on.
     */
    private void clearFormData() {
        edtName.setText("");
        edtPrice.setText("");
        edtDescription.setText("");
        edtPhone.setText("");
        cbDiscountPrice.setChecked(false);
        actvCategory.setText("");
        actvCondition.setText("");
        tvLocation.setText("");
        llAttribute.removeAllViews();
        llPhoto.removeAllViews();
        llPhoto.addView(ivAddPhoto);
        tvQuantity.setText("1");
        Helper.showToastMsg(getActivity(), "Product has been created.");
    }

    //-------EVENT ACTION-------
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onClick(View v) {
        // Every tap is gated on connectivity, including the quantity buttons that only change
        // local text.
        if (Helper.isConnectingToInternet(getActivity())) {
            if (v == btnIncrease) {
                // Quantity stays within 0 to 999: tapping + at 999 leaves it at 999, and tapping −
                // at 0 leaves it at 0.
                int number = Integer.valueOf(tvQuantity.getText().toString());
                if (number < 999) {
                    number = number + 1;
                }
                tvQuantity.setText("" + number);
            } else if (v == btnDecrease) {
                int number = Integer.valueOf(tvQuantity.getText().toString());
                if (number > 0) {
                    number = number - 1;
                }
                tvQuantity.setText("" + number);
            } else if (v == actvCategory) {
                getDataCategory();
                actvCategory.showDropDown();
            } else if (v == actvCondition) {
                // The condition adapter is rebuilt from lstProductConditions on each tap, so
                // conditions that finish loading after the screen opened still appear.
                final ArrayAdapter<String> adtProductConditions = new ArrayAdapter<>(getActivity(), R.layout.item_drop_down_list, R.id.tvItem, lstProductConditions);

                actvCondition.setAdapter(adtProductConditions);
                actvCondition.setThreshold(0);
                actvCondition.showDropDown();
            } else if (v == tvLocation) {
                try {
                    PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                    // The chosen place comes back in onActivityResult under
                    // REQUEST_CODE_PLACE_PICKER.
                    startActivityForResult(builder.build(getActivity()), REQUEST_CODE_PLACE_PICKER);
                } catch (Exception ex) {
                    Log.e("PLACE PICKER ERROR", ex.toString());
                }
            } else if (v == btnSave) {
                // Nothing is posted unless every field passes validation.
                if (checkSubmit()) {
                    new AsyncTaskAddProduct().execute();
                }
            } else if (v == ivAddPhoto) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("");
                builder.setMessage("Add photo");

                builder.setPositiveButton("Camera", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The camera writes its full image to this fixed external path, and
                            // onActivityResult reads the same path back, so each capture
                            // overwrites the previous one.
                            File file = new File(Environment.getExternalStorageDirectory() + "/app_product.jpg");
                            Uri uriOutput = Uri.fromFile(file);
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriOutput);
                            startActivityForResult(intent, REQUEST_CODE_CAMERA_CAPTURE_IMAGE);
                        } catch (Exception ex) {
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

            } else if (v == edtDescription) {
                // The description is edited in a full dialog, and the result is copied back into
                // edtDescription.
                DescriptionDialog(getActivity(), edtDescription);
            } else if (v == btnSubscription) {
                // Returning from the subscription screen refetches the profile whatever the result
                // code is, so loadData checks the subscription state again.
                Intent intent = new Intent();
                intent.putExtra("PackageType", "subscription");
                intent.putExtra("ProductID", "");
                intent.setClass(getActivity(), Subscription.class);
                startActivityForResult(intent, REQUEST_CODE_SUBSCRIPTION);
            }
        } else {
            Helper.showToast(getActivity(), R.string.check_network);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch handles one request code; the gallery and camera branches append a removable
        // photo row to llPhoto.
        if (requestCode == REQUEST_CODE_PLACE_PICKER) {
            if (resultCode == Activity.RESULT_OK) {
                place = PlacePicker.getPlace(data, getActivity());
                Log.i("PLACE_PICKER", "Place: " + place.getAddress());
                tvLocation.setText(place.getAddress());
            }
        } else if (requestCode == REQUEST_CODE_GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    final Uri imageUri = data.getData();
                    final InputStream imageStream = getActivity().getContentResolver().openInputStream(imageUri);
                    // Gallery images are decoded at full size, while camera captures go through
                    // getScaledBitmap and are downsampled.
                    final Bitmap bmPhoto = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();

                    // Each photo becomes an item_add_photo row appended after the add button;
                    // uploadImage later reads the row's child 1 as its ImageView. The row's remove
                    // button detaches that row only.
                    final View view = View.inflate(getActivity(), R.layout.item_add_photo, null);
                    ImageView ivAdd = view.findViewById(R.id.ivAdd);
                    Button btnRemove = view.findViewById(R.id.btnRemove);
                    ivAdd.setImageBitmap(bmPhoto);
                    llPhoto.addView(view);

                    btnRemove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            llPhoto.removeView(view);
                        }
                    });

                } catch (Exception ex) {
                    Log.e("REQUEST_CODE_GALLERY", ex.toString());
                }
            }
        } else if (requestCode == REQUEST_CODE_CAMERA_CAPTURE_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Reads back the file the camera intent wrote, downsampled so that neither
                    // side is much larger than 960 pixels.
                    final Bitmap imageBitmap = getScaledBitmap(Environment.getExternalStorageDirectory() + "/app_product.jpg");
                    if (imageBitmap != null) {
                        final View view = View.inflate(getActivity(), R.layout.item_add_photo, null);
                        ImageView ivAdd = view.findViewById(R.id.ivAdd);
                        Button btnRemove = view.findViewById(R.id.btnRemove);
                        ivAdd.setImageBitmap(imageBitmap);
                        llPhoto.addView(view);

                        btnRemove.setOnClickListener(new View.OnClickListener() {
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
        } else if (requestCode == REQUEST_CODE_SUBSCRIPTION) {
            new AsyncTaskGetProfile().execute();
        }
    }

    /**
     * Decodes in two passes: a bounds-only pass fills outWidth and outHeight without allocating
     * pixels, then a real decode uses the computed sample size. If an exception is thrown, it
     * requests garbage collection and calls itself again with the same path.
     */
    private Bitmap getScaledBitmap(String picturePath) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
            sizeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(picturePath, sizeOptions);

            int inSampleSize = calculateInSampleSize(sizeOptions);

            sizeOptions.inJustDecodeBounds = false;
            sizeOptions.inSampleSize = inSampleSize;

            bitmap = BitmapFactory.decodeFile(picturePath, sizeOptions);
            return bitmap;
        } catch (Exception ex) {
            Log.e("GET PICTURE ERROR", ex.toString());
            System.gc();
            bitmap = getScaledBitmap(picturePath);
        }
        return bitmap;
    }

    /**
     * Returns the smaller of the rounded height and width ratios to 960 when either side is
     * larger. Example: 4000×3000 gives round(3.125)=3 and round(4.17)=4, so the result is 3. A
     * 1400×1400 image gives round(1.46)=1 and is not reduced. BitmapFactory rounds values that are
     * not powers of two down to a power of two.
     */
    private int calculateInSampleSize(BitmapFactory.Options options) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        int reqWidth = 960;
        int reqHeight = 960;
        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Builds the create-product JSON from the form. If anything throws, the error is logged and
     * the object is returned with only the keys put before the failure, possibly none.
     */
    private String getDataSubmit() {
        JSONObject objectData = new JSONObject();
        try {
            String cateID = "";
            // Maps the typed category name to its id using the first exact name match; if nothing
            // matches, categoryId is sent as an empty string.
            for (int i = 0; i < category_array.length(); i++) {
                if (category_array.optJSONObject(i).optString("name").equals(actvCategory.getText().toString())) {
                    cateID = category_array.optJSONObject(i).optString("id");
                    break;
                }
            }
            JSONObject objectATT = new JSONObject();
            int childcount = llAttribute.getChildCount();
            for (int i = 0; i < childcount; i++) {
                // Depends on each attribute row having a RelativeLayout root whose child 0 is a
                // RelativeLayout holding the AutoCompleteTextView at index 0; a different layout
                // makes the cast throw. Attributes left blank are omitted.
                AutoCompleteTextView actvAtt = (AutoCompleteTextView) ((RelativeLayout) ((RelativeLayout) llAttribute.getChildAt(i)).getChildAt(0)).getChildAt(0);
                if (!actvAtt.getText().toString().equals("")) {
                    String key = actvAtt.getTag().toString();
                    objectATT.put(key, actvAtt.getText().toString());
                }
            }

            objectData.put("attributes", objectATT);
            objectData.put("name", edtName.getText().toString());
            objectData.put("categoryId", cateID);
            objectData.put("description", edtDescription.getText().toString());
            objectData.put("price", edtPrice.getText().toString());
            objectData.put("phoneNumber", edtPhone.getText().toString());
            // The city, state, country and zip fields are always sent as empty strings.
            objectData.put("city", "");
            objectData.put("cityCode", "");
            objectData.put("state", "");
            objectData.put("stateCode", "");
            objectData.put("country", "");
            objectData.put("countryCode", "");
            objectData.put("zipCode", "");
            objectData.put("isActive", true);
            // Quantity and price are sent as the strings shown in the views, not as numbers.
            objectData.put("stockQuantity", tvQuantity.getText().toString());
            objectData.put("productCondition", actvCondition.getText().toString());

            // The location array is ordered longitude first, then latitude. Without a picked
            // place, both coordinates are 0 and the address is whatever tvLocation shows.
            if (place == null) {
                JSONArray arrLocation = new JSONArray();
                arrLocation.put(0D);
                arrLocation.put(0D);
                objectData.put("address", tvLocation.getText().toString());
                objectData.put("location", arrLocation);
            } else {
                JSONArray arrLocation = new JSONArray();
                arrLocation.put(place.getLatLng().longitude);
                arrLocation.put(place.getLatLng().latitude);
                objectData.put("address", place.getAddress());
                objectData.put("location", arrLocation);
            }

            // The discount flag is sent as the string "true" or "false"; without a discount,
            // discountPrice is fixed at "1".
            if (cbDiscountPrice.isChecked()) {
                objectData.put("discount", "true");
                objectData.put("discountPrice", edtPriceDiscount.getText().toString());
            } else {
                objectData.put("discount", "false");
                objectData.put("discountPrice", "1");
            }

            Log.i("Json AddProduct", objectData.toString());
        } catch (Exception ex) {
            Log.e("getDataSubmit", ex.toString());
        }
        return objectData.toString();
    }

    /**
     * Starts the sequential photo upload. Each AsyncTaskUploadImage sends one row and then starts
     * the next from onPostExecute. If there are no photo rows, the form is cleared at once.
     */
    private void uploadImage() {
        maxImage = llPhoto.getChildCount();
        // child 0 is the add-photo button, photos start at index 1
        indexImage = 1;
        if (indexImage < maxImage) {
            try {
                // Child 1 of each photo row is taken as its ImageView, and the upload uses the
                // bitmap already held by its drawable.
                ImageView ivData = (ImageView) ((RelativeLayout) llPhoto.getChildAt(indexImage)).getChildAt(1);
                bmImage = ((BitmapDrawable) ivData.getDrawable()).getBitmap();
                new AsyncTaskUploadImage().execute();
            } catch (Exception ex) {
                Log.e("upload-image-error", ex.toString());
            }
        } else {
            clearFormData();
        }
    }

    /**
     * Checks fields in a fixed order and stops at the first failure, which it reports as a field
     * error or a toast. Text that does not parse as a number leaves the price at 0, so "abc" fails
     * the 0.5 minimum just as "0.4" does.
     */
    private boolean checkSubmit() {
        String sName = edtName.getText().toString().trim();
        String sPhone = edtPhone.getText().toString().trim();
        String sPrice = edtPrice.getText().toString().trim();
        String sDesc = edtDescription.getText().toString().trim();
        double dPrice = 0D;
        try {
            dPrice = Double.valueOf(sPrice);
        } catch (Exception ex) {
        }
        if (sName.length() <= 0) {
            edtName.setError("Required Field");
            return false;
        }
        edtName.setError(null);
        if (actvCondition.getText().toString().equals("")) {
            Helper.showToastMsg(getActivity(), "Product condition is required!");
            return false;
        }
        if (actvCategory.getText().toString().equals("")) {
            Helper.showToastMsg(getActivity(), "Category is required!");
            return false;
        }
        if (sPrice.length() <= 0) {
            edtPrice.setError("Required Field");
            return false;
        }
        edtPrice.setError(null);
        if (dPrice < 0.5D) {
            edtPrice.setError("Product price must be larger than or equal to 0.5");
            return false;
        }
        edtPrice.setError(null);

        if (cbDiscountPrice.isChecked()) {
            String sPriceDiscount = edtPriceDiscount.getText().toString();
            if (sPriceDiscount.length() <= 0) {
                edtPriceDiscount.setError("Required Field");
                return false;
            }
            edtPriceDiscount.setError(null);
            double dPriceDiscount = 0D;
            try {
                dPriceDiscount = Double.valueOf(sPriceDiscount);
            } catch (Exception ex) {
            }
            if (dPriceDiscount < 0.5D) {
                edtPriceDiscount.setError("Product discount price must be larger than or equal to 0.5");
                return false;
            }
            edtPriceDiscount.setError(null);
            // The discount must be strictly below the price: a price of 10 with a discount of 10
            // is rejected, while 9.99 passes.
            if (dPrice <= dPriceDiscount) {
                edtPriceDiscount.setError("Product discount price must be smaller than price");
                return false;
            }
            edtPriceDiscount.setError(null);
        }
        if (tvLocation.getText().toString().equals("")) {
            Helper.showToastMsg(getActivity(), "Location is required!");
            return false;
        }
        if (sPhone.length() <= 0) {
            edtPhone.setError("Required Field");
            return false;
        }
        edtPhone.setError(null);
        if (!Helper.isValidMobile(sPhone)) {
            edtPhone.setError("Phone Number is not valid");
            return false;
        }
        edtPhone.setError(null);
        if (sDesc.length() <= 0) {
            edtDescription.setError("Required Field");
            return false;
        }
        edtDescription.setError(null);

        // A count below 2 means llPhoto holds only the add-photo button and no photos.
        if (llPhoto.getChildCount() < 2) {
            Helper.showToastMsg(getActivity(), "Photos is required!");
            return false;
        }
        if (SharedPref.getKey(getActivity(), "EMAIL").equals("")) {
            Helper.showToastMsg(getActivity(), "Please login to continue!");
            return false;
        }
        return true;
    }

    /**
     * Appends every "productConditions" entry and attaches the adapter. A missing array makes
     * optJSONArray return null, and the loop then throws to the caller, where it is caught and
     * logged.
     */
    private void loadDataConditions() {
        JSONArray jsonArray = jsonSystem.optJSONArray("productConditions");
        for (int i = 0; i < jsonArray.length(); i++) {
            lstProductConditions.add(jsonArray.optString(i));
        }
        ArrayAdapter<String> adtProductConditions = new ArrayAdapter<>(getActivity(), R.layout.item_drop_down_list, R.id.tvItem, lstProductConditions);
        actvCondition.setAdapter(adtProductConditions);
        actvCondition.setThreshold(0);
    }

    /**
     * Opens a dialog prefilled with edtInput's text. OK copies the edited text back and Back
     * discards it; both close the dialog through cancel. Back-press or an outside tap also
     * cancels, without copying.
     */
    private void DescriptionDialog(Context context, final EditText edtInput) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_description);
        dialog.setCancelable(true);
        final Button btnBack = dialog.findViewById(R.id.btnBack);
        Button btnOK = dialog.findViewById(R.id.btnOK);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setText("Description");
        final EditText edtDescription = (EditText) dialog.findViewById(R.id.edtDescription);
        edtDescription.setText(edtInput.getText().toString());
        View.OnClickListener event = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view != btnBack) {
                    if (view == btnOK) {
                        edtInput.setText(edtDescription.getText().toString());
                    }
                }
                dialog.cancel();
            }
        };

        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        };

        btnBack.setOnClickListener(event);
        btnOK.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);
        dialog.show();
    }

    //-------END EVENT ACTION-----
    //-------LIFE CICLE-------

    @Override
    public void onResume() {
        super.onResume();
    }

    //-------END LIFE CICLE-----
    //-------CALL WEBSERVICE-----
    public class AsyncTaskGetProfile extends AsyncTask<String, Void, JSONObject> {
        /**
         * Progress spinner shown for the length of the request; the user can cancel it.
         */
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
            this.cancel(true);
        }

        @Override
        protected JSONObject doInBackground(final String... arg0) {
            JSONObject object = null;
            try {
                // Any exception in the request is swallowed and leaves object null, which
                // onPostExecute treats as a connection timeout.
                object = Webservice.Get(Constant.getCurrentProfile, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception ex) {
            }
            return object;

        }

        @Override
        protected void onPostExecute(final JSONObject object) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (object != null) {
                    Log.i("AsyncTaskGetProfile", object.toString());
                    // A profile counts as valid only when both name and email are non-empty; it is
                    // then cached and loadData re-evaluates what to show. Otherwise the server's
                    // "message" is shown.
                    if (object.optString("name").length() > 0 && object.optString("email").length() > 0) {
                        jsonProfile = object;
                        SharedPref.putKey(getActivity(), "JSON_PROFILE", object.toString());
                        loadData();
                    } else {
                        Helper.showToastMsg(getActivity(), object.optString("message"));
                    }
                } else {
                    Log.e("GetProfile-ERROR", "Connection Time Out");
                }
            } catch (Exception ex) {
                Log.e("GetProfile-ERROR", ex.toString());
            }
        }
    }

    public class AsyncTaskSystemsConfigs extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
            this.cancel(true);
        }

        @Override
        protected JSONObject doInBackground(final String... arg0) {
            JSONObject object = null;
            try {
                // Fetches the system configuration; a null result from a failed request is only
                // logged in onPostExecute.
                object = Webservice.Get(Constant.systemsConfigs, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception ex) {
            }
            return object;

        }

        @Override
        protected void onPostExecute(final JSONObject object) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (object != null) {
                    Log.i("SystemsConfigs", object.toString());
                    // The config is kept in memory and cached under JSON_SYSTEM before the
                    // conditions are loaded from it.
                    jsonSystem = object;
                    SharedPref.putKey(getActivity(), "JSON_SYSTEM", object.toString());
                    loadDataConditions();
                } else {
                    Log.e("SystemsConfigs-ERROR", "Connection Time Out");
                }
            } catch (Exception ex) {
                Log.e("SystemsConfigs-ERROR", ex.toString());
            }
        }
    }

    public class AsyncTaskAddProduct extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;
        /**
         * The field initializer runs when onClick evaluates new AsyncTaskAddProduct(), on the UI
         * thread, so the form views are read there and doInBackground only sends the prepared
         * string.
         */
        private String sData = getDataSubmit();

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
            this.cancel(true);
        }

        @Override
        protected JSONObject doInBackground(final String... arg0) {
            JSONObject object = null;
            try {
                object = Webservice.Post(Constant.createProduct, sData, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception ex) {
            }
            return object;

        }

        @Override
        protected void onPostExecute(final JSONObject object) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (object != null) {
                    Log.i("AsyncTaskAddProduct", object.toString());
                    // A response with a non-empty name is taken as success, and its "_id" becomes
                    // productId for the photo uploads; otherwise the server's "msg" text is shown.
                    if (object.optString("name").length() > 0) {
                        productId = object.optString("_id");
                        uploadImage();
                    } else {
                        Helper.showToastMsg(getActivity(), object.optString("msg"));
                    }

                } else {
                    Log.e("AddProduct-ERROR", "Connection Time Out");
                    // A null response shows the connection-failed message, and no photos are
                    // uploaded.
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            } catch (Exception ex) {
                Log.e("AddProduct-ERROR", ex.toString());
            }
        }
    }

    public class AsyncTaskUploadImage extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
            this.cancel(true);
        }

        @Override
        protected JSONObject doInBackground(final String... arg0) {
            JSONObject object = null;
            try {
                // Writes bmImage as a JPEG at quality 70 to a single file in internal storage. The
                // file is overwritten on each upload, which works because uploads run one at a
                // time.
                File filesDir = getActivity().getApplicationContext().getFilesDir();
                File imageFile = new File(filesDir, "imageProduct");

                OutputStream os;
                try {
                    os = new FileOutputStream(imageFile);
                    bmImage.compress(Bitmap.CompressFormat.JPEG, 70, os);
                    os.flush();
                    os.close();
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "Error writing bitmap", e);
                }

                // The literal text "productId" in the URL template is replaced by the id of the
                // created product.
                String sURL = Constant.uploadNewImages.replace("productId", productId);

                object = Webservice.UploadImage(sURL, imageFile, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception ex) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(final JSONObject object) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (object != null) {
                    Log.i("UploadImage", object.toString());
                    // After a successful upload, it moves to the next photo row and starts a new
                    // task; once all rows captured in maxImage are sent, the form is cleared. A
                    // null response stops the chain and leaves the form filled.
                    indexImage++;
                    if (indexImage < maxImage) {
                        try {
                            ImageView ivData = (ImageView) ((RelativeLayout) llPhoto.getChildAt(indexImage)).getChildAt(1);
                            bmImage = ((BitmapDrawable) ivData.getDrawable()).getBitmap();
                            new AsyncTaskUploadImage().execute();
                        } catch (Exception ex) {
                            Log.e("upload-image-error", ex.toString());
                        }
                    } else {
                        clearFormData();
                    }
                } else {
                    Log.e("UploadImage-ERROR", "Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            } catch (Exception ex) {
                Log.e("UploadImage-ERROR", ex.toString());
            }
        }
    }
}
