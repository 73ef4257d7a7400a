// Stand-in for the Android System WebView's profile store boundary interface (host code, not
// served here).
package org.chromium.support_lib_boundary;

public interface ProfileStoreBoundaryInterface {
    /** Throws IllegalStateException when the profile cannot be deleted. */
    boolean deleteProfile(String name);
}
