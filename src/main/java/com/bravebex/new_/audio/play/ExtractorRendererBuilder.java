/*
 * Supplies DemoPlayer's stream: DemoPlayer.prepare calls buildRenderers before prepareAsync, and
 * it hands the player the URI together with a header map.
 */
package com.bravebex.new_.audio.play;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens a stream address with the app's User-Agent header.
 */
public class ExtractorRendererBuilder implements DemoPlayer.RendererBuilder {

	private final Context context;
	private final String userAgent;
	private final Uri uri;

	public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
		this.context = context;
		this.userAgent = userAgent;
		this.uri = uri;
	}

	@Override
	public void buildRenderers(MediaPlayer player) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("User-Agent", userAgent);
		// An unusable source makes setDataSource throw, which DemoPlayer.prepare catches and logs,
		// leaving the player idle.
		player.setDataSource(context, uri, headers);
	}
}
