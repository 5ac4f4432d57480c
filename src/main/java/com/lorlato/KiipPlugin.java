/*
 * Connects the Kiip SDK to Unity through a lazily created singleton. init sets up the SDK on the
 * UI thread, registers this object for content and swarm events, sets the initialized flag and
 * starts a session. Each session, moment and profile call does nothing until that flag is set. SDK
 * results, and the show, click and dismiss events of notifications, modals and poptarts, are
 * forwarded as messages to the Unity object named Kiip, but only while _activity is null;
 * otherwise they are just logged.
 */
package com.lorlato;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Date;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.Modal;
import me.kiip.sdk.Notification;
import me.kiip.sdk.Poptart;

public class KiipPlugin implements 
								  Kiip.Callback, Kiip.OnContentListener, Kiip.OnSwarmListener, // Kiip
								  Notification.OnShowListener, Notification.OnClickListener, Notification.OnDismissListener, // Notification
								  Modal.OnShowListener, Modal.OnDismissListener, // Modal
								  Poptart.OnShowListener, Poptart.OnDismissListener //Poptart
{

    private static final String TAG = "KiipPlugin";
		
	// Singleton
	private static KiipPlugin _instance;	
	
	/**
	 * When set, this activity replaces Unity's current activity for UI work, and Unity messages
	 * become log lines instead.
	 */
	public Activity _activity = null;
	/**
	 * Written on the UI thread by init and read from caller threads by the gated methods, hence
	 * volatile.
	 */
	private volatile boolean _sdkInitialized = false;
    
	/*	=========================================================	*/
	/*	Singleton Methods						 					*/
	/*	=========================================================	*/
	public static KiipPlugin instance() {
		// Created on the first call, and later calls return the same object.
		if (_instance == null)
		{
			_instance = new KiipPlugin();
		}
		return _instance;
	}
	
	private Activity getActivity()
	{
		return _activity != null ? _activity : UnityPlayer.currentActivity;
	}
	

	private void UnitySendMessage(String go, String method, String param) 
	{
		// With a non-null _activity, the event's method and parameter are only logged and never
		// reach Unity.
		if(_activity == null)
		{
			UnityPlayer.UnitySendMessage(go, method, param);
		}
		else 
		{
			Log.i(TAG, "UnitySendMessage: " + method + ", " + param);
		}	
	}

	/**
	* Show the poptart.
	* @param poptart The {@link me.kiip.sdk.Poptart} to show.
	*/
    private void showPoptart(final Poptart poptart) 
	{
		// A callback may deliver no poptart, and then nothing is shown.
		if (poptart == null) {
			Log.i(TAG, "null poptart. nothing to show");
			return;
		}
	
		getActivity().runOnUiThread(new java.lang.Runnable() 
        {
    		@Override
            public void run() 
            {
				Notification notification = poptart.getNotification();
				Modal modal = poptart.getModal();
			
				// The tag is set to the activity's hash code, and all listeners are attached
				// before show so the first show events reach this object.
				poptart.setTag(getActivity().hashCode());
				poptart.setOnShowListener(KiipPlugin.this);
				poptart.setOnDismissListener(KiipPlugin.this);
			
				if (notification != null) {
					notification.setOnShowListener(KiipPlugin.this);
					notification.setOnClickListener(KiipPlugin.this);
					notification.setOnDismissListener(KiipPlugin.this);
				}
			
				if (modal != null) {
					modal.setOnShowListener(KiipPlugin.this);
					modal.setOnDismissListener(KiipPlugin.this);
				}
			
				poptart.show(getActivity(), true);
            }
        });
	}
	
	/*	=========================================================	*/
	/*	Main Methods							 					*/
	/*	=========================================================	*/
	public void init(final String appKey, final String appSecret)
	{
		getActivity().runOnUiThread(new java.lang.Runnable() 
        {
            @Override
            public void run() 
            {
				// Kiip.init returns a new SDK object, which is then registered as the shared
				// instance that every later Kiip.getInstance call uses.
				Kiip kiip = Kiip.init(getActivity().getApplication(), appKey, appSecret);
				
				Kiip.setInstance(kiip);
				
				Kiip.getInstance().setOnContentListener(KiipPlugin.this);
				Kiip.getInstance().setOnSwarmListener(KiipPlugin.this);
				
				_sdkInitialized = true;
				// The flag must be set before this call, or startSession would return without
				// doing anything.
				instance().startSession();
            }
        });
	}
	
	public void startSession()
	{
		if(_sdkInitialized) 
		{
			getActivity().runOnUiThread(new java.lang.Runnable() 
			{
				@Override
				public void run()
				{
					// Uses its own callback, so session outcomes go to sessionStarted or
					// sessionFailedToStart rather than to the moment callbacks of this class.
					Kiip.getInstance().startSession(new Kiip.Callback() {
						@Override
						public void onFailed(Kiip kiip, Exception exception) {
							UnitySendMessage("Kiip", "sessionFailedToStart", exception.getMessage());
						}
								
						@Override
						public void onFinished(Kiip kiip, Poptart poptart) {
							UnitySendMessage("Kiip", "sessionStarted", "");
							showPoptart(poptart);
						}
					});
				}
			});
		}
	}
	
	public void endSession()
	{
		if(_sdkInitialized) 
		{
			getActivity().runOnUiThread(new java.lang.Runnable() 
            {
                @Override
                public void run() 
                {
                    Kiip.getInstance().endSession(new Kiip.Callback() {
						@Override
						public void onFailed(Kiip kiip, Exception exception) {
							Log.i(TAG, "failed to end session: " + exception.getMessage());
						}
								
						@Override
						public void onFinished(Kiip kiip, Poptart poptart) {
							Log.i(TAG, "session ended"); 
						}
					});
                }				
			});
		}
	}
	
	public void saveMoment(final String momentId, final double value)
	{
		if(_sdkInitialized) 
		{
			getActivity().runOnUiThread(new java.lang.Runnable() 
            {
                @Override
                public void run() 
                {
                    // A value of zero or less calls the overload without a value. This object
                    // receives the result through onFailed or onFinished.
                    if(value > 0.0) 
					{
						Kiip.getInstance().saveMoment(momentId, value, KiipPlugin.this);
					}
					else
					{
						Kiip.getInstance().saveMoment(momentId, KiipPlugin.this);
					}
                }				
			});
		}
	}
	
    public void setAlias(String alias) 
	{
		if(_sdkInitialized) 
		{
			// Runs on the calling thread, unlike the session and moment calls, which are posted to
			// the UI thread.
			Kiip.getInstance().setAlias(alias);
		}
    }
	
	public void setGender(String gender) 
	{
		if(_sdkInitialized) 
		{
			Kiip.getInstance().setGender(gender);
		}
    }	
	
	public void setEmail(String email) 
	{
		if(_sdkInitialized) 
		{
			Kiip.getInstance().setEmail(email);
		}	
    }
	
	public void setBirthday(int epoch) 
	{
		if(_sdkInitialized) 
		{
			// Seconds become milliseconds in long arithmetic: 1000000000 * 1000 would overflow an
			// int, but with 1000L it gives 1000000000000 ms.
			Date birthday = new Date(epoch * 1000L);
			Kiip.getInstance().setBirthday(birthday);
		}
    }
	

	/*	=========================================================	*/
	/*	Kiip Observers							 					*/
	/*	=========================================================	*/
    @Override
    public void onFailed(Kiip kiip, Exception exception) {
        // Receives saveMoment failures, because this object is passed as the callback there, and
        // forwards the exception message.
        UnitySendMessage("Kiip", "onSaveMomentFailed", exception.getMessage());
    }

    @Override
    public void onFinished(Kiip kiip, Poptart poptart) {
		// A finished moment may bring a poptart, which is then displayed.
		UnitySendMessage("Kiip", "onSaveMomentFinished", "");
        showPoptart(poptart);
    }
	
	@Override
	public void onContent(Kiip kiip, String momentId, int quantity, String transactionId, String signature) 
	{
		// Packs the reward fields as comma-separated text; for example, moment m1, quantity 5,
		// transaction t9 and signature s give "m1,5,t9,s".
		String message = String.format("%s,%d,%s,%s",
					   momentId, 
					   quantity,
					   transactionId,
					   signature);
		
		UnitySendMessage("Kiip", "onContent", message);
	}
	
	@Override
	public void onSwarm(Kiip kiip, String id) 
	{	
		UnitySendMessage("Kiip", "onSwarm", id);
	}
	
	
	/*	=========================================================	*/
	/*	Notification Observers					 					*/
	/*	=========================================================	*/
    @Override
    public void onShow(Notification note) {
        UnitySendMessage("Kiip", "onShowNotification", "");
    }

    @Override
    public void onClick(Notification note) {
        UnitySendMessage("Kiip", "onClickNotification", "");
    }

    @Override
    public void onDismiss(Notification note) {
        UnitySendMessage("Kiip", "onDismissNotification", "");
    }
	
	/*	=========================================================	*/
	/*	Modal Observers						 					*/
	/*	=========================================================	*/
    @Override
    public void onShow(Modal modal) {
        UnitySendMessage("Kiip", "onShowModal", "");
    }

    @Override
    public void onDismiss(Modal modal) {
        UnitySendMessage("Kiip", "onDismissModal", "");
    }
	
    /*	=========================================================	*/
	/*	Poptart Observers						 					*/
	/*	=========================================================	*/
    public void onShow(Poptart poptart) {
        // Like the other observers, the poptart handlers forward only the event name, with an
        // empty parameter.
        UnitySendMessage("Kiip", "onShowPoptart", "");
    }

    public void onDismiss(Poptart poptart) {
        UnitySendMessage("Kiip", "onDismissPoptart", "");
    }
	
}
