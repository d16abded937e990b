// Stand-in for Google Mobile Ads' AdView: a plain view that loads nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }
}
