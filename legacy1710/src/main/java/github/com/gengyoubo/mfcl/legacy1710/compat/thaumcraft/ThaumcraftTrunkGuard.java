package github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft;

/** Rejects a trunk inventory once its trunk entity is dead or no longer owns it. */
public final class ThaumcraftTrunkGuard {
    private ThaumcraftTrunkGuard(){}

    /**
     * False when ent is null, field_70128_L is set, the trunk's inventory is a different object,
     * or any reflective lookup fails.
     */
    public static boolean live(Object inventory){
        try{
            Object trunk=inventory.getClass().getField("ent").get(inventory);
            if(trunk==null||trunk.getClass().getField("field_70128_L").getBoolean(trunk)) return false;
            return trunk.getClass().getField("inventory").get(trunk)==inventory;
        }catch(ReflectiveOperationException ex){return false;}
    }
}
