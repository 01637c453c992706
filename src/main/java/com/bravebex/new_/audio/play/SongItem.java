/*
 * A plain Serializable holder of three strings, so that whole lists can pass through
 * ObjectSerializer. The duration stays as display text, such as "3:45".
 */
package com.bravebex.new_.audio.play;

import java.io.Serializable;

/**
 * One song of a list: made by the related-list parser, kept by Playlist and matched there by id.
 */
public class SongItem implements Serializable {

	private String id;
	private String title;
	private String duration;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}
}
