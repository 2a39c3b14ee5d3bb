/*
 * Stand-in for the store's record of a purchase: the billing stand-in makes none.
 */
package com.obnelor.lenx.billing;

public class Purchase {
}
