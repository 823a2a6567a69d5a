/*
 * Wraps a list of Comment objects with three paging counters, all as plain public fields.
 */
package com.draroto.atlassian.jirastruct;

import java.util.ArrayList;

public class CommentList {

    public int startAt;

    public int maxResults;

    public int total;

    public ArrayList<Comment> comments;
}
