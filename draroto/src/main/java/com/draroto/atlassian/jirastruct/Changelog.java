/*
 * Holds an issue's change histories, which Issue.getAliasList walks to find old project and key
 * pairs.
 */
package com.draroto.atlassian.jirastruct;

import java.util.ArrayList;

import lombok.Getter;

public class Changelog {
    @Getter
    public ArrayList<History> histories;
}
