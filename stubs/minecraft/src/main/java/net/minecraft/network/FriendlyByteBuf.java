// Stand-in for Minecraft's FriendlyByteBuf: a netty byte buffer with the game's value encodings.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public int readableBytes() { return source.readableBytes(); }

    public ByteBuf writeByte(int value) { return source.writeByte(value); }
    public byte readByte() { return source.readByte(); }
    public ByteBuf writeBoolean(boolean value) { return source.writeBoolean(value); }
    public boolean readBoolean() { return source.readBoolean(); }
    public ByteBuf writeInt(int value) { return source.writeInt(value); }
    public int readInt() { return source.readInt(); }
    public ByteBuf writeFloat(float value) { return source.writeFloat(value); }
    public float readFloat() { return source.readFloat(); }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) { writeByte(value & 0x7F | 0x80); value >>>= 7; }
        writeByte(value);
        return this;
    }

    public int m_130242_() {
        int value = 0, shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf m_130087_(byte[] bytes) { m_130130_(bytes.length); source.writeBytes(bytes); return this; }

    public byte[] m_130101_(int maxLength) {
        int length = m_130242_();
        if (length > maxLength) throw new RuntimeException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        byte[] out = new byte[length];
        source.readBytes(out);
        return out;
    }

    public byte[] m_130052_() { return m_130101_(readableBytes()); }

    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        if (text.length() > maxLength) throw new RuntimeException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        return m_130087_(text.getBytes(StandardCharsets.UTF_8));
    }

    public FriendlyByteBuf m_130070_(String text) { return m_130072_(text, 32767); }

    public String m_130136_(int maxLength) {
        String text = new String(m_130101_(maxLength * 3), StandardCharsets.UTF_8);
        if (text.length() > maxLength) throw new RuntimeException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }

    public String m_130277_() { return m_130136_(32767); }

    /**
     * Minecraft packs the position into one long; this stub writes three ints, x, y and z.
     */
    public FriendlyByteBuf m_130064_(BlockPos pos) { writeInt(pos.m_123341_()); writeInt(pos.m_123342_()); writeInt(pos.m_123343_()); return this; }
    public BlockPos m_130135_() { return new BlockPos(readInt(), readInt(), readInt()); }

    /**
     * Both directions cap the JSON at 32767 characters here, while Minecraft allows 262144 for
     * components.
     */
    public FriendlyByteBuf m_130083_(Component component) { return m_130070_(Component.Serializer.m_130703_(component)); }
    public Component m_130238_() { return Component.Serializer.m_130701_(m_130277_()); }

    /** Writes a compound tag, or a marker for none. */
    private FriendlyByteBuf writeNbt(CompoundTag tag) {
        // This stub marks null with a boolean and sends the tag with a length prefix; Minecraft
        // writes a zero end byte for null and the tag's bytes with no length.
        if (tag == null) { writeBoolean(false); return this; }
        writeBoolean(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { NbtIo.m_128947_(tag, out); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
        return m_130087_(out.toByteArray());
    }

    private CompoundTag readNbt() {
        if (!readBoolean()) return null;
        try { return NbtIo.m_128939_(new ByteArrayInputStream(m_130052_())); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
    }

    public FriendlyByteBuf m_130055_(ItemStack stack) {
        // Minecraft writes the item id, the count and the stack's tag after the flag, not the
        // whole saved compound as this stub does.
        if (stack.m_41619_()) { writeBoolean(false); return this; }
        writeBoolean(true);
        return writeNbt(stack.m_41739_(new CompoundTag()));
    }

    public ItemStack m_130267_() { return readBoolean() ? ItemStack.m_41712_(readNbt()) : ItemStack.f_41583_; }

    public <T> void m_236828_(Collection<T> values, BiConsumer<FriendlyByteBuf, T> writer) {
        m_130130_(values.size());
        for (T value : values) writer.accept(this, value);
    }

    public <T> List<T> m_236845_(Function<FriendlyByteBuf, T> reader) {
        int size = m_130242_();
        List<T> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) values.add(reader.apply(this));
        return values;
    }
}
