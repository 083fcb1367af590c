/*
 * Runs a one-shot gameplay smoke test of legacy content hosted through ModernContentBridge. On the
 * first finished server tick it puts a Forge fake player high above the world spawn and runs a
 * batch of checks at once, then spreads the summoned-bat and arrow checks over later ticks. Each
 * check runs through test, which records PASS with its result or FAIL with the unwrapped cause in
 * the ordered proof map instead of throwing. Listeners registered in install fill shared fields:
 * sounds collects played sound ids, and incomingDamage and armorBypassed collect hurt data for the
 * current arrow target. The door and arrow checks read those fields back, and finish writes proof
 * as JSON, restores PvP and calls the server's m_7570_(false).
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyContent;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * One instance lives for the whole server run; done stops all further work once the report is
 * written or setup throws.
 */
final class GameplayHostSmokeProbe {
    private final ModernContentBridge content;
    /**
     * Report keyed by check name in run order; values are PASS/FAIL maps, plus an overall status
     * string that finish adds last.
     */
    private final Map<String,Object> proof=new LinkedHashMap<>();
    private ServerPlayer player;
    private Pig target;
    /**
     * Legacy object of the summoned bat, matched by identity against each hosted entity's
     * legacyOrNull to find it again on later ticks.
     */
    private Object bat;
    /**
     * Only its first value matters: 0 on the first END tick triggers setup, and every later value
     * falls through to the phase checks.
     */
    private int stage;
    /**
     * Shared wait counter for the bat observation, bat removal and arrow phases; each phase resets
     * it to 0 when it hands over.
     */
    private int ticks;
    private int batObservedTicks;
    private boolean batDeathPending;
    /**
     * Stays -1 until the bat checks finish; afterwards it holds the index (0 to 16) of the arrow
     * scenario last fired.
     */
    private int arrowCase=-1;
    private net.minecraft.world.entity.LivingEntity arrowTarget;
    /**
     * PvP setting read during setup; scenarios 13 and 14 overwrite it and finish writes it back.
     */
    private boolean originalPvp;
    /**
     * Last hosted legacy arrow from a player-target scenario (13 or later); scenario 13 requires
     * it to still exist after passing a protected player.
     */
    private LegacyHostedEntity playerShot;
    /**
     * normalDamage is the plain-arrow baseline from scenario 0 used by the earth check;
     * incomingDamage is the amount the hurt listener saw for arrowTarget before armor.
     */
    private float normalDamage,incomingDamage;
    private boolean armorBypassed;
    /**
     * Every played sound id in firing order; the door checks compare list sizes before and after
     * each action, so any other sound played in between would change the counts.
     */
    private final java.util.List<String> sounds=new ArrayList<>();
    private boolean done;

    private GameplayHostSmokeProbe(ModernContentBridge content){this.content=content;}

    /**
     * Creates the probe and subscribes three listeners on the Forge bus; the sound and hurt
     * listeners only record data, and all checking happens in tick.
     */
    static void install(ModernContentBridge bridge){ GameplayHostSmokeProbe probe=new GameplayHostSmokeProbe(bridge); MinecraftForge.EVENT_BUS.addListener(probe::tick);
        // Stores each sound's resource id as a string; events with no sound are skipped.
        MinecraftForge.EVENT_BUS.addListener((PlayLevelSoundEvent event)->{if(event.getSound()!=null)probe.sounds.add(event.getSound().get().m_11660_().toString());});
        // Only hurt events on the current arrow target are kept, saving the amount before armor
        // reduction and whether the source carries the DamageTypeTags tag that the air-arrow check
        // requires.
        MinecraftForge.EVENT_BUS.addListener((LivingHurtEvent event)->{if(event.getEntity()==probe.arrowTarget){probe.incomingDamage=event.getAmount();probe.armorBypassed=event.getSource().m_269533_(DamageTypeTags.f_268490_);}});}

    /**
     * Throws on a false condition; inside test this becomes a FAIL entry carrying the message.
     */
    private void check(boolean condition,String message){if(!condition)throw new IllegalStateException(message);}

    /**
     * Runs one check immediately and records it under name. Map.of rejects null, so a check that
     * returns null ends in a NullPointerException and is recorded as FAIL. Every Throwable, Errors
     * included, is caught, so one failing check never stops the rest.
     */
    private void test(String name,java.util.concurrent.Callable<?> action){
        try{proof.put(name,Map.of("status","PASS","result",action.call()));}
        catch(Throwable failure){
            // Unwrap reflection wrappers so the report shows the real cause.
            Throwable root=failure; while(root instanceof InvocationTargetException&&root.getCause()!=null)root=root.getCause();
            proof.put(name,Map.of("status","FAIL","failure",root.toString())); LogUtils.getLogger().error("MFCL gameplay check failed: "+name,root);
        }
    }

