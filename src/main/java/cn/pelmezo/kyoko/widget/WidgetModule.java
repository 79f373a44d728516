/*
 * Passes the widget calls from JavaScript to the home-screen widget. Both entry points first write
 * the item's string fields into the "MITAKO_WIDGET_DATA" preferences, which WidgetOneProvider
 * reads when it redraws. updateWidget sends an update broadcast to an existing instance with the
 * given id. Otherwise, like installWidget, it asks the launcher to pin a new widget. A pin request
 * keeps its promise in static state until the provider's onReceive calls installWidgetSuccess or a
 * 30 s timer rejects it.
 */
package cn.pelmezo.kyoko.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class WidgetModule extends ReactContextBaseJavaModule {
    private static ReactApplicationContext rnContext;
    /**
     * Static so that the static installWidgetSuccess, called from WidgetOneProvider.onReceive, can
     * settle the pending pin request. Only one request is held at a time; a newer one rejects and
     * replaces it.
     */
    private static Promise mPromise;
    /**
     * Bound to the main looper, so the pin timeout runs on the main thread, whichever thread the
     * React method ran on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    public WidgetModule(ReactApplicationContext context) {
        super(context);
        rnContext = context;
    }

    @Override
    public String getName() {
        return "WidgetModule";
    }

    @ReactMethod
    public void syncDataToGroup(String data) {
    }

    /**
     * Resolves 200 once the broadcast is sent. Rejects "404" for id 0 and "500" on any exception.
     * An id that does not belong to any placed provider instance hands the promise to addPinWidget
     * instead.
     */
    @ReactMethod
    public void updateWidget(Double appWidgetId, ReadableMap item, Promise promise) {
        Log.d("[MITAKO] 111111", item.getString("main"));

        // The JavaScript number arrives as a Double and is unboxed for the compare, so 0.0 rejects
        // before anything is written.
        if (appWidgetId == 0) {
            Log.d("[MITAKO]", "appWidgetId is 0");
            promise.reject("404", "appWidgetId is empty");
            return;
        }

        try {
            // commit writes synchronously, so the onUpdate triggered by the broadcast below
            // already sees the new fields.
            this.getShareParams(item).commit();

            Context context = getCurrentActivity().getApplicationContext();
            ComponentName componentName = new ComponentName(context, WidgetOneProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(componentName);

            int id = appWidgetId.intValue();
            boolean idIsIn = false;
            if (ids.length > 0) {
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] == id) {
                        idIsIn = true;
                        break;
                    }
                }
            }

            // 判断id是否存在，不存在就去添加
            if (!idIsIn) {
                Log.d("[MITAKO]", "appWidgetId 不存在，去添加");
                // From here the pin flow settles the promise, through installWidgetSuccess or its
                // timeout, not this method.
                this.addPinWidget(promise);
                return;
            }

            // 消息广播更新
            Intent updateIntent = new Intent(context, WidgetOneProvider.class);
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id });
            // The provider's onReceive treats this broadcast as pin success too, so it also
            // resolves any pin request still pending in mPromise.
            context.sendBroadcast(updateIntent);
            Log.d("[MITAKO]", "更新成功");
            promise.resolve(200);
        } catch (Exception e) {
            promise.reject("500", e.getMessage());
            Log.d("ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void installWidget(ReadableMap item, Promise promise) {
        this.getShareParams(item).commit();

        this.addPinWidget(promise);
    }

    /**
     * Rejects "403" when pinning is unavailable and "500" if the request throws. Otherwise it
     * parks the promise in mPromise for installWidgetSuccess or the timeout to settle.
     */
    private void addPinWidget(Promise promise) {
        // The pin API exists from Android O (API 26). On earlier versions this rejects at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            promise.reject("403", "no support install");
            return;
        }

        Context context = getCurrentActivity().getApplicationContext();

        AppWidgetManager appWidgetManager = context.getSystemService(AppWidgetManager.class);
        if (!appWidgetManager.isRequestPinAppWidgetSupported()) {
            promise.reject("403", "no support install");
            return;
        }

        try {
            ComponentName myProvider = new ComponentName(
                    context.getPackageName(), WidgetOneProvider.class.getName());
            Intent intent = new Intent();
            intent.setAction("CreateAppWidget");
    
            // The PendingIntent is the callback the system may send after placement. From Android
            // S a PendingIntent must state FLAG_IMMUTABLE or FLAG_MUTABLE.
            PendingIntent pendingIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
    
            appWidgetManager.requestPinAppWidget(myProvider, null, pendingIntent);

            // 记录一下延迟处理
            if (mPromise != null) {
                // The replaced request must be rejected here, because its own timer checks
                // mPromise == promise and would skip it once it has been swapped out.
                mPromise.reject("401", "please check permission");
            }
            mPromise = promise;
            // After 30 s, long enough for the user to confirm the pin dialog, reject with "401"
            // this request if it is still pending, such as when the dialog was dismissed or no
            // update broadcast reached the provider.
            handler.postDelayed(() -> {
                if (mPromise == promise) {
                    Log.d("[MITAKO]", "timeout");
                    mPromise.reject("401", "please check permission");
                    mPromise = null;
                }
            }, 30000);
        } catch (Exception e) {
            promise.reject("500", e.getMessage());
            Log.d("ERROR", e.getMessage());
        }
    }

    /**
     * Settles a pending pin at most once. With nothing pending, an update broadcast does nothing
     * here.
     */
    public static void installWidgetSuccess() {
        if (mPromise != null) {
            mPromise.resolve(200);
            Log.d("[MITAKO]", "创建成功");
            mPromise = null;
        }
    }

    /**
     * Stages the seven item fields and returns the editor uncommitted, so the caller must commit.
     * The provider clears this file after each draw, so every update needs a fresh write.
     */
    private SharedPreferences.Editor getShareParams(ReadableMap item) {
        SharedPreferences sharedPreferences = rnContext.getSharedPreferences("MITAKO_WIDGET_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("id", item.getString("id"));
        editor.putString("name", item.getString("name"));
        editor.putString("main", item.getString("main"));
        editor.putString("back", item.getString("back"));
        editor.putString("front", item.getString("front"));
        editor.putString("template", item.getString("template"));
        editor.putString("animate", item.getString("animate"));

        return editor;
    }
}
