// Stand-in for launchwrapper's IClassTransformer: rewrites the bytes of one class.
package net.minecraft.launchwrapper;

public interface IClassTransformer {
    byte[] transform(String name, String transformedName, byte[] basicClass);
}
