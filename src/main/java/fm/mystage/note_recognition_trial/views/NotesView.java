/*
 * Draws the note and chord names of each detection on the current page as text placed by time,
 * with lines between rows and a song-time marker. Time maps to position through pageSeconds, row
 * and x: a page starts at (page - 1) * 20 seconds, each row spans 2 / zoom seconds, and the offset
 * inside a row scales to the view width. updateSongTime and taps move the marker and turn pages
 * through the hosting MainActivity, which also scrolls the view and owns the page buttons.
 * Detections arrive from another thread into a copy-on-write list, so onDraw can iterate while
 * they are added.
 */
package fm.mystage.note_recognition_trial.views;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;

import fm.mystage.mytranscription.data.ChordDetection;
import fm.mystage.mytranscription.data.Detection;
import fm.mystage.mytranscription.data.NoteDetection;
import fm.mystage.note_recognition_trial.MainActivity;
import fm.mystage.note_recognition_trial.R;
import fm.mystage.note_recognition_trial.core.AudioRecorder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The detections of one page along a timeline of rows (containers). A page holds
 * CONTAINER_PER_PAGE * SECONDS_PER_CONTAINER seconds of the song; the zoom shortens the seconds
 * of a container, so a page gets more of them. A line marks the song time, and a tap seeks to
 * the time under it.
 */
public class NotesView extends View {

    /**
     * Row length at zoom 1; a page has CONTAINER_PER_PAGE * zoom rows, so it always covers 20
     * seconds.
     */
    public static final float SECONDS_PER_CONTAINER = 2f;
    public static final int CONTAINER_PER_PAGE = 10;

    private final MainActivity activity;
    /**
     * Copy-on-write so onDraw can iterate while the analysis thread appends; each add copies the
     * list.
     */
    private final List<Detection> detections = new CopyOnWriteArrayList<>();
    private final Paint linePaint = new Paint(), notePaint = new Paint(), chordPaint = new Paint(), timePaint = new Paint();
    /**
     * Row height of 64 dp in pixels, for example 128 px at density 2.
     */
    private final float containerHeight;

    /**
     * A songDuration of 0 means no song: redraw then clears the page buttons and every tap falls
     * outside the song.
     */
    private float songDuration = 0, songTime = 0, zoom = 1;
    private int page = 1;

    public NotesView(MainActivity activity) {
        super(activity);
        this.activity = activity;
        float density = getResources().getDisplayMetrics().density;
        containerHeight = 64 * density;
        linePaint.setColor(ContextCompat.getColor(activity, R.color.containerLine));
        notePaint.setColor(ContextCompat.getColor(activity, R.color.noteText));
        notePaint.setTextSize(16 * density);
        notePaint.setAntiAlias(true);
        chordPaint.setColor(ContextCompat.getColor(activity, R.color.chordText));
        chordPaint.setTextSize(14 * density);
        chordPaint.setAntiAlias(true);
        timePaint.setColor(ContextCompat.getColor(activity, R.color.songTimeLine));
        timePaint.setStrokeWidth(2 * density);
    }

    public void setSongDuration(float seconds) {
        songDuration = seconds;
    }

    /**
     * Clears the detections and returns to page 1 without a redraw; zoom and duration stay as they
     * are.
     */
    public void reset() {
        detections.clear();
        songTime = 0;
        page = 1;
    }

    /**
     * Zoom changes the row count and so the height, hence requestLayout before invalidate.
     */
    public void setZoom(float zoom) {
        this.zoom = zoom;
        requestLayout();
        invalidate();
    }

    /**
     * Moves the time line; turns to the page of the time and scrolls its row into view.
     */
    public void updateSongTime(float seconds) {
        songTime = seconds;
        // The page turns only when the time crosses a 20-second boundary; 25 s gives page 2.
        if (pageOf(seconds) != page) {
            setPage(pageOf(seconds));
        }
        // The view scrolls only when the marker's row is not fully inside the visible part of the
        // scroll layout, and scrollY then puts that row at the top.
        float y = row(seconds) * containerHeight;
        int visible = activity.findViewById(R.id.notesScrollViewLayout).getHeight();
        if (y < activity.getScrollY() || y + containerHeight > activity.getScrollY() + visible) {
            activity.scrollY((int) y);
        }
    }

    /**
     * Called from the analysis thread.
     */
    public void addDetection(Detection detection) {
        // No invalidate here; a new detection appears at the next draw.
        detections.add(detection);
    }

