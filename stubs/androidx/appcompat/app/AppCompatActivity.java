package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for AndroidX AppCompat's AppCompatActivity (served only as an AAR that Debian's aapt
 * can't link). The app uses nothing beyond the platform Activity.
 */
public class AppCompatActivity extends Activity {
}
