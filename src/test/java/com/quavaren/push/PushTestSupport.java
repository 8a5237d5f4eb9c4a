package com.quavaren.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.quavaren.push.dashboard.PushDashboard;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Sets up what an app has before it calls Jacapush.initialize(): Firebase, and here the stand-in
 * dashboard that the builder is pointed at. Resets the process singletons after each test.
 */
abstract class PushTestSupport {
    static final String USERNAME = "app";
    static final String PASSWORD = "secret";

    Application app;
    PushDashboard dashboard;

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dashboard = new PushDashboard(USERNAME, PASSWORD);
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:1234567890:android:0123456789abcdef")
                .setApiKey("test-api-key")
                .setProjectId("jacapush-test")
                .build());
    }

    @After
    public void tearDownApp() throws Exception {
        dashboard.stop();
        FirebaseApp.clearInstancesForTest();
        reset(Jacapush.class, "__instance");
        reset(InstanceId.class, "__identifier");
    }

    Jacapush initialize(final String password) {
        Jacapush.initialize(new Jacapush.Builder(app, USERNAME, password).baseUrl(dashboard.url()));
        return Jacapush.getInstance();
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    static void await(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void reset(final Class<?> type, final String name) throws Exception {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
