package com.draroto.atlassian.jirastruct;

/**
 * The schema of a field type: its type, and the system or custom field it stands for.
 */
public class FieldSchema {
    public String type;

    public String system;

    public String custom;
}
