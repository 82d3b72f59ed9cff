/*
 * Plays the med asset files in sequence with one MediaPlayer at a time, moving on from each file's
 * completion callback. A static current field marks the instance whose playback counts as
 * sounding, and every set or clear of it runs the static onChange listener, so one view can follow
 * starts and stops made through any instance. play stops whatever sounds before taking over, and
 * any error opening or preparing a file stops everything.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The recitation player: plays the files under assets/med one after another, as the Settings
 * switches say ("Shuffle" plays them in random order, "loop" with shuffle starts over after the
 * last one). The app has one recitation sound, whichever QuranPlayer started it.
 */
public class QuranPlayer {
    private static QuranPlayer current;
    private static Runnable onChange;

    /**
     * The application context is kept so the completion callback can open the next asset after the
     * caller has gone.
     */
    private Context context;
    private MediaPlayer mediaPlayer;
    private List<String> files = new ArrayList<>();
    private int position;
    private boolean loop;

    /**
     * Plays when "autostart" is on (the default) and no recitation sounds now; a recitation that
     * sounds goes on. Tells whether one sounds.
     */
    public boolean start(Context context) {
        if (!isSounding() && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autostart", true)) {
            play(context);
        }
        return isSounding();
    }

    public static boolean isSounding() {
        return current != null;
    }

    /**
     * Runs whenever a recitation starts or stops; null runs nothing.
     */
    public static void setOnChange(Runnable listener) {
        onChange = listener;
    }

    private static void setCurrent(QuranPlayer player) {
        current = player;
        if (onChange != null) {
            onChange.run();
        }
    }

    /**
     * Plays whatever "autostart" says, stopping the recitation that sounds now.
     */
    public void play(Context context) {
        release();
        // onChange runs twice here: first from release with nothing sounding, then with this
        // instance as current, before any file opens.
        setCurrent(this);
        this.context = context.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean shuffle = prefs.getBoolean("Shuffle", true);
        // Loop applies only when shuffle is on; with shuffle off, the list plays once in sorted
        // order.
        loop = shuffle && prefs.getBoolean("loop", false);
        try {
            files = new ArrayList<>(Arrays.asList(context.getAssets().list("med")));
        } catch (IOException e) {
            files = new ArrayList<>();
        }
        Collections.sort(files);
        if (shuffle) {
            Collections.shuffle(files);
        }
        position = 0;
        playCurrent();
    }

    private void playCurrent() {
        if (position >= files.size()) {
            // After the last file, a looping player restarts at 0 in the same shuffled order; an
            // empty list, or no loop, stops playback and clears current.
            if (!loop || files.isEmpty()) {
                release();
                return;
            }
            position = 0;
        }
        try (AssetFileDescriptor fd = context.getAssets().openFd("med/" + files.get(position))) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The finished player is released before the next one is made, so each instance holds
            // at most one MediaPlayer.
            mediaPlayer.setOnCompletionListener(mp -> {
                mp.release();
                mediaPlayer = null;
                position++;
                playCurrent();
            });
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException | RuntimeException e) {
            release();
        }
    }

    /**
     * Stops the recitation that sounds, whichever QuranPlayer started it.
     */
    public void release() {
        // This releases the player of the current instance, which may be a different one than
        // this.
        if (current != null && current.mediaPlayer != null) {
            current.mediaPlayer.release();
            current.mediaPlayer = null;
        }
        setCurrent(null);
    }
}
