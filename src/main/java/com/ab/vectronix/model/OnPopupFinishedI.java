/*
 * Integer counterpart of OnPopupFinished; subclasses handle an int passed to ValueChanged.
 */
package com.ab.vectronix.model;

public abstract class OnPopupFinishedI {
    public abstract void ValueChanged(int value);
}
