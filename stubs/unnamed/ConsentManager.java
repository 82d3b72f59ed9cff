/*
 * Stand-in for the ad-consent SDK, which cannot be had here. It decides the EEA from the device
 * locale's country, shows a plain two-choice form, and keeps the choice in the app's preferences.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ConsentManager {
    private static final List<String> EEA = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK",
            "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT",
            "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO");
    private static final String KEY = "consent_personalized";

    public interface Listener {
        void onResult(boolean show, int status);
    }

    private final Context context;

    private ConsentManager(Builder builder) {
        context = builder.context;
    }

    public static boolean isWithinEea(Context context) {
        return EEA.contains(Locale.getDefault().getCountry().toUpperCase(Locale.ROOT));
    }

    public static boolean isPersonalized(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY, false);
    }

    /** Shows the form; the listener gets status 1 for personalised ads and 0 for the others. */
    public void showForm(final Listener listener) {
        new AlertDialog.Builder(context)
                .setTitle("Ads")
                .setMessage("How should ads be chosen for you?")
                .setPositiveButton("Personalized", (d, w) -> choose(true, listener))
                .setNegativeButton("Non-personalized", (d, w) -> choose(false, listener))
                .show();
    }

    private void choose(boolean personalized, Listener listener) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(KEY, personalized).apply();
        listener.onResult(true, personalized ? 1 : 0);
    }

    public static class Builder {
        private final Context context;
        private String debugTag, privacyUrl, publisherId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDebugTag(String tag) {
            debugTag = tag;
            return this;
        }

        public Builder setPrivacyUrl(String url) {
            privacyUrl = url;
            return this;
        }

        public Builder setPublisherId(String id) {
            publisherId = id;
            return this;
        }

        public ConsentManager build() {
            return new ConsentManager(this);
        }
    }
}
