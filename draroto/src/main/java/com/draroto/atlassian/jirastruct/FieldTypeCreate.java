/*
 * Request body for creating a custom field; getTypeForTextArea supplies the type key for a text
 * area field.
 */
package com.draroto.atlassian.jirastruct;

public class FieldTypeCreate {
    public String name;

    public String description;

    public String type;

    public static String getTypeForTextArea() {
        return "com.atlassian.jira.plugin.system.customfieldtypes:textarea";
    }
}
