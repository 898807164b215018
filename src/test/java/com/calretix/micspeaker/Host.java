package com.calretix.micspeaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part: what Android does for the app and Robolectric does only when asked. It
 * registers the media provider stand-in and tells the media player each recording's length from
 * its WAV header; it creates SpeakerService, hands its binder to whoever binds and delivers its
 * start commands; and it keeps the app's screens as a task: a started screen comes on top, an
 * existing one comes forward for CLEAR_TOP, a finished one goes and uncovers the one below.
 * Intents for other apps (store pages, settings, share) are kept in {@link #external}.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> external = new ArrayList<>();
    final ServiceController<SpeakerService> speaker;
    private final MediaProvider media;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<Activity> stopped = new HashSet<>();
    private static final long FRAME_MILLIS = 17;
    private static Host previous;

    private int startId;
    private long lastFront = System.currentTimeMillis();

    Host() {
        ServiceStarts.requested.clear();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // The previous run's process ends: its speaker loop stops, its player state goes and its
        // media provider closes.
        if (previous != null) {
            previous.speaker.get().isMicPlaying = false;
            previous.media.shutdown();
        }
        MP3Service.nowMP3 = null;
        MP3Service.isPlay = false;
        MP3Service.listSeq = 0;
        previous = this;
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
        speaker = Robolectric.buildService(SpeakerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SpeakerService.class), speaker.get().onBind(null));
    }

    /** Starts the manifest's MAIN/LAUNCHER screen, as the launcher does. */
    Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().resolveActivity(main, 0).activityInfo;
        app.startActivity(main.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return front();
    }

    /** Runs what is due on the main thread, starts what was started and returns the screen in front. */
    Activity front() {
        boolean changed = true;
        while (changed) {
            // A service that a bind creates gets its start command before the binding is reported.
            changed = startService();
            // The main thread's clock keeps up with real time, a frame at least, so frames are drawn.
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(FRAME_MILLIS, now - lastFront)));
            lastFront = now;
            changed |= startActivity() | removeFinished();
        }
        return stack.isEmpty() ? null : top().get();
    }

    /** Waits for the app's own background threads and timers until done holds. */
    void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        for (front(); !done.getAsBoolean(); front()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private boolean startActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) return false;
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            external.add(intent);
            return true;
        }
        int at = stack.size() - 1;
        while (at >= 0 && (stack.get(at).get().isFinishing()
                || !stack.get(at).get().getClass().getName().equals(component.getClassName()))) at--;
        int flags = intent.getFlags();
        if (at >= 0 && ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || (at == stack.size() - 1 && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0))) {
            for (int i = stack.size() - 1; i > at; i--) stack.get(i).get().finish();
            removeFinished();
            top().newIntent(intent);
            return true;
        }
        if (!stack.isEmpty() && stopped.add(top().get())) top().pause().stop();
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent).create();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        stack.add(controller);
        if (controller.get().isFinishing()) stopped.add(controller.get());
        else controller.start().postCreate(null).resume().visible();
        return true;
    }

    private boolean removeFinished() {
        boolean removed = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            if (!controller.get().isFinishing()) continue;
            if (!stopped.remove(controller.get())) controller.pause().stop();
            controller.destroy();
            stack.remove(controller);
            removed = true;
        }
        if (removed && !stack.isEmpty() && stopped.remove(top().get())) top().restart().resume();
        return removed;
    }

    private boolean startService() {
        boolean started = false;
        for (Intent intent; (intent = ServiceStarts.requested.poll()) != null; started = true) {
            speaker.withIntent(intent).startCommand(0, ++startId);
        }
        return started;
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    private ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try (Cursor rows = app.getContentResolver().query(media, new String[]{"_id", "_data"}, null, null, null)) {
            while (rows.moveToNext()) {
                if (DataSource.toDataSource(app, ContentUris.withAppendedId(media, rows.getLong(0))).equals(source)) {
                    return new ShadowMediaPlayer.MediaInfo(wavMillis(rows.getString(1)), 0);
                }
            }
        }
        return null;
    }

    /** A WAV's length: its data size (header bytes 40-43) over its byte rate (bytes 28-31). */
    static int wavMillis(String path) {
        byte[] header = new byte[44];
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            in.readFully(header);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        ByteBuffer le = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        return (int) (le.getInt(40) * 1000L / le.getInt(28));
    }
}
