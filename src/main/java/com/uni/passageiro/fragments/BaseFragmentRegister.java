/*
 * Base class for registration fragments hosted by RegisterActivity. It keeps the host activity
 * from onCreate, gives an empty task-completion callback that subclasses can override, requires an
 * isValidate check and provides a back handler.
 */
package com.uni.passageiro.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.uni.passageiro.MainDrawerActivity;
import com.uni.passageiro.RegisterActivity;
import com.uni.passageiro.parse.AsyncTaskCompleteListener;

public abstract class BaseFragmentRegister extends Fragment implements View.OnClickListener,
AsyncTaskCompleteListener {
	RegisterActivity activity;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws if the fragment is attached to another activity. The field stays null
		// until onCreate runs.
		activity = (RegisterActivity) getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onTaskCompleted(String response, int serviceCode) {
	}

	protected abstract boolean isValidate();
	
	/**
	 * Back opens MainDrawerActivity and finishes the registration activity. It returns true to
	 * report the press as handled.
	 */
	public boolean OnBackPressed() {
		activity.startActivity(new Intent(activity, MainDrawerActivity.class));
		activity.finish();
		return true;
	}

}
