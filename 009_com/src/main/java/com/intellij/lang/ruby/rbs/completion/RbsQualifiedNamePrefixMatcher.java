package com.intellij.lang.ruby.rbs.completion;

import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Matches a qualified name ("::A::B") by every name it can be written with inside the container:
 * in {@code module A}, "B" and "A::B" both match the prefix "B".
 */
final class RbsQualifiedNamePrefixMatcher extends PrefixMatcher {
  private final @NotNull Fqn myContainerFqn;

  RbsQualifiedNamePrefixMatcher(@NotNull String prefix, @NotNull Fqn containerFqn) {
    super(prefix);
    myContainerFqn = containerFqn;
  }

  @Override
  public boolean prefixMatches(@NotNull String name) {
    Fqn fqn = Fqn.of(StringUtil.trimStart(name, "::"));
    if (fqn == Fqn.INVALID) return false;
    for (String relativeName : fqn.getSortedRelativeQualifiedNames(myContainerFqn)) {
      if (relativeName.startsWith(getPrefix())) return true;
    }
    return false;
  }
}
