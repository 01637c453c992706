/*
 * Checks Playlist through its members: addSong refuses a second song with the same id, isOnList
 * gives a song's index or -1, and hasItems follows whether any songs remain.
 */
package com.bravebex.new_.audio.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaylistTest {

	@Test
	public void songsAreAddedOnceRemovedAndFoundById() {
		Playlist pl = new Playlist();
		assertFalse(pl.hasItems);
		assertTrue(pl.addSong(song("a")));
		assertTrue(pl.hasItems);
		assertFalse(pl.addSong(song("a")));
		assertTrue(pl.addSong(song("b")));
		assertEquals(2, pl.getPlayList().size());
		assertEquals(1, pl.isOnList(song("b")));
		assertEquals(-1, pl.isOnList(song("c")));

		pl.removeSong(song("a"));
		// Removing "a" moves "b" from index 1 to 0, so isOnList reports current positions.
		assertEquals(0, pl.isOnList(song("b")));
		assertTrue(pl.hasItems);
		pl.removeSong(song("b"));
		assertEquals(-1, pl.isOnList(song("b")));
		assertFalse(pl.hasItems);
	}

	private static SongItem song(String id) {
		SongItem song = new SongItem();
		song.setId(id);
		return song;
	}
}
