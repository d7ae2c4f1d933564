package com.cyririo.sync.compat;

/**
 * One finding of the {@link CompatScanner}. The id is the stable upsert key; fixKind and
 * fixButtonLabel are set only for issues with a one-click operator fix.
 */
public record CompatIssue(String id, Severity severity, String title, String description,
                          String fixText, String fixKind, String fixButtonLabel) {

    public static CompatIssue of(String id, Severity sev, String title, String description,
                                 String fixText) {
        return new CompatIssue(id, sev, title, description, fixText, null, null);
    }

    public static CompatIssue withFix(String id, Severity sev, String title, String description,
                                      String fixText, String fixKind, String fixButtonLabel) {
        return new CompatIssue(id, sev, title, description, fixText, fixKind, fixButtonLabel);
    }
}
