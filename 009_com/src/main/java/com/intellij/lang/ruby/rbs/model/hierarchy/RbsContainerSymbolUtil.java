/*
 * Builds a per-container rewrite step for method symbols. On a singleton container, the `new`
 * method declared by the Class type is swapped for the original symbol's own `initialize` method,
 * and every other method passes through unchanged.
 */
package com.intellij.lang.ruby.rbs.model.hierarchy;

import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsSingletonSymbol;
import com.intellij.lang.ruby.rbs.util.RbsFqns;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.SearchScope;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.util.StreamUtil;

public final class RbsContainerSymbolUtil {
  private RbsContainerSymbolUtil() {
  }

  public static @NotNull BiConsumer<RbsMethodSymbol, Consumer<RbsMethodSymbol>> inlineInitialize(@NotNull Project project, @NotNull SearchScope searchScope, @NotNull RbsContainerSymbol container) {
    return (method, childConsumer) -> {
      // Applies only when all three checks hold. For example, `new` from Class on the singleton of
      // Foo yields the first `initialize` among Foo's allChildren. If Foo has no `initialize`,
      // nothing is passed on, so `new` is dropped.
      if (container instanceof RbsSingletonSymbol &&
          method.getContainerFqn().equals(RbsFqns.CLASS_FQN) &&
          method.getName().equals("new")) {
        (((RbsSingletonSymbol)container).getOriginalSymbol()).allChildren(project, searchScope)
          .<RbsMethodSymbol>mapMulti(StreamUtil.select(RbsMethodSymbol.class))
          .filter(child -> child.getName().equals("initialize"))
          .limit(1)
          .forEach(childConsumer);
      }
      else {
        childConsumer.accept(method);
      }
    };
  }
}
