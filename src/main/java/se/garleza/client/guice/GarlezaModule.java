/*
 * Wires the app's dependency graph. Any request for GarlezaService gets the cached implementation,
 * and any GarlezaServiceConnector gets the HTTP one. Four string resources become injectable
 * constants, each keyed by one GarlezaApi annotation. The module needs the Application to read
 * those strings, which is why GarlezaApplication builds it in onCreate.
 */
package se.garleza.client.guice;

import android.app.Application;

import com.google.inject.AbstractModule;

import se.garleza.client.R;
import se.garleza.client.service.GarlezaCachedService;
import se.garleza.client.service.GarlezaService;
import se.garleza.client.service.GarlezaServiceConnector;
import se.garleza.client.service.GarlezaServiceHttpConnector;

/**
 * The app's bindings: the cached service for every GarlezaService, the HTTP connector, and the
 * server settings from res/values/settings.xml.
 */
public class GarlezaModule extends AbstractModule {
	private final Application application;

	public GarlezaModule(Application application) {
		this.application = application;
	}

	@Override
	protected void configure() {
		bind(GarlezaService.class).to(GarlezaCachedService.class);
		bind(GarlezaServiceConnector.class).to(GarlezaServiceHttpConnector.class);
		// The resource strings are read once, when configure runs, and the same value is injected
		// at every point that carries the matching annotation.
		bindConstant().annotatedWith(GarlezaApi.HttpUrl.class).to(application.getString(R.string.api_http_url));
		bindConstant().annotatedWith(GarlezaApi.HttpsUrl.class).to(application.getString(R.string.api_https_url));
		bindConstant().annotatedWith(GarlezaApi.Username.class).to(application.getString(R.string.api_username));
		bindConstant().annotatedWith(GarlezaApi.Password.class).to(application.getString(R.string.api_password));
	}
}
