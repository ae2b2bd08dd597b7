package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.types.JSContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * The namespace of a symbol as worked out from the tree: qualifying name, static or instance side, whether it was
 * declared explicitly and whether the symbol is a declaration.
 */
public class JSSymbolNamespaceImpl implements JSSymbolNamespace {
  @Nullable private final JSQualifiedName myQualifiedName;
  @NotNull private final JSContext myContext;
  private final boolean myExplicitlyDeclared;
  private final boolean myDeclaration;

  public JSSymbolNamespaceImpl(@Nullable JSQualifiedName qualifiedName, @NotNull JSContext context, boolean explicitlyDeclared,
                               boolean declaration) {
    myQualifiedName = qualifiedName;
    myContext = context;
    myExplicitlyDeclared = explicitlyDeclared;
    myDeclaration = declaration;
  }

  @Nullable
  @Override
  public JSQualifiedName getQualifiedName() {
    return myQualifiedName;
  }

  @NotNull
  @Override
  public JSContext getJSContext() {
    return myContext;
  }

  @Override
  public boolean isExplicitlyDeclared() {
    return myExplicitlyDeclared;
  }

  /** A symbol namespace built from the tree belongs to no local scope. */
  @Override
  public boolean isLocal() {
    return false;
  }

  public boolean isDeclaration() {
    return myDeclaration;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof JSSymbolNamespaceImpl)) return false;
    JSSymbolNamespaceImpl other = (JSSymbolNamespaceImpl)o;
    return Objects.equals(myQualifiedName, other.myQualifiedName) && myContext == other.myContext &&
           myExplicitlyDeclared == other.myExplicitlyDeclared && myDeclaration == other.myDeclaration;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myQualifiedName, myContext, myExplicitlyDeclared, myDeclaration);
  }
}
