package ru.priberel.otcommerce;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import backend.ShopBackend;
import ru.priberel.otcommerce.config.AppConfig;

/** Starts the stand-in backend, points AppConfig at it and runs MainActivity against it. */
public abstract class AppTest {

    protected ShopBackend backend;
    protected MainActivity activity;

    @Before
    public void startBackend() throws Exception {
        backend = new ShopBackend();
        AppConfig.baseUrl = backend.baseUrl();
        AppConfig.demoSuffix = "_app_demo";
        AppConfig.demoMode = false;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** Runs the main looper until the condition holds; ConfigLoader answers from a real thread. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not met in time");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    protected boolean shown(int id) {
        View v = activity.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }
}
