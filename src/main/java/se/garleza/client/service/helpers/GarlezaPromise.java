package se.garleza.client.service.helpers;

import android.os.Handler;
import android.os.Looper;

import com.symbio.async.Call;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import se.garleza.client.service.GarlezaValue;

/**
 * The outcome of one request. Callbacks always run on the main thread, later than the call that
 * adds them, in the order they were added; one added after the outcome still runs. A result
 * callback that throws turns the outcome into that error, so the error callbacks run next.
 */
public class GarlezaPromise {
	/**
	 * Created when the class loads. The main looper has to exist by then.
	 */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private final List<Call<GarlezaValue>> resultCalls = new ArrayList<Call<GarlezaValue>>();
	private final List<Call<Throwable>> errorCalls = new ArrayList<Call<Throwable>>();
	private GarlezaValue result;
	private Throwable error;
	/**
	 * The first setResult or setError wins, and later calls are ignored.
	 */
	private boolean done = false;
	private boolean cancelled = false;
	private FutureTask<Void> future;

	public synchronized GarlezaPromise onResult(Call<GarlezaValue> call) {
		resultCalls.add(call);
		// Posting once for each added callback is harmless. deliver drains the lists, so later
		// posts find them empty.
		dispatch();
		return this;
	}

	public synchronized GarlezaPromise onError(Call<Throwable> call) {
		errorCalls.add(call);
		dispatch();
		return this;
	}

	public synchronized void setResult(GarlezaValue value) {
		if (done) return;
		result = value;
		done = true;
		dispatch();
	}

	public synchronized void setError(Throwable throwable) {
		if (done) return;
		error = throwable;
		done = true;
		dispatch();
	}

	public synchronized void setFuture(FutureTask<Void> future) {
		this.future = future;
	}

	/**
	 * Stops the request; no callback runs after this.
	 */
	public synchronized void cancel() {
		cancelled = true;
		if (future != null) {
			// true interrupts the worker if it is running. Deliveries already posted check
			// cancelled and return.
			future.cancel(true);
		}
	}

	private void dispatch() {
		if (done && !cancelled) {
			// The callbacks are posted rather than run at once, so they never run inside the
			// caller's lock or on the worker thread.
			MAIN.post(new Runnable() {
				@Override
				public void run() {
					deliver();
				}
			});
		}
	}

	private void deliver() {
		while (true) {
			Call<GarlezaValue> resultCall = null;
			Call<Throwable> errorCall = null;
			GarlezaValue value;
			Throwable throwable;
			// One callback is taken under the lock and run outside it, so a callback may add
			// callbacks or cancel without deadlock.
			synchronized (this) {
				if (cancelled) return;
				// Result callbacks run only while there is no error. Once one throws, the
				// remaining ones are skipped and the error callbacks run.
				if (error == null && !resultCalls.isEmpty()) {
					resultCall = resultCalls.remove(0);
				} else if (error != null && !errorCalls.isEmpty()) {
					errorCall = errorCalls.remove(0);
				} else {
					return;
				}
				value = result;
				throwable = error;
			}
			if (resultCall != null) {
				try {
					resultCall.call(value);
				} catch (RuntimeException e) {
					Log.e(this, "result callback failed", e);
					synchronized (this) {
						// setError would return at once here, because done is already true.
						error = e;
					}
				}
			} else {
				errorCall.call(throwable);
			}
		}
	}
}
