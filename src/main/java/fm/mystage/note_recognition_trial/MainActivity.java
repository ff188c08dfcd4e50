/*
 * Drives the note-recognition screen: it records audio with AudioRecorder, passes the samples to
 * Analyzer, and polls Analyzer on a worker thread for detections that NotesView and
 * ProgressBarView draw. It also plays the recording back through a MediaPlayer whose position
 * moves the notes view. A single State value decides how the five floating action buttons look,
 * and every change goes through setState so refreshButtonState stays in step. Recording ends after
 * a countdown or a second tap; the converted file is then loaded into the player and analysed.
 * Saves are kept as JSON strings in a shared-preferences string set, each naming files in the app
 * files directory.
 */
package fm.mystage.note_recognition_trial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import fm.mystage.mytranscription.data.Detection;
import fm.mystage.mytranscription.data.DetectionLevel;
import fm.mystage.note_recognition_trial.billing.Billings;
import fm.mystage.note_recognition_trial.core.Analyzer;
import fm.mystage.note_recognition_trial.core.AudioRecorder;
import fm.mystage.note_recognition_trial.data.Save;
import fm.mystage.note_recognition_trial.util.Logger;
import fm.mystage.note_recognition_trial.views.NotesView;
import fm.mystage.note_recognition_trial.views.ProgressBarView;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Layout lookups, overlays, prefs, editor and myHandler come from the base class; everything here
 * assumes it has already set the content view in super.onCreate.
 */
public class MainActivity extends BaseActivity {

    // ============================     FIELDS     ============================ //

    // ENUMS
    public enum State {
        /**
         * Start state until the volume overlay is confirmed; refreshButtonState greys out all five
         * action buttons and makes them unclickable here.
         */
        DISABLED,
        NO_RECORD,
        RECORDING,
        ANALYZING,
        /**
         * Reached when a WAV file has been loaded into the player or analysis ends with a file
         * present; record, play, analyze and speed are then enabled.
         */
        RECORD_AVAILABLE,
        /**
         * UpdateSongTime reschedules itself only while the state is PLAYING, so leaving this state
         * stops the position polling.
         */
        PLAYING,
        PAUSED
    }

    @FunctionalInterface
    public interface ConversionCallback {
        /**
         * Receives whether a conversion succeeded; stopRecording hands the recorder a lambda
         * taking this same single boolean.
         */
        void run(boolean success);
    }

    // CONSTANTS
    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    private static final long TIME_BETWEEN_ADS = 0L;

    // MEMBERS
    private double
            mCurrentPosition = 0.0,
            mDuration = 0.0;

    /**
     * Rebuilt by initMediaPlayer for each loaded or recorded file, with the previous one released
     * first; stays null until then, so play, pause and seekTo check it before use.
     */
    private MediaPlayer mediaPlayer;
    /**
     * seekbar is looked up only in initMediaPlayer, so it is null until a file has been loaded;
     * detectionLevelSeekbar is 0-based while detection levels start at 1.
     */
    private SeekBar seekbar = null, detectionLevelSeekbar = null;

    /**
     * The one recorder writes into the app files directory, which is also where removeFile deletes
     * saved files and where the analyzer is told to save.
     */
    private AudioRecorder recorder = null, noiseRecorder = null;
    private Analyzer analyzer = null;
    private NotesView notesView;
    private ProgressBarView progressBarView;
    private int noiseDetectionTries = 0;

    private LinearLayout pagesLayout;
    private ScrollView notesScrollViewLayout;
    private LinearLayout detectionLevelWrapper;
    /**
     * Its touch listener returns true for every event, so while it is shown the views beneath it
     * get no touches.
     */
    private LinearLayout preventTouchView;
    private RelativeLayout loadingView;

    /**
     * Change only through setState, which repaints the buttons; assigning this field directly
     * leaves the buttons out of step.
     */
    private State state = State.DISABLED;
    /**
     * settingsOpen and howToOpen let a second tap on their button close the overlay it opened;
     * ratingSuggested limits the rating prompt to once per activity instance; locked mirrors the
     * loading view.
     */
    private boolean
            removedGuide = false,
            ratingSuggested = false,
            locked = false,
            noiseDetection = false,
            settingsOpen = false,
            howToOpen = false;

    /**
     * Both counters are incremented on the UI thread each time an analysis pass finishes.
     */
    private int tries = 0;
    private int analyzeCounter = 0;

    private CheckBox detectChords;
    private ImageButton settingsButton, saveButton;
    private Button howToButton;

    private FloatingActionButton button_play, button_record, button_pause, button_zoom, button_analyze;
    /**
     * Playback speed; the speed button cycles it 1.0, 0.5, 0.25 and back to 1.0, and the play
     * button applies it before each start.
     */
    private float mSpeed = 1.0f;

    /**
     * Seconds left in the recording countdown; the record button sets it to 15 and
     * initRecordCountdown counts it down.
     */
    private int recordCounter = 0;

    // ============================      INIT      ============================ //

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        verifyPermissions(this);
        super.onCreate(savedInstanceState);