    /**
     * Phases, in order: setup and the immediate checks on the first tick; 80 ticks watching the
     * bat; 80 ticks after its target is removed; then 17 arrow scenarios 15 ticks apart, followed
     * by the creative-ammo check and finish. Only END-phase ticks count.
     */
    private void tick(TickEvent.ServerTickEvent event){
        if(done||event.phase!=TickEvent.Phase.END)return;
        ServerLevel level=event.getServer().m_129783_();
        try{
            // Setup runs once. The player is put at the centre of the spawn block (x+0.5, z+0.5)
            // at height 200, so the placement checks below set stone supports under their target
            // spots.
            if(stage++==0){
                player=FakePlayerFactory.getMinecraft(level); BlockPos spawn=level.m_220360_();
                player.m_7678_(spawn.m_123341_()+.5,200,spawn.m_123343_()+.5,0,0);
                // Pigs and dropped items already within 32 blocks are discarded, so later searches
                // and before/after entity counts see only what the checks create.
                for(Pig old:level.m_45976_(Pig.class,player.m_20191_().m_82400_(32))) old.m_146870_();
                for(ItemEntity old:level.m_45976_(ItemEntity.class,player.m_20191_().m_82400_(32))) old.m_146870_();
                // Keeps the player's chunk force-loaded, so spawned targets and bats keep ticking
                // with no real client nearby.
                level.m_8602_(player.m_146902_().f_45578_,player.m_146902_().f_45579_,true);
                // Difficulty is set to NORMAL and locked; the current PvP flag is saved for
                // finish.
                level.m_7654_().m_129827_(net.minecraft.world.Difficulty.NORMAL,true); originalPvp=level.m_7654_().m_129799_();
                // These checks run back to back within this tick. summon must come last because it
                // spawns the target pig and the bat that the following phases watch.
                test("coins",()->coins()); test("leafStates",()->leaves(level));
                test("lootStackRoundTrips",()->lootMappings());
                test("arrowDamageFlags",()->arrowFlags());
                test("treasureBags",()->bags(level)); test("lootBlocks",()->loot(level));
                test("doorSounds",()->door(level)); test("hellbatSummon",()->summon(level)); return;
            }
            // Arrow phase: each scenario gets 15 ticks of flight, then it is verified and the next
            // one is fired.
            if(arrowCase>=0){
                if(++ticks<15)return; int current=arrowCase; test("arrow"+current,()->verifyArrow(level,current));
                // Scenarios end at 16: verifying 16 raises arrowCase to 17, so creativeAmmo runs
                // and finish writes the report.
                if(++arrowCase<17){test("fireArrow"+arrowCase,()->fireArrow(level,arrowCase));ticks=0;return;}
                test("creativeArrowAmmo",()->creativeAmmo(level));
                finish(level);return;
            }
            // Removal phase: 80 ticks after the pig was discarded, no hosted entity within 32
            // blocks may still wrap the bat. batDeathPending stays true, but the arrowCase branch
            // above is tested first, so this branch never runs again.
            if(batDeathPending){
                if(++ticks<80)return; test("hellbatTargetDeath",()->{
                    check(level.m_45976_(LegacyHostedEntity.class,player.m_20191_().m_82400_(32)).stream().noneMatch(e->e.legacyOrNull()==bat),"Bat kept chasing a removed target");
                    return true;
                }); arrowCase=0; test("fireArrow0",()->fireArrow(level,0)); ticks=0; return;
            }
            // Observation phase: counts the ticks on which the bat is still hosted within 32
            // blocks of the player.
            if(level.m_45976_(LegacyHostedEntity.class,player.m_20191_().m_82400_(32)).stream().anyMatch(e->e.legacyOrNull()==bat)) batObservedTicks++;
            // At tick 20 the pig is moved 3 blocks along +x and 6 along +z from the player at its
            // own height, so the bat has to follow a target that changed position.
            if(ticks==20&&target!=null) target.m_7678_(player.m_20185_()+3,target.m_20186_(),player.m_20189_()+6,0,0);
            if(++ticks<80)return;
            // After 80 ticks the bat must have been seen on at least 10 of them, and the pig must
            // have lost health.
            test("hellbatTicks",()->{
                var hosted=level.m_45976_(LegacyHostedEntity.class,player.m_20191_().m_82400_(32)).stream().filter(e->e.legacyOrNull()==bat).findFirst();
                check(bat!=null&&batObservedTicks>=10,"Summoned bat did not survive ordinary server ticks");
                check(target.m_21223_()<target.m_21233_(),"Summoned bat never damaged its target");
                return Map.of("targetHealth",target.m_21223_(),"observedTicks",batObservedTicks,"stillPresent",hosted.isPresent(),"state",content.services().entityHosting().state(bat).toString());
            });
            // Discarding the pig starts the removal phase; ticks restarts for its 80-tick wait.
            if(target!=null)target.m_146870_(); batDeathPending=true; ticks=0;
        }catch(Throwable failure){done=true;LogUtils.getLogger().error("MFCL gameplay probe failed",failure);event.getServer().m_7570_(false);}
    }

    /**
     * Sets done first so no later tick runs anything. The overall status is FAIL when any recorded
     * check map has status FAIL, and it is put after every check, so it ends the ordered report.
     */
    private void finish(ServerLevel level)throws Exception{
        done=true; level.m_7654_().m_129997_(originalPvp); proof.put("status",proof.values().stream().anyMatch(v->v instanceof Map<?,?>m&&"FAIL".equals(m.get("status")))?"FAIL":"PASS");
        // Report goes to logs/mfcl/gameplay-smoke.json under the game directory; missing parent
        // folders are created and an existing file is overwritten.
        Path output=FMLPaths.GAMEDIR.get().resolve("logs/mfcl/gameplay-smoke.json"); Files.createDirectories(output.getParent());
        Files.writeString(output,new GsonBuilder().setPrettyPrinting().create().toJson(proof)); LogUtils.getLogger().info("MFCL_GAMEPLAY_SMOKE: {}",proof);
        // Reached only after the report has been written and logged.
        level.m_7654_().m_7570_(false);
    }

