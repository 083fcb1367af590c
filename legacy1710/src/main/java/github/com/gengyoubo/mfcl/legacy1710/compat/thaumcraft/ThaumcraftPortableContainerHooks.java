/*
 * Implements the portable-container policy for Thaumcraft's focus pouch and hover harness through
 * reflection. The harness flag chooses which opening-stack field is read and how the contents are
 * saved back. The harness stores its first slot as NBT under "jar", and the pouch passes the
 * contents to its item's setInventory.
 */
package github.com.gengyoubo.mfcl.legacy1710.compat.thaumcraft;

import github.com.gengyoubo.mfcl.legacy1710.boot.PortableContainerHooks;

import java.lang.reflect.Field;

/** Reads and writes TC4 portable-item contents through reflection on SRG-named item and NBT methods. */
final class ThaumcraftPortableContainerHooks implements PortableContainerHooks.Policy {
    private final boolean harness;
    ThaumcraftPortableContainerHooks(boolean harness){this.harness=harness;}

    /**
     * getDeclaredField looks only at the runtime class, so each named field must be declared on
     * the container's own class, not on a superclass.
     */
    private static Object field(Object object,String name) throws Exception {
        Field field=object.getClass().getDeclaredField(name); field.setAccessible(true); return field.get(object);
    }

    @Override public Object player(Object container) throws Exception { return field(container,"player"); }
    @Override public Object world(Object container) throws Exception { return field(container,"worldObj"); }
    @Override public Object openingStack(Object container) throws Exception { return field(container,harness?"armor":"pouch"); }
    @Override public int openingContainerSlot(Object container) throws Exception { return ((Number)field(container,"blockSlot")).intValue(); }
    /**
     * input is read as a public field, which may be inherited, and its stackList array is returned
     * directly.
     */
    @Override public Object[] contents(Object container) throws Exception { Object list=container.getClass().getField("input").get(container); return (Object[])field(list,"stackList"); }

    @Override public void writeContents(Object container,Object stack,Object[] contents) throws Exception {
        // Classes are loaded through the container's own loader, so the reflective names resolve
        // against the game's classes.
        ClassLoader loader=container.getClass().getClassLoader();
        Class<?> itemStack=loader.loadClass("net.minecraft.item.ItemStack");
        if(harness) {
            Class<?> compound=loader.loadClass("net.minecraft.nbt.NBTTagCompound");
            Object tag=compound.getConstructor().newInstance();
            // Only the first slot is stored; if it is empty, the stack still receives an empty
            // compound under jar.
            if(contents[0]!=null) itemStack.getMethod("func_77955_b",compound).invoke(contents[0],tag);
            itemStack.getMethod("func_77983_a",String.class,loader.loadClass("net.minecraft.nbt.NBTBase")).invoke(stack,"jar",tag);
        } else {
            Object item=itemStack.getMethod("func_77973_b").invoke(stack);
            // The lookup uses the runtime array type of contents, so setInventory must declare
            // exactly that array type as its second parameter.
            item.getClass().getMethod("setInventory",itemStack,contents.getClass()).invoke(item,stack,contents);
        }
    }
}
