/*
 * Holds a price as a currency code, a numeric value and display text.
 */
package com.draroto.ovh.struct;

public class Price {
    public String currencyCode;
    public double value;
    public String text;
}
