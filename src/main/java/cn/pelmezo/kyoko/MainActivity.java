package cn.pelmezo.kyoko;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import java.util.Arrays;
import java.util.List;

import cn.pelmezo.kyoko.widget.WidgetPackage;

/**
 * The app's only screen. A widget tap starts it with the extra "appWidgetId"; the JavaScript app
 * reads it and calls WidgetModule, which WidgetPackage registers.
 */
public class MainActivity extends ReactActivity {
    @Override
    protected String getMainComponentName() {
        return "kyoko";
    }

    @Override
    protected boolean getUseDeveloperSupport() {
        return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
        return Arrays.asList(new MainReactPackage(), new WidgetPackage());
    }
}
