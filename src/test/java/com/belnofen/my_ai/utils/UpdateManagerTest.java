/*
 * Pins the update checks: a newer version must be all numbers, and a download URL must use https
 * and name a host.
 */
package com.belnofen.my_ai.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnofen.my_ai.dialog.UpdateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    @Test
    public void anUpdateNeedsANewerNumericVersionAndAnHttpsAddress() {
        assertTrue(UpdateManager.isNewerVersion("3.3.3.3", "3.3.10"));
        assertFalse(UpdateManager.isNewerVersion("3.3.3.3", "3.3.3.3.0"));
        assertFalse(UpdateManager.isNewerVersion("3.3.3.3", "4.0-beta"));
        assertTrue(UpdateDialog.isSupportedDownloadUrl("https://www.service-host.example/a.apk"));
        assertFalse(UpdateDialog.isSupportedDownloadUrl("http://www.service-host.example/a.apk"));
        assertFalse(UpdateDialog.isSupportedDownloadUrl("https:///a.apk"));
        assertFalse(UpdateDialog.isSupportedDownloadUrl("update.apk"));
        assertFalse(UpdateDialog.isSupportedDownloadUrl(null));
    }
}
