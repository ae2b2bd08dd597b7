package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptClassImpl;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/** The type of TypeScript class declarations; the formatter and token sets find its instances by this class. */
public class TypeScriptClassElementType extends JSCompositeElementType {
  public TypeScriptClassElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }

  @Override
  public JSElement construct(ASTNode node) {
    return new TypeScriptClassImpl(node);
  }
}