        notesView = new NotesView(this);
        progressBarView = new ProgressBarView(this);
        pagesLayout = findViewById(R.id.pagesLinearLayout);
        detectionLevelSeekbar = findViewById(R.id.detectionLevelSeekbar);
        detectionLevelWrapper = findViewById(R.id.detectionLevelWrapper);
        detectChords = findViewById(R.id.detect_chords);
        // The lambda reads analyzer only when the box is toggled, which happens after analyzer is
        // assigned two lines below.
        detectChords.setOnCheckedChangeListener((button, checked) -> analyzer.detectChords(checked));
        notesScrollViewLayout = findViewById(R.id.notesScrollViewLayout);
        analyzer = new Analyzer();
        loadingView = findViewById(R.id.loading);
        howToButton = findViewById(R.id.howToButton);
        preventTouchView = findViewById(R.id.preventTouchView);
        preventTouchView.setOnTouchListener(new View.OnTouchListener() { @Override public boolean onTouch(View view, MotionEvent motionEvent) { return true; } });

        // Must run after analyzer and detectionLevelSeekbar are set, since its listener writes the
        // level straight into the analyzer.
        initDetectionLevelSeekBar();

        ViewGroup notesLayout = findViewById(R.id.notesViewLayout);
        notesLayout.addView(notesView);

        ViewGroup progressBarLayout = findViewById(R.id.progressBarViewLayout);
        progressBarLayout.addView(progressBarView);

        // Created before initButtons because the record button listener and refreshButtonState
        // paths depend on the recorder existing.
        recorder = new AudioRecorder(AudioRecorder.Record.MUSIC, getFilesDir());
        initButtons();

