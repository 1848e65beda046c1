/*
 * Plays one sound at a time from up to ten players built from resource sections. loadPlayer keeps
 * each player's source bytes, so playIndex can rebuild a player that has closed. playIndex stops
 * the current sound before starting the chosen one. While muted, players are still realized and
 * made current but are not started.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
    /**
     * There is room for ten players; playerCount is the number filled so far.
     */
    public Player[] players;
    public byte[][] sources;
    public int playerCount;
    /**
     * -1 means nothing has been played yet, so stopPlayer does nothing.
     */
    public int currentIndex;
    public boolean muted;

    public SoundPlayer() {
        this.currentIndex = -1;
        this.players = new Player[10];
        this.sources = new byte[10][];
        this.playerCount = 0;
        this.muted = false;
    }

    /**
     * Type 0 gives MIDI and any other type WAV. The return is the new index or, if loading failed,
     * the last index loaded (-1 when none).
     */
    public final int loadPlayer(int resourceId, int type) {
        try {
            this.sources[this.playerCount] = GameUtil.resources.copySection(resourceId);
            ByteArrayInputStream in = new ByteArrayInputStream(this.sources[this.playerCount]);
            this.players[this.playerCount] = Manager.createPlayer(in, type == 0 ? "audio/midi" : "audio/x-wav");
            in.close();
            this.playerCount++;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.playerCount - 1;
    }

    public final void setMuted(boolean muted) {
        if (muted) {
            stopPlayer();
        }
        // Unmuting only clears the flag; it does not restart the current sound.
        this.muted = muted;
    }

    public final void stopPlayer() {
        // currentIndex stays set after stopping, so a later stop checks the same player again.
        if (this.currentIndex != -1) {
            try {
                // A player that closed itself at its tune's end has stopped already.
                if (this.players[this.currentIndex] != null
                        && this.players[this.currentIndex].getState() != Player.CLOSED) {
                    this.players[this.currentIndex].stop();
                    this.players[this.currentIndex].deallocate();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void playIndex(int index, int type) {
        try {
            // An index outside the loaded range does nothing and keeps the current sound playing.
            if (index >= 0 && index < this.playerCount) {
                stopPlayer();
                // MicroEmulator closes a MIDI player when its tune ends, where MIDP keeps it to play
                // again from the start, so a closed player is made anew from its chunk.
                if (this.players[index].getState() == Player.CLOSED) {
                    this.players[index] = Manager.createPlayer(new ByteArrayInputStream(this.sources[index]),
                            this.players[index].getContentType());
                }
                // The player is realized and made current even when muted, so stopPlayer still has
                // it to stop.
                this.players[index].realize();
                if (!this.muted) {
                    this.players[index].start();
                }
                this.currentIndex = index;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
