/*
 * Creates a worker by reflection from a class name: the class must load and extend
 * ListenableWorker, and must declare a constructor taking Context and WorkerParameters. Load or
 * construction failures are logged and make the method return null instead of throwing; only a
 * worker that reports it is already used causes an IllegalStateException.
 */
package work.request;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import java.lang.reflect.Constructor;

public abstract class WorkerFactory {
	public static final String TAG = Logger2.tagWithPrefix("WorkerFactory");

	public final ListenableWorker createWorker2(
		Context context,
		String workerClassName,
		WorkerParameters workerParameters
	) {
		Class<? extends ListenableWorker> clazz = null;
		ListenableWorker listenableWorker = null;
		try {
			clazz =
				Class.forName(workerClassName).asSubclass(ListenableWorker.class);
		} catch (Throwable throwable) {
			Logger2.get().error(TAG,
				"Invalid class: " + workerClassName, throwable);
		}
		// A class that failed to load or failed the subclass check leaves clazz null, so
		// construction is skipped and null is returned.
		if (clazz != null) {
			try {
				// getDeclaredConstructor also finds non-public constructors, but calling one that
				// is not accessible throws, and that failure is caught and logged.
				Constructor<? extends ListenableWorker> constructor
					= clazz.getDeclaredConstructor(
					Context.class, WorkerParameters.class);
				listenableWorker = constructor.newInstance(context, workerParameters);
			} catch (Throwable throwable) {
				Logger2.get().error(TAG,
					"Could not instantiate " + workerClassName, throwable);
			}
		}

		if (listenableWorker != null && listenableWorker.isUsed()) {
			String message = String.format("WorkerFactory (%s) returned an instance of a " +
				"ListenableWorker (%s) which has already been invoked. createWorker() " +
				"must always return a new instance of a ListenableWorker.",
				this.getClass().getName(), workerClassName);
			throw new IllegalStateException(message);
		}
		return listenableWorker;
	}

}
