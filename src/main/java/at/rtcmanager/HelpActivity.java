package at.rtcmanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

/**
 * Shows the bundled FAQ page in a WebView. The free version adds a banner ad, falling back to an
 * upgrade link.
 */
public class HelpActivity extends Activity {
	private static final String TAG = "HelpActivity";
	private AdView adView;
	// firstAdReceived will be set true when the first ad is successfully loaded.
	private boolean firstAdReceived = false;
	private TextView textViewAds;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Typeface font = null;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

		// show ads if app version is free
		if (!MainActivity.isProAppInstalled(this)) {
			// TextView for upgrade link
			textViewAds = (TextView) findViewById(R.id.textViewAdHelp);
			textViewAds.setTypeface(font);
			textViewAds.setVisibility(View.VISIBLE);
			textViewAds.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri
							.parse("market://details?id=at.rtcmanager.unlocker"));
					startActivity(intent);
				}
			});
			// Create an ad-view
			adView = new AdView(this);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.setAdSize(AdSize.BANNER);
			adView.setVisibility(View.GONE); //avoids showing a white border just before the ad to load
			LinearLayout linearLayoutHelp = (LinearLayout) findViewById(R.id.linearLayoutHelp);
			// Index 0 places the banner before the layout's existing children.
			linearLayoutHelp.addView(adView, 0);
			// Set an AdListener
			adView.setAdListener(new AdListener() {
				// if first Ad could not be loaded, show ad-upgrade
				@Override
				public void onAdFailedToLoad(int error) {
					// The upgrade link is the fallback only until the first ad appears. Later
					// failures keep the ad.
					if (!firstAdReceived) {
						textViewAds.setVisibility(View.VISIBLE);
						adView.setVisibility(View.GONE);
					}
				}

				// ad is shown
				@Override
				public void onAdLoaded() {
					// ad appears (also for further ad-loadings)
					firstAdReceived = true;
					textViewAds.setVisibility(View.GONE);
					adView.setVisibility(View.VISIBLE);
				}
			});
			if (MainActivity.LOG_INFO)
				Log.i(TAG, "Load Ad");
			// load ad
			adView.loadAd(new AdRequest.Builder().build());
		}

		// WebView is used to display FAQ-Site to Help-Activity
		WebView myWebView = (WebView) findViewById(R.id.webView1);

		// Load appropriate website based on selected language
		String language = Locale.getDefault().getLanguage();
		String url;
		// German gets the German FAQ. Every other language gets the default page.
		if (language.equals(getResources().getString(R.string.de)))
			url = "file:///android_asset/help/FAQ-de.htm";
		else
			url = "file:///android_asset/help/FAQ.htm";
		myWebView.loadUrl(url);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		myWebView.getSettings().setBuiltInZoomControls(true);
		myWebView.getSettings().setDisplayZoomControls(false);

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
	}

	@Override
	public void onDestroy() {
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}
}
