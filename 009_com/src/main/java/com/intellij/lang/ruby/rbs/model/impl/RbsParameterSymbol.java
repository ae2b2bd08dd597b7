/*
 * Represents a positional or keyword parameter of a proc type, tied to that proc type's PSI
 * element. A symbol is persisted through a smart pointer to the element. When dereferenced, the
 * pointer rebuilds the symbol and hands it the pointer itself, so createPointer on the rebuilt
 * symbol returns that same pointer rather than building another. Equality and hashing cover the
 * element, the parameter kind and the name, but not the stored pointer.
 */
package com.intellij.lang.ruby.rbs.model.impl;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.RbsIcons;
import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbolVisitor;
import com.intellij.lang.ruby.rbs.psi.RbsParameterType;
import com.intellij.lang.ruby.rbs.psi.RbsProcType;
import com.intellij.model.Pointer;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.SmartPointerManager;

import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.presentation.PresentableSymbol;
import org.jetbrains.plugins.ruby.model.presentation.SymbolPresentation;

public final class RbsParameterSymbol implements RbsSymbol, PresentableSymbol {
  @NotNull
  private final RbsProcType myElement;
  @NotNull
  private final RbsParameterType myParameterType;
  @NotNull
  @NlsSafe
  private final String myName;
  /**
   * Non-null only in instances rebuilt by their own pointer. Because it is left out of equals and
   * hashCode, a rebuilt symbol and a freshly built one compare equal.
   */
  @Nullable
  private final Pointer<RbsParameterSymbol> myPointer;

  public RbsParameterSymbol(@NotNull RbsProcType element, @NotNull RbsParameterType parameterType, @NotNull @NlsSafe String name) {
    // The public path always starts without a pointer; only the restore lambda in createPointer
    // supplies one.
    this(element, parameterType, name, null);
  }

  private RbsParameterSymbol(@NotNull RbsProcType element,
                             @NotNull RbsParameterType parameterType,
                             @NotNull @NlsSafe String name,
                             @Nullable Pointer<RbsParameterSymbol> pointer
  ) {
    myElement = element;
    myParameterType = parameterType;
    myName = name;
    myPointer = pointer;
  }

  @Override
  public void accept(@NotNull RbsSymbolVisitor visitor) {
    visitor.visitParameterSymbol(this);
  }

  @Override
  public @NotNull Pointer<RbsParameterSymbol> createPointer() {
    if (myPointer != null) {
      return myPointer;
    }

    // The smart pointer lets the element be found again after PSI changes. On restore, the lambda
    // copies the kind and name from this instance onto the restored element and passes the
    // restoring pointer along for reuse.
    return Pointer.uroborosPointer(SmartPointerManager.createPointer(myElement),
                                   (restoreElement, restorePointer) -> new RbsParameterSymbol(
                                     restoreElement,
                                     myParameterType,
                                     myName,
                                     restorePointer
                                   )
    );
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;
    RbsParameterSymbol symbol = (RbsParameterSymbol)obj;
    return myElement.equals(symbol.myElement) &&
           myParameterType.equals(symbol.myParameterType) &&
           myName.equals(symbol.myName);
  }

  public @NotNull RbsProcType getElement() {
    return myElement;
  }

  public @NotNull @NlsSafe String getName() {
    return myName;
  }

  @Override
  public @NotNull SymbolPresentation getPresentation() {
    // The switch expression has no default branch, so adding a parameter kind makes this fail to
    // compile until a message key is chosen for it.
    final String key = switch (myParameterType) {
      case POSITIONAL_PARAMETER -> "rbs.model.parameter.shortDescription";
      case KEYWORD_PARAMETER -> "rbs.model.keyword.shortDescription";
    };
    // The parameter name fills the message's argument.
    @Nls String shortDescription = RbsBundle.message(key, myName);
    return new SymbolPresentation(RbsIcons.RBS_PARAMETER_ICON, myName, shortDescription);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myElement, myParameterType, myName);
  }

  @Override
  public @NotNull String toString() {
    return "RbsParameterSymbol{" +
           "myElement=" + myElement +
           ", myParameterType=" + myParameterType +
           ", myName='" + myName + '\'' +
           ", myPointer=" + myPointer +
           '}';
  }
}
