/*
 * Supplies the shared base for the app's screens: it sets up the toolbar and navigation drawer,
 * keeps a launch counter and a rated flag in preferences private to the activity, and handles the
 * drawer's share, web page, rate, about, load and buy items. It also runs an overlay made of two
 * messages, three buttons and an inflatable template. Overlay changes go through synchronizedPost,
 * which runs them one at a time on the handler, in the order they were posted. Subclasses supply
 * loadOverlay, hideDetectionLevelSeekBar and refreshBillings.
 */
package fm.mystage.note_recognition_trial;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * onCreate must run before any overlay method is called, because every overlay view is looked up
 * there.
 */
public abstract class BaseActivity extends BillingActivity implements NavigationView.OnNavigationItemSelectedListener {

    private final static String LOG_TAG = "BaseActivity";

    protected SharedPreferences prefs;
    protected SharedPreferences.Editor editor;

    protected boolean calibrated = false;

    /**
     * Created while the activity is being constructed, so it is bound to that thread's looper,
     * normally the main thread; all queued overlay updates run on it.
     */
    protected Handler myHandler = new Handler();

    protected NavigationView navigationView;

    ActionBarDrawerToggle toggle;

    private TextView overlayMessage;
    private TextView overlayMessage2;
    private RelativeLayout overlayTemplate;
    private RelativeLayout overlayTemplateTarget;
    private View dynamicOverlayView;
    private RelativeLayout overlayMessageWrapper;
    private Button overlayButton;
    private Button overlayButton2;
    private Button overlayButton3;

    /**
     * Mirrors the "recordCounter" preference; onCreate loads it and increaseTotalCount raises it.
     */
    private int totalCount;
    /**
     * True from the moment one queued runnable is posted until it finishes; it stops
     * executeScheduledPosts from posting a second runnable at the same time.
     */
    private boolean executingPosts = false;

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * 0 means not rated and any positive value means rated; it mirrors the "rated" preference.
     */
    private int rated = 0;

    private static final int REQUEST = 1;

