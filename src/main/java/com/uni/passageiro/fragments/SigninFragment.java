/*
 * Collects the form's EditTexts when the view is built, checks them on submit, and posts their
 * values with HttpRequester using this fragment as the listener. The reply returns on the main
 * thread to onTaskCompleted. That method either opens the main screen and finishes the host
 * activity, or shows a toast. Subclasses set layout, url and serviceCode in their constructor,
 * before onCreateView and onClick read them.
 */
package com.uni.passageiro.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.uni.passageiro.MainDrawerActivity;
import com.uni.passageiro.R;
import com.uni.passageiro.parse.HttpRequester;
import com.uni.passageiro.parse.ParseContent;
import com.uni.passageiro.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sign-in step: every EditText of the layout is a form field named by its tag, and the form is
 * posted with the device token once none is empty.
 */
public class SigninFragment extends BaseFragmentRegister {
    /**
     * Protected so a subclass constructor can replace them. RegisterFragment does this with its
     * own layout, address and code 2.
     */
    protected int layout = R.layout.fragment_signin;
    protected String url = "https://api.ride.example/user/login";
    protected int serviceCode = 1;

    private ArrayList<EditText> fields = new ArrayList<>();
    private ParseContent parseContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parseContent = new ParseContent(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(layout, container, false);
        // onCreateView can run again for the same fragment, and without the clear the old views
        // would stay in the list. Only direct children of the root count, so an EditText nested in
        // another layout is not a field.
        fields.clear();
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof EditText) {
                fields.add((EditText) view.getChildAt(i));
            }
        }
        view.findViewById(R.id.btnSubmit).setOnClickListener(this);
        return view;
    }

    @Override
    protected boolean isValidate() {
        for (EditText field : fields) {
            // Checks fields in layout order and stops at the first empty one, which gets the error
            // and the focus. Fields after it are not checked.
            if (TextUtils.isEmpty(field.getText())) {
                field.setError(getString(R.string.error_field_required));
                field.requestFocus();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (!isValidate()) {
            return;
        }
        HashMap<String, String> form = new HashMap<>();
        for (EditText field : fields) {
            // The tag must be a String and becomes the form key. Two fields with the same tag keep
            // only the later value.
            form.put((String) field.getTag(), field.getText().toString());
        }
        // With no stored token this puts null, and HttpRequester drops null values, so no
        // device_token field is sent.
        form.put("device_token", new PreferenceHelper(activity).getDeviceToken());
        new HttpRequester(url, form, serviceCode, this);
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode) {
        // No reply (null) or one that is not JSON shows the connection error.
        if (response != null && parseContent.saveUserId(response)) {
            // Reached only after saveUserId has stored the reply's user_id, so the main screen
            // finds the user signed in.
            activity.startActivity(new Intent(activity, MainDrawerActivity.class));
            activity.finish();
        } else {
            // The server's "error" text is preferred. The generic connection message covers no
            // reply, non-JSON and a reply with no "error".
            String error = response == null ? null : parseContent.getErrorMessage(response);
            Toast.makeText(activity, error != null ? error : getString(R.string.error_connection),
                    Toast.LENGTH_LONG).show();
        }
    }
}
