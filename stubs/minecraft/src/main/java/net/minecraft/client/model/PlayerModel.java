// Stand-in for Minecraft's PlayerModel: the player's model with its body part.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> {
    public final ModelPart f_102810_;

    public PlayerModel(ModelPart body) { this.f_102810_ = body; }
}
