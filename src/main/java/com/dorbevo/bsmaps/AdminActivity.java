/*
 * Shows administrators a paged list of map documents read from a Firestore collection, where each
 * row opens a detail screen for that map. The fields collection, orderField, direction and
 * onlyFilter together define the query. The filter dialog changes them, and refresh() applies them
 * by fetching remote config, clearing the list and loading the first page again. Further pages are
 * loaded when the scroll view reports the end and continue after lastDocument. The loading flag
 * keeps page loads from overlapping.
 */
package com.dorbevo.bsmaps;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.storage.FirebaseStorage;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Map;

public class AdminActivity extends AppCompatActivity {

	private FirebaseAuth auth;
	private com.google.firebase.auth.FirebaseUser user;
	private FirebaseStorage storage;
	private LinearLayout mapsList;
	private DynamicLoadingScrollView scrollView;
	private FirebaseFirestore firestore;
	/**
	 * Set while a Firestore query is in flight. While it is set, loadMaps and refreshData(false)
	 * do nothing.
	 */
	private boolean loading = false;
	private FirebaseRemoteConfig remoteConfig;
	private ArrayList<MapInfo> maps;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * An empty onlyFilter means no filter on the "meta" field. Otherwise only documents whose
	 * "meta" equals this value are loaded.
	 */
	private String collection = "verified-maps", orderField = "time", onlyFilter = "";
	private Query.Direction direction = Query.Direction.DESCENDING;
	private DocumentSnapshot lastDocument;
	/**
	 * Starts true to match the DESCENDING default above. The OK handler in the filter dialog keeps
	 * it in step with direction.
	 */
	private boolean invertFilter = true;
	/**
	 * Holds the checked state of the five "only" switches in the order new, ver, ban, upd, del. It
	 * survives between dialog openings so the last choice can be restored.
	 */
	private boolean[] filterStates = new boolean[5];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Fabric.with(this, new Crashlytics());
		if (UserSession.getStatus() < 9L) {
			finish();
		}
		// The theme is chosen before super.onCreate so that it applies to the views inflated by
		// setContentView.
		if (AppConfig.themeMode == 1) {
			setTheme(R.style.AppThemeDark);
		} else {
			setTheme(R.style.AppThemeLight);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
			}
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_list);
		TimeSyncTask.startSync(getApplicationContext());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// initViews must come before loadMaps because the load callbacks use refreshLayout and
		// mapsList. initState and initFirebase create the maps list and the firestore instance
		// that the first query needs.
		initViews();
		initState();
		initFirebase();
		loadMaps(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.admin, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.adminFilter:
				showFilterDialog();
				break;
		}
		// Both handled items still pass through to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	private void showFilterDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.main_filter_settings_title));
		View view = getLayoutInflater().inflate(R.layout.admin_filter, null);
		builder.setView(view);
		Switch invertSwitch = view.findViewById(R.id.filterInvertSwitch);
		final Switch[] switches = new Switch[5];
		// Only one "only" filter can be active: checking one locks the unchecked ones
		final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// The second word of the switch label is the meta value to filter by
					onlyFilter = buttonView.getText().toString().split(" ")[1];
					for (int i = 0; i < switches.length; i++) {
						Switch swtch = switches[i];
						if (!swtch.isChecked()) {
							filterStates[i] = false;
							// The switch is already unchecked, so this does not fire the listener
							// again.
							swtch.setChecked(false);
							swtch.setEnabled(false);
							swtch.setClickable(false);
							swtch.setFocusable(false);
						} else {
							filterStates[i] = true;
						}
					}
				} else {
					onlyFilter = "";
					// Unchecking the active switch clears the filter and makes every unchecked
					// switch usable again.
					for (int i = 0; i < switches.length; i++) {
						Switch swtch = switches[i];
						if (!swtch.isChecked()) {
							filterStates[i] = false;
							swtch.setEnabled(true);
							swtch.setClickable(true);
							swtch.setFocusable(true);
						} else {
							filterStates[i] = true;
						}
					}
				}
			}
		};
		Switch onlyNewSwitch = view.findViewById(R.id.filterOnlyNewSwitch);
		Switch onlyVerSwitch = view.findViewById(R.id.filterOnlyVerSwitch);
		Switch onlyBanSwitch = view.findViewById(R.id.filterOnlyBanSwitch);
		Switch onlyUpdSwitch = view.findViewById(R.id.filterOnlyUpdSwitch);
		Switch onlyDelSwitch = view.findViewById(R.id.filterOnlyDelSwitch);
		switches[0] = onlyNewSwitch;
		switches[1] = onlyVerSwitch;
		switches[2] = onlyBanSwitch;
		switches[3] = onlyUpdSwitch;
		switches[4] = onlyDelSwitch;
		// Restoring a saved checked switch fires the listener. That re-locks the other switches
		// and sets onlyFilter again from its label.
		for (int i = 0; i < switches.length; i++) {
			switches[i].setOnCheckedChangeListener(onCheckedChangeListener);
			if (filterStates[i]) {
				switches[i].setChecked(true);
			}
		}
		final Spinner sortTypeSpinner = view.findViewById(R.id.filterSortTypeSpinner);
		final Spinner collectionSpinner = view.findViewById(R.id.filterCollectionSpinner);
		final String[] collections = getResources().getStringArray(R.array.admin_filter_collections);
		final String[] sortTypes = new String[]{"time", "name", "reports"};
		// If the current collection is not in the resource array, the spinner falls back to the
		// first entry. The same fallback applies to the sort type below.
		int collectionIndex = 0;
		for (int i = 0; i < collections.length; i++) {
			String field = collections[i];
			if (field.equals(collection)) {
				collectionIndex = i;
				break;
			}
		}
		int typeIndex = 0;
		for (int i = 0; i < sortTypes.length; i++) {
			String type = sortTypes[i];
			if (type.equals(orderField)) {
				typeIndex = i;
				break;
			}
		}
		// Sorting by time shows the invert switch with the opposite meaning
		boolean inverted = typeIndex == 0 ? !invertFilter : invertFilter;
		invertSwitch.setChecked(inverted);
		sortTypeSpinner.setSelection(typeIndex);
		collectionSpinner.setSelection(collectionIndex);
		AlertDialog dialog = builder.create();
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new StateHolder();
						collection = collections[collectionSpinner.getSelectedItemPosition()];
						orderField = sortTypes[sortTypeSpinner.getSelectedItemPosition()];
						boolean invert = invertSwitch.isChecked();
						invert = !orderField.equals("time") ? invert : !invert;
						direction = invert ? Query.Direction.DESCENDING : Query.Direction.ASCENDING;
						invertFilter = invert;
						// The new collection, order and direction take effect only through this
						// reload.
						refresh();
					}
				});
		dialog.show();
	}

	private void loadMaps(final boolean isInitial) {
		AppLog.log("filter parameters; collection: " + collection + "; orderField: " + orderField + "; only: " + onlyFilter + ";");
		if (!loading) {
			loading = true;
			// The first page uses pageSizeLoad. Each later page uses pageSizeRefresh.
			int limit = AppConfig.pageSizeLoad;
			if (!isInitial) {
				limit = AppConfig.pageSizeRefresh;
			}
			if (isInitial) {
				Query query = firestore.collection(collection).orderBy(orderField, direction);
				if (!onlyFilter.equals("")) {
					// The equality filter is added after orderBy, so Firestore may require a
					// composite index for each field pair used.
					query = query.whereEqualTo("meta", onlyFilter);
				}
				query = query.limit(limit);
				query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
					@Override
					public void onComplete(Task<QuerySnapshot> task) {
						if (task.isSuccessful()) {
							QuerySnapshot snapshot = task.getResult();
							// Documents are added in query order. lastDocument ends on the last
							// one that was shown successfully, so the next page starts after it.
							for (QueryDocumentSnapshot doc : snapshot) {
								try {
									Map<String, Object> data = doc.getData();
									MapInfo map = MapInfo.fromMap(data);
									map.loadRatingThresholds();
									maps.add(map);
									addMapItem(map, mapsList, doc);
									lastDocument = doc;
								} catch (Exception ex) {
									AppLog.log(ex);
								}
							}
						} else {
							Toast.makeText(AdminActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
							AppLog.log(task.getException());
						}
						// These are reset on success and on failure, so a failed query does not
						// block later loads or leave the spinner running.
						loading = false;
						refreshLayout.setRefreshing(false);
					}
				});
			} else {
				// Continue after the last loaded document
				Query query = firestore.collection(collection).orderBy(orderField, direction).startAfter(lastDocument);
				if (!onlyFilter.equals("")) {
					query = query.whereEqualTo("meta", onlyFilter);
				}
				query = query.limit(AppConfig.pageSizeRefresh);
				query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
					@Override
					public void onComplete(Task<QuerySnapshot> task) {
						if (task.isSuccessful()) {
							maps.size();
							QuerySnapshot snapshot = task.getResult();
							for (QueryDocumentSnapshot doc : snapshot) {
								// As on the first page, a document that fails to show is logged and
								// skipped.
								try {
									Map<String, Object> data = doc.getData();
									MapInfo map = MapInfo.fromMap(data);
									maps.add(map);
									addMapItem(map, mapsList, doc);
									lastDocument = doc;
								} catch (Exception ex) {
									AppLog.log(ex);
								}
							}
						} else {
							Toast.makeText(AdminActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
							AppLog.log(task.getException());
						}
						loading = false;
						refreshLayout.setRefreshing(false);
					}
				});
			}
		}
	}

	private void addMapItem(MapInfo map, LinearLayout container, DocumentSnapshot doc) {
		// A null map adds no row.
		if (map != null) {
			LinearLayout mapItem = (LinearLayout) getLayoutInflater().inflate(R.layout.admin_map_item, null);
			bindMapItem(mapItem, map, doc);
			container.addView(mapItem);
		}
	}

	private void bindMapItem(final LinearLayout mapLayout, final MapInfo map, final DocumentSnapshot doc) {
		AppLog.log("loading " + map.getName());
		map.getLikePercent();
		int ratingTier = map.getRatingTier();
		// The first child of the inflated item is the card. It receives the click, the fade-in and
		// the tier background.
		LinearLayout layout = (LinearLayout) mapLayout.getChildAt(0);
		TextView name = mapLayout.findViewById(R.id.mapNameTextView),
				shortDesc = mapLayout.findViewById(R.id.mapShortDescTextView),
				meta = mapLayout.findViewById(R.id.mapMetaTextView),
				reports = mapLayout.findViewById(R.id.mapReportsTextView);
		ImageView fake = mapLayout.findViewById(R.id.fakeMapIconImageView),
				icon = mapLayout.findViewById(R.id.mapIconImageView),
				downloadsIcon = mapLayout.findViewById(R.id.mapDownloadsImageView);
		layout.setClickable(true);
		layout.setFocusable(true);
		layout.setAlpha(0f);
		layout.animate().alpha(1f).start();
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AdminActivity.this, AdminMapActivity.class);
				// The chosen map and its snapshot are stored in static AppConfig fields before the
				// detail screen starts.
				AppConfig.openedMap = map;
				AppConfig.openedMapDoc = doc;
				startActivity(intent);
			}
		});
		// Tiers 1 to 3 pick a background. Any other value leaves the one defined by the layout.
		switch (ratingTier) {
			case 1:
				layout.setBackgroundResource(R.drawable.map_basic);
				break;
			case 2:
				layout.setBackgroundResource(R.drawable.map_professional);
				break;
			case 3:
				layout.setBackgroundResource(R.drawable.map_legendary);
				break;
		}
		if (!map.isDevStar()) {
			// INVISIBLE keeps the label's space, so rows stay aligned whether or not the label is
			// shown.
			mapLayout.findViewById(R.id.mapDevLabelView).setVisibility(View.INVISIBLE);
		}
		name.setText(map.getName());
		shortDesc.setText(map.getShortDescription());
		String formattedMeta = map.getMeta();
		meta.setText(String.format(getString(R.string.main_map_downloads), formattedMeta.toUpperCase()));
		reports.setText(String.format(getString(R.string.main_map_downloads), this.formatCount(map.getReports())));
		MapIconCache.loadIcon(map, icon);
	}

	private void refresh() {
		AppLog.log("refresh() called");
		refreshLayout.setRefreshing(true);
		// The list reload happens in the remote config callback, after the fetch completes.
		fetchRemoteConfigAndRefresh();
	}

	private void refreshData(boolean initRemoteConfig) {
		AppLog.log("refresh() called; callRemoteConfigRefresh: " + initRemoteConfig);
		refreshLayout.setRefreshing(true);
		// When loading is true and initRemoteConfig is false, only the spinner is turned on. The
		// running load's callback turns it off again.
		if (initRemoteConfig) {
			fetchRemoteConfigAndRefresh();
		} else if (!loading) {
			// Rows are removed before the first page is reloaded. loadMaps(true) then sets
			// lastDocument afresh from the new results.
			mapsList.removeAllViews();
			loadMaps(true);
		}
	}

	private void fetchRemoteConfigAndRefresh() {
		AppLog.log("initRemoteConfigAndRefresh() called;");
		remoteConfig = FirebaseRemoteConfig.getInstance();
		FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
		remoteConfig.setConfigSettings(remoteConfigSettings);
		// No cache in developer mode, one hour otherwise
		long cacheExpiration = remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() ? 0 : 3600;
		remoteConfig.setDefaults(R.xml.remote_config_defaults);
		remoteConfig.fetch(cacheExpiration).addOnCompleteListener(this, new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				if (task.isSuccessful()) {
					AppLog.log("fetch succeeded");
					remoteConfig.activateFetched();
					// Fetched values are copied into static AppConfig fields and narrowed from
					// long to int.
					AppConfig.mapQualityBasic = (int) remoteConfig.getLong("map_quality_basic");
					AppConfig.mapQualityProfessional = (int) remoteConfig.getLong("map_quality_professional");
					AppConfig.mapQualityLegendary = (int) remoteConfig.getLong("map_quality_legendary");
					AppConfig.statusNormal = (int) remoteConfig.getLong("donation_links_default");
					AppConfig.statusMapper = (int) remoteConfig.getLong("donation_links_plus");
					AppConfig.statusPro = (int) remoteConfig.getLong("donation_links_pro");
					AppConfig.statusSpecial = (int) remoteConfig.getLong("donation_links_special");
					AppConfig.thumbSizeSmall = (int) remoteConfig.getLong("donation_comment_length_default");
					AppConfig.thumbSizeMedium = (int) remoteConfig.getLong("donation_comment_length_plus");
					AppConfig.thumbSizeLarge = (int) remoteConfig.getLong("donation_comment_length_pro");
					AppConfig.imageMaxSide = (int) remoteConfig.getLong("donation_comment_length_special");
				} else {
					AppLog.log("fetch failed");
				}
				// The list is reloaded whether or not the fetch succeeded. On failure, the
				// existing AppConfig values remain in use.
				refreshData(false);
			}
		});
	}

	private String formatCount(long count) {
		// For example, 1,234,567 becomes 123.4567, rounds to 123 and is shown as "1.23M", with two
		// decimals.
		if (count >= 1_000_000) {
			double millions = ((double) count / 1_000_000 * 100);
			millions = Math.round(millions);
			return (millions / 100) + "M";
		} else if (count >= 1_000) {
			double thousands = ((double) count / 1000 * 10);
			thousands = Math.round(thousands);
			return (thousands / 10) + "K";
		}
		return count + "";
	}

	void setupSwipeRefresh() {
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull-to-refresh goes through the same path as the dialog's OK button: remote
				// config first, then a full reload.
				refresh();
			}
		});
	}

	private void initViews() {
		mapsList = findViewById(R.id.mapsListLinearLayout);
		scrollView = findViewById(R.id.listScrollView);
		// The scroll view calls this when more maps should be appended. loadMaps(false) ignores
		// the call while a load is running.
		scrollView.setOnLoadMapsListener(new LoadMapsListener() {
			@Override
			public void onLoadMaps() {
				loadMaps(false);
			}
		});
		refreshLayout = findViewById(R.id.mapsSwipeRefreshLayout);
		setupSwipeRefresh();
	}

	private void initState() {
		maps = new ArrayList<>();
		// These repeat the field defaults, so the first load always uses time in DESCENDING order.
		orderField = "time";
		direction = Query.Direction.DESCENDING;
	}

	private void initFirebase() {
		firestore = FirebaseFirestore.getInstance();
		auth = FirebaseAuth.getInstance();
		// The current user may be null when nobody is signed in.
		user = auth.getCurrentUser();
		storage = FirebaseStorage.getInstance();
	}
}
