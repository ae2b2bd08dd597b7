// Stand-in for the Ruby plug-in: a symbol reference that is itself a found usage.
package org.jetbrains.plugins.ruby.model.psi.reference;

import com.intellij.find.usages.api.Usage;
import com.intellij.model.psi.PsiSymbolReference;
import org.jetbrains.annotations.NotNull;

public interface SearchablePsiSymbolReference extends PsiSymbolReference {
  @NotNull Usage getUsage();
}
