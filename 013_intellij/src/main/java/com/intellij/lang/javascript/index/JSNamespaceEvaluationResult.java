package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSSymbolNamespaceImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A namespace worked out from the tree, with the expression it was read from. */
public class JSNamespaceEvaluationResult extends JSSymbolNamespaceImpl {
  @Nullable private final JSElement mySource;

  public JSNamespaceEvaluationResult(@Nullable JSQualifiedName qualifiedName, @NotNull JSContext context, boolean explicitlyDeclared,
                                     @Nullable JSElement source) {
    super(qualifiedName, context, explicitlyDeclared, false);
    mySource = source;
  }

  /** The expression that names the namespace, or null. */
  public @Nullable JSElement getSource() {
    return mySource;
  }
}
