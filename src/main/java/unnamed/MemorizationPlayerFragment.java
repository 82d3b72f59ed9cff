/*
 * Lets the user choose a sura and ayah range with two repeat counts, sends MemorizationService
 * action intents to play it, and updates the controls, status text and ayah text from the
 * service's local broadcasts, whose integer code picks the change. The first play starts and binds
 * the service; once bound, later plays send plain start commands. While readyToPlay is true an
 * idle QuranPlayer runs and the ads area shows; starting a session releases it and stopping
 * creates another. Selections and the Arabic names switch persist in default SharedPreferences,
 * and spinner listeners keep the range ordered.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allevia.hamma.R;
import com.allevia.quran.App;
import com.allevia.quran.QuranSpinner;
import com.allevia.voicerecorder.activities.MainActivity;
import com.internal.data.google.MemorizationService;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

/**
 * Most view fields are assigned by bindViews during onCreateView and set to null in onDestroyView;
 * the broadcast receiver, timers and click handlers reach the views only through these fields.
 */
public class MemorizationPlayerFragment extends Fragment {

    // UI Components
    private QuranSpinner startSuraSpinner, startAyahSpinner, endSuraSpinner, endAyahSpinner, repeatAyahSpinner, repeatRangeSpinner;
    /**
     * buttonsLayout is slid along controlsLayout by updateVolumeBar to show the music volume, and
     * volumeSpeakerIcon toggles mute when touched.
     */
    private ImageView volumeSpeakerIcon, playButton, prevButton, nextButton;
    private TextView titleView, statusView, ayahTextView;
    private SwitchCompat arabicModeSwitch;
    private LinearLayout controlsLayout, buttonsLayout, adsLayout, speakerLayout;
    /**
     * activityStopButton is looked up in the host activity's view tree in onActivityCreated;
     * stopButton is a separate view found in rootView.
     */
    private ImageView speakerButton, recordButton, stopButton, activityStopButton, homeButton;

    // State Variables
    private Toast toast;
    /**
     * suraOffset is added to a zero-based sura spinner position to give the sura number sent to
     * the service; currentFile starts from the activity intent and then follows the currentFile
     * extra of each service broadcast.
     */
    private int suraOffset, currentFile;
    /**
     * audioFiles holds the names listed under the assets folder med, and ayahTexts is indexed by
     * the current_index extra that broadcasts carry.
     */
    private String[] audioFiles, ayahTexts;
    private Typeface typeface;
    /**
     * Passed with the notification policy access settings intent in requestDndAccess.
     */
    private final static int REQUEST_CODE_DND = 2;
    /**
     * Mirrors the isArabicNames preference: applyLocale and restoreArabicMode read it in, the
     * switch listener writes it, and formatLocalizedNumber uses it to choose its locale.
     */
    private boolean arabicNames = false;
    // Set from the start, so a play before the 3 s timer also stops the recitation that sounds.
    private QuranPlayer player = new QuranPlayer();
    /**
     * Default SharedPreferences, set in onCreateView before restoreArabicMode reads from it, and
     * cleared in onDestroyView.
     */
    private SharedPreferences preferences;
    /**
     * Static, so shared by all instances: numberFormat is built for cachedLocale and cachedArabic,
     * and formatLocalizedNumber rebuilds it only when either differs from the current values.
     */
    private static boolean cachedArabic;
    private static Locale cachedLocale;
    private static NumberFormat numberFormat;
    private View rootView;
    /**
     * True while no memorization session runs: play sets it false, and onStopClick and broadcast
     * code 8 set it back. The volume timer creates the idle QuranPlayer only while it is true, and
     * once the service is bound, play sends a new range only while it is true.
     */
    private Boolean readyToPlay = true;
    /**
     * The single pending timer from startVolumeTimer, which cancels the previous one before
     * starting another.
     */
    private CountDownTimer volumeHideTimer;

    // Audio manager for volume control
    private static AudioManager audioManager = null;
    // Whether the volume slider is shown
    private boolean volumeSliderShown = false;

    /**
     * Set by serviceConnection when the bind completes; serviceBound decides, in
     * sendServiceAction, between the start-and-bind path and the plain start command path.
     */
    private MemorizationService service;
    private boolean serviceBound = false;

    /**
     * Creates the fragment with no arguments; everything it needs comes from preferences, assets
     * and the activity intent.
     */
    public static MemorizationPlayerFragment newInstance() {
        return new MemorizationPlayerFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the activity's views exist, so btnstop can be found in the activity's own
        // layout.
        activityStopButton = getActivity().findViewById(R.id.btnstop);
    }

