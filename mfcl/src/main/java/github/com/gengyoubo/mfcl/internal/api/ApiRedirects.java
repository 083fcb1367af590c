/*
 * Routes redirected legacy call sites through chains of handlers registered by providers. collect
 * installs this class as the LegacyRedirects dispatcher and gives each ServiceLoader provider a
 * registry that validates a request, gets a numeric site id from LegacyRedirects.site and appends
 * the handler to that site. dispatch looks up the site by id and resolves the real target method
 * through the caller's class loader. It then either calls the target directly when no open runtime
 * is active, or runs the handlers from newest to oldest, each able to proceed to the next.
 * Resolved methods are cached in TARGETS.
 */
package github.com.gengyoubo.mfcl.internal.api;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.api.LegacyObject;
import github.com.gengyoubo.mfcl.api.MfclApi;
import github.com.gengyoubo.mfcl.api.spi.LegacyRedirectProvider;
import github.com.gengyoubo.mfcl.bridge.LegacyRedirects;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ApiRedirects implements LegacyRedirects.Dispatcher {
    /**
     * Maps a site id to its target and handlers; registrations that get the same id share one
     * Site, keep the first owner, name and descriptor, and add to its handler list in registration
     * order.
     */
    private static final Map<Integer, Site> SITES = new ConcurrentHashMap<>();
    /**
     * Resolved target methods, keyed by the caller's class loader identity hash plus owner, name
     * and descriptor.
     */
    private static final Map<String, Method> TARGETS = new ConcurrentHashMap<>();

    private ApiRedirects() {
    }

    /** Installs the dispatcher and collects redirect registrations from every provider. */
    public static void collect() {
        LegacyRedirects.dispatcher(new ApiRedirects());
        // Rejects empty caller prefixes and those under this package, java. or
        // net.minecraft.launchwrapper. Constructors and initializers are refused too. All
        // arguments must be non-null. The API's activationAlias is this caller prefix.
        github.com.gengyoubo.mfcl.api.LegacyRedirects registry = (owner, name, descriptor, callers, handler) -> {
            Objects.requireNonNull(callers);
            Objects.requireNonNull(owner);
            Objects.requireNonNull(name);
            Objects.requireNonNull(descriptor);
            Objects.requireNonNull(handler);
            if (callers.isEmpty() || callers.startsWith("github.com.gengyoubo.mfcl.")
                    || callers.startsWith("java.") || callers.startsWith("net.minecraft.launchwrapper.")) {
                throw new IllegalArgumentException("Calls in " + callers + " cannot be redirected");
            }
            if (name.startsWith("<")) {
                throw new IllegalArgumentException("Constructors and initializers cannot be redirected");
            }
            // The descriptor must be a JVM method descriptor with slash-separated class names:
            // (ILjava/lang/String;)V passes, while (Ljava.lang.String;)V is rejected because dots
            // are not allowed inside an L...; type.
            if (!descriptor.matches("\\((\\[*([ZBCSIJFD]|L[^;.]+;))*\\)(V|\\[*([ZBCSIJFD]|L[^;.]+;))")) {
                throw new IllegalArgumentException("Expected a JVM method descriptor: " + descriptor);
            }
            // The owner may be given with dots; it is stored in slash form, so a.b.C becomes
            // a/b/C, and that form feeds both the site id and the later class lookup.
            String internal = owner.replace('.', '/');
            int id = LegacyRedirects.site(callers, internal, name, descriptor);
            SITES.computeIfAbsent(id, ignored -> new Site(internal, name, descriptor, new CopyOnWriteArrayList<>()))
                    .handlers()
                    .add(handler);
        };
        for (LegacyRedirectProvider provider : ServiceLoader.load(LegacyRedirectProvider.class,
                MfclApi.class.getClassLoader())) {
            // A provider that throws a RuntimeException or LinkageError is logged and skipped;
            // handlers it added before failing stay registered.
            try {
                provider.register(registry);
            } catch (RuntimeException | LinkageError failure) {
                LogUtils.getLogger().error("MFCL legacy redirect provider {} failed; skipped", provider.getClass().getName(), failure);
            }
        }
        if (!SITES.isEmpty()) {
            LogUtils.getLogger().info("MFCL legacy redirects: {} call sites", SITES.size());
        }
    }

    @Override
    public Object dispatch(int id, Class<?> caller, Object[] arguments) throws Throwable {
        Site site = SITES.get(id);
        Method target = target(site, caller);
        boolean instance = !Modifier.isStatic(target.getModifiers());
        LegacyApiRuntime runtime = ApiRuntimeProvider.active();
        // With no open runtime the handlers are bypassed and the target method runs with the
        // unchanged arguments.
        if (runtime == null) {
            return invoke(target, instance, arguments);
        }
        // Starts at the last index, so the most recently registered handler is outermost: with A
        // then B registered, B runs first, B's proceed reaches A, and A's proceed calls the
        // target.
        return run(runtime, site, site.handlers().size() - 1, caller, target, instance, arguments);
    }

    private static Object run(LegacyApiRuntime runtime,
                              Site site,
                              int index,
                              Class<?> caller,
                              Method target,
                              boolean instance,
                              Object[] arguments) throws Throwable {
        // Index -1 means every handler has proceeded, so the target method is called with whatever
        // arguments the chain produced.
        if (index < 0) {
            return invoke(target, instance, arguments);
        }
        github.com.gengyoubo.mfcl.api.LegacyRedirects.Handler handler = site.handlers().get(index);
        github.com.gengyoubo.mfcl.api.LegacyRedirects.Call call = new github.com.gengyoubo.mfcl.api.LegacyRedirects.Call() {
            @Override
            public String caller() {
                return caller.getName();
            }

            @Override
            public LegacyObject receiver() {
                // For an instance target, arguments[0] is the receiver, so receiver() wraps it,
                // and arguments() skips it and converts each remaining value through
                // runtime.exposed.
                return instance ? runtime.reference(arguments[0]) : null;
            }

            @Override
            public Object[] arguments() {
                Object[] result = new Object[arguments.length - (instance ? 1 : 0)];
                for (int i = 0; i < result.length; i++) {
                    result[i] = runtime.exposed(arguments[i + (instance ? 1 : 0)]);
                }
                return result;
            }

            @Override
            public Object proceed(Object... values) throws Throwable {
                // Replaces only the leading non-receiver slots with unexposed values and keeps the
                // rest: for an instance call [r, a, b], proceed(x) yields [r, x, b], and surplus
                // values are dropped. The clone leaves the current array unchanged.
                Object[] next = arguments.clone();
                for (int i = 0; i < values.length && i + (instance ? 1 : 0) < next.length; i++) {
                    next[i + (instance ? 1 : 0)] = runtime.unexposed(values[i]);
                }
                return run(runtime, site, index - 1, caller, target, instance, next);
            }
        };
        try {
            // The handler's result is unexposed before it is returned. A VirtualMachineError
            // passes through unrecorded, and any other failure is noted under REDIRECT and
            // rethrown, so a failure propagating out through several handlers is noted once per
            // level.
            return runtime.unexposed(handler.handle(call));
        } catch (VirtualMachineError fatal) {
            throw fatal;
        } catch (Throwable failure) {
            runtime.note("REDIRECT", site.owner() + "#" + site.name(), failure);
            throw failure;
        }
    }

    private static Object invoke(Method target, boolean instance, Object[] arguments) throws Throwable {
        try {
            return instance
                    ? target.invoke(arguments[0], Arrays.copyOfRange(arguments, 1, arguments.length))
                    : target.invoke(null, arguments);
        } catch (InvocationTargetException failure) {
            // Unwraps reflective invocation failures so the caller sees the target's own
            // exception.
            throw failure.getCause();
        }
    }

    private static Method target(Site site, Class<?> caller) throws ReflectiveOperationException {
        // The loader identity hash is part of the key so the same owner name loaded by different
        // class loaders resolves separately.
        String key = System.identityHashCode(caller.getClassLoader()) + "|" + site.owner()
                + "#" + site.name() + site.descriptor();
        Method known = TARGETS.get(key);
        if (known != null) {
            return known;
        }
        ClassLoader loader = caller.getClassLoader();
        // Resolves names through the caller's class loader without initializing the owner class,
        // then searches for an exact match on name, return type and parameter types.
        Class<?> owner = Class.forName(site.owner().replace('/', '.'), false, loader);
        MethodType type = MethodType.fromMethodDescriptorString(site.descriptor(), loader);
        Method found = find(owner, site.name(), type);
        if (found == null) {
            throw new NoSuchMethodException(site.owner() + "#" + site.name() + site.descriptor());
        }
        // setAccessible lets private or otherwise inaccessible targets be invoked, and the method
        // is cached only after that call succeeds.
        found.setAccessible(true);
        TARGETS.put(key, found);
        return found;
    }

    private static Method find(Class<?> owner, String name, MethodType type) {
        // Walks up the superclass chain, checking each class's declared methods before recursing
        // into its interfaces, and returns the first exact match or null.
        for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name)
                        && method.getReturnType() == type.returnType()
                        && Arrays.equals(method.getParameterTypes(), type.parameterArray())) {
                    return method;
                }
            }
            for (Class<?> face : current.getInterfaces()) {
                Method found = find(face, name, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private record Site(String owner,
                        String name,
                        String descriptor,
                        List<github.com.gengyoubo.mfcl.api.LegacyRedirects.Handler> handlers) {
    }
}
