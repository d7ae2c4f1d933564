// Stand-in for the Mojang authlib API (com.mojang.authlib), written from the plug-in's calls; not the real code.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
    public Property(String name, String value) { this(name, value, null); }
}
