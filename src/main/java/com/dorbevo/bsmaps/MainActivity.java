/*
 * Runs the app's main screen: a three-page pager with the map list, the weekly list and the
 * profile, plus a search bar, a sort filter and a floating action button. onCreate sets the theme,
 * may open a map from a dynamic link, checks storage permission, builds the views, gets the
 * Firebase instances, starts the signature check and the remote-config fetch, and builds an
 * auth-state listener that onStart attaches and onStop removes. Each auth callback shows a loading
 * dialog, prepares the custom-map folders, and then either loads the user's Firestore document
 * through initUser or shows ads. The admin menu appears only after both the signature check and
 * the user load have succeeded, whichever comes last. State is shared through static AppConfig and
 * UserSession fields, which this activity both reads and writes.
 */
package com.dorbevo.bsmaps;

import android.Manifest;
import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.File;
import java.util.Map;

import io.fabric.sdk.android.Fabric;

/**
 * Holds the screen state across asynchronous callbacks: Firestore reads, the remote-config fetch,
 * dynamic-link lookup and auth changes can all finish in any order, so boolean flags below record
 * which steps are done.
 */
public class MainActivity extends AppCompatActivity
{
    // fields
    private SectionsPagerAdapter pagerAdapter;
    /**
     * Assigned in setupViews; the auth listener and the pager listeners read it, so setupViews has
     * to run before onStart attaches the listener.
     */
    private ViewPager viewPager;
    /**
     * Index of the page last seen by onPageSelected, starting at 0 like the pager. animateFabIcon
     * needs the old value, and the floating button reads it to choose between publishing and
     * profile settings.
     */
    private int currentPage = 0;

    /**
     * Set in initFirebase and replaced by the instance passed to each auth callback; onStart and
     * onStop use it to attach and remove the listener.
     */
    private FirebaseAuth firebaseAuth;
    /**
     * Built at the end of onCreate but attached only in onStart, so no auth callback can run
     * before the views and Firestore exist.
     */
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Set in initFirebase. The signature check and initUser both read through it.
     */
    private FirebaseFirestore firestore;

    /**
     * Refreshed on every auth callback. initUser dereferences it, so it is called only after a
     * non-null check.
     */
    private FirebaseUser currentUser;
    /**
     * Kept so the fetch callback can call activateFetched and read values on the same instance.
     */
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Used only when user properties are set after a successful user load.
     */
    private FirebaseAnalytics analytics;


    /**
     * The three fragment fields are filled as a side effect of SectionsPagerAdapter.getItem and
     * stay null until the pager creates that page. Search, filter and page-select code calls into
     * them.
     */
    private MapListFragment mapListFragment;
    /**
     * Stored when the pager builds page 1; this class does not call it afterwards.
     */
    private MapListFragment2 weekTopFragment;
    /**
     * Page 2's fragment; onPageSelected asks it to reload blocked maps each time page 2 is
     * selected.
     */
    private ProfileFragment profileFragment;
    /**
     * Non-cancelable dialog built in setupViews; showLoadingDialog and hideLoadingDialog check
     * isShowing, so callers can invoke them repeatedly.
     */
    private AlertDialog loadingDialog;
    /**
     * Taken from Crashlytics.getInstance in initFirebase; user details go through static
     * Crashlytics calls instead.
     */
    private Crashlytics crashlytics;
    /**
     * Saved by onCreateOptionsMenu so the admin menu can be inflated into it later, from an async
     * callback.
     */
    private Menu optionsMenu;
    /**
     * Its click action and icon depend on currentPage and login state; see setupViews and
     * animateFabIcon.
     */
    private FloatingActionButton floatingActionButton;
    /**
     * Starts GONE in setupViews; only showAds makes it visible and loads a request.
     */
    private AdView adView;
    /**
     * Lives in the custom action-bar view from setupSearchBar; both the menu search item and the
     * keyboard search action read its text.
     */
    private EditText searchEditText;


    /**
     * Parsed from the user's Firestore document in initUser; showBlockedDialog puts its info into
     * the message, so that dialog needs it set first.
     */
    private UserProfile userInfo;
    /**
     * The flags userLoaded and appVerified together gate the admin menu. Each is set by its own
     * completion path, and each path checks the other flag.
     */
    private boolean userLoaded = false;
    /**
     * True after verifySignature succeeds, including the debuggable branch.
     */
    private boolean appVerified = false;
    /**
     * Stops the admin menu from being inflated twice when both completion paths pass their checks.
     */
    private boolean adminPanelAdded = false;
    /**
     * Tracks whether the action bar shows the custom search view. The search menu item and the
     * close button toggle it.
     */
    private boolean searchOpen = false;


