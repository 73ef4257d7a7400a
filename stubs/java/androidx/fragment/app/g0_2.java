// Stand-in for androidx's FragmentActivity (its repository is not reachable here): an Activity.
package androidx.fragment.app;

import android.app.Activity;

/**
 * Empty, unlike FragmentActivity, which adds fragment management such as
 * getSupportFragmentManager.
 */
public class g0_2 extends Activity {
}
