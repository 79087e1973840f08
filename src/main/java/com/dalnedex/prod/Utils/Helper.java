/*
 * Provides static helpers for toasts, a settings alert, a connectivity check, input validation and
 * date and price formatting. convertStringDateToStringDateNew parses with convertStringToDate and
 * reformats with convertDateToString. Each call builds its own Pattern, SimpleDateFormat or
 * DecimalFormat, so no formatter is shared between calls.
 */
package com.dalnedex.prod.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Helper {

    /**
     * msg is a string resource id. The dialog cannot be cancelled by back or outside taps. Check
     * opens the system settings screen through context.startActivity, and Cancel dismisses the
     * dialog.
     */
    public static void showNetworkAlert(final Context context, int msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("Check", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent NetworkAction = new Intent(Settings.ACTION_SETTINGS);
                context.startActivity(NetworkAction);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Both toast helpers show a long toast and do nothing when context is null. This one takes
     * text; the next takes a string resource id.
     */
    public static void showToastMsg(Context context, String message){
        if(context != null){
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public static void showToast(Context context, int message){
        if(context != null){
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false for a null context or when there is no active network; otherwise it reports
     * whether the active network is connected.
     */
    public static boolean isConnectingToInternet(Context context) {
        if(context != null){
            ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conn.getActiveNetworkInfo();
            if (networkInfo != null)
                return networkInfo.isConnected();
            else
                return false;
        }
        else
            return false;
    }

    public static  boolean isValidEmail(String email)
    {
        // The local part is letters, digits, _, - or +, then optional dot groups without +. The
        // domain must end in a dotted label of at least two letters. A null email throws from
        // matcher.
        String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return  matcher.matches();
    }

    /**
     * Rejects any ASCII letter anywhere, or a length outside 8 to 12. Every other character
     * passes, so 12-34-5678 (ten characters) is valid.
     */
    public static boolean isValidMobile(String phone){
        boolean check=true;
        if(Pattern.matches(".*[a-zA-Z].*", phone))
        {
            check = false;
        }
        if(phone.length() < 8 || phone.length() > 12)
        {
            check = false;
        }
        return check;
    }

    public static boolean isValidFullName(String name){
        boolean check = false;
        // Letters, then at most one hyphen, apostrophe or whitespace, then letters and spaces,
        // with two characters at minimum. ab-cd ef matches; a-b-c fails at the second hyphen, and
        // accented letters never match.
        if(Pattern.matches("^[a-zA-Z]+[\\-'\\s]?[a-zA-Z ]+$", name))
            check = true;
        else
            check = false;
        return check;
    }

    public static Date convertStringToDate(String dateStr, String format){
        // Built outside the try, so an invalid format pattern throws to the caller; only parse
        // failures are swallowed into a null result. Uses the default locale and time zone.
        SimpleDateFormat mySimpleDateFormat = new SimpleDateFormat(format);
        Date date = null;
        try {
            date = mySimpleDateFormat.parse(dateStr);
        }catch (Exception ex){}

        return date;
    }

    public static String convertDateToString(Date date, String format){

        SimpleDateFormat mySimpleDateFormat = new SimpleDateFormat(format);
        return mySimpleDateFormat.format(date);
    }

    public static String convertStringDateToStringDateNew(String date, String oldF, String newF){

        // Empty input is returned unchanged, as is any string that fails to parse with oldF; a
        // null date throws on equals.
        if(date.equals("")){
            return date;
        }else{
            Date date_ = convertStringToDate(date, oldF);
            return date_ == null ? date : convertDateToString(date_, newF);
        }
    }

    public static String calculatorTimeAgo(Date date_){
        String ago = "";
        try{
            Date now = new Date();
            // Adds the default zone's offset at that instant to the timestamp before it is
            // compared with now.
            int gmtOffset = TimeZone.getDefault().getOffset(date_.getTime());
            long localTime = date_.getTime() + gmtOffset;

            long minutesBetween = TimeUnit.MILLISECONDS.toMinutes(now.getTime() - localTime);
            long hoursBetween = TimeUnit.MILLISECONDS.toHours(now.getTime() - localTime);
            long daysBetween = TimeUnit.MILLISECONDS.toDays(now.getTime() - localTime);
            // Months count as 30 days and years as 365, all truncated: 45 days gives 1 month ago,
            // 400 days 1 year ago, and 90 minutes 1 hour ago.
            long monthsBetween = daysBetween / 30L;
            long yearsBetween = daysBetween /365L;

            if(yearsBetween > 0L){
                if(yearsBetween == 1L){
                    ago = yearsBetween+" year ago";
                }else{
                    ago = yearsBetween+" years ago";
                }
            }else{
                if(monthsBetween > 0L){
                    if(monthsBetween == 1L){
                        ago = monthsBetween+" month ago";
                    }else{
                        ago = monthsBetween+" months ago";
                    }
                }else{
                    if(daysBetween > 0L){
                        if(daysBetween == 1L){
                            ago = daysBetween+" day ago";
                        }else{
                            ago = daysBetween+" days ago";
                        }
                    }else{
                        if(hoursBetween > 0L){
                            if(hoursBetween == 1L){
                                ago = hoursBetween+" hour ago";
                            }else{
                                ago = hoursBetween+" hours ago";
                            }
                        }else{
                            if(minutesBetween > 0L){
                                if(minutesBetween == 1L){
                                    ago = minutesBetween+" min ago";
                                }else{
                                    ago = minutesBetween+" mins ago";
                                }
                            }else{
                                // Reached for under one minute and for any time after now, since
                                // every difference is then zero or negative.
                                ago="1 min ago";
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            // A null date fails on getTime and lands here, so an empty string is returned.
            Log.e("calculatorTimeAgo", e.toString());
        }
        return ago;
    }


    public static String formatPrice(double d) {
        // Groups the integer part and keeps up to eight fraction digits without trailing zeros. In
        // a comma-grouping locale, 1234567.5 becomes 1,234,567.5 and 1000.0 becomes 1,000.
        DecimalFormat df = new DecimalFormat("#,###,###,###,###.########");
        String price = df.format(d);
        return price;
    }
}
