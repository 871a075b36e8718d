/*
 * Declares an empty base class; SecurityStub extends it.
 */
package com.honeywell.applock.core;

public class SecurityBase {
}
