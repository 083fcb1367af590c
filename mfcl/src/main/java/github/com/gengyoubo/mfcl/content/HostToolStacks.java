/*
 * Converts host pickaxe stacks into legacy stack records and back, and answers legacy code's tool
 * queries (maximum damage, usability, wear) through LegacyHostTools. encode packs the full host
 * stack NBT, the m_41773_() value at encoding time, legacy-style enchantments and an Unbreakable
 * flag into one tag. decode restores the host stack and applies only the change in legacy metadata
 * measured against that stored baseline. Each query builds a fresh host stack from a snapshot of
 * the legacy object and runs inside inHost, which swaps the thread's context class loader.
 */
package github.com.gengyoubo.mfcl.content;

import com.mojang.authlib.GameProfile;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyHostTools;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;

/**
 * Host-stack bridge for host pickaxes used by legacy content. Legacy stacks are
 * read through a snapshot and turned into an independent host copy; legacy
 * wrappers never hold the mutable host ItemStack itself.
 */
final class HostToolStacks implements LegacyHostTools.Access {
  private static final String PAYLOAD = "mfcl_tool";
  private static final String DAMAGE_BASE = PAYLOAD + "_damage";

  /**
   * The UUID comes from a fixed name, so FakePlayerFactory.get returns the same actor profile each
   * time.
   */
  private static final GameProfile MACHINE = new GameProfile(
      UUID.nameUUIDFromBytes("mfcl:machine_tool".getBytes(StandardCharsets.UTF_8)), "[MFCL Tool]");

  /**
   * These five items are rejected before any pickaxe test.
   */
  private static final Set<Item> OLD_VANILLA = Set.of(
      Items.f_42422_, Items.f_42427_, Items.f_42385_,
      Items.f_42432_, Items.f_42390_);
  private static final TagKey<Item> FORGE_PICKAXES = TagKey.m_203882_(
      Registries.f_256913_, ResourceLocation.parse("forge:tools/pickaxes"));

  private final LegacyServices services;

  /**
   * Registers this instance as the tool access when it is built; any failure from install
   * propagates to the caller.
   */
  HostToolStacks(LegacyServices services) throws Exception {
    this.services = services;
    LegacyHostTools.install(services, this);
  }

  /**
   * An empty stack is rejected. A stack flagged tic_broken is tested on a copy with the flag
   * removed and m_41721_(0) applied, so a broken tool is still accepted when its intact form could
   * dig as a pickaxe.
   */
  static boolean accepts(ItemStack stack) {
    if (stack.m_41619_() || OLD_VANILLA.contains(stack.m_41720_())) {
      return false;
    }
    if (stack.m_41720_() instanceof PickaxeItem || stack.m_204117_(ItemTags.f_271360_)
        || stack.m_204117_(FORGE_PICKAXES) || stack.canPerformAction(ToolActions.PICKAXE_DIG)) {
      return true;
    }
    if (stack.m_41782_() && stack.m_41783_().m_128471_("tic_broken")) {
      ItemStack intact = stack.m_41777_();
      intact.m_41784_().m_128473_("tic_broken");
      intact.m_41721_(0);
      return intact.canPerformAction(ToolActions.PICKAXE_DIG);
    }
    return false;
  }

  /**
   * Returns null for stacks that accepts rejects.
   */
  LegacyClientData.Stack toLegacy(ItemStack stack) throws Exception {
    return inHost(() -> accepts(stack) ? encode(stack) : null);
  }

  /**
   * The previous loader is restored in finally, even when the work throws.
   */
  private static <T> T inHost(Callable<T> work) throws Exception {
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    try {
      thread.setContextClassLoader(HostToolStacks.class.getClassLoader());
      return work.call();
    } finally {
      thread.setContextClassLoader(previous);
    }
  }

  private LegacyClientData.Stack encode(ItemStack stack) throws Exception {
    CompoundTag tag = new CompoundTag();
    tag.m_128365_(PAYLOAD, stack.serializeNBT());

    // Clamped into 0..Short.MAX_VALUE: 40000 becomes 32767 and -1 becomes 0.
    int metadata = Math.min(Short.MAX_VALUE, Math.max(0, stack.m_41773_()));
    tag.m_128405_(DAMAGE_BASE, metadata);

    ListTag enchantments = new ListTag();
    // Enchantments with no registry key, no legacy id or a level of 0 or less are skipped; id and
    // level are stored as shorts.
    for (Map.Entry<Enchantment, Integer> entry : stack.getAllEnchantments().entrySet()) {
      ResourceLocation key = BuiltInRegistries.f_256876_.m_7981_(entry.getKey());
      Integer id = key == null ? null : services.enchantments().id(key.toString());
      if (id != null && entry.getValue() > 0) {
        CompoundTag value = new CompoundTag();
        value.m_128376_("id", id.shortValue());
        value.m_128376_("lvl", entry.getValue().shortValue());
        enchantments.add(value);
      }
    }
    if (!enchantments.isEmpty()) {
      tag.m_128365_("ench", enchantments);
    }
    if (stack.m_41782_() && stack.m_41783_().m_128471_("Unbreakable")) {
      tag.m_128379_("Unbreakable", true);
    }

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    NbtIo.m_128947_(tag, bytes);
    // The record always uses the key mfcl_host:tool/pickaxe, which decode requires, and carries
    // the serialized tag bytes.
    return services.items().withTag(new LegacyClientData.Stack(
        "mfcl_host:tool/pickaxe", metadata, stack.m_41613_(), stack.m_41786_().getString(), ""),
        bytes.toByteArray());
  }

