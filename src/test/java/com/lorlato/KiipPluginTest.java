/*
 * Robolectric tests of KiipPlugin, which drives the Kiip SDK stub and reports back to the game.
 * ShadowLog is the record: the tag Unity holds messages for the game, Kiip holds what the SDK stub
 * was handed, and KiipPlugin holds the plugin's own lines. setUp reuses the shared instance()
 * across tests, so it resets _activity and clears the log first.
 */
package com.lorlato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.kiip.sdk.Modal;
import me.kiip.sdk.Notification;
import me.kiip.sdk.Poptart;

@RunWith(RobolectricTestRunner.class)
public class KiipPluginTest
{
	private KiipPlugin plugin;

	@Before
	public void setUp()
	{
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		plugin = KiipPlugin.instance();
		// With _activity null, messages go through UnitySendMessage; the last test covers the
		// other branch.
		plugin._activity = null;
		ShadowLog.clear();
	}

	@Test
	public void initStartsSessionOrReportsWhyNot()
	{
		plugin.init("key", "secret");
		assertEquals(list("Kiip.sessionStarted()"), logs("Unity"));

		ShadowLog.clear();
		// An empty key makes the stub fail, and its exception text is forwarded to the game.
		plugin.init("", "secret");
		assertEquals(list("Kiip.sessionFailedToStart(app key and secret must not be empty)"), logs("Unity"));
	}

	@Test
	public void everyCallBeforeInitDoesNothing()
	{
		// A fresh instance that never had init called logs nothing for any of these calls.
		KiipPlugin fresh = new KiipPlugin();

		fresh.startSession();
		fresh.endSession();
		fresh.saveMoment("level", 2.0);
		fresh.setAlias("alias");
		fresh.setGender("gender");
		fresh.setEmail("email");
		fresh.setBirthday(1);

		assertTrue(ShadowLog.getLogs().isEmpty());
	}

	@Test
	public void sessionsStartAndEnd()
	{
		plugin.init("key", "secret");
		ShadowLog.clear();

		plugin.endSession();
		plugin.startSession();

		// The stub finishes every session with a null poptart, which the plugin logs instead of
		// showing.
		assertEquals(list("session ended", "null poptart. nothing to show"), logs("KiipPlugin"));
		assertEquals(list("Kiip.sessionStarted()"), logs("Unity"));
	}

	@Test
	public void savedMomentShowsItsPoptart()
	{
		plugin.init("key", "secret");
		ShadowLog.clear();

		plugin.saveMoment("level", 2.0);

		assertEquals(list("saveMoment level value 2.0"), logs("Kiip"));
		// The stub's poptart reports its own show first, then its notification's.
		assertEquals(list("Kiip.onSaveMomentFinished()", "Kiip.onShowPoptart()", "Kiip.onShowNotification()"), logs("Unity"));
	}

	@Test
	public void momentWithoutValueUsesPlainCallAndFailureIsForwarded()
	{
		plugin.init("key", "secret");
		ShadowLog.clear();

		// A value of 0.0 takes the overload without a value, which logs nothing under Kiip.
		plugin.saveMoment("level", 0.0);
		assertTrue(logs("Kiip").isEmpty());
		assertEquals("Kiip.onSaveMomentFinished()", logs("Unity").get(0));

		ShadowLog.clear();
		plugin.saveMoment("", -1.0);
		assertEquals(list("Kiip.onSaveMomentFailed(moment id must not be empty)"), logs("Unity"));
	}

	@Test
	public void userDetailsAreHandedToTheSdk()
	{
		plugin.init("key", "secret");
		ShadowLog.clear();

		plugin.setAlias("alias");
		plugin.setGender("female");
		plugin.setEmail("a@b.c");
		// The seconds are multiplied by 1000: 946684800 becomes the 946684800000 milliseconds of
		// the Date the SDK is handed.
		plugin.setBirthday(946684800);

		assertEquals(list("setAlias alias", "setGender female", "setEmail a@b.c", "setBirthday 946684800000"), logs("Kiip"));
	}

	@Test
	public void sdkEventsAreForwarded()
	{
		// Listener methods are called directly with a null Kiip; each is forwarded under its own
		// method name.
		plugin.onContent(null, "coins", 3, "tx", "sig");
		plugin.onSwarm(null, "swarm");
		plugin.onShow(new Notification());
		plugin.onClick(new Notification());
		plugin.onDismiss(new Notification());
		plugin.onShow(new Modal());
		plugin.onDismiss(new Modal());
		// A null poptart is still forwarded as onDismissPoptart.
		plugin.onDismiss((Poptart) null);

		assertEquals(list("Kiip.onContent(coins,3,tx,sig)", "Kiip.onSwarm(swarm)", "Kiip.onShowNotification()",
				"Kiip.onClickNotification()", "Kiip.onDismissNotification()", "Kiip.onShowModal()",
				"Kiip.onDismissModal()", "Kiip.onDismissPoptart()"), logs("Unity"));
	}

	@Test
	public void withActivitySetMessagesAreOnlyLogged()
	{
		// Once an Activity is set, messages are only logged under KiipPlugin and not sent to the
		// game.
		plugin._activity = UnityPlayer.currentActivity;

		plugin.onSwarm(null, "swarm");

		assertTrue(logs("Unity").isEmpty());
		assertEquals(list("UnitySendMessage: onSwarm, swarm"), logs("KiipPlugin"));
	}

	private static List<String> logs(String tag)
	{
		List<String> messages = new ArrayList<>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	private static List<String> list(String... items)
	{
		return Arrays.asList(items);
	}
}
