/*
 * Holds Group entries in a list, with the size kept as a separate field.
 */
package com.draroto.atlassian.jirastruct;

import java.util.ArrayList;

/**
 * List of groups
 */
public class Groups {
    public int size;

    public ArrayList<Group> items;
}
