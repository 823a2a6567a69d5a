package com.draroto.atlassian.jirastruct;

import lombok.Getter;

/**
 * A Jira user, as the REST API gives it.
 */
public class User {
    @Getter
    public String name;

    @Getter
    public String emailAddress;

    @Getter
    public String displayName;
}
