// Stand-in for Minecraft's MobEffectTextureManager: the icon sprite of each effect, from textures/mob_effect/<id>.png in the client resources, or missingno.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.effect.MobEffect;

public class MobEffectTextureManager {
    private final ResourceManager resources;

    public MobEffectTextureManager(ResourceManager resources) { this.resources = resources; }

    public TextureAtlasSprite m_118732_(MobEffect effect) {
        ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(effect);
        boolean found = id != null && resources.m_213713_(new ResourceLocation(id.m_135827_(), "textures/mob_effect/" + id.m_135815_() + ".png")).isPresent();
        // A new sprite spanning all of 0 to 1 is made on each call, whereas Minecraft returns the
        // effect's cell in its shared atlas.
        return new TextureAtlasSprite(found ? id : new ResourceLocation("minecraft", "missingno"), 0.0F, 1.0F, 0.0F, 1.0F);
    }
}
