package galravik.wifihotspot;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.f;
import com.google.android.gms.ads.g;
import com.google.android.gms.ads.j;

/**
 * Preference row that appends an ad view to its own layout each time the row's view is built.
 */
public class AdPreference extends Preference {

    public AdPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        // The cast requires the preference to be shown with an Activity context; any other context
        // throws ClassCastException.
        Activity acti = (Activity) this.getContext();
        // A fresh view is built on every call, so each recreated row holds its own instance.
        j mAdView = new AdView(acti);
        mAdView.setAdSize(g.g);
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Find the Ad Container
        LinearLayout container = (LinearLayout) view;

        // Add the adView to it
        container.addView(mAdView);

        // Initiate a generic request to load it with an ad
        f adRequest = new f.a_2()
                .c();
        mAdView.b(adRequest);

        return view;
    }
}
