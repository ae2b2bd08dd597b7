/*
 * Abstract base for types named by a text string together with a static or instance type context,
 * also exposed as a namespace. The resolved hash comes from the resolved type text, with a
 * "static#" prefix when the context is STATIC, so the static and instance forms of one name
 * differ. The deprecated static factories forward to JSNamedTypeFactory. Copying with a new source
 * or context also goes through that factory, rebuilding the type from its text.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public abstract class JSNamedType extends JSSimpleTypeBaseImpl implements JSNamespace {

  @NotNull
  private final JSTypeContext myContext;

  protected JSNamedType(@NotNull JSTypeSource source, @NotNull JSTypeContext jsTypeContext) {
    super(source);
    myContext = jsTypeContext;
  }

  @NotNull
  @Deprecated // use JSNamedTypeFactory#createExplicitlyDeclaredType
  public static JSType createExplicitlyDeclaredType(@NotNull String typeString, PsiElement element) {
    return JSNamedTypeFactory.createExplicitlyDeclaredType(typeString, element);
  }

  @NotNull
  @Deprecated // use JSNamedTypeFactory#createType
  public static JSType createType(@NotNull String typeString,
                                  @NotNull JSTypeSource source,
                                  @NotNull JSContext staticOrInstance) {
    return JSNamedTypeFactory.createType(typeString, source, staticOrInstance);
  }

  @NotNull
  @Deprecated // use JSNamedTypeFactory#createType
  public static JSType createType(@NotNull String typeString, @NotNull JSTypeSource source, @NotNull JSTypeContext jsContext) {
    return JSNamedTypeFactory.createType(typeString, source, jsContext);
  }

  @NotNull
  @Deprecated // use JSNamedTypeFactory#createType
  public static JSType createType(@NotNull String typeString,
                                  @NotNull JSTypeSource source,
                                  @NotNull JSTypeContext jsContext,
                                  boolean inheritsFunction) {
    // The fromJSDocValue argument is fixed to false, and inheritsFunction becomes the factory's
    // fifth argument.
    return JSNamedTypeFactory.createType(typeString, source, jsContext, false, inheritsFunction);
  }

  @NotNull
  @Deprecated // use JSNamedTypeFactory#createType
  public static JSType createType(@NotNull String typeString,
                                  @NotNull JSTypeSource source,
                                  @NotNull JSTypeContext jsContext,
                                  boolean inheritsFunction,
                                  boolean fromJSDocValue) {
    // The factory takes fromJSDocValue before inheritsFunction, the reverse of this method's
    // parameter order.
    return JSNamedTypeFactory.createType(typeString, source, jsContext, fromJSDocValue, inheritsFunction);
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
  public static String appendStaticSuffix(@NotNull String type) {
    // For example "Foo" becomes "Foo^s".
    return type + "^s";
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Rebuilt from the default type text and the JSContext form of the stored type context, not
    // from the JSTypeContext itself.
    return createType(getTypeText(), source, isStaticOrInstance());
  }

  @NotNull
  public JSNamespace copyWithJSContext(@NotNull JSContext jsContext) {
    // With the same context this object is returned as is. Otherwise the simple text is parsed as
    // a qualified name, the context is converted with the flag set to true, and isLocal and
    // inheritsFunction are carried over.
    if (isStaticOrInstance() == jsContext) return this;

    return JSNamedTypeFactory
      .createNamespace(JSQualifiedNameImpl.fromQualifiedName(getTypeText(TypeTextFormat.SIMPLE)),
                       getSource(), JSTypeContext.fromJSContext(jsContext, true), isLocal(), inheritsFunction());
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return getTypeIdStringForNamedType().hashCode();
  }

  @NotNull
  protected String getTypeIdStringForNamedType() {
    // For example "Foo" in STATIC context gives "static#Foo", while in any other context it gives
    // "Foo".
    return (JSTypeContext.STATIC == getTypeContext() ? "static#" : "") + getResolvedTypeText();
  }

  @Override
  @NotNull
  public final JSContext getJSContext() {
    return isStaticOrInstance();
  }

  @Override
  public boolean isDeclaration() {
    // Any context other than INSTANCE, STATIC for example, counts as a declaration.
    return getTypeContext() != JSTypeContext.INSTANCE;
  }

  @NotNull
  @Override
  public JSQualifiedName getQualifiedName() {
    // The simple text is parsed with fromNamepath here, whereas copyWithJSContext uses
    // fromQualifiedName.
    return JSQualifiedNameImpl.fromNamepath(getTypeText(TypeTextFormat.SIMPLE));
  }

  @Override
  public boolean isLocal() {
    // Subclasses may override this; copyWithJSContext passes the value on to the new namespace.
    return false;
  }
}
