/*
 * A fragment for one browser tab. Its url and icon live in a state item fetched from MainActivity
 * by the "tabId" argument. An app bar's ViewSwitcher flips between a SearchView and a find-in-page
 * bar, and a VPN toggle is bound to the app-wide WgTunnel. Find, load and timer calls go to a
 * child fragment looked up by the tag "WebViewFragment" and are skipped when it is absent. Media
 * resources taken from web requests, possibly on other threads, collect in a lock-guarded set that
 * feeds a MediaFragment while one is shown.
 */
package com.sytaDor;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.sytaDor.media.MediaFragment;
import com.sytaDor.media.MediaResource;
import com.wireguard.android.backend.Tunnel;

import java.util.HashSet;

public class TabFragment extends Fragment implements WgTunnel.StateListener, View.OnFocusChangeListener,
		View.OnClickListener, TextWatcher {

	/**
	 * Per-tab state owned by MainActivity; updateTabUrl and setTabTitle write its url,
	 * updateThumbnail its icon.
	 */
	private TabPagerAdapter.TabItem tabState;

	private AppBarLayout appBar;
	private ViewSwitcher searchSwitcher;
	private SearchView searchView;
	private EditText findInput;
	private TextView findCount;
	private VpnSwitchPresenter vpnSwitch;
	/**
	 * Animator for the VPN button's right margin, made once in onViewCreated and retargeted by
	 * onFocusChange.
	 */
	private ValueAnimator vpnAnimator;

	/**
	 * Volatile because addMediaRequest reads it off the main thread; showMediaFragment sets it and
	 * hideMediaFragment clears it.
	 */
	private volatile MediaFragment mediaFragment;
	/**
	 * Distinct media seen since the last resetForUrl; duplicates are dropped by MediaResource
	 * equality, and every access locks on the set itself.
	 */
	private final HashSet<MediaResource> mediaSet = new HashSet<>();

	private void focusFindInput() {
		findInput.requestFocus();
	}

	/**
	 * The id is kept in the arguments Bundle so onCreate, getTabId and getTabIndex can read it
	 * back after the fragment is recreated.
	 */
	public static TabFragment newInstance(int tabId) {
		final Bundle args = new Bundle(1);
		args.putInt("tabId", tabId);
		final TabFragment fragment = new TabFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("TabFragment", "onCreate");
		super.onCreate(savedInstanceState);
		// Requires the host to be MainActivity; any other host makes this cast throw
		// ClassCastException.
		tabState = ((MainActivity) requireActivity()).getTabItem(getArguments().getInt("tabId"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab, container, false);
	}

	@Override
	public void onPause() {
		Log.d("TabFragment", "onPause");
		// Stops the presenter's timer while paused; onResume refreshes the presenter through
		// onStateChanged.
		vpnSwitch.stopTimer();
		super.onPause();
	}

	@Override
	public void onStateChanged(Tunnel.State newState) {
		vpnSwitch.onStateChanged();
	}

	@Override
	public void afterTextChanged(Editable s) {
		WebViewFragment webViewFragment = (WebViewFragment) getChildFragmentManager().findFragmentByTag("WebViewFragment");
		if (webViewFragment != null) {
			// Empty text clears the highlights and resets the counter by hand, because no findAll
			// runs to report a count; any other text searches again on every edit.
			if (TextUtils.isEmpty(s)) {
				webViewFragment.clearSearchMatches();
				findCount.setText("0/0");
			} else {
				webViewFragment.findAll(s.toString());
			}
		}
	}

	@Override
	public void onResume() {
		Log.d("TabFragment", "onResume");
		super.onResume();
		vpnSwitch.onStateChanged();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void showMediaFragment() {
		if (mediaFragment != null) {
			return;
		}
		// The field is set before the snapshot, so items added later by addMediaRequest are
		// attached directly, and the snapshot covers those already stored.
		final MediaFragment mediaFragment = this.mediaFragment = new MediaFragment();
		final MediaResource[] mediaArray;
		synchronized (mediaSet) {
			// Copies under the lock so attachListeners walks an array no other thread can change.
			mediaArray = mediaSet.toArray(new MediaResource[mediaSet.size()]);
		}
		mediaFragment.attachListeners(mediaArray);

		final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.setReorderingAllowed(true);
		transaction.setCustomAnimations(R.anim.slide_from_bottom, R.anim.slide_to_bottom,
				R.anim.slide_from_bottom, R.anim.slide_to_bottom);
		transaction.add(R.id.container, mediaFragment, "MediaFragment");
		// The back-stack name lets hideMediaFragment pop this exact entry.
		transaction.addToBackStack("MediaFragment");
		transaction.commit();
	}

	@Override
	public void onDestroyView() {
		((App) requireContext().getApplicationContext()).tunnel.removeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Log.d("TabFragment", "onViewCreated");

		final App app = (App) view.getContext().getApplicationContext();
		final WgTunnel vpnTunnel = app.tunnel;
		vpnTunnel.addListener(this);

		final VpnSwitchPresenter vpnSwitch = this.vpnSwitch = new VpnSwitchPresenter(
				view.findViewById(R.id.vpn_switch), vpnTunnel);
		// Starts with 0-to-0 values; onFocusChange only sets new values and restarts it.
		vpnAnimator = Utils.animateRightMargin(vpnSwitch.button, 0, 0);

		final Activity activity = requireActivity();
		final SearchManager searchManager = (SearchManager) activity
				.getSystemService(Context.SEARCH_SERVICE);

		appBar = view.findViewById(R.id.app_bar);
		searchSwitcher = view.findViewById(R.id.search_switcher);
		final SearchView searchView = this.searchView = view.findViewById(R.id.search_view);
		// Binds the search view to this activity's searchable configuration, so submitted queries
		// are sent to it through SearchManager.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
		searchView.setOnQueryTextFocusChangeListener(this);

		final EditText findInput = this.findInput = view.findViewById(R.id.text_find_text);
		// This fragment is the text watcher, focus listener and click handler; the handlers tell
		// their sources apart by view identity or id.
		findInput.addTextChangedListener(this);
		findInput.setOnFocusChangeListener(this);
		findCount = view.findViewById(R.id.text_find_count);
		view.findViewById(R.id.text_find_cancel).setOnClickListener(this);
		view.findViewById(R.id.text_find_prev).setOnClickListener(this);
		view.findViewById(R.id.text_find_next).setOnClickListener(this);
	}

	public int getTabId() {
		return getArguments().getInt("tabId");
	}

	public int getTabIndex() {
		// Looks the position up from the id on each call instead of storing it.
		return ((MainActivity) requireActivity()).getTabPosition(getArguments().getInt("tabId"));
	}

	public String getTabUrl() {
		return tabState.url;
	}

	public void updateTabUrl(String url, String title) {
		tabState.setUrl(url);
		final SearchView searchView = this.searchView;
		// searchView is null until onViewCreated, so then only tabState and the web view get the
		// URL.
		if (searchView != null) {
			searchView.setQuery(url, false);
		}
		final WebViewFragment webViewFragment = (WebViewFragment) getChildFragmentManager().findFragmentByTag("WebViewFragment");
		if (webViewFragment != null) {
			webViewFragment.loadUrl(url, title);
		}
	}

	public void updateFindCount(int matchIndex, int matchCount, boolean finished) {
		if (matchCount > 0) {
			// Makes the zero-based index one-based only when there are matches: index 2 of 5 shows
			// "3/5", while with no matches the index is shown as passed.
			matchIndex += 1;
		}
		findCount.setText(String.valueOf(matchIndex) + '/' + matchCount);
	}

	/**
	 * May be called from several threads.
	 */
	public void addMediaRequest(WebResourceRequest request) {
		final MediaResource media = MediaResource.fromRequest(request);
		if (media == null) {
			return;
		}
		final boolean added;
		synchronized (mediaSet) {
			// add returns false for a resource already present, so a duplicate is neither stored
			// nor attached again.
			added = mediaSet.add(media);
		}
		// Reads the volatile field once so the null check and the call use the same instance.
		final MediaFragment mediaFragment = this.mediaFragment;
		if (added && mediaFragment != null) {
			mediaFragment.attachListener(media);
		}
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public void onClick(View view) {
		final WebViewFragment webViewFragment = (WebViewFragment) getChildFragmentManager().findFragmentByTag("WebViewFragment");
		// With no web view even Cancel is ignored and the find bar stays open.
		if (webViewFragment == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.text_find_cancel:
				hideFindBar();
				return;
			case R.id.text_find_next:
				webViewFragment.findNext(true);
				return;
			case R.id.text_find_prev:
				webViewFragment.findNext(false);
				return;
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) {
			final InputMethodManager im = (InputMethodManager) requireContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (im != null) {
				im.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			}
		}

		if (view == findInput) {
			// Only the search view moves the VPN switch; the find input only gets the keyboard.
			return;
		}

		// Move VPN switch on search view focus change.

		final View switched = vpnSwitch.button;
		final ValueAnimator animator = vpnAnimator;
		// Cancels a running animation first, so it starts again from the current margin toward the
		// new target.
		animator.cancel();
		// Targets minus the button width on focus and 0 on blur: a 48 px button moves from margin
		// 0 to -48 and back.
		animator.setIntValues(((ViewGroup.MarginLayoutParams) switched.getLayoutParams()).rightMargin,
				hasFocus ? (-switched.getWidth()) : 0);
		animator.start();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void resetForUrl(String url) {
		// Clears stored media and empties an open panel. Unlike updateTabUrl, this uses searchView
		// without a null check, so it needs the view to exist.
		synchronized (mediaSet) {
			mediaSet.clear();
		}

		final MediaFragment mediaFragment = this.mediaFragment;
		if (mediaFragment != null) {
			mediaFragment.clearItems();
		}

		searchView.setQuery(url, false);
	}

	public void findNext() {
		final WebViewFragment webViewFragment = (WebViewFragment) getChildFragmentManager().findFragmentByTag("WebViewFragment");
		if (webViewFragment != null) {
			webViewFragment.findNext(true);
		}
	}

	public void hideMediaFragment() {
		if (mediaFragment == null) {
			return;
		}
		// Inclusive pop removes the MediaFragment entry and every entry added after it.
		getChildFragmentManager().popBackStack("MediaFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		mediaFragment = null;
	}

	public boolean hideFindBar() {
		// Child 0 is the search view and child 1 the find bar; returns false when the bar is
		// already hidden, true when this call hid it.
		if (searchSwitcher.getDisplayedChild() == 0) {
			return false;
		}
		// Clearing the text fires afterTextChanged, which clears the page highlights and sets
		// "0/0".
		findInput.setText("");
		findInput.clearFocus();
		searchSwitcher.setDisplayedChild(0);
		return true;
	}


	public void findStop() {
		final WebViewFragment webViewFragment = (WebViewFragment) getChildFragmentManager().findFragmentByTag("WebViewFragment");
		if (webViewFragment != null) {
			webViewFragment.clearSearchMatches();
		}
	}

	public void onActivityStarted() {
		final WebViewFragment webViewFragment = (WebViewFragment) getChildFragmentManager().findFragmentByTag("WebViewFragment");
		if (webViewFragment != null) {
			webViewFragment.resumeTimers();
		}
	}

	public void onActivityStopped() {
		final WebViewFragment webViewFragment = (WebViewFragment) getChildFragmentManager().findFragmentByTag("WebViewFragment");
		if (webViewFragment != null) {
			webViewFragment.pauseTimers();
		}
	}

	public void updateThumbnail(Bitmap thumbnail) {
		tabState.setIcon(DrawableHelper.toDrawable(thumbnail, getResources()));
	}

	public void setTabTitle(String title) {
		tabState.setUrl(title);
	}

	public void showFindBar() {
		if (searchSwitcher.getDisplayedChild() == 0) {
			searchSwitcher.setDisplayedChild(1);
			// Focus is posted to the switcher 100 ms later rather than requested at once; gaining
			// it makes onFocusChange show the keyboard.
			searchSwitcher.postDelayed(this::focusFindInput, 100);
			appBar.setExpanded(true, true);
		}
	}

	public void toggleMediaFragment() {
		if (mediaFragment == null) {
			showMediaFragment();
		} else {
			hideMediaFragment();
		}
	}

	public void toggleVpn() {
		// Reuses the presenter's click handler, passing null as the view.
		vpnSwitch.onClick(null);
	}
}
