/*
 * A type-system value for a namespace. Equivalence and hashing use only the type text and the
 * context, where the type text is the qualified name, or "" when the name is null. The
 * explicitly-declared flag and the type source play no part in equality. copyWithNewSource keeps
 * the name, context and flag and replaces only the source.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSSimpleTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;
import java.util.Objects;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A namespace given by its qualified name (null for the global one), its static or instance
 * context, and whether it was declared explicitly.
 */
public class JSNamespaceImpl extends JSSimpleTypeBaseImpl implements JSNamespace {
  private final @Nullable JSQualifiedName myQualifiedName;
  private final @NotNull JSContext myJSContext;
  private final boolean myExplicitlyDeclared;

  public JSNamespaceImpl(@Nullable JSQualifiedName qualifiedName, @NotNull JSContext jsContext, boolean explicitlyDeclared) {
    // The public constructor always starts from JSTypeSource.EMPTY. Only copyWithNewSource passes
    // in a different source.
    this(JSTypeSource.EMPTY, qualifiedName, jsContext, explicitlyDeclared);
  }

  private JSNamespaceImpl(@NotNull JSTypeSource source, @Nullable JSQualifiedName qualifiedName, @NotNull JSContext jsContext,
                          boolean explicitlyDeclared) {
    super(source);
    myQualifiedName = qualifiedName;
    myJSContext = jsContext;
    myExplicitlyDeclared = explicitlyDeclared;
  }

  @Override
  public @Nullable JSQualifiedName getQualifiedName() {
    return myQualifiedName;
  }

  @Override
  public @NotNull JSContext getJSContext() {
    return myJSContext;
  }

  @Override
  public boolean isExplicitlyDeclared() {
    return myExplicitlyDeclared;
  }

  @Override
  public @NotNull String getTypeText(@NotNull TypeTextFormat format) {
    // With no qualified name the text is "", and that text is what equivalence and hashing
    // compare.
    return myQualifiedName != null ? myQualifiedName.getQualifiedName() : "";
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    final JSNamespaceImpl other = (JSNamespaceImpl)type;
    // Two namespaces named a.b in the same context are equivalent even when only one of them is
    // explicitly declared. Contexts are compared with ==, as identical values.
    return Objects.equals(getTypeText(), other.getTypeText()) && myJSContext == other.myJSContext;
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // This hash uses the same two inputs as isEquivalentToWithSameClass, so equivalent namespaces
    // get equal hashes.
    return Objects.hash(getTypeText(), myJSContext);
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSNamespaceImpl(source, myQualifiedName, myJSContext, myExplicitlyDeclared);
  }
}