    /**
     * The order matters: the locale is applied before inflating so layout strings resolve in it,
     * preferences are loaded before restoreArabicMode, views are bound before any adapter or
     * listener touches them, and the spinner listeners exist before restoreSpinnerPositions
     * changes selections.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Apply locale configuration
        applyLocale(getActivity(), true);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.memorization_playerdialog, container, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        bindViews();
        restoreArabicMode();
        // Hides the Arabic names switch row when the system language code contains ar or fa.
        hideArabicLayoutIfNeeded();

        // Load the ayah texts
        ayahTexts = getResources().getStringArray(R.array.ayah_txt);

        // Setup Start Ayah and End Ayah spinners
        ArrayAdapter<String> startAyahAdapter = createSpinnerAdapter(getActivity(), startAyahSpinner);
        // Both ayah adapters start empty; the sura spinner listeners set up next fill them with
        // that sura's ayah numbers.
        ArrayAdapter<String> endAyahAdapter = createSpinnerAdapter(getActivity(), endAyahSpinner);
        setupSpinners(getActivity(), startAyahAdapter, endAyahAdapter);

        // Setup the repeat spinners
        String[] repeatValues = getResources().getStringArray(R.array.repeatValues);
        // Both repeat spinners show the same repeatValues strings; sendServiceAction parses the
        // selected one with Integer.parseInt, so each entry has to be a plain decimal integer.
        ArrayAdapter<String> repeatRangeAdapter = new ArrayAdapter<>(getActivity(), R.layout.sherlock_spinner_item, repeatValues);
        repeatRangeAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        repeatRangeSpinner.setAdapter(repeatRangeAdapter);
        ArrayAdapter<String> repeatAyahAdapter = new ArrayAdapter<>(getActivity(), R.layout.sherlock_spinner_item, repeatValues);
        repeatAyahAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        repeatAyahSpinner.setAdapter(repeatAyahAdapter);

        try {
            AssetManager am = getActivity().getAssets();
            // The first entry of this listing decides suraOffset below.
            audioFiles = am.list("med");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reads the first three characters of the first asset name as a number; for a name
        // starting 001, suraOffset is 1, so spinner position 0 is sent as sura 1. An entry whose
        // first three characters are not digits makes parseInt throw.
        suraOffset = Integer.parseInt(audioFiles[0].substring(0, 3));
        // Uses 1 when the launching intent has no STREAM1 extra.
        currentFile = getActivity().getIntent().getIntExtra("STREAM1", 1);
        // Registered here and unregistered in onDestroyView; the action string has to match what
        // the service broadcasts.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(serviceReceiver,
                new IntentFilter("from_memorization_service_to_activity"));

        setupListeners();
        setupVolumeTouch();
        // Called last, so every adapter and listener is in place before the saved selections are
        // applied.
        restoreSpinnerPositions();

        return rootView;
    }

    /**
     * Saves state first, while the spinners still hold their selections, then releases the idle
     * player, cancels the volume timer, detaches the receiver and the service, and clears view
     * references.
     */
    @Override
    public void onDestroyView() {
        saveSpinnerPositions();

        try {
            // player is already null once a session start has released it; the
            // NullPointerException that release then throws is caught below.
            player.release();
            player = null;
        } catch (Exception ignored) {
        }

        App.disableAds();
        // Cancelling keeps onFinish, which touches speakerButton, speakerLayout and the ad views,
        // from running after they are released.
        cancelTimer(volumeHideTimer);

        playButton.setOnClickListener(null);
        prevButton.setOnClickListener(null);
        nextButton.setOnClickListener(null);

        playButton = prevButton = nextButton = null;
        statusView = null;
        titleView = null;
        toast = null;

        try {
            // Pairs with the registration in onCreateView.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(serviceReceiver);
        } catch (Exception ignored) {
        }

        // Unbound whenever play has bound it, connected or not; with no binding unbindService
        // throws, which is ignored.
        try {
            getActivity().unbindService(serviceConnection);
        } catch (Exception ignored) {
        }

        // Reset so that a view created later starts again on the start-and-bind path of
        // sendServiceAction.
        serviceBound = false;
        service = null;

        volumeSpeakerIcon = null;
        // audioManager is static; clearing it makes toggleMute fetch it again.
        audioManager = null;

        controlsLayout = buttonsLayout = speakerLayout = null;
        lastTouchEvent = null;
        speakerButton = null;

        preferences = null;

        super.onDestroyView();
    }

    /**
     * Each broadcast carries a service_type_memorization code that selects one branch; codes
     * outside 0 to 8 only update currentFile.
     */
    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A broadcast without this extra yields 0 and takes the first branch.
            int what = intent.getIntExtra("service_type_memorization", 0);
            // Keeps the previous value when the extra is absent.
            currentFile = intent.getIntExtra("currentFile", currentFile);

