/*
 * Lets a user publish a map: they paste a three-line key=value text whose third value is a map id,
 * pick an icon, and fill in descriptions and links. Editing the id text triggers a format check
 * and a remote MapValidationTask; on success a WebView loads the Drive page for the id, and a
 * JavaScript bridge reads the file name into mapName. Publishing runs as a chain of callbacks:
 * local checks, a Firestore lookup in verified-maps for a duplicate, an optional second
 * validation, writing the map document, uploading the PNG icon to Storage, creating a zero-rating
 * document in maps-infos and saving the user record, after which the activity finishes. The
 * loading dialog, mapName, mapId, rawMapText and the validity flags are shared between these steps
 * and the UI-thread callbacks.
 */
package com.dorbevo.bsmaps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.instacart.library.truetime.TrueTime;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class PublishActivity extends AppCompatActivity {
    /**
     * Map name parsed from the Drive page by HtmlParser; empty means not loaded yet, and
     * onPublishClick stops while it is empty. Each edit of the id text clears it, so the name
     * always belongs to the current text.
     */
    public String mapName = "";
    /**
     * Id extracted from the third line of the id text; set by loadMapFromDrive and onPublishClick
     * and used as the key of the rating document.
     */
    private String mapId;
    private String shortDescription;
    private String mainDescription;
    private boolean militaryMode;
    private boolean bunnyhopMode;

    private EditText mainDescEditText;
    private EditText shortDescEditText;
    private MapIdEditText mapIdEditText;
    private LinearLayout linksContainer;
    private ImageView iconImageView;
    private TextView mapNameTextView;
    private TextView authorTextView;
    private TextView mapIdErrorTextView;
    private WebView mapInfoWebView;
    private CheckBox rulesCheckBox;
    private ImageView gameIconImageView;

    /**
     * Picked icon, always 256 by 256 once set; null until an image is chosen, and onPublishClick
     * refuses to continue while it is null.
     */
    private Bitmap iconBitmap;
    /**
     * Guards publish() against running again while its Firestore write is pending; both write
     * callbacks reset it.
     */
    private boolean isPublishing = false;

    private AlertDialog loadingDialog;
    ArrayList<EditText> linkEditTexts;

    private FirebaseFirestore firestore;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser currentUser;
    private FirebaseAnalytics analytics;
    private FirebaseStorage storage;
    private StorageReference iconStorageRef;

    /**
     * Tags the icon picker request so onActivityResult can recognise its result.
     */
    final private int iconRequestCode = 526;
    private InputStream iconInputStream;

    /**
     * Space-stripped id text captured at the start of onPublishClick; the document key and icon
     * name are extracted from it, and the map document stores it whole as the map id.
     */
    private String rawMapText = "";

    /**
     * False after each loadMapFromDrive, so onPageFinished injects the name-reading script once
     * per load; later finishes only refresh the label when a name exists.
     */
    private boolean isPageLoaded = false;
    /**
     * True only after a remote MapValidationTask succeeded for the current text; cleared on each
     * edit, so onUnique knows whether to validate again before publishing.
     */
    private boolean isIdValid = false;
    private boolean isIdUnique = false;
    /**
     * Number of link fields created in onCreate, chosen from the user status.
     */
    private int linksCount = 1;
    private boolean isMapNameLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Crashlytics is set up first so failures during the rest of creation are reported.
        Fabric.with(this, new Crashlytics());
        //hook theme up
        if (AppConfig.themeMode == 1) {
            //dark
            setTheme(R.style.AppThemeDark);
        } else {
            //light
            setTheme(R.style.AppThemeLight);
            // Light theme only: on API 26 and up the window draws the system bar backgrounds and
            // asks for dark navigation icons, which suit a light bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // a light navigation bar, drawn by the window
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
        // The theme is chosen before super.onCreate and setContentView so the inflated views use
        // it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_publish);
        TimeSyncTask.startSync(getApplicationContext());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // initViews must run before the link fields and WebView setup below, which use the views
        // it looks up; initFirebase supplies firebaseAuth for onStart.
        initViews();
        initFirebase();
        // Keeps currentUser and the author label in step with the auth state; registered in
        // onStart and removed in onStop.
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                PublishActivity.this.firebaseAuth = firebaseAuth;
                currentUser = firebaseAuth.getCurrentUser();
                authorTextView.setText(UserSession.getNickname());
            }
        };
        linkEditTexts = new ArrayList<>();
        linksCount = 1;
        // Status values 0 to 3 map to the configured link counts; any other value keeps the
        // default of one field.
        switch ((int) UserSession.getStatus()) {
            case 0:
                linksCount = AppConfig.statusNormal;
                break;
            case 1:
                linksCount = AppConfig.statusMapper;
                break;
            case 2:
                linksCount = AppConfig.statusPro;
                break;
            case 3:
                linksCount = AppConfig.statusSpecial;
                break;
        }
        // Status 9 or higher overrides the switch with four fields; e.g. status 9 matches no case
        // and still ends with 4.
        if (UserSession.getStatus() >= 9L)
            linksCount = 4;
        AppLog.log("user links count: " + linksCount + "; status: " + (int) UserSession.getStatus());
        // Fields are added in order, so their hints are numbered 1 to linksCount.
        for (int i = 0; i < linksCount; i++) {
            addLinkField();
        }
        mapInfoWebView.getSettings().setJavaScriptEnabled(true);
        // Exposes HtmlParser to page script under the name HTMLOUT, which the injected script
        // below calls.
        mapInfoWebView.addJavascriptInterface(new HtmlParser(), "HTMLOUT");
        mapInfoWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After a new Drive load isPageLoaded is false, so the script passes the inner
                // HTML of the first element with these class names to parseHTML. Once the page is
                // marked loaded and a name exists, a later finish only shows the name again.
                if (mapName.equals("") || !isPageLoaded) {
                    isPageLoaded = true;
                    mapInfoWebView.loadUrl("javascript:window.HTMLOUT.parseHTML((document.getElementsByClassName('ndfHFb-c4YZDc-Wrql6b-V1ur5d ndfHFb-c4YZDc-Wrql6b-V1ur5d-hpYHOb')[0].innerHTML));");
                } else {
                    //map name already loaded
                    onMapNameLoaded();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.publish, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Up navigation simply closes the activity.
                finish();
                break;
            case R.id.menu_publish_rules:
                startActivity(new Intent(this, RulesActivity.class));
                break;
            case R.id.menu_publish_done:
                // The menu action runs the same checks as the button; onPublishClick does not use
                // its view argument.
                onPublishClick(null);
                break;
        }

        // Every item still reaches the superclass handler after being handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets the name state, extracts the id from the current field text and loads its Drive view
     * page; the name arrives later through onPageFinished and HtmlParser. onValidated calls it
     * once remote validation succeeds.
     */
    void loadMapFromDrive() {
        mapName = "";
        mapNameTextView.setText("");
        isMapNameLoaded = false;
        isPageLoaded = false;
        mapId = getMapIdFromText(mapIdEditText.getText().toString());
        mapInfoWebView.loadUrl(String.format("https://drive.google.com/file/d/%1s/view", mapId));
    }

    /**
     * Returns the text after the first '=' on the third line, up to any second '='; e.g. the lines
     * a=1, b=2, c=X9 give X9. Any failure, such as fewer than three lines or no '=', is caught and
     * yields an empty string, which callers treat as no id.
     */
    private String getMapIdFromText(String s) {
        AppLog.log("getMapIdFromTxt() called; s: " + s);
        String id = "";
        try {
            id = s.split("\n")[2].split("=")[1];
            AppLog.log("id: " + id);
            return id;
        } catch (Exception e) {
            AppLog.log("error getting map id");
            return "";
        }
    }

    //returns 0 if validation succeeded, otherwise an error code
    public int validateTxtInfo(String info) {
        AppLog.log("isTxtInfoValid() called");
        String[] lines = info.split("\n");
        //error: incorrect lines count
        if (lines.length != 3) {
            mapIdErrorTextView.setText(getString(R.string.map_publish_error_lines));
            return 1;
        }
        for (int i = 0; i < lines.length; i++) {
            String[] parts = lines[i].split("=");
            //error: incorrect part length
            if (parts.length != 2) {
                mapIdErrorTextView.setText(String.format(getString(R.string.map_publish_error_line), i + 1 + ""));
                return i + 10;
            }
            //error: incorrect parameter
            if (!parts[0].equals(AppConfig.shareParts[i])) {
                mapIdErrorTextView.setText(String.format(getString(R.string.map_publish_error_line_parameter), parts[0], i + 1 + ""));
                return i + 20;
            }
            //error: no value
            if (parts[1].replace(" ", "").equals("")) {
                mapIdErrorTextView.setText(String.format(getString(R.string.map_publish_error_line_value), i + 1 + ""));
                return i + 30;
            }

            //error: invalid value
            String allowedChars;
            String[] valueChars;
            // Each value is split into single characters, and each must occur in that line's
            // allowed set: digits and commas, digits and minus, or letters, digits, minus and
            // underscore.
            switch (i) {
                case 0:
                    allowedChars = "1234567890,";
                    // The value is non-empty here, so split("") yields one string per character.
                    valueChars = parts[1].split("");
                    for (int j = 0; j < valueChars.length; j++) {
                        if (allowedChars.indexOf(valueChars[j]) == -1) {
                            mapIdErrorTextView.setText(String.format(getString(R.string.map_publish_error_line_value), i + 1 + ""));
                            return i + 40;
                        }
                    }
                    break;
                case 1:
                    allowedChars = "-1234567890";
                    valueChars = parts[1].split("");
                    for (int j = 0; j < valueChars.length; j++) {
                        if (allowedChars.indexOf(valueChars[j]) == -1) {
                            mapIdErrorTextView.setText(String.format(getString(R.string.map_publish_error_line_value), i + 1 + ""));
                            return i + 40;
                        }
                    }
                    break;
                case 2:
                    allowedChars = "-_1234567890qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM";
                    valueChars = parts[1].split("");
                    for (int j = 0; j < valueChars.length; j++) {
                        if (allowedChars.indexOf(valueChars[j]) == -1) {
                            mapIdErrorTextView.setText(String.format(getString(R.string.map_publish_error_line_value), i + 1 + ""));
                            return i + 40;
                        }
                    }
                    break;
            }
        }
        return 0;
    }

    /**
     * Shows the parsed name and marks it loaded; it runs on the UI thread, called from HtmlParser
     * or onPageFinished.
     */
    public void onMapNameLoaded() {
        AppLog.log("onMapNameLoaded() called");
        mapNameTextView.setText(mapName);
        isMapNameLoaded = true;
    }

    /**
     * Starts publishing from the button or menu. It checks, in order, the icon, the id text
     * format, the loaded name, the rules box, the id and the two descriptions, and stops at the
     * first failure with a message and a hidden loading dialog. It then asks for confirmation when
     * no link is filled, and otherwise goes on to checkIsUnique.
     */
    public void onPublishClick(View v) {
        if (iconBitmap == null) {
            hideLoadingDialog();
            Toast.makeText(this, getString(R.string.map_publish_error_icon), Toast.LENGTH_LONG).show();
            return;
        }
        AppLog.log("start publishing");
        rawMapText = mapIdEditText.getText().toString();
        // Spaces are removed before validation, so "key = value" passes as "key=value"; rawMapText
        // keeps this stripped form for the later document key and stored id.
        rawMapText = rawMapText.replace(" ", "");
        int errorCode = validateTxtInfo(rawMapText);
        if (errorCode != 0) {
            hideLoadingDialog();
            // validateTxtInfo has just written the matching message into mapIdErrorTextView, which
            // is reused for the toast.
            Toast.makeText(this, mapIdErrorTextView.getText().toString(), Toast.LENGTH_LONG).show();
            return;
        }
        mapId = getMapIdFromText(rawMapText);
        mainDescription = mainDescEditText.getText().toString().replace(" ", "");
        shortDescription = shortDescEditText.getText().toString().replace(" ", "");
        boolean accepted = rulesCheckBox.isChecked();
        // mapName stays empty until the Drive page is parsed, and onMapIdChanged clears it, so
        // publishing waits for a name that matches the current text.
        if (mapName.equals("")) {
            hideLoadingDialog();
            AppLog.log("map name is not loaded");
            Toast.makeText(this, getString(R.string.map_publish_name_not_loaded), Toast.LENGTH_LONG).show();
            return;
        }
        if (!accepted) {
            Toast.makeText(this, getString(R.string.map_publish_not_accepted), Toast.LENGTH_LONG).show();
            hideLoadingDialog();
            return;
        }
        if (mapId.equals("")) {
            ToastHelper.showToast(getString(R.string.map_publish_error_id), Toast.LENGTH_SHORT, this);
            hideLoadingDialog();
            return;
        }
        // The emptiness test uses the copy with spaces removed; when it passes, the field's
        // original text, spaces included, replaces it for storage. The same holds for the main
        // description below.
        if (shortDescription.equals("")) {
            ToastHelper.showToast(getString(R.string.map_publish_error_main_description), Toast.LENGTH_SHORT, this);
            hideLoadingDialog();
            return;
        } else
            shortDescription = shortDescEditText.getText().toString();
        if (mainDescription.equals("")) {
            ToastHelper.showToast(getString(R.string.map_publish_error_short_description), Toast.LENGTH_SHORT, this);
            hideLoadingDialog();
            return;
        } else
            mainDescription = mainDescEditText.getText().toString();
        //if every validation is correct
        if (getLinkValues().length == 0) {
            // getLinkValues returns an empty array only when every link field is blank, so the
            // user must confirm publishing without links.
            showNoLinksDialog();
        } else {
            checkIsUnique();
        }
    }

    /**
     * Marks the id as not confirmed and shows the id error; used when remote validation fails or
     * the Drive file name lacks the map extension.
     */
    private void onNotValidated() {
        AppLog.log("onNotValidated() called");
        isIdValid = false;
        mapIdErrorTextView.setText(R.string.map_publish_error_id);
    }

    /**
     * Confirms the id, clears the error and starts loading the map name from Drive.
     */
    private void onValidated() {
        AppLog.log("onValidated() called");
        isIdValid = true;
        mapIdErrorTextView.setText("");
        loadMapFromDrive();
    }

    /**
     * Used both when a map with this id already exists and when the lookup itself fails, so a
     * failed lookup also blocks publishing.
     */
    private void onSameExists() {
        hideLoadingDialog();
        AppLog.log("onSameExists() called");
        isIdUnique = false;
        Toast.makeText(this, getString(R.string.map_publish_error_same), Toast.LENGTH_LONG).show();
    }

    /**
     * Reached from checkIsUnique when no matching published map was found.
     */
    private void onUnique() {
        AppLog.log("onUnique() called");
        isIdUnique = true;
        // If the id was not already confirmed while typing, it is validated now, and publish()
        // runs only after success. A failure shows the id error and hides the loading dialog.
        if (!isIdValid) {
            MapValidationTask validationTask = new MapValidationTask(mapId) {
                @Override
                public void onValidationFailed() {
                    super.onValidationFailed();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onNotValidated();
                            hideLoadingDialog();
                        }
                    });
                }

                @Override
                public void onValidationSucceeded() {
                    super.onValidationSucceeded();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onValidated();
                            publish();
                        }
                    });
                }
            };
            validationTask.execute();
        } else {
            // The id was already confirmed while typing, so the document is written at once.
            publish();
        }
    }

    /**
     * Shows the loading dialog and reads verified-maps/<id>, where the id is extracted from
     * rawMapText. A failed read goes to onSameExists; otherwise onUnique runs, unless the document
     * parses to a map whose stored id equals that extracted id.
     */
    private void checkIsUnique() {
        AppLog.log("checkIsUnique() called");
        showLoadingDialog();
        DocumentReference docRef = firestore.collection("verified-maps")
                .document(getMapIdFromText(rawMapText));
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        MapInfo existingMap = MapInfo.fromMap(task.getResult().getData());
                        if (existingMap != null) {
                            if (existingMap.getMapId().equals(getMapIdFromText(rawMapText))) {
                                onSameExists();
                                return;
                            }
                        }
                    }
                    onUnique();
                } else {
                    onSameExists();
                }
            }
        });
    }

    /**
     * Builds the MapInfo from the fields collected by onPublishClick and writes it to
     * verified-maps under the extracted id, replacing any document already there. On success it
     * logs analytics and starts the icon upload, which continues the chain; on failure it shows an
     * error and hides the dialog.
     */
    private void publish() {
        AppLog.log("publish() called");
        // A second call while a write is pending returns without writing again.
        if (isPublishing) return;
        isPublishing = true;
        final MapInfo mapInfo = new MapInfo();
        // The map id field holds the whole space-stripped text, while the icon name and document
        // key use only the extracted id.
        mapInfo.setMapId(rawMapText);
        mapInfo.setIconName(mapId);
        mapInfo.setAuthorId(UserSession.getUid());
        mapInfo.setName(mapName);
        mapInfo.setShortDescription(shortDescription);
        mapInfo.setMain(mainDescription);
        mapInfo.setMilitaryMode(militaryMode);
        mapInfo.setBunnyhopMode(bunnyhopMode);
        mapInfo.setStatus(AppConfig.publishedMapStatus);
        // The publication time comes from TrueTime's network-synced clock rather than the device
        // clock.
        mapInfo.setTime(TrueTime.now().getTime());
        mapInfo.setMeta("NEW");
        mapInfo.setLinks(getLinkValues());
        firestore.collection("verified-maps")
                .document(getMapIdFromText(rawMapText))
                .set(mapInfo.toMap())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        logPublishEvent(mapInfo);
                        uploadIcon();
                        AppLog.log("map uploaded");
                        // The flag is cleared as soon as the upload starts; the rest of the chain
                        // runs in the upload callbacks.
                        isPublishing = false;
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                AppLog.log("map is not uploaded");
                AppLog.logError(e);
                isPublishing = false;
                Toast.makeText(PublishActivity.this, getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
                hideLoadingDialog();
            }
        });
    }

    /**
     * Sends a map_publish analytics event carrying the stored map id and name.
     */
    private void logPublishEvent(MapInfo mapInfo) {
        Bundle bundle = new Bundle();
        bundle.putString("map_id", mapInfo.getMapId());
        bundle.putString("map_name", mapInfo.getName());
        analytics.logEvent("map_publish", bundle);
    }

    public void onInfoClick(View v) {
        v.getId();
        showMessageDialog(0, 0);
    }

    /**
     * Shows a title and message from string resources, with a single OK button that only closes
     * the dialog.
     */
    private void showMessageDialog(int titleResId, int messageResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleResId);
        builder.setMessage(messageResId);
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }

    /**
     * Inflates one link row, keeps its EditText for getLinkValues and numbers its hint with the
     * new list size, so the first row shows 1.
     */
    private void addLinkField() {
        LinearLayout element = (LinearLayout) getLayoutInflater().inflate(R.layout.link_item, null);
        EditText editText = element.findViewById(R.id.linkEditText);
        linkEditTexts.add(editText);
        editText.setHint(String.format(getString(R.string.map_publish_link), linkEditTexts.size()));
        linksContainer.addView(element);
    }

    /**
     * Both dialog helpers check isShowing first, so repeated calls from the many exit paths have
     * no further effect.
     */
    private void showLoadingDialog() {
        if (!loadingDialog.isShowing()) {
            AppLog.log("showing loading dialog");
            loadingDialog.show();
        }
    }

    /**
     * Uses hide rather than dismiss so the same dialog can be shown again on the next attempt;
     * onPublishSuccess dismisses it before finishing.
     */
    private void hideLoadingDialog() {
        if (loadingDialog.isShowing()) {
            AppLog.log("hiding loading dialog");
            loadingDialog.hide();
        }
    }

    /**
     * Looks up the views, builds the loading dialog that every publishing step reuses, and wires
     * the id field callbacks.
     */
    private void initViews() {
        mainDescEditText = findViewById(R.id.publishMainDescEditText);
        shortDescEditText = findViewById(R.id.publishShortDescEditText);
        mapIdEditText = findViewById(R.id.publishMapIdEditText);
        mapIdErrorTextView = findViewById(R.id.publishMapIdErrorTextView);
        rulesCheckBox = findViewById(R.id.publishMapRulesCheckBox);
        gameIconImageView = findViewById(R.id.publishMapGameIconImageView);
        // Not cancelable, so the user cannot close it while a request chain runs; each step hides
        // it on failure.
        loadingDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.login_loading)
                .setView(getLayoutInflater().inflate(R.layout.loading_bar, null))
                .setCancelable(false)
                .create();
        mapIdErrorTextView.setText("");
        // onMapIdChanged clears the error and the confirmed flag. onLoadMapName re-checks the format and,
        // only when it passes, runs the remote validation that can set isIdValid.
        mapIdEditText.setOnLoadMapNameListener(new Callbacks() {
            @Override
            public void onMapIdChanged() {
                super.onMapIdChanged();
                mapIdErrorTextView.setText("");
                isIdValid = false;
                // The name read belongs to the old text, so publishing waits for the new one.
                mapName = "";
            }

            @Override
            public void onLoadMapName() {
                String mapIdTxt = mapIdEditText.getText().toString();
                mapIdTxt = mapIdTxt.replace(" ", "");
                // This local mapId shadows the field; the field changes only when onValidated
                // calls loadMapFromDrive.
                String mapId = getMapIdFromText(mapIdTxt);
                int errorCode = validateTxtInfo(mapIdTxt);
                // The flag is cleared before checking, so the text counts as unconfirmed until a
                // new validation succeeds.
                isIdValid = false;
                if (mapId.equals("") || errorCode != 0)
                    return;
                // Both results are posted with runOnUiThread before views or flags are touched.
                MapValidationTask validationTask = new MapValidationTask(mapId) {
                    @Override
                    public void onValidationFailed() {
                        super.onValidationFailed();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onNotValidated();
                            }
                        });
                    }

                    @Override
                    public void onValidationSucceeded() {
                        super.onValidationSucceeded();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onValidated();
                            }
                        });
                    }
                };
                validationTask.execute();
            }
        });
        linksContainer = findViewById(R.id.publishRootLinearLayout);
        mapInfoWebView = findViewById(R.id.publishMapInfoWebView);
        mapNameTextView = findViewById(R.id.publishMapNameTextView);
        authorTextView = findViewById(R.id.publishMapAuthorTextView);
        iconImageView = findViewById(R.id.publishMapIconImageView);
    }

    /**
     * Caches the Firebase singletons; icons are stored under the maps-icons folder of the default
     * bucket.
     */
    private void initFirebase() {
        firestore = FirebaseFirestore.getInstance();
        firebaseAuth = FirebaseAuth.getInstance();
        currentUser = firebaseAuth.getCurrentUser();
        storage = FirebaseStorage.getInstance();
        iconStorageRef = storage.getReference().child("maps-icons");
        analytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Returns one slot per link field, in field order. A blank field leaves a null slot, but when
     * all fields are blank an empty array is returned instead; e.g. fields "a", "" and "b" give
     * {"a", null, "b"}, while three blank fields give {}. Non-blank values keep their spaces.
     */
    private String[] getLinkValues() {
        String[] values = new String[linkEditTexts.size()];
        int emptyValues = 0;
        for (int i = 0; i < values.length; i++) {
            EditText linkEditText = linkEditTexts.get(i);
            AppLog.log("EditText #" + i + ": " + (linkEditText == null));
            String value = linkEditText.getText().toString();
            AppLog.log("EditText #" + i + ": " + linkEditText.getText().toString());
            if (value.replace(" ", "").equals(""))
                emptyValues++;
            else
                values[i] = value;
        }
        if (emptyValues == values.length)
            return new String[0];
        return values;
    }

    /**
     * Asks for confirmation before publishing without links; confirm continues with checkIsUnique,
     * and cancel just closes the dialog and leaves the form as it is.
     */
    private void showNoLinksDialog() {
        AppLog.log("showNoLinksAlertDialog() called");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.map_publish_empty_links);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkIsUnique();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * The auth listener is attached only while the activity is started and is removed in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    /**
     * Offers a chooser whose main option is a GET_CONTENT request for any image, with a gallery
     * PICK added as an extra choice; the result returns to onActivityResult under iconRequestCode.
     */
    public void onIconSelectClick(View v) {
        AppLog.log("onIconSelectClick() called");
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType("image/*");
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");
        Intent chooserIntent = Intent.createChooser(getContentIntent, getString(R.string.map_publish_icon));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
        startActivityForResult(chooserIntent, iconRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for the icon request is handled; a cancelled pick leaves the
        // previous icon in place.
        if (requestCode == iconRequestCode && resultCode == RESULT_OK) {
            if (data == null) {
                showMessageDialog(R.string.error, R.string.error_occured);
                return;
            }
            try {
                iconInputStream = getApplicationContext().getContentResolver().openInputStream(data.getData());
                // decodeStream returns null for unreadable data. The resulting exception is caught,
                // an error is shown, and the previous icon is kept.
                Bitmap bitmap = BitmapFactory.decodeStream(iconInputStream);
                iconInputStream.close();
                // Any other size is scaled to exactly 256 by 256 without filtering, so e.g. a 512
                // by 300 image is squeezed to 256 by 256, and createIconPreview can always crop
                // its fixed band.
                if (bitmap.getWidth() != 256 || bitmap.getHeight() != 256)
                    bitmap = Bitmap.createScaledBitmap(bitmap, 256, 256, false);
                // DENSITY_NONE stops the drawable from rescaling the bitmap for the screen
                // density.
                bitmap.setDensity(Bitmap.DENSITY_NONE);
                iconBitmap = bitmap;
                iconImageView.setImageDrawable(new BitmapDrawable(bitmap));
                // The game icon preview is the cropped band produced by createIconPreview.
                gameIconImageView.setImageDrawable(new BitmapDrawable(createIconPreview(iconBitmap)));
            } catch (Exception e) {
                AppLog.logError(e);
                showMessageDialog(R.string.error, R.string.error_occured);
            }
        }
    }

    private Bitmap createIconPreview(Bitmap bitmap) {
        try {
            // The preview is the middle band of the 256 by 256 icon: rows 64 to 191, a 256 by 128
            // strip. It is then scaled to iconWidth by iconHeight. If cropping fails, the
            // terrain drawable is used instead.
            Bitmap cropped = Bitmap.createBitmap(bitmap, 0, 64, 256, 128);
            return Bitmap.createScaledBitmap(cropped, AppConfig.iconWidth, AppConfig.iconHeight, false);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
            AppLog.logError(e);
            return BitmapFactory.decodeResource(getResources(), R.drawable.ic_terrain);
        }
    }

    /**
     * Compresses the icon to PNG and stores it as maps-icons/<id>.png. A failure only hides the
     * dialog, and the map document stays written; success continues with createRatingDocument.
     */
    private void uploadIcon() {
        AppLog.log("uploading map icon");
        showLoadingDialog();
        final String iconName = getMapIdFromText(rawMapText) + ".png";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output.
        iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] data = baos.toByteArray();
        iconStorageRef.child(iconName).putBytes(data)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        AppLog.log("map icon uploading failed");
                        hideLoadingDialog();
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        AppLog.log("map icon uploaded");
                        createRatingDocument();
                    }
                })
                .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                        // Percent of bytes sent, e.g. 512 of 2048 bytes gives 25.0; it is only
                        // logged.
                        float progress = taskSnapshot.getBytesTransferred() * 100.0F / taskSnapshot.getTotalByteCount();
                        AppLog.log("upload progress: " + progress);
                    }
                });
    }

    /**
     * Writes maps-infos/<mapId> with a rating of 0, replacing any existing document. On success it
     * hides the dialog and updates the user record; on failure it shows an error.
     */
    private void createRatingDocument() {
        AppLog.log("createRatingDocument() called");
        final HashMap<String, Object> ratingData = new HashMap<>();
        ratingData.put("rating", 0);
        firestore.collection("maps-infos").document(mapId)
                .set(ratingData)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        hideLoadingDialog();
                        updateUserRecord();
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(PublishActivity.this, getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
                hideLoadingDialog();
            }
        });
    }

    /**
     * Records the publication time in UserSession and writes the whole session map to users/<uid>,
     * replacing the stored document. Success shows the published message and closes the activity;
     * failure shows an error and keeps the activity open.
     */
    public void updateUserRecord() {
        UserSession.addPublication(TrueTime.now().getTime());
        firestore.collection("users").document(UserSession.getUid())
                .set(UserSession.toMap())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            onPublishSuccess();
                        } else {
                            Toast.makeText(PublishActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                            AppLog.logError(task.getException());
                        }
                    }
                });
    }

    public void onRulesClick(View v) {
        startActivity(new Intent(this, RulesActivity.class));
    }

    private void onPublishSuccess() {
        Toast.makeText(this, getString(R.string.map_publish_published), Toast.LENGTH_LONG).show();
        // dismiss releases the loading dialog before finish, unlike the hide used elsewhere.
        loadingDialog.dismiss();
        finish();
    }

    // receives the file name shown on the Drive page and extracts the map name from it
    class HtmlParser {
        /**
         * This annotation is what lets page script call the method through the HTMLOUT bridge.
         */
        @JavascriptInterface
        public void parseHTML(String html) {
            // The bridge runs on a background thread; views are touched on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppLog.log("parseHTML result: " + html);
                    // The text is split at every dot and accepted only when the last piece equals
                    // AppConfig.mapFileExtension. The name is all earlier pieces joined back with dots, so
                    // "my.map.X" with mapFileExtension "X" yields "my.map". Any other ending is treated as an
                    // invalid id.
                    String[] nodes = html.split("\\.");
                    if (nodes[nodes.length - 1].equals(AppConfig.mapFileExtension)) {
                        String name = "";
                        for (int i = 0; i < nodes.length - 2; i++) {
                            name += nodes[i] + ".";
                        }
                        name += nodes[nodes.length - 2];
                        AppLog.log("map name loaded: " + mapName);
                        mapName = name;

                        onMapNameLoaded();
                    } else {
                        AppLog.log("id is not valid");
                        onNotValidated();
                    }
                }
            });
        }
    }

}
