/*
 * Keeps up to size realized MIDI players, indexed by the id that load returns, and lets at most
 * one play at a time, tracked by current. play stops the current one first; a negative id instead
 * closes and forgets all loaded players, so ids start again at 0. The volume set with setVolume
 * reaches every loaded player and any loaded later. setEnabled(false) only blocks new playback
 * from starting.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Plays the game's MIDI music through the phone's media players.
public final class SoundPlayer {
    private final Player[] players;
    private int count;
    private int current = -1;
    private int volume;
    private boolean enabled = true;

    public SoundPlayer(final int size) {
        this.players = new Player[size];
    }

    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public final void setVolume(final int volume) {
        this.volume = volume;
        for (int i = 0; i < this.count; ++i) {
            this.applyVolume(this.players[i]);
        }
    }

    private void applyVolume(final Player player) {
        // Players without a volume control are left at their own level.
        final VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(this.volume);
        }
    }

    /**
     * Returns -1 when the stream cannot be created or realized, or when all size slots are already
     * taken and the array store throws.
     */
    public final int load(final String path) {
        try {
            final Player player = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
            player.realize();
            this.applyVolume(player);
            this.players[this.count] = player;
            // Post-increment returns the slot just filled, then counts it.
            return this.count++;
        } catch (Exception ex) {
            return -1;
        }
    }

    public final void play(final int id) {
        this.play(id, 1);
    }

    public final void play(final int id, final int loops) {
        this.stop();
        if (id < 0) {
            for (int i = 0; i < this.count; ++i) {
                this.players[i].close();
                this.players[i] = null;
            }
            this.count = 0;
            return;
        }
        if (!this.enabled) {
            return;
        }
        try {
            // A loops value of 0 means loop forever, which Player expresses as -1; play(id) passes
            // 1 and plays once.
            this.players[id].setLoopCount(loops == 0 ? -1 : loops);
            this.players[id].start();
            this.current = id;
        } catch (Exception ex) {
        }
    }

    public final void stop() {
        if (this.current < 0) {
            return;
        }
        try {
            this.players[this.current].stop();
        } catch (Exception ex) {
        }
        // Reset even if stop threw, so the same player is not stopped again.
        this.current = -1;
    }
}
