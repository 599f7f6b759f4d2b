/*
 * Gives each subclass screen a drawer toggle tied to the action bar's home button. setupDrawer
 * builds the toggle. The lifecycle overrides then keep its indicator state, configuration and home
 * presses in step with the drawer. Each override checks for a null toggle, so a screen that never
 * calls setupDrawer still runs.
 */
package raj.teledir;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

/**
 * Keeps the navigation drawer of every screen. A screen sets drawer and activityTitle, then calls
 * setupDrawer(), which joins the drawer to the action bar's home button.
 */
public class BaseActivity extends AppCompatActivity {
    protected DrawerLayout drawer;
    protected String activityTitle;
    private ActionBarDrawerToggle drawerToggle;

    protected void setupDrawer() {
        drawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Puts the screen's own title back when the drawer closes, so activityTitle must
                // be set before the drawer is first closed.
                getSupportActionBar().setTitle(activityTitle);
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        // Registering the toggle as a listener is what makes the indicator follow the drawer and
        // lets onDrawerClosed run at all.
        drawer.addDrawerListener(drawerToggle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate, so a screen that calls setupDrawer during onCreate has
        // its indicator synced to the drawer's restored open or closed state here.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A home press that the toggle consumes opens or closes the drawer and stops here. Any
        // other item, or any item when no toggle exists, falls through to the superclass.
        return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }
}
