/*
 * Drives the app under Robolectric for tests: a test makes one host, launches an activity, calls
 * run or waitFor, and ends with close. Each step idles the main looper and drains Robolectric's
 * recorded intents in a fixed order: started services, then stopped services, then started
 * activities. It then pops finished activities. Started services are kept by class name, and
 * reflection into Robolectric's private bound-service records lets a start and a bind reach one
 * object.
 */
package com.aldezo.selfpay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.aldezo.selfpay.util.DateUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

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
 * since the app's timers run on their own threads. Bound services are Robolectric's own (robolectric.bindRealServices);
 * a service that the app starts and then binds is one instance, as on Android.
 * Each host is a new process for the app: the repositories' singletons open this test's database again.
 */
public class KioskHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Holds one controller per service class name, and an entry exists only for services started
     * through this host.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Marks Robolectric's record of a bound service as started here too, so that an unbind does not destroy it. */
    private final ServiceConnection started = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) { }

        public void onServiceDisconnected(ComponentName name) { }
    };
    /**
     * Per component, holds the connections already taken as a bind's listed intent, compared by
     * identity. bind uses this to tell a new bind from a real start.
     */
    private final Map<ComponentName, Set<ServiceConnection>> binds = new HashMap<>();
    private boolean printScreens;
    /**
     * Shared across all services and only ever increased, so each onStartCommand gets a new start
     * id.
     */
    private int startId;

    public KioskHost() {
        try {
            // Clears each repository's static instance field so its next getInstance builds a new
            // one. A repository that gains such a singleton must be added to this list, and a
            // missing class or field fails the constructor.
            for (String repo : "ApsAdvertising CardPayRule CashOptRecord ChargeRecord ChargeScheme Discount Garage Holiday Passage RechargeRecord VoidOrder".split(" ")) {
                Field instance = Class.forName("com.aldezo.selfpay.db.repo." + repo + "Repo").getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // A new process has no server time until a heartbeat reply sets it again
        DateUtils.currentTimeMillis = 0;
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
            // Pausing the old top before building the new one, and stopping it afterwards, follows
            // Android's order of lifecycle calls.
            top.pause();
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            stack.push(controller);
            if (top != null && top.get().isFinishing()) {
                stack.remove(top); // it started this one and finished (PayActivity does): Android destroys it
                top.stop().destroy();
            } else if (top != null) {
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
        // A service the app only bound has no entry here, so this returns null for it.
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Runs the app for about ms of real time, doing what Android would do between. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            step();
            try {
                // The real sleep lets the app's own timer threads move on. The looper is then
                // advanced by the same 20 ms, so main-thread posts come due in step with those
                // threads.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
        // One last step handles what the final idle queued. An ms of 0 or less still runs one
        // loop, because of the do-while.
        step();
    }

    /** Runs until the screen shown is of the given class, at most ms; returns it or null. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> cls, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The screen is checked before running, so an activity that is already shown returns at
        // once. Otherwise the wait can overrun ms by up to one 50 ms run.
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
            // The record is dropped before destroy, so no later bind reaches the destroyed
            // instance. Services that were only bound are left to Robolectric.
            boundRecords().remove(new ComponentName(app, controller.get().getClass()));
            controller.destroy();
        }
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void step() {
        // Idling first runs main-thread work posted by the app's threads, which may start the
        // services or activities handled below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            // services no longer holds the controller at this point, so if unshare keeps the
            // service alive, only Robolectric's record refers to it.
            if (controller != null && unshare(intent.getComponent())) {
                controller.destroy();
            }
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            launch(intent);
        }
        // A finishing top is removed, and the one below it is restarted and resumed before the old
        // one stops, as on Android. The loop repeats if the revealed activity is finishing too.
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
        if (bind(intent.getComponent())) {
            return; // Robolectric lists bindService's intents as started too; a service bound first is the bound instance
        }
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
            share(intent.getComponent(), controller.get());
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Whether a listed intent is a bind's (a connection not seen before), or the service was bound before any start. */
    private boolean bind(ComponentName component) {
        Object record = boundRecords().get(component);
        // No record means the service was never bound, so the intent is a real start.
        if (record == null) {
            return false;
        }
        Set<ServiceConnection> connections = get(record, "connections");
        Set<ServiceConnection> seen = binds.computeIfAbsent(component, c -> Collections.newSetFromMap(new IdentityHashMap<>()));
        // Connections already unbound drop out of seen, so a later bind that reuses one is counted
        // again.
        seen.retainAll(connections);
        for (ServiceConnection connection : connections) {
            if (connection != started && seen.add(connection)) {
                return true;
            }
        }
        // Example: after a start the record holds {started}, and a bind with B adds B, so the
        // bind's listed intent returns true here. A later start then finds B seen and started
        // present, so it returns false and is delivered. A record without started was bound before
        // any start, so its starts are skipped.
        return !connections.contains(started);
    }

    /** A later bind reaches the started instance: Robolectric's record of it holds that service. */
    private void share(ComponentName component, Service service) {
        try {
            // Builds Robolectric's private ServiceRecord around the running instance and marks it
            // with started, so a later bindService connects to this instance instead of building
            // another.
            Constructor<?> constructor = Class.forName("org.robolectric.shadows.RealBoundServices$ServiceRecord")
                    .getDeclaredConstructor(ComponentName.class);
            constructor.setAccessible(true);
            Object record = constructor.newInstance(component);
            Field field = record.getClass().getDeclaredField("service");
            field.setAccessible(true);
            field.set(record, service);
            this.<Set<ServiceConnection>>get(record, "connections").add(started);
            boundRecords().put(component, record);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** After stopService: whether the service is to be destroyed now; while it is still bound, the last unbind does it. */
    private boolean unshare(ComponentName component) {
        Object record = boundRecords().get(component);
        if (record == null) {
            return true;
        }
        Set<ServiceConnection> connections = get(record, "connections");
        connections.remove(started);
        // Example: a service that was started and bound by B leaves {B} after the removal, so it
        // stays until B unbinds.
        if (connections.isEmpty()) {
            boundRecords().remove(component);
            return true;
        }
        return false;
    }

    /** Robolectric's records of the services it really binds (robolectric.bindRealServices), by component. */
    private Map<ComponentName, Object> boundRecords() {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        try {
            Field field = ShadowInstrumentation.class.getDeclaredField("realBoundServices");
            field.setAccessible(true);
            // Returns Robolectric's live map, so puts and removes through it change what its
            // bindService and unbindService see.
            return get(field.get(instrumentation), "records");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T get(Object target, String name) {
        try {
            // getDeclaredField searches only the runtime class itself, not its superclasses.
            // Because the cast is unchecked, a wrong T surfaces as a ClassCastException at the
            // caller.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(target);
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
