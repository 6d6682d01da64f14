/*
 * Checks that the permissions checker returns only the permissions the application has not been
 * granted, in the order they were passed, and an empty list when given none.
 */
package com.melvolix.game20160711122537;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_CONTACTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GSBasePermissionsCheckerTest
{
    @Test
    public void listsTheDeniedPermissionsInArgumentOrder()
    {
        Application application = RuntimeEnvironment.getApplication();
        // Only INTERNET is granted through the Robolectric shadow, so READ_CONTACTS and CAMERA
        // stay denied.
        shadowOf(application).grantPermissions(INTERNET);
        GSBasePermissionsChecker checker = new GSBasePermissionsChecker(application);

        assertEquals(Arrays.asList(READ_CONTACTS, CAMERA), checker.getPermissionsNeedToRequestedWithPermissions(READ_CONTACTS, INTERNET, CAMERA));
        // Calling with no arguments yields an empty list.
        assertTrue(checker.getPermissionsNeedToRequestedWithPermissions().isEmpty());
    }
}
