/*
 * Drives the AppLink plugin the way a Cordova page would. setUp builds a Robolectric activity,
 * turns plugin.xml into Cordova plugin entries and starts a web view whose sendPluginResult
 * collects results into a list instead of delivering them. install fakes an installed package with
 * a launcher activity. exec invokes the plugin by service name and returns the next Intent the
 * shadow activity recorded as started. Each test therefore checks either the Intent AppLink fired
 * or that it fired none.
 */
package com.pelnetix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.util.Xml;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;

/** Runs AppLink through Cordova's own framework, registered by the project's plugin.xml. */
@RunWith(RobolectricTestRunner.class)
public class AppLinkTest {

    /**
     * Filled only through the overridden sendPluginResult, so it holds every result the plugin
     * reported during one test.
     */
    private final List<PluginResult> results = new ArrayList<>();
    private Activity activity;
    private CordovaWebViewImpl webView;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        // The path is relative to the working directory, so the tests must run from the project
        // root where plugin.xml lives.
        xml.setInput(new FileReader("plugin.xml"));
        parser.parse(xml);
        CordovaPreferences prefs = new CordovaPreferences();
        // The anonymous subclass captures results locally; nothing reaches a real JavaScript
        // bridge.
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, prefs)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.add(result);
            }
        };
        // Plugin entries must be passed here, or the plugin manager cannot resolve the "AppLink"
        // service name used by exec.
        webView.init(new CordovaInterfaceImpl(activity), parser.getPluginEntries(), prefs);
        // Only com.example.app is installed; tests use com.example.missing for the not-installed
        // path.
        install("com.example.app");
    }

    private void install(String packageName) {
        ShadowPackageManager pm = shadowOf(activity.getApplicationContext().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        pm.installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".MainActivity";
        // Registers MainActivity as the answer to a launcher query scoped to this package, which
        // is what open is expected to start.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(packageName), launcher);
    }

    private Intent exec(String action, String rawArgs) {
        // rawArgs is JSON array text; "AppLink0" is just a callback id and is not checked.
        webView.getPluginManager().exec("AppLink", action, "AppLink0", rawArgs);
        // Returns null when nothing was started, and consumes the Intent, so consecutive exec
        // calls each see only their own launch.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openStartsTheAppOrItsStorePage() {
        Intent launch = exec("open", "[\"com.example.app\"]");
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertEquals("com.example.app.MainActivity", launch.getComponent().getClassName());

        Intent store = exec("open", "[\"com.example.missing\"]");
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.missing", store.getDataString());
    }

    @Test
    public void openByUriSchemeOpensTheUriOrTheFallback() {
        // Arguments are one nested array: package, URI to open, fallback URL.
        Intent uri = exec("openByUriScheme", "[[\"com.example.app\", \"example://home\", \"https://example.com/\"]]");
        assertEquals(Intent.ACTION_VIEW, uri.getAction());
        assertEquals("example://home", uri.getDataString());

        Intent notInstalled = exec("openByUriScheme",
                "[[\"com.example.missing\", \"example://home\", \"https://example.com/\"]]");
        assertEquals(Intent.ACTION_VIEW, notInstalled.getAction());
        assertEquals("https://example.com/", notInstalled.getDataString());

        // Even with the app installed, an empty URI makes the plugin open the fallback URL
        // instead.
        Intent emptyUri = exec("openByUriScheme", "[[\"com.example.app\", \"\", \"https://example.com/\"]]");
        assertEquals("https://example.com/", emptyUri.getDataString());
    }

    @Test
    public void otherActionsAreAnsweredWithInvalidAction() {
        // An unknown action starts no activity and yields exactly one result.
        assertNull(exec("close", "[\"com.example.app\"]"));
        assertEquals(1, results.size());
        // getStatus returns an int, hence the comparison with the enum's ordinal.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), results.get(0).getStatus());
    }
}