    /**
     * Checks that the 16 metadata states of the leaves block keep a species texture, then places
     * both species from items.
     */
    private Object leaves(ServerLevel level)throws Exception{
        String key="Thaumcraft:blockMagicalLeaves"; LegacyContent.Block leaves=content.declarations().blocks().stream().filter(block->block.key().equals(key)).findFirst().orElseThrow();
        ResourceLocation id=ModernContentBridge.id(key); Path models=content.pack().directory().resolve("assets/"+id.m_135827_()+"/models/block/"+id.m_135815_());
        // Only the lowest metadata bit picks the species, so state 7 must show the same faces as
        // state 1 and state 6 the same as state 0. Each face must be non-blank and must not
        // resolve to the barrier texture. Each generated per-state model file, named
        // <name>_<meta>.json, must not mention the barrier either.
        for(int meta=0;meta<16;meta++){
            check(leaves.faces().get(meta).equals(leaves.faces().get(meta&1)),"Leaf state lost species texture: "+meta);
            for(String icon:leaves.faces().get(meta))check(!icon.isBlank()&&!content.pack().worldTexture(icon).equals("minecraft:item/barrier"),"Leaf state has placeholder texture: "+meta);
            check(!Files.readString(models.resolveSibling(models.getFileName()+"_"+meta+".json")).contains("minecraft:item/barrier"),"Generated leaf model has a barrier: "+meta);
        }
        // Target spot is 6 blocks along +x from the player, with stone set under it because the
        // player floats at height 200.
        ArrayList<Integer> placed=new ArrayList<>(); BlockPos pos=player.m_20183_().m_7918_(6,0,0); level.m_7731_(pos.m_7495_(),Blocks.f_50069_.m_49966_(),3);
        for(int species=0;species<2;species++){
            // Each pass clears the spot, hands the player 2 items of that species and uses the
            // item on the top face of the stone support, as a click would.
            level.m_7471_(pos,false); player.m_21008_(InteractionHand.MAIN_HAND,content.stack(key,species,2,""));
            BlockHitResult hit=new BlockHitResult(Vec3.m_82539_(pos),Direction.UP,pos.m_7495_(),false); player.m_21205_().m_41661_(new UseOnContext(player,InteractionHand.MAIN_HAND,hit));
            BlockState state=level.m_8055_(pos); check(state.m_60713_(content.blocks().get(key)),"Leaf item did not place species "+species);
            // Placed metadata may carry higher bits, but bit 0 must equal the species, and its
            // first face must be non-blank.
            int meta=state.m_61143_(ModernContentBridge.METADATA); check((meta&1)==species&&!leaves.faces().get(meta).get(0).isBlank(),"Placed leaf state lost species texture: "+meta); placed.add(meta);
        }
        level.m_7471_(pos,false); level.m_7471_(pos.m_7495_(),false);
        // The resource pack must remap the legacy arrow texture path into the projectiles folder.
        check(content.pack().worldResource("minecraft:textures/entity/arrow.png").equals("minecraft:textures/entity/projectiles/arrow.png"),"Arrow renderer still uses the old vanilla resource");
        return Map.of("states",16,"placedMetadata",placed,"arrowTexture",content.pack().worldResource("minecraft:textures/entity/arrow.png"));
    }

    private Object coins()throws Exception{
        // The coin variant (metadata 18) must stack to 64 while variant 15 stays at 1, so
        // per-variant limits are not shared.
        ItemStack coin=content.stack("Thaumcraft:ItemResource",18,20,""); check(coin.m_41741_()==64,"Coin inherited another resource variant's stack limit");
        check(content.stack("Thaumcraft:ItemResource",15,1,"").m_41741_()==1,"Non-stackable resource variant lost its limit");
        // Inventory merge: slot 0 holds 20 coins, and adding 30 more must empty the added stack
        // and leave 50 in slot 0.
        player.m_150109_().m_6211_(); player.m_150109_().m_6836_(0,coin); ItemStack more=content.stack("Thaumcraft:ItemResource",18,30,"");
        player.m_150109_().m_36054_(more); check(more.m_41619_()&&player.m_150109_().m_8020_(0).m_41613_()==50,"Identical coins did not merge in the native inventory");
        // Every declared variant's native max stack size must match the legacy limit reported for
        // the same stack.
        for(var variant:content.declarations().items().stream().filter(item->item.key().equals("Thaumcraft:ItemResource")).findFirst().orElseThrow().variants()){
            ItemStack stack=content.stack("Thaumcraft:ItemResource",variant.metadata(),1,""); check(stack.m_41741_()==content.services().items().stackLimit(content.gameplayStack(stack)),"Resource stack limit mismatch: "+variant.metadata());
        }
        // The language switch is undone in finally, so later checks see en_us even when the
        // translated-name check throws.
        String name; try{content.services().items().language("zh_cn");name=coin.m_41786_().getString(); check(name.equals("金币"),"Coin translation still missing: "+name);}finally{content.services().items().language("en_us");}
        // The returned numbers are constants; reaching this line means the checks above confirmed
        // them.
        return Map.of("name",name,"stackLimit",64,"mergedCount",50,"primalCharmLimit",1);
    }

