package com.draroto.atlassian.jirastruct;

public class Project {
    public String key;

    // There is much more, but this is what we need
}
