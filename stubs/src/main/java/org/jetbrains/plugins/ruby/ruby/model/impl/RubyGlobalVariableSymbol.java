// Stand-in for the host: the Ruby plug-in's symbol of a global variable.
package org.jetbrains.plugins.ruby.ruby.model.impl;

import com.intellij.model.Pointer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.model.RubySymbol;
import org.jetbrains.plugins.ruby.ruby.model.RubySymbolVisitor;

public final class RubyGlobalVariableSymbol implements RubySymbol {
  private final String myName;

  public RubyGlobalVariableSymbol(@NotNull String name) {
    myName = name;
  }

  public @NotNull String getName() {
    return myName;
  }

  @Override
  public void accept(@NotNull RubySymbolVisitor visitor) {
    visitor.visitGlobalVariableSymbol(this);
  }

  @Override
  public @NotNull Pointer<RubyGlobalVariableSymbol> createPointer() {
    return Pointer.hardPointer(this);
  }
}
