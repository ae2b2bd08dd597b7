/*
 * A type for the top-level namespace, which has no qualified name. All instances are equivalent
 * and directly assignable to each other whatever their source, local flag or context. The type
 * text is a fixed constant and the hash depends on the class alone. copyWithNewSource keeps the
 * flag and context, so only the source changes.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Top level namespace type without a qualified name.
 */
public class JSTopLevelNamespace extends JSSimpleTypeBaseImpl implements JSNamespace {
  public static final String GLOBAL_TYPE_TEXT = "--global-type--";
  private final boolean myLocal;
  @NotNull private final JSContext myJSContext;

  public JSTopLevelNamespace(final JSTypeSource source, final boolean isLocal, @NotNull final JSContext jsContext) {
    super(source);
    myLocal = isLocal;
    myJSContext = jsContext;
  }

  @NotNull
  @Override
  public String getTypeText(JSType.TypeTextFormat format) {
    return GLOBAL_TYPE_TEXT;
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Every instance hashes alike, which matches isEquivalentToImpl accepting any
    // JSTopLevelNamespace.
    return getClass().hashCode();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    // Any other top-level namespace is accepted at once. Other types go through the superclass
    // rules.
    if (elementType instanceof JSTopLevelNamespace) {
      return true;
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    // myLocal and myJSContext are ignored, so a local and a non-local namespace count as the same
    // type.
    return type instanceof JSTopLevelNamespace;
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull final JSTypeSource source) {
    return new JSTopLevelNamespace(source, myLocal, myJSContext);
  }

  @Nullable
  @Override
  public JSQualifiedName getQualifiedName() {
    return null;
  }

  @Override
  public boolean isLocal() {
    return myLocal;
  }

  @NotNull
  @Override
  public JSContext getJSContext() {
    return myJSContext;
  }
}
