package com.ixdelin.laguddydoresfullalbum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the album screens. It sets the content view, keeps the window's action bar with
 * its Up arrow, hands the screen the toolbar colour once the screen has built its
 * views, and asks for the ad once after creation.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go Up to.
     */
    public static class ReachabilityChecker {

        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return findParentClass(activity) != null;
        }
    }

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected abstract void setContentView();

    /** toolbarColor -1 means no colour; textColor -1 means "take it from the toolbar theme". */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screens call findViewById right after super.onCreate, so the content is set here.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Not in onCreate: until the screen inflates its controls stub, R.id.music_controls is the
        // ViewStub, and the screens cast it to LinearLayout.
        onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
        getWindow().getDecorView().post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** The shared options-menu step; the app adds no shared entries, so the menu is shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return super.onCreateOptionsMenu(menu) || handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail screen only closes; other screens go back to their first loadable parent.
            Class<?> parent = isDetailActivity() ? null : findParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first of the screen's parent class names that loads, is an Activity and is not the
     * screen itself, or null. A leading "." stands for the app's package.
     */
    private static Class<?> findParentClass(AndromoActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            try {
                Class<?> c = Class.forName(name.startsWith(".") ? activity.getPackageName() + name : name);
                if (Activity.class.isAssignableFrom(c) && c != activity.getClass()) {
                    return c;
                }
            } catch (ClassNotFoundException e) {
                // not in this build: try the next name
            }
        }
        return null;
    }
}
