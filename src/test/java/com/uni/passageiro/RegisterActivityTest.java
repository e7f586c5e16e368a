/*
 * Drives the sign-in and registration screen under Robolectric against the MockWebServer that
 * ServerTestBase starts. Each test reaches RegisterActivity through a MainActivity button, types
 * into fields found by tag and clicks submit. The reply comes back on a worker thread and reaches
 * the activity only once the main looper is idled, so each test then calls waitFor. After that it
 * checks the request the server recorded, the user id kept by PreferenceHelper, any toast, and
 * which screen was started. A reply is queued before submit so the server already has it for the
 * first request.
 */
package com.uni.passageiro;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.uni.passageiro.utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest extends ServerTestBase {
    private PreferenceHelper preferences;

    @Before
    public void setUp() throws Exception {
        // Built over the same Robolectric application the activity runs in, so getUserId and
        // getDeviceToken read back what the activity stored or sent.
        preferences = new PreferenceHelper(RuntimeEnvironment.getApplication());
    }

    /** Opens the step the way the welcome screen does, through its button. */
    private RegisterActivity open(int button) {
        // The click only records the Intent it would start, and building RegisterActivity from
        // that Intent passes on whatever it carries; that is what decides between sign-in
        // (/user/login) and registration (/user/register) in the tests below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        return Robolectric.buildActivity(RegisterActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private EditText field(RegisterActivity activity, String name) {
        // The name must match a tag the activity gave one of its fields, such as "email"; an
        // unknown name gives null here, and setText then throws.
        return activity.findViewById(R.id.container).findViewWithTag(name);
    }

    private void submit(RegisterActivity activity, String... fieldsAndValues) {
        // Arguments come in name, value pairs, and an odd count makes fieldsAndValues[i + 1]
        // throw. With no arguments only the click happens, reusing the values already typed.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            field(activity, fieldsAndValues[i]).setText(fieldsAndValues[i + 1]);
        }
        activity.findViewById(R.id.btnSubmit).performClick();
    }

    private void assertOpensMainScreen(RegisterActivity activity) {
        // The started Intent must target MainDrawerActivity, and the register screen itself must
        // be finishing.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainDrawerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInSendsTheFormStoresTheUserAndOpensTheMainScreen() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"user_id\":\"12\"}"));
        RegisterActivity activity = open(R.id.btnSignIn);

        submit(activity, "email", "ana@uni.com", "password", "segredo");
        waitFor(activity::isFinishing);

        RecordedRequest request = server.takeRequest();
        // The body is form-encoded like a query string, so placing it after a throwaway URL lets
        // HttpUrl decode each parameter.
        HttpUrl sent = HttpUrl.get("http://x/?" + request.getBody().readUtf8());
        assertEquals("/user/login", request.getPath());
        assertEquals("ana@uni.com", sent.queryParameter("email"));
        assertEquals("segredo", sent.queryParameter("password"));
        assertEquals(preferences.getDeviceToken(), sent.queryParameter("device_token"));
        assertEquals("12", preferences.getUserId());
        assertOpensMainScreen(activity);
    }

    @Test
    public void anEmptyFieldIsMarkedAndNothingIsSent() {
        RegisterActivity activity = open(R.id.btnSignIn);

        submit(activity, "email", "ana@uni.com");

        // Only the password was left empty, so only that field gets the required-field error. Zero
        // recorded requests shows that validation stops the submit before any network call.
        assertEquals(activity.getString(R.string.error_field_required), field(activity, "password").getError().toString());
        assertNull(field(activity, "email").getError());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void aRefusedSignInOrNoReplyShowsTheErrorAndStoresNothing() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"success\":false,\"error\":\"E-mail ou senha inválidos\"}"));
        RegisterActivity activity = open(R.id.btnSignIn);

        submit(activity, "email", "ana@uni.com", "password", "errada");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("E-mail ou senha inválidos", ShadowToast.getTextOfLatestToast());

        // With the server down, the second submit reuses the typed values and fails to connect.
        // The toast count reaches 2 because the refusal toast came first, and afterwards the user
        // id stays unset and the screen stays open.
        server.shutdown();
        submit(activity);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(activity.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
        assertNull(preferences.getUserId());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void registrationSendsItsFieldsAndSignsTheUserIn() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"user_id\":\"13\"}"));
        RegisterActivity activity = open(R.id.btnRegister);

        submit(activity, "name", "Ana", "email", "ana@uni.com", "phone", "11999990000", "password", "segredo");
        waitFor(activity::isFinishing);

        RecordedRequest request = server.takeRequest();
        HttpUrl sent = HttpUrl.get("http://x/?" + request.getBody().readUtf8());
        assertEquals("/user/register", request.getPath());
        assertEquals("Ana", sent.queryParameter("name"));
        assertEquals("11999990000", sent.queryParameter("phone"));
        assertEquals("13", preferences.getUserId());
        assertOpensMainScreen(activity);
    }

    @Test
    public void backOpensTheMainScreen() {
        RegisterActivity activity = open(R.id.btnRegister);

        activity.onBackPressed();

        assertOpensMainScreen(activity);
    }
}
