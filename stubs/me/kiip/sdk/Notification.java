// Stand-in for the Kiip rewards SDK's notification: it only holds the listeners it is given.
package me.kiip.sdk;

public class Notification
{
	public interface OnShowListener
	{
		void onShow(Notification notification);
	}

	public interface OnClickListener
	{
		void onClick(Notification notification);
	}

	public interface OnDismissListener
	{
		void onDismiss(Notification notification);
	}

	OnShowListener onShowListener;
	private OnClickListener onClickListener;
	private OnDismissListener onDismissListener;

	public void setOnShowListener(OnShowListener listener)
	{
		onShowListener = listener;
	}

	public void setOnClickListener(OnClickListener listener)
	{
		onClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener)
	{
		onDismissListener = listener;
	}
}
