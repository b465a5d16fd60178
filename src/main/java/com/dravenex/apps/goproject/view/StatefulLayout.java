/*
 * After inflation, the children declared in the layout become the content, and a centered
 * ProgressBar and empty-text TextView are appended. setState shows exactly one of the three groups
 * and then notifies the listener. Owners persist the state through their own Bundle, which stores
 * the enum name under a fixed key.
 */
package com.dravenex.apps.goproject.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravenex.apps.goproject.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows either its content (the child views of the layout), a progress indicator or an empty
 * message. The state is null until one is shown.
 */
public class StatefulLayout extends FrameLayout {
    private static final String SAVED_STATE = "stateful_layout_state";

    public enum State {
        CONTENT, PROGRESS, EMPTY
    }

    public interface OnStateChangeListener {
        void onStateChange(View view, State state);
    }

    private final List<View> mContentViews = new ArrayList<>();
    private View mProgressView;
    private View mEmptyView;
    private State mState;
    private OnStateChangeListener mOnStateChangeListener;

    public StatefulLayout(Context context) {
        super(context);
    }

    public StatefulLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only children present at inflation count as content. Views added later, such as
        // WebFragment's popups, are never hidden or shown by state changes.
        for (int i = 0; i < getChildCount(); i++) {
            mContentViews.add(getChildAt(i));
        }

        LayoutParams center = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        mProgressView = new ProgressBar(getContext());
        // The progress and empty views are added after the content snapshot, so they are not
        // treated as content.
        addView(mProgressView, center);
        TextView empty = new TextView(getContext());
        empty.setText(R.string.global_empty);
        mEmptyView = empty;
        addView(mEmptyView, new LayoutParams(center));
        mProgressView.setVisibility(GONE);
        mEmptyView.setVisibility(GONE);
    }

    public State getState() {
        return mState;
    }

    public void showContent() {
        setState(State.CONTENT);
    }

    public void showProgress() {
        setState(State.PROGRESS);
    }

    public void showEmpty() {
        setState(State.EMPTY);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        mOnStateChangeListener = listener;
    }

    public void saveInstanceState(Bundle outState) {
        if (mState != null) {
            // A null state writes nothing, so a restore leaves the state null. WebFragment uses
            // that null to decide whether to load its start page.
            outState.putString(SAVED_STATE, mState.name());
        }
    }

    public void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_STATE)) {
            // State.valueOf throws on any stored name that is not a State constant.
            setState(State.valueOf(savedInstanceState.getString(SAVED_STATE)));
        }
    }

    /**
     * onFinishInflate must have run first, because mProgressView and mEmptyView are null before
     * it. The listener is called even when the state does not change.
     */
    private void setState(State state) {
        mState = state;
        for (View view : mContentViews) {
            view.setVisibility(state == State.CONTENT ? VISIBLE : GONE);
        }
        mProgressView.setVisibility(state == State.PROGRESS ? VISIBLE : GONE);
        mEmptyView.setVisibility(state == State.EMPTY ? VISIBLE : GONE);
        if (mOnStateChangeListener != null) {
            mOnStateChangeListener.onStateChange(this, state);
        }
    }
}