        // Starts with every button disabled and the volume hint shown; its OK button calls
        // showReady, which enables recording.
        setState(State.DISABLED);
        showOverlayMessage(R.string.noise_detection_volume);
        showOverlayButton(R.string.noise_detection_volume_okay, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReady();
            }
        });

        refreshBillings();

        // Points analysis saves at the same files directory the recorder and removeFile use.
        analyzer.setSaveTargetPath(getFilesDir().getAbsolutePath());
    }

    /**
     * Opens only when no overlay is showing; the wrapper and settingsOpen are set through
     * synchronizedPost, and the overlay text plus a close button are shown alongside it.
     */
    private void showDetectionLevelSeekBar() {
        if( !isOverlayVisible() ) {
            hideOverlay();
            closeOverlayTemplateSynchronized();
            DetectionLevel detectionLevel = analyzer.getDetectionLevel();
            // Levels start at 1 and progress at 0, so level 3 shows as progress 2; the listener
            // adds 1 back, which also rewrites the same level when this call fires it.
            detectionLevelSeekbar.setProgress(detectionLevel.getLevel() - 1);
            synchronizedPost(new Runnable() {
                @Override
                public void run() {
                    settingsOpen = true;
                    detectionLevelWrapper.setVisibility(View.VISIBLE);
                }
            });

            showOverlayMessage(R.string.adjustDetectionLevel, R.dimen.overlay_message_small);
            showOverlayButton(R.string.close, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideOverlay();
                }
            });
        }
    }

    @Override
    protected void hideDetectionLevelSeekBar() {
        // Resets the flag as well as the view, so the settings button opens the slider again on
        // its next tap.
        settingsOpen = false;
        detectionLevelWrapper.setVisibility(View.GONE);
    }

    private void initDetectionLevelSeekBar() {
        detectionLevelSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private boolean moveSeekbar = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for both user drags and setProgress calls; progress 0 becomes detection
                // level 1.
                analyzer.setDetectionLevel(progress + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                moveSeekbar = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                moveSeekbar = false;
            }
        });
    }

    /**
     * Keeps locked and the loading view's visibility in step: true shows the view and sets the
     * flag, false hides it and clears the flag.
     */
    private void setLoading(boolean loading) {
        if( loading ) {
            locked = true;
            loadingView.setVisibility(View.VISIBLE);
        } else {
            locked = false;
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The waiting screen is removed from the drawer layout 4000 ms after onStart, whatever
        // else is happening then.
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
                drawerLayout.removeView(findViewById(R.id.waitingscreen));
            }
        }, 4000);
    }

    public void scrollTop() {
        // Posted to the scroll view so the scroll is applied in the view's message queue after
        // work already pending there.
        notesScrollViewLayout.post(new Runnable() {
            @Override
            public void run() {
                notesScrollViewLayout.setScrollY(0);
            }
        });
    }

    public int getScrollY() {
        return notesScrollViewLayout.getScrollY();
    }

    /**
     * Same queued pattern as scrollTop, for an arbitrary pixel offset.
     */
    public void scrollY(final int scrollY) {
        notesScrollViewLayout.post(new Runnable() {
            @Override
            public void run() {
                notesScrollViewLayout.setScrollY(scrollY);
            }
        });
    }

    private void activatePlayButton() {
        // Play and pause share one spot on screen; these two helpers keep exactly one of them
        // visible.
        button_pause.setVisibility(View.GONE);
        button_play.setVisibility(View.VISIBLE);
    }

    private void activatePauseButton() {
        button_play.setVisibility(View.GONE);
        button_pause.setVisibility(View.VISIBLE);
    }

    // ============================   MEDIA PLAYER ============================ //
    private void initMediaPlayer() {
        // Does nothing when the recorder has no file; otherwise the old player is released before
        // a new one is created from the WAV path.
        if( recorder.fileExists() ) {
            if( mediaPlayer != null ) mediaPlayer.release();
            mediaPlayer = MediaPlayer.create(this, Uri.parse(recorder.getWAVFilename()));
            // MediaPlayer.create returns null when the file cannot be opened, so the screen falls
            // back to NO_RECORD instead of keeping a dead player.
            if( mediaPlayer == null ) {
                setState( State.NO_RECORD );
                return;
            }
            if( notesView == null ) {
                setState( State.NO_RECORD );
                return;
            }
            notesView.setSongDuration((mediaPlayer.getDuration() / 1000.0f)); // msec to sec
            notesView.reset();
            notesView.postInvalidate();

            setState( State.RECORD_AVAILABLE );

            // At the end of playback the player, seekbar and notes view are rewound to 0 and the
            // state returns to RECORD_AVAILABLE.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    if( seekbar == null ) {
                        seekbar = findViewById(R.id.seekBar);
                        Logger.d("DEBUG", "initMediaPlayer: No seekbar exists!");
                    }
                    if(seekbar != null) {
                        Logger.d("DEBUG", "initMediaPlayer: Still no seekbar exists!");
                        setState( State.RECORD_AVAILABLE );
                        seekbar.setProgress(0);
                        player.seekTo(0);
                        setNotesViewSongTime(0);
                    }
                }
            });

            // Duration is in milliseconds and becomes the seekbar maximum, so seekbar progress is
            // also in milliseconds; a 12000 ms file gives progress 0 to 12000.
            mDuration = mediaPlayer.getDuration();

            // SET SEEKBAR
            seekbar = findViewById(R.id.seekBar);
            if (seekbar != null) {
                seekbar.setMax((int) mDuration);
                seekbar.setProgress(0);
                seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    private boolean moveSeekbar = false;

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags move the notes view; setProgress calls from UpdateSongTime
                        // arrive with moveSeekbar false and are ignored here.
                        if (moveSeekbar) setNotesViewSongTime(progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        moveSeekbar = true;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The player is seeked once, on release, instead of on every progress
                        // change during the drag.
                        mediaPlayer.seekTo(seekBar.getProgress());
                        moveSeekbar = false;
                    }
                });
            }
        }
    }

    // =========================   BUTTONS & ACTIONS  ========================== //

    private void enableButton(@IdRes int id) {
        // Enabled look: the enabledButton tint, full opacity and clickable.
        FloatingActionButton button = findViewById(id);
        button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.enabledButton)));
        button.setAlpha(1f);
        button.setClickable(true);
    }

    private void setButtonActivated(@IdRes int id) {
        // Same as enableButton but with the activeButton tint, marking the button that can stop
        // the current action.
        FloatingActionButton button = findViewById(id);
        button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.activeButton)));
        button.setAlpha(1f);
        button.setClickable(true);
    }

    private void disableButton(@IdRes int id) {
        // Disabled buttons are drawn at half opacity and stop taking clicks.
        FloatingActionButton button = findViewById(id);
        button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.disabledButton)));
        button.setAlpha(0.5f);
        button.setClickable(false);
    }

    /**
     * Maps the current state to each button's look; setState calls it, so most callers do not need
     * to.
     */
    private void refreshButtonState() {
        switch(state) {
            case RECORDING:
                // The record button stays clickable while recording so that a second tap can stop
                // the recording early.
                setButtonActivated(R.id.button_record);
                disableButton(R.id.button_play);
                disableButton(R.id.button_analyze);
                disableButton(R.id.button_zoom);
                disableButton(R.id.button_pause);
                activatePlayButton();
                break;
            case ANALYZING:
                // Only analyze stays clickable, so tapping it again reaches initOrStopAnalyze and
                // stops the running analysis.
                setButtonActivated(R.id.button_analyze);
                disableButton(R.id.button_play);
                disableButton(R.id.button_record);
                disableButton(R.id.button_zoom);
                disableButton(R.id.button_pause);
                activatePlayButton();
                break;
            case DISABLED:
                activatePlayButton();
                disableButton(R.id.button_analyze);
                disableButton(R.id.button_play);
                disableButton(R.id.button_record);
                disableButton(R.id.button_zoom);
                disableButton(R.id.button_pause);
                break;
            case NO_RECORD:
                enableButton(R.id.button_record);
                disableButton(R.id.button_play);
                disableButton(R.id.button_analyze);
                disableButton(R.id.button_zoom);
                disableButton(R.id.button_pause);
                break;
            case RECORD_AVAILABLE:
                enableButton(R.id.button_record);
                enableButton(R.id.button_play);
                enableButton(R.id.button_analyze);
                enableButton(R.id.button_zoom);
                disableButton(R.id.button_pause);
                activatePlayButton();
                break;
            case PLAYING:
                // While playing, everything except pause is locked, and pause takes the play
                // button's spot.
                disableButton(R.id.button_record);
                disableButton(R.id.button_play);
                disableButton(R.id.button_analyze);
                disableButton(R.id.button_zoom);
                enableButton(R.id.button_pause);
                activatePauseButton();
                break;
            case PAUSED:
                enableButton(R.id.button_record);
                enableButton(R.id.button_play);
                enableButton(R.id.button_analyze);
                enableButton(R.id.button_zoom);
                disableButton(R.id.button_pause);
                activatePlayButton();
                break;
            default:
                enableButton(R.id.button_record);
                disableButton(R.id.button_play);
                disableButton(R.id.button_analyze);
                disableButton(R.id.button_zoom);
                disableButton(R.id.button_pause);
                activatePlayButton();
        }
    }

    @Override
    protected void loadOverlay() {
        showOverlayMessage(R.string.purchase_save, R.dimen.overlay_message_small);
        showOverlayButton(R.string.close, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                howToOpen = false;
                hideOverlay();
            }
        });
    }

    private void loadFile(String fileName) {
        // Order matters: the WAV and its stored analysis are loaded before the player is built and
        // before the audio data is handed to the analyzer for initOrStopAnalyze.
        removeGuide();
        recorder.loadWAVFile(fileName);
        analyzer.loadAnalysis(fileName);
        initMediaPlayer();
        setState(State.RECORD_AVAILABLE);
        analyzer.setAudioData(recorder.getAudioData());
        initOrStopAnalyze() ;
    }

    private void removeFile(String fileName) {
        // Each stored entry is parsed as a Save; the matching entry has its .json and .wav files
        // deleted from the files directory, and entries that fail to parse are logged and skipped.
        ObjectMapper objectMapper = new ObjectMapper();
        Set<String> saves = readSaves();
        String current = null;
        for( String json : saves ) {
            try {
                Save save = objectMapper.readValue(json, Save.class);
                if (save.getFileName().equals(fileName)) {
                    // DELETE JSON
                    File fileJSON = new File(getFilesDir() + File.separator + fileName + ".json");
                    if( fileJSON.exists() ) fileJSON.delete();

                    // DELETE WAV
                    File fileWAV = new File(getFilesDir() + File.separator + fileName + ".wav");
                    if( fileWAV.exists() ) fileWAV.delete();
                    current = json;
                    break;
                }
            } catch (IOException e) {
                Logger.e(LOG_TAG, e.getMessage(), e);
            }
            if( json.equals(fileName) ) {
                break;
            }
        }
        if( current != null ) {
            // Removed after the loop because removing from a set while iterating it with for-each
            // throws ConcurrentModificationException.
            saves.remove(current);
        }
        // The set is written back whether or not any entry matched.
        save(saves);
    }

    /**
     * Acts as a toggle: an open overlay template is closed, otherwise the save form opens, but
     * only when a recording exists.
     */
    private void saveFile() {
        hideOverlay();
        if (overlayTemplateVisible()) {
            closeOverlayTemplate();
        } else {
            if (recorder.fileExists()) {
                closeOverlayTemplate();
                openOverlayTemplate(R.layout.save_overlay);

                Button prompt = findViewById(R.id.save_files);
                prompt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String saveName = ((EditText) findViewById(R.id.saveName)).getText().toString();
                        // An empty name does nothing and leaves the form open.
                        if (saveName.length() > 0 ) {
                            Set<String> saves = readSaves();
                            Logger.d("JSONS", saves.toString());
                            // The file name is save_ followed by the current Unix time in seconds,
                            // so names differ only at one-second granularity.
                            String fileWav = "save_" + Long.valueOf(System.currentTimeMillis() / 1000).toString();
                            // The WAV and the analysis are written under the same base name, which
                            // removeFile later uses to find both files.
                            recorder.saveWAVFile(fileWav);
                            analyzer.saveAnalysis(fileWav);
                            Save save = new Save();
                            save.setName(saveName);
                            save.setFileName(fileWav);

                            ObjectMapper mapper = new ObjectMapper();
                            try {
                                //  WRITE OBJECT AS STRING INTO LIST AND STORE LIST IN PREFERENCES
                                saves.add(mapper.writeValueAsString(save));
                                save(saves);
                            } catch (JsonProcessingException e) {
                                Logger.e(LOG_TAG, e.getMessage(), e);
                            }
                            closeOverlayTemplate();
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads the stored set, adds one JSON string and writes the whole set back through save(Set).
     */
    public void save( String value ) {
        Set<String> list = prefs.getStringSet("saves", new HashSet<>());
        list.add(value);
        save(list);
    }

    public void save( Set<String> list ) {
        // The key is removed and committed before the new set is put and committed; commit writes
        // synchronously on the calling thread.
        editor.remove("saves"); editor.commit();
        editor.putStringSet("saves", list); editor.commit();
    }

    public Set<String> readSaves() {
        // Returns an empty set when nothing has been saved yet.
        return prefs.getStringSet("saves", new HashSet<>());
    }

    private boolean isDetectionOverlayVisible() {
        // True only while the detection-level slider is showing, which the save button uses to let
        // its overlay replace that one.
        return detectionLevelWrapper.getVisibility() == View.VISIBLE;
    }

    public void seekTo( float seconds ) {
        // Ignored without a player or in any state other than RECORD_AVAILABLE, PAUSED or PLAYING.
        if( mediaPlayer == null || (state != State.RECORD_AVAILABLE && state != State.PAUSED && state != State.PLAYING) ) return;
        // Seconds become milliseconds; a target at or past the end is rejected, e.g. 12.5 s on a
        // 12000 ms file gives 12500, which is not less than 12000.
        if( seconds * 1000 >= mediaPlayer.getDuration() ) return;
        Logger.d("DEBUG", "Seek to: " + seconds);
        notesView.postInvalidate();
        mediaPlayer.seekTo( (int) ( seconds * 1000 ));
        // The seekbar takes the player's reported position after the seek, not the requested one.
        seekbar.setProgress( mediaPlayer.getCurrentPosition() );
    }

    private void initButtons() {
        button_play = findViewById(R.id.button_play);
        button_pause = findViewById(R.id.button_pause);
        button_zoom = findViewById(R.id.button_zoom);
        button_analyze = findViewById(R.id.button_analyze);
        button_record = findViewById(R.id.button_record);
        saveButton = findViewById(R.id.saveButton);
        settingsButton = findViewById(R.id.settingsButton);
        TextView button_zoom_text = findViewById(R.id.button_zoom_text);

        // Gives the buttons the look for the initial DISABLED state before any listener is
        // attached.
        refreshButtonState();

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the slider only when nothing else is on screen; when the slider is the
                // open overlay, a second tap hides it.
                if( !settingsOpen && !isOverlayVisible() ) {
                    showDetectionLevelSeekBar();
                } else if( settingsOpen ) {
                    hideOverlay();
                }
            }
        });

        howToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle for the how-to text; the flag is cleared both by the close button and by
                // a second tap.
                if( !howToOpen && !isOverlayVisible() ) {
                    howToOpen = true;
                    showOverlayMessage(R.string.how_to, R.dimen.overlay_message_small, true);
                    showOverlayButton(R.string.close, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            howToOpen = false;
                            hideOverlay();
                        }
                    });
                } else if( howToOpen ) {
                    howToOpen = false;
                    hideOverlay();
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            private boolean isActive = false;
            @Override
            public void onClick(View v) {

                // Opens the purchase message when no overlay is up or when the detection slider is
                // the one showing; when this button opened it, the next tap closes it. isActive
                // belongs to this listener alone.
                if( !isOverlayVisible() || (isOverlayVisible() && isDetectionOverlayVisible()) || isActive ) {
                    if( !isActive ) {
                        isActive = true;
                        showOverlayMessage(R.string.purchase_save, R.dimen.overlay_message_small);
                        showOverlayButton(R.string.close, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                isActive = false;
                                hideOverlay();
                            }
                        });
                    } else {
                        isActive = false;
                        hideOverlay();
                    }
                }
            }
        });

        button_play.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    // PLAYING must be set before UpdateSongTime is posted, or its first run
                    // returns without rescheduling itself.
                    setState( State.PLAYING );
                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(mSpeed));
                    mCurrentPosition = mediaPlayer.getCurrentPosition();
                    mediaPlayer.start();
                    seekbar.setProgress((int) mCurrentPosition);
                    // Starts the 10 ms position polling loop that UpdateSongTime keeps alive while
                    // playing.
                    myHandler.postDelayed(UpdateSongTime, 10);
                    refreshButtonState();
                }
            }
        });

        button_pause.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    // Switching to PAUSED makes the pending UpdateSongTime run return without
                    // posting again, ending the poll loop.
                    setState( State.PAUSED );
                    refreshButtonState();
                    mediaPlayer.pause();
                }
            }
        });

        final Activity activity = this;
        button_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three paths: no permission asks for it again; not recording, or a finished
                // conversion, starts a new recording; an active recording is stopped early.
                if( !hasPermissions(activity) ) {
                    Toast.makeText(getApplicationContext(), R.string.no_permissions, Toast.LENGTH_SHORT).show();
                    verifyPermissions(activity);
                }  else if (!recorder.isRecording() || (recorder.hasRecorded() && recorder.conversionFinished())) {
                    // The notes view, its duration and the seekbar are cleared first so results
                    // from the previous recording do not stay on screen.
                    notesView.reset();
                    notesView.setSongDuration(0);
                    notesView.postInvalidate();
                    removeGuide();
                    if (seekbar != null) seekbar.setProgress(0);
                    setState( State.RECORDING );
                    recorder.startRecording(getApplicationContext());
                    increaseTotalCount();
                    hideOverlay();
                    closeOverlayTemplateSynchronized();
                    showOverlayMessage(R.string.recording);
                    // The overlay shows 15 at once; each run of initRecordCountdown shows the
                    // counter, decrements it and reposts after a second, and the run that finds 0
                    // stops recording.
                    recordCounter = 15;
                    showOverlayMessage2("" + recordCounter);
                    synchronizedPost(initRecordCountdown);
                } else if (recorder.isRecording()) {
                    // Cancelling the countdown first keeps it from calling stopRecording a second
                    // time.
                    myHandler.removeCallbacks(initRecordCountdown);
                    stopRecording();
                } else {
                    Toast.makeText(getApplicationContext(), "Something strange.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        button_zoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newZoomFactor;
                // Each tap moves to the next step: speed 1.0 with zoom 1, 0.5 with zoom 2, 0.25
                // with zoom 4, then back to the start.
                if( mSpeed == 1.0f ) {
                    mSpeed = 0.5f;
                    newZoomFactor = 2;
                    notesView.setZoom( newZoomFactor );
                    button_zoom_text.setText("Speed\n50%");
                } else if( mSpeed == 0.5f ) {
                    mSpeed = 0.25f;
                    newZoomFactor = 4;
                    notesView.setZoom( newZoomFactor );
                    button_zoom_text.setText("Speed\n25%");
                } else {
                    newZoomFactor = 1;
                    button_zoom_text.setText("Speed\n100%");
                    mSpeed = 1.0f;
                    notesView.setZoom(newZoomFactor);
                }
                // The percentage is 1/zoom*100 cut to an int, e.g. zoom 4 gives 25 and zoom 2
                // gives 50.
                Toast toast = Toast.makeText(getApplicationContext(), "New zoom factor: " + newZoomFactor + "x.\nChanged audio speed to " + ((int) (1/(float)newZoomFactor*100)) + "%.", Toast.LENGTH_SHORT);
                TextView v2 = toast.getView().findViewById( android.R.id.message );
                if( v2 != null ) v2.setGravity( Gravity.CENTER ) ;
                toast.show();

                // The new speed is applied, and the player is started and paused right away, so a
                // tap leaves playback paused.
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(mSpeed));
                mediaPlayer.start();
                mediaPlayer.pause();
            }
        });

        MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                resetMediaProgress();
            }
        };
        button_analyze.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears overlays before toggling analysis so the analyzing message is the only
                // one shown.
                hideOverlay();
                closeOverlayTemplateSynchronized();
                initOrStopAnalyze();
            }
        } );
    }

    private void initOrStopAnalyze() {
        // A running analysis is stopped; the worker thread then sees isAnalyzing false and
        // finishes through analyzeLoop's else branch.
        if( analyzer.isAnalyzing() ) {
            hideOverlay();
            setState(State.RECORD_AVAILABLE);
            analyzer.stop();
        } else {
            // When restart() reports true, the analyzer and the notes view are reset before the
            // new pass, so old detections are not drawn twice.
            if( analyzer.restart() ) {
                analyzer.resetAnalyzer();
                notesView.reset();
            }
            analyze();
        }
    }

    private void removeGuide() {
        // Guarded by removedGuide so the guide views are removed from their parents only once.
        if( !removedGuide ) {
            RelativeLayout guideLayout = findViewById(R.id.guideWrapper);
            RelativeLayout guideLayout2 = findViewById(R.id.guideWrapper2);
            ImageView image = findViewById(R.id.guide);
            guideLayout2.removeView(image);
            guideLayout.removeView(guideLayout);
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            drawerLayout.removeView(guideLayout);
            removedGuide = true;
        }
    }

    private void stopRecording() {
        // The record button is disabled during conversion so further taps cannot start or stop
        // anything.
        disableButton(R.id.button_record) ;
        hideOverlayMessage2();
        showOverlayMessage(R.string.converting_record);
        hideOverlayButton();
        hideOverlayButton2();
        // The callback waits two seconds before hiding the overlay; only on success is the file
        // loaded and analysed.
        recorder.stopRecording( success -> myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideOverlay();
                if( success ) {
                    copyFromRecorderToAnalyzer();
                    analyze();
                }
            }
        }, DateUtils.SECOND_IN_MILLIS * 2));
    }

    private void copyFromRecorderToAnalyzer() {
        // RECORD_AVAILABLE is set before initMediaPlayer, which can still move the state back to
        // NO_RECORD if the player cannot be created.
        if(recorder.fileExists()) {
            setState( State.RECORD_AVAILABLE );
            analyzer.setAudioData(recorder.getAudioData());
            initMediaPlayer();
        } else {
            setState( State.NO_RECORD );
            Logger.d("DEBUG", "copyFromRecorderToAnalyzer: No file exists!");
        }
    }

    // =============================    RUNNABLE     =========================== //

    private Runnable initRecordCountdown = new Runnable() {
        @Override
        public void run() {
            // Ends the countdown when recording was stopped some other way, such as a second tap.
            if (state != State.RECORDING) return;
            TextView overlayMessageView = findViewById(R.id.overlayMessage2);
            // When the recorder stops by itself, the overlay is hidden and the screen goes back to
            // NO_RECORD.
            if( recorder.isRecording() ) {
                if (recordCounter > 0) {
                    overlayMessageView.setText(Integer.toString(recordCounter--));
                    myHandler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                } else {
                    Logger.d("DEBUG","Record successfull!");
                    stopRecording();
                }
            } else {
                hideOverlay();
                setState( State.NO_RECORD );
            }
        }
    };

    /**
     * Every 10 ms while PLAYING, copies the player position in ms to the seekbar and to the notes
     * view, which gets seconds: 2500 ms becomes 2.5.
     */
    private Runnable UpdateSongTime = new Runnable() {
        public void run() {
            if (state != State.PLAYING) return;
            mCurrentPosition = mediaPlayer.getCurrentPosition();
            seekbar.setProgress((int) mCurrentPosition);
            setNotesViewSongTime((float) mCurrentPosition);
            myHandler.postDelayed(this, 10);
        }
    };

    private void resetMediaProgress() {
        // Rewinds and pauses only when not already in RECORD_AVAILABLE, then marks the state
        // PAUSED.
        if( state != State.RECORD_AVAILABLE ) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
            notesView.updateSongTime(0);
            notesView.postInvalidate();
            setState(State.PAUSED);
        }
    }

    private void setState( State state ) {
        this.state = state;
        refreshButtonState();
    }

    private void setNotesViewSongTime(float millisecond) {
        // Converts milliseconds to seconds for the notes view, e.g. 1500 becomes 1.5, then
        // requests a redraw.
        notesView.updateSongTime((millisecond / 1000.0f));
        notesView.postInvalidate();
    }

    private void showReady() {
        // Shows the guide image and moves to NO_RECORD, which is the first state where the record
        // button is enabled.
        findViewById(R.id.guide).setVisibility(View.VISIBLE);
        hideOverlayButton();
        hideOverlay();
        setState(State.NO_RECORD);
    }

    // =================================   CORE    ============================ //

    protected void analyze() {
        // The state change is posted to the UI queue while the detection loop runs on a separate
        // new thread.
        notesView.post(new Runnable() {
            @Override
            public void run() {
                setState(State.ANALYZING);
                showOverlayMessage(R.string.analyzing);
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {

                while( analyzeLoop() ) ;
            }
        }).start();
    }

    /**
     * Each call takes one detection; true means draw it and continue. Progress is the detection's
     * attack over the audio data length, e.g. 22050 out of 88200 gives 0.25.
     */
    private boolean analyzeLoop() {
        try {
            Detection detection = analyzer.findNextDetection();
            if (detection != null && analyzer.isAnalyzing()) {
                notesView.addDetection(detection);
                notesView.postInvalidate();
                progressBarView.setPercentage(1.0f * (detection.getAttack()) / analyzer.getAudioData().getAudioData().length);
                progressBarView.postInvalidate();
                return true;
            } else {
                progressBarView.setFinished();
                progressBarView.postInvalidate();
                // This code runs on the worker thread, so state and overlay changes are posted to
                // myHandler.
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideOverlay();
                        if (recorder.fileExists()) {
                            setState(State.RECORD_AVAILABLE);
                        } else {
                            setState(State.NO_RECORD);
                        }
                        notesView.redraw();
                        notesView.postInvalidate();
                        hideDetectionLevelSeekBar();
                        synchronizedPost(new Runnable() {
                            @Override
                            public void run() {
                                analyzeCounter++;
                                // After the first counted recording the detection slider opens;
                                // after later ones the settings button blinks instead.
                                if (getTotalCount() == 1) {
                                    showDetectionLevelSeekBar();
                                } else {
                                    initBlinkingButton(settingsButton);
                                }
                                // Rating is suggested when the total is above 2 on a non-first
                                // launch, or above 5 in any case, unless already rated or
                                // suggested; a first launch with total 4 gives no prompt, 6 does.
                                if (((!firstLaunch && getTotalCount() > 2) || getTotalCount() > 5) && !ratingSuggested && !isRated()) {
                                    suggestRating();
                                }
                            }
                        });
                        tries++;
                    }
                });
            }
        } catch (Exception e) {
            // An exception ends the loop without the finish steps of the else branch, so state and
            // overlay are left as they were.
            System.out.println("Analyze Loop crashed");
            Log.v(LOG_TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Alternates the highlight filter every 500 ms; on the fifth run the counter reaches 5 and the
     * filter is cleared, so the blinking lasts about two seconds.
     */
    private void initBlinkingButton(final ImageButton button) {
        final Activity activity = this;
        Runnable runnable = new Runnable() {
            boolean highlight = false;
            int counter = 0;
            @Override
            public void run() {
                if( !highlight ) {
                    button.setColorFilter(ContextCompat.getColor(activity, R.color.highlightButtonColor));
                } else {
                    button.setColorFilter(null);
                }
                highlight = !highlight;
                if( ++counter < 5 ) {
                    myHandler.postDelayed(this, DateUtils.SECOND_IN_MILLIS / 2);
                } else {
                    button.setColorFilter(null);
                }
            }
        };

        myHandler.post(runnable);
    }

    private void suggestRating() {
        hideOverlay();
        // Set before showing the prompt so the check in analyzeLoop never shows it twice in this
        // activity instance.
        ratingSuggested = true;
        showOverlayMessage(R.string.plz_rate, R.dimen.overlay_message_small);
        showOverlayButton(R.string.rate_us, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateUs();
                hideOverlay();
                hideOverlayButton();
                hideOverlayButton2();
            }
        });
        showOverlayButton2(R.string.dont_rate, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideOverlay();
                hideOverlayButton();
                hideOverlayButton2();
            }
        });
    }

    // ============================    PURCHASES    =========================== //

    @Override
    protected void refreshBillings() {
        RelativeLayout layout = findViewById(R.id.progressBarViewLayout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();

        boolean adFreePriced = false;

        MenuItem adFree = navigationView.getMenu().findItem(R.id.nav_purchase_ad_free);
        MenuItem longRecords = navigationView.getMenu().findItem(R.id.nav_purchase_long_records);
        MenuItem save = navigationView.getMenu().findItem(R.id.nav_purchase_save);
        MenuItem premium = navigationView.getMenu().findItem(R.id.nav_purchase_premium);

        // Each purchase menu item is visible only when a price is known and the item is not owned
        // yet; ad-free is settled below.
        if( !Billings.hasPrice(Billings.Sku.adFree) ) adFree.setVisible(false);
        else adFreePriced = true;

        if( !Billings.hasPrice(Billings.Sku.longRecords) || Billings.hasSku(Billings.Sku.longRecords) ) longRecords.setVisible(false);
        else if( Billings.hasPrice(Billings.Sku.longRecords) ) longRecords.setVisible(true);

        if( !Billings.hasPrice(Billings.Sku.save ) || Billings.hasSku(Billings.Sku.save) ) save.setVisible(false);
        else if( Billings.hasPrice(Billings.Sku.save) ) save.setVisible(true);

        if( !Billings.hasPrice(Billings.Sku.premium) || Billings.hasSku(Billings.Sku.premium) ) premium.setVisible(false);
        else if( Billings.hasPrice(Billings.Sku.premium) ) premium.setVisible(true);


        // Without the ad-free purchase the progress bar gets a bottom margin of
        // progressBarMarginBottom; with it the margin is 0 and the bar is pinned to the parent's
        // bottom.
        if( !Billings.hasSku(Billings.Sku.adFree) ) {
            params.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.progressBarMarginBottom));
            if( adFreePriced ) adFree.setVisible(true);

        } else {
            params.setMargins(0, 0, 0, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            adFree.setVisible(false);
        }
        layout.setLayoutParams(params);
    }

    public State getState() {
        return state;
    }

    /**
     * Needs a non-null player; pages are the song length over SECONDS_PER_CONTAINER over
     * CONTAINER_PER_PAGE, cut to an int, plus one, so an exact multiple gets an extra page.
     */
    public void createPageButtons() {
        clearPageButtons();

        float songDuration = mediaPlayer.getDuration() / 1000.0f;
        float pagesNoDecimal = songDuration / NotesView.SECONDS_PER_CONTAINER;
        int pages = (int) (pagesNoDecimal * 1.0 / NotesView.CONTAINER_PER_PAGE) + 1;
        // A single page gets no buttons, which leaves the row cleared above empty.
        if( pages == 1 ) return;

        for( int i = 0; i < pages; i++ ) {
            final int page = i+1;
            Button button = new Button(this);
            button.setText(Integer.toString(page));
            LinearLayout.LayoutParams params  = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.pageButtonWidth),
                    getResources().getDimensionPixelSize(R.dimen.pageButtonHeight)
            );
            params.setMargins(10, 10, 10, 10);

            // The button for the notes view's current page uses the active colours; the others use
            // the inactive ones.
            if( page == notesView.getPage() ) {
                button.setBackgroundColor(ContextCompat.getColor(this, R.color.activePageButtonBG));
                button.setTextColor(ContextCompat.getColor(this, R.color.activePageButtonFontColor));
            } else {
                button.setBackgroundColor(ContextCompat.getColor(this, R.color.inactivePageButtonBG));
                button.setTextColor(ContextCompat.getColor(this, R.color.inactivePageButtonFontColor));
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notesView.setPage(page);
                }
            });
            button.setLayoutParams(params);
            pagesLayout.addView(button);
        }
    }

    public void clearPageButtons() {
        pagesLayout.removeAllViews();
    }

// ============================     MISC     ============================ //

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending position update before the player it reads is released and set to
        // null.
        myHandler.removeCallbacks(UpdateSongTime);
        if( mediaPlayer != null ) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
