// Stand-in for the XtremeDialog library's launch dialog (com.google.android.navigation.widget.XtremeDialog):
// shows nothing.
package com.google.android.navigation.widget;

import android.app.Activity;

public class XtremeDialog {

    public static void sD(Activity activity) {
    }
}
