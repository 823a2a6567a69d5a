/*
 * Plain data holder for a Jira user: display name, login name and time zone.
 */
package com.draroto.atlassian.jirastruct;

public class Author {

    public String displayName;

    public String name;

    public String timeZone;
}