    /**
     * Order matters here: the theme must be set before super.onCreate and setContentView so the
     * inflated layout picks it up, and setupViews must come before setupSearchBar and before the
     * listener that uses viewPager. Any exception in the body is only logged, so a failed startup
     * step leaves the activity open in a partial state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // setup Crashlytics
        Fabric.with(this, new Crashlytics());

        try
        {
            // Logged before any setup, so the crash log shows how far startup got.
            AppLog.log("staring...");

            // handle theme
            if (AppConfig.themeMode == 1)
            {
                // night mode
                setTheme(R.style.AppThemeDarkMain);
            }
            else
            {
                // non night mode
                setTheme(R.style.AppThemeLightMain);

                // API 26 and up only. Drawing system-bar backgrounds is what lets the window color
                // the navigation bar, and the light-navigation flag then switches its icons to
                // dark for the light theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    View decor = getWindow().getDecorView();
                    // light navigation bar with system bar backgrounds
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    // setSystemUiVisibility replaces the whole flag set, so after this line the
                    // light-navigation flag is the only one set.
                    decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
            }

            // check App Links
            handleDynamicLink();

            // Called after setTheme, so the chosen theme is applied from the first inflation.
            super.onCreate(savedInstanceState);
            // The layout must be inflated before setupViews looks up the toolbar, pager, tabs, ad
            // view and button by id.
            setContentView(R.layout.main);

            // check storage permission
            checkStoragePermission();

            // start time sync
            initTimeSync();

            // setup views
            setupViews();
            // Needs the action bar that setupViews installs through setSupportActionBar, so it has
            // to run after setupViews.
            setupSearchBar();

            // setup firebase
            initFirebase();

            // check for hack
            checkAppSignature();

            // initialize remoteConfig and fetch config values
            initRemoteConfig();

            // get logged in user if exists
            authStateListener = new FirebaseAuth.AuthStateListener()
            {
                // Firebase runs this on the main thread when the listener is registered in onStart
                // and again whenever sign-in changes. Each run repeats the folder work and the
                // user load.
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth)
                {
                    // Keeps the field in sync with the instance that reported the change, which
                    // onStop later uses to remove the listener.
                    MainActivity.this.firebaseAuth = firebaseAuth;
                    // Read fresh on each callback; a sign-out sets it to null, which sends control
                    // to the logged-out branch below.
                    currentUser = firebaseAuth.getCurrentUser();

                    AppLog.log("onAuthStateChanged() called; user null: " + (currentUser == null));

                    // The loading dialog goes up before the folder work, so it is already visible
                    // when initUser starts its Firestore read.
                    try
                    {
                        // Directory and .nomedia work runs again on every auth change. Both steps
                        // do nothing unless AppConfig.storagePermissionGranted
                        // is true.
                        showLoadingDialog();
                        createCustomMapDirs();
                        createNoMediaFile();
                    }
                    catch (Exception e)
                    {
                        // A failure here only hides the dialog; the pager refresh and login branch
                        // below still run.
                        AppLog.log("map_list combo failed");
                        AppLog.log(e);
                        hideLoadingDialog();
                    }

                    try
                    {
                        // Jumping to page 0 and back to the saved page fires onPageSelected twice
                        // when the saved page is not 0. That replays the floating-button icon
                        // transition and, for page 2, reloads blocked maps. When already on page
                        // 0, neither call changes the page.
                        int savedPage = viewPager.getCurrentItem();
                        viewPager.setCurrentItem(0);
                        viewPager.setCurrentItem(savedPage);

                        // Logged in: the loading dialog stays up until initUser finishes or
                        // redirects. Logged out: ads start and the dialog is hidden at once.
                        if(currentUser != null)
                        {
                            // UserSession is marked logged in before initUser, so the checks
                            // inside the Firestore callback see the new state.
                            UserSession.setLoggedIn(true);
                            // The loading dialog stays up until initUser's read completes or it
                            // redirects to VerifyActivity.
                            initUser();
                        }
                        else
                        {
                            // Logged-out sessions always take the ads path; nothing is read from
                            // Firestore.
                            UserSession.setLoggedIn(false);
                            // showAds returns at once when AppConfig.adsEnabled is false.
                            showAds();
                            hideLoadingDialog();
                        }
                    }
                    catch (Exception e)
                    {
                        // Any failure in the pager refresh or login branch still removes the
                        // non-cancelable dialog, so the screen is not blocked.
                        AppLog.log(e);
                        hideLoadingDialog();
                    }
                }
            };


        }
        catch (Exception e)
        {
            // Only logged; onCreate returns normally, so Android still runs onStart with whatever
            // state was set before the failure.
            AppLog.log("fatal error at startup");
            AppLog.log(e);
        }
    }


    /**
     * Takes a View so it can serve as a click handler. It opens SignInActivity on top of this
     * activity without finishing it.
     */
    public void onSignClick(View view)
    {
        startActivity(new Intent(MainActivity.this, SignInActivity.class));
    }


    // handle App Link
    private void handleDynamicLink()
    {
        // Runs only on API level 23 (M) and below; on newer levels the method returns before any
        // link lookup.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
        {
            return;
        }

        // get launched link data
        FirebaseDynamicLinks
            .getInstance()
            .getDynamicLink(getIntent())
            .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>()
            {
                @Override
                public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData)
                {
                    // pendingDynamicLinkData is null for a normal launch, so deepLink stays null
                    // and nothing happens.
                    Uri deepLink = null;

                    // get deep link
                    if (pendingDynamicLinkData != null)
                    {
                        // get link
                        deepLink = pendingDynamicLinkData.getLink();
                    }

                    // Without a link, startup continues normally and this activity stays open.
                    if (deepLink != null)
                    {
                        // launched with App Link
                        AppLog.log("link: " + deepLink.getLastPathSegment());

                        try
                        {
                            // The last path segment is used as the document id in the
                            // verified-maps collection. For example, a link path ending in /abc123
                            // reads verified-maps/abc123.
                            String mapId = deepLink.getLastPathSegment();
                            AppLog.log("mapId: " + mapId);

                            // get map info
                            firestore
                                .collection("verified-maps")
                                .document(mapId)
                                .get()
                                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>()
                                    {
                                        @Override
                                        public void onComplete(@NonNull Task<DocumentSnapshot> task)
                                        {
                                            // Success with a missing document still gets here;
                                            // MapInfo.fromMap then receives that document's data,
                                            // and a null result takes the error branch below.
                                            if (task.isSuccessful())
                                            {
                                                // get map info
                                                MapInfo mapInfo = MapInfo.fromMap(task.getResult().getData());

                                                // Records whether parsing produced a map before
                                                // either branch runs.
                                                AppLog.log("map null: " + (mapInfo == null));

                                                // A parsed map is handed over through static
                                                // AppConfig fields instead of intent extras;
                                                // MapActivity is started after both are set.
                                                if (mapInfo != null)
                                                {
                                                    // Stores the raw snapshot next to the parsed map so
                                                    // later code has the document as well.
                                                    AppConfig.openedMapDoc = task.getResult();
                                                    AppConfig.openedMap = mapInfo;
                                                    Intent mapIntent = new Intent(MainActivity.this, MapActivity.class);
                                                    startActivity(mapIntent);
                                                    // Finishing removes the main screen, so Back from
                                                    // the map does not return here.
                                                    finish();
                                                }
                                                else
                                                {
                                                    // cannot handle link (map is null)
                                                    AppLog.log("map is null");
                                                    // Each failure path ends with a toast and finish, so
                                                    // a launch with a link never falls back to the main
                                                    // screen.
                                                    Toast.makeText(MainActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                                                    finish();
                                                }
                                            }
                                            else
                                            {
                                                // task failed
                                                AppLog.log("task failed");
                                                // Keeps the Firestore error in the log before the
                                                // toast and finish.
                                                AppLog.log(task.getException());
                                                // cannot handle link (task failed)
                                                Toast.makeText(MainActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                                                finish();
                                            }
                                        }
                                    });
                        }
                        catch (Exception e)
                        {
                            // error occured
                            AppLog.log(e);
                            // cannot handle link (exception)
                            Toast.makeText(MainActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                            // Catches exceptions thrown while starting the read, such as a null
                            // mapId rejected by document().
                            finish();
                        }
                    }
                }
            })
            .addOnFailureListener(this, new OnFailureListener()
            {
                // A failed link lookup is only logged; the activity keeps running as a normal
                // launch.
                @Override
                public void onFailure(@NonNull Exception e)
                {
                    AppLog.log(e);
                }
            });

    }


