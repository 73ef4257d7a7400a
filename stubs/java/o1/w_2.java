package o1;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

public final class w_2 {
    public final Provider a = new Provider();
    public static PackageInfo c(Context context) { throw new UnsupportedOperationException("TODO"); }
    public static w_2 e(WebView view) { throw new UnsupportedOperationException("TODO"); }
    public static final class Provider { public void setProfile(String name) { throw new UnsupportedOperationException("TODO"); } }
}
