/*
 * Gives the widget tests a home screen to run against: helpers that save places and reset static
 * state, and a way to run WidgetService's job by hand. They also read back what the widget shows.
 * Recorder captures the work items that Robolectric's JobScheduler would drop. runJob takes that
 * work and feeds it to a freshly bound WidgetService through a proxy IJobCallback until a
 * condition holds. Reading back goes through reflection on the shadow AppWidgetManager's widget
 * records and on RemoteViews actions. A test calls freshProcess, saves places with place, and then
 * calls addWithForecast, which narrows the receivers, creates the widget and runs the job.
 */
package com.evlelor.weather.live.local.widgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.evlelor.weather.live.local.Screens;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.database.Preference;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.Location.Geometry;
import com.evlelor.weather.live.local.models.Location.Location;
import com.evlelor.weather.live.local.models.weather.DataDay;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.evlelor.weather.live.local.service.WidgetService;
import com.evlelor.weather.live.local.widgets.base.WeatherWidgetProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** A home screen for the widget tests: places, the widget job, the views and lists a host shows. */
final class WidgetHost {
    /**
     * The id runJob and jobPending look the widget job up by.
     */
    static final int JOB_ID = 189400;

    private WidgetHost() {
    }

    /** Robolectric's JobScheduler keeps an enqueued job but drops its work; this keeps the work. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Recorder extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Guarded by its own monitor in enqueue and in runJob, so a snapshot and clear there
         * cannot lose or repeat an item.
         */
        static final List<JobWorkItem> work = new ArrayList<>();

        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            synchronized (work) {
                work.add(item);
            }
            // Delegates so the job stays pending and visible to getPendingJob.
            return super.enqueue(job, item);
        }
    }

    /** What a new app process starts without; JobIntentService would keep an earlier test's JobScheduler. */
    static void freshProcess() {
        // Clears static maps and queues that survive between tests in one JVM. It must run before
        // a test creates its first widget.
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(WidgetStore.class, "widgetLoadingState").clear();
        WidgetStore.addressKeys.clear();
        WidgetStore.hourlyNextPageRequests.clear();
        WidgetStore.dailyNextPageRequests.clear();
        Recorder.work.clear();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static AppWidgetManager manager() {
        return AppWidgetManager.getInstance(app());
    }

    static void place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        // Stored through Preference.addDataBase, the app's own list of saved places, which the
        // widgets read.
        Preference.addDataBase(app(), address);
    }

    static WeatherEntity cached(double lat, double lng) {
        // The cache key is the two doubles joined by a comma, so 41.88 and -87.63 give
        // "41.88,-87.63".
        return ApplicationModules.getInstance().getWeatherData(app(), lat + "," + lng);
    }

    static DataDay today(WeatherEntity e) {
        // The first daily entry. This throws if the forecast has no days.
        return e.getDaily().getData().get(0);
    }

    /** As the widgets show °F in °C: rounded, converted, rounded again. */
    static String celsius(double fahrenheit) {
        // For example, 33.6 °F rounds to 34, then (34 - 32) × 5 / 9.0 = 1.11, which rounds to "1".
        // Rounding only once would give 0.89, which rounds to the same "1" here but can differ
        // near a half.
        return String.valueOf(Math.round((Math.round(fahrenheit) - 32) * 5 / 9.0));
    }

    static String clock(long millis, WeatherEntity e, String pattern) {
        return clock(millis, e.getTimezone(), pattern);
    }

    static String clock(long millis, String zoneId, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // TimeZone.getTimeZone falls back to GMT for an id it does not know, so a bad zone still
        // formats, just in GMT.
        format.setTimeZone(TimeZone.getTimeZone(zoneId));
        return format.format(new Date(millis));
    }

    /**
     * Robolectric also hands a broadcast naming one receiver to every receiver whose filter takes
     * its action, where Android gives it to the named one only: keeps one provider's receiver.
     */
    static void onlyProvider(Class<?> kept) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            // The class must match exactly, so subclasses of kept are unregistered too. Receivers
            // that are not widget providers are left alone.
            if (receiver instanceof WeatherWidgetProvider && receiver.getClass() != kept) {
                app().unregisterReceiver(receiver);
            }
        }
    }

    /** Adds a widget of provider for the saved places and lets WidgetService fetch its forecast. */
    static int addWithForecast(Class<? extends WeatherWidgetProvider> provider, int layout, int summaryId) throws Exception {
        onlyProvider(provider);
        int id = shadowOf(manager()).createWidget(provider, layout);
        // The summary shows "--" until the forecast arrives, so the job is run until that text
        // changes.
        runJob(() -> !text(id, summaryId).equals("--"));
        return id;
    }

    static boolean jobPending() {
        return app().getSystemService(JobScheduler.class).getPendingJob(JOB_ID) != null;
    }

    /**
     * Runs WidgetService's pending job as JobScheduler does: binds the service and starts the job,
     * whose dequeueWork hands out the enqueued intents; then runs the main looper until done.
     */
    static void runJob(BooleanSupplier done) throws Exception {
        // Waits up to 5 s for the job to be enqueued, since the app may enqueue it from a posted
        // task.
        if (!Screens.pump(5000, WidgetHost::jobPending)) {
            throw new AssertionError("no widget job enqueued");
        }
        JobScheduler scheduler = app().getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(JOB_ID);
        if (!job.getService().getClassName().equals(WidgetService.class.getName())) {
            throw new AssertionError(job.getService().toString());
        }
        // Cancelled so that a later runJob waits for a newly enqueued job and does not find this
        // one again.
        scheduler.cancel(JOB_ID);
        Deque<JobWorkItem> queue;
        synchronized (Recorder.work) {
            // Snapshot and clear together, so work enqueued while this job runs is left for the
            // next runJob.
            queue = new ArrayDeque<>(Recorder.work);
            Recorder.work.clear();
        }
        Binder binder = new Binder();
        IJobCallback callback = (IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(),
                new Class<?>[]{IJobCallback.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        // Hands out the captured intents one at a time. null, once the queue is
                        // empty, ends JobIntentService's work loop.
                        case "dequeueWork":
                            synchronized (queue) {
                                return queue.poll();
                            }
                        case "completeWork":
                            return true;
                        default:
                            return null;
                    }
                });
        // With the interface attached, asInterface on this binder returns the proxy directly in
        // this process instead of a remote stub.
        binder.attachInterface(callback, IJobCallback.class.getName());
        WidgetService service = Robolectric.buildService(WidgetService.class).create().get();
        // A new WidgetService is built for every run. onBind gives the engine binder JobScheduler
        // would talk to, and startJob begins pulling work through the callback.
        IJobService.Stub.asInterface(service.onBind(new Intent().setComponent(job.getService())))
                .startJob(new JobParameters(binder, null, JOB_ID, new PersistableBundle(), new Bundle(), null, 0,
                        false, false, false, null, null, null));
        // Runs the main looper for up to 15 s until done holds, else the test fails.
        if (!Screens.pump(15000, done)) {
            throw new AssertionError("widget job did not end as expected");
        }
    }

    static View view(int widgetId) {
        return shadowOf(manager()).getViewFor(widgetId);
    }

    static String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId).findViewById(viewId)).getText().toString();
    }

    static boolean shown(int widgetId, int viewId) {
        View view = view(widgetId).findViewById(viewId);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private static Object info(int widgetId) {
        // The shadow's own record for the widget, read by reflection. It is null for an id the
        // shadow never created, and the callers then fail on the next field read.
        return ReflectionHelpers.<Map<Integer, Object>>getField(shadowOf(manager()), "widgetInfos").get(widgetId);
    }

    /** The layout the widget's view was last inflated from. */
    static int layout(int widgetId) {
        return ReflectionHelpers.getField(info(widgetId), "layoutId");
    }

    /** The value of the given type that the widget's last RemoteViews set on view viewId. */
    static <T> T setOn(int widgetId, int viewId, Class<T> type) throws IllegalAccessException {
        RemoteViews views = ReflectionHelpers.getField(info(widgetId), "lastRemoteViews");
        // Actions are scanned in the order they were added, and the first field of the wanted type
        // on a matching action wins.
        for (Object action : (List<?>) ReflectionHelpers.getField(views, "mActions")) {
            if ((int) ReflectionHelpers.getField(action, "mViewId") == viewId) {
                // getDeclaredFields covers only the action's own class, not fields inherited from
                // its superclasses.
                for (Field field : action.getClass().getDeclaredFields()) {
                    field.setAccessible(true);
                    if (type.isInstance(field.get(action))) {
                        return type.cast(field.get(action));
                    }
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " set on " + viewId);
    }

    /**
     * A list's factory as the host gets it: from the RemoteViewsService the provider's intent names
     * (or service), given that intent, then created and loaded.
     */
    static RemoteViewsService.RemoteViewsFactory factory(int widgetId, int listId, Class<? extends RemoteViewsService> service)
            throws Exception {
        // The intent the provider passed for the list's adapter. It names the RemoteViewsService
        // unless service is given.
        Intent intent = setOn(widgetId, listId, Intent.class);
        if (service == null) {
            service = Class.forName(intent.getComponent().getClassName()).asSubclass(RemoteViewsService.class);
        }
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(service, intent).create().get()
                .onGetViewFactory(intent);
        // onCreate and then onDataSetChanged, as a host calls them before reading rows. Without
        // onDataSetChanged, getCount and getViewAt would see no data.
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    /** The texts of a list row as the host shows it. */
    static List<String> row(RemoteViewsService.RemoteViewsFactory factory, int position) {
        // Applied with no parent, and all its texts are read in the order Screens.texts returns
        // them.
        return Screens.texts(factory.getViewAt(position).apply(app(), null));
    }
}