    /**
     * Inflates the main menu and keeps a reference to it for the admin menu added later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept for onAppVerified and onUserLoaded, which may finish before or after this runs.
        optionsMenu = menu;
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each handled item breaks out to the super call at the end instead of returning true
        // itself.
        switch (item.getItemId())
        {
            // The first tap opens the search view. A tap while it is open runs the search with the
            // current text, even blank text, which the keyboard path skips.
            case R.id.mainSearch:
            {
                if(!searchOpen)
                {
                    // open search box
                    getSupportActionBar().setDisplayShowCustomEnabled(true);
                    // Hiding the title makes room for the custom search view that setupSearchBar
                    // installed.
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    searchOpen = true;
                }
                else
                {
                    // search for entered text
                    mapListFragment.search(searchEditText.getText().toString());
                }

                // Leaves searchOpen true; only the close button in the search view sets it back to
                // false.
                break;
            }case R.id.mainFilter:
            {
                // Filter changes are applied only when the dialog's OK button is pressed.
                showFilterDialog();
                break;
            }case R.id.mainSettings:
            {
                // Settings opens on top of this activity; this activity is not finished.
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                break;
            }case R.id.mainAdmin:
            {
                // This item exists only after the admin menu has been inflated by onAppVerified or
                // onUserLoaded.
                startActivity(new Intent(MainActivity.this, AdminActivity.class));
                break;
            }
        }

        // Unhandled item ids go straight to the default handling.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds the search view once and installs it as the action bar's custom view. It stays hidden
     * until display of the custom view is enabled from the search menu item.
     */
    private void setupSearchBar()
    {
        // Final so the close-button listener can capture it.
        final ActionBar actionBar = this.getSupportActionBar();

        // Inflated without a parent because setCustomView supplies its own layout parameters.
        View searchActionBar = getLayoutInflater().inflate(R.layout.search, null);
        // Stored in a field so the search menu item can read the same text.
        searchEditText = searchActionBar.findViewById(R.id.searchEditText);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                // Only the keyboard's search action is consumed. It returns true even for blank
                // text so the keyboard does nothing else; other actions return false and keep
                // their default handling.
                if(actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    // Read from the field instead of textView, so both refer to the same box.
                    String query = searchEditText.getText().toString();

                    // Blank check: all spaces are removed before comparing, so "   " is skipped.
                    // Other whitespace such as tabs is not removed and still counts as text.
                    if(!query.replace(" ", "").equals(""))
                    {
                        mapListFragment.search(query);
                    }

                    return true;
                }

                return false;
            }
        });

        // The close button works in two steps: the first tap clears any text, and a tap on an
        // empty box leaves search mode.
        ImageView closeSearch = searchActionBar.findViewById(R.id.searchCloseImageView);
        closeSearch.setOnClickListener(new View.OnClickListener()
        {
                @Override
                public void onClick(View view)
                {
                // Uses the same space-stripping blank test as the keyboard path, so a box with
                // only spaces counts as empty and closes search.
                if(searchEditText.getText().toString().replace(" ", "").equals(""))
                {
                    // go back to normal mode
                    actionBar.setDisplayShowCustomEnabled(false);
                    // Restoring the title and hiding the custom view puts the action bar back in
                    // its normal mode.
                    actionBar.setDisplayShowTitleEnabled(true);

                    // Clears the list's search state so the map list shows unfiltered results
                    // again.
                    mapListFragment.clearSearch();

                    // Reset so the next tap on the search menu item opens the box again instead of
                    // searching.
                    searchOpen = false;
                }
                else
                {
                    // clear text box
                    searchEditText.setText("", TextView.BufferType.EDITABLE);
                }
           }
        });


        // Installed now but not shown until setDisplayShowCustomEnabled(true) runs in
        // onOptionsItemSelected.
        actionBar.setCustomView(searchActionBar);
    }


    // called when app is verified to be clean
    private void onAppVerified()
    {
        // Set before the check so a later onUserLoaded sees it even if this call does not add the
        // menu.
        appVerified = true;

        try
        {
            // Example: status 10, user already loaded, menu not yet added, so the menu is added
            // here. Status 3 never qualifies.
            if (UserSession.isLoggedIn()
                    && UserSession.getStatus() >= 9L
                    && userLoaded
                    && !adminPanelAdded)
            {
                // Set before inflating, so the other path cannot add the menu a second time.
                adminPanelAdded = true;
                // add menu item here
                getMenuInflater().inflate(R.menu.main_admin, optionsMenu);
                AppLog.log("added admin panel");
            }
        }
        catch (Exception e)
        {
            // Only the message is logged; the flag has already been set, so this path will not try
            // again.
            AppLog.log(e.toString());
        }
    }


    // called when user info is loaded from firebase
    private void onUserLoaded()
    {
        // Recorded before the check so a later onAppVerified can add the menu.
        userLoaded = true;

        try
        {
            // Needs appVerified, so a failed or pending signature check keeps the admin menu away
            // even for status 9 or 10.
            if (UserSession.isLoggedIn()
                    && UserSession.getStatus() >= 9L
                    && appVerified
                    && !adminPanelAdded)
            {
                // Shares the adminPanelAdded flag with onAppVerified, so only one of the two paths
                // inflates the menu.
                adminPanelAdded = true;
                // add menu item here
                getMenuInflater().inflate(R.menu.main_admin, optionsMenu);
                AppLog.log("added admin panel");
            }
        }
        catch (Exception e)
        {
            // Failures are logged only; the menu is not retried.
            AppLog.log(e.toString());
        }
    }


    /**
     * Shows the sort settings dialog. The sort type comes from the state's level, and the switch
     * comes from its enabled flag, read inverted for type 0 and directly for the others. Pressing
     * OK writes a new StateHolder to AppConfig.sortState and reloads the list from the start.
     */
    private void showFilterDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.main_filter_settings_title));
        // The filter layout's root is a ScrollView; the cast depends on that.
        final ScrollView filterScrollView = (ScrollView) getLayoutInflater().inflate(R.layout.filter, null);
        builder.setView(filterScrollView);

        final Switch invertSwitch = filterScrollView.findViewById(R.id.filterInvertSwitch);
        final Spinner sortSpinner = filterScrollView.findViewById(R.id.filterSortTypeSpinner);


        // Level holds the spinner position and enabled holds the sort direction.
        int sortType = AppConfig.sortState.getLevel();
        boolean sortOrder = AppConfig.sortState.isEnabled();
        // initialize filter values
        invertSwitch.setChecked((sortType == 0 ? !sortOrder : sortOrder));
        // Spinner positions must match the level values stored by the OK handler.
        sortSpinner.setSelection(sortType);

        // build
        final AlertDialog dialog = builder.create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // initialize sort order value
                StateHolder filterState = new StateHolder();
                int sortStateValue = sortSpinner.getSelectedItemPosition();
                boolean invertSwitchState = invertSwitch.isChecked();
                // The same inversion as when reading, so values round-trip. Example: type 0 with
                // the switch off stores enabled true, which shows the switch off next time.
                filterState.setState(sortStateValue, (sortStateValue == 0 ? !invertSwitchState : invertSwitchState));

                // Stored globally, so it still applies after the activity is recreated.
                AppConfig.sortState = filterState;

                // load list from beginning
                // with new filter setting
                mapListFragment.refreshMaps(true);
            }
        });

        // Closing the dialog any other way leaves AppConfig.sortState unchanged.
        dialog.show();
    }


    // start AD
    private void showAds()
    {
        // With AppConfig.adsEnabled false the banner stays GONE, as setupViews left it.
        if(!AppConfig.adsEnabled)
        {
            return;
        }

        // show ad
        adView.setVisibility(View.VISIBLE);
        // A fresh request is built on each call, so repeated auth callbacks reload the banner.
        final AdRequest adRequest = new AdRequest.Builder().build();
        // Devices registered as test devices get a toast, so test ads are noticeable.
        if(adRequest.isTestDevice(this))
        {
            Toast.makeText(this, getString(R.string.main_ad_test_device), Toast.LENGTH_LONG).show();
        }
        // Loads into the banner that was just made visible.
        adView.loadAd(adRequest);
    }


    /**
     * Shown at the start of each auth callback.
     */
    private void showLoadingDialog()
    {
        AppLog.log("showAccountLoadingAlertDialog() called");

        // The check makes repeated calls do nothing extra.
        if(!loadingDialog.isShowing())
        {
            loadingDialog.show();
        }
    }


    /**
     * Called from every end of the login flow: after the user read, on redirect, on logout and on
     * errors.
     */
    private void hideLoadingDialog()
    {
        AppLog.log("hideAccountLoadingAlertDialog() called");
        if(loadingDialog.isShowing())
        {
            // hide keeps the same dialog object, so the next showLoadingDialog can reuse it.
            loadingDialog.hide();
        }
    }


    // initialize views and all necassary components
    private void setupViews()
    {
        // setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Makes the toolbar the support action bar, which setupSearchBar and the menu code depend
        // on.
        setSupportActionBar(toolbar);

        // setup Ad
        adView = findViewById(R.id.mainBannerAdView);
        // Hidden until showAds decides ads apply, so users without ads see no empty banner.
        adView.setVisibility(View.GONE);

// setup account loading dialog
        View loadingDialogView = getLayoutInflater().inflate(R.layout.loading_account_bar, null);
        // Non-cancelable so Back cannot dismiss it; only hideLoadingDialog closes it.
        loadingDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.loading)
                .setView(loadingDialogView)
                .setCancelable(false)
                .create();

