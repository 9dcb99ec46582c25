/*
 * Raises the casting basin's tank from 144 to 1000 mB by rewriting that int constant in its
 * constructor.
 */
package dev.pelsatix.capacity.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(targets = "com.drmangotea.tfmg.content.machinery.metallurgy.casting_basin.CastingBasinBlockEntity", remap = false)
public abstract class CastingCapacityMixin {
	// A 1000 mB tank holds a full bucket.
	@ModifyConstant(method = "<init>", constant = @Constant(intValue = 144))
	private int capacity(int capacity) {
		// With no ordinal given, every 144 in the constructor becomes 1000.
		return 1000;
	}
}
