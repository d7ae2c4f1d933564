// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import org.bukkit.inventory.ItemStack;

public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException { super(out); enableReplaceObject(true); }
    @Override protected Object replaceObject(Object obj) throws IOException {
        // Only ItemStack is wrapped, unlike Bukkit's ConfigurationSerializable.
        return obj instanceof ItemStack s ? new Wrapper(s.serialize()) : super.replaceObject(obj);
    }
}
