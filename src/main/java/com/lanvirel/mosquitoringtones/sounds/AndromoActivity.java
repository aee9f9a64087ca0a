package com.lanvirel.mosquitoringtones.sounds;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the screens: the subclass supplies its layout through setContentView(), and the
 * layout's Toolbar becomes the action bar when isToolbarEnabled() says so.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
    }

    /**
     * The swatch is handed over once the subclass's onCreate has finished, so the views it colours
     * (stubs inflated there) exist. Both colours come from the toolbar's own theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            onToolbarSwatchReady(ThemeAttributes.getColor(toolbar.getContext(), R.attr.colorPrimary),
                    ThemeAttributes.getActiveColor(toolbar.getContext().getTheme()));
        }
    }

    protected void setToolbarTitle(int titleId) {
        // Activity.setTitle passes the title on to the support action bar.
        setTitle(titleId);
    }

    /**
     * The subclass has already filled the menu; true lets it show.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean result) {
        return true;
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int toolbarColor, int titleTextColor);

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();
}
