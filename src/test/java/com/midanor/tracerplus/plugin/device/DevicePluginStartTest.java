/*
 * Drives the device plug-in end to end under Robolectric. The barcode decoder, the UHF reader and
 * the sign-in account are seeded from a JSON file, then each listed action is fed through
 * Cordova's PluginManager as the web layer would feed it. Host builds a web view proxy whose
 * sendPluginResult reaches invoke and then record. record sorts each result into a per-call reply
 * or, on the initialize callback after its first reply, into the event list. exec waits for its
 * own callback id while repeatedly running the main looper, so work posted there is delivered
 * before the wait ends.
 */
package com.midanor.tracerplus.plugin.device;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.microsoft.identity.client.GraphStandIn;
import com.microsoft.identity.client.PublicClientApplication;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.deviceapi.RFIDWithUHFUART;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the plug-in in its host. Reads the JSON file named by -Dexample.input (default
 * examples/device.json): the barcode in view, the tags in the field, then the actions with the
 * arguments the web layer passes to exec. Prints every action, reply and event.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePluginStartTest {

    @Test
    public void run() throws Exception {
        // The property lets a run pick another example file without changing code; the path
        // resolves against the working directory.
        String path = System.getProperty("example.input", "examples/device.json");
        // The whole file is read as UTF-8 and must hold one JSON object; a missing file or bad
        // JSON fails the test.
        JSONObject input = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));

        JSONObject barcode = input.optJSONObject("barcode");
        // Without a barcode object both values are null. With one, a missing data key still gives
        // null, but a missing symbology key gives an empty string.
        BarcodeDecoder.setBarcodeInView(barcode == null ? null : barcode.optString("symbology"),
                barcode == null ? null : barcode.optString("data", null));
        // A missing tags key becomes an empty array rather than null.
        RFIDWithUHFUART.getInstance().setTagsInField(input.optJSONArray("tags") == null ? new JSONArray() : input.getJSONArray("tags"));
        // The account that msalLogin signs in (none: the user cancels); its profile comes from the Graph stand-in.
        JSONObject account = input.optJSONObject("account") == null ? new JSONObject() : input.getJSONObject("account");
        List<String> roles = new ArrayList<String>();
        // Each pass re-checks optJSONArray, so a roles value that is missing or not an array adds
        // nothing.
        for (int i = 0; account.optJSONArray("roles") != null && i < account.getJSONArray("roles").length(); i++) {
            roles.add(account.getJSONArray("roles").getString(i));
        }
        // roles is passed as null only when the key is absent, so an empty roles array is
        // different from having no roles key at all.
        PublicClientApplication.setSignInAccount(account.optString("username", null), account.optString("tenantid", null), account.has("roles") ? roles : null);
        GraphStandIn.start();

        // print is true, so every reply and event goes to standard output.
        Host host = new Host(true);
        // actions is required; getJSONArray throws if it is missing.
        JSONArray actions = input.getJSONArray("actions");
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.getJSONObject(i);
            // A missing args key is sent as an empty array.
            JSONArray args = action.optJSONArray("args") == null ? new JSONArray() : action.getJSONArray("args");
            System.out.println("> " + action.getString("action") + " " + args);
            // exec returns null when its 30-second wait ends with no reply for that call.
            if (host.exec(action.getString("action"), args) == null) {
                // e.g. a logout before any login, which the plug-in leaves unanswered
                System.out.println("< no reply");
            }
        }
        // A final looper drain delivers anything the plug-in posted after the last reply.
        host.idle();
    }

    /**
     * The host's part: a real AppCompatActivity, Cordova's CordovaInterfaceImpl and PluginManager
     * loading the plug-ins of res/xml/config.xml, and a web view that only receives plug-in results
     * (the replies, and the events on the callback of the initialize action).
     */
    public static class Host implements InvocationHandler {
        /**
         * Robolectric builds the activity and runs it through setup; its context loads config.xml
         * and backs the plug-ins.
         */
        public final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        /**
         * Synchronised because results can be added from worker threads while a test reads the
         * list; readers copy it before iterating.
         */
        public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
        /**
         * Keyed by callback id; exec polls it for its own id.
         */
        private final Map<String, PluginResult> replies = Collections.synchronizedMap(new HashMap<String, PluginResult>());
        private final boolean print;
        private final CordovaPreferences preferences;
        private final PluginManager pluginManager;
        /**
         * Callback id of the latest initialize call. Results sent to it after its first reply
         * count as events.
         */
        private String channelId;
        /**
         * Pre-incremented, so the first call gets an id ending in 1.
         */
        private int nextId;

        public Host(boolean print) {
            this.print = print;
            ConfigXmlParser parser = new ConfigXmlParser();
            // Reads res/xml/config.xml through the activity's resources; the preferences collected
            // here are what getPreferences later returns.
            parser.parse(activity);
            preferences = parser.getPreferences();
            // A dynamic proxy implements CordovaWebView, and every call on it is routed to invoke
            // below.
            CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CordovaWebView.class}, this);
            // Cordova adds its own splash screen plug-in for the web page, which this host does not show.
            List<PluginEntry> entries = new ArrayList<PluginEntry>();
            for (PluginEntry entry : parser.getPluginEntries()) {
                if (!entry.service.equals("CordovaSplashScreenPlugin")) {
                    entries.add(entry);
                }
            }
            // CordovaInterfaceImpl gives the plug-ins the activity and Cordova's thread pool.
            pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), entries);
            // init creates the plug-ins marked to load at start-up; the rest are created on their
            // first exec.
            pluginManager.init();
        }

        /** Calls the plug-in as the web layer's exec does and waits for the reply (null if none comes). */
        public PluginResult exec(String action, JSONArray args) {
            // For example, the third call gets the id PTS_DevicePlugin3.
            String callbackId = "PTS_DevicePlugin" + (++nextId);
            if (action.equals("initialize")) {
                // Remembering this id is what lets record tell events from replies; a second
                // initialize moves the channel to the new id.
                channelId = callbackId;
            }
            // Arguments go as JSON text, the form the bridge hands to PluginManager.
            pluginManager.exec("PTS_DevicePlugin", action, callbackId, args.toString());
            // Wall-clock deadline of 30 seconds.
            long end = System.currentTimeMillis() + 30000;
            while (!replies.containsKey(callbackId) && System.currentTimeMillis() < end) {
                // Each pass drains the main looper, so callbacks the plug-in posted there actually
                // run. Without it, a reply sent from the main thread would never arrive and the
                // loop would run until the deadline.
                idle();
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early, and whatever reply exists by then is
                    // returned.
                    break;
                }
            }
            // One more drain after the reply runs events that were queued behind it.
            idle();
            // Null when the deadline passed with no reply for this id.
            return replies.get(callbackId);
        }

        /** Runs what the reader and decoder posted to the main thread. */
        public void idle() {
            // Runs every task that is due now on the Robolectric main looper, on the calling
            // thread.
            shadowOf(Looper.getMainLooper()).idle();
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            // Dispatches on the method name alone, so overloads with the same name share a branch.
            switch (method.getName()) {
                case "sendPluginResult":
                    // Cordova passes the result first, then the callback id.
                    record((PluginResult) args[0], (String) args[1]);
                    return null;
                case "getPreferences":
                    return preferences;
                case "getPluginManager":
                    return pluginManager;
                case "getContext":
                    return activity;
                // Identity-based hashCode and equals keep the proxy usable in maps and
                // comparisons. Returning null for these would fail when the value is unboxed.
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    // Every other method does nothing and returns false for boolean methods and
                    // null otherwise. A method returning any other primitive would fail when null
                    // is unboxed.
                    return method.getReturnType() == boolean.class ? false : null;
            }
        }

        private void record(PluginResult result, String callbackId) throws Exception {
            // Only a result on the channel id after its first reply is an event. With the channel
            // PTS_DevicePlugin1, the NO_RESULT reply of initialize is stored first; later results
            // on that id become events.
            if (callbackId.equals(channelId) && replies.containsKey(callbackId)) {
                // The message is parsed as any JSON value: a batch arrives as an array, a single
                // event as an object.
                Object data = new JSONTokener(result.getMessage()).nextValue();
                // Wrapping a single value lets both shapes go through one loop; getJSONObject then
                // requires every entry to be an object.
                JSONArray list = data instanceof JSONArray ? (JSONArray) data : new JSONArray().put(data);
                for (int i = 0; i < list.length(); i++) {
                    events.add(list.getJSONObject(i));
                    if (print) {
                        System.out.println("  event " + list.getJSONObject(i));
                    }
                }
                return;
            }
            if (print) {
                // The status ordinal indexes StatusMessages to get a readable name.
                System.out.println("< " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage()
                        + (result.getKeepCallback() ? " (channel kept open)" : ""));
            }
            // A later result for the same id overwrites the earlier one.
            replies.put(callbackId, result);
        }
    }
}
