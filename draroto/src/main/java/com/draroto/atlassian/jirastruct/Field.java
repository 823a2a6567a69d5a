package com.draroto.atlassian.jirastruct;

/**
 * The fields of an issue that are read here.
 */
public class Field {
    public User assignee;

    public User reporter;

    public User creator;
}
