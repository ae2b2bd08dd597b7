// Stand-in for the Ruby plug-in: a symbol declaration that is itself a found usage.
package org.jetbrains.plugins.ruby.model.psi.declaration;

import com.intellij.find.usages.api.Usage;
import com.intellij.model.psi.PsiSymbolDeclaration;
import org.jetbrains.annotations.NotNull;

public interface SearchablePsiSymbolDeclaration extends PsiSymbolDeclaration {
  @NotNull Usage getUsage();
}
