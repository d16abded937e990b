// Stand-in for Google Mobile Ads' AdSize (obfuscated name com.google.android.gms.ads.g); g.g is the banner size.
package com.google.android.gms.ads;

public class g {
    public static final g g = new g();

    private g() {
    }
}
