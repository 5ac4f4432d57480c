// Stand-in for the Kiip rewards SDK's poptart: a reward made of a notification and a modal.
// Showing it tells its show listener, then its notification's.
package me.kiip.sdk;

import android.content.Context;

public class Poptart
{
	public interface OnShowListener
	{
		void onShow(Poptart poptart);
	}

	public interface OnDismissListener
	{
		void onDismiss(Poptart poptart);
	}

	private final Notification notification;
	private final Modal modal;

	private Object tag;
	private OnShowListener onShowListener;
	private OnDismissListener onDismissListener;

	Poptart(Notification notification, Modal modal)
	{
		this.notification = notification;
		this.modal = modal;
	}

	public Notification getNotification()
	{
		return notification;
	}

	public Modal getModal()
	{
		return modal;
	}

	public void setTag(Object tag)
	{
		this.tag = tag;
	}

	public void setOnShowListener(OnShowListener listener)
	{
		onShowListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener)
	{
		onDismissListener = listener;
	}

	/**
	 * Context and animated are ignored; nothing is displayed, only the show listeners run.
	 */
	public void show(Context context, boolean animated)
	{
		if(onShowListener != null)
			onShowListener.onShow(this);
		
		if(notification != null && notification.onShowListener != null)
			notification.onShowListener.onShow(notification);
	}
}
