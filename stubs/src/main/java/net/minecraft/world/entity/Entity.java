// Stand-in for the Minecraft server internals (net.minecraft), written from the plug-in's calls; not the real code.
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final int id = NEXT_ID.getAndIncrement();
    protected double x, y, z;
    protected float yRot, xRot, yHeadRot;
    protected boolean invulnerable;

    public int getId() { return id; }

    /** Puts the entity at the position and rotation without any movement checks. */
    public void absSnapTo(double x, double y, double z, float yRot, float xRot) {
        this.x = x; this.y = y; this.z = z; this.yRot = yRot; this.xRot = xRot;
    }

    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
}
