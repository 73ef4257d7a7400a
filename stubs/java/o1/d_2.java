package o1;

import android.webkit.ValueCallback;
import android.webkit.WebStorage;

public final class d_2 {
    public static boolean b(String feature) { throw new UnsupportedOperationException("TODO"); }
    public static void a(WebStorage storage, ValueCallback<Object> callback) { throw new UnsupportedOperationException("TODO"); }
}
