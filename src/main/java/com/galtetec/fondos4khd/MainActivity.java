/*
 * Main screen: a wallpaper grid loaded page by page from a remote JSON endpoint and filtered by a
 * category chosen in a slide-up menu panel. An EndlessScrollListener asks for more pages. Each
 * page request starts an AsyncLoadItems task that parses the page on a background thread and, in
 * onPostExecute on the UI thread, appends the items to the shared items list. Choosing a new
 * category cancels the latest task, clears the list and restarts at page 1. A counter kept in
 * SharedPreferences shows an interstitial ad on every fourth launch or thumbnail tap.
 */
package com.galtetec.fondos4khd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.galtetec.fondos4khd.adapter.GridItemAdapter;
import com.galtetec.fondos4khd.adapter.MenuListAdapter;
import com.galtetec.fondos4khd.adapter.MenuListItem;
import com.galtetec.fondos4khd.util.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	
	private GridView mGridView;
	private GridItemAdapter mAdapter;
	private ImageLoader mImageLoader;
	private Context mContext;
	private Activity mActivity;
	private AdView adView;
	private InterstitialAd interstitial;
	private App application;
	private View hiddenPanel;
	private String currentCategory;
	ArrayList<MenuListItem> menuItems;

	/**
	 * Shared between the grid adapter, the click handler and the load tasks. It is changed only on
	 * the UI thread: in initView, in onPostExecute and when the category changes.
	 */
	List<BGItem> items = new ArrayList<BGItem>();

	// The latest page task, cancelled when the category changes
	private AsyncLoadItems loadItems;
	
	final String TAG = "MainActivity.java";
	public static int UNIQUE_REQUEST_CODE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mContext = this;
		mActivity = this;

		/*
		 * Admob
		 */
		adView = (AdView) this
				.findViewById(R.id.adView);
		// Marks the emulator as a test device so it receives test ads.
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(
				AdRequest.DEVICE_ID_EMULATOR).build();
		adView.loadAd(adRequest);
		
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(this.getResources().getString(R.string.intersitial));
		AdRequest adRequestIntersitial = new AdRequest.Builder().addTestDevice(
				AdRequest.DEVICE_ID_EMULATOR).build();

		interstitial.loadAd(adRequestIntersitial);
		
		application = ((App) getApplication());
		
		// Needs mContext and interstitial assigned above. On launch the ad has only just been
		// requested, so it shows only if isLoaded already reports true.
		displayInterstitial();
		
		// Must be set before initView, which hands the loader to the grid adapter.
		mImageLoader = application.getImageLoader();

		// initMenu has to run first, because it sets currentCategory to "all", which initView's
		// first page request sends as its category.
		initMenu(); 
		initView();
		initImageLoader();
	}

	public void initMenu(){
		hiddenPanel = findViewById(R.id.hidden_panel);
		/*
		 * List menu
		 */
		String[] categorias = application.getCategories();
		
		currentCategory = "all";

		ListView menuList = (ListView) findViewById(R.id.list_menu);
		
		menuItems = new ArrayList<MenuListItem>();
		
		for (String categoria : categorias) {			
			// Each category key must also be the name of a string resource. Otherwise
			// getIdentifier returns 0 and getString throws Resources.NotFoundException.
			String nombre = getResources().getString(getResources().getIdentifier(categoria, "string", this.getPackageName()));			
			menuItems.add(new MenuListItem(categoria, nombre));
		}
		
		MenuListAdapter adapter = new MenuListAdapter(getApplicationContext(),
				menuItems);
		
		menuList.setAdapter(adapter);
		menuList.setOnItemClickListener(new MenuClickListener());
	}
	
	public void initView() {

		mGridView = (GridView) findViewById(R.id.the_grid);

		// Initialize with empty data
		items = new ArrayList<BGItem>();

		// The adapter receives the same list instance that the load tasks append to and the menu
		// clears.
		mAdapter = new GridItemAdapter(getApplicationContext(), items,
				mImageLoader);

		mGridView.setAdapter(mAdapter);

		// When offline, the dialog's OK finishes the activity, and neither grid listener nor any
		// load is set up.
		if (!Utils.isOnline(this)) {

			netError();

		} else {

			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {

					displayInterstitial();
					
					Intent intent = new Intent(mContext,
							DisplayPicActivity.class);

					// The grid position indexes items directly, so the grid order must match the
					// list order.
					BGItem item = items.get(position);

					// add extras here
					intent.putExtra("ID", item.id);
					intent.putExtra("PREVIEW", item.preview);
					intent.putExtra("IMAGE", item.image);

					

					startActivity(intent);

				}

			});

			mGridView.setOnScrollListener(new EndlessScrollListener() {
				@Override
				public void onLoadMore(int page, int totalItemsCount) {
					// The page number is turned into a string because AsyncLoadItems takes String
					// parameters.
					customLoadMoreDataFromApi(Integer.toString(page));
				}
			});

			// Page 1 is requested explicitly. The scroll listener only supplies the pages after
			// it.
			customLoadMoreDataFromApi("1");

		}

	}

	public void initImageLoader() {

		App app = (App) this.getApplication();
		app.getImageLoader();
	}

	public void customLoadMoreDataFromApi(String page) {

		if (!Utils.isOnline(this)) {

			netError();

		} else {

			loadItems = new AsyncLoadItems();
			// The parameter order must match doInBackground, where args[0] is the page and args[1]
			// is the category.
			loadItems.execute(page,currentCategory);

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clears the image loader's memory and disk caches when the activity is destroyed.
		if (mImageLoader != null) {
			mImageLoader.clearMemoryCache();
			mImageLoader.clearDiscCache();
		}

		application.cleanTmp();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			// Uses three columns in landscape and two in portrait.
			mGridView.setNumColumns(3);

		} else {

			mGridView.setNumColumns(2);

		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean isOK = true;

		switch (item.getItemId()) {
		case R.id.menu_search:
			switchPanel();
			break;

		default:
			isOK = super.onOptionsItemSelected(item);
			break;
		}

		return isOK;

	}
	
	@Override
	public void onResume() {
		super.onResume();

	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		setIntent(intent);
	}
	
	/**
	 * Takes a View parameter, the signature that XML onClick handlers need, and simply toggles the
	 * panel.
	 */
	public void slideUpDown(View view) {
		switchPanel();
	}
	
	public void switchPanel(){
		// Visibility is both the state and the test: VISIBLE means shown, and the animation runs
		// before the visibility changes.
		if (!isPanelShown()) {
            // Show the panel
            Animation bottomUp = AnimationUtils.loadAnimation(this,
                    R.anim.bottom_up);

            hiddenPanel.startAnimation(bottomUp);
            hiddenPanel.setVisibility(View.VISIBLE);
        }
        else {
            // Hide the Panel
            Animation bottomDown = AnimationUtils.loadAnimation(this,
                    R.anim.bottom_down);

            hiddenPanel.startAnimation(bottomDown);
            hiddenPanel.setVisibility(View.GONE);
        }
	}

	private boolean isPanelShown() {
        return hiddenPanel.getVisibility() == View.VISIBLE;
    }
	
	@Override
	public void onBackPressed() {
		
		// Back closes an open panel first. Only with the panel closed does it ask whether to exit.
		if(isPanelShown()){
			switchPanel();
		} else {

			final String exit_title = getString(R.string.exit_title);

			final String exit_text = getString(R.string.exit_text);

			final String exit_yes = getString(R.string.exit_yes);

			final String exit_no = getString(R.string.exit_no);

			// Create dialog box
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(exit_title)
					.setMessage(exit_text)
					.setPositiveButton(exit_yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

																		
									finish();

								}
							}).setNegativeButton(exit_no, null).show();

		}

	}
	
	public void nothing(View view){
		
	}
	
	/**
	 * Offline dialog whose OK button closes this activity.
	 */
	private void netError(){
		AlertDialog alertDialog = new AlertDialog.Builder(
                mContext).create();

		alertDialog
				.setTitle(getResources().getString(
						R.string.network_error_title));
		alertDialog
				.setMessage(getResources().getString(
						R.string.network_error));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						d.cancel();
						
						mActivity.finish();
					}
				});

		alertDialog.show();
	}
	
	public class AsyncLoadItems extends AsyncTask<String, String, String> {

		final String TAG = "AsyncLoadItems.java";
		
		/**
		 * Every page gets a new task, so this field starts fresh each time and the query appended
		 * in doInBackground never builds up across pages.
		 */
		String URL = "http://wallpaper-service.example/ajax/fondos.php";
		String BASE = "http://wallpaper-service.example/content/images";
		String BASE_THUMBS = "http://wallpaper-service.example/content/thumbs";
		String BASE_PREVIEW = "http://wallpaper-service.example/content/preview";

		JSONArray dataJsonArr = null;

		// This page's items, handed to the shared list on the UI thread in onPostExecute
		List<BGItem> loaded = new ArrayList<BGItem>();

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... args) {
			{

				// For example, page "2" in category "all" adds "?page=2&category=all" to the
				// endpoint.
				try {
					// Building Parameters
					URL += "?page=" + args[0]
							+ "&category=" + args[1];
					Log.e(TAG, URL);

					JsonParser jParser = new JsonParser();

					// getting JSON string from URL
					JSONObject json = jParser.getJSONFromUrl(URL);

					// Getting Array of wallpapers
					JSONArray fondos = json.getJSONArray("fondos");

					// Each entry must contain id, categoria, imagen, keywords, descripcion,
					// created_at and likes. getString throws JSONException for any missing key.
					for (int i = 0; i < fondos.length(); i++) {
						JSONObject c = fondos.getJSONObject(i);

						BGItem bgitem = new BGItem();

						bgitem.id = c.getString("id");
						bgitem.categoria = c.getString("categoria");
						// The full image, thumbnail and preview paths all come from the same
						// "imagen" value, combined with three different base paths.
						bgitem.image = Utils.gen_image_path(BASE,
								(c.getString("imagen")));
						bgitem.thumb = Utils.gen_image_path(
								BASE_THUMBS,
								(c.getString("imagen")));
						bgitem.preview = Utils.gen_image_path(
								BASE_PREVIEW,
								(c.getString("imagen")));
						bgitem.keywords = c
								.getString("keywords");
						bgitem.descripcion = c
								.getString("descripcion");
						bgitem.fecha = c
								.getString("created_at");
						bgitem.likes = c
								.getString("likes");

						// Items go into the task's own list, never into items, so the shared list
						// is not touched from the background thread.
						loaded.add(bgitem);

						Log.e(TAG, "id: " + bgitem.id + ", image: "
								+ bgitem.image + ", fecha: " + bgitem.fecha);

					}

				} catch (JSONException e) {
					// A JSON error stops parsing at that entry. Items already parsed stay, and
					// onPostExecute still adds them to the grid.
					e.printStackTrace();
				}

				return null;
			}
		}

		@Override
		protected void onPostExecute(String strFromDoInBg) {
			// Runs on the UI thread. A task cancelled on a category change skips onPostExecute, so
			// its items never join the new category's list.
			items.addAll(loaded);
			Log.e("AsyncLoadItems.java", "TOTAL:" + String.valueOf(items.size()));

			mAdapter.updateData(items);
		}

	}

	public void displayInterstitial() {
		// The counter lives under "intersitial" in the "DATA" preferences, so it carries over
		// across launches.
		SharedPreferences data = mContext.getSharedPreferences("DATA",
				MODE_PRIVATE);

		SharedPreferences.Editor editor = data.edit();

		int displayIt = data.getInt("intersitial", 0);
		displayIt++;
		Log.e(TAG, "Display Intersitial?: " + displayIt);
		// For example, a stored 3 becomes 4, which is greater than 3, so the ad shows if loaded
		// and the counter returns to 0. A stored 0 becomes 1 and is saved. The counter resets even
		// when no ad was loaded.
		if (displayIt > 3) {
			Log.e(TAG, "Display Intersitial?: YES");
			if (interstitial.isLoaded()) {
				interstitial.show();
			}
			editor.putInt("intersitial", 0);
		} else {
			Log.e(TAG, "Display Intersitial?: NO");
			editor.putInt("intersitial", displayIt);
		}
		// commit writes the preferences synchronously on the calling thread.
		editor.commit();
	}
	
	
	private class MenuClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// The panel closes on every pick, before the category is compared.
			switchPanel();
			
			String categoria = menuItems.get(position).getCategory();
			
			if(currentCategory != categoria){
			
			currentCategory = categoria;
			
			Button button_search = (Button)findViewById(R.id.button_search);
			
			String nombre = getResources().getString(getResources().getIdentifier(categoria, "string",getPackageName()));
			
			button_search.setText(nombre);
					
			Toast.makeText(mContext, nombre, Toast.LENGTH_SHORT).show();
			
			mGridView = (GridView)findViewById(R.id.the_grid);
			// Scrolls the grid back to the top for the new category.
			mGridView.setSelection(0);
			
			// Cancelling first stops a pending page of the old category from being appended. The
			// list is then emptied, the grid refreshed and page 1 requested.
			if (loadItems != null) loadItems.cancel(false);
			items.clear();
			mAdapter.updateData(items);
			customLoadMoreDataFromApi("1");
			}
		}
		
	}

}
