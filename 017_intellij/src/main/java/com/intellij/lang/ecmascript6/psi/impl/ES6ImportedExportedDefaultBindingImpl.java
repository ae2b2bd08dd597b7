package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The default binding of an import or export: the `x` of `import x from "m"`. */
public class ES6ImportedExportedDefaultBindingImpl<T extends StubElement> extends JSStubElementImpl<T> {
  public ES6ImportedExportedDefaultBindingImpl(@NotNull ASTNode node) {
    super(node);
  }

  /** The name token the binding declares. */
  @Nullable
  public static ASTNode findNameIdentifier(@NotNull ASTNode bindingNode) {
    return bindingNode.findChildByType(JSKeywordSets.IDENTIFIER_NAMES);
  }
}
