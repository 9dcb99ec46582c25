// Stand-in for NeoForge's FluidTank: an amount in mB, no fluid types.
package net.neoforged.neoforge.fluids.capability.templates;

public class FluidTank {
	private final int capacity;
	private int amount;

	public FluidTank(int capacity) {
		this.capacity = capacity;
	}

	public int getCapacity() {
		return capacity;
	}

	public int getFluidAmount() {
		return amount;
	}

	// Takes what fits and returns how much that was.
	public int fill(int offered) {
		// A negative offer lowers the amount here, unlike NeoForge, which fills nothing from an
		// empty stack.
		int accepted = Math.min(offered, capacity - amount);
		amount += accepted;
		return accepted;
	}
}
