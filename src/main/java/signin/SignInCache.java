/*
 * Reads the last signed-in account from a private preferences file through one process-wide
 * instance. That instance is created lazily under a static lock and bound to the application
 * context rather than the caller's.
 */
package signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.errorprone.annotations.concurrent.GuardedBy;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import l0.o_2;

import org.json.JSONException;

public class SignInCache {
    private static final Lock instanceLock;
    private final Lock lock;
    @GuardedBy(value = "sLk")
    private static SignInCache instance;
    @GuardedBy(value = "mLk")
    private final SharedPreferences prefs;

    static {
        instanceLock = new ReentrantLock();
    }

    /**
     * Every caller gets the same instance; the lock makes the null check and the creation atomic,
     * so concurrent first calls cannot build two.
     */
    public static SignInCache getInstance(final Context context) {
        o_2.f(context);
        final Lock instanceLock = SignInCache.instanceLock;
        instanceLock.lock();
        try {
            if (SignInCache.instance == null)
                SignInCache.instance = new SignInCache(context.getApplicationContext());
            return SignInCache.instance;
        } finally {
            instanceLock.unlock();
        }
    }

    /**
     * Joins the two parts with a colon: ("googleSignInAccount", "abc") gives
     * "googleSignInAccount:abc".
     */
    private static final String composeKey(final String s, final String s2) {
        return new StringBuilder().append(s).append(":").append(s2).toString();
    }

    /**
     * Takes two lookups: the default entry names an account id, and the account itself is stored
     * under the composed key. A missing or empty id, a missing entry, or a JSONException all yield
     * null.
     */
    public GoogleSignInAccount getLastSignedInAccount() {
        final String composeKey = this.readPref("defaultGoogleSignInAccount");
        if (TextUtils.isEmpty(composeKey))
            return null;
        final String readPref = this.readPref(composeKey("googleSignInAccount", composeKey));
        if (readPref != null) {
            try {
                return GoogleSignInAccount.m(readPref);
            } catch (JSONException jsonException) {
                return null;
            }
        }
        return null;
    }

    protected final String readPref(final String s) {
        final Lock lock = this.lock;
        lock.lock();
        String string = null;
        try {
            string = this.prefs.getString(s, null);
            return string;
        } finally {
            lock.unlock();
        }
    }

    SignInCache(final Context context) {
        this.lock = new ReentrantLock();
        // Mode 0 is Context.MODE_PRIVATE, so the file is private to this app.
        this.prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }
}
