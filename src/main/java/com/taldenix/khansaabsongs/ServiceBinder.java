package com.taldenix.khansaabsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service. Clients read the service through serviceReference; the weak
 * reference keeps a client from holding a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
	final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
