package github.com.gengyoubo.mfcl.api;

/** Opaque handle for an object of the legacy runtime. */
public interface LegacyObject {
    /** Class name of the legacy object behind this handle. */
    String typeName();
}
