/*
 * Describes one field by id, name, custom flag and schema, and can test whether a given name
 * matches it exactly.
 */
package com.draroto.atlassian.jirastruct;

import lombok.Getter;
import org.apache.commons.lang3.StringUtils;

public class FieldType {

    @Getter
    public String id;

    @Getter
    public String name;

    public Boolean custom;

    @Getter
    public FieldSchema schema;

    /**
     * Returns the boxed flag as is, so it is null when unset and unboxing it would throw.
     */
    public Boolean isCustom() {
        return custom;
    }

    /**
     * A null or empty name never matches; otherwise the comparison is exact and case-sensitive.
     */
    public boolean isName(String candidate) {
        if (StringUtils.isEmpty(name)) {
            return false;
        }
        return candidate.equals(name);
    }
}