    /**
     * Lays out again, with page buttons when the song needs them.
     */
    public void redraw() {
        // Any positive duration creates page buttons; the activity decides how many.
        if (songDuration > 0) {
            activity.createPageButtons();
        } else {
            activity.clearPageButtons();
        }
        requestLayout();
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
        // Scrolls to the top before the new layout; updateSongTime scrolls again afterwards to the
        // marker's row.
        activity.scrollTop();
        redraw();
        invalidate();
    }

    /**
     * Seconds per row: zoom 2 gives 1 s and zoom 4 gives 0.5 s.
     */
    private float containerSeconds() {
        return SECONDS_PER_CONTAINER / zoom;
    }

    /**
     * Pages count from 1: 0 to 19.99 s is page 1, and 20 s starts page 2.
     */
    private int pageOf(float seconds) {
        return (int) (seconds / (SECONDS_PER_CONTAINER * CONTAINER_PER_PAGE)) + 1;
    }

    /**
     * Seconds since the start of the current page, not of the time's own page, so callers check
     * pageOf first.
     */
    private float pageSeconds(float seconds) {
        return seconds - (page - 1) * SECONDS_PER_CONTAINER * CONTAINER_PER_PAGE;
    }

    /**
     * Row index within the page: 25 s on page 2 at zoom 1 is 5 s in, which is row 2.
     */
    private int row(float seconds) {
        return (int) (pageSeconds(seconds) / containerSeconds());
    }

    /**
     * Share of the row already passed, times the width: 25 s at zoom 1 is 1 s into a 2 s row, so
     * half the width.
     */
    private float x(float seconds) {
        return (pageSeconds(seconds) % containerSeconds()) / containerSeconds() * getWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is ceil(10 * zoom) rows; zoom 4 gives 40 rows, 2560 px at 64 px each.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                (int) (Math.ceil(CONTAINER_PER_PAGE * zoom) * containerHeight));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Lines go only between rows, so none is drawn at the top edge.
        for (int i = 1; i < CONTAINER_PER_PAGE * zoom; i++) {
            canvas.drawLine(0, i * containerHeight, getWidth(), i * containerHeight, linePaint);
        }
        for (Detection detection : detections) {
            // Attack is a sample index; at 44100 Hz, 66150 is 1.5 s.
            float seconds = detection.getAttack() / (float) AudioRecorder.SAMPLE_RATE;
            if (pageOf(seconds) != page) {
                continue;
            }
            StringBuilder notes = new StringBuilder();
            for (NoteDetection note : detection.getNoteDetections()) {
                notes.append(note.getName()).append(' ');
            }
            StringBuilder chords = new StringBuilder();
            for (ChordDetection chord : detection.getChordDetections()) {
                chords.append(chord.getName()).append(' ');
            }
            float y = row(seconds) * containerHeight;
            // Notes sit on a first baseline and chords below it at twice that offset, both
            // measured from the note text size.
            canvas.drawText(notes.toString(), x(seconds), y + notePaint.getTextSize() * 1.5f, notePaint);
            canvas.drawText(chords.toString(), x(seconds), y + notePaint.getTextSize() * 3f, chordPaint);
        }
        // The marker is drawn only while the song time is on this page.
        if (pageOf(songTime) == page) {
            float y = row(songTime) * containerHeight;
            canvas.drawLine(x(songTime), y, x(songTime), y + containerHeight, timePaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taps are handled only once a recording exists; in other states the event is not
        // consumed.
        MainActivity.State state = activity.getState();
        if (state != MainActivity.State.RECORD_AVAILABLE && state != MainActivity.State.PAUSED
                && state != MainActivity.State.PLAYING) {
            return false;
        }
        // The seek happens on finger up; DOWN and MOVE are also consumed so that the UP arrives
        // here.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Page start plus whole rows plus the fraction of the width: on page 2 at zoom 1, a
            // tap at x 0 in row 1 gives 20 + (1 + 0) * 2 = 22 s.
            float seconds = (page - 1) * SECONDS_PER_CONTAINER * CONTAINER_PER_PAGE
                    + ((int) (event.getY() / containerHeight) + event.getX() / getWidth()) * containerSeconds();
            // Taps past the end of the song are ignored, which includes every tap while the
            // duration is 0.
            if (seconds < songDuration) {
                activity.seekTo(seconds);
                updateSongTime(seconds);
                invalidate();
            }
        }
        return true;
    }
}
