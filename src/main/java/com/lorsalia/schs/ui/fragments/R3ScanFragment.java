/*
 * Drives a device scan screen in three phases: a shimmering connection-status line, a timed
 * tutorial, and a live scan view. moveToHoldScout re-posts itself every 3300 ms to page through
 * the tutorial and starts a 90-second timeout. showScanProgress swaps in an inflated stub with
 * progress text, a quality bar and a WebView, and binds the views that onScanProgressChange,
 * onScanQualityChanges and updateGraph write to, so it must run before them. updateGraph stores
 * the waveform strings and asks the page to redraw; the page reads them back through the
 * JavaScript bridge.
 */
package com.lorsalia.schs.ui.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;
import com.lorsalia.schs.R;
import com.lorsalia.schs.ui.activities.ScanActivity;
import com.lorsalia.schs.ui.activities.ScanTimeOutActivity;
import com.lorsalia.schs.ui.widgets.TypefaceTextView;
import com.lorsalia.schs.utils.AccountUtils;

import java.util.ArrayList;

public class R3ScanFragment extends Fragment {

	private static final String TAG = R3ScanFragment.class.getSimpleName();

	// // Scan Status

	public static enum R3_ScanStatus {
		START, HOLD_SCOUT, SCAN_IN_PROGRESS
	}

	public static final String[] scanTips = { "Is it in your LEFT hand?", "Hold still and try not to talk", "Don't press too hard", "Is your finger on the top sensor?",
			"Is the front sensor flat against your skin?", "Still having trouble, try sitting down" };

	private Shimmer shimmer = new Shimmer();
	ProgressBar qual_bar;
	TextView txt_scan_quality, txt_scan_progress;
	TypefaceTextView txt_scan_status;
	/**
	 * Last quality accepted by onScanQualityChanges; the page reads it through getQuality.
	 */
	int m_scan_quality;
	private boolean isPpgWaveVisible;
	/**
	 * Grows by one entry for every accepted quality update and is never cleared here.
	 */
	ArrayList<Integer> qualityHistory = new ArrayList<Integer>();
	ArrayList<Integer> scanStreamData = new ArrayList<Integer>(4);

	ImageView logo_blink;

	// // Device Connection
	private String deviceName;
	private ShimmerTextView m_connection_status;

	/**
	 * Gates onConnectionUpdate, which changes the status text only while this is START.
	 */
	R3_ScanStatus m_scan_status;
	/**
	 * Read once, in showScanProgress, so it must be set before that call for the low-battery
	 * banner to appear.
	 */
	int battery_level;
	public boolean isTutorialFinished;
	/**
	 * Reset to 0 in onStart; each moveToHoldScout call raises it by one. Pages 1 and 2 are
	 * tutorial screens, and 3 ends the tutorial.
	 */
	private int currentPage;
	private LinearLayout tutorialContainer;
	/**
	 * Carries the tutorial paging runnables; onStop clears it so no page change runs after the
	 * fragment stops.
	 */
	final Handler handler = new Handler();

	/**
	 * Milliseconds: 90000 ms is 90 seconds.
	 */
	int SCAN_TIME_OUT = 90000;
	Handler scan_timeout_handler = new Handler();
	private String status_very_weak;
	private String status_weak;
	private String status_fair;
	private String status_good;
	private String status_very_good;
	private String status_awesome;
	/**
	 * Comma-separated numbers with no spaces, built by updateGraph; null until its first call.
	 */
	private String ecgData;
	private String ppgData;

	/**
	 * Create through this method only: the name is kept in the arguments, so a fragment that the
	 * system recreates has it too.
	 */
	public static R3ScanFragment newInstance(String device) {
		R3ScanFragment fragment = new R3ScanFragment();
		Bundle args = new Bundle();
		args.putString("device", device);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		Resources res = getResources();
		// Arguments exist only when the fragment was built through newInstance.
		deviceName = getArguments().getString("device");

		status_very_weak = res.getString(R.string.scan_status_veryweak);
		status_weak = res.getString(R.string.scan_status_weak);
		status_fair = res.getString(R.string.scan_status_fair);
		status_good = res.getString(R.string.scan_status_good);
		status_very_good = res.getString(R.string.scan_status_verygood);
		status_awesome = res.getString(R.string.scan_status_awesome);

		// The root is cast to LinearLayout because showScanProgress hides its first child by
		// index.
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_scan, container, false);

