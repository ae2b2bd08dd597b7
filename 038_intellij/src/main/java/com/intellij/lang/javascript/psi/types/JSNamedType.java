/*
 * Base for named JavaScript types that pairs a type source with a fixed type context, such as
 * static or instance, and serializes only that context. Creation and copies go through
 * JSNamedTypeFactory. Equality and hashing both use the context together with the resolved type
 * text, so two types with the same name but different contexts are not equal. As a namespace, it
 * builds its qualified name from the simple type text and counts as a declaration whenever its
 * context is not INSTANCE.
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
  /** The older name of {@link JSContext}: whether a named type stands for the class itself or an instance. */
  public interface StaticOrInstance {
    JSContext STATIC = JSContext.STATIC, INSTANCE = JSContext.INSTANCE, UNKNOWN = JSContext.UNKNOWN;
  }


  /**
   * Set once at construction; a type with another context is always a new object made by
   * copyWithTypeContext.
   */
  private final @NotNull JSTypeContext myContext;

  protected JSNamedType(@NotNull JSTypeSource source, @NotNull JSTypeContext jsTypeContext) {
    super(source);
    myContext = jsTypeContext;
  }

  protected JSNamedType(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource);
    // The stream must be positioned where serialize wrote the context, since serialize at this
    // level writes nothing else.
    myContext = JSTypeSerializer.readTypeContext(inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    JSTypeSerializer.writeTypeContext(myContext, outputStream);
  }

  /**
   * @deprecated
   */
  @Deprecated
  public static @NotNull JSType createType(final @NotNull String typeString, final @NotNull JSTypeSource source, @NotNull JSContext staticOrInstance) {
    return JSNamedTypeFactory.createType(typeString, source, staticOrInstance);
  }

  /**
   * @deprecated
   */
  @Deprecated
  public static @NotNull JSType createType(final @NotNull String typeString, final @NotNull JSTypeSource source, final @NotNull JSTypeContext jsContext) {
    return JSNamedTypeFactory.createType(typeString, source, jsContext);
  }

  /**
   * Same as the five-argument variant with isFromJSDoc set to false.
   *
   * @deprecated
   */
  @Deprecated
  public static @NotNull JSType createType(final @NotNull String typeString, final @NotNull JSTypeSource source,
                                           final @NotNull JSTypeContext jsContext, final boolean inheritsFunction) {
    // The factory takes isFromJSDoc before inheritsFunction, so the constant false goes in the
    // fourth slot.
    return JSNamedTypeFactory.createType(typeString, source, jsContext, false, inheritsFunction);
  }

  /**
   * @deprecated
   */
  @Deprecated
  public static @NotNull JSType createType(final @NotNull String typeString, final @NotNull JSTypeSource source,
                                             final @NotNull JSTypeContext jsContext, final boolean inheritsFunction, final boolean isFromJSDoc) {
    // The two flags are swapped on purpose to match the factory's order of isFromJSDoc, then
    // inheritsFunction.
    return JSNamedTypeFactory.createType(typeString, source, jsContext, isFromJSDoc, inheritsFunction);
  }

  public @NotNull JSContext isStaticOrInstance() {
    return myContext.toJSContext();
  }

  public @NotNull JSTypeContext getTypeContext() {
    return myContext;
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // The copy is built from the coarser JSContext returned by isStaticOrInstance, not from
    // myContext itself.
    return createType(getTypeText(), source, isStaticOrInstance());
  }

  public @NotNull JSNamespace copyWithJSContext(@NotNull JSContext jsContext) {
    return copyWithTypeContext(JSTypeContext.fromJSContext(jsContext, true));
  }

  public @NotNull JSNamespace copyWithTypeContext(@NotNull JSTypeContext typeContext) {
    // Contexts are compared with ==, and an unchanged context returns this type instead of
    // allocating a copy.
    if (getTypeContext() == typeContext) return this;
    return JSNamedTypeFactory.createNamespace(
      getQualifiedName(),
      getSource(),
      typeContext,
      isLocal(),
      inheritsFunction()
    );
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @SuppressWarnings("unused") @Nullable ProcessingContext context, @SuppressWarnings("unused") boolean allowResolve) {
    JSNamedType that = (JSNamedType)type;
    // The cast relies on the caller having already matched classes. The type context and the
    // type id string are compared here.
    return getTypeContext() == that.getTypeContext() &&
           getTypeIdStringForNamedType().equals(that.getTypeIdStringForNamedType());
  }

  /** The text that identifies this named type when types are compared: its resolved text. */
  protected @NotNull String getTypeIdStringForNamedType() {
    return getResolvedTypeText();
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Hashes the same pair that equality compares by default, the context and the resolved text,
    // so equal types give equal hashes.
    return Objects.hash(getTypeContext(), getResolvedTypeText());
  }

  @Override
  public final @NotNull JSContext getJSContext() {
    return isStaticOrInstance();
  }

  @Override
  public boolean isDeclaration() {
    // Only INSTANCE returns false, so STATIC and UNKNOWN both count as declarations.
    return getTypeContext() != JSTypeContext.INSTANCE;
  }

  public boolean hasQualifiedName() {
    return true;
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    // a named type has no child types to visit
  }

  @Override
  public @NotNull JSQualifiedName getQualifiedName() {
    // The SIMPLE text is read as a namepath, so a dotted name becomes a multi-part qualified name.
    return JSQualifiedNameImpl.fromNamepath(getTypeText(TypeTextFormat.SIMPLE));
  }

  public static @NotNull String appendStaticSuffix(@NotNull String type) {
    // For example, "Foo" becomes "Foo^s".
    return type + "^s";
  }

  public static boolean isNamedTypeWithName(@Nullable JSType type, @NotNull String name) {
    // A null type fails the instanceof check and returns false.
    if (!(type instanceof JSNamedType)) return false;
    // Matches on the plain type text, not the resolved text that equality uses.
    return name.equals(type.getTypeText());
  }

  public static boolean isNamedTypeWithNames(@Nullable JSType type, @NotNull Set<String> names) {
    if (!(type instanceof JSNamedType)) return false;
    // Set membership uses the same plain type text, so the names must be written exactly as
    // getTypeText returns them.
    return names.contains(type.getTypeText());
  }
}
