/*
 * Returns the application context's external cache directory, kept apart for SDK level 8 and
 * later.
 */
package nl.obvorix.framework.cache;

import java.io.File;

import nl.obvorix.framework.app.Application;

final class ApplicationSpecificSDK8 {
    private ApplicationSpecificSDK8() {
    }

    public static final File getExternalCacheDir() {
        return Application.getContext().getExternalCacheDir();
    }
}
