/*
 * Rewrites Minecraft class bytecode at load time so that fixed world-height bounds follow each
 * world's build height, using static calls to minBuildHeight and maxBuildHeight on the bridge
 * class. transform sends two pathfinding classes to fixed patches, and each of these throws when
 * it finds an unexpected number of matches. Other classes that mention World or IBlockAccess go
 * method by method: scope picks a world source and a Y argument slot, and rewrite runs an ASM
 * data-flow analysis with the Coordinates interpreter. Its Tracked values record how each stack
 * value derives from Y and from 255/256 literals. rewrite then replaces the chosen comparisons and
 * literals with the code that bound builds, and a class is re-serialised only when some method
 * changed.
 */
package github.com.gengyoubo.mfcl.legacy1710;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicInterpreter;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;

/**
 * Replaces fixed legacy world-height bounds with the world's build-height limits where a method exposes a world
 * and a Y coordinate.
 */
public final class WorldHeightTransformer implements IClassTransformer {
    /**
     * Internal name of the class that owns the inserted calls; both of them take an Object world
     * and return an int.
     */
    private static final String BRIDGE = "github/com/gengyoubo/mfcl/bridge/LegacyWorlds";
    /**
     * Descriptor prefix for a World, a Random and three ints; a method whose descriptor starts
     * this way passes rewrite's gate without any further checks.
     */
    private static final String PREFIX = "(Lnet/minecraft/world/World;Ljava/util/Random;III";

