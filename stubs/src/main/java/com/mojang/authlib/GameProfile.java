// Stand-in for the Mojang authlib API (com.mojang.authlib), written from the plug-in's calls; not the real code.
package com.mojang.authlib;

import com.mojang.authlib.properties.PropertyMap;
import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;
    private final PropertyMap properties = new PropertyMap();

    public GameProfile(UUID id, String name) { this.id = id; this.name = name; }

    public PropertyMap getProperties() { return properties; }
}
