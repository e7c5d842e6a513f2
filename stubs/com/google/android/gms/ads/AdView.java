// Stand-in for the Google Mobile Ads SDK, which the registries here do not serve: only what Core calls.
// It keeps the banner's place on screen, loads no ad and reaches no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize size) {
		float density = getResources().getDisplayMetrics().density;
		setMinimumWidth(Math.round(size.widthDp * density));
		setMinimumHeight(Math.round(size.heightDp * density));
	}

	/**
	 * Ignores the ID; the SDK throws on setting it twice.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}
}
