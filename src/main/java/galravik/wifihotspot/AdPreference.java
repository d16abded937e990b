/*
 * Shows a preference row that also carries a banner ad. onCreateView builds the normal row view,
 * appends a banner-sized ad view to it and asks for an ad. This repeats each time the row view is
 * created.
 */
package galravik.wifihotspot;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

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
        // The inflated row view is later cast to LinearLayout, so the preference's layout must
        // have a LinearLayout root or the cast throws.
        View view = super.onCreateView(parent);
        // The preference's context is cast to Activity, so this preference has to be shown inside
        // an Activity rather than another kind of context.
        Activity acti = (Activity) this.getContext();
        AdView mAdView = new AdView(acti);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Find the Ad Container
        LinearLayout container = (LinearLayout) view;

        // Add the adView to it
        container.addView(mAdView);

        // Initiate a generic request to load it with an ad
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        return view;
    }
}
