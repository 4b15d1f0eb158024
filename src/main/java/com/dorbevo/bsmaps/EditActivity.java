/*
 * Lets the user edit and publish a map. The info text typed into mapIdEdit is checked locally by
 * validateMapInfo and remotely by MapValidationTask. The Drive view page for the extracted id is
 * then loaded into a WebView, and HtmlBridge reads the file title back to obtain the map name.
 * onPublishClick gates publishing on an icon bitmap, valid info text, a loaded map name, accepted
 * rules and non-blank descriptions, and warns when no links are given. It then runs a chain of
 * asynchronous steps, each started from the previous step's success callback: write the map
 * document, upload the icon, create the rating document, rewrite the user record, then finish. The
 * flags mapValidated, mapNameLoaded and pageLoaded are shared by the edit-text callbacks, the
 * WebView client and the publish path, and are reset when the info text changes or a new page load
 * begins.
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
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
import java.util.Map;

public class EditActivity extends AppCompatActivity
{
    /**
     * Registered on the WebView as window.HTMLOUT. The script injected in onPageFinished passes
     * the inner HTML of the Drive file title element to parseHTML, which either turns it into
     * mapName or reports the id as not valid.
     */
    class HtmlBridge
    {
        @JavascriptInterface
        public void parseHTML(String html)
        {
            // The bridge runs on a background thread; views are touched on the UI thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AppLog.log("parseHTML result: " + html);

                    // A title such as "my.map.v2.<mapFileExtension>" splits into [my, map, v2, <mapFileExtension>]. Only
                    // a last part equal to AppConfig.mapFileExtension is accepted.
                    String[] parts = html.split("\\.");
                    // the last part of the file name must be the expected extension
                    if (parts[parts.length - 1].equals(AppConfig.mapFileExtension))
                    {
                        // Rebuilds the name from every part except the extension, joined by dots.
                        // For [my, map, v2, ext] the loop runs for i = 0 and 1, giving "my.map.",
                        // and then appends parts[2], giving "my.map.v2".
                        String name = "";

                        //rebuilding map name
                        for (int i = 0; i < parts.length - 2; i++)
                        {
                            name += parts[i] + ".";
                        }
                        name += parts[parts.length - 2];

                        AppLog.log("map name loaded: " + mapName);


                        // mapName is assigned before onMapNameLoaded runs; that method shows the
                        // name and sets mapNameLoaded, the flag onPublishClick waits for.
                        mapName = name;
                        onMapNameLoaded();
                    }
                    else
                    {
                        AppLog.log("id is not valid");
                        // A title that does not end with the map extension is treated as an
                        // invalid id, so mapValidated is cleared and the id error text is shown.
                        onNotValidated();
                    }
                }
            });
        }
    }

    /**
     * mapId is the value after '=' on the third line of the info text. It is the document id under
     * maps-infos and blocked-maps and the icon file name. The two description fields hold the
     * values that are checked and then published.
     */
    private String mainDescription, shortDescription, mapId;
    /**
     * Stays empty until HtmlBridge reads a title; onPageFinished treats a non-empty value as "name
     * already known".
     */
    public String mapName = "";
    private LinearLayout linksLayout;
    private ImageView iconView, iconPreview;
    private InputStream iconStream;
    /**
     * Set from the icon cache in populateFields or from a picked image. onPublishClick refuses to
     * start while it is null, and uploadIcon compresses it.
     */
    private Bitmap iconBitmap;

    private CheckBox rulesCheckBox;

    /**
     * Request code passed to startActivityForResult; onActivityResult only handles results that
     * carry it.
     */
    private final int iconRequestCode = 526;

    private FirebaseFirestore firestore;
    private FirebaseAuth auth;
    private FirebaseAuth.AuthStateListener authListener;
    private FirebaseUser user;
    private FirebaseStorage storage;
    /**
     * Storage folder for icons; each icon is stored in it as "<mapId>.png".
     */
    private StorageReference iconRef;
    private FirebaseAnalytics analytics;

    private TextView mapNameView, authorView, errorView;
    private WebView mapInfoWebView;
    /**
     * mapInfoText is the space-stripped info text captured at publish time. publish stores it as
     * the map id and extracts the Firestore document id from it again.
     */
    private String mapInfoText = "", statusText = "";
    /**
     * pageLoaded makes onPageFinished inject the title script on the first finish after
     * loadMapPage. mapValidated records whether MapValidationTask accepted the current id.
     * mapNameLoaded records whether mapName belongs to the current text.
     */
    private boolean pageLoaded = false, mapValidated = false, uniqueChecked = false, militaryMode, bunnyhopMode, mapNameLoaded;
    private MapIdEditText mapIdEdit;
    private EditText shortDescEdit, mainDescEdit;
    private AlertDialog loadingDialog;

    /**
     * Number of link fields to create. It is derived from the user status in onCreate and starts
     * at 1 for statuses with no matching case.
     */
    private int linkCount = 1;

    /**
     * Link inputs in creation order; collectLinks reads them in this order, so slot i of the
     * published links belongs to field i.
     */
    ArrayList<EditText> linkFields;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Fabric.with(this, new Crashlytics());
        // The theme must be applied before super.onCreate and setContentView so that the inflated
        // layout uses it.
        if (AppConfig.themeMode == 1)
        {
            setTheme(R.style.AppThemeDark);
        }
        else
        {
            setTheme(R.style.AppThemeLight);
            // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR exists from API 26, so the light navigation bar
            // is only requested there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_publish);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Views are bound before the auth listener and populateFields run, because both write to
        // these views.
        bindViews();

        initFirebase();

        // Registered in onStart and removed in onStop. On every auth change it refreshes auth and
        // user and re-shows the session nickname as the author.
        authListener = new FirebaseAuth.AuthStateListener()
        {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth)
            {
                auth = firebaseAuth;
                user = auth.getCurrentUser();
                authorView.setText(UserSession.getNickname());
            }
        };

        linkFields = new ArrayList<>();


        linkCount = 1;
        // Statuses 0 to 3 pick a count from AppConfig. Any other value keeps 1, unless the status
        // is 9 or more, which overrides the count to 4. For example, status 5 gives 1, and status
        // 9 matches no case but then gets 4.
        switch ((int)UserSession.getStatus())
        {
            case 0:
                linkCount = AppConfig.statusNormal;
                break;
            case 1:
                linkCount = AppConfig.statusMapper;
                break;
            case 2:
                linkCount = AppConfig.statusPro;
                break;
            case 3:
                linkCount = AppConfig.statusSpecial;
                break;
        }
        if (UserSession.getStatus() >= 9L)
        {
            linkCount = 4;
        }

        AppLog.log("user links count: " + linkCount + "; status: " + (int) UserSession.getStatus());


        // One field is added per allowed link; the hints are numbered from 1 in the order the
        // fields are added.
        for (int i = 0; i < linkCount; i++)
        {
            addLinkField();
        }

        // JavaScript and the HTMLOUT interface are set up before any page is loaded, so the
        // injected call can reach HtmlBridge.
        mapInfoWebView.getSettings().setJavaScriptEnabled(true);
        mapInfoWebView.addJavascriptInterface(new HtmlBridge(), "HTMLOUT");

        mapInfoWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // If the name is already known and the script has already run for this load, a
                // later finish only re-shows the name. Otherwise pageLoaded is set and the
                // title-reading script is injected. Because loadMapPage clears pageLoaded, the
                // first finish after each load always runs the script.
                if (!mapName.equals("") && pageLoaded)
                {
                    onMapNameLoaded();
                }
                else
                {
                    pageLoaded = true;
                    // hands the file title element of the Drive page to HtmlBridge
                    mapInfoWebView.loadUrl("javascript:window.HTMLOUT.parseHTML((document.getElementsByClassName('ndfHFb-c4YZDc-Wrql6b-V1ur5d ndfHFb-c4YZDc-Wrql6b-V1ur5d-hpYHOb')[0].innerHTML));");
                }

            }
        });

        // Runs last because it fills views bound above.
        populateFields();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.publish, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_publish_rules:
                startActivity(new Intent(this, RulesActivity.class));
                break;
            case R.id.menu_publish_done:
                onPublishClick(null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Prefills the form from AppConfig.openedMap; when no map is open, every field is left as the
     * layout defines it.
     */
    private void populateFields()
    {
        MapInfo map = AppConfig.openedMap;
        if (map != null)
        {
            mapIdEdit.setText(map.getTxtInfo());
            mapNameView.setText(map.getName());
            authorView.setText(UserSession.getNickname());
            MapIconCache.loadIcon(map, iconView);
            // loadIcon sets a downloaded icon later (one not cached yet or cached over three hours
            // ago), so the bitmap comes from the cached file; with none, the user picks an icon.
            iconBitmap = MapIconCache.loadCachedIcon(map);

            if (iconBitmap != null)
            {
                // Only the preview gets the cropped, scaled copy; iconBitmap keeps the full cached
                // image, and that is what uploadIcon sends.
                iconPreview.setImageBitmap(MapIconCache.cropAndScale(iconBitmap));
            }

            mainDescEdit.setText(map.getMain());
            shortDescEdit.setText(map.getShortDescription());
        }
    }

    /**
     * Clears both flags so that the next onPageFinished injects the title script and publishing
     * waits for the name of this id.
     */
    void loadMapPage()
    {
        mapNameLoaded = false;
        pageLoaded = false;
        mapId = extractMapId(mapIdEdit.getText().toString());
        String url = String.format("https://drive.google.com/file/d/%1s/view", mapId);
        mapInfoWebView.loadUrl(url);

    }

    /**
     * Returns the text after the first '=' on the third line. For "a=1\nb=2\nc=XYZ" it returns
     * "XYZ", and for a third line "c=x=y" it returns "x". With fewer than three lines, or no '='
     * on the third, the exception is caught and "" is returned.
     */
    private String extractMapId(String s)
    {
        AppLog.log("getMapIdFromTxt() called; s: " + s);
        String id = "";
        try
        {
            String[] lines = s.split("\n");
            String[] keyValue = lines[2].split("=");
            id = keyValue[1];
            AppLog.log("id: " + id);
        }
        catch (Exception e)
        {
            AppLog.log("error getting map id");
        }
        return id;
    }

    /**
     * Returns 0 when the text is valid. Otherwise it returns a code and writes the matching
     * message to errorView. The code is 1 for a line count other than 3, 10+i when line i does not
     * split into exactly two parts around '=', 20+i when the key differs from
     * AppConfig.shareParts[i], 30+i when the value is blank, and 40+i when the value has a
     * disallowed character. The first failure stops the checks; for example, a wrong key on the
     * second line returns 21.
     */
    public int validateMapInfo(String info)
    {
        AppLog.log("isTxtInfoValid() called");
        String[] rows = info.split("\n");
        // String.split drops trailing empty strings, so a text ending in a newline, such as
        // "a=1\nb=2\nc=3\n", still counts as three rows.
        if (rows.length != 3)
        {
            errorView.setText(getString(R.string.map_publish_error_lines));
            return 1;

        }
        else
        {
            int errorCode = 0;
            loop:
            for (int i = 0; i < rows.length; i++)
            {
                String[] parameter = rows[i].split("=");
                if (parameter.length != 2)
                {
                    errorView.setText(String.format(getString(R.string.map_publish_error_line), (i + 1) + ""));
                    errorCode = 10 + i;
                    break loop;
                }
                else
                {

                    //проверка названия параметра
                    if (!parameter[0].equals(AppConfig.shareParts[i]))
                    {
                        errorView.setText(String.format(getString(R.string.map_publish_error_line_parameter), parameter[0], (i + 1) + ""));
                        errorCode += 20 + i;
                        break loop;
                    }

                    //проверка наличия параметра
                    if (parameter[1].replace(" ", "").equals(""))
                    {
                        errorView.setText(String.format(getString(R.string.map_publish_error_line_value), (i + 1) + ""));
                        errorCode += 30 + i;
                        break loop;
                    }

                    //проверка значения параметра
                    switch (i)
                    {
                        case 0:
                            // Each value is split into single characters. An empty element, if
                            // split produces one, passes the check because indexOf("") returns 0.
                            // The first line allows digits and commas, the second digits and '-',
                            // and the third ASCII letters, digits, '-' and '_'.
                            String[] modeChars = parameter[1].split("");
                            String allowedModeChars = "1234567890,";
                            for (int j = 0; j < modeChars.length; j++)
                            {
                                if (allowedModeChars.indexOf(modeChars[j]) == -1)
                                {
                                    errorView.setText(String.format(getString(R.string.map_publish_error_line_value), (i + 1) + ""));
                                    errorCode += 40 + i;
                                    break loop;
                                }
                            }
                            break;
                        case 1:
                            String[] hashChars = parameter[1].split("");
                            String allowedHashChars = "-1234567890";
                            for (int j = 0; j < hashChars.length; j++)
                            {
                                if (allowedHashChars.indexOf(hashChars[j]) == -1)
                                {
                                    errorView.setText(String.format(getString(R.string.map_publish_error_line_value), (i + 1) + ""));
                                    errorCode += 40 + i;
                                    break loop;
                                }
                            }
                            break;
                        case 2:
                            String[] token = parameter[1].split("");
                            String tokenChecker = "-_1234567890qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM";
                            for (int j = 0; j < token.length; j++)
                            {
                                if (tokenChecker.indexOf(token[j]) == -1)
                                {
                                    errorView.setText(String.format(getString(R.string.map_publish_error_line_value), (i + 1) + ""));
                                    errorCode += 40 + i;
                                    break loop;
                                }
                            }
                            break;

                    }

                }

            }
            return errorCode;
        }
    }

    /**
     * Runs on the UI thread, either from HtmlBridge or from onPageFinished.
     */
    public void onMapNameLoaded()
    {
        AppLog.log("onMapNameLoaded() called");

        mapNameView.setText(mapName);
        mapNameLoaded = true;
    }

    /**
     * The checks run in this order: icon present, valid info text, map name loaded, rules
     * accepted, non-empty id, non-blank short description, non-blank main description, then links.
     * When the name is not loaded yet, the method only hides the loading dialog.
     */
    public void onPublishClick(View v)
    {
        if (iconBitmap != null)
        {
            AppLog.log("start publishing");


            // Spaces are stripped before validation. mapInfoText keeps this stripped form, and
            // publish stores it.
            mapInfoText = mapIdEdit.getText().toString().replace(" ", "");
            if (validateMapInfo(mapInfoText) != 0)
            {
                hideLoading();

                Toast.makeText(this, errorView.getText().toString(), Toast.LENGTH_LONG).show();
            }
            else
            {
                mapId = extractMapId(mapInfoText);

                // These space-stripped copies are only used for the blank checks; once a check
                // passes, the field is replaced below by the full text as typed.
                mainDescription = mainDescEdit.getText().toString().replace(" ", "");
                shortDescription = shortDescEdit.getText().toString().replace(" ", "");
                boolean rulesAccepted = rulesCheckBox.isChecked();

                // Publishing requires the map name from the Drive page, which is set by
                // onMapNameLoaded.
                if (!mapNameLoaded)
                {
                    hideLoading();
                }
                else
                {
                    if (!rulesAccepted)
                    {
                        Toast.makeText(this, getString(R.string.map_publish_not_accepted), Toast.LENGTH_LONG).show();
                        hideLoading();
                    }
                    else
                    {
                        if (mapId.equals(""))
                        {
                            ToastHelper.showToast(getString(R.string.map_publish_error_id), Toast.LENGTH_SHORT, this);
                        }
                        else
                        {

                            if (!shortDescription.equals(""))
                            {
                                shortDescription = shortDescEdit.getText().toString();
                                if (!mainDescription.equals(""))
                                {
                                    mainDescription = mainDescEdit.getText().toString();

                                    // An empty array means every link field was blank.
                                    String[] links = collectLinks();
                                    if (links.length == 0)
                                    {
                                        showNoLinksDialog();
                                    }
                                    else
                                    {
                                        // With at least one link, publishing goes straight on;
                                        // with none, showNoLinksDialog asks first and continues
                                        // the same way on confirm.
                                        checkIsUnique();
                                    }
                                }
                                else
                                {
                                    ToastHelper.showToast(getString(R.string.map_publish_error_short_description), Toast.LENGTH_SHORT, this);
                                    hideLoading();
                                }

                            }
                            else
                            {
                                ToastHelper.showToast(getString(R.string.map_publish_error_main_description), Toast.LENGTH_SHORT, this);
                                hideLoading();
                            }
                        }
                    }


                }
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.map_publish_error_icon), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * mapNameLoaded is left untouched here; onMapIdChanged and loadMapPage clear it.
     */
    private void onNotValidated()
    {
        AppLog.log("onNotValidated() called");
        mapValidated = false;
        errorView.setText(R.string.map_publish_error_id);
    }

    /**
     * Once the id is accepted, the Drive page is loaded so that HtmlBridge can read the map name.
     */
    private void onValidated()
    {
        AppLog.log("onValidated() called");
        mapValidated = true;
        errorView.setText("");
        loadMapPage();
    }

    /**
     * When the current id was already validated while typing, publishing starts at once. Otherwise
     * MapValidationTask checks it first, and its callbacks switch to the UI thread with
     * runOnUiThread before touching views. On failure the loading dialog is hidden and the chain
     * stops.
     */
    private void onUnique()
    {
        AppLog.log("onUnique() called");
        uniqueChecked = true;
        if (!mapValidated)
        {
            MapValidationTask task = new MapValidationTask(mapId)
            {

                @Override
                public void onValidationFailed()
                {
                    super.onValidationFailed();
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onNotValidated();
                            hideLoading();
                        }
                    });
                }

                @Override
                public void onValidationSucceeded()
                {
                    super.onValidationSucceeded();
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // loadMapPage only starts a new page load. publish runs right after
                            // it, using the mapName that was already required to be loaded before
                            // this point.
                            onValidated();
                            publish();
                        }
                    });
                }
            };
            task.execute();
        }
        else
        {
            publish();
        }
    }

    /**
     * The loading dialog shown here stays up until a step of the publish chain hides it.
     */
    private void checkIsUnique()
    {
        AppLog.log("checkIsUnique() called. redirecting to onUnique()");
        showLoading();
        onUnique();
    }

    /**
     * Builds the MapInfo from fields captured in onPublishClick. The full info text goes into the
     * map id and the extracted id into the icon name. The icon upload only starts after this write
     * succeeds.
     */
    private void publish()
    {
        AppLog.log("publish() called");

        final MapInfo currentMap = new MapInfo();

        currentMap.setMapId(mapInfoText);
        currentMap.setIconName(mapId);
        currentMap.setAuthorId(UserSession.getUid());
        currentMap.setName(mapName);
        currentMap.setShortDescription(shortDescription);
        currentMap.setMain(mainDescription);
        currentMap.setMilitaryMode(militaryMode);
        currentMap.setBunnyhopMode(bunnyhopMode);
        currentMap.setStatus(AppConfig.publishedMapStatus);
        currentMap.setTime(TrueTime.now().getTime());
        currentMap.setMeta("UPD");
        // The array holds one slot per link field, with null in the slot of each blank field.
        currentMap.setLinks(collectLinks());


        // The document id is extracted from mapInfoText again, so it equals mapId as set in
        // onPublishClick. Firestore's set replaces any existing document with that id.
        firestore.collection("blocked-maps").document(extractMapId(mapInfoText)).set(currentMap.toMap()).addOnSuccessListener(new OnSuccessListener<Void>()
        {
            @Override
            public void onSuccess(Void aVoid)
            {
                logPublishEvent(currentMap);
                uploadIcon();

                AppLog.log( "map uploaded");
            }
        }).addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(@NonNull Exception e)
            {
                AppLog.log( "map is not uploaded");
                AppLog.logException(e);
                Toast.makeText(EditActivity.this,getString(R.string.error_occured),Toast.LENGTH_SHORT).show();
                hideLoading();
            }
        });

    }

    /**
     * map_id carries MapInfo's map id, which publish set to the full info text rather than the
     * extracted id.
     */
    private void logPublishEvent(MapInfo map)
    {
        Bundle bundle = new Bundle();
        bundle.putString("map_id", map.getMapId());
        bundle.putString("map_name", map.getName());
        analytics.logEvent("map_publish", bundle);
    }

    public void onInfoClick(View v)
    {
        switch (v.getId())
        {

        }
        showDialog(0, 0);
    }

    /**
     * Title and message are string resource ids; the single OK button only closes the dialog.
     */
    private void showDialog(int title, int message)
    {
        AlertDialog.Builder infoDialog = new AlertDialog.Builder(this);
        infoDialog.setTitle(title);
        infoDialog.setMessage(message);
        infoDialog.setPositiveButton(R.string.ok, null);

        infoDialog.create().show();
    }

    /**
     * The row is inflated without a parent and then appended to linksLayout. The hint is formatted
     * after the add, so the third field gets number 3.
     */
    private void addLinkField()
    {
        LinearLayout linkRoot = (LinearLayout) getLayoutInflater().inflate(R.layout.link_item, null);
        EditText linkEdit = linkRoot.findViewById(R.id.linkEditText);
        linkFields.add(linkEdit);
        linkEdit.setHint(String.format(getString(R.string.map_publish_link), linkFields.size()));

        linksLayout.addView(linkRoot);
    }

    /**
     * The isShowing guards make repeated show or hide calls harmless.
     */
    private void showLoading()
    {
        if (!loadingDialog.isShowing())
        {
            loadingDialog.show();
        }
    }

    /**
     * Hiding keeps the dialog instance for reuse; only onPublished dismisses it.
     */
    private void hideLoading()
    {
        if (loadingDialog.isShowing())
        {
            loadingDialog.hide();
        }
    }


    private void bindViews()
    {
        mainDescEdit = findViewById(R.id.publishMainDescEditText);
        shortDescEdit = findViewById(R.id.publishShortDescEditText);
        mapIdEdit = findViewById(R.id.publishMapIdEditText);
        errorView = findViewById(R.id.publishMapIdErrorTextView);
        rulesCheckBox = findViewById(R.id.publishMapRulesCheckBox);

        iconPreview = findViewById(R.id.publishMapGameIconImageView);


        // Not cancelable, so the user cannot close it while a publish step is running.
        loadingDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.login_loading)
                .setView(getLayoutInflater().inflate(R.layout.loading_bar, null))
                .setCancelable(false)
                .create();

        errorView.setText("");


        mapIdEdit.setOnLoadMapNameListener(new Callbacks()
        {
            @Override
            public void onMapIdChanged()
            {
                // Any edit invalidates the earlier remote check as well as the name.
                super.onMapIdChanged();
                errorView.setText("");
                mapValidated = false;
                // The name read belongs to the old text, so publishing waits for the new one.
                mapNameLoaded = false;
            }

            @Override
            public void onLoadMapName()
            {
                // Spaces are stripped the same way as in onPublishClick, so both paths validate
                // identical text.
                String info = mapIdEdit.getText().toString().replace(" ", "");
                mapId = extractMapId(info);

                int error = validateMapInfo(info);
                // Cleared before the asynchronous check starts, so a result from earlier text
                // cannot be used while this one is pending.
                mapValidated = false;
                // The remote check runs only when an id was extracted and the local checks passed;
                // otherwise errorView already holds the message from validateMapInfo.
                if (!mapId.equals("") && error == 0)
                {
                    MapValidationTask task = new MapValidationTask(mapId)
                    {

                        @Override
                        public void onValidationFailed()
                        {
                            super.onValidationFailed();
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    onNotValidated();
                                }
                            });
                        }

                        @Override
                        public void onValidationSucceeded()
                        {
                            super.onValidationSucceeded();
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    onValidated();
                                }
                            });
                        }
                    };
                    task.execute();
                }
            }
        });
        linksLayout = findViewById(R.id.publishRootLinearLayout);
        mapInfoWebView = findViewById(R.id.publishMapInfoWebView);
        mapNameView = findViewById(R.id.publishMapNameTextView);
        authorView = findViewById(R.id.publishMapAuthorTextView);
        iconView = findViewById(R.id.publishMapIconImageView);
    }

    private void initFirebase()
    {
        firestore = FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();
        user = auth.getCurrentUser();
        storage = FirebaseStorage.getInstance();
        // All icons share this folder; uploadIcon adds the file name per map.
        iconRef = storage.getReference().child("maps-icons");
        analytics = FirebaseAnalytics.getInstance(this);
    }

    private String[] collectLinks()
    {
        // An empty array is returned only when every field is blank after removing spaces.
        // Otherwise there is one slot per link field, and a blank field leaves null in its slot.
        String[] links = new String[linkFields.size()];
        int emptyCount = 0;
        for (int i = 0; i < links.length; i++)
        {
            String current = linkFields.get(i).getText().toString().replace(" ", "");
            if (current.equals(""))
            {
                emptyCount++;
            }
            else
            {
                // Emptiness is tested on the space-stripped text, but the stored link is the text
                // as typed. So "  " counts as blank, while " a b " is stored as " a b ".
                links[i] = linkFields.get(i).getText().toString();
            }
        }
        if (emptyCount == links.length)
        {
            return new String[0];
        }

        return links;
    }

    /**
     * Confirm continues publishing through checkIsUnique. Cancel only closes the dialog and leaves
     * the form as it is, so the user can add links.
     */
    private void showNoLinksDialog()
    {
        AppLog.log("showNoLinksAlertDialog() called");

        AlertDialog.Builder noLinksDialog = new AlertDialog.Builder(this);
        noLinksDialog.setTitle(R.string.warning);
        noLinksDialog.setMessage(R.string.map_publish_empty_links);
        noLinksDialog.setCancelable(false);
        noLinksDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                checkIsUnique();
            }
        });
        noLinksDialog.setNegativeButton(R.string.cancel, null);
        noLinksDialog.create().show();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with the removal in onStop, so the listener is only active while the activity is
        // visible.
        auth.addAuthStateListener(authListener);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (authListener != null)
        {
            auth.removeAuthStateListener(authListener);
        }
    }

    /**
     * Opens a chooser built from a GET_CONTENT image request, with the gallery PICK intent offered
     * as an extra option; the chosen image returns to onActivityResult under iconRequestCode.
     */
    public void onIconSelectClick(View v)
    {
        AppLog.log("onIconSelectClick() called");

        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType("image/*");

        Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickImageIntent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(getContentIntent, getString(R.string.map_publish_icon));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickImageIntent});

        startActivityForResult(chooserIntent, iconRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, and cancelled picks, are ignored and the current icon
        // is kept.
        if (requestCode == iconRequestCode && resultCode == RESULT_OK)
        {
            if (data == null)
            {
                showDialog(R.string.error, R.string.error_occured);
            }
            else
            {
                try
                {
                    iconStream = getApplicationContext().getContentResolver().openInputStream(data.getData());

                    // decodeStream returns null for data it cannot decode. The exception that
                    // follows is caught below and an error is shown, so the previous icon stays.
                    Bitmap bitmap = BitmapFactory.decodeStream(iconStream);
                    iconStream.close();
                    // An image of any other size is scaled to exactly 256x256, ignoring aspect
                    // ratio. For example, 512x256 and 200x100 both become 256x256.
                    if (bitmap.getWidth() != 256 || bitmap.getHeight() != 256)
                    {
                        bitmap = Bitmap.createScaledBitmap(bitmap, 256, 256, false);
                    }

                    // DENSITY_NONE keeps the bitmap from being rescaled for the screen density
                    // when drawn, so it shows at 256x256 pixels.
                    bitmap.setDensity(Bitmap.DENSITY_NONE);
                    iconBitmap = bitmap;
                    iconView.setImageDrawable(new BitmapDrawable(bitmap));

                    // The preview shows the cropped thumbnail, while iconBitmap keeps the full
                    // 256x256 image for upload.
                    iconPreview.setImageDrawable(new BitmapDrawable(makeIconThumbnail(iconBitmap)));
                }
                catch (Exception e)
                {
                    AppLog.logException(e);
                    showDialog(R.string.error, R.string.error_occured);
                }
            }
        }
    }

    /**
     * Called with the 256x256 iconBitmap from onActivityResult, so the crop fits there.
     */
    private Bitmap makeIconThumbnail(Bitmap bitmap)
    {
        try
        {
            // This crops the 256x128 band at rows 64–191 and then scales it to iconWidth x
            // iconHeight. The source must be at least 256 wide and 192 tall. A smaller image
            // throws, and the fallback ic_terrain bitmap is returned after a toast.
            bitmap = Bitmap.createBitmap(bitmap, 0, 64, 256, 128);
            return Bitmap.createScaledBitmap(bitmap,AppConfig.iconWidth,AppConfig.iconHeight,false);
        }
        catch (Exception e)
        {
            Toast.makeText(this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
            AppLog.logException(e);
            return BitmapFactory.decodeResource(getResources(), R.drawable.ic_terrain);
        }
    }

    /**
     * The icon is uploaded as a PNG named after mapId. On failure only the loading dialog is
     * hidden and the chain stops; on success it continues with createRatingDocument.
     */
    private void uploadIcon()
    {
        AppLog.log("uploading map icon");
        showLoading();
        String name = mapId + ".png";

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);

        byte[] bitmapBytes = output.toByteArray();

        UploadTask uploadTask = iconRef.child(name).putBytes(bitmapBytes);

        uploadTask.addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(@NonNull Exception exception)
            {
                AppLog.log("map icon uploading failed");

                hideLoading();
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>()
        {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot)
            {
                AppLog.log("map icon uploaded");
                createRatingDocument();

            }
        }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>()
        {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot)
            {
                // Percentage of bytes sent so far; for example, 512 of 2048 bytes gives 25.0.
                float progress = (100.0f * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());
                AppLog.log("upload progress: " + progress);
            }
        });
    }

    /**
     * Writes {rating: 0} to maps-infos/<mapId>. Because set replaces the document, a map that is
     * published again starts from a zero rating. The dialog is hidden before the user record write
     * starts.
     */
    private void createRatingDocument()
    {
        AppLog.log("createRatingDocument() called");
        Map<String, Object> data = new HashMap<>();
        data.put("rating", 0);
        firestore.collection("maps-infos").document(mapId).set(data).addOnSuccessListener(new OnSuccessListener<Void>()
        {
            @Override
            public void onSuccess(Void aVoid)
            {
                hideLoading();
                updateUserRecord();
            }
        }).addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(@NonNull Exception e)
            {
                Toast.makeText(EditActivity.this, getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
                hideLoading();
            }
        });
    }

    /**
     * Overwrites users/<uid> with the session's current map. Only a successful write reaches
     * onPublished; on failure a toast is shown and the activity stays open.
     */
    public void updateUserRecord()
    {
        firestore.collection("users").document(UserSession.getUid()).set(UserSession.toMap()).addOnCompleteListener(new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(@NonNull Task<Void> task)
            {
                if (task.isSuccessful())
                {
                    onPublished();
                }
                else
                {
                    Toast.makeText(EditActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                    AppLog.logException(task.getException());
                }
            }
        });
    }

    public void onRulesClick(View v)
    {
        startActivity(new Intent(this, RulesActivity.class));
    }

    /**
     * Dismisses the dialog for good, because the activity finishes right after.
     */
    private void onPublished()
    {
        Toast.makeText(this, getString(R.string.map_publish_published), Toast.LENGTH_LONG).show();
        loadingDialog.dismiss();
        finish();
    }
}
