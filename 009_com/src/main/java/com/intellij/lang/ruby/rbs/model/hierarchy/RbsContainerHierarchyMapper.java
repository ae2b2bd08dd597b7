/*
 * Lets registered extensions rewrite the child symbols of an RBS container before they are used.
 * The default mapping returns the children unchanged. The composite obtained from getComposite
 * passes the children through every registered extension in list order, and each extension
 * receives the previous one's output. It returns the last result as a read-only view.
 */
package com.intellij.lang.ruby.rbs.model.hierarchy;

import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.model.Symbol;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.SearchScope;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * <p>Used to modify children of {@link RbsContainerSymbol}.</p>
 *
 * <p>The composite mapper applies all registered extensions in order, each one receiving
 * the children produced by the previous one.</p>
 */
public interface RbsContainerHierarchyMapper {
  ExtensionPointName<RbsContainerHierarchyMapper> EP_NAME =
    ExtensionPointName.create("com.intellij.lang.ruby.rbs.containerHierarchyMapper");

  /**
   * The default returns the same collection it was given, so an extension only needs to override
   * this method when it actually adds, removes or replaces children.
   */
  default @NotNull Collection<? extends Symbol> mapChildren(final @NotNull Project project,
                                                            final @NotNull SearchScope scope,
                                                            final @NotNull RbsContainerSymbol container,
                                                            final @NotNull Collection<? extends Symbol> children) {
    return children;
  }

  /**
   * The composite keeps no state of its own. It reads the extension list again on each mapChildren
   * call, so extensions registered or removed later affect the next call.
   */
  static @NotNull RbsContainerHierarchyMapper getComposite() {
    return new RbsContainerHierarchyMapper() {
      @Override
      public @NotNull Collection<? extends Symbol> mapChildren(final @NotNull Project project,
                                                               final @NotNull SearchScope scope,
                                                               final @NotNull RbsContainerSymbol container,
                                                               final @NotNull Collection<? extends Symbol> children) {
        var result = children;
        // The order matters because each mapper sees its predecessors' output. For example, with
        // mappers A then B, B receives A's result, not the original children.
        for (final var mapper : EP_NAME.getExtensionList()) {
          result = mapper.mapChildren(project, scope, container, result);
        }
        // With no extensions registered, this is the original children wrapped unchanged. The
        // wrapper is a view, so callers cannot modify it, but changes to the underlying collection
        // still show through.
        return Collections.unmodifiableCollection(result);
      }
    };
  }
}
