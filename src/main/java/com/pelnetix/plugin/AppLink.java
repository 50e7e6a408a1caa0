package com.pelnetix.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AppLink extends CordovaPlugin {

    private final String TAG = "AppLinkPlugin";

    /**
     * Returns true for the two handled actions and false for any other action name.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callback) throws JSONException {
        // open
        if (action.equals("open")) {

            // prepare to startActivity
            Activity activity = cordova.getActivity();
            PackageManager pm = activity.getApplicationContext().getPackageManager();
            Intent i = null;
            String packageName = args.getString(0);
            boolean isNotempty = true;

            // check exit package
            try {
                // Used only as an existence check: the returned info is ignored, and
                // NameNotFoundException selects the store fallback.
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                // handle when package not exists
                Log.e(TAG, String.format("Error: Cannot find Package Name"));
                isNotempty = false;
            }
            if (isNotempty) {
                // case exits
                i = pm.getLaunchIntentForPackage(packageName);
                activity.startActivity(i);
            } else {
                // case not exits
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + packageName));
                activity.startActivity(i);
            }
        }else  if (action.equals("openByUriScheme")) {

        // prepare to startActivity
        Activity activity = cordova.getActivity();
        PackageManager pm = activity.getApplicationContext().getPackageManager();
        String uriScheme = "";
        String packageName = "";
        String packageUriScheme = "";

        boolean isNotempty = true;
        try{
            packageName = args.getJSONArray(0).getString(0);
            uriScheme = args.getJSONArray(0).getString(1);
            packageUriScheme = args.getJSONArray(0).getString(2);
        }catch (JSONException e) {
            // handle JSON error range
            Log.e(TAG, String.format("Error: Index out of range"));
            // A missing or too-short nested array leaves isNotempty false, so the package check is
            // skipped and the fallback URI is opened.
            isNotempty = false;
        }catch (IllegalArgumentException e) {
            // handle arguments some argument is empty
            Log.e(TAG, String.format("Error: argument(s) cannot be empty string"));
            isNotempty = false;
        }


        // check exit package, only when all arguments were read
        if (isNotempty) {
        try {
            // Empty strings are turned into an exception so that they take the same fallback path
            // as a missing package.
            if ("".equals(packageName) || "".equals(uriScheme) || "".equals(packageUriScheme)) {
                throw new IllegalArgumentException("argument(s) cannot be empty string");
            }
            pm.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);

        }catch (IllegalArgumentException e) {
            // handle arguments some argument is empty
            Log.e(TAG, String.format("Error: argument(s) cannot be empty string"));
            isNotempty = false;
        } catch (PackageManager.NameNotFoundException e) {
            // handle when package not exists
            Log.e(TAG, String.format("Error: Cannot find Package Name"));
            isNotempty = false;
        }
        }

            //invoke app
            Intent i = null;
            // isNotempty is true only when all three values were read, none is empty and the
            // package is installed; in every other case packageUriScheme is opened instead.
            if (isNotempty) {
                // case exits
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(uriScheme));
                activity.startActivity(i);
            } else {
                // case not exits
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(packageUriScheme));
                activity.startActivity(i);
            }

        } else {
            return false;
        }
        return true;
    }
}
