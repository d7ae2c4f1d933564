package com.cyririo.sync.compat;

/** Severity of a compatibility issue: BLOCKER breaks joins or features, WARN is advisory. */
public enum Severity {
    BLOCKER,
    WARN
}
