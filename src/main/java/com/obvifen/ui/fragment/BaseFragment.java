package com.obvifen.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the pages: the view comes from {@link #initView}, its listeners from {@link #initEvent},
 * and {@link #onLazyLoad()} runs each time the page is shown once its view exists (a ViewPager
 * tells it through setUserVisibleHint).
 */
public abstract class BaseFragment extends Fragment {
    private boolean isViewCreated;

    public abstract View initView(LayoutInflater inflater, @Nullable ViewGroup container);

    public abstract void initEvent();

    public abstract void onLazyLoad();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = initView(inflater, container);
        initEvent();
        isViewCreated = true;
        if (getUserVisibleHint()) {
            onLazyLoad();
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isViewCreated) {
            onLazyLoad();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isViewCreated = false;
    }
}
