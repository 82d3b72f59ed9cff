/*
 * Initialises crash reporting and ads when the process starts. If a network is present, it then
 * fetches two remote resources in the background and stores what they contain in the default
 * shared preferences. A settings list is parsed line by line into splash and ad-timer preferences.
 * An ad unit list is fetched only while any native or interstitial id is still empty. Both loaders
 * run on AsyncTask, so their onPostExecute parsing and every save*Pref write happen back on the
 * main thread, and all writes go through the prefs field, which onCreate sets only on the
 * networked path.
 */
package com.allevia.quran;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDex;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.StringDecoder;

public class App extends Application {

   /**
    * Process-wide switch read through isAdsEnabled; as a static boolean it starts false and is not
    * persisted, so it resets whenever the process restarts.
    */
   public static boolean adsEnabled;
   /**
    * Package name from index 14 onward. It is appended to the ad list address and prefixed to
    * every pack key the ad list is matched against. It stays null if the package name is shorter
    * than 14 characters, because substring then throws inside the onCreate try.
    */
   public String appVariant;
   /**
    * Default shared preferences, assigned only in onCreate when a network is available; the
    * save*Pref helpers depend on it and drop their writes while it is null.
    */
   public SharedPreferences prefs;


    public static void disableAds(){
        adsEnabled = false;
    }

    public static void enableAds(){
        adsEnabled = true;
    }

