package github.com.gengyoubo.mfcl.api;

/** Legacy forms of host registry ids. */
public interface LegacyHostRepresentations {
    LegacyStack item(String id);
    LegacyStack block(String id);
    String entity(String id);
}
