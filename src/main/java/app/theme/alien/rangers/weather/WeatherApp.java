/*
 * On start, the application stores itself in instance, runs AppInitializer and StartupTasks, and
 * creates the single Volley request queue handed out by getRequestQueue. These static fields stay
 * null until onCreate has run.
 */
package app.theme.alien.rangers.weather;

import android.app.Application;
import android.content.pm.PackageManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import support.AppInitializer;
import support.StartupTasks;

public class WeatherApp extends Application{

	private AppInitializer appHelper = null;
	public static PackageManager packageManager = null ;

	public static WeatherApp instance = null;
	private static RequestQueue requestQueue;

	@Override
	public void onCreate() {
		super.onCreate();

		instance = this;
		appHelper = new AppInitializer();
		appHelper.init(this);

		// The queue is created before StartupTasks.run, so it already exists for anything that run
		// calls.
		requestQueue = Volley.newRequestQueue(WeatherApp.getInstance());
		StartupTasks.run(this);
		packageManager = instance.getPackageManager();

	}

	public static WeatherApp getInstance() {
		return instance;
	}

	public static RequestQueue getRequestQueue() {
		return requestQueue;
	}
}
