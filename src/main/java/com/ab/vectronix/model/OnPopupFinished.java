/*
 * Abstract callback; subclasses decide what to do with the double passed to ValueChanged.
 */
package com.ab.vectronix.model;

public abstract class OnPopupFinished {
    public abstract void ValueChanged(double value);
}
