/*
 * Declares untyped accessors for a smoke check: helmet lookups, loader and type strings, and two
 * counts.
 */
package github.com.gengyoubo.mfcl.client;

public interface DirectSmokeApi
{
    String helmetName(Object stack);

    Object helmet(Object entity);

    String loaders();

    int aspectCount();

    String forgeTypes();

    int originalCallsOverride();
}
