/*
 * Unit tests under Robolectric for four helpers: the permission check, the currency formatter,
 * image decoding and the GPS status receiver. Each test builds its own objects, so the tests share
 * no state.
 */
package com.uni.passageiro.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void validateAsksOnlyForTheMissingPermissionsWithTheGivenCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only CAMERA is granted here; CALL_PHONE stays denied.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // When every listed permission is granted, validate returns true and requests nothing.
        assertTrue(PermissionUtils.validate(activity, 7, Manifest.permission.CAMERA));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        assertFalse(PermissionUtils.validate(activity, 7, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE));
        // Only the missing CALL_PHONE is requested, under the request code 7 that was passed in.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);
    }

    @Test
    public void currencyIsFormattedAndConvertedForBrazil() {
        // Empty input gives "0,00", and "1234.5" gets a grouping comma and two decimals.
        // checkBrazilCurrency turns "12.50" into "12,50" and keeps null as null. sanitizeAmount
        // swaps the Brazilian separators of "1.234,50" back to "1,234.50".
        assertEquals("0,00", CurrencyFormatter.formatCurrency(""));
        assertEquals("1,234.50", CurrencyFormatter.formatCurrency("1234.5"));
        assertEquals("12,50", CurrencyFormatter.checkBrazilCurrency(RuntimeEnvironment.getApplication(), "12.50"));
        assertNull(CurrencyFormatter.checkBrazilCurrency(RuntimeEnvironment.getApplication(), null));
        assertEquals("1,234.50", CurrencyFormatter.sanitizeAmount("1.234,50"));
    }

    /**
     * NATIVE graphics mode makes Bitmap really encode and decode pixels, so the decoded size is a
     * real result.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void decodeFileHalvesUntilASideWouldFallBelow200() throws Exception {
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Bitmap bitmap = new ImageHelper().decodeFile(file);

        // 1600x1200 halves to 800x600 and then to 400x300. One more halving would give 200x150,
        // putting a side under 200, so decoding stops at 400x300.
        assertEquals(400, bitmap.getWidth());
        assertEquals(300, bitmap.getHeight());
        // A file that does not exist decodes to null rather than throwing.
        assertNull(new ImageHelper().decodeFile(new File(file.getParent(), "missing.png")));
    }

    @Test
    public void onlyProviderChangesReachTheGpsListener() {
        final int[] calls = {0};
        GpsStatusChangeListener receiver = new GpsStatusChangeListener();
        receiver.setListener(new GpsStatusChangeListener.GpsChangeListener() {
            @Override
            public void onStatusChanged() {
                calls[0]++;
            }
        });

        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_SCREEN_ON));
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent());
        // Neither a screen-on broadcast nor an Intent with no action reaches the listener; only
        // PROVIDERS_CHANGED_ACTION does, counted once.
        assertEquals(0, calls[0]);
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertEquals(1, calls[0]);
    }
}
