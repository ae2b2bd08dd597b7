// Stand-in for the host: extension that builds the Ruby type of a class/module symbol with type arguments.
package org.jetbrains.plugins.ruby.ruby.codeInsight.types;

import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.Symbol;

import java.util.List;

public interface RubyTypeProvider {
  ExtensionPointName<RubyTypeProvider> EP_NAME = ExtensionPointName.create("org.jetbrains.plugins.ruby.rubyTypeProvider");

  @Nullable RType createTypeBySymbol(@NotNull Symbol symbol, @NotNull List<RType> typeArguments);
}