    public static boolean isAdsEnabled(){
        return adsEnabled;
    }
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs right after the base context is attached, so classes in secondary
        // dex files can be loaded before onCreate.
        MultiDex.install(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase is initialised first, so crash collection is switched on and pending reports
        // are sent before any of the later steps can fail.
        FirebaseApp.initializeApp(getApplicationContext());
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        FirebaseCrashlytics.getInstance().sendUnsentReports();
        try {
            // Both calls share one try: if substring throws, MobileAds.initialize is skipped along
            // with it.
            appVariant = getPackageName().substring(14);
            MobileAds.initialize(this, initializationStatus -> {});
        } catch (Exception exception) {
        }

        // Without a network nothing below runs, so prefs stays null and no remote settings or ad
        // ids are fetched in this process.
        if (isNetworkAvailable(App.this)) {
            try {
                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // loadConfig only starts a background task; the checks that follow read values
                // stored on earlier runs, not anything this call will fetch.
                loadConfig();
                String int1 = prefs.getString("int1", "");
                String native1 = prefs.getString("native_ads_1", "");
                String native2 = prefs.getString("native_ads_2", "");
                String native3 = prefs.getString("native_ads_3", "");
                String native4 = prefs.getString("native_ads_4", "");
                String native5 = prefs.getString("native_ads_5", "");
                String native6 = prefs.getString("native_ads_6", "");
                // Banner ids are not part of this check. The list is fetched again only while any
                // native slot or the interstitial id is empty, and once all seven are stored,
                // later starts skip the request.
                if(native1.isEmpty() || native2.isEmpty() || native3.isEmpty() || native4.isEmpty() || native5.isEmpty() || native6.isEmpty()
                        ||int1.isEmpty()){
                    loadAdIds();
                }
            } catch (Exception exception) {
            }
        }
    }
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A non-null active network info counts as online without checking isConnected; a
            // missing service or any exception reports offline.
            return cm.getActiveNetworkInfo() != null;
        } catch (Exception e) {
            return false;
        }
    }
    /*
        Downloads the list of ad unit ids from the server and saves the ones that belong to this app.
     */
    public class AdListLoader extends AsyncTask{

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] args) {

            try {
                // The address is the decode result with appVariant appended, so each package
                // variant requests its own list.
                String urlAddress = StringDecoder.decode("http://qurananowo.aHR0cHM6Ly9nYWlOjuhilbHNvZnQuY29tL3BhY2thZ2VzL3BhY2thZ2UucGhwP3VzZXJuYW1lPWF0ZWZfZmFyb3VrJnBhc3N3b3JkPWpuaHloVWpoODlJaiZjYXRlZ29yeT0=Rzegx.com:9232") + appVariant;
                URL url = new URL(urlAddress);
                HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
                httpCon.setRequestMethod("GET");
                httpCon.setUseCaches(false);
                BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
                StringBuffer finalresult = new StringBuffer();
                String input;
                // Every response line is re-joined with a trailing newline; a malformed address or
                // I/O failure returns null instead of text.
                while ((input = in.readLine()) != null) {
                    finalresult.append(input + "\n");
                }
                in.close();
                httpCon.disconnect();
                return finalresult.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);

            try{
                // The response must be a JSON array of objects with string pack and id fields. A
                // null result or unparsable text throws here and is swallowed, leaving every
                // stored id unchanged.
                JSONArray array = new JSONArray(result.toString());
                for(int i=0; i<array.length(); i++){
                    JSONObject object = array.getJSONObject(i);
                    String pack = object.getString("pack");
                    String id = object.getString("id");

                    // An entry is saved only when its pack is appVariant plus a slot suffix and
                    // its id begins with the fixed 27-character prefix; for variant v, pack
                    // v_native3 is stored as native_ads_3. A later entry for the same slot
                    // overwrites an earlier one. An id shorter than 27 characters makes substring
                    // throw, which ends the loop at that entry and keeps what was already saved.
                    if(pack.equals(appVariant+"_banner1") && id.substring(0,27).equals("ca-app-pub-0000000000000000"))
                        saveStringPref("banner_ads_1", id);
                    else if(pack.equals(appVariant+"_banner2") && id.substring(0,27).equals("ca-app-pub-0000000000000000"))
                        saveStringPref("banner_ads_2", id);
                    else if(pack.equals(appVariant+"_native1") && id.substring(0,27).equals("ca-app-pub-0000000000000000"))
                        saveStringPref("native_ads_1", id);
                    else if(pack.equals(appVariant+"_native2") && id.substring(0,27).equals("ca-app-pub-0000000000000000"))
                        saveStringPref("native_ads_2", id);
                    else if(pack.equals(appVariant+"_native3") && id.substring(0,27).equals("ca-app-pub-0000000000000000"))
                        saveStringPref("native_ads_3", id);
                    else if(pack.equals(appVariant+"_native4") && id.substring(0,27).equals("ca-app-pub-0000000000000000"))
                        saveStringPref("native_ads_4", id);
                    else if(pack.equals(appVariant+"_native5") && id.substring(0,27).equals("ca-app-pub-0000000000000000"))
                        saveStringPref("native_ads_5", id);
                    else if(pack.equals(appVariant+"_native6") && id.substring(0,27).equals("ca-app-pub-0000000000000000"))
                        saveStringPref("native_ads_6", id);
                    else if(pack.equals(appVariant+"_interstitial1") && id.substring(0,27).equals("ca-app-pub-0000000000000000"))
                        saveStringPref("int1", id);

                }

            }catch (Exception e){
            }

        }
    }
    /*
        Downloads the app settings, one setting per line.
     */
    public class ConfigLoader extends AsyncTask{

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] args) {
            URL url = null;
            HttpURLConnection connection = null;
            BufferedReader bufferedReader = null;
            try {
                // args[0] is the settings address passed by loadConfig. A 30-second read timeout
                // bounds each read, while the connect timeout is left at its default.
                url = new URL(args[0].toString());
                connection = (HttpURLConnection)url.openConnection();
                connection.setReadTimeout(30000);
                connection.connect();
                ArrayList<String> lines = new ArrayList<>();
                String line;
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while ((line = bufferedReader.readLine()) != null) {
                    lines.add(line);
                }

                // Returns the raw lines. On any failure the catches fall through to return null,
                // and the finally block disconnects and closes the reader on both paths.
                return lines;
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            } catch (Exception e) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                // A null result makes lines.size() throw, which the outer catch absorbs, so a
                // failed download changes no setting.
                ArrayList<String> lines = (ArrayList<String>) result;
                if (lines.size() > 0) {
                    for (String line : lines) {
                        // each line is "<setting index>,<value>"
                        String[] split = line.split(",", 2);
                        // The split limit of 2 keeps commas inside the value: 3,Hello, friend
                        // gives index 3 and value Hello, friend. A leading byte order mark and
                        // spaces are removed before parsing, so a BOM-prefixed 0,true still maps
                        // to index 0. A non-numeric index throws and abandons the remaining lines,
                        // and unknown indexes are ignored.
                        switch (Integer.parseInt(split[0].replace("\uFEFF", "").trim())) {
                            case 0:
                                try {
                                    // Boolean.valueOf gives true only for the text true in any
                                    // letter case, so any other value, including one with
                                    // surrounding spaces, stores false. A line with no comma
                                    // throws on split[1] and is skipped by this catch.
                                    saveBooleanPref("use_splash_congrat", Boolean.valueOf(split[1]));
                                } catch (Exception e) {
                                }
                                break;
                            case 1:
                                try {
                                    saveStringPref("splash_congrat_url", split[1]);
                                } catch (Exception e) {
                                }
                                break;
                            case 2:
                                try {
                                    // Timer values get the same mark-and-space cleanup as the
                                    // index, so 2, 5 stores 5; a non-integer leaves the previous
                                    // splash_timer in place.
                                    saveIntPref("splash_timer", Integer.parseInt(split[1].replace("\uFEFF", "").trim()));
                                } catch (Exception e) {
                                }
                                break;
                            case 3:
                                try {
                                    saveStringPref("congrat_message", split[1]);
                                } catch (Exception e) {
                                }
                                break;
                            case 4:
                                try {
                                    // Parsed exactly like splash_timer and stored under ads_timer.
                                    saveIntPref("ads_timer", Integer.parseInt(split[1].replace("\uFEFF", "").trim()));
                                } catch (Exception e) {
                                }
                                break;
                        }
                    }
                }

            } catch (Exception e) {
            }

        }

    }

    public final void loadAdIds(){
        // The argument is ignored by doInBackground, which builds its own address from appVariant.
        new AdListLoader().execute("");
    }
    public final void loadConfig(){
        // The decoded address reaches ConfigLoader as args[0].
        new ConfigLoader().execute(StringDecoder.decode("http://qurananowo.aHR0cHM6Ly9hZmdDgtqlhaWVsLmdpdGh1Yi5pby9xdXJhbi50eHQ=Dqquf.com:9704"));
    }

    public final void saveIntPref(String key, Integer value){
        try{
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(key, value);
            // commit writes synchronously on the calling thread, which is the main thread when
            // called from onPostExecute; a null prefs throws here and the value is dropped.
            edit.commit();
        }catch(Exception e){
            // not saved
        }
    }
    /**
     * Same synchronous commit and dropped-on-exception pattern; used for the ad ids and the
     * congrat address and message.
     */
    public final void saveStringPref(String key, String value){
        try{
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(key, value);
            edit.commit();
        }catch(Exception e){
            // not saved
        }
    }
    /**
     * Same pattern again, used only for use_splash_congrat.
     */
    public final void saveBooleanPref(String key, boolean value){
        try{
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(key, value);
            edit.commit();
        }catch(Exception e){
            // not saved
        }
    }

}
