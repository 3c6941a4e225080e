/*
 * Adds no behaviour of its own; its onResume override only calls
 * VectronixNavigationBaseActivity's.
 */
package com.ab.vectronix.model;

public abstract class VectronixNavigationChildBaseActivity extends VectronixNavigationBaseActivity {
    public VectronixNavigationChildBaseActivity(int layoutId) {
        super(layoutId);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
