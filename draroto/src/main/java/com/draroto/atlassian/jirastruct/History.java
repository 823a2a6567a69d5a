/*
 * One changelog entry: its id and the field changes that Issue.getAliasList scans for Key and
 * Project items.
 */
package com.draroto.atlassian.jirastruct;

import java.util.ArrayList;

import lombok.Getter;

public class History {
    @Getter
    public int id;

    @Getter
    public ArrayList<Item> items;
}
