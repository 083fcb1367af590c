/*
 * Adds items registered for old chest-generation categories to vanilla chest loot, and removes
 * items whose removal was registered, through one global loot modifier. generate writes the
 * data-pack files that enable the modifier, and register binds its codec. doApply maps a vanilla
 * chest table to an old category name and runs the original classes reflectively inside the active
 * content's legacy item context.
 */
package github.com.gengyoubo.mfcl.content;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyRegistrations;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Bridges Forge's loot-table infrastructure to old ChestGenHooks.  Vanilla
 * entries are resolved by modern loot tables; these extra old-mod entries are
 * the only thing injected into the original vanilla chest table.
 */
public final class LegacyChestLoot extends LootModifier {
    /**
     * The codec carries only the loot conditions, which the constructor passes to LootModifier.
     */
    public static final Codec<LegacyChestLoot> CODEC=RecordCodecBuilder.create(i->codecStart(i).apply(i,LegacyChestLoot::new));
    /**
     * Vanilla chest table paths without the "chests/" prefix, mapped to old category names; tables
     * not listed pass through unchanged.
     */
    private static final Map<String,String> TABLES=Map.ofEntries(
            Map.entry("simple_dungeon","dungeonChest"),Map.entry("abandoned_mineshaft","mineshaftCorridor"),
            Map.entry("desert_pyramid","pyramidDesertyChest"),Map.entry("jungle_temple","pyramidJungleChest"),
            Map.entry("jungle_temple_dispenser","pyramidJungleDispenser"),Map.entry("stronghold_corridor","strongholdCorridor"),
            Map.entry("stronghold_library","strongholdLibrary"),Map.entry("stronghold_crossing","strongholdCrossing"),
            Map.entry("spawn_bonus_chest","bonusChest"),Map.entry("village/village_weaponsmith","villageBlacksmith"));
    public LegacyChestLoot(LootItemCondition[] conditions){super(conditions);}
    @Override public Codec<? extends IGlobalLootModifier> codec(){return CODEC;}
    static void register(RegisterEvent event){event.register(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS,r->r.register(ResourceLocation.fromNamespaceAndPath("mfcl","legacy_chest_hooks"),CODEC));}
    /**
     * Appends the modifier to the global list without replacing other entries, and declares it
     * with no conditions so it runs for every loot table; doApply does the filtering.
     */
    static void generate(LegacyContentPack pack) throws Exception{pack.json("data/forge/loot_modifiers/global_loot_modifiers.json",Map.of("replace",false,"entries",List.of("mfcl:legacy_chest_hooks")));pack.json("data/mfcl/loot_modifiers/legacy_chest_hooks.json",Map.of("type","mfcl:legacy_chest_hooks","conditions",List.of()));}
    @Override protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generated, LootContext context){
        var id=context.getQueriedLootTableId();
        // Only minecraft chest tables pass. substring(7) drops the seven characters of "chests/",
        // so "chests/simple_dungeon" becomes "simple_dungeon" and maps to category "dungeonChest".
        if(!id.m_135827_().equals("minecraft")||!id.m_135815_().startsWith("chests/"))return generated;
        var category=TABLES.get(id.m_135815_().substring(7));
        var content=ModernContentBridge.active();
        if(category==null||content==null)return generated;
        try{return content.services().items().inLegacy(()->{
            LegacyServices services=content.services();var loader=services.loader();var hooks=loader.loadClass("net.minecraftforge.common.ChestGenHooks");var info=hooks.getMethod("getInfo",String.class).invoke(null,category);
            // The old Random is seeded from the loot context's random, so results follow the
            // context's randomness.
            var random=new Random(context.m_230907_().m_188505_());var contentClass=loader.loadClass("net.minecraft.util.WeightedRandomChestContent");
            Set<Object> added=Collections.newSetFromMap(new IdentityHashMap<>());
            // Identity set of the entries registered for this category, so that only those produce
            // items here.
            for(var registration:LegacyRegistrations.loot(loader))if(registration.category().equals(category))added.add(registration.content());
            // The contents list is copied so later steps iterate a fixed snapshot.
            Field contentsField=hooks.getDeclaredField("contents");contentsField.setAccessible(true);@SuppressWarnings("unchecked") var source=List.copyOf((List<Object>)contentsField.get(info));
            // Each original entry is prepared through Item.getChestGenBase before it can be chosen.
            var prepared=new ArrayList<Object>();var preparedAdditions=Collections.newSetFromMap(new IdentityHashMap<>());
            var item=loader.loadClass("net.minecraft.item.Item");var stackClass=loader.loadClass("net.minecraft.item.ItemStack");
            // Templates whose stack has no item are skipped. Prepared results of additions are
            // tracked by identity, so a pick can be traced back to a registered entry.
            for(var template:source){var stack=contentClass.getField("field_76297_b").get(template);var legacyItem=stackClass.getMethod("func_77973_b").invoke(stack);if(legacyItem==null)continue;var result=item.getMethod("getChestGenBase",hooks,Random.class,contentClass).invoke(legacyItem,info,random,template);if(result!=null){prepared.add(result);if(added.contains(template))preparedAdditions.add(result);}}
            // Nothing runs unless at least one addition survived preparation. The number of picks
            // comes from the category, and every prepared entry, original or added, competes in
            // the weighted choice.
            if(!preparedAdditions.isEmpty()&&!prepared.isEmpty()){var count=(int)hooks.getMethod("getCount",Random.class).invoke(info,random);var inventoryClass=loader.loadClass("net.minecraft.inventory.InventoryBasic");var inventoryInterface=loader.loadClass("net.minecraft.inventory.IInventory");Method weighted=loader.loadClass("net.minecraft.util.WeightedRandom").getMethod("func_76271_a",Random.class,Collection.class);Method arrayChoice=contentClass.getMethod("func_76293_a",Random.class,Array.newInstance(contentClass,0).getClass(),inventoryInterface,int.class);
                // A pick of an original entry adds nothing, since the modern table supplies those.
                // A pick of an addition fills a fresh 54-slot inventory through the old generation
                // method, and each non-empty slot is converted to a modern stack; with a count of
                // 3, one pick landing on an addition adds that entry's stacks once.
                for(int i=0;i<count;i++){var selected=weighted.invoke(null,random,prepared);if(preparedAdditions.contains(selected)){var one=Array.newInstance(contentClass,1);Array.set(one,0,selected);var target=inventoryClass.getConstructor(String.class,boolean.class,int.class).newInstance("MFCL loot",true,54);arrayChoice.invoke(null,random,one,target,1);for(int slot=0;slot<54;slot++){var old=inventoryInterface.getMethod("func_70301_a",int.class).invoke(target,slot);if(old!=null){var converted=content.gameplayStack(services.items().snapshot(old));if(!converted.m_41619_())generated.add(converted);}}}}}
            // Removed entries are dropped unless an entry of the original table still provides the same item.
            for(var removal:LegacyRegistrations.removedLoot(loader)){
                // Removals for other categories, or whose content snapshots to null, are skipped.
                if(!removal.category().equals(category))continue;var removed=services.items().snapshot(removal.content());if(removed==null)continue;
                // Modern stacks with no legacy form are kept. A stack is dropped when its key
                // matches the removal and its metadata matches, where 32767 on the removal matches
                // any metadata. The exception is when an original table entry has the same key
                // with equal metadata or 32767.
                ObjectListIterator<ItemStack> iterator=generated.iterator();while(iterator.hasNext()){var stack=iterator.next();LegacyClientData.Stack old;try{old=content.gameplayStack(stack);}catch(UnsupportedOperationException modernOnly){continue;}if(old==null||!old.key().equals(removed.key())||removed.metadata()!=32767&&old.metadata()!=removed.metadata())continue;boolean sourceAdd=false;for(var candidate:source){var value=services.items().snapshot(contentClass.getField("field_76297_b").get(candidate));if(value!=null&&value.key().equals(old.key())&&(value.metadata()==32767||value.metadata()==old.metadata())){sourceAdd=true;break;}}if(!sourceAdd)iterator.remove();}
            }
            // Any reflective or conversion failure is rethrown with the category name.
            return generated;});}catch(Exception e){throw new IllegalStateException("Cannot generate original chest loot "+category,e);}
    }
}
