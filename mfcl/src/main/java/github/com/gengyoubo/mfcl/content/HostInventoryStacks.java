/*
 * Moves host ItemStacks to the legacy side and back by serializing a one-item copy into NBT and
 * attaching it to a placeholder legacy stack with the id "mfcl_host:inventory/stack". toLegacy and
 * toHost both run under this class's loader as the thread context loader and restore the previous
 * loader afterwards. The constructor installs LegacyHostStacks with the same services before any
 * conversion is possible.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyHostStacks;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.item.ItemStack;

/** Carries native stacks through the legacy side as one-item NBT payloads. */
final class HostInventoryStacks {
    /**
     * Key of the compound that holds the serialized one-item copy; decode rejects any tag that
     * lacks it.
     */
    private static final String PAYLOAD = "mfcl_inventory_stack";

    private final LegacyServices services;

    HostInventoryStacks(LegacyServices services) throws Exception {
        this.services = services;
        LegacyHostStacks.install(services);
    }

    LegacyClientData.Stack toLegacy(ItemStack stack) throws Exception {
        return inHost(() -> encode(stack));
    }

    private static <T> T inHost(Callable<T> work) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        try {
            // Classes resolved through the context loader during the call come from this class's
            // loader, and the finally block restores the caller's loader even when work throws.
            thread.setContextClassLoader(HostInventoryStacks.class.getClassLoader());
            return work.call();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    private LegacyClientData.Stack encode(ItemStack stack) throws Exception {
        CompoundTag tag = new CompoundTag();
        // The copy is set to count 1 so the payload never carries the count; for example, a stack
        // of 16 encodes one item while the legacy stack carries 16, and decode restores that
        // count.
        ItemStack single = stack.m_41777_();
        single.m_41764_(1);
        tag.m_128365_(PAYLOAD, single.serializeNBT());
        // The m_41741_ stack limit and the m_41786_ name under display.Name travel alongside the
        // payload in the same tag.
        tag.m_128405_("mfcl_stack_limit", stack.m_41741_());
        CompoundTag display = new CompoundTag();
        display.m_128359_("Name", stack.m_41786_().getString());
        tag.m_128365_("display", display);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        NbtIo.m_128947_(tag, bytes);
        return services.items().withTag(new LegacyClientData.Stack("mfcl_host:inventory/stack", 0,
                stack.m_41613_(), stack.m_41786_().getString(), ""), bytes.toByteArray());
    }

    ItemStack toHost(LegacyClientData.Stack old) throws Exception {
        return inHost(() -> decode(old));
    }

    private ItemStack decode(LegacyClientData.Stack old) throws Exception {
        CompoundTag tag = LegacyVanillaStacks.originalTag(services, old);
        // 10 is the NBT compound tag type, so a payload stored under this key as any other type
        // counts as missing.
        if (!tag.m_128425_(PAYLOAD, 10)) {
            throw new IllegalArgumentException("Native inventory payload is missing");
        }
        ItemStack stack = ItemStack.m_41712_(tag.m_128469_(PAYLOAD));
        if (stack.m_41619_()) {
            throw new IllegalArgumentException("Native inventory item is missing");
        }
        // The count is taken from the legacy stack, so count changes made on the legacy side
        // survive the round trip.
        stack.m_41764_(old.count());
        return stack;
    }
}
