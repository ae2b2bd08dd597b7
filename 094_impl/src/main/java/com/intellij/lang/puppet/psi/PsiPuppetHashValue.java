/*
 * Puppet hash value expression, exposing its key-value pairs as a list.
 */
package com.intellij.lang.puppet.psi;

import java.util.List;
import org.jetbrains.annotations.NotNull;

public interface PsiPuppetHashValue extends PsiPuppetExpression {
  @NotNull List<PsiPuppetHashPair> getHashPairList();
}
