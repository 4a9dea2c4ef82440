/*
 * Lets widgets inside a screen reach their containing activity and tell whether they are really
 * shown. It also gives them pause, resume and destroy hooks that subclasses can extend.
 */
package com.gallavio.android.activities;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Base fragment of the widgets shown inside a screen.
 */
public abstract class BasicFragment extends SherlockFragment {

    /**
     * @return the activity that contains this fragment, or null while it is detached
     */
    public FragmentActivity getContainerActivity() {
        // Same object as getContainerUiScreen, typed as FragmentActivity for callers that need the
        // activity API.
        return getActivity();
    }

    /**
     * @return the screen (activity) that contains this fragment, or null while it is detached
     */
    public Object getContainerUiScreen() {
        // The activity again, typed as Object in the same way as Screen.getUiScreen in the
        // screens.
        return getActivity();
    }

    /**
     * @return true if the fragment is added, not hidden, meant to be visible and has its view
     *         on screen
     */
    public boolean isVisibleToUser() {
        // getView is null before the fragment creates its view and after it is torn down. Checking
        // it first keeps getVisibility from being called on null.
        View view = getView();
        // All five checks must pass. A fragment that is added but hidden, has a false user-visible
        // hint, or has a view that is INVISIBLE or GONE counts as not visible.
        return isAdded() && !isHidden() && getUserVisibleHint()
                && view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Called when the containing screen pauses. The fragment manager already pauses the fragment
     * itself, so there is nothing more to do here; subclasses may add to it.
     */
    public void pause() {
    }

    /**
     * Called when the containing screen resumes. The fragment manager already resumes the
     * fragment itself, so there is nothing more to do here; subclasses may add to it.
     */
    public void resume() {
    }

    /**
     * Called when the containing screen no longer uses this widget. The fragment manager
     * destroys the fragment with its activity, so there is nothing more to do here; subclasses may
     * add to it.
     */
    public void destroy() {
    }
}
