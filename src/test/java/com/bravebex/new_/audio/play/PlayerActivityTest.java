/*
 * Drives PlayerActivity end to end under Robolectric. Each test opens it with the playingSong
 * extra and runs the main looper while the ServerStandIn server on port 8123 answers from the
 * catalogue file. It then checks the list rows, menu, notification, toasts and MediaPlayers. Every
 * player the app creates is recorded through the shadow's create listener, and playing tells which
 * song sounds by the player's data source. The menu field and the static mediaController field are
 * read by reflection, so renaming them breaks these tests. Each stream lasts 60 s, so endTrack's
 * 61 s of looper time ends a track.
 */
package com.bravebex.new_.audio.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;

import com.bravebex.new_.audio.play.server.ServerStandIn;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of PlayerActivity, started by its host with an Intent, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

	/**
	 * Favourites for this user live in SP_PL under "PlayList" followed by the user id, as
	 * saveFavourites writes them.
	 */
	private static final String USER = "u1";

	private HttpServer server;
	/**
	 * JUnit builds a new test instance per test, so this list starts empty each time; the create
	 * listener appends in creation order.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() throws IOException {
		// Tests that stop the server start a new one on the same port before they end, so tearDown
		// always has a server to stop.
		server = ServerStandIn.start(8123, "stubs/server/catalogue.tsv");
		// The device's part: every stream holds a minute of sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// A new player appears for each track, so lastPlayer is the current one and a growing size
		// shows a replay.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void openingASongListsItsRelatedSongsThenPlaysIt() throws Exception {
		PlayerActivity activity = open("s1", USER);
		waitForPlaying("s1");
		// Song s1 yields 6 related rows: row 0 is s1 itself ("Morning Light"), row 1 is s2 ("River
		// Song") and row 2 is s3 ("Night Drive"). Rows 3 and 4 are the over-long songs.
		assertEquals(6, list(activity).getCount());
		assertEquals("Morning Light", text(row(activity, 0), R.id.video_title));
		assertEquals("3:45", text(row(activity, 0), R.id.video_duration));
		assertFalse(checkbox(activity, 0).isChecked());
		assertEquals("Night Drive", text(row(activity, 2), R.id.video_title));
		assertEquals("Morning Light", activity.tvSongTitle.getText().toString());
		Notification notification = notification();
		// An ongoing notification cannot be swiped away while the song plays.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("Morning Light", notification.extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void openingThePlaylistListsTheFavourites() throws Exception {
		saveFavourites(USER, "s2", "s3");
		PlayerActivity activity = open("playlist", USER);
		assertEquals(2, list(activity).getCount());
		// saveFavourites stores each id as the title, so the row shows "s2".
		assertEquals("s2", text(row(activity, 0), R.id.video_title));
		// The shuffle item shows only in the favourites view; the results view hides it.
		assertTrue(menu(activity).findItem(R.id.action_shuffle).isVisible());
	}

	@Test
	public void pickingASearchRowSearchesItsRelatedSongsAndPlaysIt() throws Exception {
		PlayerActivity activity = open("s1", USER);
		waitForPlaying("s1");
		// Next plays s2 without reloading the list, so row 2 is still s3 from s1's results.
		controllerButton("next").performClick();
		waitForPlaying("s2");
		row(activity, 2).performClick();
		waitForPlaying("s3");
		// The picked song heads its own related list, and s1 follows it as row 1.
		assertEquals("Night Drive", text(row(activity, 0), R.id.video_title));
		assertEquals("Morning Light", text(row(activity, 1), R.id.video_title));
		assertEquals("Night Drive", activity.tvSongTitle.getText().toString());
		// Under repeat-one the picked song is the one that plays again.
		select(activity, R.id.action_repeat);
		endTrack();
		waitForPlaying("s3");
	}

	@Test
	public void songsOfOverFortyMinutesOrAnHourAreRefused() throws Exception {
		PlayerActivity activity = open("s1", USER);
		waitForPlaying("s1");
		// Rows 3 and 4 each exceed the length limit and must both toast err_long; the reset keeps
		// the second check from passing on the first toast.
		row(activity, 3).performClick();
		assertEquals(string(R.string.err_long), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		row(activity, 4).performClick();
		assertEquals(string(R.string.err_long), ShadowToast.getTextOfLatestToast());
		idle(300);
		assertEquals("Morning Light", text(row(activity, 0), R.id.video_title));
		// After 300 ms s1's list is still shown, and exactly one player plays, so no refused song
		// started.
		assertEquals(1, players.stream().filter(MediaPlayer::isPlaying).count());
	}

	@Test
	public void pickingAFavouritePlaysAndHighlightsIt() throws Exception {
		saveFavourites(USER, "s1", "s2", "s3");
		PlayerActivity activity = open("playlist", USER);
		row(activity, 1).performClick();
		waitForPlaying("s2");
		// The playing row gets the as_song_bg_on background and the others keep as_song_bg.
		assertEquals(R.drawable.as_song_bg_on, resId(row(activity, 1).getBackground()));
		assertEquals(R.drawable.as_song_bg, resId(row(activity, 0).getBackground()));
		assertEquals("s2", activity.tvSongTitle.getText().toString());

		// In shuffle mode the picked row starts the new order.
		select(activity, R.id.action_shuffle);
		row(activity, 2).performClick();
		waitForPlaying("s3");
		assertEquals(R.drawable.as_song_bg_on, resId(row(activity, 2).getBackground()));
	}

	@Test
	public void favouritesAreSavedPerUserAndRemovedAgain() throws Exception {
		PlayerActivity activity = open("s1", USER);
		waitForPlaying("s1");
		// Row 1 is "River Song". Finishing and reopening makes the next open read the favourite
		// back from SharedPreferences.
		checkbox(activity, 1).performClick();
		assertEquals(string(R.string.pl_song_added), ShadowToast.getTextOfLatestToast());
		activity.finish();

		// Another user sees an empty list, because the key includes the user id.
		assertEquals(0, list(open("playlist", "u2")).getCount());
		PlayerActivity favourites = open("playlist", USER);
		assertEquals(1, list(favourites).getCount());
		assertEquals("River Song", text(row(favourites, 0), R.id.video_title));
		assertTrue(checkbox(favourites, 0).isChecked());

		checkbox(favourites, 0).performClick();
		assertEquals(string(R.string.pl_song_removed), ShadowToast.getTextOfLatestToast());
		// Unchecking removes the row from the shown list at once, and the reopen below proves the
		// removal was saved.
		assertEquals(0, list(favourites).getCount());
		assertEquals(0, list(open("playlist", USER)).getCount());
	}

	@Test
	public void favouritesItemSwitchesToTheFavouritesAndBack() throws Exception {
		PlayerActivity activity = open("s1", USER);
		waitForPlaying("s1");
		select(activity, R.id.favorites);
		// With no favourites the item only toasts and leaves the 6 results in place.
		assertEquals(string(R.string.err_empty_list), ShadowToast.getTextOfLatestToast());
		assertEquals(6, list(activity).getCount());

		checkbox(activity, 2).performClick();
		select(activity, R.id.favorites);
		// One checked song makes the item switch views; selecting it again switches back and hides
		// shuffle.
		assertEquals(1, list(activity).getCount());
		assertTrue(menu(activity).findItem(R.id.action_shuffle).isVisible());
		select(activity, R.id.favorites);
		assertEquals(6, list(activity).getCount());
		assertFalse(menu(activity).findItem(R.id.action_shuffle).isVisible());

		// The back key in the favourites returns to the results.
		select(activity, R.id.favorites);
		// The back key reaches the activity through the MediaController's key dispatch. In the
		// favourites it returns to the results instead of finishing.
		controller().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(6, list(activity).getCount());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void nextAndPreviousStepThroughTheList() throws Exception {
		PlayerActivity activity = open("s1", USER);
		waitForPlaying("s1");
		// At the first row, previous only toasts pl_prev and keeps s1 playing.
		controllerButton("prev").performClick();
		assertEquals(string(R.string.pl_prev), ShadowToast.getTextOfLatestToast());

		// Broadcasting straight to the receiver class does what the notification's button would.
		context().sendBroadcast(new Intent(context(), PlayerActivity.NextButtonListener.class));
		waitForPlaying("s2");
		controller().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
		waitForPlaying("s3");
		// The notification title follows the current track.
		assertEquals("Night Drive", notification().extras.getString(Notification.EXTRA_TITLE));
		context().sendBroadcast(new Intent(context(), PlayerActivity.PrevButtonListener.class));
		waitForPlaying("s2");
		controllerButton("prev").performClick();
		waitForPlaying("s1");
	}

	@Test
	public void theEndsOfTheListToastOrWrapUnderRepeatAll() throws Exception {
		saveFavourites(USER, "s1", "s2");
		PlayerActivity activity = open("playlist", USER);
		row(activity, 0).performClick();
		waitForPlaying("s1");
		controllerButton("prev").performClick();
		assertEquals(string(R.string.pl_prev), ShadowToast.getTextOfLatestToast());

		row(activity, 1).performClick();
		waitForPlaying("s2");
		controllerButton("next").performClick();
		// At the last row, next toasts pl_last while repeat is off.
		assertEquals(string(R.string.pl_last), ShadowToast.getTextOfLatestToast());

		select(activity, R.id.action_repeat);
		// Two presses go from off to one to all, as repeatItemCyclesOffOneAllOff fixes, so next at
		// the end wraps to s1.
		select(activity, R.id.action_repeat);
		controllerButton("next").performClick();
		assertEquals(string(R.string.pl_repeat_end), ShadowToast.getTextOfLatestToast());
		waitForPlaying("s1");
	}

	@Test
	public void anEndedTrackStartsTheNext() throws Exception {
		open("s1", USER);
		waitForPlaying("s1");
		endTrack();
		waitForPlaying("s2");
	}

	@Test
	public void anEndedTrackRepeatsOrWrapsOrEndsPlayback() throws Exception {
		saveFavourites(USER, "s1", "s2");
		PlayerActivity activity = open("playlist", USER);
		row(activity, 1).performClick();
		waitForPlaying("s2");
		// Repeat-one must replay through a new MediaPlayer, which the size comparison below
		// checks.
		int played = players.size();

		select(activity, R.id.action_repeat);
		endTrack();
		waitForPlaying("s2");
		assertTrue(players.size() > played);

		// The second press is repeat-all, so the end of the last song wraps to s1 with
		// pl_repeat_end.
		select(activity, R.id.action_repeat);
		endTrack();
		waitForPlaying("s1");
		assertEquals(string(R.string.pl_repeat_end), ShadowToast.getTextOfLatestToast());

		// The third press turns repeat off, so ending the last song stops playback, toasts
		// pl_ended and cancels the notification.
		select(activity, R.id.action_repeat);
		row(activity, 1).performClick();
		waitForPlaying("s2");
		endTrack();
		assertEquals(string(R.string.pl_ended), ShadowToast.getTextOfLatestToast());
		assertNull(notification());
	}

	@Test
	public void repeatItemCyclesOffOneAllOff() throws Exception {
		PlayerActivity activity = open("s1", USER);
		// The arrays run in parallel: press i must give toast i and icon i, starting from repeat
		// off.
		int[] toasts = {R.string.pl_repeat_one, R.string.pl_repeat_all, R.string.pl_repeat_off};
		int[] icons = {R.drawable.as_repeat_on, R.drawable.as_repeat_all, R.drawable.as_repeat_off};
		for (int i = 0; i < toasts.length; i++) {
			select(activity, R.id.action_repeat);
			assertEquals(string(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(icons[i], resId(menu(activity).findItem(R.id.action_repeat).getIcon()));
		}
	}

	@Test
	public void shuffleShufflesTheOrderAndOffContinuesInListOrder() throws Exception {
		saveFavourites(USER, "s1", "s2", "s3");
		PlayerActivity activity = open("playlist", USER);
		select(activity, R.id.action_shuffle);
		assertEquals(string(R.string.shuffle_on), ShadowToast.getTextOfLatestToast());
		row(activity, 0).performClick();
		waitForPlaying("s1");
		controllerButton("next").performClick();
		// The shuffled second song is s2 or s3, and the third must be the remaining one, so each
		// song plays once.
		waitFor(() -> playing("s2") || playing("s3"));
		boolean secondIsS2 = playing("s2");
		controllerButton("next").performClick();
		waitForPlaying(secondIsS2 ? "s3" : "s2");

		row(activity, 0).performClick();
		waitForPlaying("s1");
		controllerButton("next").performClick();
		waitFor(() -> playing("s2") || playing("s3"));
		secondIsS2 = playing("s2");
		// Turning shuffle off continues from the current song in list order. From s2 the next is
		// s3; from s3, the last row, only pl_last is shown.
		select(activity, R.id.action_shuffle);
		assertEquals(string(R.string.shuffle_off), ShadowToast.getTextOfLatestToast());
		controllerButton("next").performClick();
		if (secondIsS2)
			waitForPlaying("s3");
		else
			assertEquals(string(R.string.pl_last), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playerItemKeepsTheControllerShownUntilPressedAgain() throws Exception {
		PlayerActivity activity = open("s1", USER);
		waitForPlaying("s1");
		select(activity, R.id.action_play);
		// Ten seconds is past MediaController's default 3 s hide delay, so a controller still
		// showing was pinned by the item.
		idle(10000);
		assertTrue(controller().isShowing());
		// Starting a scroll leaves a pinned controller shown; after unpinning, a scroll does not
		// bring it back.
		activity.onScrollStateChanged(list(activity), AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		idle(10000);
		assertTrue(controller().isShowing());

		select(activity, R.id.action_play);
		assertFalse(controller().isShowing());
		activity.onScrollStateChanged(list(activity), AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		assertFalse(controller().isShowing());
	}

	@Test
	public void notificationPlayPausePausesAndResumesWithItsIcon() throws Exception {
		open("s1", USER);
		waitForPlaying("s1");
		context().sendBroadcast(new Intent(context(), PlayerActivity.SwitchButtonListener.class));
		// Lets the broadcast run; the icon is read from the notification's RemoteViews.
		idle(100);
		assertFalse(lastPlayer().isPlaying());
		assertEquals(android.R.drawable.ic_media_play, playPauseIcon());

		context().sendBroadcast(new Intent(context(), PlayerActivity.SwitchButtonListener.class));
		idle(100);
		assertTrue(lastPlayer().isPlaying());
		assertEquals(android.R.drawable.ic_media_pause, playPauseIcon());
	}

	@Test
	public void aCallPausesPlaybackThatItResumesAtIdle() throws Exception {
		open("s1", USER);
		waitForPlaying("s1");
		TelephonyManager telephony = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// No idle runs between setting the call state and this check, so the pause happens inside
		// setCallState's callback.
		assertFalse(lastPlayer().isPlaying());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(lastPlayer().isPlaying());

		// Playback that the user paused stays paused after the call.
		context().sendBroadcast(new Intent(context(), PlayerActivity.SwitchButtonListener.class));
		idle(100);
		// Pausing before the call means the later idle state must not resume playback.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(lastPlayer().isPlaying());
	}

	@Test
	public void serverAnswersZeroOrSomethingUnexpected() throws Exception {
		// "0": no stream for the song, so the next one plays.
		open("nostream", USER);
		// For "nostream" the server answers "0", and the activity toasts err_play and moves on to
		// s1.
		waitFor(() -> string(R.string.err_play).equals(ShadowToast.getTextOfLatestToast()));
		waitForPlaying("s1");

		PlayerActivity activity = open("unknown", USER);
		waitFor(() -> string(R.string.err_exceptional_resp).equals(ShadowToast.getTextOfLatestToast()));
		// An unexpected answer toasts err_exceptional_resp and hides the progress bar.
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

		// No answer at all: the server is down.
		server.stop(0);
		activity = open("s1", USER);
		// Real time lets the refused connection fail on its own thread.
		Thread.sleep(500);
		assertEquals(0, list(activity).getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
		server = ServerStandIn.start(8123, "stubs/server/catalogue.tsv");
	}

	@Test
	public void offlineNothingIsRequested() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network counts as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		PlayerActivity activity = open("s1", USER);
		idle(1000);
		Thread.sleep(500);
		// Looper time, real time and looper time again give any stray request the chance to
		// finish; the list still stays empty with the bar hidden.
		idle(100);
		assertEquals(0, list(activity).getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void anInterstitialShowsAtMostOnceInTenMinutesAndTheBannerLoads() throws Exception {
		SharedPreferences prefs = context().getSharedPreferences("SP_PL", Context.MODE_PRIVATE);
		PlayerActivity activity = open("s1", USER);
		long now = System.currentTimeMillis() / 1000;
		// Opening showed an interstitial and stamped lastAdTime in seconds.
		assertTrue(prefs.getLong("lastAdTime", 0) >= now - 1);
		// The AdView stub adds one child per loadAd, so one child means the banner loaded exactly
		// once.
		assertEquals(1, ((AdView) activity.findViewById(R.id.adView)).getChildCount());

		// At 590 s ago, selecting favourites must not show an ad, so the stamp stays. At 610 s ago
		// one shows and restamps. This places the limit between those values.
		prefs.edit().putLong("lastAdTime", now - 590).commit();
		select(activity, R.id.favorites);
		assertEquals(now - 590, prefs.getLong("lastAdTime", 0));
		prefs.edit().putLong("lastAdTime", now - 610).commit();
		select(activity, R.id.favorites);
		assertTrue(prefs.getLong("lastAdTime", 0) >= now);
	}

	@Test
	public void homeLeavesCancelsTheRequestAndStopsNotificationAndCalls() throws Exception {
		// A server that holds the request: leaving cancels it, so its failure never shows.
		server.stop(0);
		PlayerActivity activity;
		// A bare socket accepts the connection but never answers, so the request hangs until the
		// socket closes after leaving.
		try (ServerSocket holding = new ServerSocket(8123)) {
			activity = open("s1", USER);
			select(activity, R.id.action_home);
			assertTrue(activity.isFinishing());
		}
		Thread.sleep(500);
		idle(100);
		// The bar still shows, so the request's later failure never reached the finished
		// activity's screen.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

		server = ServerStandIn.start(8123, "stubs/server/catalogue.tsv");
		activity = open("s1", USER);
		waitForPlaying("s1");
		select(activity, R.id.action_home);
		assertNull(notification());
		// Home cancels the notification and releases the player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(lastPlayer()).getState());
		TelephonyManager telephony = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		// Changing the call state after leaving must cause no exception; the test asserts nothing
		// else here.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
	}

	@Test
	public void shareItemSendsTheAppsLinkThroughAChooser() throws Exception {
		PlayerActivity activity = open("s1", USER);
		// The share item is hidden in the menu but still handled when selected directly.
		assertFalse(menu(activity).findItem(R.id.action_share).isVisible());
		select(activity, R.id.action_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id="));
	}

	private PlayerActivity open(String songId, String userId) {
		// The extra joins the song id and user id with "XYZ---XYZ"; the song id "playlist" opens
		// that user's favourites.
		Intent intent = new Intent(context(), PlayerActivity.class).putExtra("playingSong", songId + "XYZ---XYZ" + userId);
		return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
	}

	/**
	 * Writes the favourites as the app stores them: a serialized ArrayList of SongItem with each
	 * title equal to its id and a duration of "3:00". commit is synchronous, so the next open
	 * reads them.
	 */
	private void saveFavourites(String userId, String... ids) throws IOException {
		ArrayList<SongItem> songs = new ArrayList<SongItem>();
		for (String id : ids) {
			SongItem song = new SongItem();
			song.setId(id);
			song.setTitle(id);
			song.setDuration("3:00");
			songs.add(song);
		}
		context().getSharedPreferences("SP_PL", Context.MODE_PRIVATE).edit()
				.putString("PlayList" + userId, ObjectSerializer.serialize(songs)).commit();
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	private static String string(int id) {
		return context().getString(id);
	}

	private static ListView list(PlayerActivity activity) {
		// A short idle lets pending adapter changes lay out before rows are read.
		idle(50);
		return (ListView) activity.findViewById(R.id.videos_found);
	}

	private static View row(PlayerActivity activity, int position) {
		ListView list = list(activity);
		// getChildAt counts only laid-out rows, so the index is shifted by the first visible
		// position; an off-screen row gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static CheckBox checkbox(PlayerActivity activity, int position) {
		return (CheckBox) row(activity, position).findViewById(R.id.favorite);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Menu menu(PlayerActivity activity) throws ReflectiveOperationException {
		java.lang.reflect.Field menu = PlayerActivity.class.getDeclaredField("menu");
		menu.setAccessible(true);
		return (Menu) menu.get(activity);
	}

	private static void select(PlayerActivity activity, int id) throws ReflectiveOperationException {
		activity.onOptionsItemSelected(menu(activity).findItem(id));
	}

	private static MediaController controller() throws ReflectiveOperationException {
		java.lang.reflect.Field controller = PlayerActivity.class.getDeclaredField("mediaController");
		controller.setAccessible(true);
		// Passing null reads a static field, so one controller is shared by every activity
		// instance.
		return (MediaController) controller.get(null);
	}

	private static View controllerButton(String name) throws ReflectiveOperationException {
		// "next" and "prev" are ids in the android package, the ones MediaController uses for its
		// buttons.
		return controller().findViewById(context().getResources().getIdentifier(name, "id", "android"));
	}

	private static Notification notification() {
		NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses notification id 0; a cancelled notification gives null, which some tests assert.
		return shadowOf(manager).getNotification(0);
	}

	private static int playPauseIcon() {
		// contentView is a RemoteViews, so it is inflated to read the button's drawable.
		View view = notification().contentView.apply(context(), null);
		return resId(((ImageButton) view.findViewById(R.id.noti_play_pause)).getDrawable());
	}

	private static int resId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	private MediaPlayer lastPlayer() {
		return players.get(players.size() - 1);
	}

	private boolean playing(String songId) {
		MediaPlayer player = lastPlayer();
		// isPlaying alone would hold for any song, so the data source URL names which one plays.
		return player.isPlaying() && DataSource.toDataSource("https://localhost/stream/" + songId + ".mp3").equals(shadowOf(player).getDataSource());
	}

	private void waitForPlaying(String songId) throws InterruptedException {
		waitFor(() -> !players.isEmpty() && playing(songId));
	}

	/** Runs the main looper and its clock until the condition holds, the server answering meanwhile. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds give about 5 s of looper time and 5 s of real time for the server's
		// thread; the final assert fails the test if the condition never held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle(10);
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void endTrack() {
		// 61000 ms exceeds the 60000 ms that the media info provider gives each stream, so the
		// shadow player completes the track.
		idle(61000);
	}
}
