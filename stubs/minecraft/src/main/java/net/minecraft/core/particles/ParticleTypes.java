// Stand-in for Minecraft's ParticleTypes: the vanilla particles the mod sends and maps.
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() {}

    /**
     * Each type here is a bare object that carries a name and is registered nowhere. In the game
     * these are entries of the particle type registry, and a SimpleParticleType takes an
     * override-limiter flag rather than a name.
     */
    public static final SimpleParticleType f_123795_ = new SimpleParticleType("bubble");
    public static final SimpleParticleType f_123768_ = new SimpleParticleType("underwater");
    public static final SimpleParticleType f_123757_ = new SimpleParticleType("mycelium");
    public static final SimpleParticleType f_123797_ = new SimpleParticleType("crit");
    public static final SimpleParticleType f_123808_ = new SimpleParticleType("enchanted_hit");
    public static final SimpleParticleType f_123762_ = new SimpleParticleType("smoke");
    public static final SimpleParticleType f_123755_ = new SimpleParticleType("large_smoke");
    public static final SimpleParticleType f_123806_ = new SimpleParticleType("effect");
    public static final SimpleParticleType f_123751_ = new SimpleParticleType("instant_effect");
    public static final SimpleParticleType f_123771_ = new SimpleParticleType("witch");
    public static final SimpleParticleType f_123758_ = new SimpleParticleType("note");
    public static final SimpleParticleType f_123760_ = new SimpleParticleType("portal");
    public static final SimpleParticleType f_123809_ = new SimpleParticleType("enchant");
    public static final SimpleParticleType f_123759_ = new SimpleParticleType("poof");
    public static final SimpleParticleType f_123744_ = new SimpleParticleType("flame");
    public static final SimpleParticleType f_123756_ = new SimpleParticleType("lava");
    public static final SimpleParticleType f_123769_ = new SimpleParticleType("splash");
    public static final SimpleParticleType f_123816_ = new SimpleParticleType("fishing");
    public static final SimpleParticleType f_123796_ = new SimpleParticleType("cloud");
    public static final SimpleParticleType f_123754_ = new SimpleParticleType("item_snowball");
    public static final SimpleParticleType f_123803_ = new SimpleParticleType("dripping_water");
    public static final SimpleParticleType f_123800_ = new SimpleParticleType("dripping_lava");
    public static final SimpleParticleType f_123753_ = new SimpleParticleType("item_slime");
    public static final SimpleParticleType f_123750_ = new SimpleParticleType("heart");
    public static final SimpleParticleType f_123792_ = new SimpleParticleType("angry_villager");
    public static final SimpleParticleType f_123748_ = new SimpleParticleType("happy_villager");
    public static final SimpleParticleType f_123813_ = new SimpleParticleType("explosion");
    public static final SimpleParticleType f_123812_ = new SimpleParticleType("explosion_emitter");
    public static final SimpleParticleType f_123815_ = new SimpleParticleType("firework");
    public static final SimpleParticleType f_123811_ = new SimpleParticleType("entity_effect");
    public static final SimpleParticleType f_123770_ = new SimpleParticleType("ambient_entity_effect");
}
