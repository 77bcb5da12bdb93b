/*
 * Forwards content changes for a list of Uris to an IObserver callback, but only while registered.
 * registerObserver subscribes this observer to every non-null Uri, including descendant Uris, and
 * sets the flag. unregisterObserver removes the subscription and clears the flag, so onChange
 * drops any notification that arrives afterwards.
 */
package com.renlelia.gzb.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * 
 * Title: 内容观察者
 *
 * Description: 监听Uri变化，执行onChange回调
 * 
 */
public class ForceLoadContentObserver extends ContentObserver {

	private Context context;

	private IObserver observer;

	private boolean registered;

	private List<Uri> uris;

	public interface IObserver {
		void onChange(boolean selfChange, Uri uri);
	}

	public ForceLoadContentObserver(Context context, IObserver observer, List<Uri> uris) {
		// Without a Handler, notifications are posted to the main looper, so IObserver.onChange
		// runs on the main thread.
		this(context, observer, uris, new Handler(Looper.getMainLooper()));
	}

	public ForceLoadContentObserver(Context context, IObserver observer, List<Uri> uris, Handler handler) {
		super(handler);
		this.context = context;
		this.observer = observer;
		this.uris = uris;
		this.registered = false;
	}

	public List<Uri> getUris() {
		return uris;
	}

	protected Context getContext() {
		return context;
	}

	@Override
	public boolean deliverSelfNotifications() {
		// Returning true also reports changes that this observer triggers itself.
		return true;
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		super.onChange(selfChange, uri);
		if (registered) {
			observer.onChange(selfChange, uri);
		}
	}

	/**
	 * 注册观察者
	 */
	public void registerObserver() {
		if (!registered) {
			ContentResolver resolver = getContext().getContentResolver();
			// Clearing any earlier subscription first keeps a Uri from being registered twice.
			resolver.unregisterContentObserver(this);
			for (Uri uri : getUris()) {
				if (uri != null) {
					resolver.registerContentObserver(uri, true, this);
				}
			}
			registered = true;
		}
	}

	/**
	 * 取消注册观察者
	 */
	public void unregisterObserver() {
		if (registered) {
			ContentResolver resolver = getContext().getContentResolver();
			resolver.unregisterContentObserver(this);
			registered = false;
		}
	}
}
