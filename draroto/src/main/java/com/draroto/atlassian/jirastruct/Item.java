package com.draroto.atlassian.jirastruct;

/**
 * One change of a changelog history: the field and its old value, as id and as text.
 */
public class Item {
    public String field;

    public String from;

    public String fromString;
}
