// Stand-in for the Kiip rewards SDK, which no registry serves; the rewards service itself is not rebuilt.
// Plain and synchronous: sessions and moments answer at once, and what the SDK is handed is logged.
package me.kiip.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Date;

public class Kiip
{
	public interface Callback
	{
		void onFailed(Kiip kiip, Exception exception);
		void onFinished(Kiip kiip, Poptart poptart);
	}

	public interface OnContentListener
	{
		void onContent(Kiip kiip, String momentId, int quantity, String transactionId, String signature);
	}

	public interface OnSwarmListener
	{
		void onSwarm(Kiip kiip, String id);
	}

	private static final String TAG = "Kiip";

	private static Kiip instance;

	private final String appKey;
	private final String appSecret;

	/**
	 * These listeners are stored but never called here; the SDK calls them when its service sends
	 * content or a swarm.
	 */
	private OnContentListener contentListener;
	private OnSwarmListener swarmListener;

	private Kiip(String appKey, String appSecret)
	{
		this.appKey = appKey;
		this.appSecret = appSecret;
	}

	public static Kiip init(Context context, String appKey, String appSecret)
	{
		return new Kiip(appKey, appSecret);
	}

	public static void setInstance(Kiip kiip)
	{
		instance = kiip;
	}

	public static Kiip getInstance()
	{
		return instance;
	}

	public void setOnContentListener(OnContentListener listener)
	{
		contentListener = listener;
	}

	public void setOnSwarmListener(OnSwarmListener listener)
	{
		swarmListener = listener;
	}

	public void startSession(Callback callback)
	{
		if(appKey == null || appKey.isEmpty() || appSecret == null || appSecret.isEmpty())
			callback.onFailed(this, new Exception("app key and secret must not be empty"));
		else
			callback.onFinished(this, null);
	}

	public void endSession(Callback callback)
	{
		callback.onFinished(this, null);
	}

	public void saveMoment(String momentId, double value, Callback callback)
	{
		Log.i(TAG, "saveMoment " + momentId + " value " + value);
		saveMoment(momentId, callback);
	}

	public void saveMoment(String momentId, Callback callback)
	{
		if(momentId == null || momentId.isEmpty())
			callback.onFailed(this, new Exception("moment id must not be empty"));
		else
			callback.onFinished(this, new Poptart(new Notification(), new Modal()));
	}

	public void setAlias(String alias)
	{
		Log.i(TAG, "setAlias " + alias);
	}

	public void setGender(String gender)
	{
		Log.i(TAG, "setGender " + gender);
	}

	public void setEmail(String email)
	{
		Log.i(TAG, "setEmail " + email);
	}

	public void setBirthday(Date birthday)
	{
		Log.i(TAG, "setBirthday " + birthday.getTime());
	}
}
