package com.uni.passageiro.fragments;

import com.uni.passageiro.R;

/**
 * Registration step: the sign-in step's form with its own fields and address.
 */
public class RegisterFragment extends SigninFragment {

    public RegisterFragment() {
        // Set in the constructor so they replace SigninFragment's defaults before any lifecycle
        // call reads them.
        layout = R.layout.fragment_register;
        url = "https://api.ride.example/user/register";
        serviceCode = 2;
    }
}
