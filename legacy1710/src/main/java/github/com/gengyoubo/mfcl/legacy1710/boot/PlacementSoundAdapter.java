/*
 * Inserts a call to LegacyWorlds.placementSound after each call that methods of the target class
 * make to that class's own placing method. Slot numbers from subclasses tell where the world,
 * block and coordinates live. adapt fails the class load if it finds no such call.
 */
package github.com.gengyoubo.mfcl.legacy1710.boot;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Plays the placement sound right after each call to the placing method. */
public abstract class PlacementSoundAdapter implements LegacyBytecodeAdapter {
    private final String owner, method, placingMethod;
    private final int worldSlot, blockSlot, xSlot, ySlot, zSlot;

    protected PlacementSoundAdapter(String owner, String method, String placingMethod, int worldSlot, int blockSlot, int xSlot, int ySlot, int zSlot) {
        this.owner = owner; this.method = method; this.placingMethod = placingMethod;
        this.worldSlot = worldSlot; this.blockSlot = blockSlot; this.xSlot = xSlot; this.ySlot = ySlot; this.zSlot = zSlot;
    }

    @Override public boolean targets(String cls) { return cls.equals(owner); }

    @Override public byte[] adapt(String name, byte[] bytes) {
        ClassNode node = BytecodePatches.read(bytes);
        boolean changed = false;
        for (MethodNode candidate : node.methods) {
            // Methods are matched by name only, so every overload is patched.
            if (!candidate.name.equals(method)) continue;
            for (AbstractInsnNode instruction : candidate.instructions.toArray()) {
                if (!(instruction instanceof MethodInsnNode)) continue;
                MethodInsnNode call = (MethodInsnNode)instruction;
                // Any invoke opcode and descriptor matches, as long as the owner is the class
                // being patched and the name is placingMethod.
                if (!call.owner.equals(node.name) || !call.name.equals(placingMethod)) continue;
                InsnList sound = new InsnList();
                sound.add(new VarInsnNode(Opcodes.ALOAD, worldSlot));
                sound.add(new VarInsnNode(Opcodes.ALOAD, blockSlot));
                for (int slot : new int[]{xSlot, ySlot, zSlot}) sound.add(new VarInsnNode(Opcodes.ILOAD, slot));
                sound.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "github/com/gengyoubo/mfcl/bridge/LegacyWorlds",
                    "placementSound", "(Ljava/lang/Object;Ljava/lang/Object;III)V", false));
                // Inserting after the call makes the sound run once the placing call returns,
                // reading the slot values at that point; each site gets its own list because nodes
                // cannot be shared.
                candidate.instructions.insert(call, sound);
                changed = true;
            }
        }
        if (!changed) throw new IllegalStateException("Cannot find original placement call " + owner + "." + placingMethod + " in " + method);
        return BytecodePatches.write(node);
    }
}
