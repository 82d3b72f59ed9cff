/*
 * Plays a sura and ayah range from the sorted asset list, one MediaPlayer per ayah, as a started
 * and bound service. onStartCommand maps action strings to playRange, pause, step, stop and
 * status. playRange flattens the range into (sura, ayah) pairs, playCurrent plays the pair at
 * index, and onCompletion advances the repeat counters before calling playCurrent again. A missing
 * file, a failed player, the end of the range or a stop all run finishRange, which frees the
 * player and broadcasts 8.
 */
package com.internal.data.google;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allevia.hamma.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import unnamed.SuraAyahCounts;

/**
 * The memorization audio service: plays a range of ayahs from assets/med, each ayah repeat_aya
 * times and the whole range repeat_group times, and reports its state to the memorization screen
 * through a local broadcast ("service_type_memorization": 0 started, 1 paused, 2 playing the
 * ayah at "current_index", 4 headset unplugged, 5 ayah file missing, 8 done or stopped).
 */
public class MemorizationService extends Service implements MediaPlayer.OnCompletionListener {
    private static final String CHANNEL = "memorization_channel";

    private final IBinder binder = new ServiceBinder();
    private final List<int[]> range = new ArrayList<>();
    private List<String> files = new ArrayList<>();
    private MediaPlayer player;
    /**
     * ayahCount counts plays of the current ayah up to repeatAya, and groupCount counts passes
     * over the whole range up to repeatGroup.
     */
    private int index, ayahCount, groupCount, repeatAya, repeatGroup;
    private int currentFile = -1;
    private boolean paused;

    /**
     * When audio becomes noisy, for example when headphones are unplugged, a playing ayah is
     * paused after broadcasting 4; togglePause then broadcasts 1.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (player != null && !paused) {
                broadcast(4);
                togglePause();
            }
        }
    };

    public class ServiceBinder extends Binder {
        public MemorizationService getService() {
            return MemorizationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Asset names are listed once and sorted, so the zero-padded prefixes order by sura,
            // then by ayah; if listing fails, the list stays empty and every ayah then reports 5.
            files = new ArrayList<>(Arrays.asList(getAssets().list("med")));
        } catch (IOException ignored) {
        }
        Collections.sort(files);
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Android 8 and later, each start command runs the service in the foreground under
        // notification id 1001 on a low-importance channel; creating the channel again keeps the
        // existing one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.memorization), NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.memorization))
                    .build();
            startForeground(1001, notification);
        }
        // A null intent or an unknown action changes nothing; START_NOT_STICKY keeps the system
        // from recreating the service after killing it.
        String action = intent == null ? null : intent.getAction();
        if ("PLAY_NEW_MEDIA".equals(action)) {
            playRange(intent);
        } else if ("com.allevia.quran.ACTION_PLAY_PAUSE".equals(action)) {
            togglePause();
        } else if ("com.allevia.quran.ACTION_NEXT".equals(action)) {
            move(1);
        } else if ("com.allevia.quran.ACTION_PREVIOUS".equals(action)) {
            move(-1);
        } else if ("com.allevia.quran.ACTION_STOP".equals(action)) {
            finishRange();
        } else if ("com.allevia.quran.ACTION_STATUS_UPDATE".equals(action)) {
            sendStatus();
        } else if ("com.allevia.quran.ACTION_STOP_SELF".equals(action)) {
            finishRange();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unregisterReceiver(noisyReceiver);
        super.onDestroy();
    }

    private void playRange(Intent intent) {
        // Missing extras default to sura 1 ayah 1 and an end equal to the start, so a bare
        // PLAY_NEW_MEDIA plays one ayah; repeat counts under 1 become 1.
        int startSura = intent.getIntExtra("start_sura", 1), startAya = intent.getIntExtra("start_aya", 1);
        int endSura = intent.getIntExtra("end_sura", startSura), endAya = intent.getIntExtra("end_aya", startAya);
        repeatAya = Math.max(1, intent.getIntExtra("repeat_aya", 1));
        repeatGroup = Math.max(1, intent.getIntExtra("repeat_group", 1));
        range.clear();
        // Example: 2:5 to 3:2 adds sura 2 ayahs 5 through AYAH_COUNTS[1], then 3:1 and 3:2. A sura
        // past the table stops the loop, and an end before the start leaves the range empty, which
        // playCurrent then finishes at once.
        for (int sura = startSura; sura <= endSura && sura <= SuraAyahCounts.AYAH_COUNTS.length; sura++) {
            int last = sura == endSura ? endAya : SuraAyahCounts.AYAH_COUNTS[sura - 1];
            for (int aya = sura == startSura ? startAya : 1; aya <= last; aya++) {
                range.add(new int[]{sura, aya});
            }
        }
        index = ayahCount = groupCount = 0;
        broadcast(0);
        playCurrent();
    }

    private void playCurrent() {
        releasePlayer();
        if (index >= range.size()) {
            finishRange();
            return;
        }
        // Sura 2 ayah 7 gives the prefix 002007., and the first sorted asset starting with it is
        // played.
        String prefix = String.format(Locale.US, "%03d%03d.", range.get(index)[0], range.get(index)[1]);
        int fileIndex = -1;
        for (int i = 0; i < files.size() && fileIndex < 0; i++) {
            if (files.get(i).startsWith(prefix)) {
                fileIndex = i;
            }
        }
        try {
            if (fileIndex < 0) {
                throw new IOException("no file for " + prefix);
            }
            try (AssetFileDescriptor fd = getAssets().openFd("med/" + files.get(fileIndex))) {
                player = new MediaPlayer();
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
            player.setOnCompletionListener(this);
            player.prepare();
            player.start();
            paused = false;
            currentFile = fileIndex;
            broadcast(2);
        } catch (IOException | RuntimeException e) {
            broadcast(5);
            finishRange();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Example with repeatAya 2, repeatGroup 2 and three ayahs: each ayah plays twice and index
        // goes 0, 1, 2. Reaching 3 raises groupCount to 1 and restarts at 0. The second time index
        // reaches 3, groupCount becomes 2, index stays at 3, and playCurrent finishes.
        if (++ayahCount >= repeatAya) {
            ayahCount = 0;
            if (++index >= range.size() && ++groupCount < repeatGroup) {
                index = 0;
            }
        }
        playCurrent();
    }

    private void togglePause() {
        if (player == null) {
            sendStatus();
        } else if (paused) {
            player.start();
            paused = false;
            broadcast(2);
        } else {
            player.pause();
            paused = true;
            broadcast(1);
        }
    }

    private void move(int step) {
        if (player != null) {
            // Steps clamp to the ends of the range, so previous on the first ayah or next on the
            // last replays that ayah from its first repeat; groupCount is kept.
            index = Math.max(0, Math.min(range.size() - 1, index + step));
            ayahCount = 0;
            playCurrent();
        }
    }

    private void sendStatus() {
        broadcast(player == null ? 8 : paused ? 1 : 2);
    }

    private void finishRange() {
        releasePlayer();
        range.clear();
        currentFile = -1;
        broadcast(8);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void broadcast(int what) {
        Intent intent = new Intent("from_memorization_service_to_activity");
        intent.putExtra("service_type_memorization", what);
        intent.putExtra("currentFile", currentFile);
        // Only a playing broadcast adds current_index, with the same value as currentFile.
        if (what == 2) {
            intent.putExtra("current_index", currentFile);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
