package github.com.gengyoubo.mfcl.api;

/** Method redirects for legacy code. */
public interface LegacyRedirects {
    /**
     * Installs an interception of the given legacy method.
     */
    void redirect(String owner, String name, String descriptor, String activationAlias, Handler handler);

    /**
     * A handler may throw any Throwable, so callers of the redirected method must be prepared for
     * it.
     */
    interface Handler { Object handle(Call call) throws Throwable; }

    interface Call {
        String caller();
        LegacyObject receiver();
        Object[] arguments();
        /**
         * This runs the intercepted legacy method, with the given values in place of the original
         * arguments.
         */
        Object proceed(Object... replacementArguments) throws Throwable;
    }
}
