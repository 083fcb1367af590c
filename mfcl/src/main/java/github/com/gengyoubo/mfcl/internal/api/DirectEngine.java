/*
 * Binds addon-declared public host interfaces to implementation classes defined by a
 * DirectLegacyLoader and returns a JDK proxy for each binding. bind checks the contract and the
 * implementation, creates the instance with its public no-argument constructor and wraps it in a
 * Handler. Every proxied call runs through runtime.call under DIRECT_INVOKE. Arguments that are
 * direct proxies are unwrapped to their targets, guards are collected and the result is converted.
 * Loaders are cached per contract module, so contracts from one module share one loader and one
 * set of direct class identities.
 */
package github.com.gengyoubo.mfcl.internal.api;

import github.com.gengyoubo.mfcl.api.LegacyObject;
import github.com.gengyoubo.mfcl.api.mla.LegacyType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DirectEngine {
	private final LegacyApiRuntime runtime;
	/**
	 * One loader per addon module, accessed only through the synchronized loader method.
	 */
	private final Map<Module, DirectLegacyLoader> loaders = new HashMap<>();

	DirectEngine(LegacyApiRuntime runtime) {
		this.runtime = runtime;
	}

	private synchronized DirectLegacyLoader loader(Class<?> contract) {
		// The first contract bound for a module anchors that module's loader and supplies its
		// class loader and code source.
		return loaders.computeIfAbsent(contract.getModule(), module ->
				new DirectLegacyLoader(runtime.loader(), contract));
	}

	<T> T bind(Class<T> contract, String implementation) throws Exception {
		if (!contract.isInterface() || !Modifier.isPublic(contract.getModifiers())) {
			throw new IllegalArgumentException("Expected a public host interface: "
					+ contract.getName());
		}
		// Interfaces annotated with LegacyType are rejected here.
		if (contract.isAnnotationPresent(LegacyType.class)) {
			throw new IllegalArgumentException("Direct contracts are host interfaces, not @LegacyType accessors: "
					+ contract.getName());
		}
		// A null class loader means the bootstrap loader, so JDK interfaces are rejected.
		if (contract.getClassLoader() == null) {
			throw new IllegalArgumentException("Contract must belong to an addon: "
					+ contract.getName());
		}
		var loader = loader(contract);
		// The implementation's class resource must exist under the direct root inside the
		// contract's module.
		if (!loader.carries(implementation)) {
			throw new IllegalArgumentException("No direct class "
					+ DirectLegacyLoader.entry(implementation) + " beside " + contract.getName());
		}
		// Loaded without initialization; static initializers run only when the instance is
		// constructed.
		var type = Class.forName(implementation, false, loader);
		// Names starting with java. or the MFCL API package are delegated even when a direct
		// resource exists, so they fail this check.
		if (type.getClassLoader() != loader) {
			throw new IllegalArgumentException("Not a direct class: " + implementation);
		}
		if (!contract.isAssignableFrom(type)) {
			throw new IllegalArgumentException(implementation + " does not implement "
					+ contract.getName() + " (host interfaces may only use JDK, MFCL API and the addon's own types)");
		}
		if (!Modifier.isPublic(type.getModifiers()) || Modifier.isAbstract(type.getModifiers())) {
			throw new IllegalArgumentException("Direct class must be public and concrete: "
					+ implementation);
		}
		// Requires a public no-argument constructor; exceptions from it propagate out of bind.
		Object target = type.getConstructor().newInstance();
		return proxy(contract, target);
	}

	private <T> T proxy(Class<T> contract, Object target) {
		// The proxy is defined in the contract's class loader and implements only the contract.
		return contract.cast(Proxy.newProxyInstance(contract.getClassLoader(),
				new Class<?>[] { contract }, new Handler(target)));
	}

	final class Handler implements InvocationHandler {
		private final Object target;

		Handler(Object target) {
			this.target = target;
		}

		Object target() {
			return target;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Object methods are answered locally with proxy identity for equals and hashCode,
			// without entering runtime.call.
			if (method.getDeclaringClass() == Object.class) {
				return switch (method.getName()) {
					case "toString" -> "Direct[" + target.getClass().getName() + "]";
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == args[0];
					default -> throw new IllegalStateException(method.toString());
				};
			}
			return runtime.call("DIRECT_INVOKE",
					target.getClass().getName() + "#" + method.getName(), () -> {
						// The argument array is cloned so replacing elements never alters the
						// caller's array.
						Object[] values = args == null ? new Object[0] : args.clone();
						List<LegacyApiRuntime.Guard> guards = new ArrayList<>();
						for (int i = 0; i < values.length; i++) {
							// Guards are collected from each original argument before it is
							// converted.
							runtime.collectGuards(values[i], guards);
							values[i] = argument(values[i]);
						}
						Object result = method.invoke(target, values);
						return result(result, method.getReturnType(), guards);
					});
		}
	}

	/** Direct objects cross by their exact direct-loader identity. */
	private Object argument(Object value) {
		// Null, non-proxies and proxies with a foreign handler go through runtime.unexposed; only
		// this engine's proxies are unwrapped.
		if (value == null || !Proxy.isProxyClass(value.getClass())
				|| !(Proxy.getInvocationHandler(value) instanceof Handler direct)) {
			return runtime.unexposed(value);
		}
		return direct.target();
	}

	private Object result(Object value, Class<?> apiType, List<LegacyApiRuntime.Guard> guards) {
		if (value == null || apiType == void.class) {
			return null;
		}
		// A runtime-owned object may be returned only as Object, LegacyObject or a LegacyType
		// interface; declaring it as any other type throws.
		if (runtime.owns(value.getClass())) {
			if (apiType != Object.class && apiType != LegacyObject.class
					&& (!apiType.isInterface()
					|| !apiType.isAnnotationPresent(LegacyType.class))) {
				throw new IllegalArgumentException("An original "
						+ value.getClass().getName()
						+ " can only cross as Object, LegacyObject or a @LegacyType contract, not "
						+ apiType.getName());
			}
			return runtime.result(value, apiType, guards);
		}
		// An unwrapped direct object returned through an interface type is wrapped in a fresh
		// proxy of that declared type, so later calls also pass through a Handler.
		if (value.getClass().getClassLoader() instanceof DirectLegacyLoader
				&& apiType.isInterface() && apiType.isInstance(value)
				&& !Proxy.isProxyClass(value.getClass())) {
			return proxy(apiType, value);
		}
		return value;
	}

}
