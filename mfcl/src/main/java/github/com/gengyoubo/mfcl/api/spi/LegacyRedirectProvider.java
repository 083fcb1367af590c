/*
 * Implementations contribute legacy redirects by registering them on the LegacyRedirects passed to
 * register.
 */
package github.com.gengyoubo.mfcl.api.spi;

import github.com.gengyoubo.mfcl.api.LegacyRedirects;

/** Contributor of legacy redirects. */
public interface LegacyRedirectProvider {
    void register(LegacyRedirects redirects);
}
