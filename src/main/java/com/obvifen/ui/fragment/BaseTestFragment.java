package com.obvifen.ui.fragment;

import android.app.Activity;
import android.content.Context;

import com.obvifen.ui.activity.BaseActivity;
import com.obvifen.ui.component.BaseApplication;

/**
 * Base of the three test pages inside HomeFragment's pager. {@link #activity} and
 * {@link #homeFragment} are set when the page is attached.
 */
public abstract class BaseTestFragment extends BaseFragment {
    protected Activity activity;
    protected HomeFragment homeFragment;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
        homeFragment = (HomeFragment) getParentFragment();
    }

    public abstract void startTest();

    public abstract void startTimer();

    public abstract void stopTimer();

    public abstract void resetUI();

    /**
     * Stops the timer, puts the page back to its idle look and releases the app's lock, so the
     * tabs can change again.
     */
    public void stopTest() {
        stopTimer();
        resetUI();
        BaseApplication.getInstance().setLock(false);
    }

    public void showTipsDialog() {
        ((BaseActivity) getActivity()).showTipsDialog();
    }

    public void checkGPSState() {
        ((BaseActivity) getActivity()).checkGPSState();
    }
}
