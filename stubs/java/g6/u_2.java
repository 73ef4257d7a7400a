// Stand-in for the Flutter engine's new-intent listener (host code, not served here).
package g6;

import android.content.Intent;

public interface u_2 {
    boolean a(Intent intent);
}
