package com.draroto.atlassian.jirastruct;

/**
 * A project of the createmeta answer.
 */
public class ProjectWithIssueTypes {
    public String id;

    public String key;

    public String name;
}
