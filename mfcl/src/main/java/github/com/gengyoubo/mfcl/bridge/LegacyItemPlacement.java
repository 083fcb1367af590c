/*
 * Runs a legacy item's use method on behalf of a host player and reports what changed. The shared
 * private use enters the player state for the world and materializes the selected stack. It then
 * builds an actor holding the host inventory and calls the item method reflectively, while
 * containers, packets and chat are captured. The Result bundles whether anything happened, the
 * resulting stack and inventory, any opened device, packets and chat lines.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.util.List;

public final class LegacyItemPlacement {
  private final LegacyServices services;
  public record Result(boolean used, LegacyClientData.Stack stack, List<LegacyClientData.Stack> inventory, LegacyDeviceContainers.Open device, List<LegacyPackets.Message> messages, List<String> feedback) {}
  public LegacyItemPlacement(LegacyServices services) { this.services = services; }

  public Result use(Object world, LegacyTiles.Placer placer, LegacyClientData.Stack selected, List<LegacyClientData.Stack> inventory, int slot, int x, int y, int z, int side, float hitX, float hitY, float hitZ) throws Exception {
    return use(world, placer, selected, inventory, slot, x, y, z, side, hitX, hitY, hitZ, false);
  }

  /**
   * Same as use but calls onItemUseFirst instead of func_77648_a.
   */
  public Result useFirst(Object world, LegacyTiles.Placer placer, LegacyClientData.Stack selected, List<LegacyClientData.Stack> inventory, int slot, int x, int y, int z, int side, float hitX, float hitY, float hitZ) throws Exception {
    return use(world, placer, selected, inventory, slot, x, y, z, side, hitX, hitY, hitZ, true);
  }

  private Result use(final Object world, final LegacyTiles.Placer placer, final LegacyClientData.Stack selected, final List<LegacyClientData.Stack> inventory, final int slot, final int x, final int y, final int z, final int side, final float hitX, final float hitY, final float hitZ, final boolean first) throws Exception {
    return services.items().inLegacy(() -> {
      // The player state stays entered until the legacy call returns and results are read, and it
      // is closed even when the call throws.
      try (AutoCloseable state = services.playerState().enter(world)) {
        ClassLoader legacy = services.loader();
        Class<?> item = legacy.loadClass("net.minecraft.item.Item");
        Class<?> stackClass = legacy.loadClass("net.minecraft.item.ItemStack");
        Class<?> player = legacy.loadClass("net.minecraft.entity.player.EntityPlayer");
        Class<?> worldClass = legacy.loadClass("net.minecraft.world.World");
        Object stack = services.items().materialize(selected);
        Object legacyItem = stackClass.getMethod("func_77973_b").invoke(stack);
        Object actor = services.tiles().actor(world, placer, selected);
        services.playerInventory().write(actor, inventory);
        services.playerInventory().select(actor, slot);
        Object actorSlots = legacy.loadClass("net.minecraft.entity.player.InventoryPlayer").getField("field_70462_a")
          .get(player.getField("field_71071_by").get(actor));
        ((Object[]) actorSlots)[slot] = stack;
        // An actor without a container gets a new ContainerPlayer in that field. The second field
        // is set to the same container only if it is also empty.
        if (player.getField("field_71069_bz").get(actor) == null) {
          Class<?> inventoryClass = legacy.loadClass("net.minecraft.entity.player.InventoryPlayer");
          Object actorInventory = player.getField("field_71071_by").get(actor);
          Object container = legacy.loadClass("net.minecraft.inventory.ContainerPlayer")
            .getConstructor(inventoryClass, boolean.class, player).newInstance(actorInventory, false, actor);
          player.getField("field_71069_bz").set(actor, container);
          if (player.getField("field_71070_bA").get(actor) == null) player.getField("field_71070_bA").set(actor, container);
        }
        Class<?>[] signature = new Class<?>[] {stackClass, player, worldClass, int.class, int.class, int.class, int.class, float.class, float.class, float.class};
        Object[] parameters = new Object[] {stack, actor, world, x, y, z, side, hitX, hitY, hitZ};
        try (LegacyDeviceContainers.Capture capture = LegacyDeviceContainers.captureItem(services);
             LegacyPackets.Scope packet = LegacyPackets.capture(placer.id());
             LegacyBlockLogic.ChatCapture chat = new LegacyBlockLogic.ChatCapture()) {
          // Both method names share one signature: stack, player, world, x, y, z, side and three
          // hit floats.
          boolean result = (Boolean) item.getMethod(first ? "onItemUseFirst" : "func_77648_a", signature).invoke(legacyItem, parameters);
          LegacyPlayerAttributes.push(actor);
          List<LegacyClientData.Stack> after = services.playerInventory().read(actor);
          // Counts as used when the item returned true or a device container was opened. The stack
          // reported is the selected slot as read back after the call.
          return new Result(result || capture.opened() != null, after.get(slot), after, capture.opened(), packet.messages(), chat.messages());
        }
      }
    });
  }
}
