// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private String description = "", usage = "", permission;
    private List<String> aliases = new ArrayList<>();
    protected Command(String name) { this.name = name; }
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);
    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public void setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description == null ? "" : description; }
    public String getUsage() { return usage; }
    public void setUsage(String usage) { this.usage = usage == null ? "" : usage; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
}
