/*
 * Sends HTTP requests through one shared static OkHttpClient. Each method builds a Request, adds
 * the token as a Bearer Authorization header where a header argument exists, and blocks on
 * execute(). It then reads the body as a string and, except in GetString, parses it into a
 * JSONObject. Any exception is logged and returned as null, and the HTTP status is never checked.
 * Because execute() blocks, calls must run off the Android main thread.
 */
package com.dalnedex.prod.Utils;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Webservice {
    /**
     * Public and reassignable; every method reads it at call time, so replacing it changes the
     * client for all later requests.
     */
    public static OkHttpClient client = new OkHttpClient();

    @SuppressLint("NewApi")
    public static JSONObject Post(String url, String json) {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // The JSON string is encoded using the UTF-8 charset named in the media type.
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        try {
            Response response = client.newCall(request).execute();
            // The whole body is read into memory. A body that is empty or not a JSON object makes
            // the JSONObject constructor throw, and the catch turns that into null.
            String sJson = response.body().string();
            JSONObject object = new JSONObject(sJson);
            return object;
        } catch (Exception ex) {
            Log.e("POST", ex.toString());
            return null;
        }
    }

    @SuppressLint("NewApi")
    public static JSONObject Post(String url, String json, String header) {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + header)
                .post(body)
                .build();
        try {
            Response response = client.newCall(request).execute();
            String sJson = response.body().string();
            JSONObject object = new JSONObject(sJson);
            return object;
        } catch (Exception ex) {
            Log.e("POST", ex.toString());
            return null;
        }
    }

    @SuppressLint("NewApi")
    public static JSONObject Get(String url, String header) throws IOException, JSONException {
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + header)
                .build();
        try {
            Response response = client.newCall(request).execute();
            String sJson = response.body().string();
            JSONObject object = new JSONObject(sJson);
            return object;
        } catch (Exception ex) {
            Log.e("GET", ex.toString());
            return null;
        }
    }

    @SuppressLint("NewApi")
    public static String GetString(String url, String header) throws IOException, JSONException {
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + header)
                .build();
        try {
            Response response = client.newCall(request).execute();
            String sJson = response.body().string();
            return sJson;
        } catch (Exception ex) {
            Log.e("GET", ex.toString());
            return null;
        }
    }

    @SuppressLint("NewApi")
    public static JSONObject Put(String url, String json, String header) throws IOException, JSONException {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .put(body)
                .addHeader("Authorization", "Bearer " + header)
                .build();
        try {
            Response response = client.newCall(request).execute();
            String sJson = response.body().string();
            JSONObject object = new JSONObject(sJson);
            return object;
        } catch (Exception ex) {
            Log.e("PUT", ex.toString());
            return null;
        }
    }

    @SuppressLint("NewApi")
    public static JSONObject UploadImage(String url, File file, String header) throws IOException {
        MediaType IMAGE = MediaType.parse("image/*");
        RequestBody imgBody = RequestBody.create(IMAGE, file);

        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), imgBody)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .addHeader("Authorization", "Bearer " + header)
                .build();
        try{
            Response response =  client.newCall(request).execute();
            String sJson = response.body().string();
            JSONObject object = new JSONObject(sJson);
            return object;
        }catch (Exception ex) {
            Log.e("UploadImage", ex.toString());
            return null;
        }
    }

    @SuppressLint("NewApi")
    public static JSONObject Delete(String url, String header) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .delete()
                .addHeader("Authorization", "Bearer " + header)
                .build();
        try {
            Response response = client.newCall(request).execute();
            String sJson = response.body().string();
            JSONObject object = new JSONObject(sJson);
            return object;
        } catch (Exception ex) {
            Log.e("DELETE", ex.toString());
            return null;
        }
    }

    @SuppressLint("NewApi")
    public static JSONObject Delete(String url, String json, String header) throws IOException {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .delete(body)
                .addHeader("Authorization", "Bearer " + header)
                .build();
        try {
            Response response = client.newCall(request).execute();
            String sJson = response.body().string();
            JSONObject object = new JSONObject(sJson);
            return object;
        } catch (Exception ex) {
            Log.e("DELETE", ex.toString());
            return null;
        }
    }

}
