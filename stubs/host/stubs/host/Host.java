/*
 * Stand-in for the Android host that runs the app: under Robolectric it launches activities from
 * their intents, follows the activities and services the app starts, and lets the main looper and
 * the AsyncTasks' background requests settle. Used by StartApp and by the tests.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class Host {

    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final List<Service> services = new ArrayList<>();

    /** Launches the intent's activity, then follows whatever it starts until nothing more happens. */
    public Activity launch(Intent intent) {
        start(intent);
        follow();
        return current();
    }

    /** Lets the app run: settles the looper and background work, then opens what was started. */
    public Activity follow() {
        settle();
        Intent next;
        while (true) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                start(next);
                settle();
                continue;
            }
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service == null) {
                break;
            }
            startService(service);
            settle();
        }
        return current();
    }

    /** The newest activity that has not finished. */
    public Activity current() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity activity = controllers.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /** Closes the current activity as Back would, and resumes the one below it. */
    public Activity back() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = controllers.get(i);
            Activity activity = controller.get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                activity.finish();
                controller.pause().stop().destroy();
                controllers.remove(i);
                Activity below = current();
                if (below != null) {
                    for (ActivityController<? extends Activity> c : controllers) {
                        if (c.get() == below) {
                            c.restart().start().resume();
                        }
                    }
                }
                return follow();
            }
        }
        return null;
    }

    public List<Service> services() {
        return services;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        Class<? extends Activity> activityClass;
        try {
            activityClass = (Class<? extends Activity>) Class.forName(component(intent).getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Activity below = current();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
        controllers.add(controller);
        if (below != null && !below.isFinishing()) {
            for (ActivityController<? extends Activity> c : controllers) {
                if (c.get() == below) {
                    c.pause();
                }
            }
        }
        controller.setup();
        for (ActivityController<? extends Activity> c : new ArrayList<>(controllers)) {
            Activity activity = c.get();
            if (activity.isFinishing() && !activity.isDestroyed()) {
                c.pause().stop().destroy();
                controllers.remove(c);
            }
        }
    }

    private void startService(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(component(intent).getClassName());
            Service service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
            services.add(service);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ComponentName component(Intent intent) {
        return intent.getComponent();
    }

    /** Runs the main looper until it and the AsyncTask pool stay idle for a while (20 s at most). */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The texts of the shown TextViews below the given view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            } else if (hint != null && hint.length() > 0) {
                out.add("[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
