package github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Drops the players that a primal arrow's shooter may not attack from the arrow's hit candidates. */
public final class ThaumcraftArrowTargets {
    private ThaumcraftArrowTargets(){}

    /**
     * Without a player shooter the list is returned as is. Otherwise each candidate player must
     * pass the shooter's func_96122_a, which the entity hooks answer from the host's PvP rules.
     */
    public static List<?> attackable(List<?> candidates,Object arrow) throws ReflectiveOperationException {
        ClassLoader loader=arrow.getClass().getClassLoader();
        Object shooter=loader.loadClass("net.minecraft.entity.projectile.EntityArrow").getField("field_70250_c").get(arrow);
        Class<?> player=loader.loadClass("net.minecraft.entity.player.EntityPlayer");
        if(!player.isInstance(shooter)) return candidates;
        Method canAttack=player.getMethod("func_96122_a",player);
        List<Object> kept=new ArrayList<Object>();
        for(Object candidate:candidates){
            if(!player.isInstance(candidate)||(Boolean)canAttack.invoke(shooter,candidate)) kept.add(candidate);
        }
        return kept;
    }
}
