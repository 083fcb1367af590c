// Stand-in for Minecraft's FoodData: a player's food level, saturation and exhaustion.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturation = 5.0F;
    private float exhaustion;

    public float m_150380_() { return exhaustion; }
    public int m_38702_() { return foodLevel; }
    public float m_38722_() { return saturation; }
    public void m_38705_(int level) { foodLevel = level; }
    public void m_38717_(float value) { saturation = value; }

    /** Exhaustion above 4 first drains saturation, then food. */
    public void m_38703_(float amount) {
        exhaustion = Math.min(exhaustion + amount, 40);
        while (exhaustion > 4) {
            exhaustion -= 4;
            if (saturation > 0) saturation = Math.max(saturation - 1, 0);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
    }
}
