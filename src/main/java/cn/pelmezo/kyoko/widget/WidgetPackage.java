/*
 * Gives React Native a single native module, WidgetModule, built on the context that React passes
 * in, and no JavaScript modules or view managers. This is what lets the app's JavaScript call the
 * widget code.
 */
package cn.pelmezo.kyoko.widget;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers WidgetModule with React Native, so that the app's JavaScript can call it.
 */
public class WidgetPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new WidgetModule holding the context that React hands in.
        // Hosts.widgetModule takes element 0 of this list.
        return Collections.singletonList(new WidgetModule(reactContext));
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