		tutorialContainer = (LinearLayout) view.findViewById(R.id.tutorial_container);

		// Later rebound by showScanProgress to the view inside the stub, so connection updates
		// after that write to the stub's copy.
		m_connection_status = (ShimmerTextView) view.findViewById(R.id.txt_connection_status);
		m_connection_status.setVisibility(View.VISIBLE);
		m_connection_status.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/klavika-bold.otf"));

		// Only configured here; onStart starts the shimmer on the status text.
		shimmer.setStartDelay(500);
		shimmer.setDuration(3000);
		isPpgWaveVisible = AccountUtils.getPpgWaveVisible(getActivity());
		return view;
	}

	/**
	 * Call once: after inflate the ViewStub is replaced in the hierarchy, so a second lookup of
	 * scan_stub finds nothing.
	 */
	public void showScanProgress(int quality, int progress) {
		Log.d(TAG, "Scan in progress");

		((LinearLayout) getView()).getChildAt(0).setVisibility(View.GONE);

		View view = ((ViewStub) getView().findViewById(R.id.scan_stub)).inflate();

		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right_alpha);
		view.startAnimation(animation);

		txt_scan_progress = (TextView) view.findViewById(R.id.txt_scan_progress);
		txt_scan_progress.setVisibility(View.VISIBLE);

		m_connection_status = (ShimmerTextView) view.findViewById(R.id.txt_connection_status);
		m_connection_status.setVisibility(View.INVISIBLE);
		txt_scan_status = (TypefaceTextView) view.findViewById(R.id.scan_status_update);

		logo_blink = (ImageView) view.findViewById(R.id.img_scan_logo);
		logo_blink.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_in_out));

		qual_bar = (ProgressBar) view.findViewById(R.id.quality_bar);
		txt_scan_quality = (TypefaceTextView) view.findViewById(R.id.txt_scan_quality);

		Log.d(TAG, "Battery Check: " + battery_level);

		// A level of 2 or less shows the low-battery layout.
		if (battery_level <= 2) {
			view.findViewById(R.id.layout_low_battery).setVisibility(View.VISIBLE);
		}

		// JavaScript is enabled and the bridge is registered before the asset page loads, so the
		// page can call window.Android as soon as it runs.
		myWebView = (WebView) view.findViewById(R.id.accepted_quality_view);
		myWebView.setVisibility(View.VISIBLE);
		myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		myWebView.setWebChromeClient(new WebChromeClient());
		myWebView.setWebViewClient(new WebViewClient());
		myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		myWebView.setHorizontalScrollBarEnabled(false);
		myWebView.getSettings().setDomStorageEnabled(true);
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowUniversalAccessFromFileURLs(true);
		myWebView.setBackgroundColor(getResources().getColor(R.color.transparent));
		myWebView.addJavascriptInterface(new MyJavaScriptInterface(), "Android");
		myWebView.loadUrl("file:///android_asset/test_svg.html");
		// Runs last because both methods write to the views bound above.
		onScanProgressChange(progress);
		onScanQualityChanges(quality);
	}

	WebView myWebView;

	/**
	 * Only the annotated methods are reachable from the page. They run on a WebView thread rather
	 * than the UI thread and return whatever the fields hold at that moment.
	 */
	public class MyJavaScriptInterface {

		@JavascriptInterface
		public String getEcgArray() {
			return ecgData;
		}

		@JavascriptInterface
		public String getPpgArray() {
			return ppgData;
		}

		@JavascriptInterface
		public boolean isPpgWaveVisible() {
			return isPpgWaveVisible;
		}

		@JavascriptInterface
		public int getQuality() {
			return m_scan_quality;
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		currentPage = 0;
		// Every start resets paging and status, so connection text is accepted again.
		setScanStatus(R3_ScanStatus.START);
		m_connection_status.setText("SEARCHING FOR " + deviceName.toUpperCase());
		shimmer.start(m_connection_status);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removes both the pending tutorial step and the 90-second timeout.
		handler.removeCallbacksAndMessages(null);
		scan_timeout_handler.removeCallbacksAndMessages(null);
		shimmer.cancel();
	}

	public R3_ScanStatus getScanStatus() {
		return m_scan_status;
	}

	public void setScanStatus(R3_ScanStatus status) {
		m_scan_status = status;
	}

	public void setBatteryLevel(int battery) {
		battery_level = battery;
	}

	/**
	 * The host activity must be a ScanActivity, or the cast throws.
	 */
	private void showScanTimeOutActivity() {
		((ScanActivity) getActivity()).shutdownSsm();
		startActivity(new Intent(getActivity(), ScanTimeOutActivity.class));
		getActivity().finish();
	}

	/**
	 * Re-entered through handler every 3300 ms. First call: page 1 and the timeout is posted.
	 * About 3.3 s later: page 2. About 6.6 s: currentPage is 3, isTutorialFinished is set, and
	 * nothing more is posted.
	 */
	public void moveToHoldScout() {
		shimmer.cancel();

		m_scan_status = R3_ScanStatus.HOLD_SCOUT;

		currentPage++;

		Log.d(TAG, "Scout Scan Page:" + currentPage);

		if (currentPage < 3) {

			int layoutResource = 0;

			if (currentPage == 1) {

				layoutResource = R.layout.help_tutorial_page2;
				// Posted only on page 1, so one run through the tutorial schedules a single
				// timeout.
				scan_timeout_handler.postDelayed(new Runnable() {
					/*
					 * use this to activate scan time out activity when scanning
					 * does not finish within 90 seconds
					 */
					@Override
					public void run() {
						showScanTimeOutActivity();
					}
				}, SCAN_TIME_OUT);

			} else if (currentPage == 2)
				layoutResource = R.layout.help_tutorial_page3;

			// Drops the previous page before the new one is added.
			tutorialContainer.removeAllViews();

			// Inflated with no parent, so the match-parent size is supplied by addView below.
			View view = LayoutInflater.from(getActivity()).inflate(layoutResource, null);

			Animation animationFadeInOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right_alpha);

			animationFadeInOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// The listener reads currentPage when the animation fires, not when it was
					// created.
					if (currentPage == 1) {
						Animation animationFingers = AnimationUtils.loadAnimation(getActivity(), R.anim.fingers_translate_anim);
						getView().findViewById(R.id.fingers_image).startAnimation(animationFingers);
					}

					if (currentPage == 2) {
						// hand_image
						getView().findViewById(R.id.hand_image).setVisibility(View.INVISIBLE);
						getView().findViewById(R.id.dots_image).setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (currentPage == 1) {
						final View device = getView().findViewById(R.id.device_image);
						if (device != null) {
							// The device view's background must be an AnimationDrawable, or the
							// cast in run throws.
							device.postDelayed(new Runnable() {

								@Override
								public void run() {
									((AnimationDrawable) device.getBackground()).start();
								}
							}, 100);
						}
					} else if (currentPage == 2) {
						final View dots = getView().findViewById(R.id.dots_image);
						if (dots != null) {
							dots.setVisibility(View.VISIBLE);
							((AnimationDrawable) dots.getBackground()).start();
						}
						final View hand = getView().findViewById(R.id.hand_image);
						if (hand != null) {
							hand.setVisibility(View.VISIBLE);
							hand.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.hand_translate_anim));
						}
					}
				}
			});
			view.startAnimation(animationFadeInOut);

			tutorialContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					// Skips the next page if the fragment was detached while the delay was
					// pending.
					if (getActivity() != null) {
						moveToHoldScout();
					}
				}
			}, 3300);
		} else {
			isTutorialFinished = true;
		}
	}

	/**
	 * Once status leaves START, updates are ignored. Text ending in "NOT FOUND" or "DEACTIVATED"
	 * stops the shimmer but stays on screen.
	 */
	public void onConnectionUpdate(String textStatus) {
		if (m_scan_status == R3_ScanStatus.START) {
			m_connection_status.setText(textStatus);

			if (textStatus.endsWith("NOT FOUND") || textStatus.endsWith("DEACTIVATED")) {
				shimmer.cancel();
			}
		}
	}

	public void onScanProgressChange(int progress) {

		if (!(getActivity() == null) && !(getActivity().isFinishing())) {
			txt_scan_progress.setText("Scan Progress: " + Integer.toString(progress) + "%");
			// Any value of 100 or more counts as finished: the blinking logo stops and is left
			// fully opaque.
			if (progress < 100)
				txt_scan_status.setText("SCANNING");
			else {
				txt_scan_status.setText("SCAN FINISHED");

				logo_blink.clearAnimation();
				logo_blink.setAlpha(1.0f);

			}

		}
	}

	/**
	 * Bands are about 51 wide: 0–25 very weak, 26–76 weak, 77–127 fair, 128–178 good, 179–229 very
	 * good, 230–255 awesome. Negative values fall into very weak. Values above 255 are only
	 * logged, but still reach the bar and history. While the fragment is not visible, updates are
	 * dropped entirely.
	 */
	public void onScanQualityChanges(int quality) {

		if (!(getActivity() == null) && !(getActivity().isFinishing()) && isVisible()) {
			m_scan_quality = quality;
			String status_text = null;
			if (quality < 26)
				status_text = status_very_weak;
			else if (quality < 77)
				status_text = status_weak;
			else if (quality < 128)
				status_text = status_fair;
			else if (quality < 179)
				status_text = status_good;
			else if (quality < 230)
				status_text = status_very_good;
			else if (quality <= 255)
				status_text = status_awesome;
			else
				Log.e(TAG, "Invalid scan quality, value received: " + quality);

			if (status_text != null) {
				txt_scan_quality.setText(status_text);
			}

			// Integer scaling to percent: 128 gives 12800/255 = 50.
			qual_bar.setProgress(quality * 100 / 255);

			qualityHistory.add(quality);
		}
	}

	/**
	 * Each group of four samples yields the sum of its first three, and the fourth is skipped. A
	 * trailing partial group is dropped. For example, ECG 1,2,3,4,5,6,7,8 gives 6.0 and 18.0.
	 */
	public void updateGraph(float[] ecgSamples, int[] ppgSamples) {

		ArrayList<Float> ecgdata = new ArrayList<Float>(ecgSamples.length / 4);

		float sum = 0;
		for (int i = 0; i < ecgSamples.length; i++) {

			if ((i + 1) % 4 == 0) {
				ecgdata.add(sum);
				sum = 0;
			} else {
				sum = sum + ecgSamples[i];
			}
		}

		// List toString gives "[6.0, 18.0]"; stripping brackets and spaces leaves "6.0,18.0" for
		// the page to read.
		ecgData = ecgdata.toString();
		ecgData = ecgData.replace("[", "");
		ecgData = ecgData.replace("]", "");
		ecgData = ecgData.replace(" ", "");

		ArrayList<Integer> ppgdata = new ArrayList<Integer>(ppgSamples.length / 4);

		int ppgSum = 0;
		for (int i = 0; i < ppgSamples.length; i++) {

			if ((i + 1) % 4 == 0) {
				ppgdata.add(ppgSum);
				ppgSum = 0;
			} else {
				ppgSum = ppgSum + ppgSamples[i];
			}
		}

		ppgData = ppgdata.toString();
		ppgData = ppgData.replace("[", "");
		ppgData = ppgData.replace("]", "");
		ppgData = ppgData.replace(" ", "");
		// Needs myWebView from showScanProgress. renderGraph in the page pulls the new strings
		// back through the bridge.
		myWebView.loadUrl("javascript:renderGraph()");
	}

}
