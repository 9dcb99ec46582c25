// Stand-in for NeoForge's loader, and the start: the host service of the real Mixin.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.*;

import dev.pelsatix.capacity.Addon;
import net.createmod.catnip.animation.LerpedFloat;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public final class ModHost extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IGlobalPropertyService {
	private static final String BASIN = "com.drmangotea.tfmg.content.machinery.metallurgy.casting_basin.CastingBasinBlockEntity";
	private static final ClassLoader LOADER = ModHost.class.getClassLoader();
	private static final Map<IPropertyKey, Object> PROPERTIES = new HashMap<>();
	private static IMixinTransformer transformer;

	public static void main(String[] args) throws Exception {
		Object basin = launch(Addon.class).getConstructor().newInstance();
		for (String amount : args)
			System.out.println(pour(basin, Integer.parseInt(amount)));
	}

	// Fills the tank, ticks the basin for three seconds and tells what it shows.
	public static String pour(Object basin, int amount) throws ReflectiveOperationException {
		Class<?> type = basin.getClass();
		FluidTank tank = (FluidTank) type.getField("tank").get(basin);
		int accepted = tank.fill(amount);
		for (int tick = 0; tick < 60; tick++)
			type.getMethod("tick").invoke(basin);
		return String.format("poured %d, accepted %d, holds %d of %d mB, shown at %.1f", amount, accepted, tank.getFluidAmount(),
				tank.getCapacity(), ((LerpedFloat) type.getField("fluidLevel").get(basin)).getValue());
	}

	// Loads the mod and returns the basin class as the game would load it.
	public static Class<?> launch(Class<?> mod) throws Exception {
		String metadata = new String(read("META-INF/neoforge.mods.toml"));
		String id = mod.getAnnotation(Mod.class).value();
		if (!metadata.contains("modId = \"" + id + "\""))
			throw new IllegalStateException("Mod not in the metadata: " + id);
		// Mixin boots once; later launches reuse it.
		if (transformer == null) {
			MixinBootstrap.init();
			// Only the first config named in the metadata is added, while NeoForge adds each
			// config listed under mixins.
			Mixins.addConfiguration(metadata.split("config = \"")[1].split("\"")[0]);
			transformer = ((ModHost) MixinService.getService()).getInternal(IMixinTransformerFactory.class).createTransformer();
		}
		mod.getConstructor().newInstance();
		// Only the basin class goes through the transformer, once per launch, while a real loader
		// passes each class through as it loads.
		byte[] bytes = transformer.transformClassBytes(BASIN, BASIN, read(BASIN.replace('.', '/') + ".class"));
		// A child loader sees the mod and the same FluidTank.
		return new ClassLoader(LOADER) {
			Class<?> define() {
				return defineClass(BASIN, bytes, 0, bytes.length);
			}
		}.define();
	}

	private static byte[] read(String resource) throws IOException {
		try (InputStream in = LOADER.getResourceAsStream(resource)) {
			return in.readAllBytes();
		}
	}

	@Override public String getName() { return "ModHost"; }
	@Override public boolean isValid() { return true; }
	@Override public Phase getInitialPhase() { return Phase.DEFAULT; }
	@Override public IClassProvider getClassProvider() { return this; }
	@Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
	@Override public ITransformerProvider getTransformerProvider() { return null; }
	@Override public IClassTracker getClassTracker() { return null; }
	@Override public IMixinAuditTrail getAuditTrail() { return null; }
	@Override public Collection<String> getPlatformAgents() { return List.of(); }
	@Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
	@Override public InputStream getResourceAsStream(String name) { return LOADER.getResourceAsStream(name); }

	@Override public URL[] getClassPath() { return new URL[0]; }
	@Override public Class<?> findClass(String name) throws ClassNotFoundException { return findClass(name, true); }
	@Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, LOADER); }
	@Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException { return findClass(name, initialize); }

	@Override public ClassNode getClassNode(String name) throws IOException { return getClassNode(name, true); }
	@Override public ClassNode getClassNode(String name, boolean runTransformers) throws IOException { return getClassNode(name, runTransformers, 0); }

	@Override
	public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws IOException {
		ClassNode node = new ClassNode();
		new ClassReader(read(name.replace('.', '/') + ".class")).accept(node, readerFlags);
		return node;
	}

	@Override public IPropertyKey resolveKey(String name) { return new IPropertyKey() {}; }
	@Override public void setProperty(IPropertyKey key, Object value) { PROPERTIES.put(key, value); }
	@Override public <T> T getProperty(IPropertyKey key) { return getProperty(key, null); }
	@Override public String getPropertyString(IPropertyKey key, String defaultValue) { return Objects.toString(PROPERTIES.get(key), defaultValue); }

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertyKey key, T defaultValue) {
		return (T) PROPERTIES.getOrDefault(key, defaultValue);
	}
}
