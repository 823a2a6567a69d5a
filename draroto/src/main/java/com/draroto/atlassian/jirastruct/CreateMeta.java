/*
 * Holds the projects, each with its issue types, behind a Lombok getter.
 */
package com.draroto.atlassian.jirastruct;

import java.util.ArrayList;

import lombok.Getter;

public class CreateMeta {
	@Getter
	public ArrayList<ProjectWithIssueTypes> projects;
}
