/*
 * Draws the home-screen widget from the item that WidgetModule stores in the "MITAKO_WIDGET_DATA"
 * preferences. With no stored id, onUpdate shows a placeholder that opens MainActivity. Otherwise
 * it downloads the main, back and front image URLs on a worker thread and hands the bitmaps back
 * through handler. There updateAppWidget picks a layout from the template and animate strings,
 * sets the bitmaps and a click intent, and the preferences are then cleared. onReceive also
 * reports each update broadcast to WidgetModule so a pending pin request is resolved. DrawImage
 * carries key, URL and bitmap through this path, and MessageObj pairs the results with their
 * callback.
 */
package cn.pelmezo.kyoko.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import cn.pelmezo.kyoko.MainActivity;
import cn.pelmezo.kyoko.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class WidgetOneProvider extends AppWidgetProvider {
    private int requestCode = this.hashCode();
    /**
     * Filled lazily by getWidgetManager.
     */
    private AppWidgetManager appWidgetManager;

    /**
     * Only appWidgetIds[0] is drawn. WidgetModule's broadcast passes exactly that one id. The
     * stored data is not keyed by widget id, so every instance reads the same item.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.d("[MITAKO] appWidgetIds", appWidgetIds.toString());

        if (context == null || appWidgetManager == null) {
            Log.d("[MITAKO] onUpdate no", "context null or appWidgetManager null");
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("MITAKO_WIDGET_DATA", Context.MODE_PRIVATE);
        String id = sharedPreferences.getString("id", "");
        Log.d("[MITAKO] onUpdate", id);

        // An empty id means nothing is stored. That is also the state after an earlier draw
        // cleared the preferences, so a later update without a new write from WidgetModule shows
        // the placeholder.
        if (id.equals("")) {
            this.updateAppWidgetDefault(context, appWidgetManager, appWidgetIds[0]);
            return;
        }

        // Entries are added in the order main, back, front, and empty URLs are left out. For
        // example, stored main and front with an empty back give a list of two.
        ArrayList<DrawImage> imgArr = new ArrayList<DrawImage>();
        String main = sharedPreferences.getString("main", "");
        String back = sharedPreferences.getString("back", "");
        String front = sharedPreferences.getString("front", "");
        if (!main.equals("")) {
            imgArr.add(new DrawImage("main", main));
        }
        if (!back.equals("")) {
            imgArr.add(new DrawImage("back", back));
        }
        if (!front.equals("")) {
            imgArr.add(new DrawImage("front", front));
        }
        Log.d("[MITAKO] imgArr", imgArr.toString());

        // The callback runs only after every download succeeds, on the handler's thread. On any
        // failure it never runs, so nothing is drawn and the preferences are kept.
        this.downloadImages(imgArr, (ArrayList<DrawImage> images) -> {
            Log.d("[MITAKO] onUpdate", images.toString());
            updateAppWidget(context, appWidgetManager, appWidgetIds[0], images, sharedPreferences);

            // 清除remoteView占用的卡片数据
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // clear removes every key, including template and animate. updateAppWidget has already
            // read them synchronously just above.
            editor.clear();
            editor.commit();
        });
    }

    /**
     * Shows the initial layout and makes its placeholder open MainActivity with the widget id as
     * an extra. Exceptions are only logged.
     */
    private void updateAppWidgetDefault(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        try {
            int layoutId = R.layout.widget_one_initial_layout;
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);

            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("appWidgetId", appWidgetId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Putting the intent's own URI in its data makes intents for different widget ids
            // unequal. For example, ids 3 and 5 give different data. Without this, getActivity
            // with request code 0 would return one shared PendingIntent carrying a single id.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            PendingIntent pendingIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            remoteViews.setOnClickPendingIntent(R.id.widget_init_placeholder, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        } catch (Exception e) {
            Log.d("ERROR", e.getMessage());
        }
    }

    /**
     * Most templates have a rotate layout chosen when animate is "rotate". For example, "fanhua"
     * with "rotate" gives widget_one_fanhua_rotate, and with "" gives widget_one_fanhua. An
     * unknown template leaves the widget unchanged.
     */
    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
            ArrayList<DrawImage> imgArr, SharedPreferences sharedPreferences) {
        String template = sharedPreferences.getString("template", "");
        sharedPreferences.getString("name", "MITAKO");
        String animate = sharedPreferences.getString("animate", "");

        try {
            int layoutId = 0;
            if (template.equals("jiamian")) {
                if (animate.equals("rotate")) {
                    layoutId = R.layout.widget_one_jiamian_rotate;
                } else {
                    layoutId = R.layout.widget_one_jiamian;
                }

            } else if (template.equals("huaxinfeng")) {
                layoutId = R.layout.widget_one_huaxinfeng;

            } else if (template.equals("fanhua")) {
                if (animate.equals("rotate")) {
                    layoutId = R.layout.widget_one_fanhua_rotate;
                } else {
                    layoutId = R.layout.widget_one_fanhua;
                }

            } else if (template.equals("yuanwei")) {
                if (animate.equals("rotate")) {
                    layoutId = R.layout.widget_one_yuanwei_rotate;
                } else {
                    layoutId = R.layout.widget_one_yuanwei;
                }

            } else if (template.equals("tianshiemo")) {
                if (animate.equals("rotate")) {
                    layoutId = R.layout.widget_one_tianshiemo_rotate;
                } else {
                    layoutId = R.layout.widget_one_tianshiemo;
                }

            } else if (template.equals("xiaobeiwo")) {
                if (animate.equals("rotate")) {
                    layoutId = R.layout.widget_one_xiaobeiwo_rotate;
                } else {
                    layoutId = R.layout.widget_one_xiaobeiwo;
                }

            } else if (template.equals("single_goods")) {
                // 这里只画商品主图
                if (animate.equals("rotate")) {
                    layoutId = R.layout.widget_one_single_rotate;
                } else {
                    layoutId = R.layout.widget_one_single;
                }

            } else if (template.equals("moshumao")) {
                layoutId = R.layout.widget_one_moshumao;

            } else  if (template.equals("kapianbaohudai")) {
                layoutId = R.layout.widget_one_kapianbaohudai;

            } else  if (template.equals("tianshiemo_spu")) {
                if (animate.equals("rotate")) {
                    layoutId = R.layout.widget_one_tianshiemo_spu_rotate;
                } else {
                    layoutId = R.layout.widget_one_tianshiemo_spu;
                }
            } else  if (template.equals("diancangjia")) {
                layoutId = R.layout.widget_one_diancangjia;
            } else  if (template.equals("shiyueshenpanyuan")) {
                if (animate.equals("rotate")) {
                    layoutId = R.layout.widget_one_shiyueshenpanyuan_rotate;
                } else {
                    layoutId = R.layout.widget_one_shiyueshenpanyuan;
                }
            } else  if (template.equals("shiyueshenpanfang")) {
                layoutId = R.layout.widget_one_shiyueshenpanyuan;
            } else  if (template.equals("dearestmarryme")) {
                if (animate.equals("rotate")) {
                    layoutId = R.layout.widget_one_dearestmarryme_rotate;
                } else {
                    layoutId = R.layout.widget_one_dearestmarryme;
                }
            }

            // 0 here means no template branch matched.
            if (layoutId <= 0) {
                return;
            }

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId /* 获取自定义layout */);
            Log.d("[MITAKO] draw::", template);

            // 画图
            for (int i = 0; i < imgArr.size(); i++) {
                DrawImage item = imgArr.get(i);
                if (item.bitmap == null) continue;
                if (item.key.equals("main")) {
                    remoteViews.setImageViewBitmap(R.id.widget_layout_main_img, item.bitmap);
                } else if (item.key.equals("back")) {
                    remoteViews.setImageViewBitmap(R.id.widget_layout_back_img, item.bitmap);
                } else if (item.key.equals("front")) {
                    remoteViews.setImageViewBitmap(R.id.widget_layout_front_img, item.bitmap);
                }
            }

            // 点击跳转
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("appWidgetId", appWidgetId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            PendingIntent pendingIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            
            // single_goods takes clicks on the main image, which fits its note that only the main
            // image is drawn. Every other template takes clicks on the front image.
            if (template.equals("single_goods")) {
                remoteViews.setOnClickPendingIntent(R.id.widget_layout_main_img, pendingIntent);
            } else {
                remoteViews.setOnClickPendingIntent(R.id.widget_layout_front_img, pendingIntent);
            }

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        } catch (Exception e) {
            Log.d("ERROR", e.getMessage());
        }
    }

    private void updateAppWidgetGif(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
            ArrayList<Bitmap> imgArr) {
        try {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_one_jiamian /* 获取自定义layout */);
    
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("appWidgetId", appWidgetId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
    
            PendingIntent pendingIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            remoteViews.setOnClickPendingIntent(R.id.widget_layout_front_img, pendingIntent);
    
            while (true) {
                for (int i = 0; i < imgArr.size(); i++) {
                    appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    
                    Thread.sleep(1000 / 4);
                }
            }
        } catch (Exception e) {
            Log.d("ERROR", e.getMessage());
        }
    }

    /**
     * Runs on a new thread because Android forbids network I/O on the main thread. URLs are
     * fetched one after another. Only when all of them answer 200 is message 0 posted with the
     * list and callback. The first other status, or an IOException such as a malformed URL or a
     * connect timeout after 10 s, posts -1 instead, which handleMessage ignores.
     */
    private void downloadImages(ArrayList<DrawImage> imgArr, ImageLoadCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    ArrayList<DrawImage> res = new ArrayList<DrawImage>();
                    boolean hasFail = false;
                    for (int i = 0; i < imgArr.size(); i++) {
                        DrawImage item = imgArr.get(i);
                        URL url = new URL(item.url);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setConnectTimeout(10000);
                        int responseCode = connection.getResponseCode();
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            hasFail = true;
                            connection.disconnect();
                            handler.sendEmptyMessage(-1);
                            break;
                        }

                        InputStream inputStream = connection.getInputStream();
                        // decodeStream returns null for data it cannot decode. The item is still
                        // kept, and updateAppWidget then skips it.
                        item.bitmap = BitmapFactory.decodeStream(inputStream);

                        // res holds the same DrawImage objects as imgArr, now with their bitmaps
                        // filled in.
                        res.add(item);

                        inputStream.close();
                        connection.disconnect();
                    }

                    if (hasFail) {
                        return;
                    }

                    Message msg = Message.obtain();

                    MessageObj msgObj = new MessageObj();
                    msgObj.images = res;
                    msgObj.callback = callback;
                    msg.obj = msgObj;

                    msg.what = 0;
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(-1);
                }
            }

        }.start();
    }

    private void downloadGif(Context context, String gifUrl, final GifImageLoadCallback callback) {
        // 将gif图片加载到集合中
        ArrayList<Bitmap> gifList = new ArrayList<>();

        RequestBuilder<GifDrawable> requestBuilder = Glide.with(context).asGif().load(gifUrl);
        requestBuilder.listener(new RequestListener<GifDrawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target,
                    boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target,
                    DataSource dataSource, boolean isFirstResource) {
                try {
                    // 利用反射获取gif帧
                    Drawable.ConstantState state = resource.getConstantState();
                    Field frameLoaderField = state.getClass().getDeclaredField("frameLoader");
                    frameLoaderField.setAccessible(true);

                    Object gifFrameLoader = frameLoaderField.get(state);
                    Field gifDecoderField = gifFrameLoader.getClass().getDeclaredField("gifDecoder");
                    gifDecoderField.setAccessible(true);

                    StandardGifDecoder gifDecoder = (StandardGifDecoder) gifDecoderField.get(gifFrameLoader);

                    for (int i = 0; i < gifDecoder.getFrameCount(); i++) {
                        gifDecoder.advance();

                        gifList.add(gifDecoder.getNextFrame());
                    }

                    callback.onGifImageLoad(gifList);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }
        });
        requestBuilder.submit();
    }

    /**
     * 收到 WidgetModule 发送的 AppWidgetManager.ACTION_APPWIDGET_UPDATE 广播
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive must run first: it turns an update broadcast into the onUpdate call.
        // onUpdate only starts the download, so the pin promise below resolves before the widget
        // is drawn.
        super.onReceive(context, intent);
        System.out.println("[MITAKO] onReceive:" + intent.getAction());
        // Any update broadcast counts as a successful pin. That includes the one the system sends
        // for a newly placed widget and WidgetModule's own update broadcast.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            WidgetModule.installWidgetSuccess();
        }
    }

    /**
     * 小组件第一个实例被创建，可进行相应的初始化操作
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    /**
     * 本方法是在小部件的属性被改变的时候被触发（比如说大小）
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
            Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * 每从桌面删除一个挂件，就会调用此方法。
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * 当应用内所有的窗口小部件实例被清除就会调用该方法。
     * 如我们有两个小部件控件，当我们将两个都删除时，就会调用该方法。
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    /**
     * Returns the cached manager, fetching it on first use.
     */
    private AppWidgetManager getWidgetManager(Context context) {
        if (appWidgetManager == null) {
            appWidgetManager = AppWidgetManager.getInstance(context);
        }
        return appWidgetManager;
    }

    /**
     * A Handler built without a Looper binds to the thread that creates the provider. A broadcast
     * receiver is created and run on the main thread, so handleMessage and the image callback run
     * there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only code 0 carries results. -1 from a failed download matches no case and is
            // dropped.
            switch (msg.what) {
                case 0:
                    MessageObj msgObj = (MessageObj) msg.obj;
                    System.out.println("[MITAKO] download res:" + msg.obj.toString());
                    msgObj.callback.onImageLoad(msgObj.images);
                    break;
            }
        }
    };

    /**
     * Receives the images that were present, in main, back, front order, each with its bitmap or
     * null.
     */
    interface ImageLoadCallback {
        public void onImageLoad(ArrayList<DrawImage> images);
    }

    interface GifImageLoadCallback {
        public void onGifImageLoad(ArrayList<Bitmap> images);
    }

    /**
     * key picks the target view ("main", "back" or "front"). url is fetched by downloadImages,
     * which also fills bitmap, and bitmap stays null if decoding fails.
     */
    class DrawImage {
        private String key;
        private String url;
        private Bitmap bitmap;

        public DrawImage(String key, String url) {
            this.key = key;
            this.url = url;
        }
    }

    /**
     * Lets the single Message.obj slot carry both the results and the callback to call with them.
     */
    class MessageObj {
        private ImageLoadCallback callback;
        private ArrayList<DrawImage> images;
    }
}
