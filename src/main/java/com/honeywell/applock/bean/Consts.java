/*
 * Declares no fields or methods; the class is empty.
 */
package com.honeywell.applock.bean;

public class Consts {

}
