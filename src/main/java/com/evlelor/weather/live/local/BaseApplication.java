/*
 * Serves as the process-wide Application. onCreate stores itself as the shared instance and stops
 * the process if resources are unavailable. Otherwise it starts the news screen service, refreshes
 * all widgets and registers the clock receiver. A single Volley queue is built on first use and
 * shared by every addToRequestQueue call. A static active flag is set and cleared by activate and
 * deactivate, independent of any instance.
 */
package com.evlelor.weather.live.local;

import android.os.Process;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import androidx.multidex.MultiDexApplication;
import com.evlelor.weather.live.local.news.WeatherNewsHelper;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.widgets.WidgetStore;
import com.utility.DebugLog;

/**
 *   Application class holding the shared request queue and the app-wide active flag
 */
public class BaseApplication extends MultiDexApplication {
	public static final String TAG = BaseApplication.class.getSimpleName();
	private RequestQueue requestQueue;

	/**
	 * Static and false until activate is called, so it is shared across the process rather than
	 * held per instance.
	 */
	private static boolean active;

	public static boolean isActive() {
		return active;
	}

	public static void activate() {
		active = true;
	}

	public static void deactivate() {
		active = false;
	}


	private static BaseApplication instance ;

	public static synchronized BaseApplication getInstance() {
		if(instance == null) {
			instance = new BaseApplication();
		}
		return instance;
	}
	
	/**
	 * Built lazily on the first call and reused after that, so every request goes through one
	 * queue.
	 */
	public RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		}

		return requestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// A null or empty tag falls back to TAG, so untagged requests can still be grouped or
		// cancelled by that tag.
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		getRequestQueue().add(req);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before the kill check, so getInstance returns this object even when onCreate
		// exits early.
		instance = this;
		if(killIfReplacing()){
			return;
		}
		// Any exception from starting the news service is ignored, so widget refresh and
		// scheduling still run.
		try {
			WeatherNewsHelper.startScreenService(this);
		} catch (Exception ex){}
		WeatherUtils.updateAllWidgets(this);
		WidgetStore.registerClockReceiver(this);
	}
	
	/*
	 * Crash kill if process replacing out of weather app
	 */
	private boolean killIfReplacing(){
		// Missing resources are taken to mean the process is being replaced; the process is killed
		// and onCreate skips all startup work.
		if(getResources() == null){
			DebugLog.loge("app is replacing...kill");
			Process.killProcess(Process.myPid());
			return true;
		}
		return false;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Runtime.getRuntime().gc();
	}


	@Override
	public void onTerminate() {
		super.onTerminate();
	}


}
