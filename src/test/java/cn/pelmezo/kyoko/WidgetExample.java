/*
 * Walks one widget through its life and prints what it shows at each step. A launcher widget is
 * added, and a tap on its placeholder starts MainActivity. The JavaScript call is then played with
 * a card read from a properties file. If that call leaves the promise waiting on a pin request,
 * the launcher either accepts it or lets 30 seconds pass. After the downloads finish, the widget's
 * views are printed again. All state passes through local variables, in this order.
 */
package cn.pelmezo.kyoko;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.FileReader;
import java.io.Reader;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.pelmezo.kyoko.widget.WidgetModule;

/**
 * The start: plays the launcher's and the JavaScript side's parts around the app, on a card from a
 * properties file, and prints what the widget shows. Run it with
 * mvn test -Dtest=WidgetExample -Dcard=example/card.properties [-Dcall=installWidget] [-DappWidgetId=N] [-Daccept=false]
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetExample {
    @Test
    public void run() throws Exception {
        Properties properties = new Properties();
        // The card file comes from the "card" system property and defaults to
        // example/card.properties.
        try (Reader reader = new FileReader(System.getProperty("card", "example/card.properties"))) {
            properties.load(reader);
        }
        // Every value is copied as a string, so Hosts.Card reports each field as a string or, if
        // it is absent, as null.
        Map<String, String> fields = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            fields.put(name, properties.getProperty(name));
        }

        int widgetId = Hosts.addWidget();
        System.out.println("The launcher added widget " + widgetId + ".");
        print(widgetId);

        // Tapping the placeholder returns the intent of the activity it starts, so the started
        // app's intent carries the appWidgetId extra.
        Intent tap = Hosts.tap(Hosts.launcher().getViewFor(widgetId).findViewById(R.id.widget_init_placeholder));
        MainActivity activity = Hosts.startApp(tap);
        System.out.println("The tap started " + activity.getLocalClassName()
                + " with appWidgetId " + activity.getIntent().getIntExtra("appWidgetId", -1) + ".");

        WidgetModule module = Hosts.widgetModule(activity);
        Hosts.Outcome promise = new Hosts.Outcome();
        // Pinning is turned on before either call; without it, installWidget rejects at once with
        // 403.
        Hosts.launcher().setRequestPinAppWidgetSupported(true);
        if ("installWidget".equals(System.getProperty("call"))) {
            System.out.println("JavaScript calls installWidget(card).");
            module.installWidget(new Hosts.Card(fields), promise);
        } else {
            // The id defaults to the widget just added and is parsed as a double to match
            // updateWidget's parameter. For example, -DappWidgetId=7 passes 7.0.
            double id = Double.parseDouble(System.getProperty("appWidgetId", String.valueOf(widgetId)));
            System.out.println("JavaScript calls updateWidget(" + id + ", card).");
            module.updateWidget(id, new Hosts.Card(fields), promise);
        }

        // A promise that is still unset here means the module is waiting for the launcher to
        // answer a pin request.
        if (promise.settled == null) {
            if (Boolean.parseBoolean(System.getProperty("accept", "true"))) {
                // acceptPin binds the highest provider id and sends its update; widgetId moves to
                // that widget so the final print shows it.
                widgetId = Hosts.acceptPin();
                System.out.println("The launcher accepted the pin request and added widget " + widgetId + ".");
            } else {
                System.out.println("The launcher leaves the pin request unanswered for 30 s.");
                // The module rejects with 401 when no update arrives within these 30 seconds.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            }
        }
        Hosts.awaitDownloads();
        print(widgetId);
    }

    private static void print(int widgetId) {
        View view = Hosts.launcher().getViewFor(widgetId);
        System.out.println("Widget " + widgetId + ":");
        String[] names = { "widget_init_placeholder", "widget_layout_main_img", "widget_layout_back_img", "widget_layout_front_img" };
        int[] ids = { R.id.widget_init_placeholder, R.id.widget_layout_main_img, R.id.widget_layout_back_img, R.id.widget_layout_front_img };
        // When the launcher has no view for the id, the loop prints nothing, and "rotates" below
        // prints false.
        for (int i = 0; view != null && i < ids.length; i++) {
            View child = view.findViewById(ids[i]);
            // Some templates lack a view; single_goods, for example, has no back image.
            if (child == null) {
                System.out.println("  " + names[i] + ": not in the layout");
                continue;
            }
            String shows = "shown";
            if (child instanceof ImageView) {
                BitmapDrawable drawable = (BitmapDrawable) ((ImageView) child).getDrawable();
                shows = drawable == null ? "no image" : "image " + drawable.getBitmap().getWidth() + "x" + drawable.getBitmap().getHeight();
            }
            // Each view is tapped. tap returns null when nothing starts, so only views with a
            // click intent get the "a tap opens" part.
            Intent opens = Hosts.tap(child);
            System.out.println("  " + names[i] + ": " + shows + (opens == null ? "" : ", a tap opens "
                    + opens.getComponent().getShortClassName() + " with appWidgetId " + opens.getIntExtra("appWidgetId", -1)));
        }
        System.out.println("  rotates: " + (view instanceof ViewGroup && ((ViewGroup) view).getLayoutAnimation() != null));
        // A non-empty stored id means the module kept a card that the provider has not drawn, such
        // as when an image did not answer 200.
        String stored = Hosts.storedCard();
        System.out.println("  card still stored: " + (stored.isEmpty() ? "no" : "yes, id " + stored));
    }
}
