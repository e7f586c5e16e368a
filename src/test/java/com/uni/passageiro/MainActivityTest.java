/*
 * Robolectric tests of the launcher screen. They cover the five-step permission wizard, the
 * sign-in and register buttons, the exit confirmation, the GPS-off dialog, the jump to the main
 * screen when a user id is stored, and storing the device token. Each test builds a fresh
 * activity. Permission answers are simulated by granting in the shadow application and then
 * calling onRequestPermissionsResult. Broadcast effects are waited for by idling the main looper.
 */
package com.uni.passageiro;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.uni.passageiro.utils.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs create, start, resume and visible, so the wizard and any receivers the activity
     * registers are live.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Answers the wizard's last permission request, granting only the given permissions. */
    private void answer(MainActivity activity, String... granted) {
        // The activity must already have requested permissions, since the last recorded request
        // supplies the code and the names.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Grants in the shadow too, so later permission checks by the activity agree with the
        // result array.
        shadowOf(activity.getApplication()).grantPermissions(granted);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Each requested name is granted only if passed in. For example, request {CAMERA}
            // answered with no arguments gives {DENIED}.
            results[i] = Arrays.asList(granted).contains(request.requestedPermissions[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void assertDotHighlighted(MainActivity activity, int step) {
        LinearLayout dots = activity.findViewById(R.id.layoutDots);
        // A dot counts as highlighted when its color filter equals a white SRC_IN filter. Exactly
        // the dot at the 1-based step must be highlighted.
        int white = activity.getResources().getColor(R.color.white);
        for (int i = 0; i < dots.getChildCount(); i++) {
            boolean highlighted = new PorterDuffColorFilter(white, PorterDuff.Mode.SRC_IN)
                    .equals(((ImageView) dots.getChildAt(i)).getColorFilter());
            assertEquals("dot " + (i + 1), i == step - 1, highlighted);
        }
    }

    @Test
    public void signedOutLaunchShowsTheWizardsFirstStep() {
        MainActivity activity = launch();

        assertEquals("Olá, bem-vindo ao UNI", text(activity, R.id.txt_title));
        assertEquals("Vamos começar?", text(activity, R.id.btn_go));
        // Five dots, one per wizard step: welcome, camera, calls, location and storage.
        assertEquals(5, ((LinearLayout) activity.findViewById(R.id.layoutDots)).getChildCount());
        assertDotHighlighted(activity, 1);
    }

    @Test
    public void wizardAsksForEachGroupAndMovesOnOnlyWhenGranted() {
        MainActivity activity = launch();
        View go = activity.findViewById(R.id.btn_go);

        // The first click only moves from the welcome step to the camera step. The next click
        // makes the request.
        go.performClick();
        assertEquals("Acesso a Câmera", text(activity, R.id.txt_title));
        assertEquals("Conceder Acesso", text(activity, R.id.btn_go));
        assertDotHighlighted(activity, 2);

        go.performClick();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Answering with nothing granted leaves the camera step in place.
        answer(activity);
        assertEquals("Acesso a Câmera", text(activity, R.id.txt_title));
        answer(activity, Manifest.permission.CAMERA);
        assertEquals("Fazer Chamadas", text(activity, R.id.txt_title));

        go.performClick();
        answer(activity, Manifest.permission.CALL_PHONE);
        assertEquals("Localização", text(activity, R.id.txt_title));
        assertDotHighlighted(activity, 4);

        go.performClick();
        // The location step moves on once WAKE_LOCK and both location permissions are granted.
        answer(activity, Manifest.permission.WAKE_LOCK, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("Armazenamento", text(activity, R.id.txt_title));
        // Only the last step changes the button text.
        assertEquals("Pick the Ticket", text(activity, R.id.btn_go));

        go.performClick();
        answer(activity, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After the storage grant the wizard is hidden and the main layout shown.
        assertEquals(View.GONE, activity.findViewById(R.id.permission_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_layout).getVisibility());
    }

    @Test
    public void locationStepStaysWhileLocationIsRefused() {
        MainActivity activity = launch();
        // Granted after launch, so the wizard is still shown. Four clicks bring it to the location
        // step.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE);
        View go = activity.findViewById(R.id.btn_go);
        for (int i = 0; i < 4; i++) {
            go.performClick();
        }
        assertEquals("Localização", text(activity, R.id.txt_title));

        // WAKE_LOCK alone leaves location refused, so the title stays on this step.
        answer(activity, Manifest.permission.WAKE_LOCK);

        assertEquals("Localização", text(activity, R.id.txt_title));
    }

    @Test
    public void cameraGrantedSkipsTheWizard() {
        // Granted before launch, so the activity decides at creation to skip the whole wizard.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = launch();

        assertEquals(View.GONE, activity.findViewById(R.id.permission_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_layout).getVisibility());
    }

    @Test
    public void signInAndRegisterOpenRegisterActivity() {
        // Uses a fresh activity per button, because each click finishes the activity that handled
        // it.
        int[] buttons = {R.id.btnSignIn, R.id.btnRegister};
        boolean[] isSignin = {true, false};
        for (int i = 0; i < buttons.length; i++) {
            MainActivity activity = launch();
            activity.findViewById(buttons[i]).performClick();

            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
            // The default is the opposite value, so a missing extra fails the check.
            assertEquals(isSignin[i], next.getBooleanExtra("isSignin", !isSignin[i]));
            assertEquals(R.anim.slide_in_right, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void backAsksBeforeClosing() {
        MainActivity activity = launch();

        // Cancel dismisses the dialog and keeps the activity. The second back press opens a new
        // dialog, which the code fetches as the latest.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tvExitCancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvExitOk).performClick();
        assertTrue(activity.isFinishing());
    }

    private void providersChanged(MainActivity activity, boolean gpsOn) {
        // Switches the GPS provider in the shadow, sends the system broadcast, then idles so
        // delivery runs before any assertion.
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        activity.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(activity.getMainLooper()).idle();
    }

    /**
     * Clicks a button of the newest AlertDialog and drains the main looper so a started activity
     * or finish has happened.
     */
    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
    }

    @Test
    public void gpsOffShowsTheNoGpsDialogWhileInFront() {
        MainActivity activity = launch();

        // The dialog cannot be cancelled by the user. Turning GPS back on dismisses it.
        providersChanged(activity, false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        providersChanged(activity, true);
        assertFalse(dialog.isShowing());

        providersChanged(activity, false);
        press(AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the location settings. A later negative press, with GPS still
        // off, finishes the activity.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        providersChanged(activity, false);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pausedScreenIgnoresProviderChanges() {
        // After pause() a provider change shows no dialog at all.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().pause().get();

        providersChanged(activity, false);

        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void storedUserIdOpensTheMainScreen() {
        new PreferenceHelper(RuntimeEnvironment.getApplication()).putUserId("12");
        // Runs only create(). With a stored id the activity starts MainDrawerActivity and finishes
        // there, never setting the wizard layout, so the lookup returns null.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainDrawerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(R.id.permission_layout));
    }

    @Test
    public void deviceTokenIsStoredOnceAndKept() {
        PreferenceHelper preferences = new PreferenceHelper(RuntimeEnvironment.getApplication());
        launch();
        // The first launch stores the Firebase token. The second launch keeps an already stored
        // token rather than overwriting it.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), preferences.getDeviceToken());

        preferences.putDeviceToken("stored-token");
        launch();
        assertEquals("stored-token", preferences.getDeviceToken());
    }
}
