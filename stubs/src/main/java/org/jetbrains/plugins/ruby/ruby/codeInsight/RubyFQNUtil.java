// Stand-in for the host: the Ruby plug-in's name-based lookups.
package org.jetbrains.plugins.ruby.ruby.codeInsight;

import org.jetbrains.plugins.ruby.ruby.lang.psi.holders.RContainer;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.List;

public final class RubyFQNUtil {
  /** The other declarations (reopenings) of the same class or module (none here). */
  public static @NotNull Collection<RContainer> getFQNBasedPartialDeclarations(@NotNull RContainer container, boolean includeSelf, Object context) {
    return List.of();
  }
}
