/*
 * Hosts the navigation drawer and the content area. onCreate passes the intent's "URL" extra to
 * initialize, which sets up preferences, builds the views, opens the database once, gives
 * DrawableCache the resources and schedules the EPG cleaner. setupViews chooses the first
 * fragment: a manual playlist for a non-empty URL, the playlist list when saved playlists exist,
 * otherwise the operation list. Each drawer selection goes through classForMenuItem, which either
 * returns a fragment class to show or handles the item itself and returns null. After each
 * activity result, the parental control icon is refreshed from ParentalControlManager.
 */
package com.lorrivel.iptv;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.lorrivel.iptv.database.DatabaseHelper;
import com.lorrivel.iptv.helper.DrawableCache;
import com.lorrivel.iptv.helper.EpgManager;
import com.lorrivel.iptv.helper.PlaylistRepository;
import com.lorrivel.iptv.helper.PrefsHelper;
import com.lorrivel.iptv.helper.Utility;
import com.lorrivel.iptv.parentalControl.ParentalControlManager;
import com.lorrivel.iptv.playlist.AppPurchaseFragment;
import com.lorrivel.iptv.playlist.EpgDownloadFragment;
import com.lorrivel.iptv.playlist.ManualPlaylistFragment;
import com.lorrivel.iptv.playlist.OperationListFragment;
import com.lorrivel.iptv.playlist.PlayListFragment;
import com.lorrivel.iptv.purchase.PurchaseManager;
import com.lorrivel.iptv.ui.dialog.CookieConsentDialog;
import com.norbsoft.typefacehelper.TypefaceHelper;

