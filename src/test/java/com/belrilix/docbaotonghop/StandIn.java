package com.belrilix.docbaotonghop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;

import com.belrilix.docbaotonghop.parser.FragmentCategory;
import com.belrilix.docbaotonghop.parser.FragmentSite;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import newssite.NewsSiteServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test side of the news-site stand-in: starts it on stubs/newssite/pages with a folder in front
 * for pages a test writes itself, clears the app's shared state, and waits for background work.
 */
public final class StandIn {
    private static Path written;

    private StandIn() {
    }

    /**
     * Starts the stand-in (once per JVM), waits for an earlier test's background tasks to end,
     * drops the pages it wrote and clears what it left in Const.
     */
    public static void start() {
        waitForTasks();
        try {
            if (written == null) {
                written = Files.createTempDirectory("newssite");
            }
            try (Stream<Path> files = Files.walk(written)) {
                files.sorted(Comparator.reverseOrder()).filter(f -> !f.equals(written)).forEach(f -> f.toFile().delete());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        NewsSiteServer.start(written, Paths.get("stubs/newssite/pages"));
        Const.listFeatureNews = null;
        Const.mapBlockNews = null;
        Const.kenh14 = Const.vnexpress = Const.dantri = Const.tuoitre = Const.thanhnien = null;
        Const.vietnamnet = Const.cafef = Const.genk = Const.tinhte = Const.techrum = null;
        Const.ictnews = Const.bongda = Const.bongdaplus = null;
    }

    /**
     * Runs action and, one after another, the background work of the tasks it starts, without
     * running the main looper: what those tasks hand to the UI thread waits there.
     */
    public static void backgroundOnly(Runnable action) {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(task);
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        try {
            action.run();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    private static void waitForTasks() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30000;
        while ((tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Serves html for url (as the stand-in maps URLs to files) until the next start(). */
    public static void writePage(String url, String html) {
        URI uri = URI.create(url);
        String path = uri.getRawPath() == null ? "" : uri.getRawPath().replaceAll("/+$", "");
        String name = uri.getHost() + path + "/index.html"
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        try {
            Path file = written.resolve(name);
            Files.createDirectories(file.getParent());
            Files.write(file, html.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds; fails after 30 seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the splash into MainActivity, as the app starts, and returns it. */
    public static MainActivity openMain() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        waitUntil("the splash", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return launch(shadowOf(splash).getNextStartedActivity());
    }

    /**
     * Opens the main screen, switches to the Category tab (1) or the Site tab (2), taps the icon of
     * the row with that name and returns the Intent the tap starts.
     */
    public static Intent tapInTab(int tab, String name) {
        MainActivity main = openMain();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        Class<?> tabClass = tab == 1 ? FragmentCategory.class : FragmentSite.class;
        int names = tab == 1 ? R.array.page_category : R.array.site_name;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (tabClass.isInstance(fragment)) {
                GridView grid = (GridView) fragment.getView().findViewById(R.id.gridViewCategory);
                int position = Arrays.asList(main.getResources().getStringArray(names)).indexOf(name);
                View row = grid.getAdapter().getView(position, null, grid);
                row.findViewById(R.id.icon_item).performClick();
                return shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError("tab " + tab + " is not shown");
    }

    /** Creates, starts and resumes the activity that intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Reports a scroll to the grid's last row, then the scroll coming to rest, as the framework does. */
    public static void scrollToEnd(AbsListView grid) {
        AbsListView.OnScrollListener listener = shadowOf(grid).getOnScrollListener();
        int total = grid.getAdapter().getCount();
        listener.onScroll(grid, total - 1, 1, total);
        listener.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Starts the reader the intent names and returns the page it builds into its WebView. */
    public static String read(Intent intent) {
        ShadowWebView web = shadowOf((WebView) launch(intent).findViewById(R.id.desc));
        waitUntil("the article", () -> web.getLastLoadDataWithBaseURL() != null);
        return web.getLastLoadDataWithBaseURL().data;
    }
}