    /**
     * For each of three qualities, using one of two held loot bags must leave 1 in hand and add
     * item entities within 8 blocks, found by comparing entity lists taken before and after.
     */
    private Object bags(ServerLevel level)throws Exception{
        ArrayList<Object> results=new ArrayList<>();
        for(int quality=0;quality<3;quality++){
            // Selecting slot 0 makes the main-hand setter and getter refer to the same inventory
            // slot.
            player.m_150109_().m_6211_(); player.m_150109_().f_35977_=0; player.m_21008_(InteractionHand.MAIN_HAND,content.stack("Thaumcraft:ItemLootBag",quality,2,""));
            var before=level.m_45976_(ItemEntity.class,player.m_20191_().m_82400_(8)); var result=player.m_21205_().m_41682_(level,player,InteractionHand.MAIN_HAND);
            var after=level.m_45976_(ItemEntity.class,player.m_20191_().m_82400_(8));
            check(player.m_21205_().m_41613_()==1,"Bag not consumed, quality="+quality+", result="+result.m_19089_()); check(after.size()>before.size(),"Bag produced no drops, quality="+quality);
            results.add(Map.of("quality",quality,"drops",after.size()-before.size()));
        }
        return results;
    }

    /**
     * Loot is drawn through the legacy Utils.generateLoot with a fixed seed, 128 draws for each of
     * 3 qualities, so every run tests the same 384 samples. Three hand-built stacks with NBT bring
     * the total to 387.
     */
    private Object lootMappings()throws Exception{
        LegacyServices services=content.services(); ClassLoader loader=services.loader(); Class<?> stackType=loader.loadClass("net.minecraft.item.ItemStack");
        ArrayList<Object> cases=new ArrayList<>(); Class<?> utils=loader.loadClass("thaumcraft.common.lib.utils.Utils"); Random random=new Random(69305359L);
        for(int quality=0;quality<3;quality++)for(int i=0;i<128;i++)cases.add(utils.getMethod("generateLoot",int.class,Random.class).invoke(null,quality,random));
        cases.add(services.items().materialize(new LegacyClientData.Stack("minecraft:golden_helmet",12,1,"","{ench:[0:{id:0s,lvl:3s},1:{id:34s,lvl:2s}]}")));
        cases.add(services.items().materialize(new LegacyClientData.Stack("minecraft:enchanted_book",0,1,"","{StoredEnchantments:[0:{id:16s,lvl:4s}]}")));
        cases.add(services.items().materialize(new LegacyClientData.Stack("minecraft:potion",16386,1,"","")));
        TreeSet<String> keys=new TreeSet<>(); int enchanted=0;
        // For each sample: legacy snapshot, then native stack, then snapshot again. Key, metadata
        // and count must survive, and the legacy NBT field of the rematerialised stack must equal
        // the original's.
        for(Object original:cases){
            LegacyClientData.Stack old=services.items().snapshot(original); keys.add(old.key()); ItemStack modern=content.gameplayStack(old);
            // Enchanted items and enchanted books are counted; at least one is required so
            // enchantment NBT is really covered.
            check(!modern.m_41619_(),"Loot mapping empty: "+old); if(modern.m_41793_()||modern.m_150930_(Items.f_42690_))enchanted++;
            LegacyClientData.Stack back=content.gameplayStack(modern);
            check(old.key().equals(back.key())&&old.metadata()==back.metadata()&&old.count()==back.count(),"Loot identity changed: "+old+" -> "+back);
            Object restored=services.items().materialize(back); check(Objects.equals(stackType.getField("field_77990_d").get(original),stackType.getField("field_77990_d").get(restored)),"Loot NBT changed: "+old+" -> "+back);
        }
        check(enchanted>0,"No enchanted loot was tested");
        // keys is a TreeSet, so the reported item keys are sorted and distinct.
        return Map.of("samples",cases.size(),"enchanted",enchanted,"keys",keys);
    }

    /**
     * Builds a legacy indirect damage source by reflection with no entities. It calls func_76348_h
     * and then requires func_76363_c to return true, then calls func_76361_j and requires
     * func_76347_k to return true, so each setter must change the state its getter reads.
     */
    private Object arrowFlags()throws Exception{
        ClassLoader loader=content.services().loader();
        Class<?> entity=loader.loadClass("net.minecraft.entity.Entity");
        Class<?> type=loader.loadClass("thaumcraft.api.damagesource.DamageSourceIndirectThaumcraftEntity");
        Object source=type.getConstructor(String.class,entity,entity).newInstance("airarrow",null,null);
        type.getMethod("func_76348_h").invoke(source);
        check((Boolean)type.getMethod("func_76363_c").invoke(source),"TC4 armor-bypass setter only wrote its private shadow field");
        type.getMethod("func_76361_j").invoke(source);
        check((Boolean)type.getMethod("func_76347_k").invoke(source),"TC4 fire setter only wrote its private shadow field");
        return Map.of("bypassArmor",true,"fire",true);
    }

