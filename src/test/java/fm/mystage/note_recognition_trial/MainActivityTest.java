/*
 * Drives MainActivity end to end under Robolectric on the main looper: start-up messages,
 * permission handling, recording through a shadow microphone fed from generated samples,
 * conversion and analysis, and then playback, seeking, page turns, zoom, settings, overlay
 * messages and the navigation drawer. Two custom shadows supply MediaPlayer playback params and a
 * toast with a text view. Private fields of the activity and its views are read by reflection to
 * reach the recorder, analyzer, player and shown detections. Background threads are awaited by
 * polling with real sleeps while the looper runs, and the global detection level goes back to
 * Level2 after each test.
 */
package fm.mystage.note_recognition_trial;

import static fm.mystage.mytranscription.Signals.concat;
import static fm.mystage.mytranscription.Signals.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import fm.mystage.mytranscription.Signals;
import fm.mystage.mytranscription.config.Settings;
import fm.mystage.mytranscription.core.AudioAnalyzerTest;
import fm.mystage.mytranscription.data.Detection;
import fm.mystage.mytranscription.data.DetectionLevel;
import fm.mystage.mytranscription.data.audio.BeadsWAVFile;
import fm.mystage.note_recognition_trial.core.Analyzer;
import fm.mystage.note_recognition_trial.core.AudioRecorder;
import fm.mystage.note_recognition_trial.views.NotesView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.PlaybackMediaPlayer.class, MainActivityTest.ViewToast.class})
public class MainActivityTest {

