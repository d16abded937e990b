// Stand-in for Google Mobile Ads' ad view base (obfuscated name com.google.android.gms.ads.j, BaseAdView):
// a plain view that loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class j extends View {

    public j(Context context) {
        super(context);
    }

    public void setAdSize(g adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void b(f adRequest) {
    }
}
