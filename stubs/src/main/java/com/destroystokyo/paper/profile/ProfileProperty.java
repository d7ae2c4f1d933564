// Stand-in for the Paper server API (com.destroystokyo.paper), written from the plug-in's calls; not the real API.
package com.destroystokyo.paper.profile;

public final class ProfileProperty {
    private final String name, value, signature;
    /**
     * Paper throws on a null name or value.
     */
    public ProfileProperty(String name, String value, String signature) { this.name = name; this.value = value; this.signature = signature; }
    public String getName() { return name; }
    public String getValue() { return value; }
    public String getSignature() { return signature; }
}
