/*
 * Base for types identified by their text together with a JSTypeContext, where INSTANCE marks an
 * instance use and any other context counts as a declaration. The context is the only state kept
 * here: serialize writes it, the stream constructor reads it back, and it is converted to
 * JSContext on request and compared and hashed alongside the text. Copies go through
 * JSNamedTypeFactory, reusing the current text or qualified name with a new source or context.
 * Static helpers test whether an arbitrary type is a named type with a given text.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSNamedType extends JSSimpleTypeBaseImpl implements JSNamespace {

  @NotNull
  private final JSTypeContext myContext;

  protected JSNamedType(@NotNull JSTypeSource source, @NotNull JSTypeContext jsTypeContext) {
    super(source);
    myContext = jsTypeContext;
  }

  protected JSNamedType(@NotNull JSTypeSource typeSource,
                        @NotNull CharacterIterator inputStream) {
    super(typeSource);
    // Must consume exactly what serialize writes, at the same stream position, or whatever is read
    // after it will be misaligned.
    myContext = JSTypeSerializer.readTypeContext(inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    JSTypeSerializer.writeTypeContext(myContext, outputStream);
  }

  /**
   * Deprecated shim that forwards unchanged to JSNamedTypeFactory; the overload below does the
   * same for a JSTypeContext.
   */
  @NotNull
  @Deprecated
  public static JSType createType(@NotNull String typeString, @NotNull JSTypeSource source, @NotNull JSContext staticOrInstance) {
    return JSNamedTypeFactory.createType(typeString, source, staticOrInstance);
  }

  @NotNull
  @Deprecated
  public static JSType createType(@NotNull String typeString, @NotNull JSTypeSource source, @NotNull JSTypeContext jsContext) {
    return JSNamedTypeFactory.createType(typeString, source, jsContext);
  }

  @NotNull
  public JSContext isStaticOrInstance() {
    return myContext.toJSContext();
  }

  @NotNull
  public JSTypeContext getTypeContext() {
    return myContext;
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Rebuilds from the type text and the JSTypeContext itself.
    return createType(getTypeText(), source, getTypeContext());
  }

  @NotNull
  public JSNamespace copyWithJSContext(@NotNull JSContext jsContext) {
    // Converts the coarser JSContext into a type context, then reuses copyWithTypeContext so an
    // unchanged context still yields this object.
    JSTypeContext typeContext = JSTypeContext.fromJSContext(jsContext, true);
    return copyWithTypeContext(typeContext);
  }

  @NotNull
  public JSNamespace copyWithTypeContext(@NotNull JSTypeContext typeContext) {
    // Identity check: asking for the current context returns this without allocating; otherwise
    // qualified name, source and locality carry over and only the context changes.
    if (getTypeContext() == typeContext) return this;
    return JSNamedTypeFactory.createNamespace(getQualifiedName(), getSource(), typeContext, isLocal());
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean allowResolve) {
    // Unchecked cast, so callers must pass a JSNamedType; contexts are compared by identity.
    JSNamedType namedType = (JSNamedType)type;
    return getTypeContext() == namedType.getTypeContext();
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Hashes context and resolved text together, so types differing only in context usually land
    // in different buckets.
    return Objects.hash(getTypeContext(), getResolvedTypeText());
  }

  @NotNull
  @Override
  public final JSContext getJSContext() {
    return isStaticOrInstance();
  }

  @Override
  public boolean isDeclaration() {
    return getTypeContext() != JSTypeContext.INSTANCE;
  }

  /**
   * Named types hold no child types, so the visitor is given nothing to descend into.
   */
  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {

  }

  @NotNull
  @Override
  public JSQualifiedName getQualifiedName() {
    // Parsed from the SIMPLE type text as a namepath, so the qualified name follows whatever that
    // format prints.
    return JSQualifiedNameImpl.fromNamepath(getTypeText(JSType.TypeTextFormat.SIMPLE));
  }

  @Override
  public boolean hasQualifiedName() {
    return true;
  }

  /**
   * Exact match on the default type text; null and non-named types give false.
   */
  public static boolean isNamedTypeWithName(@Nullable JSType type, @NotNull String name) {
    if (!(type instanceof JSNamedType)) return false;
    return name.equals(type.getTypeText());
  }

  /**
   * Same test against a set; an empty set always gives false.
   */
  public static boolean isNamedTypeWithNames(@Nullable JSType type, @NotNull Set<String> names) {
    if (!(type instanceof JSNamedType)) return false;
    return names.contains(type.getTypeText());
  }
}
