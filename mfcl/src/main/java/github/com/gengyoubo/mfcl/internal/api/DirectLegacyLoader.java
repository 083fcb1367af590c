/*
 * Defines an addon's direct classes from resources under ROOT in the addon's module and delegates
 * every other name. java. names go to the platform loader and MFCL API names to the addon's own
 * loader. Other names try direct bytes first, then the legacy loader, then the addon's loader.
 * Resources are looked up in the legacy loader before the addon's. Classes it defines share a
 * protection domain built from the anchor's code source.
 */
package github.com.gengyoubo.mfcl.internal.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Objects;

/** Defines an addon's direct classes and delegates everything else to the legacy and host loaders. */
final class DirectLegacyLoader extends ClassLoader {
	static final String ROOT = "META-INF/mfcl/direct/";
	private final ClassLoader legacy;
	private final Module addon;
	private final ClassLoader host;
	private final ProtectionDomain domain;

	static {
		// Registering as parallel capable gives per-name locks from getClassLoadingLock instead of
		// locking the whole loader.
		registerAsParallelCapable();
	}

	DirectLegacyLoader(ClassLoader legacy, Class<?> anchor) {
		// The parent is null; loadClass is fully overridden, so parent-first delegation does not
		// apply to classes.
		super("mfcl-direct", null);
		this.legacy = Objects.requireNonNull(legacy);
		addon = anchor.getModule();
		host = Objects.requireNonNull(anchor.getClassLoader(), "Addon class loader");
		var source = anchor.getProtectionDomain().getCodeSource();
		this.domain = new ProtectionDomain(source, null, this, null);
	}

	/**
	 * For example a.b.C maps to META-INF/mfcl/direct/a/b/C.class.
	 */
	static String entry(String binaryName) {
		return ROOT + binaryName.replace('.', '/') + ".class";
	}

	private byte[] bytes(String binaryName) {
		try (var input = addon.getResourceAsStream(entry(binaryName))) {
			return input == null ? null : input.readAllBytes();
		} catch (IOException failure) {
			throw new UncheckedIOException("Cannot read direct class "
					+ binaryName, failure);
		}
	}

	boolean carries(String binaryName) {
		// Opens and closes the resource only to test presence; a read error counts as absent.
		try (var input = addon.getResourceAsStream(entry(binaryName))) {
			return input != null;
		} catch (IOException failure) {
			return false;
		}
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// The per-name lock keeps concurrent requests for one name from defining the class twice.
		synchronized (getClassLoadingLock(name)) {
			Class<?> type = findLoadedClass(name);
			if (type == null) {
				if (name.startsWith("java.")) {
					type = ClassLoader.getPlatformClassLoader().loadClass(name);
				} else if (name.startsWith("github.com.gengyoubo.mfcl.api.")) {
					type = host.loadClass(name);
				} else {
					// Direct bytes take precedence over the legacy and addon loaders for any name
					// outside the two delegated prefixes.
					byte[] direct = bytes(name);
					if (direct != null) {
						type = define(name, direct);
					} else {
						try {
							type = legacy.loadClass(name);
						} catch (ClassNotFoundException | LinkageError absent) {
							type = host.loadClass(name);
						}
					}
				}
			}
			if (resolve) {
				resolveClass(type);
			}
			return type;
		}
	}

	private Class<?> define(String name, byte[] bytes) {
		int dot = name.lastIndexOf('.');
		// Classes in the default package skip package definition.
		if (dot > 0) {
			String packageName = name.substring(0, dot);
			if (getDefinedPackage(packageName) == null) {
				try {
					definePackage(packageName, null, null, null, null, null, null, null);
				} catch (IllegalArgumentException concurrent) {
					if (getDefinedPackage(packageName) == null) {
						throw concurrent;
					}
				}
			}
		}
		return defineClass(name, bytes, 0, bytes.length, domain);
	}

	@Override
	protected URL findResource(String name) {
		URL found = legacy.getResource(name);
		return found != null ? found : host.getResource(name);
	}

	@Override
	protected Enumeration<URL> findResources(String name) throws IOException {
		var all = new ArrayList<URL>();
		// Legacy results come first and duplicates across the two loaders are kept.
		all.addAll(Collections.list(legacy.getResources(name)));
		all.addAll(Collections.list(host.getResources(name)));
		return Collections.enumeration(all);
	}

	@Override
	public String toString() {
		return "DirectLegacyLoader[" + addon + "]";
	}
}
