/*
 * Maps a tank's fill ratio onto a visual level from 40 to 144, or 0 when empty.
 */
package dev.pelsatix.capacity;

import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public final class CapacityVisual {
	public static double fromTank(FluidTank tank) {
		int amount = tank.getFluidAmount();
		int capacity = tank.getCapacity();
		if (amount <= 0 || capacity <= 0)
			return 0;

		double fill = Math.max(0, Math.min(1, (double) amount / capacity));
		// For example, 500 of 1000 gives 40 + 0.5 * 104 = 92.
		return 40 + fill * 104;
	}
}
