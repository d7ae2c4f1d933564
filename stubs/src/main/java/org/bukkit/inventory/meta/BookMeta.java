// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;

public interface BookMeta extends ItemMeta {
    BookMeta title(Component title);
    BookMeta author(Component author);
    void addPages(Component... pages);
    List<String> getPages();
}
