package ObdaRel;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds through javax.microedition.media: 0 is the menu music, 1 the engine loop and
 * the crash effect. Where the host cannot make or start a player, the game goes on silent.
 */
public final class AudioPlayer {
    private static final String[] FILES = {"/res/music.mid", "/res/engine.mid"};
    private final Player[] players = new Player[FILES.length];
    private Player playing;

    public void init() {
        for (int sound = 0; sound < FILES.length; sound++) {
            try {
                // A missing resource, or a player that cannot be made or realized, leaves its slot
                // null, and playing that sound does nothing.
                InputStream stream = getClass().getResourceAsStream(FILES[sound]);
                players[sound] = Manager.createPlayer(stream, "audio/midi");
                players[sound].realize();
            } catch (Exception e) {
                players[sound] = null;
            }
        }
    }

    public void play(int sound) {
        start(sound, 1);
    }

    public void playLooped(int sound) {
        start(sound, -1);
    }

    private void start(int sound, int loops) {
        // Stopping first keeps at most one sound playing. setMediaTime(0) starts each play from
        // the beginning, and a loop count of -1 repeats without end.
        stop();
        Player player = players[sound];
        if (player == null) {
            return;
        }
        try {
            player.setLoopCount(loops);
            player.setMediaTime(0);
            player.start();
            playing = player;
        } catch (Exception e) {
            playing = null;
        }
    }

    public void stop() {
        if (playing != null) {
            try {
                playing.stop();
            } catch (Exception e) {
                // The player is left as it is; the game goes on silent.
            }
            playing = null;
        }
    }

    public void close() {
        // Closed players cannot be used again; init must run before any further sound plays.
        stop();
        for (int sound = 0; sound < players.length; sound++) {
            if (players[sound] != null) {
                players[sound].close();
                players[sound] = null;
            }
        }
    }
}
