/*
 * Gives every screen the same setup. onCreate lays a detail style over the theme when
 * isDetailActivity() is true, calls the subclass's setContentView, and shows or hides the action
 * bar. onPostCreate then colors the status bar, hands the toolbar and text colors to
 * onToolbarSwatchReady, and posts onDelayedAdLoad. Up goes to the first listed parent class that
 * loads and is not this screen, and only when isParentReachable() allows it.
 */
package com.mivorio.dev628657.app617728;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets up the content view and the action bar, hands the toolbar
 * colors to the screen, and navigates Up to the parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Decides whether a screen offers Up: only a detail screen whose parent array names another
     * class that exists in the app.
     */
    public static class ParentResolver {

        /**
         * The style names the caller's navigation style; every style resolves alike.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            // Needs both a detail screen and a parent that loads, so a screen whose listed names
            // all fail to load gets false.
            return activity.isDetailActivity() && findParentClass(activity) != null;
        }
    }

    /**
     * The first class in the activity's parent array that exists and is not the activity's own
     * class, or null.
     */
    static Class<?> findParentClass(MivorioActivity activity) {
        // A null array yields null.
        String[] names = activity.getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    // Expects fully qualified names; a name that does not load is skipped.
                    Class<?> parentClass = Class.forName(name);
                    // Skips the screen's own class, so Up never reopens the same screen.
                    if (parentClass != activity.getClass()) {
                        return parentClass;
                    }
                } catch (ClassNotFoundException e) {
                    // Not part of this app: try the next name.
                }
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overrides must be in the theme before the content view is inflated.
        int overridesResId = getDetailOverridesResId();
        if (overridesResId != 0) {
            // force is true, so the style's values replace those already set in the theme.
            getTheme().applyStyle(overridesResId, true);
        }
        // Runs after the overrides and before setContentView, so the inflated views see the
        // changed theme.
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar() is null when the theme has no action bar and none has been set;
        // this block is then skipped.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                // The Up arrow appears only when the subclass reports the parent as reachable.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the swatch reaches views the subclass has inflated.
     * The toolbar color is the theme's colorPrimary; its text color contrasts with it.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        // Window.setStatusBarColor exists only from API 21 onward.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        onToolbarSwatchReady(toolbarColor, ThemeUtils.contrastColor(toolbarColor));
        // Posted to the main thread's queue, so onDelayedAdLoad runs only after the message now
        // being handled has finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * The style applied over the theme of a detail screen, 0 for other screens.
     */
    protected int getDetailOverridesResId() {
        // Protected and not final, so a subclass can return another style, or 0 to apply none.
        return isDetailActivity() ? R.style.DetailOverrides_UnpinnedNoImage : 0;
    }

    /**
     * Called once the toolbar color and the text color drawn on it are known.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /**
     * Called after the screen has been created, from a message posted at the end of creation.
     */
    public void onDelayedAdLoad() {
    }

    public void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Finishes the subclass's menu, which it has inflated with the inflater. A hidden menu is
     * not shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hidden) {
        // Returns false when hidden, which keeps the menu off the screen; otherwise
        // AppCompatActivity decides.
        return !hidden && super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items, and home on a screen without a reachable parent, fall through to the
        // default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Null when no listed class loads; the item then goes to the default handling too.
            Class<?> parentClass = findParentClass(this);
            if (parentClass != null) {
                Intent intent = new Intent(this, parentClass);
                // If the parent is already in the task, CLEAR_TOP closes the screens above it
                // instead of stacking a new copy on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Finishing removes this screen, so Back from the parent does not return to it.
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Read once in onCreate; false hides the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /**
     * When true, the status bar takes the toolbar color on API 21 and later.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Read both for the Up arrow in onCreate and when home is pressed.
     */
    protected abstract boolean isParentReachable();

    /**
     * Fully qualified class names, which findParentClass tries in order.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called from onCreate after the theme overrides and before the action bar is set up; it must
     * set the screen's layout.
     */
    protected abstract void setContentView();
}
