// Stand-in for Google Mobile Ads' AdRequest (obfuscated name com.google.android.gms.ads.f) with its builder
// f.a_2, whose c() builds.
package com.google.android.gms.ads;

public class f {

    private f() {
    }

    public static class a_2 {
        public f c() {
            return new f();
        }
    }
}
