/*
 * Builds dynamic proxies that implement a public contract interface by forwarding its abstract
 * methods to fields, methods or constructors of a class loaded through the runtime's isolated
 * loader. bind resolves each such method once into a Binding, which holds the legacy member's
 * parameter types, its result type and a reflective Call, and it checks type compatibility before
 * any proxy exists. The Handler then routes every call through runtime.call: it gathers guards,
 * converts each argument with runtime.argument, invokes the Call and converts the result with
 * runtime.result. Members are matched by an explicit or inferred descriptor first, and otherwise
 * by a compatibility search that must yield exactly one candidate.
 */
package github.com.gengyoubo.mfcl.internal.api;

import github.com.gengyoubo.mfcl.api.LegacyObject;
import github.com.gengyoubo.mfcl.api.mla.LegacyConstructor;
import github.com.gengyoubo.mfcl.api.mla.LegacyField;
import github.com.gengyoubo.mfcl.api.mla.LegacyMethod;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/** Accessor proxies that bind contract interfaces to legacy members. */
final class AccessorEngine {
    /**
     * Supplies the isolated loader, ownership checks, name candidates and the conversions between
     * contract values and legacy values.
     */
    private final LegacyApiRuntime runtime;
    /**
     * Receives arguments that have already been converted to the legacy member's parameter types.
     */
    private interface Call { Object invoke(Object[] args) throws ReflectiveOperationException; }
    /**
     * parameters drives both the bind-time checks and the per-call argument conversion; result is
     * the owner class for constructors and void for field setters.
     */
    private record Binding(Class<?>[] parameters, Class<?> result, Call call) {}

    AccessorEngine(LegacyApiRuntime runtime) { this.runtime = runtime; }

    <T> T bind(Class<T> contract, LegacyObject receiver) throws Exception {
        String targetName = LegacyContracts.target(contract);
        if (!contract.isInterface() || !Modifier.isPublic(contract.getModifiers()) || targetName == null)
            throw new IllegalArgumentException("Expected a public @LegacyType interface: " + contract.getName());
        Class<?> owner = runtime.loader().loadClass(targetName);
        if (!runtime.owns(owner))
            throw new IllegalArgumentException("Target must belong to the isolated runtime: " + owner.getName());
        // The unwrapped object is checked against owner, so a receiver of an unrelated legacy
        // class fails before any member is resolved.
        Object target = receiver == null ? null : runtime.raw(receiver);
        if (target != null && !owner.isInstance(target))
            throw new IllegalArgumentException("Wrong receiver for " + owner.getName());
        Map<Method, Binding> bindings = new HashMap<>();
        for (Method api : contract.getMethods()) {
            // Default methods get no Binding; the Handler runs them through invokeDefault instead.
            if (Modifier.isStatic(api.getModifiers()) || api.isDefault() || api.getDeclaringClass() == Object.class) continue;
            Binding binding = resolve(owner, target, api);
            // Guards the loop below, which indexes the contract's parameter types by the legacy
            // member's parameter count.
            if (api.getParameterCount() != binding.parameters.length) throw new IllegalArgumentException("Parameter count: " + api);
            for (int i = 0; i < binding.parameters.length; i++) compatibleParameter(api.getParameterTypes()[i], binding.parameters[i]);
            compatibleReturn(api.getReturnType(), binding.result);
            bindings.put(api, binding);
        }
        return contract.cast(Proxy.newProxyInstance(contract.getClassLoader(), new Class<?>[] { contract },
                new Handler(owner, receiver, bindings)));
    }

    /**
     * Holds the resolved bindings for one proxy; owner is used only in toString, and receiver is
     * used for guard collection.
     */
    final class Handler implements InvocationHandler {
        private final Class<?> owner;
        private final LegacyObject receiver;
        private final Map<Method, Binding> bindings;

        Handler(Class<?> owner, LegacyObject receiver, Map<Method, Binding> bindings) {
            this.owner = owner; this.receiver = receiver; this.bindings = bindings;
        }

