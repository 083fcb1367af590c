// Stand-in for Minecraft's NbtIo: writes a compound tag tree to a gzip stream and reads it back.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag m_128939_(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(new GZIPInputStream(input));
        if (in.readByte() != 10) throw new IOException("Root tag must be a compound");
        return (CompoundTag) read(in, 10);
    }

    public static void m_128947_(CompoundTag tag, OutputStream output) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(output);
        DataOutputStream out = new DataOutputStream(gzip);
        // No root name follows the type byte here; the game writes an empty root name string after
        // it, so files from the game and from this stub do not read in each other's format.
        out.writeByte(10);
        write(out, tag);
        out.flush();
        // The given stream stays open after the gzip trailer is written; the game's writer closes
        // it, and its reader closes the input stream as well.
        gzip.finish();
    }

    private static void write(DataOutputStream out, Tag tag) throws IOException {
        switch (tag.m_7060_()) {
            case 8 -> out.writeUTF(tag.m_7916_());
            case 9 -> {
                ListTag list = (ListTag) tag;
                out.writeByte(list.elementType());
                out.writeInt(list.size());
                for (Tag t : list) write(out, t);
            }
            case 10 -> {
                for (Map.Entry<String, Tag> e : ((CompoundTag) tag).entries().entrySet()) {
                    out.writeByte(e.getValue().m_7060_());
                    out.writeUTF(e.getKey());
                    write(out, e.getValue());
                }
                out.writeByte(0);
            }
            default -> {
                Object v = ((CompoundTag.Value) tag).value;
                switch (tag.m_7060_()) {
                    case 1 -> out.writeByte((Byte) v);
                    case 2 -> out.writeShort((Short) v);
                    case 3 -> out.writeInt((Integer) v);
                    case 4 -> out.writeLong((Long) v);
                    case 5 -> out.writeFloat((Float) v);
                    case 6 -> out.writeDouble((Double) v);
                    case 7 -> { byte[] a = (byte[]) v; out.writeInt(a.length); out.write(a); }
                    case 11 -> { int[] a = (int[]) v; out.writeInt(a.length); for (int i : a) out.writeInt(i); }
                    case 12 -> { long[] a = (long[]) v; out.writeInt(a.length); for (long l : a) out.writeLong(l); }
                    default -> throw new IOException("Unknown tag type " + tag.m_7060_());
                }
            }
        }
    }

    /**
     * Nesting depth is unbounded here; the game refuses to read compounds and lists nested deeper
     * than 512.
     */
    private static Tag read(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 8: return StringTag.m_129297_(in.readUTF());
            case 9: {
                int element = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(read(in, element));
                return list;
            }
            case 10: {
                CompoundTag tag = new CompoundTag();
                for (int t = in.readByte(); t != 0; t = in.readByte()) {
                    String key = in.readUTF();
                    tag.m_128365_(key, read(in, t));
                }
                return tag;
            }
            case 1: return new CompoundTag.Value(1, in.readByte());
            case 2: return new CompoundTag.Value(2, in.readShort());
            case 3: return new CompoundTag.Value(3, in.readInt());
            case 4: return new CompoundTag.Value(4, in.readLong());
            case 5: return new CompoundTag.Value(5, in.readFloat());
            case 6: return new CompoundTag.Value(6, in.readDouble());
            case 7: { byte[] a = new byte[in.readInt()]; in.readFully(a); return new CompoundTag.Value(7, a); }
            case 11: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new CompoundTag.Value(11, a); }
            case 12: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return new CompoundTag.Value(12, a); }
            default: throw new IOException("Unknown tag type " + type);
        }
    }
}
