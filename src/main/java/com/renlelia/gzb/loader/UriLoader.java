package com.renlelia.gzb.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;

import com.syvitec.utils.Preconditions;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

/**
 * Loader for multiple URI.
 * 
 * @param <RESULT>
 *            the type of the result, will pass to
 *            {@link #onReleaseResources(Object)} to clean up
 */
public abstract class UriLoader<RESULT> extends AsyncTaskLoader<RESULT> {
	private Uri[] mUris;
	private UriObserver mObserver;
	private RESULT mResult;

	private Handler mHandler;

	public UriLoader(@NonNull Context context, @NonNull Uri[] uris) {
		// new Handler() binds to the calling thread's Looper, so the loader must be built on a
		// thread that has one.
		this(context, uris, new Handler());
	}

	public UriLoader(@NonNull Context context, @NonNull Uri[] uris, @Nullable Handler handler) {
		super(context);
		Preconditions.checkNotNull(context);
		Preconditions.checkNotNull(uris);
		this.mUris = uris;
		this.mHandler = handler;
	}

	@Override
	public void deliverResult(RESULT data) {
		// After a reset no one will take the data, so it is released right away.
		if (isReset()) {
			if (data != null) {
				onReleaseResources(data);
			}
			return;
		}
		RESULT oldData = mResult;
		mResult = data;
		// The newest data is kept even while stopped, so onStartLoading can deliver it later.
		if (isStarted()) {
			super.deliverResult(data);
		}
		// The old result is released only after the new one is delivered, and never when the same
		// object is delivered again.
		if (oldData != null && oldData != data) {
			onReleaseResources(oldData);
		}
	}

	/**
	 * 注册观察者
	 */
	@Override
	protected void onStartLoading() {
		if (mResult != null) {
			deliverResult(mResult);
		}
		// The observer is created once and stays registered across stop and start; only onReset
		// unregisters it.
		if (mObserver == null) {
			mObserver = new UriObserver(this, mHandler);
			mObserver.register();
		}
		// A reload happens when content changed while stopped, or when nothing has been loaded
		// yet.
		if (takeContentChanged() || mResult == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	@Override
	public void onCanceled(RESULT data) {
		// A result from a cancelled load is never delivered, so it is released here.
		onReleaseResources(data);
	}

	/**
	 * 取消观察者, 并且回收资源
	 */
	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		// At this point we can release the resources associated with 'mResult'.
		if (mResult != null) {
			onReleaseResources(mResult);
			mResult = null;
		}

		// The Loader is being reset, so we should stop monitoring for changes.
		if (mObserver != null) {
			mObserver.unregister();
		}
	}

	/**
	 * Helper function to take care of releasing resources associated with an
	 * actively loaded data set.
	 */
	@MainThread
	protected abstract void onReleaseResources(RESULT data);

	public Uri[] getUris() {
		return mUris;
	}

	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		super.dump(prefix, fd, writer, args);
		writer.print(prefix);
		writer.print("mUris=");
		writer.println(Arrays.toString(mUris));
	}

	/**
	 * Implementation of a ContentObserver.
	 */
	public final class UriObserver extends ContentObserver {
		final UriLoader loader;

		public UriObserver(UriLoader loader, @Nullable Handler handler) {
			super(handler);
			this.loader = loader;
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			// Marks the content changed; the loader reloads now if started, or on its next start.
			loader.onContentChanged();
		}

		/**
		 * 注册观察者
		 */
		public void register() {
			ContentResolver resolver = loader.getContext().getContentResolver();
			// Clearing earlier registrations first means calling register() again does not
			// register a URI twice.
			resolver.unregisterContentObserver(this);
			for (Uri uri : loader.getUris()) {
				if (uri != null) {
					resolver.registerContentObserver(uri, true, this);
				}
			}
		}

		/**
		 * 注销观察者
		 */
		public void unregister() {
			loader.getContext().getContentResolver().unregisterContentObserver(this);
		}
	}
}
