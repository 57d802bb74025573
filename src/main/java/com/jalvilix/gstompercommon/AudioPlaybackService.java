/*
 * Runs playback as a foreground service. init creates the low-importance notification channel on
 * API 26+, start launches the service, and onStartCommand posts the ongoing notification and moves
 * the service to the foreground; stop ends it. init has to run before the first start on API 26+,
 * because the notification names that channel.
 */
package com.jalvilix.gstompercommon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;

import unnamed.AppFlags;

/**
 * Keeps the app running, with a notification, while the song plays in the background. The
 * notification opens the main activity again.
 */
public class AudioPlaybackService extends Service {
	public static final String CHANNEL = "playback";

	/**
	 * Makes the notification channel the service posts in.
	 */
	public static void init (Context context)
	{
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel (new NotificationChannel (CHANNEL, "Playback", NotificationManager.IMPORTANCE_LOW));
		}
	}

	public static void start (Context context)
	{
		Intent intent = new Intent (context, AudioPlaybackService.class);
		// On API 26+ a service started this way must call startForeground soon after, which
		// onStartCommand does on each start.
		if (Build.VERSION.SDK_INT >= 26) {
			context.startForegroundService (intent);
		} else {
			context.startService (intent);
		}
	}

	public static void stop (Context context)
	{
		context.stopService (new Intent (context, AudioPlaybackService.class));
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// Any orientation other than landscape, including undefined, picks the portrait class. The
		// class is null until setPanelClasses has run, and then the notification opens nothing.
		boolean portrait = getResources ().getConfiguration ().orientation != Configuration.ORIENTATION_LANDSCAPE;
		Class main = portrait ? BaseActivity.portraitClass : BaseActivity.landscapeClass;
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder (this, CHANNEL) : new Notification.Builder (this);
		builder.setContentTitle (AppFlags.APP_NAME)
			.setSmallIcon (getApplicationInfo ().icon != 0 ? getApplicationInfo ().icon : android.R.drawable.ic_media_play)
			.setOngoing (true);
		if (main != null) {
			builder.setContentIntent (PendingIntent.getActivity (this, 0, new Intent (this, main), PendingIntent.FLAG_IMMUTABLE));
		}
		startForeground (1, builder.build ());
		// The system does not recreate the service if it kills it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind (Intent intent)
	{
		return null;
	}
}
