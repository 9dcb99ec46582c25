/*
 * Registers the mod entry class under the tfmg_casting_capacity id.
 */
package dev.pelsatix.capacity;

import net.neoforged.fml.common.Mod;

@Mod("tfmg_casting_capacity")
public final class Addon {}