    /**
     * MediaPlayer.getPlaybackParams is native, and Robolectric's shadow has none.
     */
    @Implements(MediaPlayer.class)
    public static class PlaybackMediaPlayer extends ShadowMediaPlayer {
        /**
         * Default params let the activity's speed code read and change them.
         */
        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return new PlaybackParams();
        }
    }

    /**
     * A text toast with a view, as Android gives apps that target SDK 29 or lower; Robolectric's
     * shadow gives none.
     */
    @Implements(Toast.class)
    public static class ViewToast extends ShadowToast {
        /**
         * The text view carries android.R.id.message, so the text can be found through that id as
         * on a device.
         */
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = new Toast(context);
            TextView message = new TextView(context);
            message.setId(android.R.id.message);
            toast.setView(message);
            toast.setText(text);
            toast.setDuration(duration);
            return toast;
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void resetLevel() {
        // Settings is global state, so a level set in one test must not leak into the next.
        Settings.setDetectionLevel(DetectionLevel.Level2);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object object, String name) throws Exception {
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(object);
            } catch (NoSuchFieldException e) {
                // declared in a superclass
            }
        }
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs every task due by then; 0 runs only what is
        // already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 3000 times 10 ms apart, about 30 s of real time, and runs queued UI tasks
        // each time so results posted to the main thread by background threads are handled.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(condition.getAsBoolean());
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        // performClick, then the looper runs, so tasks posted by the click take effect before the
        // asserts.
        view(id).performClick();
        idle(0);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String string(int id) {
        return activity.getString(id);
    }

    private boolean overlayShows(int message) {
        // True only when the overlay is visible and shows exactly that string.
        return view(R.id.overlayLayoutWrapper).getVisibility() == View.VISIBLE && text(R.id.overlayMessage).equals(string(message));
    }

    /**
     * Starts the app, waits out the waiting screen and confirms the volume message.
     */
    private void ready() {
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // 4.1 s of looper time passes the waiting screen; the volume message's button is then
        // pressed.
        idle(4100);
        click(R.id.overlayButton);
    }

    private Analyzer record(double[] samples, int durationMillis) throws Exception {
        return record(samples, durationMillis, 0);
    }

    /**
     * Grants the permission, starts the app, records samples through the shadow microphone,
     * stops countdownMillis into the countdown, and waits until the analysis ended. The media
     * player is told durationMillis.
     */
    private Analyzer record(double[] samples, int durationMillis, int countdownMillis) throws Exception {
        // The whole signal as mono PCM, which the shadow source hands out in chunks.
        byte[] pcm = Signals.pcm(samples, 1);
        AtomicInteger read = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // A chunk is the smaller of the request and what remains, never negative: with 100
                // bytes left and a request of 4096, 100 are copied and the next read returns 0.
                int length = Math.max(0, Math.min(size, pcm.length - read.get()));
                // getAndAdd moves the position and gives the copy start in one step.
                System.arraycopy(pcm, read.getAndAdd(length), buffer, offset, length);
                if (length == 0) {
                    // Once the signal is used up every read returns 0, and yielding leaves time to
                    // other threads while the writer loop spins.
                    Thread.yield();
                }
                return length;
            }
        });
        // Recording needs the microphone permission; without it the record button only shows a
        // toast, as recordWithoutPermissionShowsToastAndRequestsAgain checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ready();
        // The shadow media player needs media info registered for the exact path of the converted
        // WAV; it then reports durationMillis as the song's length.
        Uri wav = Uri.parse(new File(activity.getFilesDir(), "music.wav").getAbsolutePath());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, wav), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
        click(R.id.button_record);
        assertEquals(MainActivity.State.RECORDING, activity.getState());
        // Waits until the writer has taken the whole signal before stopping.
        await(() -> read.get() == pcm.length);
        // The countdown starts at 15; 14000 ms leaves it showing 1.
        idle(countdownMillis);
        click(R.id.button_record);
        // "Converting" stays and record stays disabled past the next countdown tick, until the
        // analysis starts.
        await(((AudioRecorder) field(activity, "recorder"))::conversionFinished);
        idle(1500);
        assertTrue(overlayShows(R.string.converting_record));
        assertFalse(view(R.id.button_record).isClickable());
        return analysis();
    }

    private Analyzer analysis() throws Exception {
        // The activity's private fields are named analyzer, recorder, mediaPlayer and notesView.
        Analyzer analyzer = field(activity, "analyzer");
        AudioRecorder recorder = field(activity, "recorder");
        await(recorder::conversionFinished);
        idle(2000);
        // Done when restart() returns true, the analyzer has stopped analysing and the activity
        // has left ANALYZING.
        await(() -> analyzer.restart() && !analyzer.isAnalyzing() && activity.getState() != MainActivity.State.ANALYZING);
        return analyzer;
    }

    private void drag(int id, int progress) {
        SeekBar seekBar = (SeekBar) view(id);
        // setProgress alone does not call the start and stop tracking callbacks, so they are
        // called by hand around it, in the order a user's drag would.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        listener.onStopTrackingTouch(seekBar);
        idle(0);
    }

    private List<Detection> shownDetections() throws Exception {
        // Returns the NotesView's live copy-on-write list, so a later analysis changes what the
        // same list holds.
        return field(field(activity, "notesView"), "detections");
    }

    @Test
    public void startShowsTheVolumeMessageAndOkEnablesRecording() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before 4.1 s of looper time the waiting screen exists and the state is DISABLED; OK then
        // moves the state to NO_RECORD.
        idle(0);
        assertTrue(overlayShows(R.string.noise_detection_volume));
        assertEquals(string(R.string.noise_detection_volume_okay), text(R.id.overlayButton));
        assertEquals(MainActivity.State.DISABLED, activity.getState());
        assertNotNull(view(R.id.waitingscreen));
        idle(4100);
        assertNull(view(R.id.waitingscreen));
        click(R.id.overlayButton);
        assertEquals(MainActivity.State.NO_RECORD, activity.getState());
        assertEquals(View.VISIBLE, view(R.id.guide).getVisibility());
        assertEquals(View.GONE, view(R.id.overlayLayoutWrapper).getVisibility());
        assertTrue(view(R.id.button_record).isClickable());
    }

    @Test
    public void recordWithoutPermissionShowsToastAndRequestsAgain() {
        ready();
        Object request = shadowOf(activity).getLastRequestedPermission();
        click(R.id.button_record);
        assertEquals(string(R.string.no_permissions), ShadowToast.getTextOfLatestToast());
        // A new request object shows that the permission was asked for again.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(MainActivity.State.NO_RECORD, activity.getState());
    }

    @Test
    public void recordingIsWrittenAnalysedAndShown() throws Exception {
        // 1 s of A at 440 Hz followed by 0.1 s of silence, 48510 samples, which the WAV must hold
        // in full.
        double[] samples = concat(tone(1, 440), new double[4410]);
        // Stopped by the button while the countdown shows "1": its next tick stops nothing more.
        record(samples, 1100, 14000);
        assertEquals("1", text(R.id.overlayMessage2));
        assertEquals(samples.length, new BeadsWAVFile(new File(activity.getFilesDir(), "music.wav").getPath()).getAudioData().length);
        List<Detection> detections = shownDetections();
        assertEquals(List.of("A2"), AudioAnalyzerTest.notes(detections));
        // The progress bar is full after the analysis.
        assertEquals(1f, (float) field(field(activity, "progressBarView"), "percentage"), 0);
        assertEquals(MainActivity.State.RECORD_AVAILABLE, activity.getState());
        // After the first recording the detection-level panel opens.
        assertTrue(overlayShows(R.string.adjustDetectionLevel));
        assertEquals(View.VISIBLE, view(R.id.detectionLevelWrapper).getVisibility());
        // Still open 3 s later, after one conversion: a second one fails on the released recorder.
        idle(3000);
        assertTrue(overlayShows(R.string.adjustDetectionLevel));
        // Nothing logged under the AudioRecorder tag, so no second conversion ran.
        assertTrue(ShadowLog.getLogsForTag("AudioRecorder").isEmpty());
        // A second recording starts after the first analysis; its player replaces the first.
        MediaPlayer first = field(activity, "mediaPlayer");
        // Record is pressed twice in a row, to start a recording and to stop it.
        click(R.id.button_record);
        assertEquals(MainActivity.State.RECORDING, activity.getState());
        click(R.id.button_record);
        analysis();
        MediaPlayer second = field(activity, "mediaPlayer");
        assertNotSame(first, second);
        // The replaced player has reached END, and destroying the activity brings the second one
        // there too.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    @Test
    public void countdownStopsTheRecordingAtZero() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ready();
        click(R.id.button_record);
        assertEquals("15", text(R.id.overlayMessage2));
        idle(10000);
        assertEquals("5", text(R.id.overlayMessage2));
        idle(6000);
        assertTrue(overlayShows(R.string.converting_record));
        await(((AudioRecorder) field(activity, "recorder"))::conversionFinished);
    }

    @Test
    public void laterRecordingsBlinkTheSettingsButtonAndAskForARating() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A stored recordCounter of 4 before this recording leads to the tinted settings button
        // and the rating message checked below.
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putInt("recordCounter", 4).commit();
        record(tone(1, 440), 1000);
        assertNotNull(((ImageButton) view(R.id.settingsButton)).getColorFilter());
        assertTrue(overlayShows(R.string.plz_rate));
        click(R.id.overlayButton2);
        assertEquals(View.GONE, view(R.id.overlayLayoutWrapper).getVisibility());
    }

    @Test
    public void analyseButtonStopsARunningAnalysisAndStartsOver() throws Exception {
        // 30 alternating 0.25 s tones make 7.5 s, long enough for the analysis to be stopped
        // midway.
        double[] samples = new double[0];
        for (int i = 0; i < 30; i++) {
            samples = concat(samples, tone(0.25, i % 2 == 0 ? 440 : 659.26));
        }
        Analyzer analyzer = record(samples, 7500);
        int all = shownDetections().size();

        click(R.id.button_analyze);
        await(() -> analyzer.isAnalyzing());
        // The second click is made while this thread holds the analyzer's monitor.
        synchronized (analyzer) {
            click(R.id.button_analyze);
        }
        assertEquals(MainActivity.State.RECORD_AVAILABLE, activity.getState());
        assertFalse(analyzer.isAnalyzing());
        idle(0);
        // The stopped run leaves fewer detections than the full one.
        assertTrue(shownDetections().size() < all);

        click(R.id.button_analyze);
        analysis();
        assertEquals(all, shownDetections().size());
        // A new run starts from the beginning, so the first attack is sample 0 and the count
        // matches the full run.
        assertEquals(0, shownDetections().get(0).getAttack());
    }

    @Test
    public void chordsCheckBoxSwitchesChordDetection() throws Exception {
        record(tone(1, 261.63, 329.63, 392.00), 1000);
        assertEquals("C_major", shownDetections().get(0).getChordDetections().get(0).getName());
        ((CheckBox) view(R.id.detect_chords)).setChecked(false);
        click(R.id.button_analyze);
        analysis();
        assertTrue(shownDetections().get(0).getChordDetections().isEmpty());
    }

    @Test
    public void playPauseSeekTapAndPagesFollowTheSong() throws Exception {
        // A 45 s duration spans pages of 20 s numbered 1 to 3, hence three page buttons.
        record(tone(1, 440), 45000);
        MediaPlayer player = field(activity, "mediaPlayer");
        NotesView notesView = field(activity, "notesView");
        ViewGroup pages = (ViewGroup) view(R.id.pagesLinearLayout);
        assertEquals(3, pages.getChildCount());

        click(R.id.button_play);
        assertEquals(MainActivity.State.PLAYING, activity.getState());
        assertEquals(View.VISIBLE, view(R.id.button_pause).getVisibility());
        idle(500);
        // After 500 ms of looper time the seek bar follows within 20 ms.
        assertEquals(500, ((SeekBar) view(R.id.seekBar)).getProgress(), 20);
        click(R.id.button_pause);
        assertEquals(MainActivity.State.PAUSED, activity.getState());
        assertFalse(player.isPlaying());

        drag(R.id.seekBar, 25000);
        assertEquals(25000, player.getCurrentPosition());
        // 25 s lies in 20..40 s, which is page 2.
        assertEquals(2, notesView.getPage());

        // A tap at the start of the second row of page 2 seeks to 22 s.
        float row = notesView.getHeight() / 10f;
        long now = SystemClock.uptimeMillis();
        // y is 1.5 rows, so row index 1, and x is 0: 20 + 1 * 2 = 22 s on page 2.
        notesView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, row * 1.5f, 0));
        notesView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, row * 1.5f, 0));
        idle(0);
        assertEquals(22000, player.getCurrentPosition());

        // The first page button turns to page 1.
        pages.getChildAt(0).performClick();
        assertEquals(1, notesView.getPage());

        // A drag of the detection-level slider leaves the play position alone.
        drag(R.id.detectionLevelSeekbar, 2);
        assertEquals(22000, player.getCurrentPosition());
    }

    @Test
    public void speedButtonCyclesSpeedAndZoom() throws Exception {
        record(tone(1, 440), 1000);
        NotesView notesView = field(activity, "notesView");
        // Each click halves the speed and doubles the zoom, wrapping from 25% back to 100%.
        String[] texts = {"Speed\n50%", "Speed\n25%", "Speed\n100%"};
        int[] zooms = {2, 4, 1};
        for (int i = 0; i < 3; i++) {
            click(R.id.button_zoom);
            assertEquals(texts[i], text(R.id.button_zoom_text));
            assertEquals(zooms[i], (float) field(notesView, "zoom"), 0);
            // The toast text is built from the zoom; 100 / 4 is integer division and gives 25.
            assertEquals("New zoom factor: " + zooms[i] + "x.\nChanged audio speed to " + 100 / zooms[i] + "%.",
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void settingsPanelSetsTheDetectionLevel() {
        ready();
        click(R.id.settingsButton);
        assertTrue(overlayShows(R.string.adjustDetectionLevel));
        assertEquals(View.VISIBLE, view(R.id.detectionLevelWrapper).getVisibility());
        ((SeekBar) view(R.id.detectionLevelSeekbar)).setProgress(3);
        assertEquals(DetectionLevel.Level4, Settings.getDetectionLevel());
        // A second click of the settings button closes the panel and a third opens it again.
        click(R.id.settingsButton);
        assertEquals(View.GONE, view(R.id.detectionLevelWrapper).getVisibility());
        assertEquals(View.GONE, view(R.id.overlayLayoutWrapper).getVisibility());
        click(R.id.settingsButton);
        assertEquals(View.VISIBLE, view(R.id.detectionLevelWrapper).getVisibility());
        click(R.id.overlayButton);
        assertEquals(View.GONE, view(R.id.detectionLevelWrapper).getVisibility());
        assertEquals(View.GONE, view(R.id.overlayLayoutWrapper).getVisibility());
    }

    @Test
    public void howToOpensAndClosesItsMessage() {
        ready();
        click(R.id.howToButton);
        assertTrue(overlayShows(R.string.how_to));
        click(R.id.howToButton);
        assertEquals(View.GONE, view(R.id.overlayLayoutWrapper).getVisibility());
    }

    @Test
    public void saveAndLoadShowThePurchaseMessage() {
        ready();
        click(R.id.saveButton);
        assertTrue(overlayShows(R.string.purchase_save));
        // After the message's Close, one click of save shows it again, and a second closes it.
        click(R.id.overlayButton);
        assertEquals(View.GONE, view(R.id.overlayLayoutWrapper).getVisibility());
        click(R.id.saveButton);
        assertTrue(overlayShows(R.string.purchase_save));
        click(R.id.saveButton);
        assertEquals(View.GONE, view(R.id.overlayLayoutWrapper).getVisibility());
        // Load in the drawer shows the same purchase message.
        select(R.id.nav_load);
        assertTrue(overlayShows(R.string.purchase_save));
    }

    // Calls the activity's menu handler directly, as a tap in the drawer would.
    private void select(int id) {
        Menu menu = ((NavigationView) view(R.id.nav_view)).getMenu();
        activity.onNavigationItemSelected(menu.findItem(id));
        idle(0);
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerItemsStartTheirIntentsAndBackClosesTheDrawer() {
        ready();
        select(R.id.nav_share);
        Intent share = started();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(string(R.string.share), ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        select(R.id.nav_privacy);
        assertEquals("https://maker.example/Apps/Note-and-Chord-Recognition", started().getDataString());
        select(R.id.nav_rate);
        assertEquals("market://details?id=fm.mystage.note_recognition_trial", started().getDataString());
        // Opening the rating page marks the app as rated.
        assertTrue(activity.isRated());
        select(R.id.nav_buy);
        assertEquals("market://details?id=fm.mystage.note_recognition", started().getDataString());
        select(R.id.nav_about);
        assertTrue(overlayShows(R.string.about));

        DrawerLayout drawer = (DrawerLayout) view(R.id.drawer_layout);
        // Opened without animation; the close after back is animated, so the looper runs and
        // computeScroll finishes it.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        idle(1000);
        drawer.computeScroll();
        idle(0);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back only closes the drawer, and the second one finishes the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchaseItemsStayHiddenWithoutAStorePrice() {
        ready();
        Menu menu = ((NavigationView) view(R.id.nav_view)).getMenu();
        for (int id : new int[] {R.id.nav_purchase_ad_free, R.id.nav_purchase_long_records, R.id.nav_purchase_save, R.id.nav_purchase_premium}) {
            // With no store price in the test, every purchase item stays hidden and the progress
            // bar keeps the bottom margin from its dimension resource.
            assertFalse(menu.findItem(id).isVisible());
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view(R.id.progressBarViewLayout).getLayoutParams();
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.progressBarMarginBottom), params.bottomMargin);
    }
}
