/*
 * Shows whether any of a list of provider authorities is syncing, by toggling an optional spinner
 * view and status text and notifying an optional listener. One SyncStatusObserver recomputes the
 * state on the UI thread; start runs it once to set the initial state and then registers it for
 * active-state changes, and stop unregisters it. Views and listener may be set before or after
 * start, and each update skips whatever is still null.
 */
package de.mirorix.sync;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncStatusObserver;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import de.mirorix.alpregio.Oberdrautal.R;
import de.mirorix.application.AppSettings;

import java.util.ArrayList;

public class SyncStatusView {

	public interface SyncListener {
		void onSyncChanged(boolean syncing);
	}

	private Context context;
	private ArrayList<String> authorities;
	private SyncStatusObserver statusObserver;

	private View spinnerView;
	private View statusContainerView;
	private TextView statusText;

	private SyncListener listener;
	private Object syncHandle;

	private RotateAnimation spinAnimation;

	public SyncStatusView(Activity activity) {
		// The single-authority constructor runs first and creates the list and the observer, after
		// which the other four app authorities are appended.
		this(activity, "de.mirorix.alpregio.Oberdrautal.basketcontentprovider");
		addAuthority("de.mirorix.alpregio.Oberdrautal.mytourscontentprovider");
		addAuthority("de.mirorix.alpregio.Oberdrautal.mycommentscontentprovider");
		addAuthority("de.mirorix.alpregio.Oberdrautal.myconditionscontentprovider");
		addAuthority("de.mirorix.alpregio.Oberdrautal.mypurchasescontentprovider");
	}

	public SyncStatusView(final Activity activity, String authority) {
		this.context = activity;
		this.authorities = new ArrayList<>();
		addAuthority(authority);
		statusObserver = new SyncStatusObserver() {
			@Override
			public void onStatusChanged(int which) {
				// Sync status callbacks may arrive off the main thread, so the view updates are
				// posted to the activity's UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						boolean syncing = false;
						for (String authority : authorities) {
							syncing = SyncManager.isSyncingProvider(authority);
							if (syncing)
								break;
						}
						updateSpinner(syncing);
						updateStatusText(syncing);
						if (listener != null) {
							listener.onSyncChanged(syncing);
						}
					}
				});
			}
		};
	}

	public void addAuthority(String authority) {
		authorities.add(authority);
	}

	public void setSpinner(View spinner, boolean animated) {
		spinnerView = spinner;
		if (animated) {
			// One full turn about the view's centre every 2.5 seconds, repeated without end at
			// constant speed.
			spinAnimation = new RotateAnimation(0, 360,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			spinAnimation.setDuration(2500);
			spinAnimation.setRepeatCount(Animation.INFINITE);
			spinAnimation.setInterpolator(new LinearInterpolator());
		}
		// The spinner starts hidden until the observer reports a sync.
		updateSpinner(false);
	}

	public void setStatusViews(View statusContainer, TextView statusText) {
		this.statusContainerView = statusContainer;
		this.statusText = statusText;
		updateStatusText(false);
	}

	public void setListener(SyncListener listener) {
		this.listener = listener;
	}

	public void start() {
		statusObserver.onStatusChanged(0);
		syncHandle = ContentResolver.addStatusChangeListener(
				ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, statusObserver);
	}

	public void stop() {
		if (syncHandle != null) {
			ContentResolver.removeStatusChangeListener(syncHandle);
			syncHandle = null;
		}
	}

	private void updateSpinner(boolean syncing) {
		if (spinnerView != null) {
			if (syncing) {
				// Attaches the animation only if none is set, so repeated syncing updates don't
				// restart it.
				if (spinAnimation != null && spinnerView.getAnimation() == null) {
					spinnerView.setAnimation(spinAnimation);
				}
				spinnerView.setVisibility(View.VISIBLE);
			} else {
				spinnerView.setVisibility(View.GONE);
				if (spinAnimation != null) {
					spinnerView.setAnimation(null);
				}
			}
		}
	}

	private void updateStatusText(boolean syncing) {
		if (statusText != null) {
			boolean active = AppSettings.getInstance().isLoggedIn();
			// Assumes statusContainerView was given together with statusText in setStatusViews;
			// the container is hidden entirely while logged out.
			statusContainerView.setVisibility(active ? View.VISIBLE : View.GONE);
			if (active) {
				if (syncing) {
					statusText.setText(context.getString(R.string.Synchronisieren) + "...");
				} else {
					// When idle, the text comes from AppSettings for all tracked authorities.
					statusText.setText(AppSettings.getInstance().getSyncStatusText(context, authorities));
				}
			}
		}
	}
}
