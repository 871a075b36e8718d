/*
 * An item of type 0 that carries a ComponentName and an Intent; getIntent returns the stored
 * intent and describe appends the component name to the base description.
 */
package com.honeywell.applock.filter;

import android.content.ComponentName;
import android.content.Intent;

public class ComponentItem extends BaseAppItem {

    public ComponentName componentName;
    public Intent intent;

    public ComponentItem() {
        type = 0;
    }

    @Override
    protected String describe() {
        return super.describe() + " componentName=" + componentName;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

}
