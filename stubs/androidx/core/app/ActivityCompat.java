package androidx.core.app;

import androidx.core.content.ContextCompat;

/**
 * Stand-in for AndroidX Core's ActivityCompat (served only as an AAR); checkSelfPermission is
 * inherited from ContextCompat, as in the library.
 */
public class ActivityCompat extends ContextCompat {
}
