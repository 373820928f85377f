package com.syvavio.alan_walker_all_wallpaper_songs;

import android.os.Binder;

/**
 * The binder a bound service returns from onBind. It hands a client in the same process the
 * service itself.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(final T service) {
		this.service = service;
	}

	/**
	 * The object itself is handed out, so this works only within the service's process.
	 */
	public final T getService() {
		return service;
	}
}
