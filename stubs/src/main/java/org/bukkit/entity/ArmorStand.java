// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.entity;

import org.bukkit.util.EulerAngle;

public interface ArmorStand extends LivingEntity {
    void setArms(boolean on);
    void setSmall(boolean on);
    void setVisible(boolean on);
    void setHeadPose(EulerAngle pose);
}
