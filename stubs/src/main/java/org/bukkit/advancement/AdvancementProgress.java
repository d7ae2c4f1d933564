// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.advancement;

import java.util.Collection;

public interface AdvancementProgress {
    boolean isDone();
    Collection<String> getRemainingCriteria();
    boolean awardCriteria(String criterion);
}