// setup main UI
        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.container);
        // Setting the adapter makes the pager create its first pages, which is when
        // mapListFragment and its neighbors are assigned.
        viewPager.setAdapter(pagerAdapter);
        // Keeps currentPage, the button icon and the profile's blocked-map list in step with the
        // selected page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }


            @Override
            public void onPageSelected(int position)
            {
                AppLog.log("page selected; old: " + currentPage + "; new: " + position);

                // Repeated selection of the same page skips the animation.
                if(position != currentPage)
                {
                    animateFabIcon(currentPage, position);
                }

                // Page 2 is the profile; its blocked-map list is reloaded on every selection.
                if(position == 2)
                {
                    profileFragment.loadBlockedMaps();
                }

                // Updated after animateFabIcon, which needs the previous page.
                currentPage = position;
            }


            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });

        TabLayout tabLayout = findViewById(R.id.tabs);
        // Two listeners keep tabs and pager in step both ways: swiping moves the tab indicator,
        // and tapping a tab moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        // On pages 0 and 1 the button publishes a map, subject to the weekly limit; on page 2 it
        // opens profile settings.
        floatingActionButton = findViewById(R.id.mainFloatingActionButton);
        floatingActionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Page 2 is the profile page, matching the index check in animateFabIcon.
                if (currentPage != 2)
                {
                    // Logged-out users get the login dialog instead of the publish screen.
                    if (UserSession.isLoggedIn())
                    {
                            // Starts at the basic limit, so any status not listed below, such as
                            // -1 or 5, uses levelBasic.
                            int allowedPerWeek = AppConfig.levelBasic;

                            // Status is a long and is cast to int for the switch.
                            switch ((int)UserSession.getStatus())
                            {
                                case 0:
                                {
                                    // The per-status limits come from remote config in
                                    // initRemoteConfig, so they reflect the last successful fetch.
                                    allowedPerWeek = AppConfig.levelBasic;
                                    break;
                                }
                                case 1:
                                {
                                    allowedPerWeek = AppConfig.levelProfessional;
                                    break;
                                }
                                case 2:
                                {
                                    allowedPerWeek = AppConfig.levelLegendary;
                                    break;
                                }
                                case 3:
                                {
                                    // Status 3 uses AppConfig.weekDays as its limit, the same
                                    // value the isConstant check below compares against.
                                    allowedPerWeek = AppConfig.weekDays;
                                    break;
                                }
                                case 9:
                                {
                                    // Statuses 9 and 10 get a fixed limit of 100 that remote
                                    // config does not set.
                                    allowedPerWeek = 100;
                                    break;
                                }
                                case 10:
                                {
                                    allowedPerWeek = 100;
                                    break;
                                }
                            }

                            // Strict comparison: with a limit of 3, publishing is allowed while
                            // the count is 0, 1 or 2, and a count of 3 opens the dialog.
                            if (UserSession.countThisWeekPublications() < allowedPerWeek)
                            {
                                // show publish page
                                Intent publishIntent = new Intent(MainActivity.this, PublishActivity.class);
                                startActivity(publishIntent);
                            }
                            else
                            {
                                // show error and allow to change
                                // status in settings
                                boolean isConstant = allowedPerWeek == AppConfig.weekDays;
                                // When true, the dialog offers only OK; otherwise it also offers a
                                // path to settings.
                                showOutOfMapsDialog(isConstant);
                            }
                    }
                    else
                    {
                        // Offers sign-in; this activity stays underneath.
                        showLoginDialog();
                    }
                }
                else
                {
                    // open profile settings
                    Intent profileSettings = new Intent(MainActivity.this, ProfileSettingsActivity.class);
                    // Reached only from page 2, where the button's icon is the pencil after
                    // animateFabIcon.
                    startActivity(profileSettings);
                }
            }
        });
    }


    /**
     * With showOk true only an OK button closes the dialog. Otherwise Cancel closes it and OK
     * opens SettingsActivity.
     */
    private void showOutOfMapsDialog(boolean showOk)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.main_out_of_maps_title));
        // The count is turned into a String before formatting into the message.
        builder.setMessage(String.format(getString(R.string.main_out_of_maps_message), "" + UserSession.countThisWeekPublications()));
        if(showOk)
        {
            // A null listener makes OK just dismiss the dialog.
            builder.setPositiveButton(getString(R.string.ok), null);
        }
        else
        {
            builder.setNegativeButton(getString(R.string.cancel), null);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // Settings opens on top of this activity; nothing here waits for a result.
                    Intent settings = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivity(settings);
                }
            });
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Shown when a logged-out user taps the floating button on a list page; OK opens
     * SignInActivity and Cancel only dismisses.
     */
    private void showLoginDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.login_need_title));
        builder.setMessage(getString(R.string.login_publish_need_message));
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                Intent signIn = new Intent(MainActivity.this, SignInActivity.class);
                startActivity(signIn);
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }


    /**
     * Changes the button only when moving into or out of page 2; moves between pages 0 and 1 leave
     * it as is. Entering page 2 swaps in the pencil and leaving it swaps in the plus. A logged-out
     * user entering page 2 gets the button faded out and made unclickable.
     */
    private void animateFabIcon(int prev, final int current)
    {
        if (prev == 2 || current == 2)
        {
            // The pencil is the default, used when entering page 2.
            int newIcon = R.drawable.ic_pencil;

            if (prev == 2)
            {
                // Leaving page 2 always shows the plus, whichever page comes next.
                newIcon = R.drawable.ic_add;
            }

            // Example: logged out, from page 1 to page 2, so this is false and the else branch
            // hides the button. Logged out from page 2 to page 0, so it is true and the button
            // returns.
            if (UserSession.isLoggedIn() || current != 2)
            {
                // Copied to a final local so the anonymous listener can capture it.
                final int icon = newIcon;
                // Fades out over 150 ms; the listener swaps the icon once the fade-out ends.
                floatingActionButton.animate().setDuration(150).alpha(0).setListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animator)
                    {
                        // enable clicks
                        floatingActionButton.setClickable(true);
                    }


                    @Override
                    public void onAnimationRepeat(Animator animator)
                    {
                    }


                    @Override
                    public void onAnimationEnd(Animator animator)
                    {
                        // The icon changes while the button is fully transparent, so the switch is
                        // not visible.
                        floatingActionButton.setImageResource(icon);
                        // Clearing the listener before the fade-in matters: the listener stays
                        // attached to the view's animator, and leaving it would run onAnimationEnd
                        // again and restart the fade indefinitely.
                        floatingActionButton.animate().setDuration(150).alpha(1).setListener(null).start();
                    }


                    @Override
                    public void onAnimationCancel(Animator animator)
                    {
                    }
                }).start();
            }
            else
            {
                // disable clicks
                floatingActionButton.animate().setDuration(150).alpha(0).setListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animator)
                    {
                    }


                    @Override
                    public void onAnimationRepeat(Animator animator)
                    {
                    }


                    @Override
                    public void onAnimationEnd(Animator animator)
                    {
                        // Clicks are disabled only once the fade-out finishes, so the button is
                        // briefly clickable while fading.
                        floatingActionButton.setClickable(false);
                        // Pins alpha at 0 in case the animation ended early.
                        floatingActionButton.setAlpha(0);
                    }


                    @Override
                    public void onAnimationCancel(Animator animator)
                    {
                    }
                });
            }
        }
    }


    /**
     * Starts the time sync with the application context rather than the activity.
     */
    private void initTimeSync()
    {
            TimeSyncTask.startSync(getApplicationContext());
    }


    /**
     * Must run before checkAppSignature and initUser, which use firestore, and before onStart
     * attaches the auth listener.
     */
    private void initFirebase()
    {
        // get firestore instance
        firestore = FirebaseFirestore.getInstance();
        // get firebaseAuth instance
        firebaseAuth = FirebaseAuth.getInstance();
        // get current user, if exists
        currentUser = firebaseAuth.getCurrentUser();
        // get Crashlytics instance
        crashlytics = Crashlytics.getInstance();
        // get analytics instance
        analytics = FirebaseAnalytics.getInstance(this);
    }


    /**
     * Precondition: currentUser is non-null, which the auth callback checks. A verified email
     * reads users/{uid}; an unverified one hides the dialog and opens VerifyActivity without
     * finishing this activity.
     */
    void initUser()
    {
        // Logged each time, since every auth callback with a signed-in user calls this.
        AppLog.log("initUser() called");

        // email is verified
        if (currentUser.isEmailVerified())
        {
            // The document id is the Firebase Auth uid, so each user has one document.
            firestore.collection("users")
                .document(currentUser.getUid())
                    .get()
                        .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>()
                        {
                            @Override
                            public void onComplete(@NonNull Task<DocumentSnapshot> task)
                            {
                                // Hidden first, so every result of the read, including failure,
                                // clears the dialog.
                                hideLoadingDialog();

                                if (task.isSuccessful())
                                {
                                    // Firestore returns a snapshot even for a missing document;
                                    // the null check below catches only a null result.
                                    DocumentSnapshot user = task.getResult();

                                    // Logs whether the snapshot and the signed-in user were null
                                    // before the session is filled.
                                    AppLog.log("user data loaded; document null: " + (user == null) + "; fuser null: " + (currentUser == null));

                                    // A null result skips everything below, so no ads, analytics
                                    // or admin check run for this load.
                                    if (user != null)
                                    {
                                        // set user instance
                                        UserSession.fromMap(user.getData());
                                        UserSession.loadUser(currentUser);

                                        // get user statuses
                                        userInfo = UserProfile.fromMap(user.getData());

                                        // Status -2 shows a dialog that ends the process after 10
                                        // seconds.
                                        if(UserSession.getStatus() == -2L)
                                        {
                                            // show testing closed AlertDialog
                                            showClosedTestingDialog();
                                        }

                                        // Status -1 shows the blocked dialog, which also ends the
                                        // process after 10 seconds.
                                        if(UserSession.getStatus() == -1L)
                                        {
                                            // show blocked AlertDialog
                                            showBlockedDialog();
                                        }

                                        // show ads if status is default
                                        // or user is not logged in
                                        if ((UserSession.getStatus() == 0L) || !UserSession.isLoggedIn())
                                        {
                                            showAds();
                                        }

                                        // setAnalyticsUserProperties also calls onUserLoaded, so
                                        // this is the only path that marks the user as loaded.
                                        if (UserSession.isLoggedIn())
                                        {
                                            setCrashlyticsUser();
                                            setAnalyticsUserProperties();
                                        }
                                    }
                                }
                                else
                                {
                                    // On failure userLoaded stays false, so the admin menu cannot
                                    // appear until a later auth callback succeeds.
                                    Toast.makeText(MainActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                                    AppLog.log("loading user data failed");
                                    AppLog.log(task.getException());
                                }
                            }
                        });
        }

        else
        {
            // redirect to VerifyActivity
            hideLoadingDialog();
            // VerifyActivity opens on top; returning here runs onStart and the auth flow again.
            startActivity(new Intent(MainActivity.this, VerifyActivity.class));
        }
    }


    /**
     * Non-cancelable dialog with one exit button. The process ends when that button is pressed, or
     * after 10 seconds from the timer, whichever is first.
     */
    private void showBlockedDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(getString(R.string.profile_blocked_title));
        // Needs userInfo, which initUser sets just before calling this.
        builder.setMessage(String.format(getString(R.string.profile_blocked_message), userInfo.getInfo()));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.permission_denied_exit), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // kill process
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

        // A 10,000 ms timer with 1,000 ms ticks; the ticks do nothing and only onFinish acts.
        new CountDownTimer(10000, 1000)
        {
            @Override
            public void onTick(long l)
            {

            }


            @Override
            public void onFinish()
            {
                // kill process
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }.start();
    }


    /**
     * Sends email, uid, theme name and rank name as analytics user properties and then runs
     * onUserLoaded. It must follow UserSession.fromMap and loadUser so the values are filled.
     */
    private void setAnalyticsUserProperties()
    {
        analytics.setUserProperty("email", UserSession.getEmail());
        analytics.setUserProperty("uid", UserSession.getUid());
        analytics.setUserProperty("theme", AppConfig.getThemeName());
        // The numeric status is mapped to a name by AppConfig.getRankName before it is sent.
        analytics.setUserProperty("status", AppConfig.getRankName(UserSession.getStatus()));
        // Placed last so the admin check runs only after the session has been filled.
        onUserLoaded();
    }


    /**
     * Tags crash reports with the logged-in user's uid, email, nickname and status.
     */
    private void setCrashlyticsUser()
    {
        // email, uid
        Crashlytics.setUserIdentifier(UserSession.getUid());
        // The uid is sent both as the user identifier and as a custom key.
        Crashlytics.setString("uid", UserSession.getUid());
        Crashlytics.setString("email", UserSession.getEmail());
        Crashlytics.setString("nickname", UserSession.getNickname());
        // Status is sent as a long, the same type the session returns.
        Crashlytics.setLong("status", UserSession.getStatus());
    }


    /**
     * Creates an empty .nomedia file in the custom-map Icons folder when storage permission is
     * granted and the file does not exist yet.
     */
    private void createNoMediaFile()
    {
        AppLog.log("updateNoMediaFile() called; permissions granted: " + AppConfig.storagePermissionGranted);

        // Skipped entirely without storage permission, which AppConfig.storagePermissionGranted tracks.
        if(AppConfig.storagePermissionGranted)
        {
            // Built from the external storage root, so it depends on the Icons folder that
            // createCustomMapDirs creates; both call sites run that method first.
            File noMediaFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Block Strike/Custom Maps/Icons/.nomedia");

            AppLog.log("initialized .nomedia file; file exists: " + noMediaFile.exists());

            // An existing file is left as is, so repeated auth callbacks do not rewrite it.
            if(!noMediaFile.exists())
            {
                try
                {
                    // createNewFile throws if the parent folder is missing; the catch below only
                    // logs that.
                    noMediaFile.createNewFile();
                    AppLog.log(".nomedia succesfully created");
                }
                catch (Exception e)
                {
                    AppLog.log(".nomedia creating failed");
                    AppLog.log(e);
                }
            }
        }
    }


    /**
     * Non-cancelable permission dialog. With goToSettings true, the positive button opens the
     * app's system settings page; with false, it runs checkStoragePermission again, which asks
     * again. The negative button finishes this activity.
     */
    private void showPermissionDeniedDialog(final boolean goToSettings)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.permission_denied_title));
        builder.setMessage(getString(R.string.permission_denied_message));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.permission_denied_access), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // The settings path is used when the system will no longer show the permission
                // prompt.
                if(goToSettings)
                {
                    // go to app settings
                    Intent settingsIntent = new Intent();
                    settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // Builds a package: URI that points the details screen at this app's package.
                    Uri uri = Uri.parse("package:com.dorbevo.bsmaps");
                    settingsIntent.setData(uri);
                    startActivity(settingsIntent);
                }
                else
                {
                    // check permissions again
                    checkStoragePermission();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.permission_denied_exit), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // exit
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Creates necessary folders for custom maps
     */
    void createCustomMapDirs()
    {
        // Without the flag nothing is created or deleted; onRequestPermissionsResult calls this
        // again once access is granted.
        if(AppConfig.storagePermissionGranted)
        {
            // mkdirs creates any missing parent folders and returns false when the folder already
            // exists; the result is ignored here.
            new File(Environment.getExternalStorageDirectory() + "/Block Strike/Custom Maps/").mkdirs();
            new File(Environment.getExternalStorageDirectory() + "/Block Strike/Custom Maps/Icons/").mkdirs();
            // The .cache folder sits inside Icons, so creating it also creates Icons if the
            // previous line failed to.
            new File(Environment.getExternalStorageDirectory() + "/Block Strike/Custom Maps/Icons/.cache/").mkdirs();

            File autoStart = new File(Environment.getExternalStorageDirectory() + "/Block Strike/Custom Maps/AutoStartCustom.txt");
            // delete is called only when the file exists; a failed delete is not checked.
            if (autoStart.exists())
            {
                autoStart.delete();
            }
        }
    }


    /**
     * Sets a 3600-second minimum fetch interval, loads XML defaults, fetches, and on success
     * activates the values and copies them into static AppConfig fields. A failed fetch only logs,
     * so AppConfig keeps its previous values.
     */
    void initRemoteConfig()
    {
        AppLog.log("initRemoteConfigAndRefresh() called;");
        // fetch remote config
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Developer mode is turned off here, so the expiration computed below comes out as 3600
        // seconds.
        FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).setMinimumFetchIntervalInSeconds(3600L).build();

        remoteConfig.setConfigSettings(remoteConfigSettings);
        // When remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() is true, an expiration of 0 forces a network fetch.
        // Otherwise cached values up to 3600 s old are reused.
        long cacheExpiration = remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() ? 0 : 3600L;
        // Defaults are set before the fetch, so reads return the XML values until fetched values
        // are activated.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        // fetch current
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(this, new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(@NonNull Task<Void> task)
            {
                // Runs on this activity's thread; it is tied to this activity, so it is dropped if
                // the activity stops first.
                if (task.isSuccessful())
                {
                    AppLog.log("fetch fucceeded");
                    // update to last fetch
                    remoteConfig.activateFetched();

                    // Each getLong result is cast to int for the AppConfig fields.
                    AppConfig.mapFileExtension = remoteConfig.getString("file_map_extension");
                    AppConfig.qualityMinimumVotes = (int)remoteConfig.getLong("quality_minimum");
                    AppConfig.mapQualityBasic = (int)remoteConfig.getLong("map_quality_basic");
                    AppConfig.mapQualityProfessional = (int)remoteConfig.getLong("map_quality_professional");
                    AppConfig.mapQualityLegendary = (int)remoteConfig.getLong("map_quality_legendary");
                    // Key names and field names differ; the mapping goes by the key strings shown,
                    // each written to the field on its line.
                    AppConfig.statusNormal = (int)remoteConfig.getLong("donation_links_default");
                    AppConfig.statusMapper = (int)remoteConfig.getLong("donation_links_plus");
                    AppConfig.statusPro = (int)remoteConfig.getLong("donation_links_pro");
                    AppConfig.statusSpecial = (int)remoteConfig.getLong("donation_links_special");

                    AppConfig.thumbSizeSmall = (int)remoteConfig.getLong("donation_comment_length_default");
                    AppConfig.thumbSizeMedium = (int)remoteConfig.getLong("donation_comment_length_plus");
                    AppConfig.thumbSizeLarge = (int)remoteConfig.getLong("donation_comment_length_pro");
                    AppConfig.imageMaxSide = (int)remoteConfig.getLong("donation_comment_length_special");

                    // These four values set the weekly publish limits read by the floating button
                    // for statuses 0 to 3.
                    AppConfig.levelBasic = (int)remoteConfig.getLong("donation_maps_week_default");
                    AppConfig.levelProfessional = (int)remoteConfig.getLong("donation_maps_week_plus");
                    AppConfig.levelLegendary = (int)remoteConfig.getLong("donation_maps_week_pro");
                    // weekDays is also the value the floating button compares against to decide
                    // whether the limit dialog can lead to settings.
                    AppConfig.weekDays = (int)remoteConfig.getLong("donation_maps_week_special");
                }
                else
                {
                    AppLog.log("fetch failed");
                    AppLog.log(task.getException());
                }
            }
        });
    }


    /**
     * Sets AppConfig.storagePermissionGranted to whether external storage can be written. Every file step in
     * this class checks that flag.
     */
    private void checkStoragePermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Checks WRITE_EXTERNAL_STORAGE through ContextCompat, which returns one of the
            // integer codes listed below.
            int permission = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // permission id-s:
            // -2 = PERMISSION_DENIED_APP_OP (denied by app op)
            // -1 = PERMISSION_DENIED
            // 0 = PERMISSION_GRANTED

            AppLog.log("permission: " + permission);

            // Only the three listed codes are handled; any other value leaves the flag unchanged.
            switch (permission)
            {
                case PackageManager.PERMISSION_GRANTED:
                {
                    // Set before the auth callback's folder steps run, which lets them proceed.
                    AppConfig.storagePermissionGranted = true;
                    AppLog.log("permission case 2");
                    break;
                }case PackageManager.PERMISSION_DENIED:
                {
                    // the answer arrives in onRequestPermissionsResult
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0x20E);
                    // The flag stays false until the answer arrives, so folder creation in the
                    // meantime is skipped.
                    AppConfig.storagePermissionGranted = false;
                    AppLog.log("permission case 1");

                    break;
                }
                case androidx.core.content.PermissionChecker.PERMISSION_DENIED_APP_OP:
                {
                    // An app-op denial cannot be fixed by asking again, so the dialog sends the
                    // user to settings.
                    showPermissionDeniedDialog(true);
                    AppConfig.storagePermissionGranted = false;
                    AppLog.log("permission case 3");

                    break;
                }
            }
        }
        else
        {
            // allow to access files
            // permissions are granted by default
            AppConfig.storagePermissionGranted = true;
        }
    }


    /**
     * Handles only this activity's storage request code. An empty grantResults, which comes back
     * when the request is interrupted, is ignored without changing the flag.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Lets the superclass pass the result on to fragments.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 0x20E)
        {
            if (grantResults.length > 0)
            {
                // Only the first result is read, since the request asks for a single permission.
                int result = grantResults[0];

                if (result == PackageManager.PERMISSION_GRANTED)
                {
                    // permission granted, update values
                    AppConfig.storagePermissionGranted = true;
                    // The folder and .nomedia steps run here because the auth callback may already
                    // have skipped them while the flag was false.
                    createCustomMapDirs();
                    createNoMediaFile();

                }
                else
                {
                    // if permission is not granted
                    // check and ask whether
                    // user can change his decision
                    // or not
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        // user cannot redo his choice,
                        // send him to app settings
                        showPermissionDeniedDialog(true);
                    }
                    else
                    {
                        // user can redo his choice
                        // show error and check
                        // permission again
                        showPermissionDeniedDialog(false);

                    }
                }
            }
        }
    }
    
    
    /**
     * Reads the expected signature string from Firestore document version-info/app and passes it
     * to verifySignature. Any exception while reading it shows the dialog and sets
     * AppConfig.mapsLoaded to 0. A failed read sets 0 without a dialog.
     */
    private void checkAppSignature()
    {
        AppLog.log("checking app for hack");
        // checking firestore for app signature
        firestore
                .collection("version-info")
                .document("app")
                    .get()
                        .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>()
                        {
                            @Override
                            public void onComplete(@NonNull Task<DocumentSnapshot> task)
                            {
                                if (task.isSuccessful())
                                {
                                    try
                                    {
                                        // getData can be null for a missing document; the get then
                                        // throws and lands in the catch below.
                                        Map<String, Object> appMap = task.getResult().getData();
                                        // A non-String field value throws ClassCastException,
                                        // which also leads to the catch; a missing field gives
                                        // null, which fails the comparison later.
                                        String signature = (String) appMap.get("signature-v1.1");
                                        // Debuggable builds skip the comparison inside, so a null
                                        // or wrong value still passes for them.
                                        verifySignature(signature);
                                    }
                                    catch (Exception e)
                                    {
                                        showHackedDialog();
                                        // 0 marks the app as unverified, per the values set in
                                        // verifySignature.
                                        AppConfig.mapsLoaded = 0;
                                        AppLog.log("app is not verified");

                                        AppLog.log(e);
                                    }
                                }
                                else
                                {
                                    // A failed read leaves onAppVerified uncalled, so the admin
                                    // menu cannot appear in this session.
                                    AppConfig.mapsLoaded = 0;
                                    AppLog.log("app is not verified");
                                    AppLog.log(task.getException());
                                }
                            }
                        });
    }


    /**
     * Sets AppConfig.mapsLoaded to 2 for debuggable builds or 1 for a match, and calls
     * onAppVerified in both cases. A mismatch or a missing package shows the dialog and leaves
     * mapsLoaded unchanged.
     */
    private void verifySignature(String signature)
    {
        // 2 = debug mode enabled
        // (strange but verified)
        ApplicationInfo appInfo = getApplicationContext().getApplicationInfo();
        // Debuggable builds are accepted without comparing signatures.
        if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        {
            // app is debuggable
            AppConfig.mapsLoaded = 2;
            AppLog.log("debug mode is enabled; app is strange but verified");
            onAppVerified();
        }
        else
        {
            try
            {
                PackageManager pm = getPackageManager();
                String packageName = getPackageName();
                int flags = PackageManager.GET_SIGNATURES;

                // GET_SIGNATURES fills packageInfo.signatures with the package's signing
                // certificates.
                PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);
                Signature[] signatures = packageInfo.signatures;

                // Only the first certificate is compared; toCharsString gives its hex text form,
                // which must equal the stored string exactly.
                String packageSignature = signatures[0].toCharsString();

                // Calling equals on the package string makes a null stored value a mismatch
                // instead of an exception.
                if (!packageSignature.equals(signature))
                {
                    // app is hacked
                    AppLog.log("app is hacked");
                    showHackedDialog();
                }
                else
                {
                    // everything is OK
                    AppLog.log("app verified");
                    // 1 marks a normal verified build, as opposed to 2 for debuggable ones.
                    AppConfig.mapsLoaded = 1;
                    onAppVerified();
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // app is hacked
                // ERROR
                AppLog.log("app is hacked");
                // Reached only if the package manager cannot find this app's own package.
                showHackedDialog();
            }


        }
    }


    /**
     * Non-cancelable dialog whose message includes the user's uid. The process ends on the button
     * or after 10 seconds. If building or showing the dialog throws, a toast is shown and the
     * process ends at once.
     */
    private void showClosedTestingDialog()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getString(R.string.error_occured_closed_testing_title));
            // The uid is formatted into the message, so it must already be in UserSession;
            // initUser calls this after fromMap and loadUser.
            builder.setMessage(String.format(getString(R.string.error_occured_closed_testing_message), UserSession.getUid()));
            builder.setPositiveButton(getString(R.string.permission_denied_exit), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // kill process
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();

            // kill process in 10 seconds
            new CountDownTimer(10000, 1000)
            {
                @Override
                public void onTick(long p1)
                {
                }


                @Override
                public void onFinish()
                {
                    AppLog.log("killing");
                    // Logs an exception object so the exit shows up with a stack trace.
                    AppLog.log(new Exception("Unauthorized access"));
                    // kill process
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }.start();
        }
        catch (Exception e)
        {
            // Fallback when the dialog cannot be shown: a short toast, and then the process ends
            // immediately.
            Toast.makeText(MainActivity.this, getString(R.string.error_occured_closed_testing_title), Toast.LENGTH_LONG).show();
            AppLog.log("killing");
            AppLog.log(new Exception("Unauthorized access"));
            // kill process
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }


    /**
     * Non-cancelable dialog whose OK button only closes it. A 10-second timer then ends the
     * process regardless, so closing the dialog does not stop the exit.
     */
    private void showHackedDialog()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getString(R.string.hacked_title));
            builder.setMessage(getString(R.string.hacked_message));
            // An empty listener: OK just dismisses, and nothing else runs.
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();

            // Starts right after the dialog, independent of any button press.
            new CountDownTimer(10000, 1000)
            {
                @Override
                public void onTick(long l)
                {

                }


                @Override
                public void onFinish()
                {
                    // kill process
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }.start();
        }
        catch (Exception e)
        {
            // If the dialog cannot be shown, the message appears as a toast and the process ends
            // without the 10-second delay.
            Toast.makeText(MainActivity.this, getString(R.string.hacked_message), Toast.LENGTH_LONG).show();
            AppLog.log("killing");
            // kill process
            android.os.Process.killProcess(android.os.Process.myPid());
        }

    }


    /**
     * Attaching the listener makes Firebase call it right away, so every onStart, including
     * returns from other activities, runs the whole auth flow again.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // attach a listener
        firebaseAuth.addAuthStateListener(authStateListener);
    }


    /**
     * Removing the listener on stop keeps auth callbacks from running while the activity is in the
     * background.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // remove listener if exists
        if (authStateListener != null)
        {
            // Removes the same object onStart added, so each start and stop pair stays balanced.
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }


    /**
     * A pager adapter that returns a fragment for each page.
     */
    public class SectionsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter
    {
        /**
         * The fragment manager passed in owns the fragments this adapter creates.
         */
        public SectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }


        /**
         * Called only when the pager needs a fragment for a position; each call creates a new
         * instance and overwrites the matching activity field.
         */
        @Override
        public Fragment getItem(int position)
        {
            // getItem is called to instantiate the fragment for the given page.
            switch (position)
            {
                case 0:
                {
                    mapListFragment = new MapListFragment();
                    return mapListFragment;
                }case 1:
                {
                    weekTopFragment = new MapListFragment2();
                    return  weekTopFragment;
                }case 2:
                {
                    profileFragment = new ProfileFragment();
                    return profileFragment;
                }default:
                {
                    // Positions beyond 2 are not requested while getCount returns 3; this branch
                    // calls the empty hook and returns a placeholder.
                    onExtraPage(position);
                    return PlaceholderFragment.newInstance(position + 1);
                }
            }
        }


        /**
         * Must stay at 3 to match the cases in getItem and the page-2 checks in the pager
         * listener, the floating button and animateFabIcon.
         */
        @Override
        public int getCount()
        {
            // Show 3 total pages.
            return 3;
        }


        /**
         * Empty hook for positions with no page of their own; nothing is overridden here.
         */
        public void onExtraPage(int position)
        {
        }
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment
    {
        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber)
        {
            // Passing the section number through arguments keeps it across recreation, unlike a
            // constructor parameter.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            // Stored under section_number; onCreateView below does not read it.
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }


        /**
         * Inflates a fixed layout and does not use the section number.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)
        {
            // attachToRoot is false because the pager adds the returned view to the container
            // itself.
            View rootView = inflater.inflate(R.layout.fragment_main2, container, false);
            return rootView;
        }
    }
}
