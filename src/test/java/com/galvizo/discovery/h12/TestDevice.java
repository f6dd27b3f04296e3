/*
 * Puts the simulated device into a known state for the screen tests. It starts the process
 * providers, picks the active network, backs storage with a temporary folder, and reads back or
 * advances the screens. Tests call the setup helpers before opening a screen, because the screens
 * read network and storage as they load.
 */
package com.galvizo.discovery.h12;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The device's side of a run: Robolectric's default network is cellular at 0 kbps, which the
 * horoscope screen refuses as too slow.
 */
public class TestDevice {

    /** What the system does when the app's process starts: it creates the manifest's providers. */
    public static void startProcess() {
        Robolectric.buildContentProvider(FirebaseInitProvider.class).create();
    }

    public static void useWifi() {
        // The 0 kbps does not matter here: the horoscope tests show Wi-Fi gets the short wait,
        // while cellular at 100 kbps is refused.
        useNetwork(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI, 0);
    }

    /** The active network, of a legacy type and a transport, at a downstream speed. */
    public static void useNetwork(int type, int transport, int downstreamKbps) {
        ConnectivityManager manager = connectivity();
        // Subtype 0, available and connected. This info decides ConnectivityChecker.isConnected,
        // and the capabilities below carry the transport and speed.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).setLinkDownstreamBandwidthKbps(downstreamKbps);
        // The capabilities are registered for whatever getActiveNetwork() returns, so a screen
        // that looks up the active network's capabilities finds these.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    public static void useNoNetwork() {
        // With no active network info, ConnectivityChecker.isConnected returns false.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** A new folder that serves as the Cloud Storage bucket. */
    public static File useBucket() throws IOException {
        // Each call makes a new empty folder, and the system property points storage reads at it.
        File bucket = Files.createTempDirectory("bucket").toFile();
        System.setProperty("firebase.storage.dir", bucket.getPath());
        return bucket;
    }

    public static void put(File bucket, String path, String content) throws IOException {
        File file = new File(bucket, path);
        // mkdirs creates the nested day folders of a path such as dayPath gives; folders that
        // already exist are left as they are.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** The texts of the visible text views under a view, in screen order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Unlike LaunchHome.printTexts, empty texts are kept, so list positions follow the text
        // views in order.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    public static void idle() {
        // Runs the tasks already posted to the main looper without moving the clock.
        ShadowLooper.idleMainLooper();
    }

    /** Lets the main thread's time run on. */
    public static void waitMillis(long millis) {
        // Moves the simulated clock forward and runs each task that falls due, so countdowns and
        // timeouts are tested without real waiting.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The bucket path of the Scorpio file of a kind (daily, decans) for a day from today. */
    public static String dayPath(String kind, int offset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, offset);
        // Calendar months start at 0, hence the +1; nothing is zero-padded, so month 3 day 5 gives
        // .../3/5/8.json.
        return "horoscopes/en/" + kind + "/" + day.get(Calendar.YEAR) + "/" + (day.get(Calendar.MONTH) + 1) + "/"
                + day.get(Calendar.DATE) + "/8.json";
    }

    /** Opens a horoscope screen for Scorpio, as the app's buttons do. */
    public static <T extends Activity> T open(Class<T> screen, String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("extra_sign", 8).putExtra("extra_type", type);
        // setup() runs create, start and resume; the idle that follows lets the loading steps the
        // screen posted run before the test reads it.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }
}
