/*
 * Plays the system's part for the app under Robolectric by driving its activities and services by
 * hand. When the app starts an activity or service, the request lands in Robolectric's queues.
 * serve drains those queues, builds or reuses controllers, and keeps a back stack in activities
 * whose last entry is the visible one. pump and key advance the main looper and then call serve,
 * so follow-on requests are honoured. The activities and services lists are the state every method
 * shares; top, find and service only look things up in them.
 */
package com.sylavik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The host's part for tests and the launcher: creates and resumes each activity the app starts, creates and starts
 * each service it starts (bound services get their real binder through robolectric.bindRealServices), and keeps the
 * main looper running in real time.
 */
public final class AppHost {
    /**
     * Back stack in start order; the last element is the foreground activity, and serve removes
     * finished ones.
     */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * One controller per started service class, either built by startService or wrapped around an
     * instance a binding already created.
     */
    public final List<ServiceController<? extends Service>> services = new ArrayList<>();

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts an activity as the launcher or another app would, then runs what it asks for. */
    public Activity start(Intent intent) {
        startActivity(intent);
        serve();
        // The top may differ from the activity just started if serve delivered further activity
        // starts it made.
        return top();
    }

    /** Keeps the main looper running for the given real time, serving what the app asks of the system. */
    public void pump(long ms) {
        long end = System.nanoTime() + ms * 1_000_000L;
        while (System.nanoTime() < end) {
            try {
                // Sleeping keeps wall-clock pace with the looper clock, so threads outside the
                // looper get real time to progress. An interrupt ends the pump early.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            // Each pass advances the looper clock by 20 ms after at least 20 ms of real time, so
            // pump(300) makes at most about 15 passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            serve();
        }
    }

    /** Presses a remote key in the top activity. */
    public void key(int code) {
        Activity a = top();
        // Sends a down then an up event. top() must not be null here, so an activity has to have
        // been started first.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        serve();
    }

    public Activity top() {
        // Null when no activity is on the stack.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> cls) {
        for (ActivityController<? extends Activity> c : activities) {
            // Returns the first match from the bottom of the stack; isInstance also accepts
            // subclasses.
            if (cls.isInstance(c.get())) return (T) c.get();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        for (ServiceController<? extends Service> c : services) {
            if (cls.isInstance(c.get())) return (T) c.get();
        }
        return null;
    }

    /** Delivers started activities and services, stops stopped services and closes finished activities. */
    public void serve() {
        ShadowApplication sa = shadowOf(app());
        // Each round can queue new requests, for example an onCreate that starts a service. Up to
        // ten rounds run until one changes nothing; requests left after that wait for the next
        // call.
        for (int round = 0; round < 10; round++) {
            boolean busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent i;
            // Intents are taken in the order the app sent them.
            while ((i = sa.getNextStartedActivity()) != null) {
                busy = true;
                startActivity(i);
            }
            while ((i = sa.getNextStartedService()) != null) {
                busy = true;
                startService(i);
            }
            while ((i = sa.getNextStoppedService()) != null) {
                busy = true;
                stopService(i);
            }
            // Walking downward keeps the indexes below k valid after remove(k).
            for (int k = activities.size() - 1; k >= 0; k--) {
                ActivityController<? extends Activity> c = activities.get(k);
                if (c.get().isFinishing()) {
                    busy = true;
                    boolean wasTop = k == activities.size() - 1;
                    activities.remove(k);
                    c.pause().stop().destroy();
                    if (wasTop && !activities.isEmpty()) {
                        // When the foreground activity finishes, the one below it was only
                        // stopped, so it comes back through restart and resume.
                        activities.get(activities.size() - 1).restart().resume();
                    }
                }
            }
            if (!busy) return;
        }
    }

    private Class<?> load(Intent i) {
        // Only explicit intents naming a class in this app's package are handled. Implicit or
        // foreign intents yield null and are dropped by the callers.
        if (i.getComponent() == null || !app().getPackageName().equals(i.getComponent().getPackageName())) return null;
        try {
            return Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent i) {
        Class<?> cls = load(i);
        if (cls == null) return;
        for (ActivityController<? extends Activity> c : activities) {
            // A live instance of the same class is brought forward instead of building another.
            // Everything above it is finished and destroyed, then it receives the intent through
            // newIntent.
            if (c.get().getClass() == cls && !c.get().isFinishing()) {
                while (top() != c.get()) {
                    ActivityController<? extends Activity> above = activities.remove(activities.size() - 1);
                    above.get().finish();
                    above.pause().stop().destroy();
                }
                c.newIntent(i);
                return;
            }
        }
        if (!activities.isEmpty()) {
            // The current top is paused and stopped before the new one is set up, so two
            // activities are never resumed together.
            activities.get(activities.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<Activity>) cls, i);
        activities.add(c);
        // setup runs create, start, postCreate, resume and visible in one call.
        c.setup();
    }

    /**
     * Robolectric lists bound intents among the started ones too, and with robolectric.bindRealServices it creates a
     * bound service itself: one instance serves both, and an intent that was only bound is not started.
     */
    @SuppressWarnings("unchecked")
    private void startService(Intent i) {
        Class<?> cls = load(i);
        if (cls == null) return;
        try {
            // Reads Robolectric's private record of really bound services, so this depends on
            // these internal field names.
            Field rbs = ShadowInstrumentation.class.getDeclaredField("realBoundServices");
            rbs.setAccessible(true);
            Object bound = rbs.get(Shadow.extract(ShadowInstrumentation.getInstrumentation()));
            Field recs = bound.getClass().getDeclaredField("records");
            recs.setAccessible(true);
            Map<ComponentName, Object> records = (Map<ComponentName, Object>) recs.get(bound);
            Object rec = records.get(i.getComponent());
            ServiceController<? extends Service> c = null;
            for (ServiceController<? extends Service> sc : services) {
                // If several controllers share the class, the last one in the list is used.
                if (sc.get().getClass() == cls) c = sc;
            }
            // The service was bound earlier, so the binding already created it. A controller is
            // wrapped around that same instance and marked attached, rather than creating a second
            // service.
            if (rec != null) {
                Service s = (Service) field(rec, "service");
                if (c == null) {
                    Constructor<?> ctor = ServiceController.class.getDeclaredConstructor(Service.class, Intent.class);
                    ctor.setAccessible(true);
                    c = (ServiceController<? extends Service>) ctor.newInstance(s, i);
                    Field attached = ComponentController.class.getDeclaredField("attached");
                    attached.setAccessible(true);
                    attached.set(c, true);
                    services.add(c);
                }
                // An intent found among the record's binders was only bound, so it gets no
                // onStartCommand.
                if (((Map<?, ?>) field(rec, "binders")).containsKey(new Intent.FilterComparison(i))) return;
            } else if (c == null) {
                // Started before any bind: the service is created here, and a record holding it is
                // registered so a later bind reuses this instance.
                c = Robolectric.buildService((Class<Service>) cls, i);
                services.add(c);
                c.create();
                Constructor<?> ctor = Class.forName(bound.getClass().getName() + "$ServiceRecord")
                        .getDeclaredConstructor(ComponentName.class);
                ctor.setAccessible(true);
                rec = ctor.newInstance(i.getComponent());
                Field f = rec.getClass().getDeclaredField("service");
                f.setAccessible(true);
                f.set(rec, c.get());
                records.put(i.getComponent(), rec);
            }
            // The startId passed is the current number of service controllers.
            c.withIntent(i).startCommand(0, services.size());
        } catch (ReflectiveOperationException e) {
            // A reflection failure means Robolectric's internals differ from what this expects,
            // and the test fails at once.
            throw new AssertionError(e);
        }
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private void stopService(Intent i) {
        Class<?> cls = load(i);
        for (int k = 0; k < services.size(); k++) {
            // cls is null for foreign intents and never equals getClass(), so those stop nothing.
            // Only the first matching controller is destroyed.
            if (services.get(k).get().getClass() == cls) {
                services.remove(k).destroy();
                return;
            }
        }
    }
}