        /**
         * Null when the proxy was bound without a receiver.
         */
        LegacyObject reference() { return receiver; }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Object methods are answered locally with identity semantics, so two proxies over the
            // same receiver are never equal.
            if (method.getDeclaringClass() == Object.class) return switch (method.getName()) {
                case "toString" -> "MLA[" + owner.getName() + "]"; case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0]; default -> throw new IllegalStateException(method.toString()); };
            return runtime.call("MLA_INVOKE", owner.getName() + "#" + method.getName(), () -> {
                // Unwraps the receiver again before each call and discards the value, so whatever
                // raw checks is repeated on every invocation.
                if (receiver != null) runtime.raw(receiver);
                if (method.isDefault()) {
                    // Errors and runtime exceptions pass through unchanged; checked throwables
                    // from the default body are wrapped in IllegalStateException.
                    try { return InvocationHandler.invokeDefault(proxy, method, args == null ? new Object[0] : args); }
                    catch (Error | RuntimeException failure) { throw failure; }
                    catch (Throwable failure) { throw new IllegalStateException("Accessor default method failed", failure); }
                }
                Binding binding = bindings.get(method);
                // Proxy passes null for calls without arguments, so this normalizes to an empty
                // array.
                Object[] values = args == null ? new Object[0] : args, oldArgs = new Object[values.length];
                ArrayList<LegacyApiRuntime.Guard> guards = new ArrayList<>();
                // Guards from the receiver and from every argument are handed to runtime.result
                // along with the raw result.
                runtime.collectGuards(receiver, guards);
                for (int i = 0; i < values.length; i++) { runtime.collectGuards(values[i], guards);
                    // Converts each contract value to the legacy member's declared parameter type,
                    // not to the contract's type.
                    oldArgs[i] = runtime.argument(values[i], binding.parameters[i]); }
                Object result = binding.call.invoke(oldArgs);
                // Conversion targets the contract's declared return type, whereas binding.result
                // was used only for the bind-time check.
                return runtime.result(result, method.getReturnType(), guards);
            });
        }
    }

    /**
     * Exactly one of the three annotations must be present; a method carrying both LegacyMethod
     * and LegacyField throws, and so does one carrying none.
     */
    private Binding resolve(Class<?> owner, Object target, Method api) throws Exception {
        LegacyMethod method = api.getAnnotation(LegacyMethod.class);
        LegacyField field = api.getAnnotation(LegacyField.class);
        LegacyConstructor constructor = api.getAnnotation(LegacyConstructor.class);
        if ((method == null ? 0 : 1) + (field == null ? 0 : 1) + (constructor == null ? 0 : 1) != 1)
            throw new IllegalArgumentException("Expected exactly one MLA member annotation: " + api);
        if (method != null) {
            // Every name in this set is accepted as the legacy member's name.
            Set<String> names = runtime.names().methodCandidates(method.name());
            Method member;
            if (!method.descriptor().isEmpty()) {
                // The descriptor is parsed with the runtime loader, so the class names it contains
                // resolve to isolated classes.
                member = findMethod(owner, names, MethodType.fromMethodDescriptorString(method.descriptor(), runtime.loader()));
            } else {
                // Try the descriptor inferred from the contract first, then fall back to a fitting search
                MethodType inferred = inferred(() -> inferMethodDescriptor(api));
                Method exact = null;
                // A failed exact lookup is swallowed so that the compatibility search still runs.
                if (inferred != null) try { exact = findMethod(owner, names, inferred); } catch (NoSuchMethodException ignored) { }
                member = exact != null ? exact : searchMethod(owner, names, method.isStatic(), api);
            }
            // Neither lookup path guarantees the static flag when a descriptor is given, so the
            // declaration is checked after the member is found.
            checkStatic(member.getModifiers(), method.isStatic(), target);
            if (!member.trySetAccessible()) throw new IllegalAccessException(member.toString());
            // The Call captures target at bind time, so every invocation runs on the object
            // unwrapped in bind.
            return new Binding(member.getParameterTypes(), member.getReturnType(), args -> member.invoke(target, args));
        }
        if (constructor != null) {
            Constructor<?> member;
            if (!constructor.descriptor().isEmpty()) {
                member = exactConstructor(owner, constructor.descriptor());
            } else {
                MethodType inferred = inferred(() -> inferConstructorDescriptor(api));
                Constructor<?> exact = null;
                // getDeclaredConstructor searches only owner itself, never its superclasses.
                if (inferred != null) try { exact = owner.getDeclaredConstructor(inferred.parameterArray()); } catch (NoSuchMethodException ignored) { }
                member = exact != null ? exact : searchConstructor(owner, api);
            }
            if (!member.trySetAccessible()) throw new IllegalAccessException(member.toString());
            Constructor<?> bound = member;
            return new Binding(member.getParameterTypes(), owner, bound::newInstance);
        }
        // Walks superclasses but not interfaces, so interface constants are not found.
        Field member = findField(owner, runtime.names().fieldCandidates(field.name()));
        // Wrapping the field descriptor as a method return lets one parser handle it; for example
        // "I" becomes "()I", which yields int.
        Class<?> type = field.descriptor().isEmpty() ? member.getType()
                : MethodType.fromMethodDescriptorString("()" + field.descriptor(), runtime.loader()).returnType();
        if (member.getType() != type) throw new NoSuchFieldException("Descriptor differs: " + member);
        checkStatic(member.getModifiers(), field.isStatic(), target);
        if (!member.trySetAccessible()) throw new IllegalAccessException(member.toString());
        // No parameters means a getter; one parameter with a void return means a setter, which is
        // allowed only on a non-final field.
        if (api.getParameterCount() == 0) return new Binding(new Class<?>[0], type, args -> member.get(target));
        if (api.getParameterCount() == 1 && api.getReturnType() == void.class && !Modifier.isFinal(member.getModifiers()))
            return new Binding(new Class<?>[] { type }, void.class, args -> { member.set(target, args[0]); return null; });
        throw new IllegalArgumentException("Field setter must be (value)void and field must not be final: " + member);
    }

    /**
     * A contract method int size(String) yields "(Ljava/lang/String;)I"; any parameter type that
     * infer cannot map makes the whole inference fail.
     */
    private static String inferMethodDescriptor(Method api) {
        StringBuilder descriptor = new StringBuilder("(");
        for (Class<?> parameter : api.getParameterTypes()) descriptor.append(infer(parameter, api));
        return descriptor.append(')').append(infer(api.getReturnType(), api)).toString();
    }

    /**
     * The contract method's return type is ignored, since constructors always end in V.
     */
    private static String inferConstructorDescriptor(Method api) {
        StringBuilder descriptor = new StringBuilder("(");
        for (Class<?> parameter : api.getParameterTypes()) descriptor.append(infer(parameter, api));
        return descriptor.append(")V").toString();
    }

    /**
     * Primitives map to their descriptor letters. A contract interface maps to its target class,
     * so a contract targeting a.b.C gives "La/b/C;". Any other reference type throws, and inferred
     * turns that into null.
     */
    private static String infer(Class<?> type, Method api) {
        if (type == void.class) return "V"; if (type == boolean.class) return "Z"; if (type == byte.class) return "B";
        if (type == char.class) return "C"; if (type == short.class) return "S"; if (type == int.class) return "I";
        if (type == long.class) return "J"; if (type == float.class) return "F"; if (type == double.class) return "D";
        if (type == String.class || type == Object.class || boxed(type)) return "L" + type.getName().replace('.', '/') + ";";
        // Recursion handles nested arrays, so int[][] gives "[[I".
        if (type.isArray()) return "[" + infer(type.getComponentType(), api);
        String contract = type.isInterface() ? LegacyContracts.target(type) : null;
        if (contract != null) return "L" + contract.replace('.', '/') + ";";
        if (type == LegacyObject.class) throw new IllegalArgumentException("Descriptor is required for LegacyObject in " + api);
        throw new IllegalArgumentException("Descriptor is required for " + type.getTypeName() + " in " + api);
    }

    /**
     * Covers the eight primitive wrapper classes, which are passed through like String rather than
     * treated as legacy references.
     */
    private static boolean boxed(Class<?> type) {
        return type == Boolean.class || type == Character.class || type == Byte.class || type == Short.class
                || type == Integer.class || type == Long.class || type == Float.class || type == Double.class;
    }

    /**
     * The legacy parameter must accept the contract's target class. A String or wrapper may also
     * go to any legacy type it is assignable to, such as an Integer passed to a Number parameter.
     * Everything else falls to the strict compatible check.
     */
    private void compatibleParameter(Class<?> api, Class<?> old) {
        if (api.isArray() && old.isArray()) { compatibleParameter(api.getComponentType(), old.getComponentType()); return; }
        Class<?> target = contractTarget(api);
        if (target != null) {
            if (old.isPrimitive() || !old.isAssignableFrom(target))
                throw new IllegalArgumentException("Unsafe legacy contract parameter " + api.getTypeName()
                        + "; descriptor type is " + old.getTypeName());
        } else if ((api == String.class || boxed(api)) && old.isAssignableFrom(api)) {
            // Strings and boxed values may be passed to any legacy type they are assignable to
        } else compatible(api, old);
    }

    /**
     * This is the reverse direction of compatibleParameter: the contract target must accept the
     * legacy result, so a legacy subtype return fits. There is no String or wrapper widening, so a
     * legacy Object return cannot bind to a String result.
     */
    private void compatibleReturn(Class<?> api, Class<?> old) {
        if (api.isArray() && old.isArray()) { compatibleReturn(api.getComponentType(), old.getComponentType()); return; }
        Class<?> target = contractTarget(api);
        if (target != null) {
            if (old.isPrimitive() || !target.isAssignableFrom(old))
                throw new IllegalArgumentException("Unsafe legacy contract return " + api.getTypeName()
                        + "; descriptor type is " + old.getTypeName());
        } else compatible(api, old);
    }

    /**
     * Returns null for types that are not contracts; an unknown target or one outside the runtime
     * throws, which fits and fitsReturn treat as not fitting.
     */
    private Class<?> contractTarget(Class<?> type) {
        if (!type.isInterface()) return null;
        String name = LegacyContracts.target(type);
        if (name == null) return null;
        try {
            Class<?> target = runtime.loader().loadClass(name);
            if (!runtime.owns(target))
                throw new IllegalArgumentException("Contract target must belong to the isolated runtime: " + name);
            return target;
        } catch (ClassNotFoundException failure) { throw new IllegalArgumentException("Unknown legacy contract target: " + name, failure); }
    }

    /**
     * IllegalArgumentException comes from infer or a malformed descriptor, and
     * TypeNotPresentException from a class the loader cannot find; both mean the search should be
     * used instead.
     */
    private MethodType inferred(Supplier<String> descriptor) {
        try {
            return MethodType.fromMethodDescriptorString(descriptor.get(), runtime.loader());
        } catch (IllegalArgumentException | TypeNotPresentException uninferable) { return null; }
    }

    private static Method findMethod(Class<?> owner, Set<String> names, MethodType type) throws NoSuchMethodException {
        Method found = exactMethod(owner, names, type);
        if (found == null)
            throw new NoSuchMethodException(owner.getName() + "#" + describe(names) + type.descriptorString());
        return found;
    }

    /**
     * Walks the superclass chain and, at each level, searches that class's interfaces recursively,
     * returning the first member whose name, exact return type and parameter types match. The
     * static flag is not considered here.
     */
    private static Method exactMethod(Class<?> owner, Set<String> names, MethodType type) {
        for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
            for (Method member : current.getDeclaredMethods())
                if (names.contains(member.getName()) && member.getReturnType() == type.returnType()
                        && Arrays.equals(member.getParameterTypes(), type.parameterArray())) return member;
            for (Class<?> face : current.getInterfaces()) {
                Method found = exactMethod(face, names, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Breadth-first over superclasses and interfaces, with seen preventing a shared interface from
     * being visited twice. Entries are keyed by name plus parameter types, and putIfAbsent keeps
     * the nearest declaration, so an override and the method it overrides count once. Synthetic
     * methods are skipped.
     */
    private static Collection<Method> named(Class<?> owner, Set<String> names) {
        LinkedHashMap<String, Method> result = new LinkedHashMap<>();
        ArrayDeque<Class<?>> queue = new ArrayDeque<>(List.of(owner));
        HashSet<Class<?>> seen = new HashSet<>();
        while (!queue.isEmpty()) {
            Class<?> current = queue.removeFirst();
            if (!seen.add(current)) continue;
            for (Method member : current.getDeclaredMethods()) if (!member.isSynthetic() && names.contains(member.getName()))
                result.putIfAbsent(member.getName() + MethodType.methodType(void.class, member.getParameterTypes()).descriptorString(), member);
            if (current.getSuperclass() != null) queue.add(current.getSuperclass());
            queue.addAll(List.of(current.getInterfaces()));
        }
        return result.values();
    }

    /**
     * Candidates must match the static flag, the parameter count, every parameter and the return.
     * One fit wins; no fit lists every same-named candidate; several fits throw and ask for an
     * explicit descriptor.
     */
    private Method searchMethod(Class<?> owner, Set<String> names, boolean isStatic, Method api) throws NoSuchMethodException {
        Collection<Method> all = named(owner, names);
        ArrayList<Method> fitting = new ArrayList<>();
        for (Method member : all) if (Modifier.isStatic(member.getModifiers()) == isStatic
                && member.getParameterCount() == api.getParameterCount()
                && fits(api.getParameterTypes(), member.getParameterTypes())
                && fitsReturn(api.getReturnType(), member.getReturnType())) fitting.add(member);
        if (fitting.size() == 1) return fitting.get(0);
        String target = owner.getName() + "#" + describe(names);
        if (fitting.isEmpty())
            throw new NoSuchMethodException(target + " has no " + (isStatic ? "static" : "instance") + " method fitting " + api
                    + (all.isEmpty() ? "" : "; candidates: " + descriptors(all)));
        throw new IllegalArgumentException(target + " is ambiguous for " + api + "; add descriptor = one of " + descriptors(fitting));
    }

    private Constructor<?> exactConstructor(Class<?> owner, String descriptor) throws NoSuchMethodException {
        MethodType type = MethodType.fromMethodDescriptorString(descriptor, runtime.loader());
        // Rejects a descriptor such as "(I)I" because constructors return void.
        if (type.returnType() != void.class) throw new IllegalArgumentException("Constructor descriptor must end in V");
        return owner.getDeclaredConstructor(type.parameterArray());
    }

    private Constructor<?> searchConstructor(Class<?> owner, Method api) throws NoSuchMethodException {
        ArrayList<Constructor<?>> fitting = new ArrayList<>();
        // Uses the same parameter rules as the method search, limited to owner's own non-synthetic
        // constructors.
        for (Constructor<?> member : owner.getDeclaredConstructors()) if (!member.isSynthetic()
                && member.getParameterCount() == api.getParameterCount()
                && fits(api.getParameterTypes(), member.getParameterTypes())) fitting.add(member);
        if (fitting.size() == 1) return fitting.get(0);
        if (fitting.isEmpty()) throw new NoSuchMethodException(owner.getName() + " has no constructor fitting " + api);
        List<String> descriptors = fitting.stream().map(c -> MethodType.methodType(void.class, c.getParameterTypes()).descriptorString())
                .sorted().toList();
        throw new IllegalArgumentException(owner.getName() + " constructors are ambiguous for " + api
                + "; add descriptor = one of " + descriptors);
    }

    /**
     * Turns compatibleParameter's exceptions into a yes or no; callers check the parameter counts
     * first, so both arrays have the same length.
     */
    private boolean fits(Class<?>[] api, Class<?>[] old) {
        try { for (int i = 0; i < api.length; i++) compatibleParameter(api[i], old[i]); return true; }
        catch (IllegalArgumentException unfit) { return false; }
    }

    private boolean fitsReturn(Class<?> api, Class<?> old) {
        // void matches only void, so a void contract method never binds to a legacy method that
        // returns a value, or the reverse.
        if (api == void.class || old == void.class) return api == old;
        try { compatibleReturn(api, old); return true; } catch (IllegalArgumentException unfit) { return false; }
    }

    /**
     * Formats the first name, then the rest in brackets; a set iterating a, b, c gives "a [b, c]".
     */
    private static String describe(Set<String> names) {
        ArrayList<String> all = new ArrayList<>(names);
        return all.size() == 1 ? all.get(0) : all.get(0) + " " + all.subList(1, all.size());
    }

    private static List<String> descriptors(Collection<Method> methods) {
        return methods.stream().map(m -> m.getName() + MethodType.methodType(m.getReturnType(), m.getParameterTypes()).descriptorString())
                .sorted().toList();
    }

    /**
     * At each class level every candidate name is tried before moving to the superclass, so a
     * subclass field under any candidate name wins over a superclass field.
     */
    private static Field findField(Class<?> owner, Set<String> names) throws NoSuchFieldException {
        for (Class<?> current = owner; current != null; current = current.getSuperclass())
            for (String name : names) try { return current.getDeclaredField(name); } catch (NoSuchFieldException ignored) { }
        throw new NoSuchFieldException(owner.getName() + "#" + describe(names));
    }

    /**
     * The contract's static flag must equal the member's, and an instance member needs a non-null
     * target.
     */
    private static void checkStatic(int modifiers, boolean expected, Object target) {
        if (Modifier.isStatic(modifiers) != expected) throw new IllegalArgumentException("Static/instance declaration differs");
        if (!expected && target == null) throw new IllegalArgumentException("Instance member requires a receiver");
    }

    /**
     * Primitives, String and wrappers must match exactly, and LegacyObject or Object accepts any
     * reference type; anything else, such as a List parameter, is rejected.
     */
    private static void compatible(Class<?> api, Class<?> old) {
        if (api == old && (old.isPrimitive() || old == String.class || boxed(old))) return;
        if ((api == LegacyObject.class || api == Object.class) && !old.isPrimitive()) return;
        throw new IllegalArgumentException("Unsafe MLA type " + api.getTypeName() + "; descriptor type is "
                + old.getTypeName() + ". Use LegacyObject, Object or a @LegacyType contract for legacy references.");
    }
}
