/*
 * Base class for JavaScript framework indexing extensions. Every hook has a default that does
 * nothing: it passes the incoming data through, returns true, false, null or an empty array, or,
 * for createLiteralImplicitElementProvider, trips an assertion. Subclasses override only the hooks
 * they need. getExtensions gives callers the handlers registered under EP_NAME, or none when the
 * containing file turns handlers off. computeTotalVersion merges a base version with each
 * handler's class name and getVersion into one number.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.literal.JSLiteralImplicitElementCustomProvider;
import com.intellij.lang.javascript.psi.literal.JSLiteralImplicitElementProvider;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeInfo;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElementStructure;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileStubBuilder;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FrameworkIndexingHandler {

  /**
   * Handlers registered under this name are what getExtensions returns and what
   * computeTotalVersion iterates over.
   */
  public static final ExtensionPointName<FrameworkIndexingHandler> EP_NAME = ExtensionPointName.create("JavaScript.frameworkIndexingHandler");
  /**
   * Shared zero-length result returned by getExtensions when handlers are disabled, so no new
   * array is allocated per call.
   */
  private static final FrameworkIndexingHandler[] EMPTY_ARRAY = new FrameworkIndexingHandler[0];

  public void processFile(@NotNull JSFile file, @NotNull JSFileCachedData data) {}

  public void processFile(@NotNull JSFile file, @NotNull JSIndexContentBuilder indexBuilder) {}

  /**
   * The default accepts every property and leaves outData untouched.
   */
  public boolean processProperty(@Nullable String name, @NotNull JSProperty property, @NotNull JSElementIndexingData outData) {
    return true;
  }

  /**
   * This method used to process custom, parametrized elements
   */
  public boolean processCustomElement(@NotNull PsiElement customElement, @NotNull JSIndexContentBuilder builder) { return true; }

  /**
   * If custom element filtered out by canProcessCustomElement, then processCustomElement will not be invoked
   */
  public boolean canProcessCustomElement(@NotNull PsiElement element) { return false; }

  @NotNull
  public String[] interestedProperties() {
    return ArrayUtil.EMPTY_STRING_ARRAY;
  }

  @Nullable
  public JSElementIndexingData processAnyProperty(@NotNull final JSProperty property, @Nullable JSElementIndexingData outData) {
    return outData;
  }

  @NotNull
  public String[] implicitProviderMethodNames() {
    return ArrayUtil.EMPTY_STRING_ARRAY;
  }

  @NotNull
  public String[] inheritanceMethodNames() {
    return ArrayUtil.EMPTY_STRING_ARRAY;
  }

  public void processCallExpression(final JSCallExpression callExpression, @NotNull JSElementIndexingData outData) {
  }

  /**
   * Returns false by default, so this handler asks for no stub unless a subclass overrides it.
   */
  public boolean shouldCreateStubForCallExpression(ASTNode node) {
    return false;
  }

  public boolean shouldCreateStubForLiteral(ASTNode node) {
    return false;
  }

  public boolean hasSignificantValue(@NotNull JSLiteralExpression expression) {
    return false;
  }

  @Nullable public String resolveContextFromProperty(JSObjectLiteralExpression objectLiteralExpression, boolean returnPropertiesNamespace) {
    return null;
  }

  @Nullable
  public JSElementIndexingData processJSDocComment(@NotNull final JSDocComment comment, @Nullable JSElementIndexingData outData) {
    return outData;
  }

  /**
   * With assertions enabled the default fails, naming the method and the handler class; without
   * them it returns null.
   */
  public JSLiteralImplicitElementProvider createLiteralImplicitElementProvider(final @NotNull String calledMethodName) {
    assert false : calledMethodName +" not implemented for " +getClass();
    return null;
  }

  @Nullable
  public JSLiteralImplicitElementCustomProvider createLiteralImplicitElementCustomProvider() {
    return null;
  }

  public boolean addTypeFromResolveResult(JSTypeEvaluator typeEvaluator, PsiElement result, boolean hasSomeType) {
    return false;
  }

  @Nullable public String getCustomStringIndexKey(@NotNull PsiElement elementToIndex) {
    return null;
  }

  /**
   * Feeds computeTotalVersion, so raising it changes the combined version even when nothing else
   * changes.
   */
  public int getVersion() {
    return 1;
  }

  @Nullable public PsiElement findModule(@NotNull PsiElement result) {
    return null;
  }

  /**
   * For example, with base 5 and one handler of class a.B at version 2, the list becomes ["a.B:2",
   * "baseVersion:5"] after sorting, and its hash is returned. Adding or removing a handler, or
   * changing any handler's version, changes the result.
   */
  static int computeTotalVersion(final int baseVersion) {
    FrameworkIndexingHandler[] handlers = EP_NAME.getExtensions();
    List<String> versions = ContainerUtil.newArrayListWithCapacity(1 + handlers.length);
    versions.add("baseVersion:" + baseVersion);

    for (FrameworkIndexingHandler handler : handlers) {
      versions.add(handler.getClass().getName() + ":" + handler.getVersion());
    }

    // Sorting makes the result independent of the order in which extensions are registered.
    Collections.sort(versions);
    // List.hashCode combines the String hashes in order, and String.hashCode is specified, so
    // equal inputs give equal values across runs.
    return versions.hashCode();
  }

  /**
   * Returns false by default, so this handler indexes nothing extra for the element.
   */
  public boolean indexImplicitElement(@NotNull final JSImplicitElementStructure element, @Nullable IndexSink sink) {
    return false;
  }

  public @Nullable JSElementIndexingDataImpl processDecorator(@NotNull ES6Decorator decorator, @Nullable JSElementIndexingDataImpl outData) {
    return outData;
  }

  /**
   * Like processDecorator, passes outData through, including null.
   */
  public @Nullable JSElementIndexingDataImpl processClass(@NotNull JSClass jsClass, @Nullable JSElementIndexingDataImpl outData) {
    return outData;
  }

  public void addContextType(final JSTypeInfo qualifierType, PsiElement contextElement) { }

  public void addContextNames(PsiElement contextElement, List<String> result) { }

  /**
   * Walks up parents until it reaches the file-level node, then delegates to the PSI overload. The
   * node must lie inside a file tree, because the loop has no other stop.
   */
  public static FrameworkIndexingHandler[] getExtensions(ASTNode node) {
    while (!(node.getElementType() instanceof IFileElementType)) node = node.getTreeParent();
    return getExtensions(node.getPsi());
  }

  public static FrameworkIndexingHandler[] getExtensions(PsiElement psi) {
    // Only a stored Boolean.FALSE disables handlers; a missing value or TRUE keeps every
    // registered handler.
    if (psi.getContainingFile().getUserData(JSFileStubBuilder.ALLOW_HANDLERS) == Boolean.FALSE) return EMPTY_ARRAY;
    return EP_NAME.getExtensions();
  }

  @Nullable
  public JSType getExportsInnerAliasType(@NotNull JSExpression expression) {
    return null;
  }
}