    /**
     * The whole array is requested whenever RECORD_AUDIO is missing, even though RECORD_AUDIO is
     * the only one checked.
     */
    private static String[] PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.RECORD_AUDIO,
    };

    /**
     * Pending overlay updates in posting order; the head stays in the list while it runs and is
     * removed only afterwards.
     */
    List<Runnable> scheduledPosts = new ArrayList<>();

    /**
     * onCreate clears this when the stored counter is above zero, so it stays true only until
     * increaseTotalCount has saved at least one count.
     */
    protected boolean firstLaunch = true;

    private ShareActionProvider mShareActionProvider;

    private void setShareIntent(Intent shareIntent) {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }
    protected Handler getHandler() {
        return myHandler;
    }

    protected void toast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    protected boolean isRated() {
        return rated > 0;
    }
    /**
     * Uses the editor created in onCreate; commit writes to storage synchronously.
     */
    protected void setRated() {
        rated = 1;
        editor.putInt("rated", 1);
        editor.commit();
    }
    protected void increaseTotalCount() {
        // Fetches prefs and editor again before writing. The count is raised in memory first, e.g.
        // from 3 to 4, and then 4 is committed.
        prefs = getPreferences(Context.MODE_PRIVATE);
        editor = prefs.edit();
        totalCount++;
        editor.putInt("recordCounter", totalCount);
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every findViewById below, because all these views come from
        // activity_main.
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar's home icon; syncState then draws the icon for the
        // drawer's current open or closed state.
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // getPreferences uses the activity's class name as the file name, so each subclass keeps
        // its own counter and rated flag.
        prefs = getPreferences(Context.MODE_PRIVATE);
        editor = prefs.edit();

        totalCount = prefs.getInt("recordCounter", 0);

        rated = prefs.getInt("rated", 0);

        if (totalCount > 0) {
            firstLaunch = false;
        }

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        overlayMessage = findViewById(R.id.overlayMessage);
        overlayTemplate = findViewById(R.id.overlayTemplate);
        overlayTemplateTarget = findViewById(R.id.overlayTemplateTarget);
        overlayMessage2 = findViewById(R.id.overlayMessage2);
        overlayMessageWrapper = findViewById(R.id.overlayLayoutWrapper);
        overlayButton = findViewById(R.id.overlayButton);
        overlayButton2 = findViewById(R.id.overlayButton2);
        overlayButton3 = findViewById(R.id.overlayButton3);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and goes to the default handling only when the drawer
        // is already closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Every branch falls through to closing the drawer and returning true, which marks the
        // item as handled.
        if (id == R.id.nav_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.share));
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
        } else if (id == R.id.nav_privacy) {
            String url = "https://maker.example/Apps/Note-and-Chord-Recognition";
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the opened page out of this task's back stack, and NEW_DOCUMENT
            // with MULTIPLE_TASK opens it as a separate task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                // Retries the same URL without the flags; if this attempt also fails, the
                // exception is not caught here.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        } else if (id == R.id.nav_rate) {
            rateUs();
        } else if (id == R.id.nav_about) {
            // The text, the link setup and the button are all queued, so Linkify runs only after
            // the queued setText has placed the about text.
            showOverlayMessage(R.string.about, R.dimen.overlay_message_small);
            overlayMessage.setMovementMethod(LinkMovementMethod.getInstance());
            synchronizedPost(new Runnable() {
                @Override
                public void run() {
                    Linkify.addLinks(overlayMessage, Linkify.ALL);
                }
            });
            // The close button hides itself and then the whole overlay, each as a separate queued
            // step.
            showOverlayButton(R.string.close, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideOverlayButton();
                    hideOverlay();
                }
            });
        } else if (id == R.id.nav_load) {
            loadOverlay();
        } else if (id == R.id.nav_buy) {
            buy();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    protected void buy() {
        // Tries the store app's market: scheme first and falls back to the Google Play web page
        // when no activity can handle it.
        String url = "market://details?id=fm.mystage.note_recognition";
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(intent);
        }
        catch (ActivityNotFoundException anfe) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=fm.mystage.note_recognition"));
            startActivity(intent);
        }
    }

    public void rateUs() {
        // Marks the app as rated before launching anything, so the flag is saved even if neither
        // the store nor the browser opens.
        setRated();
        String url = "market://details?id="+getPackageName();
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(intent);
        }
        catch (ActivityNotFoundException anfe) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+getPackageName()));
            startActivity(intent);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing again after state restore lets the icon match a drawer state restored from
        // savedInstanceState.
        toggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        toggle.onConfigurationChanged(newConfig);
    }

    /**
     * Prompts only when RECORD_AUDIO is missing. The result is delivered to the activity's
     * onRequestPermissionsResult with request code REQUEST.
     */
    public static void verifyPermissions(Activity activity) {
        // Check if we have record audio permission
        int permissionRecordAudio = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);

        if (permissionRecordAudio != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS,
                    REQUEST
            );
        }
    }

    protected static boolean hasPermissions(Activity activity) {
        int result = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        if (result == PackageManager.PERMISSION_GRANTED){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the wrapper's visibility at once, so updates still waiting in the queue are not
     * reflected yet.
     */
    protected boolean isOverlayVisible() {
        return overlayMessageWrapper.getVisibility() == View.VISIBLE;
    }

    protected void showOverlayMessage(final int s) {
        showOverlayMessage(s, R.dimen.overlay_message_default);
    }

    /**
     * size is a dimen resource ID. It is turned into pixels and applied in px units, so the value
     * is not scaled a second time.
     */
    protected void showOverlayMessage(final int s, final int size) {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayMessage.setText(s);
                overlayMessage.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                overlayMessage.setVisibility(View.VISIBLE);
                overlayMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(size));
                overlayMessageWrapper.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * TEXT_ALIGNMENT_INHERIT takes the parent's alignment instead of centring; here the text is
     * set last, after size and alignment.
     */
    protected void showOverlayMessage(final int s, final int size, final boolean align_left) {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayMessage.setVisibility(View.VISIBLE);
                overlayMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(size));
                if (align_left) {
                    overlayMessage.setTextAlignment(View.TEXT_ALIGNMENT_INHERIT);
                } else {
                    overlayMessage.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                }
                overlayMessage.setText(s);
                overlayMessageWrapper.setVisibility(View.VISIBLE);
            }
        });
    }

    protected void showOverlayMessage2(final int s) {
        showOverlayMessage2(s, R.dimen.overlay_message_default);
    }

    /**
     * Unlike showOverlayMessage, this leaves the wrapper's visibility and the text alignment
     * unchanged.
     */
    protected void showOverlayMessage2(final int s, final int size) {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayMessage2.setText(s);
                overlayMessage2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(size));
                overlayMessage2.setVisibility(View.VISIBLE);
            }
        });
    }

    protected void showOverlayMessage2(final String s) {
        showOverlayMessage2(s, R.dimen.overlay_message_default);
    }

    protected void showOverlayMessage2(final String s, final int size) {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayMessage2.setText(s);
                overlayMessage2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(size));
                overlayMessage2.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Each button show also makes the wrapper visible and replaces any earlier click listener on
     * that button.
     */
    protected void showOverlayButton2(final int s, final View.OnClickListener listener) {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton2.setText(s);
                overlayMessageWrapper.setVisibility(View.VISIBLE);
                overlayButton2.setVisibility(View.VISIBLE);
                overlayButton2.setOnClickListener(listener);
            }
        });
    }

    protected void showOverlayButton2(final String s, final View.OnClickListener listener) {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton2.setText(s);
                overlayMessageWrapper.setVisibility(View.VISIBLE);
                overlayButton2.setVisibility(View.VISIBLE);
                overlayButton2.setOnClickListener(listener);
            }
        });
    }

    protected void showOverlayButton3(final int s, final View.OnClickListener listener) {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton3.setText(s);
                overlayMessageWrapper.setVisibility(View.VISIBLE);
                overlayButton3.setVisibility(View.VISIBLE);
                overlayButton3.setOnClickListener(listener);
            }
        });
    }

    protected void showOverlayButton3(final String s, final View.OnClickListener listener) {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton3.setText(s);
                overlayMessageWrapper.setVisibility(View.VISIBLE);
                overlayButton3.setVisibility(View.VISIBLE);
                overlayButton3.setOnClickListener(listener);
            }
        });
    }

    /**
     * Hides only this button; the wrapper and the other overlay views keep their visibility.
     */
    protected void hideOverlayButton2() {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton2.setVisibility(View.GONE);
            }
        });
    }

    protected void hideOverlayButton3() {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton3.setVisibility(View.GONE);
            }
        });
    }

    protected void showOverlayButton(final int s, final View.OnClickListener listener) {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton.setText(s);
                overlayMessageWrapper.setVisibility(View.VISIBLE);
                overlayButton.setVisibility(View.VISIBLE);
                overlayButton.setOnClickListener(listener);
            }
        });
    }

    protected void showOverlayButton(final String s, final View.OnClickListener listener) {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton.setText(s);
                overlayMessageWrapper.setVisibility(View.VISIBLE);
                overlayButton.setVisibility(View.VISIBLE);
                overlayButton.setOnClickListener(listener);
            }
        });
    }

    protected void hideOverlayButton() {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton.setVisibility(View.GONE);
            }
        });
    }

    protected void hideOverlayMessage2() {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayMessage2.setVisibility(View.GONE);
            }
        });
    }

    protected void hideOverlayMessage() {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayMessage.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs at once rather than through the queue, so it must be called on the main thread. The
     * layout is inflated against the target without attaching it, so it takes its layout params
     * from the target, and then it is added. Each call adds another view, and dynamicOverlayView
     * keeps only the latest one.
     */
    protected void openOverlayTemplate(int layout) {
        overlayTemplate.setVisibility(View.VISIBLE);
        overlayTemplateTarget = findViewById(R.id.overlayTemplateTarget);
        LayoutInflater inflater = getLayoutInflater();

        dynamicOverlayView = inflater.inflate(layout, overlayTemplateTarget, false);
        overlayTemplateTarget.addView(dynamicOverlayView);
    }

    /**
     * Called from inside hideOverlay's queued runnable, so it runs on the handler's thread before
     * the overlay views are hidden.
     */
    protected abstract void hideDetectionLevelSeekBar();

    /**
     * Called when the load item is chosen in the drawer.
     */
    protected abstract void loadOverlay();

    protected abstract void refreshBillings();

    /**
     * Does nothing until a template has been opened; after that it hides the container and removes
     * the most recently inflated view.
     */
    protected void closeOverlayTemplate() {
        if (dynamicOverlayView != null) {
            overlayTemplate.setVisibility(View.GONE);
            overlayTemplateTarget.removeView(dynamicOverlayView);
        }
    }

    /**
     * Queued variant, so closing keeps its place in order with the other overlay updates.
     */
    protected void closeOverlayTemplateSynchronized() {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                closeOverlayTemplate();
            }
        });
    }

    protected boolean overlayTemplateVisible() {
        return overlayTemplate.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides both messages, all three buttons and the wrapper in one queued step, after the
     * subclass has hidden its seek bar; the template container is left as it is.
     */
    protected void hideOverlay() {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                hideDetectionLevelSeekBar();
                overlayMessage.setVisibility(View.GONE);
                overlayMessage2.setVisibility(View.GONE);
                overlayButton.setVisibility(View.GONE);
                overlayButton2.setVisibility(View.GONE);
                overlayButton3.setVisibility(View.GONE);
                overlayMessageWrapper.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The lock covers adding to the list and the check done by executeScheduledPosts when it is
     * called from here. For example, three calls in a row queue A, B and C; only A is posted, and
     * each finished runnable posts the next, so they run A, then B, then C.
     */
    protected synchronized void synchronizedPost(Runnable runnable) {
        scheduledPosts.add(runnable);
        executeScheduledPosts();
    }

    // Runs queued UI updates one at a time on the handler, in the order they were posted
    protected void executeScheduledPosts() {
        if (!executingPosts && scheduledPosts.size() > 0) {
            executingPosts = true;
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runnables queued while this one runs are added at the end of the list and
                    // wait, because executingPosts is still true.
                    Runnable next = scheduledPosts.get(0);
                    next.run();
                    // Removed only after it has run. The flag is cleared before the recursive call
                    // so that the next item can be posted.
                    scheduledPosts.remove(next);
                    executingPosts = false;
                    executeScheduledPosts();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