    /** Applies world-height rewrites to classes that reference a world or block access. */
    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        // Skips null input and the mod's own classes, which include the bridge package, so those
        // classes are never analysed.
        if (bytes == null || name.startsWith("github.com.gengyoubo.mfcl.")) {
            return bytes;
        }
        // Both pathfinding classes are matched by name before the general filter, and their
        // patches fail class loading when the expected code shape is not found.
        if (name.equals("net.minecraft.pathfinding.PathFinder")) {
            return pathFinder(bytes);
        }
        if (name.equals("net.minecraft.pathfinding.PathNavigate")) {
            return pathNavigate(bytes);
        }
        // ISO-8859-1 maps each byte to one char, so the ASCII descriptors in the constant pool can
        // be searched without parsing the class; classes with neither descriptor come back
        // unchanged.
        String raw = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!raw.contains("Lnet/minecraft/world/World;") && !raw.contains("Lnet/minecraft/world/IBlockAccess;")) {
            return bytes;
        }
        ClassNode node = new ClassNode(Opcodes.ASM5);
        new ClassReader(bytes).accept(node, 0);
        boolean changed = false;
        for (MethodNode method : node.methods) {
            Scope scope = scope(method);
            if (scope != null) {
                // The |= keeps changed true once any one method has been rewritten.
                changed |= rewrite(node.name, method, scope);
            }
        }
        // Untouched classes return their original bytes and are not re-serialised.
        if (!changed) {
            return bytes;
        }
        // COMPUTE_MAXS recomputes max stack, because inserted calls and LDC/IADD pairs push extra
        // values; no jumps or labels are added, so the existing stack map frames are kept as read.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    /** Replaces the double-to-int conversions in PathNavigate's Y lookup with MathHelper floor calls. */
    private static byte[] pathNavigate(byte[] bytes) {
        ClassNode node = new ClassNode(Opcodes.ASM5);
        new ClassReader(bytes).accept(node, 0);
        int count = 0;
        for (MethodNode method : node.methods) {
            if (method.name.equals("func_75503_j") && method.desc.equals("()I")) {
                for (AbstractInsnNode instruction : method.instructions.toArray()) {
                    // D2I and the static call both take one double and leave one int, so the swap
                    // keeps the stack shape; D2I truncates toward zero, which differs from
                    // rounding down for negative values.
                    if (instruction.getOpcode() == Opcodes.D2I) {
                        method.instructions.set(instruction,
                                new MethodInsnNode(Opcodes.INVOKESTATIC, "net/minecraft/util/MathHelper", "func_76128_c", "(D)I", false));
                        count += 1;
                    }
                }
            }
        }
        // An exact count guards against a class whose method differs; throwing here stops loading
        // instead of leaving a partly patched method.
        if (count != 3) {
            throw new IllegalStateException("Unexpected legacy navigation Y conversions: " + count);
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    /** Compares the safe-point Y against the entity world's minimum build height instead of zero. */
    private static byte[] pathFinder(byte[] bytes) {
        ClassNode node = new ClassNode(Opcodes.ASM5);
        new ClassReader(bytes).accept(node, 0);
        int count = 0;
        for (MethodNode method : node.methods) {
            if (method.name.equals("func_75858_a")
                    && method.desc.equals("(Lnet/minecraft/entity/Entity;IIILnet/minecraft/pathfinding/PathPoint;I)Lnet/minecraft/pathfinding/PathPoint;")) {
                for (AbstractInsnNode instruction : method.instructions.toArray()) {
                    // Matches ILOAD 3 followed by IFLE, a jump taken when local 3 is at most zero;
                    // in this instance method, local 1 is the Entity and local 3 is the second int
                    // parameter.
                    if (instruction.getOpcode() == Opcodes.IFLE
                            && instruction.getPrevious() instanceof VarInsnNode
                            && instruction.getPrevious().getOpcode() == Opcodes.ILOAD
                            && ((VarInsnNode) instruction.getPrevious()).var == 3) {
                        InsnList bound = new InsnList();
                        bound.add(new VarInsnNode(Opcodes.ALOAD, 1));
                        bound.add(new FieldInsnNode(Opcodes.GETFIELD, "net/minecraft/entity/Entity",
                                "field_70170_p", "Lnet/minecraft/world/World;"));
                        bound.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "minBuildHeight",
                                "(Ljava/lang/Object;)I", false));
                        // The bound goes between the load and the jump, so the stack holds local 3
                        // and then the minimum, and IF_ICMPLE jumps when local 3 <= minimum,
                        // keeping the branch direction.
                        method.instructions.insertBefore(instruction, bound);
                        ((JumpInsnNode) instruction).setOpcode(Opcodes.IF_ICMPLE);
                        count += 1;
                    }
                }
            }
        }
        if (count != 2) {
            throw new IllegalStateException("Unexpected legacy PathFinder safe-point bounds: " + count);
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    /**
     * Tells bound where the world comes from: world is the local slot of a World or IBlockAccess
     * argument or -1, y is the slot of the Y argument or -1, and field is a read on this used when
     * no argument supplies the world.
     */
    private static final class Scope {
        final int world;
        final int y;
        final FieldInsnNode field;

        Scope(int world, int y, FieldInsnNode field) {
            this.world = world;
            this.y = y;
            this.field = field;
        }
    }

    /** Finds the first world argument and its Y slot, or falls back to the tile entity's world field. */
    private static Scope scope(MethodNode method) {
        // Slot numbering reserves 0 for this in instance methods, and long or double arguments
        // take two slots; for a static (J World I I I) this gives slots 0, 2, 3, 4 and 5, so world
        // = 2 and y = 4.
        Type[] args = Type.getArgumentTypes(method.desc);
        int slot = (method.access & Opcodes.ACC_STATIC) == 0 ? 1 : 0;
        int world = -1;
        int y = -1;
        int[] slots = new int[args.length];
        for (int i = 0; i < args.length; i++) {
            slots[i] = slot;
            slot += args[i].getSize();
        }
        for (int i = 0; i < args.length; i++) {
            if (args[i].getDescriptor().equals("Lnet/minecraft/world/World;")
                    || args[i].getDescriptor().equals("Lnet/minecraft/world/IBlockAccess;")) {
                world = slots[i];
                // Only ints after the world argument count, and the middle of the first run of
                // three is taken as Y; when there is no such run, y stays -1, no local load is
                // ever tracked as Y, and the method is still analysed.
                for (int j = i + 1; j + 2 < args.length; j++) {
                    if (args[j].getSort() == Type.INT && args[j + 1].getSort() == Type.INT && args[j + 2].getSort() == Type.INT) {
                        y = slots[j + 1];
                        break;
                    }
                }
                // Returns at the first world-typed argument, so any later ones are ignored.
                return new Scope(world, y, null);
            }
        }
        if ((method.access & Opcodes.ACC_STATIC) == 0) {
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (insn instanceof FieldInsnNode) {
                    FieldInsnNode field = (FieldInsnNode) insn;
                    AbstractInsnNode previous = insn.getPrevious();
                    // Labels, line numbers and frame nodes report opcode -1, so they are skipped
                    // to reach the real instruction before the field read.
                    while (previous != null && previous.getOpcode() < 0) {
                        previous = previous.getPrevious();
                    }
                    if (field.getOpcode() == Opcodes.GETFIELD && field.name.equals("field_145850_b")
                            && field.desc.equals("Lnet/minecraft/world/World;")
                            && previous instanceof VarInsnNode && previous.getOpcode() == Opcodes.ALOAD && ((VarInsnNode) previous).var == 0) {
                        // A world of -1 makes bound load local 0, which is this, and then read
                        // this field from it.
                        return new Scope(-1, -1, field);
                    }
                }
            }
        }
        // With no world source, the method is left untouched.
        return null;
    }

    /** Replaces Y comparisons against zero and the 255/256 height literals with world build-height calls. */
    private boolean rewrite(String owner, MethodNode method, Scope scope) {
        Frame<BasicValue>[] frames;
        try {
            // frames[i] is the state before instruction i and is null for unreachable code;
            // Coordinates marks loads of scope.y as Y.
            frames = new Analyzer<>(new Coordinates(scope.y)).analyze(owner, method);
        } catch (AnalyzerException unsupported) {
            // Methods the analyzer rejects are left unchanged.
            return false;
        }
        // The snapshot is taken before any insertion, so its indexes stay aligned with frames
        // while code is added and removed below.
        AbstractInsnNode[] instructions = method.instructions.toArray();
        // Keys are instruction nodes compared by identity, and each value is the int that node
        // pushes.
        Map<AbstractInsnNode, Integer> limits = new IdentityHashMap<>();
        boolean changed = false;
        // A method without this contract is never modified; the named methods qualify only when a
        // Y slot was found.
        boolean coordinateContract = method.desc.startsWith(PREFIX)
                || (scope.y >= 0 && Arrays.asList("func_149742_c", "func_77648_a", "onItemUseFirst",
                "func_149674_a", "func_149727_a", "func_149695_a", "func_149689_a", "func_149749_a",
                "func_149726_b").contains(method.name));
        // Otherwise the method qualifies if it calls into a net/minecraft/world class whose first
        // three arguments are ints with Y markers 0, 1, 0, as in world.getBlock(x, y + 1, z).
        for (int i = 0; i < instructions.length && !coordinateContract; i++) {
            if (instructions[i] instanceof MethodInsnNode && frames[i] != null) {
                MethodInsnNode call = (MethodInsnNode) instructions[i];
                Type[] args = Type.getArgumentTypes(call.desc);
                if (call.owner.startsWith("net/minecraft/world/") && args.length >= 3
                        && args[0].getSort() == Type.INT && args[1].getSort() == Type.INT
                        && args[2].getSort() == Type.INT) {
                    // Stack entries count values rather than slots, so a long argument counts
                    // once; the receiver below the arguments is not inspected.
                    int at = frames[i].getStackSize() - args.length;
                    if (at >= 0 && value(frames[i].getStack(at)).y == 0
                            && value(frames[i].getStack(at + 1)).y == 1
                            && value(frames[i].getStack(at + 2)).y == 0) {
                        coordinateContract = true;
                    }
                }
            }
        }
        if (!coordinateContract) {
            return false;
        }

        for (int i = 0; i < instructions.length; i++) {
            AbstractInsnNode instruction = instructions[i];
            Frame<BasicValue> frame = frames[i];
            if (frame == null || !(instruction instanceof JumpInsnNode)) {
                continue;
            }
            int op = instruction.getOpcode();
            int stack = frame.getStackSize();
            // IFLT, IFGE, IFGT and IFLE compare the top value with zero, while IFEQ and IFNE are
            // excluded; pushing the minimum and adding 6 gives the two-operand form, e.g. IFLT
            // (155) becomes IF_ICMPLT (161), so y < 0 becomes y < min.
            if (op >= Opcodes.IFLT && op <= Opcodes.IFLE && stack > 0
                    && value(frame.getStack(stack - 1)).y == 1) {
                method.instructions.insertBefore(instruction, bound(scope, false, 0));
                ((JumpInsnNode) instruction).setOpcode(op + 6);
                changed = true;
            } else if (op >= Opcodes.IF_ICMPEQ && op <= Opcodes.IF_ICMPLE && stack > 1) {
                Tracked first = value(frame.getStack(stack - 2));
                Tracked second = value(frame.getStack(stack - 1));
                // Exactly one side must derive from Y and the other must be Y-free; that Y-free
                // side is the bound.
                Tracked bound = first.y == 1 && second.y == 0 ? second : second.y == 1 && first.y == 0 ? first : null;
                if (bound != null) {
                    // Each 255 or 256 literal feeding the bound becomes a candidate even through
                    // add or sub, e.g. SIPUSH 256, ICONST_1, ISUB leaves the SIPUSH as the only
                    // candidate.
                    for (AbstractInsnNode limit : bound.upper) {
                        Integer current = integer(limit);
                        limits.put(limit, current);
                    }
                    // Lower literals 0 and 1 are taken only when the bound is that literal itself
                    // and only for ordered comparisons, not == or !=.
                    if (op >= Opcodes.IF_ICMPLT && bound.literal != null && (bound.literal == 0 || bound.literal == 1)
                            && bound.origin != null) {
                        limits.put(bound.origin, bound.literal);
                    }
                }
            }
        }
        Set<AbstractInsnNode> unsafe = new HashSet<>();
        for (int i = 0; i < instructions.length; i++) {
            if (frames[i] == null) {
                continue;
            }
            AbstractInsnNode instruction = instructions[i];
            int op = instruction.getOpcode();
            int count = 0;
            // Counts the values the instruction takes from the top of the stack: one for array
            // sizes and stored field values, dims for multi-dimensional arrays, the argument count
            // for calls, and two for IMUL through LXOR; IADD and ISUB fall below that range.
            if (op == Opcodes.NEWARRAY || op == Opcodes.ANEWARRAY || op == Opcodes.PUTFIELD || op == Opcodes.PUTSTATIC) {
                count = 1;
            } else if (instruction instanceof MultiANewArrayInsnNode) {
                count = ((MultiANewArrayInsnNode) instruction).dims;
            } else if (instruction instanceof MethodInsnNode) {
                count = Type.getArgumentTypes(((MethodInsnNode) instruction).desc).length;
            } else if (op >= Opcodes.IMUL && op <= Opcodes.LXOR) {
                count = 2;
            }
            // A literal that also reaches one of these consumers is used outside a comparison;
            // replacing its single instruction would change that use too, so it is dropped.
            for (int n = 0; n < count && n < frames[i].getStackSize(); n++) {
                Tracked consumed = value(frames[i].getStack(frames[i].getStackSize() - 1 - n));
                unsafe.addAll(consumed.upper);
                if (consumed.origin != null) {
                    unsafe.add(consumed.origin);
                }
            }
        }
        for (AbstractInsnNode instruction : unsafe) {
            limits.remove(instruction);
        }
        for (Map.Entry<AbstractInsnNode, Integer> entry : limits.entrySet()) {
            int literal = entry.getValue();
            // For example, 256 becomes max + 0 and 255 becomes max - 1, while 0 becomes min and 1
            // becomes min + 1.
            boolean upper = literal >= 255;
            method.instructions.insertBefore(entry.getKey(), bound(scope, upper, upper ? literal - 256 : literal));
            // The new code goes in before the old constant, which is then removed; each pushes one
            // int, so the stack shape holds.
            method.instructions.remove(entry.getKey());
            changed = true;
        }
        return changed;
    }

    /**
     * Builds code that pushes one int, the world's minimum or maximum build height plus offset,
     * reading the world from the argument slot or from the field on this.
     */
    private static InsnList bound(Scope scope, boolean upper, int offset) {
        InsnList code = new InsnList();
        // When there is no world argument, local 0 is this, and the field read follows.
        code.add(new VarInsnNode(Opcodes.ALOAD, scope.world >= 0 ? scope.world : 0));
        if (scope.field != null) {
            code.add(new FieldInsnNode(Opcodes.GETFIELD, scope.field.owner, scope.field.name, scope.field.desc));
        }
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, upper ? "maxBuildHeight" : "minBuildHeight",
                "(Ljava/lang/Object;)I", false));
        // An offset of 0 adds no instructions.
        if (offset != 0) {
            code.add(new LdcInsnNode(offset));
            code.add(new InsnNode(Opcodes.IADD));
        }
        return code;
    }

    /**
     * Returns the int constant pushed by a single instruction, or null otherwise; ICONST_M1 to
     * ICONST_5 have consecutive opcodes, so op - ICONST_0 gives -1 to 5.
     */
    private static Integer integer(AbstractInsnNode node) {
        int op = node.getOpcode();
        if (op >= Opcodes.ICONST_M1 && op <= Opcodes.ICONST_5) {
            return op - Opcodes.ICONST_0;
        }
        if (node instanceof IntInsnNode && (op == Opcodes.BIPUSH || op == Opcodes.SIPUSH)) {
            return ((IntInsnNode) node).operand;
        }
        if (node instanceof LdcInsnNode && ((LdcInsnNode) node).cst instanceof Integer) {
            return (Integer) ((LdcInsnNode) node).cst;
        }
        return null;
    }

    /**
     * y is the net count of Y terms, e.g. y + 1 gives 1 and y - y gives 0; literal and origin are
     * the constant and its pushing instruction, lost after arithmetic or merges; upper holds the
     * 255/256 instructions the value derives from.
     */
    private static final class Tracked extends BasicValue {
        final int y;
        final Integer literal;
        final AbstractInsnNode origin;
        final Set<AbstractInsnNode> upper;

        Tracked(final org.objectweb.asm.Type type, final int y, final Integer literal,
                final AbstractInsnNode origin, final Set<AbstractInsnNode> upper) {
            super(type);
            this.y = y;
            this.literal = literal;
            this.origin = origin;
            this.upper = upper;
        }

        /**
         * Analyzer compares merged values with equals to decide whether a frame changed, so every
         * field takes part, with origin compared by identity.
         */
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Tracked)) {
                return false;
            }
            Tracked otherTracked = (Tracked) other;
            return super.equals(otherTracked) && y == otherTracked.y && Objects.equals(literal,
                    otherTracked.literal) && origin == otherTracked.origin && upper.equals(otherTracked.upper);
        }

        /**
         * Leaving out literal and origin is still consistent, because equal values always agree on
         * type, y and upper.
         */
        @Override
        public int hashCode() {
            return super.hashCode() + 31 * y + upper.hashCode();
        }
    }

    /**
     * Values from the base interpreter, such as parameters and call results, count as Y-free and
     * carry no literals.
     */
    private static Tracked value(BasicValue value) {
        return value instanceof Tracked ? (Tracked) value
                : new Tracked(value.getType(), 0, null, null, Collections.emptySet());
    }

    /**
     * Keeps null, which BasicInterpreter returns for operations that push nothing; literal and
     * origin are cleared.
     */
    private static BasicValue tracked(BasicValue base, int y, Set<AbstractInsnNode> upper) {
        return base == null ? null : new Tracked(base.getType(), y, null, null, upper);
    }

    private static final class Coordinates extends BasicInterpreter {
        final int ySlot;

        Coordinates(int ySlot) {
            super(Opcodes.ASM5);
            this.ySlot = ySlot;
        }

        @Override
        public BasicValue newOperation(AbstractInsnNode instruction) throws AnalyzerException {
            BasicValue base = super.newOperation(instruction);
            Integer literal = integer(instruction);
            // Every constant-pushing instruction records itself as origin, and only 255 and 256
            // seed upper.
            return base == null ? null : new Tracked(base.getType(), 0, literal, instruction,
                    literal != null && (literal == 255 || literal == 256) ? Collections.singleton(instruction)
                            : Collections.emptySet());
        }

        @Override
        public BasicValue copyOperation(AbstractInsnNode instruction, BasicValue source) throws AnalyzerException {
            // Any load from the Y slot counts as Y, whatever was stored there; other loads and
            // stores return the source, so a literal keeps its origin through a local variable.
            if (instruction.getOpcode() == Opcodes.ILOAD && ((VarInsnNode) instruction).var == ySlot) {
                return tracked(source, 1, java.util.Collections.emptySet());
            }
            return source;
        }

        @Override
        public BasicValue unaryOperation(AbstractInsnNode instruction, BasicValue source) throws AnalyzerException {
            BasicValue base = super.unaryOperation(instruction, source);
            Tracked sourceTracked = value(source);
            // A GETFIELD with this name counts as Y whatever its owner class.
            if (instruction instanceof FieldInsnNode
                    && instruction.getOpcode() == Opcodes.GETFIELD
                    && ((FieldInsnNode) instruction).name.equals("field_145848_d")) {
                return tracked(base, 1, Collections.emptySet());
            }
            // IINC adds a constant to a local, so it keeps y and upper, while other unary
            // operations such as negation, casts and field reads reset both.
            return instruction.getOpcode() == Opcodes.IINC
                    ? tracked(base, sourceTracked.y, sourceTracked.upper)
                    : tracked(base, 0, Collections.<AbstractInsnNode>emptySet());
        }

        @Override
        public BasicValue binaryOperation(AbstractInsnNode instruction, BasicValue left, BasicValue right)
                throws AnalyzerException {
            BasicValue base = super.binaryOperation(instruction, left, right);
            Tracked leftTracked = value(left);
            Tracked rightTracked = value(right);
            int op = instruction.getOpcode();
            // Markers combine arithmetically, e.g. (y + 1) - y gives 0, and the upper sets are
            // unioned.
            if (op == Opcodes.IADD || op == Opcodes.ISUB) {
                Set<org.objectweb.asm.tree.AbstractInsnNode> upper =
                        new HashSet<>(leftTracked.upper);
                upper.addAll(rightTracked.upper);
                return tracked(base, op == Opcodes.IADD ? leftTracked.y + rightTracked.y
                        : leftTracked.y - rightTracked.y, upper);
            }
            return tracked(base, 0, Collections.<AbstractInsnNode>emptySet());
        }

        @Override
        public BasicValue merge(BasicValue left, BasicValue right) {
            // Equal values come back unchanged, so the analysis can settle.
            if (left.equals(right)) {
                return left;
            }
            // Plain BasicValues go to the base merge so only types are compared; y survives only
            // when both paths agree, upper is unioned so a literal from either path stays a
            // candidate, and literal and origin are dropped.
            BasicValue base = super.merge(new BasicValue(left.getType()), new BasicValue(right.getType()));
            Tracked leftTracked = value(left);
            Tracked rightTracked = value(right);
            Set<AbstractInsnNode> upper = new HashSet<>(leftTracked.upper);
            upper.addAll(rightTracked.upper);
            return tracked(base, leftTracked.y == rightTracked.y ? leftTracked.y : 0, upper);
        }
    }
}
