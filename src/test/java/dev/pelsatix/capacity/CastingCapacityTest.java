/*
 * Runs the capacity mixin end to end through ModHost and checks what ExistingPatchGuard answers.
 */
package dev.pelsatix.capacity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.objectweb.asm.tree.ClassNode;

import host.ModHost;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public class CastingCapacityTest {
	private static final String MIXIN = "dev.pelsatix.capacity.mixin.CastingCapacityMixin";

	static class Patched {
		/**
		 * Already builds its tank at 1000 mB, so the guard is expected to decline the mixin for
		 * it.
		 */
		FluidTank tank = new FluidTank(1000);
	}

	@Test
	public void basinHoldsABucketShownInProportion() throws Exception {
		String line = ModHost.pour(ModHost.launch(Addon.class).getConstructor().newInstance(), 500);
		// Unpatched, the 144 mB tank would accept only 144 of the 500, and the line would read
		// holds 144 of 144 mB.
		assertTrue(line, line.endsWith("holds 500 of 1000 mB, shown at 92.0"));
	}

	@Test
	public void guardRules() {
		ExistingPatchGuard guard = new ExistingPatchGuard();
		assertFalse(guard.shouldApplyMixin(Patched.class.getName(), MIXIN));
		assertThrows(IllegalStateException.class, () -> guard.shouldApplyMixin("java.lang.Object", MIXIN));
		assertThrows(IllegalStateException.class, () -> guard.postApply("", new ClassNode(), MIXIN, null));
	}
}
