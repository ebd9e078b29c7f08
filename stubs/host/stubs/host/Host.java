/*
 * Stand-in for the Android host that runs the app: under Robolectric it launches activities from
 * their intents, follows the activities and services the app starts (handing a finished activity's
 * result to the activity that started it for one), and lets the main looper and the AsyncTasks'
 * background requests settle. Used by StartApp and by the tests.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class Host {

    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final List<Service> services = new ArrayList<>();
    /** For each activity started with startActivityForResult, the activity that gets its result. */
    private final Map<Activity, Activity> resultTo = new HashMap<>();

    /** Launches the intent's activity, then follows whatever it starts until nothing more happens. */
    public Activity launch(Intent intent) {
        start(intent, null);
        follow();
        return current();
    }

    /**
     * Lets the app run: settles the looper and background work, then opens what was started and
     * closes what finished itself, handing results back, until nothing more happens.
     */
    public Activity follow() {
        settle();
        Intent next;
        while (true) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                start(next, requestCode(next) >= 0 ? current() : null);
                settle();
                continue;
            }
            ActivityController<? extends Activity> finished = null;
            for (ActivityController<? extends Activity> c : controllers) {
                if (c.get().isFinishing() && !c.get().isDestroyed()) {
                    finished = c;
                }
            }
            if (finished != null) {
                close(finished);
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
                close(controller);
                return follow();
            }
        }
        return null;
    }

    /**
     * Destroys a finished activity. If it was on top, the newest unfinished one below comes back
     * to the front; an activity that started it for a result receives that result first, as on a
     * device (onActivityResult before onResume).
     */
    private void close(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        boolean onTop = controllers.indexOf(controller) == controllers.size() - 1;
        controller.pause().stop().destroy();
        controllers.remove(controller);
        Activity caller = resultTo.remove(activity);
        Activity below = current();
        ActivityController<? extends Activity> belowController = null;
        for (ActivityController<? extends Activity> c : controllers) {
            if (onTop && c.get() == below) {
                belowController = c.restart().start();
            }
        }
        if (caller != null && !caller.isDestroyed()) {
            ShadowActivity shadow = shadowOf(activity);
            shadowOf(caller).receiveResult(activity.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        }
        if (belowController != null) {
            belowController.resume();
        }
    }

    /**
     * The request code the intent was started with (-1 for startActivity). Robolectric records
     * each start twice, in step: as a started intent and as an intent with its request code; this
     * takes the second record of the intent taken from the first.
     */
    private int requestCode(Intent started) {
        if (controllers.isEmpty()) {
            return -1;
        }
        ShadowActivity any = shadowOf(controllers.get(0).get());
        ShadowActivity.IntentForResult asked;
        do {
            asked = any.getNextStartedActivityForResult();
        } while (asked != null && asked.intent != started);
        return asked == null ? -1 : asked.requestCode;
    }

    public List<Service> services() {
        return services;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, Activity caller) {
        Class<? extends Activity> activityClass;
        try {
            activityClass = (Class<? extends Activity>) Class.forName(component(intent).getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Activity below = current();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
        controllers.add(controller);
        if (caller != null) {
            resultTo.put(controller.get(), caller);
        }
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
                close(c);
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
