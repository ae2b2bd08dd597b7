/*
 * Defines the base class for extensions that add framework-specific behavior to JavaScript stub
 * building, indexing and type evaluation. Every hook has a no-op, declining or pass-through
 * default, so a subclass overrides only what it needs. Static helpers load the registered handlers
 * from the extension point. getExtensions returns an empty list when the containing file's
 * ALLOW_HANDLERS user data is Boolean.FALSE. computeTotalVersion adds each registered bean's
 * version to a base version. putUserString and getJSImplicitElementUserStringKeys each check once
 * per handler instance that no other registered handler uses the same user-string keys, logging an
 * error when one does.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.literal.JSLiteralImplicitElementCustomProvider;
import com.intellij.lang.javascript.psi.literal.JSLiteralImplicitElementProvider;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeInfo;
import com.intellij.lang.javascript.psi.stubs.JSClassStub;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElementStructure;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileStubBuilder;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FrameworkIndexingHandler {

  /**
   * Handlers are registered under this name as FrameworkIndexingHandlerEP beans; every static
   * lookup below reads this list.
   */
  public static final ExtensionPointName<FrameworkIndexingHandlerEP> EP_NAME = ExtensionPointName.create("JavaScript.frameworkIndexingHandler");

  /**
   * Shared immutable empty list returned when a file disallows handlers, so callers can iterate
   * without a null check.
   */
  private static final List<FrameworkIndexingHandler> EMPTY_LIST = Collections.emptyList();

  public static List<FrameworkIndexingHandler> getIndexingHandlers() {
    // Builds a new list on each call by asking every bean for its handler, keeping registration
    // order.
    return ContainerUtil.map(EP_NAME.getExtensionList(), frameworkIndexingHandlerEP -> frameworkIndexingHandlerEP.getHandler());
  }

  public void processFile(@NotNull JSFile file, @NotNull JSFileCachedData data) {
  }

  public void processFile(@NotNull JSFile file, @NotNull JSIndexContentBuilder indexBuilder) {
  }

  /**
   * The default leaves outData untouched and returns true.
   */
  public boolean processProperty(@Nullable String context, @NotNull JSProperty property, @NotNull JSElementIndexingData outData) {
    return true;
  }

  /**
   * Names of properties this handler wants to see; the empty default asks for none.
   */
  public String @NotNull [] interestedProperties() {
    return ArrayUtilRt.EMPTY_STRING_ARRAY;
  }

  /**
   * Pass-through default: returns outData unchanged, which may be null.
   */
  @Nullable
  public JSElementIndexingData processAnyProperty(@NotNull JSProperty property, @Nullable JSElementIndexingData outData) {
    return outData;
  }

  public boolean processCustomElement(@NotNull PsiElement customElement, @NotNull JSIndexContentBuilder builder) {
    return true;
  }

  /**
   * The default declines every element, so a subclass must override this along with
   * processCustomElement.
   */
  public boolean canProcessCustomElement(@NotNull PsiElement element) {
    return false;
  }

  public String @NotNull [] implicitProviderMethodNames() {
    return ArrayUtilRt.EMPTY_STRING_ARRAY;
  }

  public String @NotNull [] inheritanceMethodNames() {
    return ArrayUtilRt.EMPTY_STRING_ARRAY;
  }

  public void processCallExpression(JSCallExpression callExpression, @NotNull JSElementIndexingData outData) {
  }

  /**
   * The three shouldCreateStub hooks default to false, so the base handler requests no extra
   * stubs.
   */
  public boolean shouldCreateStubForCallExpression(final ASTNode node) {
    return false;
  }

  public boolean shouldCreateStubForLiteral(final ASTNode node) {
    return false;
  }

  public boolean shouldCreateStubForArrayLiteral(final ASTNode node) {
    return false;
  }

  public boolean hasSignificantValue(@NotNull JSLiteralExpression expression) {
    return false;
  }

  @Nullable
  public String resolveContextFromProperty(JSObjectLiteralExpression objectLiteralExpression, boolean returnPropertiesNamespace) {
    return null;
  }

  @Nullable
  public JSNamespace findNamespace(@NotNull final JSExpression expression, @Nullable Set<PsiElement> visited) {
    return null;
  }

  /**
   * Like the other process hooks that take outData, this returns the incoming data unchanged by
   * default.
   */
  @Nullable
  public JSElementIndexingData processJSDocComment(@NotNull JSDocComment comment, @Nullable JSElementIndexingData outData) {
    return outData;
  }

  /**
   * With assertions enabled, a call on a subclass that does not override this fails with the
   * method name and class in the message; with assertions disabled it returns null.
   */
  public JSLiteralImplicitElementProvider createLiteralImplicitElementProvider(@NotNull String calledMethodName) {
    assert false : calledMethodName + " not implemented for " + getClass();
    return null;
  }

  @Nullable
  public JSLiteralImplicitElementCustomProvider createLiteralImplicitElementCustomProvider() {
    return null;
  }

  /** @deprecated use {@link #addTypeFromResolveResult(JSTypeEvaluator, JSEvaluateContext, PsiElement)} instead */
  @Deprecated
  public boolean addTypeFromResolveResult(JSTypeEvaluator evaluator, PsiElement result, boolean hasSomeType) {
    return false;
  }

  /**
   * Returns false by default, adding no type.
   */
  public boolean addTypeFromResolveResult(@NotNull JSTypeEvaluator evaluator, @NotNull JSEvaluateContext context, @NotNull PsiElement result) {
    return false;
  }

  @Nullable
  public String getCustomStringIndexKey(@NotNull PsiElement elementToIndex) {
    return null;
  }

  @Deprecated
  protected int getVersion() {
    // Finds the bean whose implementationClass string equals this instance's runtime class name.
    FrameworkIndexingHandlerEP bean = ContainerUtil.find(EP_NAME.getExtensionList(),
                                                         handlerEp -> handlerEp.implementationClass.equals(getClass().getName()));
    if (bean != null && bean.version != null) {
      // A version attribute that is not an integer makes parseInt throw NumberFormatException.
      return Integer.parseInt(bean.version);
    }
    // No matching bean, or a bean without a version, counts as version 1.
    return 1;
  }

  @Nullable
  public PsiElement findModule(@NotNull PsiElement result) {
    return null;
  }
  
  /**
   * Adds every registered bean's version to baseVersion. For example, base 10 with beans at
   * versions 1 and 3 gives 14, so changing any handler's version changes the total.
   */
  static int computeTotalVersion(int baseVersion) {
    final List<FrameworkIndexingHandlerEP> extensions = FrameworkIndexingHandler.EP_NAME.getExtensionList();
    int result = baseVersion;

    for (FrameworkIndexingHandlerEP e : extensions) {
      result += e.getVersion();
    }

    return result;
  }

  public boolean indexImplicitElement(@NotNull JSImplicitElementStructure element, @Nullable final IndexSink sink) {
    return false;
  }

  public void indexClassStub(@NotNull JSClassStub<?> jsClassStub, @NotNull IndexSink sink) {

  }

  @Nullable
  public JSElementIndexingDataImpl processDecorator(@NotNull ES6Decorator decorator, @Nullable JSElementIndexingDataImpl data) {
    return data;
  }

  @Nullable
  public JSElementIndexingDataImpl processClass(@NotNull JSClass jsClass, @Nullable JSElementIndexingDataImpl data) {
    return data;
  }

  public void addContextType(JSTypeInfo typeInfo, PsiElement context) {}

  public void addContextNames(PsiElement context, List<String> names) {}

  @NotNull
  public static List<FrameworkIndexingHandler> getExtensions(ASTNode node) {
    while(!(node.getElementType() instanceof IFileElementType)) node = node.getTreeParent();
    
    // The file's PSI is passed on, so the ALLOW_HANDLERS check is made against that file.
    final PsiElement psi = node.getPsi();
    return getExtensions(psi);
  }

  @NotNull
  public static List<FrameworkIndexingHandler> getExtensions(PsiElement element) {
    // Returns the shared empty list instead of loading handlers when the file opts out.
    if (!allowsHandlers(element)) return EMPTY_LIST;
    return getIndexingHandlers();
  }

  public static boolean allowsHandlers(PsiElement element) {
    // Only a stored Boolean.FALSE disables handlers; absent data (null) or TRUE allows them.
    return element.getContainingFile().getUserData(JSFileStubBuilder.ALLOW_HANDLERS) != Boolean.FALSE;
  }

  @Nullable
  public JSType getExportsInnerAliasType(@NotNull JSQualifiedName referenceName, @NotNull JSTypeSource typeSource) {
    return null;
  }

  @NotNull
  public JSType adjustTypeBeforeAdd(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext) {
    // Returns the type unchanged by default.
    return type;
  }

  @Nullable
  protected String getJSElementIndexingDataUserStringKey() {
    return null;
  }

  /**
   * Records that the cross-handler key scan in putUserString has already run for this instance.
   */
  private boolean myJSElementIndexingDataUserStringKeyUniquenessChecked = false;
  public final void putUserString(@NotNull JSElementIndexingData indexingData, @NotNull String value) {
    // Each handler writes under its single key, so values from different handlers do not overwrite
    // each other in indexingData.
    String key = getJSElementIndexingDataUserStringKey();
    if (key == null) {
      // Without an overridden key the error is logged and the value is not stored.
      Logger.getInstance(FrameworkIndexingHandler.class).error("getJSElementIndexingDataUserStringKey() must be overridden in " + getClass().getName());
    }
    else {
      if (!myJSElementIndexingDataUserStringKeyUniquenessChecked) {
        for (FrameworkIndexingHandler otherHandler : getIndexingHandlers()) {
          // Skips this handler itself, which would otherwise always match its own key.
          if (equals(otherHandler))
            continue;
          final String otherKey = otherHandler.getJSElementIndexingDataUserStringKey();
          if (otherKey != null && key.equals(otherKey)) {
            Logger.getInstance(FrameworkIndexingHandler.class).error(String.format("%s JSElementIndexingData user string is defined in both %s and %s", key, getClass().getName(),
                                                                                   otherHandler.getClass().getName()));
          }
        }
        // Set even when a clash was found, so each clash is logged at most once per instance and
        // later calls go straight to the store.
        myJSElementIndexingDataUserStringKeyUniquenessChecked = true;
      }
      indexingData.putUserString(key, value);
    }
  }

  /**
   * Computed lazily once per instance. The first access gathers this handler's keys and checks
   * them against every other registered handler's computed keys.
   */
  private final NotNullLazyValue<Set<@NotNull String>> IMPLICIT_ELEMENT_USER_STRING_KEYS =
    NotNullLazyValue.createValue(() -> {

      final Set<@NotNull String> myKeys = computeJSImplicitElementUserStringKeys();
      for (FrameworkIndexingHandler otherHandler : getIndexingHandlers()) {
        if (equals(otherHandler)) continue;
        Set<String> otherKeys = otherHandler.computeJSImplicitElementUserStringKeys();
        for (String otherKey : otherKeys) {
          if (myKeys.contains(otherKey)) {
            // The message names the shared key and both handler classes. The clash is logged
            // rather than thrown, so indexing goes on.
            Logger.getInstance(FrameworkIndexingHandler.class).error(String.format("%s JSImplicitElement user string is defined in both %s and %s", otherKey, getClass().getName(),
                                                                                   otherHandler.getClass().getName()));
          }
        }
      }
      // This handler's own keys are returned even when clashes were logged.
      return myKeys;
    });

  /**
   * Final, so subclasses supply keys only through computeJSImplicitElementUserStringKeys and
   * cannot bypass the uniqueness check.
   */
  public @NotNull final Set<@NotNull String> getJSImplicitElementUserStringKeys() {
    return IMPLICIT_ELEMENT_USER_STRING_KEYS.getValue();
  }

  @NotNull
  protected Set<@NotNull String> computeJSImplicitElementUserStringKeys() {
    // The empty default claims no keys. It is also called for other handlers during their checks,
    // so overrides should have no side effects.
    return Collections.emptySet();
  }
}