    /**
     * Places each loot block, crate and urn, at qualities 0 to 2 (six cases) 3 blocks along +x,
     * and computes drops with no block entity, the player and an empty tool. Drops must be
     * non-empty and must not contain the block's own item.
     */
    private Object loot(ServerLevel level)throws Exception{
        ArrayList<Object> results=new ArrayList<>(); BlockPos pos=player.m_20183_().m_7918_(3,0,0);
        for(String key:List.of("Thaumcraft:blockLootCrate","Thaumcraft:blockLootUrn"))for(int quality=0;quality<3;quality++){
            BlockState state=content.blocks().get(key).m_49966_().m_61124_(ModernContentBridge.METADATA,quality); level.m_7731_(pos,state,3);
            var drops=Block.m_49874_(state,level,pos,null,player,ItemStack.f_41583_); check(!drops.isEmpty(),"No loot for "+key+"@"+quality);
            check(drops.stream().noneMatch(stack->stack.m_150930_(content.items().get(key))),"Loot block dropped itself instead of rewards: "+key);
            results.add(Map.of("block",key,"quality",quality,"drops",drops.toString())); level.m_7471_(pos,false);
        }
        return results;
    }

    /**
     * Exercises the arcane door through native placement and through legacy activation, using the
     * sounds list to count the feedback of each action.
     */
    private Object door(ServerLevel level)throws Exception{
        BlockPos pos=player.m_20183_().m_7918_(-3,0,0); LegacyServices services=content.services(); ClassLoader loader=services.loader();
        Block block=content.blocks().get("Thaumcraft:blockArcaneDoor");
        // Clears both door cells 3 blocks along -x and puts stone under them, since the player
        // floats in the air.
        level.m_7471_(pos,false); level.m_7471_(pos.m_7494_(),false); level.m_7731_(pos.m_7495_(),Blocks.f_50069_.m_49966_(),3);
        player.m_150109_().m_6211_(); player.m_150109_().f_35977_=0; player.m_21008_(InteractionHand.MAIN_HAND,content.stack("Thaumcraft:ItemArcaneDoor",0,2,""));
        BlockHitResult hit=new BlockHitResult(Vec3.m_82539_(pos),Direction.UP,pos.m_7495_(),false); UseOnContext context=new UseOnContext(player,InteractionHand.MAIN_HAND,hit);
        // The sound count is taken before the item is used, so placement must add exactly one
        // sound.
        int placementBefore=sounds.size(); player.m_21205_().m_41661_(context); check(level.m_8055_(pos).m_60713_(block)&&level.m_8055_(pos.m_7494_()).m_60713_(block),"Door placement did not create both halves");
        check(player.m_21205_().m_41613_()==1,"Door placement did not consume exactly one item");
        check(sounds.size()==placementBefore+1&&sounds.get(placementBefore).equals("minecraft:block.metal.place"),"Door placement audio missing or duplicated: "+sounds);
        // The same context now targets an occupied spot; this use must neither consume the
        // remaining item nor play a sound.
        player.m_21205_().m_41661_(context);
        check(player.m_21205_().m_41613_()==1&&sounds.size()==placementBefore+1,"Blocked door placement consumed an item or played audio");
        // Looks up the legacy door block by name through the legacy block registry field, plus a
        // legacy actor for the fake player, so legacy methods can be called directly.
        Object world=services.worlds().bound(level); Object door=loader.loadClass("net.minecraft.block.Block").getField("field_149771_c").get(null);
        door=door.getClass().getMethod("func_82594_a",String.class).invoke(door,"Thaumcraft:blockArcaneDoor");
        Object actor=content.itemUse().clientActor(world,ModernContentBridge.placer(player),null);
        // Owner is set to the player's name so the following activations are authorised.
        var tile=((LegacyBlockEntity)level.m_7702_(pos)).legacy();
        tile.getClass().getField("owner").set(tile,player.m_7755_().getString());
        // door was reassigned above, so it is not effectively final; activated, powered and denied
        // are the final copies the lambdas capture.
        int before=sounds.size(); Object activated=door;
        // Two manual activations, each inside logicTransaction, must produce exactly two sounds,
        // one per open or close.
        for(int i=0;i<2;i++)content.logicTransaction(level,pos,()->{activated.getClass().getMethod("func_149727_a",loader.loadClass("net.minecraft.world.World"),int.class,int.class,int.class,loader.loadClass("net.minecraft.entity.player.EntityPlayer"),int.class,float.class,float.class,float.class).invoke(activated,world,pos.m_123341_(),pos.m_123342_(),pos.m_123343_(),actor,1,0.0F,0.0F,0.0F);return null;},true);
        check(sounds.size()-before==2,"Manual door did not emit exactly one sound per transition: "+sounds);
        before=sounds.size(); Object powered=door;
        // Power on and then off makes two transitions, which must give two sounds.
        for(boolean value:List.of(true,false))content.logicTransaction(level,pos,()->{powered.getClass().getMethod("onPoweredBlockChange",loader.loadClass("net.minecraft.world.World"),int.class,int.class,int.class,boolean.class).invoke(powered,world,pos.m_123341_(),pos.m_123342_(),pos.m_123343_(),value);return null;},true);
        check(sounds.size()-before==2,"Powered door did not emit exactly one sound per transition: "+sounds);
        // The last four sounds (two manual, two powered) must all be wooden door ids.
        List<String> output=List.copyOf(sounds.subList(sounds.size()-4,sounds.size()));
        check(output.stream().allMatch(sound->sound.startsWith("minecraft:block.wooden_door.")),"Door used obsolete sound ids: "+output);
        // Metadata is saved so a refused activation can be shown to leave the door state
        // unchanged.
        int metadata=level.m_8055_(pos).m_61143_(ModernContentBridge.METADATA);
        // With a different owner, activation must keep the metadata and play exactly one failure
        // sound.
        tile.getClass().getField("owner").set(tile,"OtherOwner"); before=sounds.size(); Object denied=door;
        content.logicTransaction(level,pos,()->{denied.getClass().getMethod("func_149727_a",loader.loadClass("net.minecraft.world.World"),int.class,int.class,int.class,loader.loadClass("net.minecraft.entity.player.EntityPlayer"),int.class,float.class,float.class,float.class).invoke(denied,world,pos.m_123341_(),pos.m_123342_(),pos.m_123343_(),actor,1,0.0F,0.0F,0.0F);return null;},true);
        check(level.m_8055_(pos).m_61143_(ModernContentBridge.METADATA)==metadata,"Unauthorized player opened the door");
        check(sounds.size()==before+1&&sounds.get(before).equals("thaumcraft:doorfail"),"Unauthorized door feedback missing or duplicated");
        level.m_7471_(pos.m_7494_(),false); level.m_7471_(pos,false); level.m_7471_(pos.m_7495_(),false);
        return Map.of("placement","minecraft:block.metal.place","transitions",output,"denied","thaumcraft:doorfail");
    }

