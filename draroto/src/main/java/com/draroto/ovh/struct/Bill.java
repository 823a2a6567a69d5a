package com.draroto.ovh.struct;

/**
 * One bill of /me/bill/{id}; getInvoices reads the price with tax and the PDF URL.
 */
public class Bill {
    public Price priceWithTax;
    public String pdfUrl;
}
