/*
 * Runs as a JUnit test but serves as a launcher. It reads the song and user system properties and
 * builds the same playingSong extra the app receives. It then sets up PlayerActivity against an
 * already running server and pumps the looper for about two seconds. Finally it prints the
 * laid-out rows with their favourite marks, the title, the notification text and the last toast,
 * and asserts nothing.
 */
package com.bravebex.new_.audio.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host: Android, here Robolectric, starts PlayerActivity with the Intent
 * for -Dsong and -Duser, against the running server stand-in, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws InterruptedException {
		// The device's part: every stream holds a minute of sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(context, PlayerActivity.class)
				.putExtra("playingSong", System.getProperty("song") + "XYZ---XYZ" + System.getProperty("user"));
		PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
		// 200 rounds of 10 ms looper time plus 10 ms real sleep give the server's answer about two
		// seconds to arrive and be posted to the main thread.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}

		ListView list = (ListView) activity.findViewById(R.id.videos_found);
		// getChildCount covers only the rows laid out on screen, not every adapter item.
		for (int i = 0; i < list.getChildCount(); i++) {
			boolean favourite = ((CheckBox) list.getChildAt(i).findViewById(R.id.favorite)).isChecked();
			System.out.println("Row: " + ((TextView) list.getChildAt(i).findViewById(R.id.video_title)).getText()
					+ "  " + ((TextView) list.getChildAt(i).findViewById(R.id.video_duration)).getText()
					+ (favourite ? "  [favourite]" : ""));
		}
		System.out.println("Title: " + activity.tvSongTitle.getText());
		Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		// Prints EXTRA_TEXT, where the tests read EXTRA_TITLE, and prints "none" when notification
		// 0 is absent.
		System.out.println("Notification: " + (notification == null ? "none" : notification.extras.getString(Notification.EXTRA_TEXT)));
		System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
	}
}
