// Stand-in for TFMG's casting basin, written from what ExistingPatchGuard looks for.
package com.drmangotea.tfmg.content.machinery.metallurgy.casting_basin;

import net.createmod.catnip.animation.LerpedFloat;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public class CastingBasinBlockEntity {
	public FluidTank tank = new FluidTank(144);
	public LerpedFloat fluidLevel = LerpedFloat.linear();

	public void tick() {
		fluidLevel.chase(tank.getFluidAmount(), 0.25, LerpedFloat.Chaser.EXP);
		fluidLevel.tickChaser();
	}
}
