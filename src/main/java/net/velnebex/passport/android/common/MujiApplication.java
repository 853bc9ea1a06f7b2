/*
 * Process-wide application object that sets up shared state when the process starts. On creation
 * it publishes itself and the application context through static fields and installs an activity
 * counter. It then starts a shopping cart status fetch, builds the marketing SDK modules one after
 * another, and creates a notification channel. The listener lists are static and copy-on-write,
 * and the notify methods walk them on the caller's thread. The instance and appContext fields
 * start out null and are assigned in onCreate, so code that reads them earlier gets null.
 */
package net.velnebex.passport.android.common;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import app.api.ShoppingCartStatusRequest;
import app.model.Gift;
import app.util.AdobeConfigCallback;
import app.util.BuildFlavor;
import app.util.ClientHolder;

import com.adobe.marketing.mobile.Analytics;
import com.adobe.marketing.mobile.Core;
import com.adobe.marketing.mobile.Identity;
import com.adobe.marketing.mobile.IdentityCore;
import com.adobe.marketing.mobile.IdentityModuleDetails;
import com.adobe.marketing.mobile.InvalidInitException;
import com.adobe.marketing.mobile.LifecycleCore;
import com.adobe.marketing.mobile.LifecycleModuleDetails;
import com.adobe.marketing.mobile.Log;
import com.adobe.marketing.mobile.LoggingMode;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.marketing.mobile.SignalCore;
import com.adobe.marketing.mobile.SignalModuleDetails;
import com.adobe.marketing.mobile.UserProfileCore;
import com.adobe.marketing.mobile.UserprofileModuleDetails;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.velnebex.passport.android.fi.R;

public class MujiApplication extends Application {

    /**
     * Assigned in onCreate to the running application; null before that.
     */
    public static MujiApplication instance = null;

    /**
     * Copy-on-write lists: each notify loop iterates over a snapshot, so a listener may add or
     * remove listeners during its callback without a ConcurrentModificationException. Each change
     * copies the backing array.
     */
    public static List<DimensionListener> dimensionListeners = new CopyOnWriteArrayList();
    public static List<StateListener> stateListeners = new CopyOnWriteArrayList();
    public static List<VisibilityListener> visibilityListeners = new CopyOnWriteArrayList();
    public static List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList();

    public static abstract interface ProductListener {
        public abstract void onProductsLoaded(List<Gift> products, int position);
    }

    public static abstract interface DimensionListener {
        public abstract void onDimensionChanged(int width, int height);
    }

    public static abstract interface StateListener {
        public abstract void onStateChanged(boolean isActive);
    }

    public static abstract interface VisibilityListener {
        public abstract void onVisibilityChanged(boolean isVisible);
    }

    public static abstract interface ConnectionListener {
        public abstract void onConnectionChanged(boolean isConnected);

    }

    /**
     * Application context stored in onCreate for callers that have no Context of their own.
     */
    public static Context appContext;

    public static int pendingCount;

    public static int retryCount;

    public static int errorCount;

    public static List<ProductListener> productListeners = new CopyOnWriteArrayList();
    public static List<Object> observers = new CopyOnWriteArrayList<>();


    // Number of activities currently started
    public int startedActivityCount = 0;


    /**
     * Set to false in onCreate just before the SDK modules are built.
     */
    public boolean isInitialized;

    @Override
    public void onCreate() {
        super.onCreate();

        // The instance and context are published before the cart request and SDK setup below,
        // which receive them.
        instance = this;

        appContext = getApplicationContext();

        ClientHolder.instance = new ClientHolder();

        // Counts activities between onStart and onStop: A starts (1), B starts (2), A stops (1). A
        // count above zero therefore means some activity is started.
        registerActivityLifecycleCallbacks(new ActivityCounter());
        ShoppingCartStatusRequest cartStatusRequest = new ShoppingCartStatusRequest(appContext);
        cartStatusRequest.fetchShoppingCartStatus(true);

        isInitialized = false;
        // The SDK core receives this application before any module below is built.
        MobileCore.e(this);



        // LoggingMode.DEBUG is applied only when the PRODUCTION flavor's string differs from
        // "production".
        if (!"production".equals(BuildFlavor.PRODUCTION.getFlavor())) {
            Log.b = LoggingMode.DEBUG;
        }
        // Each module follows one pattern: fetch the core, throw InvalidInitException if it is
        // null, and turn any constructor failure into InvalidInitException. The empty outer catch
        // swallows that exception, so the first failure skips every later module and the config
        // callback while app start carries on.
        try {
            Analytics.c();
            final Core core1 = MobileCore.b();
            if (core1 == null) {
                throw new InvalidInitException();
            }
            try {
                new UserProfileCore(core1.b, new UserprofileModuleDetails());
            } catch (final Exception exception) {
                throw new InvalidInitException();
            }

            final Core core2 = MobileCore.b();
            if (core2 == null) {
                throw new InvalidInitException();
            }
            try {
                // Only the identity module is kept in a static field; the other modules are built
                // and not stored here.
                Identity.a = new IdentityCore(core2.b, new IdentityModuleDetails());
            } catch (final Exception exception) {
                throw new InvalidInitException();
            }

            final Core core3 = MobileCore.b();
            if (core3 == null) {
                throw new InvalidInitException();
            }
            try {
                new LifecycleCore(core3.b, new LifecycleModuleDetails());
            } catch (final Exception exception) {
                throw new InvalidInitException();
            }

            final Core core4 = MobileCore.b();
            if (core4 == null) {
                throw new InvalidInitException();
            }
            try {
                new SignalCore(core4.b, new SignalModuleDetails());
            } catch (final Exception exception) {
                throw new InvalidInitException();
            }

            // Handed to the SDK core only after all four modules were built, and constructed with
            // the application instance.
            MobileCore.f(new AdobeConfigCallback(instance));
        } catch (Exception e) {
        }

        // Creating a channel whose ID already exists does not add a second one, so running this on
        // every process start keeps a single channel.
        if (getApplicationContext() != null) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                    .getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                String description = getString(R.string.notification_channel_01_name);
                NotificationChannel channel = new NotificationChannel("muji_channel_01", description, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }


    /**
     * The count rises in onActivityStarted and falls in onActivityStopped; the other callbacks do
     * nothing.
     */
    public class ActivityCounter implements Application.ActivityLifecycleCallbacks {


        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivityCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivityCount--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    public void onAppReady() {

    }


    public static void reset() {
    }

    /**
     * Calls each connection listener on the caller's thread in registration order. An exception
     * from one listener stops the loop and reaches the caller.
     */
    public static void notifyConnectionChanged(boolean isConnected) {
        for (ConnectionListener listener : connectionListeners) {
            listener.onConnectionChanged(isConnected);
        }
    }


    /**
     * Same delivery as notifyConnectionChanged, for visibility listeners.
     */
    public static void notifyVisibilityChanged(boolean newVisibility) {
        for (VisibilityListener listener : visibilityListeners) {
            listener.onVisibilityChanged(newVisibility);
        }
    }
}
