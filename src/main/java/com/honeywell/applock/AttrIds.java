/*
 * Holds one fixed array of integer attribute identifiers, exposed as a public static constant.
 */
package com.honeywell.applock;

public final class AttrIds {
    public static final int[] attrIds = {2130968789, 2130968796, 2130968914, 2130968918, 2130968950, 2130969048,
            2130969050, 2130969052, 2130969069, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080};
}
