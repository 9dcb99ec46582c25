/*
 * Decides whether mixins apply to a target class and, after the casting capacity mixin applies,
 * patches that class's bytecode. shouldApplyMixin skips a mixin when the target already holds a
 * method, string constant or call that it checks for. postApply redirects qualifying
 * getFluidAmount call sites to CapacityVisual.fromTank. Both throw IllegalStateException when the
 * bytecode lacks the expected shape.
 */
package dev.pelsatix.capacity;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

public final class ExistingPatchGuard implements IMixinConfigPlugin {
	@Override public void onLoad(String mixinPackage) {}
	@Override public String getRefMapperConfig() { return null; }
	@Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
	@Override public List<String> getMixins() { return null; }
	@Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
		// Only the capacity mixin's target is patched; other mixins leave the class untouched.
		if (!mixinClassName.endsWith("CastingCapacityMixin"))
			return;

		int replacements = 0;
		for (MethodNode method : targetClass.methods) {
			// toArray returns a snapshot, so removing the I2D below does not disturb this loop.
			for (AbstractInsnNode instruction : method.instructions.toArray()) {
				if (instruction instanceof MethodInsnNode get && get.owner
						.equals("net/neoforged/neoforge/fluids/capability/templates/FluidTank")
						&& get.name.equals("getFluidAmount") && get.desc.equals("()I")) {
					AbstractInsnNode next = get.getNext();
					// Skips labels, line numbers and frames, which report opcode -1.
					while (next != null && next.getOpcode() < 0)
						next = next.getNext();
					// The int-to-double widening after getFluidAmount is what marks a call site
					// worth rewriting.
					if (next == null || next.getOpcode() != Opcodes.I2D)
						continue;

					// Only real instructions count towards the scan window
					AbstractInsnNode scan = next.getNext();
					boolean chaseFollows = false;
					int scanned = 0;
					// Looks at up to six real instructions after the I2D for a LerpedFloat.chase
					// call; without one, the site is left alone.
					while (scan != null && scanned < 6) {
						if (scan.getOpcode() < 0) {
							scan = scan.getNext();
							continue;
						}
						scanned++;
						if (scan instanceof MethodInsnNode chase && chase.owner
								.equals("net/createmod/catnip/animation/LerpedFloat")
								&& chase.name.equals("chase")) {
							chaseFollows = true;
							break;
						}
						scan = scan.getNext();
					}
					if (!chaseFollows)
						continue;

					// The FluidTank receiver becomes fromTank's argument, so the stack stays
					// balanced, and the returned double makes the I2D redundant.
					get.setOpcode(Opcodes.INVOKESTATIC);
					get.owner = "dev/pelsatix/capacity/CapacityVisual";
					get.name = "fromTank";
					get.desc = "(Lnet/neoforged/neoforge/fluids/capability/templates/FluidTank;)D";
					get.itf = false;
					method.instructions.remove(next);
					replacements++;
				}
			}
		}
		// Zero rewrites, or more than two, means the target no longer matches, so loading stops.
		if (replacements < 1 || replacements > 2)
			throw new IllegalStateException("Expected one or two casting visual arguments, found " + replacements);
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		try {
			// Each check below returns false, skipping the mixin, when the target already contains
			// the method, constant or call it looks for.
			ClassNode target = MixinService.getService().getBytecodeProvider().getClassNode(targetClassName, false);
			for (MethodNode method : target.methods) {
				if (mixinClassName.endsWith("CorpseMenuMixin") && method.name.equals("steamsteel$ensureCorpseEntity"))
					return false;
				if (mixinClassName.endsWith("StonelingDropsMixin") && method.name.equals("onLivingDrops")) {
					for (AbstractInsnNode instruction : method.instructions.toArray())
						if (instruction instanceof LdcInsnNode ldc && "quark:stoneling".equals(ldc.cst))
							return false;
				}
				if (mixinClassName.endsWith("StoveRecipeMixin") && method.name.equals("getRecipe")) {
					for (AbstractInsnNode instruction : method.instructions.toArray())
						if (instruction instanceof MethodInsnNode invoke && invoke.name.equals("getIngredients"))
							return false;
				}
				if (mixinClassName.endsWith("CastingCapacityMixin") && method.name.equals("<init>")) {
					boolean ingotCapacity = false, bucketCapacity = false;
					for (AbstractInsnNode instruction : method.instructions.toArray())
						if (instruction instanceof IntInsnNode value) {
							// Both flags can be set; 144 wins because it is checked first, and a
							// constructor with neither push aborts loading.
							ingotCapacity |= value.operand == 144;
							bucketCapacity |= value.operand == 1000;
						}
					if (ingotCapacity) return true;
					if (bucketCapacity) return false;
					throw new IllegalStateException("Casting capacity constructor changed");
				}
			}
			return true;
		} catch (Exception e) {
			// This also wraps the constructor-shape exception above, so every failure surfaces
			// under this message with its cause attached.
			throw new IllegalStateException("Cannot inspect existing implementation: " + targetClassName, e);
		}
	}
}
