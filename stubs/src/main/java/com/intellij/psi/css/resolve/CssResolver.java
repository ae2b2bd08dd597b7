// Stand-in for the host: resolves CSS rules for tags; says whether it runs for completion.
package com.intellij.psi.css.resolve;

public interface CssResolver {
  boolean isCollectingCompletionVariants();
}
