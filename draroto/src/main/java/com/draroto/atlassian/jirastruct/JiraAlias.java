/*
 * Pairs an issue's former project and key; Issue.getAliasList makes one for each history that
 * records both.
 */
package com.draroto.atlassian.jirastruct;

public class JiraAlias {
    public String oldProject;
    public String oldKey;

    public JiraAlias(String oldProject, String oldKey) {
        this.oldProject = oldProject;
        this.oldKey = oldKey;
    }
}
