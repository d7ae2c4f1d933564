// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;

public class VehicleDestroyEvent extends Event {
    private final Vehicle vehicle;
    private final Entity attacker;
    public VehicleDestroyEvent(Vehicle vehicle, Entity attacker) { this.vehicle = vehicle; this.attacker = attacker; }
    public Vehicle getVehicle() { return vehicle; }
    public Entity getAttacker() { return attacker; }
}
