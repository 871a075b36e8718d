/*
 * Common base for filter items: each subclass supplies the intent that starts it and can extend
 * describe, which toString wraps for logging.
 */
package com.honeywell.applock.filter;

import android.content.Intent;

/**
 * Base of the items the app filter handles: a type (0 for a ComponentItem) and the intent that
 * starts the item.
 */
public abstract class BaseAppItem {

    protected int type;

    /**
     * Subclasses append their own fields.
     */
    protected String describe() {
        return "type=" + type;
    }

    public abstract Intent getIntent();

    @Override
    public String toString() {
        // For example, a subclass with type 0 and no extra fields prints as ComponentItem(type=0).
        return getClass().getSimpleName() + "(" + describe() + ")";
    }
}
