package com.draroto.atlassian.jirastruct;

import java.util.ArrayList;

import lombok.Getter;

public class Issue {
    @Getter
    public String key; // JIRAPROJECT-123
    @Getter
    public String self; // URL to JIRA item
    @Getter
    public int id; // object id in JIRA
    @Getter
    public Field fields;
    @Getter
    public Changelog changelog;

    /**
     * Get the list of old aliases for this Jira issue, based on changelog
     *
     * @return The list of old project / old key pairs found in the changelog
     */
    public ArrayList<JiraAlias> getAliasList() {
        ArrayList<JiraAlias> jiraAliasList = new ArrayList<>();
        // Throws NullPointerException when changelog or its histories is null.
        for (History history : changelog.histories) {
            // Reset for each history, so an alias needs both a Key and a Project change in the
            // same entry.
            String oldKey = "";
            String oldProject = "";
            for (Item item : history.items) {
                switch (item.field) {
                    case "Key":
                        // Key takes fromString while Project takes from; if a field repeats, the
                        // last item wins.
                        oldKey = item.fromString;
                        break;
                    case "Project":
                        oldProject = item.from;
                        break;
                    default:
                }
            }
            // Histories with only one of the two changes add no alias.
            if (!oldKey.isEmpty() && !oldProject.isEmpty()) {
                JiraAlias jiraAlias = new JiraAlias(oldProject, oldKey);
                jiraAliasList.add(jiraAlias);
            }
        }
        return jiraAliasList;
    }
}