    /**
     * Scenarios: 0 is a bow with vanilla arrows; 1 to 6 (bow) and 7 to 12 (crossbow) use element
     * (scenario-1)%6, so 9 gives crossbow with element 2. 13 and 14 shoot element 0 at a player
     * with PvP off and then on. 15 (bow) and 16 (crossbow) shoot element 0 in creative mode.
     */
    private Object fireArrow(ServerLevel level,int scenario)throws Exception{
        // Hurt listener outputs are reset so verifyArrow only sees this shot.
        incomingDamage=0; armorBypassed=false;
        // The previous target and every hosted legacy entity near the player are discarded, so the
        // arrow search below only finds the new shot.
        if(arrowTarget!=null)arrowTarget.m_146870_(); for(var old:level.m_45976_(LegacyHostedEntity.class,player.m_20191_().m_82400_(32)))old.m_146870_();
        if(scenario>=13&&scenario<15){
            // At scenario 13 the shooter becomes a separate probe player at the same position, and
            // it stays the shooter for every later scenario and for creativeAmmo.
            if(scenario==13){
                ServerPlayer actor=probePlayer(level,new UUID(6930L,1L),"ArrowShooter");actor.m_7678_(player.m_20185_(),player.m_20186_(),player.m_20189_(),0,0);
                player=actor;level.m_8834_(player);
            }
            // Target UUIDs differ per scenario: 13 uses (6930, 5372) and 14 uses (6930, 5373). PvP
            // is allowed only for 14.
            arrowTarget=probePlayer(level,new UUID(6930L,5359+scenario),"ArrowTarget"+scenario);level.m_7654_().m_129997_(scenario==14);
        }else arrowTarget=EntityType.f_20510_.m_20615_(level);
        if(scenario>=15)player.m_143403_(GameType.CREATIVE);
        // Target stands 4 blocks along +z and 1.1 higher, with yaw 180 facing back toward the
        // shooter. A mob target loses its AI, and gravity is off for every target, so it stays in
        // the line of fire.
        arrowTarget.m_7678_(player.m_20185_(),player.m_20186_()+1.1,player.m_20189_()+4,180,0); if(arrowTarget instanceof Mob mob)mob.m_21557_(true); arrowTarget.m_20242_(true);
        // With 1000 health, damage can be read as 1000 minus health. Armor 20 lets the air check
        // tell damage that bypassed armor from damage that armor reduced.
        arrowTarget.m_21051_(Attributes.f_22276_).m_22100_(1000); arrowTarget.m_21153_(1000); arrowTarget.m_21051_(Attributes.f_22284_).m_22100_(20);
        // Player targets join through the player path, all others as ordinary entities.
        if(arrowTarget instanceof ServerPlayer target)level.m_8834_(target);else level.m_7967_(arrowTarget);
        // Element -1 means vanilla arrows and occurs only in scenario 0; from 13 on the element is
        // always 0.
        boolean crossbow=scenario>6&&scenario<13||scenario==16; int element=scenario>=13?0:scenario==0?-1:(scenario-1)%6;
        player.m_150109_().m_6211_(); player.m_150109_().f_35977_=0;
        ItemStack weapon=new ItemStack(crossbow?Items.f_42717_:Items.f_42411_); player.m_21008_(InteractionHand.MAIN_HAND,weapon);
        player.m_150109_().m_6836_(1,element<0?new ItemStack(Items.f_42412_,4):content.stack("Thaumcraft:PrimalArrow",element,4,""));
        // The weapon is used and then released with its duration minus 30 remaining, i.e. 30 ticks
        // of draw. A crossbow only loads this way, so a second use fires it.
        weapon.m_41682_(level,player,InteractionHand.MAIN_HAND); weapon.m_41674_(level,player,weapon.m_41779_()-30); player.m_5810_();
        if(crossbow)weapon.m_41682_(level,player,InteractionHand.MAIN_HAND);
        // Critical flags are cleared on native arrows, and through the legacy arrow method
        // func_70243_d on hosted legacy arrows, so random critical damage cannot skew comparisons
        // between scenarios.
        for(AbstractArrow arrow:level.m_45976_(AbstractArrow.class,player.m_20191_().m_82400_(32)))arrow.m_36762_(false);
        Class<?> arrowType=content.services().loader().loadClass("net.minecraft.entity.projectile.EntityArrow");
        for(var hosted:level.m_45976_(LegacyHostedEntity.class,player.m_20191_().m_82400_(32))){
            // From scenario 13 on, the hosted arrow is kept in playerShot for the PvP check.
            if(arrowType.isInstance(hosted.legacyOrNull())){arrowType.getMethod("func_70243_d",boolean.class).invoke(hosted.legacyOrNull(),false);if(scenario>=13)playerShot=hosted;}
        }
        // Exactly one of the 4 element arrows in slot 1 must be spent, e.g. 3 left for scenario 5,
        // while creative scenarios must leave all 4.
        if(element>=0)check(player.m_150109_().m_8020_(1).m_41613_()==(scenario>=15?4:3),"Element arrow ammo count incorrect for "+scenario+": "+player.m_150109_().m_8020_(1).m_41613_());
        return Map.of("weapon",crossbow?"crossbow":"bow","element",element,"creative",scenario>=15);
    }

