/*
 * Hosts one registration step in R.id.container, chosen once from the intent extra, and hands the
 * back key to that step.
 */
package com.uni.passageiro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.uni.passageiro.fragments.BaseFragmentRegister;
import com.uni.passageiro.fragments.RegisterFragment;
import com.uni.passageiro.fragments.SigninFragment;

/**
 * Shows the sign-in step when the boolean extra "isSignin" is true (or missing), else the
 * registration step.
 */
public class RegisterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // On recreation the fragment manager restores the step it already added, so adding it
        // again would stack two steps.
        if (savedInstanceState == null) {
            BaseFragmentRegister step = getIntent().getBooleanExtra("isSignin", true)
                    ? new SigninFragment() : new RegisterFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, step).commit();
        }
    }

    /**
     * Back never calls super. The step in the container, which must be a BaseFragmentRegister,
     * decides whether to leave.
     */
    @Override
    public void onBackPressed() {
        ((BaseFragmentRegister) getSupportFragmentManager().findFragmentById(R.id.container)).OnBackPressed();
    }
}
