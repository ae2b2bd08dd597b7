// Stand-in for the host: the Ruby plug-in's point that finds the type signatures of a Ruby declaration.
package org.jetbrains.plugins.ruby.ruby.navigation;

import com.intellij.model.Symbol;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.SearchScope;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface RubyTypeSignatureProvider {
  ExtensionPointName<RubyTypeSignatureProvider> EP_NAME = ExtensionPointName.create("org.jetbrains.plugins.ruby.typeSignatureProvider");

  @NotNull List<? extends Symbol> getTypeSignatures(@NotNull Project project, @NotNull SearchScope searchScope, @NotNull Symbol declaration);

  boolean isAvailable(@NotNull Project project, @NotNull PsiFile file);
}
