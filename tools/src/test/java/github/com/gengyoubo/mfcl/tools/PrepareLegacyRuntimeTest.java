/*
 * Checks PrepareLegacyRuntime's command-line entry and its SRG remapper. The main method must
 * reject a wrong argument count, and must reject inputs that fail its hash check without writing
 * the output jar. The remapper is built from a small SRG file plus class bytes for two types, b
 * extending a. It must map classes and their nested classes, pass unknown names through, and
 * resolve fields and methods through the superclass.
 */
package github.com.gengyoubo.mfcl.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

class PrepareLegacyRuntimeTest {
    @TempDir
    Path dir;

    @Test
    void refusesWrongArgumentCount() {
        // Two arguments, not the four used in the next test, must throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> PrepareLegacyRuntime.main(new String[]{"a", "b"}));
    }

    @Test
    void refusesInputsThatFailThePinnedHashes() throws Exception {
        Path client = Files.writeString(dir.resolve("client.jar"), "not the client");
        Path forge = Files.writeString(dir.resolve("forge.jar"), "not forge");
        Path srg = Files.writeString(dir.resolve("joined.srg"), "CL: a b\n");
        Path output = dir.resolve("out/runtime.jar");
        IOException error = assertThrows(IOException.class, () -> PrepareLegacyRuntime.main(new String[]{
                client.toString(), forge.toString(), srg.toString(), output.toString()}));
        // The client path is the input named in the message, and no output jar may be written when
        // the check fails.
        assertTrue(error.getMessage().startsWith("Unrecognized input: " + client), error.getMessage());
        assertTrue(Files.notExists(output));
    }

    @Test
    void remapsClassesNestedClassesAndInheritedMembers() throws Exception {
        // PK maps a package, CL a class, FD a field and MD a method with its descriptor; every
        // member line belongs to class a only.
        Path srg = Files.write(dir.resolve("joined.srg"), List.of(
                "PK: . net/minecraft/src",
                "CL: a net/minecraft/block/Block",
                "CL: b net/minecraft/block/BlockStone",
                "FD: a/c net/minecraft/block/Block/field_1",
                "MD: a/d (I)V net/minecraft/block/Block/func_2",
                "MD: a/<init> ()V net/minecraft/block/Block/func_3",
                ""));
        // The class bytes are keyed by entry name so the remapper can read each superclass; b
        // extends a, which extends Object.
        PrepareLegacyRuntime.SrgRemapper remapper = new PrepareLegacyRuntime.SrgRemapper(srg,
                Map.of("a.class", type("a", "java/lang/Object"), "b.class", type("b", "a")));
        assertEquals("net/minecraft/block/Block", remapper.map("a"));
        // The outer class a is mapped and the nested name e after the dollar sign is kept.
        assertEquals("net/minecraft/block/Block$e", remapper.map("a$e"));
        assertEquals("unmapped/Type", remapper.map("unmapped/Type"));
        // Members are found through the superclass; the descriptor must match for methods.
        assertEquals("field_1", remapper.mapFieldName("b", "c", "I"));
        assertEquals("func_2", remapper.mapMethodName("b", "d", "(I)V"));
        // The lookup uses descriptor (J)V, but the mapping is for (I)V, so the name stays d.
        assertEquals("d", remapper.mapMethodName("b", "d", "(J)V"));
        // Constructors keep the name <init> even though an MD line maps it.
        assertEquals("<init>", remapper.mapMethodName("a", "<init>", "()V"));
    }

    /**
     * Builds a class file with only a name and a superclass and no members, so ClassWriter(0)
     * needs no computed frames or stack sizes.
     */
    private static byte[] type(String name, String superName) {
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V1_6, Opcodes.ACC_PUBLIC, name, null, superName, null);
        writer.visitEnd();
        return writer.toByteArray();
    }
}
