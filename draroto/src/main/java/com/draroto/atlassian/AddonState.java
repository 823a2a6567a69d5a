/*
 * Plain public-field holder for an add-on's key, state and version.
 */
package com.draroto.atlassian;

public class AddonState {

    public String key;
    public String state;
    public String version;
}
