package org.chromium.support_lib_boundary;

public interface ProfileStoreBoundaryInterface {
    boolean deleteProfile(String name);
}
