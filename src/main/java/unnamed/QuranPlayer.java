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
 * last one). Only one QuranPlayer sounds at a time.
 */
public class QuranPlayer {
    private static QuranPlayer current;

    private Context context;
    private MediaPlayer mediaPlayer;
    private List<String> files = new ArrayList<>();
    private int position;
    private boolean loop;

    /**
     * Plays when "autostart" is on (the default) and tells whether it does.
     */
    public boolean start(Context context) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autostart", true)) {
            play(context);
            return true;
        }
        return false;
    }

    /**
     * Plays whatever "autostart" says, releasing the player that sounds now.
     */
    public void play(Context context) {
        if (current != null) {
            current.release();
        }
        current = this;
        this.context = context.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean shuffle = prefs.getBoolean("Shuffle", true);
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
            if (!loop || files.isEmpty()) {
                release();
                return;
            }
            position = 0;
        }
        try (AssetFileDescriptor fd = context.getAssets().openFd("med/" + files.get(position))) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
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

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (current == this) {
            current = null;
        }
    }
}
