/*
 * Base for a view region the activity drives: subclasses get click callbacks on it and refresh it
 * via update, reset and onSaveInstanceState. Pausing hides the view; onResume does nothing by
 * default.
 */
package com.solvelia.android.library.views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.View;

import com.solvelia.android.library.CordovaActivity;

public abstract class SolveLiaViewState implements View.OnClickListener {

    protected final CordovaActivity activity;
    protected final View view;

    /**
     * Looks the view up by id, so the activity's layout must already be set; the view starts
     * hidden.
     */
    @UiThread
    protected SolveLiaViewState(CordovaActivity activity, Bundle savedInstanceState, int viewResId) {
        this.activity = activity;
        this.view = activity.findViewById(viewResId);
        this.view.setOnClickListener(this);
        this.view.setVisibility(View.GONE);
    }

    /**
     * Unlike the id form, this keeps the passed view's current visibility.
     */
    @UiThread
    protected SolveLiaViewState(CordovaActivity activity, Bundle savedInstanceState, View view) {
        this.activity = activity;
        this.view = view;
        this.view.setOnClickListener(this);
    }

    @UiThread
    public void onPause() {
        if (this.view != null) {
            this.view.setVisibility(View.GONE);
        }
    }

    @UiThread
    public void onResume() {

    }

    @UiThread
    public abstract void update(boolean showing, boolean hasConnectionToServer, @Nullable Bundle extras);

    @UiThread
    public abstract void reset();

    @UiThread
    public abstract void onSaveInstanceState(Bundle outState);

}
