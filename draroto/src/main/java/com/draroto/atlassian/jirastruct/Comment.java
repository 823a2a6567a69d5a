/*
 * Data holder for one issue comment, with raw and rendered body and its creating and updating
 * authors.
 */
package com.draroto.atlassian.jirastruct;

public class Comment {

    public String id;

    public String body;

    public String renderedBody;

    public Author author;

    public String created;

    public String updated;

    public Author updateAuthor;
}
