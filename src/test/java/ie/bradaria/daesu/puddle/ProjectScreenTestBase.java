package ie.bradaria.daesu.puddle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import ie.bradaria.daesu.puddle.DataModels.Projects.Project;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.host.Host;

/**
 * Opens a project's screen as the project list does and reads its pages: the rows of a page's
 * list, one string per row with the row's texts joined by " | ".
 */
public abstract class ProjectScreenTestBase extends AppTestBase {

    /** Signs in, opens the project list and taps the project's row (all three tabs built). */
    protected Activity openProject(String title) {
        storeAccount("secret");
        Activity list = launch(ProjectSelectActivity.class, null);
        ((ViewPager) list.findViewById(R.id.viewPager)).setCurrentItem(2);
        Host.settle();
        click(find(list.getWindow().getDecorView(), title));
        return afterDrawer();
    }

    /** Taps a drawer entry; the activity swaps the fragment in 300 ms later. */
    protected Activity drawer(Activity project, int position) {
        ListView drawer = project.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer, position, position);
        return afterDrawer();
    }

    /** Taps a drawer entry and lets the swap happen, leaving background requests running. */
    protected static void drawerNow(Activity project, int position) {
        ListView drawer = project.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer, position, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Holds the app's requests back (AsyncTask runs them one at a time) until the latch is
     * counted down, or for 30 s at most; Host.settle would wait for them, so use it only after.
     */
    protected static CountDownLatch holdRequests() {
        CountDownLatch latch = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                latch.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return latch;
    }

    /** The project the shown screen works on: what its requests fill in as they answer. */
    protected static Project project(Activity a) {
        return a.getFragmentManager().findFragmentById(R.id.content_frame).getArguments().getParcelable("project");
    }

    private Activity afterDrawer() {
        host.follow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return host.follow();
    }

    /** The pager page at position of the fragment in content_frame, made current first. */
    protected static View page(Activity a, int position) {
        Fragment main = a.getFragmentManager().findFragmentById(R.id.content_frame);
        ((ViewPager) main.getView().findViewById(R.id.viewPager)).setCurrentItem(position);
        Host.settle();
        return main.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position).getView();
    }

    protected static List<String> tabs(Activity a) {
        ViewPager pager = a.getFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.viewPager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    /** Each row of the page's list, built by its adapter. */
    protected static List<View> rowViews(View page) {
        ListView list = page.findViewById(R.id.list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    protected static List<String> rows(View page) {
        List<String> rows = new ArrayList<>();
        for (View row : rowViews(page)) {
            rows.add(texts(row).replace("\n", " | "));
        }
        return rows;
    }

    /** The row whose title (its first text) holds the given text. */
    protected static View row(View page, String title) {
        for (View row : rowViews(page)) {
            if (texts(row).split("\n")[0].contains(title)) {
                return row;
            }
        }
        throw new AssertionError("no row " + title + " in " + rows(page));
    }

    /** Picks the spinner entry with the given text and lets the list follow. */
    protected static void select(View page, int spinnerId, String entry) {
        Spinner spinner = page.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (entry.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                Host.settle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    protected static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the nearest view at or above v that has a click listener. */
    protected static void click(View v) {
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** Pulls the page's list down: runs the refresh listener the gesture ends in. */
    protected static void pullDown(View page) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(page.findViewById(R.id.swipeLayout))).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Host.settle();
    }

    /** The API stand-in's live data, to change what the server holds between requests. */
    protected static JsonObject apiData() {
        try {
            Field server = AppTestBase.class.getDeclaredField("server");
            server.setAccessible(true);
            Object api = server.get(null);
            Field store = api.getClass().getDeclaredField("store");
            store.setAccessible(true);
            Object data = store.get(api);
            Field json = data.getClass().getDeclaredField("data");
            json.setAccessible(true);
            return (JsonObject) json.get(data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
