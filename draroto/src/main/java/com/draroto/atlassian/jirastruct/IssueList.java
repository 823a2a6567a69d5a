package com.draroto.atlassian.jirastruct;

import java.util.ArrayList;

import lombok.Getter;

/**
 * The issues of a search answer.
 */
public class IssueList {
    @Getter
    public ArrayList<Issue> issues;
}