  ItemStack toHost(LegacyClientData.Stack old) throws Exception {
    return inHost(() -> decode(old));
  }

  private ItemStack decode(LegacyClientData.Stack old) throws Exception {
    // Records with any other key decode to the empty stack rather than failing.
    if (!old.key().equals("mfcl_host:tool/pickaxe")) {
      return ItemStack.f_41583_;
    }
    CompoundTag tag = LegacyVanillaStacks.originalTag(services, old);
    // Type 10 is the NBT compound tag; a record without the payload is rejected.
    if (!tag.m_128425_(PAYLOAD, 10)) {
      throw new IllegalArgumentException("Host pickaxe payload is missing");
    }
    ItemStack stack = ItemStack.m_41712_(tag.m_128469_(PAYLOAD));
    if (stack.m_41619_()) {
      throw new IllegalArgumentException("Host pickaxe item is missing");
    }
    stack.m_41764_(old.count());

    // Type 3 is the NBT int tag. Example: with baseline 10 and legacy metadata 15, a stack value
    // of 10 becomes 15; with baseline 10, metadata 5 and a stack value of 3, the result is max(0,
    // -2) = 0.
    int baseline = tag.m_128425_(DAMAGE_BASE, 3) ? tag.m_128451_(DAMAGE_BASE) : stack.m_41773_();
    if (old.metadata() != baseline) {
      stack.m_41721_(Math.max(0, stack.m_41773_() + old.metadata() - baseline));
    }
    return stack;
  }

  private ItemStack host(Object stack) throws Exception {
    return toHost(services.items().snapshot(stack));
  }

  @Override
  public int maxDamage(Object stack) throws Exception {
    return inHost(() -> host(stack).m_41776_());
  }

  @Override
  public boolean usable(Object old) throws Exception {
    return inHost(() -> usableHost(old));
  }

  /**
   * Usable means not empty, not flagged tic_broken, and either without damage tracking or with
   * m_41773_() below m_41776_().
   */
  private boolean usableHost(Object old) throws Exception {
    ItemStack stack = host(old);
    return !stack.m_41619_()
        && (!stack.m_41782_() || !stack.m_41783_().m_128471_("tic_broken"))
        && (!stack.m_41763_() || stack.m_41773_() < stack.m_41776_());
  }

  @Override
  public Object damage(Object old, int amount, Object world) throws Exception {
    return inHost(() -> damageHost(old, amount, world));
  }

  private Object damageHost(Object old, int amount, Object world) throws Exception {
    ItemStack stack = host(old);
    // Wear applies only for a positive amount on a usable stack for which m_41763_() is true, and
    // needs a server world bound to the legacy world.
    if (amount > 0 && usable(old) && stack.m_41763_()) {
      ServerLevel level = (ServerLevel) services.worlds().host(world);
      if (level == null) {
        throw new IllegalStateException("Host tool wear requires a bound server world");
      }
      FakePlayer actor = FakePlayerFactory.get(level, MACHINE);
      ItemStack previous = actor.m_21205_();
      try {
        actor.m_21008_(InteractionHand.MAIN_HAND, stack);
        // The stack sits in the fake player's main hand during damageItem and the previous item is
        // put back in finally; when m_220157_ reports a break, the stack shrinks by one and
        // m_41721_(0) is applied.
        int remaining = stack.m_41720_().damageItem(stack, amount, actor, ignored -> {});
        if (remaining > 0 && stack.m_220157_(remaining, level.f_46441_, null)) {
          stack.m_41774_(1);
          stack.m_41721_(0);
        }
      } finally {
        actor.m_21008_(InteractionHand.MAIN_HAND, previous);
      }
    }
    // An emptied stack is returned as the same legacy object with its field_77994_a set to 0 by
    // reflection; otherwise a new legacy object is built from the worn stack.
    if (stack.m_41619_()) {
      old.getClass().getField("field_77994_a").setInt(old, 0);
      return old;
    }
    return services.items().materialize(encode(stack));
  }
}
