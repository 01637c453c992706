/*
 * Holds an ordered list of songs where addSong skips any whose id is already listed, and keeps the
 * hasItems flag in step with whether the list is non-empty.
 */
package com.bravebex.new_.audio.play;

import java.io.Serializable;
import java.util.ArrayList;

public class Playlist implements Serializable {

    private ArrayList<SongItem> playList = new ArrayList<>();
    public boolean hasItems = false;

    public ArrayList<SongItem> getPlayList() {
        return playList;
    }

    public void setPlayList(ArrayList<SongItem> playList) {
        this.playList = playList;
        hasItems = playList.size() > 0;
    }

    /**
     * Returns true only when the song was appended; a duplicate id yields false.
     */
    public boolean addSong(SongItem song) {
        boolean result = false;
        if (isOnList(song) == -1) {
            playList.add(song);
            result = true;
        }

        if (!hasItems) {
            hasItems = true;
        }

        return result;
    }

    public void removeSong(SongItem song) {
        // Matches by id rather than object identity, so a copy of a listed song removes the
        // original.
        int index = isOnList(song);
        if (index != -1) {
            playList.remove(index);
        }

        if (playList.size() == 0) {
            hasItems = false;
        }
    }

    public int isOnList(SongItem song) {
        // Linear scan comparing ids with equals; gives the first matching index, or -1 if none.
        for (int i = 0; i < playList.size(); i++) {
            if (playList.get(i).getId().equals(song.getId())) {
                return i;
            }
        }

        return -1;
    }
}