    /**
     * In creative mode it fires six shots, three with a plain bow and three with an Infinity bow,
     * each loaded with 4 element-2 arrows in slot 1. Each shot must create a hosted legacy primal
     * arrow and leave the count at 4. Hosted entities are discarded after every shot, so the next
     * search sees only the new arrow.
     */
    private Object creativeAmmo(ServerLevel level)throws Exception{
        var shooterRef=player;
        LinkedHashMap<String,Object> results=new LinkedHashMap<>();
        shooterRef.m_143403_(GameType.CREATIVE);
        try{
            for(boolean infinity:new boolean[]{false,true})for(int shot=0;shot<3;shot++){
                shooterRef.m_150109_().m_6211_();shooterRef.m_150109_().f_35977_=0;
                ItemStack bow=new ItemStack(Items.f_42411_);if(infinity)bow.m_41663_(Enchantments.f_44952_,1);
                shooterRef.m_21008_(InteractionHand.MAIN_HAND,bow);shooterRef.m_150109_().m_6836_(1,content.stack("Thaumcraft:PrimalArrow",2,4,""));
                bow.m_41682_(level,shooterRef,InteractionHand.MAIN_HAND);bow.m_41674_(level,shooterRef,bow.m_41779_()-30);shooterRef.m_5810_();
                check(level.m_45976_(LegacyHostedEntity.class,shooterRef.m_20191_().m_82400_(32)).stream().anyMatch(e->e.legacyOrNull()!=null&&e.legacyOrNull().getClass().getName().equals("thaumcraft.common.entities.projectile.EntityPrimalArrow")),"Creative bow did not fire a primal arrow");
                check(shooterRef.m_150109_().m_8020_(1).m_41613_()==4,"Creative mode consumed a primal arrow, infinity="+infinity);
                for(var e:level.m_45976_(LegacyHostedEntity.class,shooterRef.m_20191_().m_82400_(32)))e.m_146870_();
            }
            results.put("plainBowKept",4);results.put("infinityBowKept",4);
        }finally{
            // Puts the shooter back into survival with an empty inventory even when a check
            // throws.
            shooterRef.m_143403_(GameType.SURVIVAL);shooterRef.m_150109_().m_6211_();
        }
        return results;
    }

    /**
     * Builds an extra server player with its own profile. Its packet listener sits on an
     * unconnected connection, and both send overrides do nothing, so packets the server sends to
     * it are dropped instead of needing a client.
     */
    private ServerPlayer probePlayer(ServerLevel level,UUID id,String name){
        ServerPlayer actor=new ServerPlayer(level.m_7654_(),level,new GameProfile(id,name));
        actor.f_8906_=new ServerGamePacketListenerImpl(level.m_7654_(),new Connection(PacketFlow.SERVERBOUND),actor){
            @Override public void m_9829_(Packet<?>packet){}
            public void m_243119_(Packet<?>packet,PacketSendListener listener){}
        };
        // Survival and no gravity keep it a damageable target that hangs in place.
        actor.m_143403_(GameType.SURVIVAL);actor.m_20242_(true);
        // Sixty ticks are run up front, so its start-up timers have run out before arrows are
        // fired at it.
        for(int i=0;i<60;i++)actor.m_8119_();
        return actor;
    }

