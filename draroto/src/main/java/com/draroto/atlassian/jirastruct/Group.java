/*
 * Plain holder for one group's name and self reference.
 */
package com.draroto.atlassian.jirastruct;

public class Group {
    public String name;

    public String self;
}