public class MainDrawer extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    NavigationView navigationView;
    /**
     * The off icon is shown when a PIN is set and the on icon when none is, both in setupViews and
     * in onActivityResult.
     */
    Drawable parentalOffIcon = null;
    Drawable parentalOnIcon = null;
    DrawerLayout drawerLayout = null;
    MenuItem parentalControlItem;
    /**
     * The fragment chosen in setupViews. It is committed only when the container is empty, so
     * after a restore it may not be the fragment on screen.
     */
    private Fragment currentFragment;
    private boolean initialized = false;
    private Handler uiHandler = new Handler();


    /**
     * Packs a URL under the same "URL" key that onCreate reads from the intent extras.
     */
    public static Bundle createArguments(String url) {
        Bundle arguments = new Bundle();
        arguments.putString("URL", url);
        return arguments;
    }

    /**
     * Opens the database once and closes the helper straight away, so any setup the helper does on
     * open happens at startup.
     */
    private void openDatabase(Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        databaseHelper.getReadableDatabase();
        databaseHelper.close();
    }

    /**
     * Order matters: preferences are initialised before the views are built, and the database and
     * caches are prepared after them.
     */
    private void initialize(Context context, String url) {
        PrefsHelper.init(this);
        setupViews(url);
        openDatabase(context);
        DrawableCache.setResources(getResources());
        EpgManager.scheduleEpgCleaner(getApplicationContext(), false);
    }

    private void setupViews(String url) {

        setContentView(R.layout.activity_main_drawer);
        parentalOffIcon = getResources().getDrawable(R.drawable.tableview_slide_29_parental_control_off);
        parentalOnIcon = getResources().getDrawable(R.drawable.tableview_slide_29_parental_control_on);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle listens for drawer moves to animate the toolbar icon; syncState makes that
        // icon match the drawer's current state.
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        parentalControlItem = navigationView.getMenu().findItem(R.id.nav_par_control);
        // The initial icon depends on whether a PIN already exists, using the same rule as
        // onActivityResult.
        if (ParentalControlManager.getInstance().hasPin()) {
            parentalControlItem.setIcon(parentalOffIcon);
        } else {
            parentalControlItem.setIcon(parentalOnIcon);
        }
        Menu menu = navigationView.getMenu();
        // Restyles every top-level and submenu title through TypefaceHelper.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    subMenuItem.setTitle(TypefaceHelper.typeface(subMenuItem.getTitle()));
                }
            }
            SpannableString title = TypefaceHelper.typeface(menuItem.getTitle());
            // The raw title, before restyling, is compared with the SETTINGS string, and only that
            // entry is made bold over its full length.
            if (menuItem.getTitle().equals(getResources().getString(R.string.SETTINGS))) {
                title.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, menuItem.getTitle().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            menuItem.setTitle(title);

        }
        // The header may be absent, so typeface styling is applied only when index 0 exists.
        View header = navigationView.getHeaderView(0);
        if (header != null)
            TypefaceHelper.typeface(header);


        // A non-empty URL from the intent takes priority over saved playlists; with neither, the
        // user starts on the operation list.
        if (url != null && url.length() > 0)
            currentFragment = ManualPlaylistFragment.newInstanceWithUrl(url);
        else if (PlaylistRepository.hasPlaylists(this))
            currentFragment = new PlayListFragment();
        else
            currentFragment = new OperationListFragment();

        // A fragment that the fragment manager restored with the saved state stays in place.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentById(R.id.flContent) == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.flContent, currentFragment).commit();
        }


        // Called on every setupViews run; whether anything is displayed is decided inside
        // CookieConsentDialog.
        CookieConsentDialog.showCookieConsent(this);
        TypefaceHelper.typeface(this);
    }


    /**
     * Maps a drawer item to the fragment class to show, or null when nothing should be shown. The
     * EPG entry returns its fragment only if the EPG is purchased, and otherwise shows a buy
     * dialog. The parental control entry only opens the PIN prompt, and the icon update happens
     * later in onActivityResult.
     */
    private Class classForMenuItem(int itemId) {
        switch (itemId) {
            case R.id.nav_my_playlist: {
                return PlayListFragment.class;
            }
            case R.id.nav_channel_add: {
                return OperationListFragment.class;
            }
            case R.id.nav_store: {
                return AppPurchaseFragment.class;
            }
            case R.id.nav_download_epg: {
                Class epgFragmentClass = EpgDownloadFragment.class;
                if (PurchaseManager.getInstance(this).isEpgPurchased(this)) {
                    return epgFragmentClass;
                } else {
                    Utility.showBuyDialog(this, getSupportFragmentManager(), R.string.EPG_TITLE, R.string.EPG_SUBTITLE);
                }
            }
            // Ends the EPG case after the buy dialog, so an unpurchased EPG falls to the final
            // null.
            break;
            case R.id.nav_par_control: {
                ParentalControlManager.getInstance().promptPin(this, this);
            }
            break;
        }
        return null;
    }

    /**
     * A null class means classForMenuItem already handled the item or does not know it, so nothing
     * is replaced. A failed replacement shows a toast instead.
     */
    private void navigateTo(int itemId) {
        Class classForFragment = classForMenuItem(itemId);
        if (classForFragment != null) {
            try {
                Utility.replaceFragmentByClass(getSupportFragmentManager(), classForFragment, true, true);
            } catch (Exception ex) {
                Utility.showLongToast(this, getResources().getString(R.string.SOMETHING_WENT_WRONG));
            }
        }
    }


    /**
     * The drawer closes only after the drawerDelay resource interval, so the fragment change
     * starts first. Returning true marks the item as selected in the navigation view.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        navigateTo(menuItem.getItemId());
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        }, getResources().getInteger(R.integer.drawerDelay));
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            // The icon is refreshed only when the manager reports that it handled the result and
            // the menu item was found during setup.
            if (ParentalControlManager.getInstance().onActivityResult(this, requestCode, resultCode, intent) && parentalControlItem != null) {
                if (ParentalControlManager.getInstance().hasPin()) {
                    parentalControlItem.setIcon(parentalOffIcon);
                } else {
                    parentalControlItem.setIcon(parentalOnIcon);
                }
            }
        } catch (Exception ex) {
            Utility.showLongToast(this, getResources().getString(R.string.SOMETHING_WENT_WRONG));
        }

    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does it fall through to
        // the default back handling.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Any exception from initialize is caught and ignored, so the activity stays open with
     * whatever setup finished before the failure.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            initialize(this, getIntent().getStringExtra("URL"));
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_drawer, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