            // Code 0 shows the pause icon and the stop, previous and next buttons.
            if (what == 0) {
                updatePlayIcon(true);
                stopButton.setVisibility(VISIBLE);
                prevButton.setVisibility(VISIBLE);
                nextButton.setVisibility(VISIBLE);

            } else if (what == 1) {
                // Codes 1, 3 and 7 show the play icon, and 7 also shows a toast; code 2 shows the
                // pause icon together with new ayah text.
                updatePlayIcon(false);
            } else if (what == 2) {
                updatePlayIcon(true);
                int ci = intent.getIntExtra("current_index", 0);
                // current_index defaults to 0 and must be a valid index into ayahTexts.
                ayahTextView.setText(ayahTexts[ci]);
            } else if (what == 3) {
                updatePlayIcon(false);

            } else if (what == 4) {
                showToast(getString(R.string.headsetUnPlugged));

            } else if (what == 5) {
                // Code 5 replaces the title text with the reading failed message.
                titleView.setText(getString(R.string.text_reading_failed));

            } else if (what == 6) {
                // Restart the app
                Intent mIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // Code 6 relaunches the package's launch activity as the root of a new task, then
                // ends the process with status 0, so nothing runs after exit.
                ComponentName componentName = mIntent.getComponent();
                Intent mainIntent = Intent.makeRestartActivityTask(componentName);
                context.startActivity(mainIntent);
                Runtime.getRuntime().exit(0);

            } else if (what == 7) {
                showToast(getString(R.string.active_call));
                updatePlayIcon(false);

            } else if (what == 8) {
                // Code 8 resets the screen as onStopClick does, but sends no stop action to the
                // service.
                readyToPlay = true;
                updatePlayIcon(false);
                startSuraSpinner.setEnabled(true);
                endSuraSpinner.setEnabled(true);
                startAyahSpinner.setEnabled(true);
                endAyahSpinner.setEnabled(true);
                repeatAyahSpinner.setEnabled(true);
                repeatRangeSpinner.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    recordButton.setVisibility(VISIBLE);
                }
                stopButton.setVisibility(GONE);
                prevButton.setVisibility(GONE);
                nextButton.setVisibility(GONE);
                player = new QuranPlayer();
                player.start(getActivity());
                adsLayout.setVisibility(VISIBLE);
                ayahTextView.setVisibility(GONE);
            }
        }
    };

    /**
     * Flips the music volume between 0 and the stream maximum, passing no flags, so no system
     * volume UI shows; with a maximum of 15, volume 7 becomes 0 and volume 0 becomes 15. A
     * SecurityException from setStreamVolume reaches onVolumeTouch, which then calls
     * requestDndAccess.
     */
    private void toggleMute() {
        if (audioManager == null) {
            audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        }

        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, 0);
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }

        updateVolumeBar(audioManager, controlsLayout, buttonsLayout);
    }

    /**
     * Below API 23 it does nothing. Otherwise it retries toggleMute if notification policy access
     * is already granted, or opens the settings screen for that access.
     */
    private void requestDndAccess() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm.isNotificationPolicyAccessGranted()) {
            toggleMute();
        } else {
            startActivityForResult(new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), REQUEST_CODE_DND);
        }
    }

    /**
     * Sets the locale and, from API 17, the layout direction on the Configuration of this
     * context's resources, then pushes it with updateConfiguration so later resource lookups
     * through that context use it.
     */
    private void updateConfigLocale(Context context, Locale locale) {
        Resources res = context.getResources();
        Configuration cfg = res.getConfiguration();
        cfg.locale = locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            cfg.setLayoutDirection(locale);
        }
        res.updateConfiguration(cfg, res.getDisplayMetrics());
    }

    /**
     * Reads isArabicNames into arabicNames. When it is true the target is the Arabic locale;
     * otherwise the target is the device locale, but only when called from onCreateView, and any
     * other call with the switch off changes nothing.
     */
    private void applyLocale(Context baseContext, boolean fromCreateView) {
        String lang;
        Locale targetLocale;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        arabicNames = sp.getBoolean("isArabicNames", false);

        // Arabic names force the Arabic locale
        String forceLocale = arabicNames ? "ar" : null;

        if ("ar".equals(forceLocale)) {
            lang = forceLocale;
            targetLocale = new Locale(lang);
        } else if (fromCreateView) {
            // Resources.getSystem reports the device configuration rather than the app's
            // overridden one, so turning Arabic names off brings back the device locale.
            Resources res = Resources.getSystem();
            Configuration cfg = res.getConfiguration();
            targetLocale = cfg.locale;
        } else {
            return;
        }

        // Update config for base context
        updateConfigLocale(baseContext, targetLocale);

        // Update config for App context if different from base
        Context appContext = baseContext.getApplicationContext();
        // A reference comparison: the application context is updated separately only when it is a
        // different object from baseContext.
        if (baseContext != appContext) {
            updateConfigLocale(appContext, targetLocale);
        }
    }

    /**
     * Joins each sura name with its Arabic name for the spinner.
     */
    private String[] combineSuraNames(String[] englishNames, String[] arabicNames) {
        // The output length follows englishNames, so arabicNames needs at least as many entries or
        // indexing it throws. For the entries A and B the result is A - B.
        String[] combined = new String[englishNames.length];
        for (int i = 0; i < englishNames.length; i++) {
            combined[i] = englishNames[i] + " - " + arabicNames[i];
        }
        return combined;
    }

    /**
     * The controlsLayout and buttonsLayout parameters shadow the fields of the same names. A null
     * manager is fetched into a local variable without updating audioManager.
     */
    private void updateVolumeBar(AudioManager manager, LinearLayout controlsLayout, LinearLayout buttonsLayout) {
        if (manager == null) {
            manager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        }
        float vol = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVol = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int avaWidth = controlsLayout.getWidth() - buttonsLayout.getWidth();
        // Float division spreads the free width over the volume steps: with controlsLayout 600 px,
        // buttonsLayout 100 px and a maximum of 15, volume 6 gives 6 * (500 / 15) = 200.
        buttonsLayout.setX(vol * (avaWidth / maxVol));

        if (volumeSpeakerIcon == null) {
            volumeSpeakerIcon = rootView.findViewById(R.id.vol_speaker);
        }
        // The muted icon follows the bar position, not the volume, so it shows whenever x is 0, as
        // at volume 0 or while both layouts still have width 0. Otherwise speakerButton turns
        // green only while the slider panel is shown.
        if (buttonsLayout.getX() == 0) {
            volumeSpeakerIcon.setImageResource(R.drawable.volume_muted);
            speakerButton.setImageResource(R.drawable.volume_muted);
        } else {
            volumeSpeakerIcon.setImageResource(R.drawable.volume_on);
            if (!volumeSliderShown) {
                speakerButton.setImageResource(R.drawable.volume_on);
            } else {
                speakerButton.setImageResource(R.drawable.volume_on_green);
            }
        }
    }

    /**
     * Formats a number according to the current locale or Arabic setting.
     */
    private String formatLocalizedNumber(int number) {
        Locale currentLocale = Locale.getDefault();
        // The cache key is the default locale together with arabicNames; the first call, a changed
        // default locale or a flipped switch rebuilds the integer format, using Arabic when
        // arabicNames is true.
        boolean localeChanged = (numberFormat == null ||
                !currentLocale.equals(cachedLocale) ||
                arabicNames != cachedArabic);

        if (localeChanged) {
            numberFormat = arabicNames ?
                    NumberFormat.getIntegerInstance(new Locale("ar")) :
                    NumberFormat.getIntegerInstance(currentLocale);
            cachedLocale = currentLocale;
            cachedArabic = arabicNames;
        }

        return numberFormat.format(number);
    }

    /**
     * Returns false so the touch event is not consumed; a SecurityException from toggleMute leads
     * to requestDndAccess.
     */
    private boolean onVolumeTouch(View v, MotionEvent e) {
        try {
            toggleMute();
        } catch (SecurityException ignored) {
            requestDndAccess();
        }
        return false;
    }

    private int readSuraAyahCount(int sura) {
        // Sura numbers are 1-based, so sura 1 reads AYAH_COUNTS[0]; anything outside 1 to 114
        // gives -1.
        if (sura < 1 || sura > 114) {
            return -1;
        }
        return SuraAyahCounts.AYAH_COUNTS[sura - 1];
    }

    private void hideArabicLayoutIfNeeded() {
        Locale currentLocale = Resources.getSystem().getConfiguration().locale;
        String lang = currentLocale.getLanguage();
        // Matches by substring of the lowercased language code, the same test setupSpinners uses
        // to pick its sura names.
        if (lang.toLowerCase().contains("ar") || lang.toLowerCase().contains("fa")) {
            rootView.findViewById(R.id.arabic_mode_layout).setVisibility(GONE);
        }
    }

    private void onRecordClick(View view) {
        // Opens MainActivity on top of this screen; the fragment is not finished.
        startActivity(new Intent(getActivity(), MainActivity.class));
    }

    private void onHomeClick(View view) {
        // Shows a toast, then sends the user to the home screen without finishing this activity.
        showToast(getString(R.string.background));
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
    }

    /**
     * Sends the play/pause action first, then locks the six spinners so the range can't change
     * during a session; onStopClick or broadcast code 8 unlocks them.
     */
    private void onPlayClick(View v) {
        sendServiceAction(3);
        startSuraSpinner.setEnabled(false);
        endSuraSpinner.setEnabled(false);
        startAyahSpinner.setEnabled(false);
        endAyahSpinner.setEnabled(false);
        repeatAyahSpinner.setEnabled(false);
        repeatRangeSpinner.setEnabled(false);
        recordButton.setVisibility(GONE);
    }

    /**
     * Disables both buttons around the request; startService returns before the service handles
     * the action, so they are enabled again within the same click.
     */
    private void onNextClick(View v) {
        prevButton.setEnabled(false);
        nextButton.setEnabled(false);
        sendServiceAction(0);
        prevButton.setEnabled(true);
        nextButton.setEnabled(true);
    }

    private void onPrevClick(View v) {
        prevButton.setEnabled(false);
        nextButton.setEnabled(false);
        sendServiceAction(1);
        prevButton.setEnabled(true);
        nextButton.setEnabled(true);
    }

    /**
     * Restores the idle state: spinners unlocked, the record button back from API 21, the stop
     * action sent, transport buttons hidden, and a new QuranPlayer started with the ads shown
     * instead of the ayah text.
     */
    private void onStopClick(View v) {
        readyToPlay = true;
        updatePlayIcon(false);
        startSuraSpinner.setEnabled(true);
        endSuraSpinner.setEnabled(true);
        startAyahSpinner.setEnabled(true);
        endAyahSpinner.setEnabled(true);
        repeatAyahSpinner.setEnabled(true);
        repeatRangeSpinner.setEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            recordButton.setVisibility(VISIBLE);
        }
        sendServiceAction(4);
        stopButton.setVisibility(GONE);
        prevButton.setVisibility(GONE);
        nextButton.setVisibility(GONE);
        player = new QuranPlayer();
        player.start(getActivity());
        adsLayout.setVisibility(VISIBLE);
        ayahTextView.setVisibility(GONE);
    }

    /**
     * Toggles the speaker panel; volumeSliderShown is flipped before updateVolumeBar, so the icon
     * it picks matches the new state.
     */
    private void onSpeakerClick(View v) {
        if (volumeSliderShown) {
            speakerButton.setImageResource(R.drawable.volume_on);
            speakerLayout.setVisibility(GONE);
        } else {
            speakerButton.setImageResource(R.drawable.volume_on_green);
            speakerLayout.setVisibility(VISIBLE);
        }
        volumeSliderShown = !volumeSliderShown;
        updateVolumeBar(audioManager, controlsLayout, buttonsLayout);
    }

    /**
     * Finds and assigns views from the layout.
     */
    private void bindViews() {
        // rootView must already be inflated; every view used later is looked up here except
        // activityStopButton.
        startSuraSpinner = rootView.findViewById(R.id.start_sura_spinner);
        startAyahSpinner = rootView.findViewById(R.id.start_ayah_spinner);
        endSuraSpinner = rootView.findViewById(R.id.end_sura_spinner);
        endAyahSpinner = rootView.findViewById(R.id.end_ayah_spinner);
        repeatAyahSpinner = rootView.findViewById(R.id.repeat_verse_spinner);
        repeatRangeSpinner = rootView.findViewById(R.id.repeat_range_spinner);
        volumeSpeakerIcon = rootView.findViewById(R.id.vol_speaker);
        playButton = rootView.findViewById(R.id.btnplay);
        prevButton = rootView.findViewById(R.id.btnprev);
        nextButton = rootView.findViewById(R.id.btnnext);
        stopButton = rootView.findViewById(R.id.btnstop);
        homeButton = rootView.findViewById(R.id.btnhome);
        recordButton = rootView.findViewById(R.id.btnrecord);
        speakerButton = rootView.findViewById(R.id.btspeaker);
        titleView = rootView.findViewById(R.id.title);
        statusView = rootView.findViewById(R.id.ld);
        speakerLayout = rootView.findViewById(R.id.speaker_layout);
        controlsLayout = rootView.findViewById(R.id.linearLayout_t);
        controlsLayout.setVisibility(VISIBLE);
        buttonsLayout = rootView.findViewById(R.id.button_t);
        arabicModeSwitch = rootView.findViewById(R.id.arabic_mode);
        ayahTextView = rootView.findViewById(R.id.aya_txt);
        try {
            // If the font asset fails to load, the exception is ignored and the ayah text keeps
            // its default typeface.
            typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/naskh.ttf");
            ayahTextView.setTypeface(typeface);
        } catch (Exception ignored) {
        }

        // The record button becomes visible only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            recordButton.setVisibility(VISIBLE);
        }

        adsLayout = rootView.findViewById(R.id.layout_ads);
    }

    /**
     * Attaches the mute toggle to the speaker icon, fetches AudioManager, and starts a 3000 ms
     * timer whose finish starts the idle QuranPlayer if readyToPlay is still true.
     */
    private void setupVolumeTouch() {
        volumeSpeakerIcon.setOnTouchListener((v, event) -> onVolumeTouch(v, event));
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        startVolumeTimer(3000);
    }

    /**
     * Creates and returns a spinner adapter for the given spinner.
     */
    private ArrayAdapter<String> createSpinnerAdapter(Context context, QuranSpinner spinner) {
        // The adapter starts empty; the sura listeners fill it later.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.sherlock_spinner_item);
        adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return adapter;
    }

    /**
     * Fills the sura spinners and keeps the selected sura/ayah range ordered.
     */
    private void setupSpinners(Context context, final ArrayAdapter startAyahAdapter, final ArrayAdapter endAyahAdapter) {
        // Reads the primary locale of the resources, through getLocales on API 24 and later and
        // through the locale field before that.
        String languageCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                context.getResources().getConfiguration().getLocales().get(0).getLanguage() :
                context.getResources().getConfiguration().locale.getLanguage();

        // Language codes containing ar or fa show sura_names as they are; any other code shows
        // each name paired with its Arabic name.
        String[] suraNames = languageCode.toLowerCase().contains("ar") || languageCode.toLowerCase().contains("fa") ?
                context.getResources().getStringArray(R.array.sura_names) :
                combineSuraNames(
                        context.getResources().getStringArray(R.array.sura_names),
                        context.getResources().getStringArray(R.array.sura_names_arabic));

        // Common adapter for both spinners with Sherlock layout
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.sherlock_spinner_item, suraNames);
        adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        startSuraSpinner.setAdapter(adapter);
        // One adapter serves both sura spinners, so position p stands for sura p + 1 in each.
        endSuraSpinner.setAdapter(adapter);

        // Start Sura Spinner Listener
        startSuraSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is zero-based, so position 1 asks for the ayah count of sura 2.
                int ayaCount = readSuraAyahCount(position + 1);
                String[] values = new String[ayaCount];
                for (int i = 0; i < values.length; i++) {
                    // Labels are locale-formatted 1-based ayah numbers, so adapter position i
                    // stands for ayah i + 1.
                    values[i] = formatLocalizedNumber(i + 1);
                }

                // Update Start Ayah Spinner
                startAyahAdapter.clear();
                for (int i = 0; i < values.length; i++) {
                    startAyahAdapter.add(values[i]);
                }
                // Read after the refill, from the spinners' current selections.
                int newStartSuraIndex = startSuraSpinner.getSelectedItemPosition();
                int currentEndSuraIndex = endSuraSpinner.getSelectedItemPosition();

                // Ensure End Sura is not before Start Sura
                if (currentEndSuraIndex < newStartSuraIndex) {
                    // Moves the end sura up to the start sura when the start has moved past it.
                    endSuraSpinner.setSelection(newStartSuraIndex, false);
                    // Keep Start Ayah from exceeding End Ayah
                    if (startAyahSpinner.getSelectedItemPosition() > endAyahSpinner.getSelectedItemPosition()) {
                        startAyahSpinner.setSelection(endAyahSpinner.getSelectedItemPosition()); // Align Start Ayah with End Ayah
                    }
                }

                // Same sura: Start Ayah must not exceed End Ayah
                if (endSuraSpinner.getSelectedItemPosition() == startSuraSpinner.getSelectedItemPosition() &&
                        startAyahSpinner.getSelectedItemPosition() > endAyahSpinner.getSelectedItemPosition()) {
                    // Example: both spinners on one sura with the start ayah at position 6 and the
                    // end at 2, so the start moves to 2.
                    startAyahSpinner.setSelection(endAyahSpinner.getSelectedItemPosition()); // Align Start Ayah with End Ayah
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // End Sura Spinner Listener
        endSuraSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int ayaCount = readSuraAyahCount(position + 1);
                String[] values = new String[ayaCount];
                for (int i = 0; i < values.length; i++) {
                    values[i] = formatLocalizedNumber(i + 1);
                }

                // Update End Ayah Spinner
                endAyahAdapter.clear();
                for (int i = 0; i < values.length; i++) {
                    endAyahAdapter.add(values[i]);
                }
                int newEndSuraIndex = endSuraSpinner.getSelectedItemPosition();

                // Ensure Start Sura is not after End Sura
                if (newEndSuraIndex < startSuraSpinner.getSelectedItemPosition()) {
                    // Moves the start sura down to the end sura when the end has moved before it.
                    startSuraSpinner.setSelection(newEndSuraIndex, false);
                    // Keep End Ayah from falling below Start Ayah
                    if (startAyahSpinner.getSelectedItemPosition() > endAyahSpinner.getSelectedItemPosition()) {
                        endAyahSpinner.setSelection(startAyahSpinner.getSelectedItemPosition()); // Align End Ayah with Start Ayah
                    }
                }

                // Same sura: End Ayah must not fall below Start Ayah
                if (endSuraSpinner.getSelectedItemPosition() == startSuraSpinner.getSelectedItemPosition() &&
                        startAyahSpinner.getSelectedItemPosition() > endAyahSpinner.getSelectedItemPosition()) {
                    endAyahSpinner.setSelection(startAyahSpinner.getSelectedItemPosition()); // Align End Ayah with Start Ayah
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Start Ayah Spinner Listener
        startAyahSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Only applies within one sura; across suras any pair of ayah positions is allowed.
            // Example: both spinners on one sura, start ayah moved to 10 with the end at 4, so the
            // end becomes 10.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Adjust End Ayah if Start Sura == End Sura and Start Ayah > End Ayah
                if (endSuraSpinner.getSelectedItemPosition() == startSuraSpinner.getSelectedItemPosition() &&
                        startAyahSpinner.getSelectedItemPosition() > endAyahSpinner.getSelectedItemPosition()) {
                    endAyahSpinner.setSelection(startAyahSpinner.getSelectedItemPosition(), false); // Align End Ayah with Start Ayah
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Mirror of the start ayah listener: within one sura, moving the end ayah to 3 while the
        // start is at 7 pulls the start down to 3.
        endAyahSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Adjust Start Ayah if Start Sura == End Sura and End Ayah < Start Ayah
                if (endSuraSpinner.getSelectedItemPosition() == startSuraSpinner.getSelectedItemPosition() &&
                        startAyahSpinner.getSelectedItemPosition() > endAyahSpinner.getSelectedItemPosition()) {
                    startAyahSpinner.setSelection(endAyahSpinner.getSelectedItemPosition(), false); // Align Start Ayah with End Ayah
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Helper method to cancel a timer if it exists.
     */
    private void cancelTimer(CountDownTimer timer) {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Maps what to a service action: 0 next, 1 previous, 3 play or pause with a range, 4 stop, 5
     * status update, 7 stop self; other values do nothing. A failed start is retried through
     * startForegroundService from API 26 and through startService below that.
     */
    private void sendServiceAction(int what) {
        Intent intent = new Intent(getActivity(), MemorizationService.class);
        Intent rangeIntent = null;
        switch (what) {
            case 0: intent.setAction("com.allevia.quran.ACTION_NEXT"); try { getActivity().startService(intent); }
                catch (Exception e) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { getActivity().startForegroundService(intent); } else { getActivity().startService(intent); } } break;
            case 1: intent.setAction("com.allevia.quran.ACTION_PREVIOUS"); try { getActivity().startService(intent); }
                catch (Exception e) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { getActivity().startForegroundService(intent); } else { getActivity().startService(intent); } } break;
            // Shows stop, previous and next and builds the range intent: the sura extras are
            // positions plus suraOffset and the ayah extras are positions plus one, so start sura
            // position 0, start ayah position 4 and suraOffset 1 send sura 1, ayah 5.
            case 3: intent.setAction("com.allevia.quran.ACTION_PLAY_PAUSE"); stopButton.setVisibility(VISIBLE); prevButton.setVisibility(VISIBLE); nextButton.setVisibility(VISIBLE); rangeIntent = new Intent(getActivity(), MemorizationService.class); rangeIntent.putExtra("start_sura", (startSuraSpinner.getSelectedItemPosition() + suraOffset)); rangeIntent.putExtra("start_aya", startAyahSpinner.getSelectedItemPosition() + 1); rangeIntent.putExtra("end_sura", (endSuraSpinner.getSelectedItemPosition() + suraOffset)); rangeIntent.putExtra("end_aya", endAyahSpinner.getSelectedItemPosition() + 1); rangeIntent.putExtra("repeat_aya", Integer.parseInt(repeatAyahSpinner.getSelectedItem().toString())); rangeIntent.putExtra("repeat_group", Integer.parseInt(repeatRangeSpinner.getSelectedItem().toString()));
                // serviceBound becomes true only when onServiceConnected runs, so until then each
                // play takes the first path: release the idle player, show the ayah text, start
                // the service with PLAY_NEW_MEDIA and bind. Once bound, readyToPlay decides
                // whether the intent becomes a PLAY_NEW_MEDIA with a fresh range, its ayah numbers
                // parsed from the spinner labels, or stays a plain play/pause.
                if (!serviceBound) { readyToPlay = false; rangeIntent.setAction("PLAY_NEW_MEDIA"); try { if (player != null) { player.release(); player = null;} } catch (Exception e) {} adsLayout.setVisibility(GONE); ayahTextView.setVisibility(VISIBLE); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { getActivity().startForegroundService(rangeIntent); } else { getActivity().startService(rangeIntent); } getActivity().bindService(rangeIntent, serviceConnection, Context.BIND_AUTO_CREATE); } else { if (readyToPlay) { try { if (player != null) { player.release(); player = null;} } catch (Exception e) {} adsLayout.setVisibility(GONE); ayahTextView.setVisibility(VISIBLE); readyToPlay = false; intent.setAction("PLAY_NEW_MEDIA"); intent.putExtra("start_sura", startSuraSpinner.getSelectedItemPosition() + suraOffset); intent.putExtra("start_aya", Integer.parseInt(startAyahSpinner.getSelectedItem().toString())); intent.putExtra("end_sura", endSuraSpinner.getSelectedItemPosition() + suraOffset); intent.putExtra("end_aya", Integer.parseInt(endAyahSpinner.getSelectedItem().toString())); intent.putExtra("repeat_aya", Integer.parseInt(repeatAyahSpinner.getSelectedItem().toString())); intent.putExtra("repeat_group", Integer.parseInt(repeatRangeSpinner.getSelectedItem().toString())); }
                    // Sends whichever intent the bound branch left, either PLAY_NEW_MEDIA or the
                    // plain play/pause action.
                    try { getActivity().startService(intent); } catch (Exception e) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { getActivity().startForegroundService(intent); } else { getActivity().startService(intent); } } } break;
            case 4: intent.setAction("com.allevia.quran.ACTION_STOP"); try { getActivity().startService(intent); } catch (Exception e) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { getActivity().startForegroundService(intent); } else { getActivity().startService(intent); }  } break;
            case 5: intent.setAction("com.allevia.quran.ACTION_STATUS_UPDATE"); try { getActivity().startService(intent); } catch (Exception e) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { getActivity().startForegroundService(intent); } else { getActivity().startService(intent); }  } break;
            // Uses its own intent; if startService fails, API 26 and later retry it as a
            // foreground start, while older versions call stopService instead.
            case 7: Intent serviceIntent = new Intent(getActivity(), MemorizationService.class); serviceIntent.setAction("com.allevia.quran.ACTION_STOP_SELF");
                try { getActivity().startService(serviceIntent); } catch (Exception ignored) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { getActivity().startForegroundService(serviceIntent); } else {getActivity().stopService(serviceIntent); } }
                break;
        }
    }

    /**
     * Sets the arabicModeSwitch based on the isArabicNames SharedPreferences.
     * Defaults to false if not set.
     */
    private void restoreArabicMode() {
        // Runs before setupListeners, so setting the switch here doesn't fire its listener, which
        // would restart the activity.
        arabicNames = preferences.getBoolean("isArabicNames", false);
        arabicModeSwitch.setChecked(arabicNames);
    }

    /**
     * Restores spinner selections from SharedPreferences.
     * Defaults to 0 if not set.
     */
    private void restoreSpinnerPositions() {
        // Each key defaults to position 0, the first entry.
        startSuraSpinner.setSelection(preferences.getInt("start_sura", 0), false);
        endSuraSpinner.setSelection(preferences.getInt("end_sura", 0), false);
        repeatAyahSpinner.setSelection(preferences.getInt("repeat_aya", 0), false);
        repeatRangeSpinner.setSelection(preferences.getInt("repeat_group", 0), false);

        // Ayah spinners are restored after the sura listeners have filled them
        new CountDownTimer(1000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            // Fires once after one second; any exception while setting the two selections is
            // swallowed.
            public void onFinish() {
                try {
                    startAyahSpinner.setSelection(preferences.getInt("start_aya", 0), false);
                    endAyahSpinner.setSelection(preferences.getInt("end_aya", 0), false);
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Updates the play/pause icon and status text based on state.
     */
    private void updatePlayIcon(boolean isReading) {
        // false shows the play icon with the paused text and true shows the pause icon with the
        // playing text; if reading the string throws, such as when the fragment is detached, the
        // status text is left unchanged.
        if (!isReading) {
            playButton.setImageResource(R.drawable.ic_play_arrow_black_18dp);
            try {
                statusView.setText(getActivity().getString(R.string.paused));
            } catch (Exception ignored) {
            }
        } else {
            playButton.setImageResource(R.drawable.ic_pause_black_18dp);
            try {
                statusView.setText(getContext().getString(R.string.playing));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Saves a boolean value to SharedPreferences.
     */
    private void savePrefBooleanValue(String key, boolean value) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean(key, value);
        // apply writes asynchronously, while savePrefIntValue uses commit and blocks until the
        // value is written.
        ed.apply();
    }

    /**
     * Saves an integer value to SharedPreferences.
     */
    private void savePrefIntValue(String key, Integer value) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt(key, value);
        ed.commit();
    }

    /**
     * Saves spinner selections to SharedPreferences.
     */
    private void saveSpinnerPositions() {
        // The keys match the ones restoreSpinnerPositions reads, and the values are zero-based
        // spinner positions.
        savePrefIntValue("start_sura", startSuraSpinner.getSelectedItemPosition());
        savePrefIntValue("start_aya", startAyahSpinner.getSelectedItemPosition());
        savePrefIntValue("end_sura", endSuraSpinner.getSelectedItemPosition());
        savePrefIntValue("end_aya", endAyahSpinner.getSelectedItemPosition());
        savePrefIntValue("repeat_aya", repeatAyahSpinner.getSelectedItemPosition());
        savePrefIntValue("repeat_group", repeatRangeSpinner.getSelectedItemPosition());
    }

    /**
     * Any exception from creating or showing the toast is ignored.
     */
    private void showToast(String message) {
        try {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    private void startVolumeTimer(int millis) {
        cancelTimer(volumeHideTimer);
        // The interval equals the total, so only onFinish carries work and onTick is empty.
        volumeHideTimer = new CountDownTimer(millis, millis) {
            public void onTick(long millisUntilFinished) {
            }

            // When the timer ends, the speaker panel closes, volumeSliderShown resets and, unless a
            // memorization has started, a fresh QuranPlayer starts with the ads shown.
            public void onFinish() {
                speakerButton.setImageResource(R.drawable.volume_on);
                speakerLayout.setVisibility(GONE);
                if (readyToPlay) {
                    player = new QuranPlayer();
                    player.start(getActivity());
                    adsLayout.setVisibility(VISIBLE);
                    ayahTextView.setVisibility(GONE);
                }
                // Repositions the volume bar from the current volume after the panel is hidden.
                updateVolumeBar(audioManager, controlsLayout, buttonsLayout);
                volumeSliderShown = false;
            }
        };
        volumeHideTimer.start();
    }

    /**
     * Wires each button to its handler; the Arabic names switch restarts the activity so that
     * onCreateView applies the new locale.
     */
    private void setupListeners() {
        playButton.setOnClickListener(v -> onPlayClick(v));
        prevButton.setOnClickListener(v -> onPrevClick(v));
        homeButton.setOnClickListener(v -> onHomeClick(v));
        recordButton.setOnClickListener(v -> onRecordClick(v));
        speakerButton.setOnClickListener(v -> onSpeakerClick(v));
        nextButton.setOnClickListener(v -> onNextClick(v));
        stopButton.setOnClickListener(v -> onStopClick(v));

        arabicModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                arabicNames = isChecked;
                savePrefBooleanValue("isArabicNames", isChecked);
                // performClick runs onStopClick at once, so the stop action is sent and the idle
                // state is restored before the restart.
                stopButton.performClick();
                // commit is synchronous, so the value is stored before the activity finishes.
                savePrefIntValue("tab_layout", 1);
                Intent intent = getActivity().getIntent();

                // The same launching intent is reused to start the new activity instance after
                // this one finishes.
                getActivity().finish();
                startActivity(intent);
            }
        });
    }

    private MotionEvent lastTouchEvent;

    // Connection to the memorization service
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the main thread after the bindService call in sendServiceAction; from then on
        // play takes the bound path.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a MemorizationService.ServiceBinder, or this cast throws.
            MemorizationService.ServiceBinder myBinder = (MemorizationService.ServiceBinder) binder;
            service = myBinder.getService(); // Get the service instance
            serviceBound = true; // Update the service binding status
        }

        // Only clears the flag and leaves service holding its last reference, so the next play
        // goes back to the start-and-bind path.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false; // Update the service binding status
        }
    };
}