    /**
     * Damage is derived from the 1000 health set by fireArrow: 987.5 health left means 12.5
     * damage.
     */
    private Object verifyArrow(ServerLevel level,int scenario){
        float damage=1000.0F-arrowTarget.m_21223_(); int element=scenario>=13?0:scenario==0?-1:(scenario-1)%6;
        if(scenario>=13&&scenario<15){
            // With PvP off (13) the player target must take no damage and the hosted arrow must
            // still exist; with PvP on (14) it must take some damage.
            check(scenario==13?damage==0:damage>0,"Player arrow hit did not honor PvP rules: "+scenario+", damage="+damage);
            if(scenario==13)check(playerShot!=null&&!playerShot.m_213877_(),"PvP-disabled arrow crashed instead of passing the protected player");
            return Map.of("pvp",scenario==14,"damage",damage);
        }
        String effects=arrowTarget.m_21220_().toString(); check(damage>0,"Arrow did not damage target; effects="+effects);
        // Scenario 0 records the baseline that the earth arrows of scenarios 4 and 10 must exceed,
        // so it has to run first.
        if(element==-1)normalDamage=damage;
        // Air arrows must carry the tag and deal the full amount seen before armor despite 20
        // armor; a gap under 0.001 counts as equal.
        if(element==0)check(armorBypassed&&Math.abs(damage-incomingDamage)<0.001F,"Air arrow did not bypass armor: raw="+incomingDamage+", actual="+damage+", bypass="+armorBypassed);
        // The fire, water, order and entropy elements are checked through burning and the three
        // effects the messages name.
        if(element==1)check(arrowTarget.m_6060_(),"Fire arrow did not ignite target");
        if(element==2)check(arrowTarget.m_21023_(MobEffects.f_19597_),"Water arrow did not slow target");
        if(element==3)check(damage>normalDamage,"Earth arrow did not increase damage");
        if(element==4)check(arrowTarget.m_21023_(MobEffects.f_19613_),"Order arrow did not weaken target");
        if(element==5)check(arrowTarget.m_21023_(MobEffects.f_19615_),"Entropy arrow did not wither target");
        return Map.of("damage",damage,"onFire",arrowTarget.m_6060_(),"effects",effects,"incomingDamage",incomingDamage,"bypassedArmor",armorBypassed);
    }

    /**
     * The pig target is created 4 blocks away but not added yet, so the first cast has nothing to
     * target.
     */
    private Object summon(ServerLevel level)throws Exception{
        target=EntityType.f_20510_.m_20615_(level); target.m_7678_(player.m_20185_(),player.m_20186_()+1,player.m_20189_()+4,0,0); target.m_21557_(true); target.m_20242_(true);
        LegacyServices services=content.services(); ClassLoader loader=services.loader();
        Object world=services.worlds().bound(level); Class<?> stackType=loader.loadClass("net.minecraft.item.ItemStack");
        // Builds a legacy casting wand from NBT, fills it with 10000 vis of each of six aspects
        // and fits the hellbat focus, then gives the player the native form of that wand.
        Object wand=services.items().materialize(new LegacyClientData.Stack("Thaumcraft:WandCasting",0,1,"","{rod:\"silverwood\",cap:\"thaumium\"}"));
        Object item=stackType.getMethod("func_77973_b").invoke(wand); Class<?> aspectType=loader.loadClass("thaumcraft.api.aspects.Aspect");
        for(String tag:List.of("aer","ignis","aqua","terra","ordo","perditio"))item.getClass().getMethod("storeVis",stackType,aspectType,int.class).invoke(item,wand,aspectType.getMethod("getAspect",String.class).invoke(null,tag),10000);
        Object focus=services.items().materialize(new LegacyClientData.Stack("Thaumcraft:FocusHellbat",0,1,"","")); item.getClass().getMethod("setFocus",stackType,stackType).invoke(item,wand,focus);
        player.m_150109_().m_6211_(); player.m_21008_(InteractionHand.MAIN_HAND,content.gameplayStack(services.items().snapshot(wand)));
        // With no target in the world, using the wand must leave its NBT tag unchanged, i.e. spend
        // no vis.
        String before=content.gameplayStack(player.m_21205_()).tag(); player.m_21205_().m_41682_(level,player,InteractionHand.MAIN_HAND); player.m_5810_();
        check(before.equals(content.gameplayStack(player.m_21205_()).tag()),"No-target summon consumed vis or changed the wand");
        // The legacy wand cooldown for the player's actor is set to 0, so the second use cannot be
        // held back by a cooldown.
        Object actor=content.itemUse().clientActor(world,ModernContentBridge.placer(player),null); loader.loadClass("thaumcraft.common.items.wands.WandManager").getMethod("setCooldown",loader.loadClass("net.minecraft.entity.EntityLivingBase"),int.class).invoke(null,actor,0);
        // The pig is now added and the wand used again.
        level.m_7967_(target); player.m_21205_().m_41682_(level,player,InteractionHand.MAIN_HAND);
        // Exactly one hosted entity within 16 blocks must wrap a legacy class whose name ends in
        // EntityFireBat; its legacy object is kept in bat for the tick phases.
        var bats=level.m_45976_(LegacyHostedEntity.class,player.m_20191_().m_82400_(16)).stream().filter(e->e.legacyOrNull()!=null&&e.legacyOrNull().getClass().getName().endsWith("EntityFireBat")).toList();
        check(bats.size()==1,"Expected one summoned FireBat, found "+bats.size());bat=bats.get(0).legacyOrNull();return content.services().entityHosting().state(bat).toString();
    }
}
