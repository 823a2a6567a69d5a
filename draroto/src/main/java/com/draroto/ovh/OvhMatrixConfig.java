/*
 * Holds the OVH keys and the region flag read from an XML element, and builds a ready OvhApi from
 * them. decodeFromElement or the setters must run before apiFactory.
 */
package com.draroto.ovh;

import org.w3c.dom.Element;

public class OvhMatrixConfig {

    private String AK;
    private String AS;
    private String CK;
    private boolean canada;

    public String getAK() {
        return AK;
    }

    public String getAS() {
        return AS;
    }

    public String getCK() {
        return CK;
    }

    public void setAK(String k) {
        this.AK = k;
    }

    public void setAS(String k) {
        this.AS = k;
    }

    public void setCK(String k) {
        this.CK = k;
    }

    public void decodeFromElement(Element ovhXmlElement) {
        AK = ovhXmlElement.getAttribute("AK");
        AS = ovhXmlElement.getAttribute("AS");
        CK = ovhXmlElement.getAttribute("CK");

        String canadaString = ovhXmlElement.getAttribute("Canada");
        // DOM getAttribute returns an empty string for a missing attribute, so only an exact 1
        // selects the Canada endpoint; canada has no setter and stays false unless decoded.
        this.canada = canadaString.equals("1");
    }

    public OvhApi apiFactory() {
        OvhApi api = new OvhApi(canada, AK, AS);
        api.setCK(CK);
        api.init();
        return api;
    }
}
