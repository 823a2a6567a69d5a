/*
 * Plain holder for a component's self reference, id and name.
 */
package com.draroto.atlassian.jirastruct;

public class Component {
    public String self;

    public String id;

    public String name;
}
