package cn.pelmezo.kyoko;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import cn.pelmezo.kyoko.widget.WidgetModule;
import cn.pelmezo.kyoko.widget.WidgetOneProvider;
import cn.pelmezo.kyoko.widget.WidgetPackage;

/**
 * The parts that the hosts play, shared by the example and the tests: the launcher (Robolectric's
 * widget host) and the app's JavaScript side, whose engine is an Android native library that
 * can't run on the JVM.
 */
public class Hosts {
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static ShadowAppWidgetManager launcher() {
        return shadowOf(AppWidgetManager.getInstance(context()));
    }

    /** The launcher adds a widget of WidgetOneProvider, showing its initial layout. */
    public static int addWidget() {
        return launcher().createWidget(WidgetOneProvider.class, R.layout.widget_one_initial_layout);
    }

    /** The launcher accepts a pin request: it adds the widget that the request bound, sending its update. */
    public static int acceptPin() {
        int id = Arrays.stream(AppWidgetManager.getInstance(context()).getAppWidgetIds(
                new ComponentName(context(), WidgetOneProvider.class))).max().getAsInt();
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(context(), WidgetOneProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id });
        context().sendBroadcast(update);
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /**
     * Runs the main thread, where broadcasts reach the provider, waits for the downloads that it
     * started, then runs what they posted.
     */
    public static void awaitDownloads() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive()
                && t.getClass().getName().startsWith(WidgetOneProvider.class.getName()))) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view of a widget and returns the intent of the activity it starts, or null. */
    public static Intent tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The id of the card that WidgetModule stored and the provider has not drawn yet, or "". */
    public static String storedCard() {
        return context().getSharedPreferences("MITAKO_WIDGET_DATA", Context.MODE_PRIVATE).getString("id", "");
    }

    /** Starts MainActivity from an intent, as Android does for the launcher's icon or a widget tap. */
    public static MainActivity startApp(Intent intent) {
        // A real install always has a native library folder; React's SoLoader needs one.
        File libs = new File(System.getProperty("java.io.tmpdir"), "kyoko-libs");
        libs.mkdirs();
        context().getApplicationInfo().nativeLibraryDir = libs.getPath();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** As React does: a context resumed on the activity, and WidgetModule from its packages. */
    public static WidgetModule widgetModule(MainActivity activity) {
        ReactApplicationContext reactContext = new ReactApplicationContext(activity.getApplicationContext());
        reactContext.onResume(activity);
        for (ReactPackage reactPackage : activity.getPackages()) {
            // React's own package needs its image pipeline, which this host lacks.
            if (reactPackage instanceof WidgetPackage) {
                return (WidgetModule) reactPackage.createNativeModules(reactContext).get(0);
            }
        }
        throw new AssertionError("no WidgetModule in MainActivity's packages");
    }

    /** A card as the JavaScript side hands it in. */
    public static class Card implements ReadableMap {
        private final Map<String, String> fields;

        public Card(Map<String, String> fields) {
            this.fields = fields;
        }

        public boolean hasKey(String name) { return fields.containsKey(name); }
        public boolean isNull(String name) { return fields.get(name) == null; }
        public String getString(String name) { return fields.get(name); }
        public ReadableType getType(String name) { return isNull(name) ? ReadableType.Null : ReadableType.String; }
        public boolean getBoolean(String name) { throw new ClassCastException(name + " is a string"); }
        public double getDouble(String name) { throw new ClassCastException(name + " is a string"); }
        public int getInt(String name) { throw new ClassCastException(name + " is a string"); }
        public ReadableArray getArray(String name) { throw new ClassCastException(name + " is a string"); }
        public ReadableMap getMap(String name) { throw new ClassCastException(name + " is a string"); }

        public ReadableMapKeySetIterator keySetIterator() {
            Iterator<String> keys = fields.keySet().iterator();
            return new ReadableMapKeySetIterator() {
                public boolean hasNextKey() { return keys.hasNext(); }
                public String nextKey() { return keys.next(); }
            };
        }
    }

    /** A promise that prints and keeps how it was settled, e.g. "resolved 200" or "rejected 404: ...". */
    public static class Outcome implements Promise {
        public String settled;

        private void settle(String how) {
            settled = how;
            System.out.println("[promise] " + how);
        }

        public void resolve(Object value) { settle("resolved " + value); }
        public void reject(String code, String message) { settle("rejected " + code + ": " + message); }
        public void reject(String code, Throwable e) { reject(code, e.getMessage()); }
        public void reject(String code, String message, Throwable e) { reject(code, message); }
        public void reject(String message) { reject(null, message); }
        public void reject(Throwable e) { reject(null, e.getMessage()); }
    }
}
