// Stand-in for the Paper server API (com.destroystokyo.paper), written from the plug-in's calls; not the real API.
package com.destroystokyo.paper.profile;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class PlayerProfile {
    private final UUID id;
    private final String name;
    private final Set<ProfileProperty> properties = new LinkedHashSet<>();
    public PlayerProfile(UUID id, String name) { this.id = id; this.name = name; }
    public UUID getId() { return id; }
    public String getName() { return name; }
    public Set<ProfileProperty> getProperties() { return properties; }
    public void setProperty(ProfileProperty property) { properties.removeIf(p -> p.getName().equals(property.getName())); properties.add(property); }
}
