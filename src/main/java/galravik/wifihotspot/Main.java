package galravik.wifihotspot;

import android.net.wifi.p2p.WifiP2pGroup;
import android.os.Bundle;

import com.google.android.navigation.widget.XtremeDialog;

import eu.chainfire.libsuperuser.Shell;

public class Main extends MainActivity {
    private void root() {
        // The su probe runs on a worker thread, and setRoot is called from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Shell.SU.available()) {
                    setRoot(true);
                }
            }
        }).start();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        XtremeDialog.sD(this);
        super.onCreate(savedInstanceState);
        root();
    }


    @Override
    public void GroupInfo(WifiP2pGroup gInfo) {
        if (gInfo != null)
            if (gInfo.isGroupOwner()) {
                // The ra commands run only for a group owner with the service stopped and root
                // detected, and su is probed again first.
                if (!kha.prog.mikrotik.service.isRunning()) {
                    super.GroupInfo(gInfo);
                    if (!isRoot()) return;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (!Shell.SU.available()) return;
                            Shell.SU.run(getResources().getStringArray(R.array.ra));
                        }
                    }).start();
                }
            }

    }

    @Override
    protected void stop() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Shell.SU.run(getResources().getStringArray(R.array.rm));
            }
        };
        // The rm commands run in the background and may still be running after super.stop()
        // returns.
        if (isRoot())
            new Thread(runnable).start();
        super.stop();
    }

}
