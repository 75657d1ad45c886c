package se.garleza.client;

import android.app.Application;

import roboguice.RoboGuice;

import se.garleza.client.guice.GarlezaModule;
import se.garleza.client.service.GarlezaServiceHttpConnector;

/**
 * Sets up the injector with the app's module and the HTTPS trust manager before any screen starts.
 */
public class GarlezaApplication extends Application {
	private static GarlezaApplication instance;

	/**
	 * Null until onCreate has run.
	 */
	public static GarlezaApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// This runs before the injector exists, so it is in place before a binding can create the
		// connector.
		GarlezaServiceHttpConnector.installTrustManager();
		RoboGuice.setBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE,
				RoboGuice.newDefaultRoboModule(this), new GarlezaModule(this));
	}
}
