/*
 * Turns legacy named particles into particle spawns on a Level. spawn draws reddust as coloured
 * dust, drops footstep silently and looks up every other name in a fixed table. A name with no
 * entry is reported to LegacyDiagnostics and nothing is spawned.
 */
package github.com.gengyoubo.mfcl.client;

import github.com.gengyoubo.mfcl.bridge.LegacyDiagnostics;

import java.util.Map;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

final class LegacyParticles {
    /**
     * Keys are case-sensitive, and some legacy names share one host particle: depthsuspend with
     * townaura, and snowballpoof with snowshovel.
     */
    private static final Map<String, ParticleOptions> SIMPLE = Map.ofEntries(
            Map.entry("bubble", ParticleTypes.f_123795_),
            Map.entry("suspended", ParticleTypes.f_123768_),
            Map.entry("depthsuspend", ParticleTypes.f_123757_),
            Map.entry("townaura", ParticleTypes.f_123757_),
            Map.entry("crit", ParticleTypes.f_123797_),
            Map.entry("magicCrit", ParticleTypes.f_123808_),
            Map.entry("smoke", ParticleTypes.f_123762_),
            Map.entry("largesmoke", ParticleTypes.f_123755_),
            Map.entry("spell", ParticleTypes.f_123806_),
            Map.entry("instantSpell", ParticleTypes.f_123751_),
            Map.entry("witchMagic", ParticleTypes.f_123771_),
            Map.entry("note", ParticleTypes.f_123758_),
            Map.entry("portal", ParticleTypes.f_123760_),
            Map.entry("enchantmenttable", ParticleTypes.f_123809_),
            Map.entry("explode", ParticleTypes.f_123759_),
            Map.entry("flame", ParticleTypes.f_123744_),
            Map.entry("lava", ParticleTypes.f_123756_),
            Map.entry("splash", ParticleTypes.f_123769_),
            Map.entry("wake", ParticleTypes.f_123816_),
            Map.entry("cloud", ParticleTypes.f_123796_),
            Map.entry("snowballpoof", ParticleTypes.f_123754_),
            Map.entry("dripWater", ParticleTypes.f_123803_),
            Map.entry("dripLava", ParticleTypes.f_123800_),
            Map.entry("snowshovel", ParticleTypes.f_123754_),
            Map.entry("slime", ParticleTypes.f_123753_),
            Map.entry("heart", ParticleTypes.f_123750_),
            Map.entry("angryVillager", ParticleTypes.f_123792_),
            Map.entry("happyVillager", ParticleTypes.f_123748_),
            Map.entry("largeexplode", ParticleTypes.f_123813_),
            Map.entry("hugeexplosion", ParticleTypes.f_123812_),
            Map.entry("fireworksSpark", ParticleTypes.f_123815_),
            Map.entry("mobSpell", ParticleTypes.f_123811_),
            Map.entry("mobSpellAmbient", ParticleTypes.f_123770_));

    private LegacyParticles() {
    }

    static void spawn(Level level, String name, double x, double y, double z,
                      double vx, double vy, double vz) {
        // A null name spawns nothing and reports nothing.
        if (name == null) return;
        if (name.equals("reddust")) {
            // For reddust the velocity arguments carry the colour: red is vx, with 0 replaced by
            // 1.0, green is vy and blue is vz; the dust has size 1.0 and zero velocity, so
            // arguments (0, 0.5, 0) give colour (1.0, 0.5, 0).
            float red = vx == 0.0D ? 1.0F : (float) vx;
            level.m_7106_(new DustParticleOptions(new Vector3f(
                            red, (float) vy, (float) vz), 1.0F), x, y, z, 0.0D, 0.0D, 0.0D);
            return;
        }
        if (name.equals("footstep")) return;
        ParticleOptions type = SIMPLE.get(name);
        if (type == null) {
            // The reported name is cut after its first underscore when that underscore is not the
            // first character, so foo_12 and foo_7 both report as foo_*, while _x is reported
            // whole.
            LegacyDiagnostics.missingMapping("particle " + (name.indexOf('_') > 0
                            ? name.substring(0, name.indexOf('_') + 1) + "*" : name),
                    "legacy named particle has no host translation");
            return;
        }
        // Mapped particles keep the caller's velocity unchanged.
        level.m_7106_(type, x, y, z, vx, vy, vz);
    }
}
