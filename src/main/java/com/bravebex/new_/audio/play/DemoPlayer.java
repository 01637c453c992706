/*
 * Wraps one framework MediaPlayer in a small state machine. prepare has the RendererBuilder set
 * the data source, starts asynchronous preparation and reports buffering. onPrepared then marks
 * the player ready and replays the seek position and play flag that callers stored while it was
 * buffering. Completion reports ended, and every change goes through the overridable
 * onPlayerStateChanged hook. PlayerControl routes a MediaController's buttons into these same
 * methods, so the controller and the app's own calls share one state.
 */
package com.bravebex.new_.audio.play;

import android.media.MediaPlayer;
import android.util.Log;
import android.widget.MediaController;

import java.io.IOException;

/**
 * Plays one stream with the framework's MediaPlayer and reports its states to
 * onPlayerStateChanged in ExoPlayer's numbering: 3 buffering, 4 ready, 5 ended.
 */
public class DemoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	public static final int STATE_IDLE = 1;
	public static final int STATE_BUFFERING = 3;
	public static final int STATE_READY = 4;
	public static final int STATE_ENDED = 5;

	/**
	 * Sets the stream on the player before it is prepared.
	 */
	public interface RendererBuilder {
		void buildRenderers(MediaPlayer player) throws IOException;
	}

	private final RendererBuilder rendererBuilder;
	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final MediaController.MediaPlayerControl playerControl = new PlayerControl();
	private int playbackState = STATE_IDLE;
	private boolean playWhenReady;
	/**
	 * Last requested seek target in milliseconds, kept so that a seek made before the player is
	 * ready is applied by onPrepared.
	 */
	private long position;

	public DemoPlayer(RendererBuilder rendererBuilder) {
		this.rendererBuilder = rendererBuilder;
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
	}

	/**
	 * A stream that can't be opened is logged and the player stays idle.
	 */
	public void prepare() {
		try {
			rendererBuilder.buildRenderers(mediaPlayer);
			mediaPlayer.prepareAsync();
			// Set only after prepareAsync returns, so a builder or prepare that throws leaves the
			// state idle and fires no callback.
			playbackState = STATE_BUFFERING;
			onPlayerStateChanged(playWhenReady, playbackState);
		} catch (Exception e) {
			Log.e("DemoPlayer", "Stream not opened", e);
		}
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
		// Before the ready state only the flag is stored; onPrepared calls this method again to
		// start or stay paused.
		if (playbackState == STATE_READY) {
			if (playWhenReady)
				mediaPlayer.start();
			else
				mediaPlayer.pause();
		}
		// Reports even when nothing changed, so every start or pause reaches the hook.
		onPlayerStateChanged(playWhenReady, playbackState);
	}

	public void seekTo(long positionMs) {
		position = positionMs;
		if (playbackState == STATE_READY)
			mediaPlayer.seekTo((int) positionMs);
	}

	public void release() {
		// Set before release so that getDuration, getCurrentPosition and isPlaying stop querying
		// the released player.
		playbackState = STATE_IDLE;
		mediaPlayer.release();
	}

	public MediaController.MediaPlayerControl getPlayerControl() {
		return playerControl;
	}

	/**
	 * Hook for the owner: called with the new state on every change.
	 */
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		playbackState = STATE_READY;
		// The state is already ready here, so the stored position is really applied, and only then
		// does playback start and report ready.
		seekTo(position);
		setPlayWhenReady(playWhenReady);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playbackState = STATE_ENDED;
		onPlayerStateChanged(playWhenReady, playbackState);
	}

	private class PlayerControl implements MediaController.MediaPlayerControl {

		@Override
		public void start() {
			setPlayWhenReady(true);
		}

		@Override
		public void pause() {
			setPlayWhenReady(false);
		}

		@Override
		public int getDuration() {
			// The >= test covers both ready and ended; idle and buffering report 0.
			return playbackState >= STATE_READY ? mediaPlayer.getDuration() : 0;
		}

		@Override
		public int getCurrentPosition() {
			return playbackState >= STATE_READY ? mediaPlayer.getCurrentPosition() : 0;
		}

		@Override
		public void seekTo(int pos) {
			DemoPlayer.this.seekTo(pos);
		}

		@Override
		public boolean isPlaying() {
			return playbackState == STATE_READY && mediaPlayer.isPlaying();
		}

		@Override
		public int getBufferPercentage() {
			return 0;
		}

		@Override
		public boolean canPause() {
			return true;
		}

		@Override
		public boolean canSeekBackward() {
			return true;
		}

		@Override
		public boolean canSeekForward() {
			return true;
		}

		@Override
		public int getAudioSessionId() {
			return mediaPlayer.getAudioSessionId();
		}
	}
}
