package com.aldezo.selfpay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * What Android does for the app and Robolectric leaves to the caller: it opens the activities the app starts (one
 * task, a back stack), runs the services it starts and stops, and keeps the main looper's clock going with real time,
 * since the app's timers run on their own threads. Bound services are Robolectric's own (robolectric.bindRealServices).
 * Each host is a new process for the app: the repositories' singletons open this test's database again.
 */
public class KioskHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private boolean printScreens;
    private int startId;

    public KioskHost() {
        try {
            for (String repo : "ApsAdvertising CardPayRule CashOptRecord ChargeRecord ChargeScheme Discount Garage Holiday Passage RechargeRecord VoidOrder".split(" ")) {
                Field instance = Class.forName("com.aldezo.selfpay.db.repo." + repo + "Repo").getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // What the manifest's androidx.startup provider does at start-up, which Robolectric does not run
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer.class);
    }

    public KioskHost printScreens() {
        printScreens = true;
        return this;
    }

    public <T extends Activity> T launch(Class<T> cls) {
        return launch(new Intent(app, cls));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) {
        ActivityController<? extends Activity> top = stack.peek();
        if (top != null) {
            top.pause();
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            stack.push(controller);
            if (top != null && !top.get().isFinishing()) {
                top.stop();
            }
            shown();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity on top of the back stack: the screen shown. */
    public Activity screen() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Runs the app for about ms of real time, doing what Android would do between. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            step();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
        step();
    }

    /** Runs until the screen shown is of the given class, at most ms; returns it or null. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> cls, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cls.isInstance(screen()) && System.currentTimeMillis() < end) {
            run(50);
        }
        return cls.isInstance(screen()) ? (T) screen() : null;
    }

    /** Ends what the app runs (activities, started services), so that its timers stop before the next test. */
    public void close() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> controller = stack.pop();
            controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            launch(intent);
        }
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            done.pause();
            if (!stack.isEmpty()) {
                stack.peek().restart().resume();
            }
            done.stop().destroy();
            shown();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (bound(intent)) {
            return; // Robolectric lists bindService's intents as started too; the bound instance is the service
        }
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Whether Robolectric's real bound services hold this service (one instance, as on Android). */
    private static boolean bound(Intent intent) {
        try {
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Field field = ShadowInstrumentation.class.getDeclaredField("realBoundServices");
            field.setAccessible(true);
            Object realBoundServices = field.get(instrumentation);
            Field records = realBoundServices.getClass().getDeclaredField("records");
            records.setAccessible(true);
            synchronized (realBoundServices) {
                return ((Map<?, ?>) records.get(realBoundServices)).containsKey(intent.getComponent());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void shown() {
        if (printScreens) {
            System.out.println("screen: " + (screen() == null ? "none" : screen().getClass().getSimpleName()));
        }
    }
}
