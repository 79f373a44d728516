/*
 * Tests the widget from both hosts' sides. Before each test, a local HTTP server serves the files
 * under example/, the launcher adds a widget, and MainActivity is started from a tap on its
 * placeholder to obtain WidgetModule. Each test calls updateWidget or installWidget with a card
 * whose image URLs point at that server. It then checks how the promise settled, which views and
 * image widths the widget shows, where taps lead and whether the card stays stored.
 */
package cn.pelmezo.kyoko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.pelmezo.kyoko.widget.WidgetModule;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private HttpServer images;
    private int widgetId;
    private WidgetModule module;
    /**
     * JUnit builds a new test instance for each test, so every test starts with an unsettled
     * promise.
     */
    private final Hosts.Outcome promise = new Hosts.Outcome();

    @Before
    public void startApp() throws Exception {
        // The images' host: example/ served on this machine; a missing file answers 204, not 200.
        images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A request path such as /main.png maps to example/main.png.
        images.createContext("/", exchange -> {
            Path file = Path.of("example", exchange.getRequestURI().getPath());
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // A length of -1 tells HttpServer that no body follows, which fits the 204 answer for
            // missing files.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 204, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        images.start();
        widgetId = Hosts.addWidget();
        // Starting from the tap's intent gives the activity the appWidgetId extra, as a real
        // widget tap would.
        MainActivity activity = Hosts.startApp(Hosts.tap(view(R.id.widget_init_placeholder)));
        module = Hosts.widgetModule(activity);
    }

    @After
    public void stopImages() {
        images.stop(0);
    }

    private Hosts.Card card(String template, String animate, String main) {
        // The server was bound to port 0, so the URL uses the port the system actually chose.
        String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/";
        Map<String, String> fields = new HashMap<>();
        fields.put("id", "1001");
        fields.put("name", "card");
        // Only the main image varies, so a test can point it at a file that does not exist.
        fields.put("main", url + main);
        fields.put("back", url + "back.png");
        fields.put("front", url + "front.png");
        fields.put("template", template);
        fields.put("animate", animate);
        return new Hosts.Card(fields);
    }

    private void update(Hosts.Card card) throws InterruptedException {
        module.updateWidget((double) widgetId, card, promise);
        // Waiting for the downloads lets the provider redraw before the test reads any views.
        Hosts.awaitDownloads();
    }

    private View view(int id) {
        return Hosts.launcher().getViewFor(widgetId).findViewById(id);
    }

    private int imageWidth(int id) {
        // The images in example/ differ in width, which shows which file landed in each view; the
        // tests expect main 64, back 96 and front 32.
        return ((BitmapDrawable) ((ImageView) view(id)).getDrawable()).getBitmap().getWidth();
    }

    private void assertTapOpensApp(int viewId) {
        Intent opened = Hosts.tap(view(viewId));
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(widgetId, opened.getIntExtra("appWidgetId", -1));
    }

    @Test
    public void widgetWithNoCardShowsPlaceholderThatOpensApp() {
        assertNull(view(R.id.widget_layout_main_img));
        assertTapOpensApp(R.id.widget_init_placeholder);
    }

    @Test
    public void updateWidgetDrawsCardOnExistingWidget() throws Exception {
        update(card("fanhua", "", "main.png"));
        assertEquals("resolved 200", promise.settled);
        assertEquals(64, imageWidth(R.id.widget_layout_main_img));
        assertEquals(96, imageWidth(R.id.widget_layout_back_img));
        assertEquals(32, imageWidth(R.id.widget_layout_front_img));
        assertTapOpensApp(R.id.widget_layout_front_img);
        // A card that was drawn is no longer stored.
        assertEquals("", Hosts.storedCard());
    }

    @Test
    public void installWidgetPinsNewWidgetThatDrawsCard() throws Exception {
        Hosts.launcher().setRequestPinAppWidgetSupported(true);
        module.installWidget(card("jiamian", "", "main.png"), promise);
        // The user takes a few seconds to confirm the launcher's pin dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Before the launcher answers the pin request, five seconds pass without the promise
        // settling.
        assertNull(promise.settled);
        // widgetId moves to the pinned widget so that view() reads that widget.
        widgetId = Hosts.acceptPin();
        Hosts.awaitDownloads();
        assertEquals("resolved 200", promise.settled);
        assertEquals(64, imageWidth(R.id.widget_layout_main_img));
    }

    @Test
    public void appStartsFromLauncherIcon() {
        Intent icon = Hosts.context().getPackageManager().getLaunchIntentForPackage(Hosts.context().getPackageName());
        assertEquals(MainActivity.class.getName(), Hosts.startApp(icon).getComponentName().getClassName());
    }

    @Test
    public void updateWidgetRejectsIdZero() {
        module.updateWidget(0.0, card("jiamian", "", "main.png"), promise);
        assertEquals("rejected 404: appWidgetId is empty", promise.settled);
    }

    @Test
    public void imageThatDoesNotAnswer200DrawsNothingAndKeepsCard() throws Exception {
        // missing.png answers 204, so the placeholder stays and card 1001 stays stored.
        update(card("jiamian", "", "missing.png"));
        assertNotNull(view(R.id.widget_init_placeholder));
        assertEquals("1001", Hosts.storedCard());
    }

    @Test
    public void layoutFollowsTemplateAndAnimate() throws Exception {
        update(card("yuanwei", "rotate", "main.png"));
        assertNotNull(((ViewGroup) Hosts.launcher().getViewFor(widgetId)).getLayoutAnimation());
        update(card("yuanwei", "", "main.png"));
        assertNull(((ViewGroup) Hosts.launcher().getViewFor(widgetId)).getLayoutAnimation());

        // The single_goods layout has no back image, and a tap on its main image opens the app.
        update(card("single_goods", "", "main.png"));
        assertEquals(64, imageWidth(R.id.widget_layout_main_img));
        assertNull(view(R.id.widget_layout_back_img));
        assertTapOpensApp(R.id.widget_layout_main_img);

        // An unknown template still draws the main image.
        update(card("unknown", "", "main.png"));
        assertEquals(64, imageWidth(R.id.widget_layout_main_img));
    }

    @Test
    public void pinRequestWithNoUpdateIn30sRejects401() {
        Hosts.launcher().setRequestPinAppWidgetSupported(true);
        // An id 100 above the added widget's id is not bound, so with pinning on, the call waits
        // on a pin request.
        module.updateWidget(widgetId + 100.0, card("jiamian", "", "main.png"), promise);
        assertNull(promise.settled);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("rejected 401: please check permission", promise.settled);
    }

    @Test
    public void launcherThatCantPinRejects403() {
        // Pinning is not switched on here, so the promise rejects synchronously.
        module.installWidget(card("jiamian", "", "main.png"), promise);
        assertEquals("rejected 403: no support install", promise.settled);
    }
}
