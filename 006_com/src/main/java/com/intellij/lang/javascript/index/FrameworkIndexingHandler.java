package com.intellij.lang.javascript.index;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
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
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.stubs.JSClassStub;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElementStructure;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileStubBuilder;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handler that allows to provide additional index data from framework-related elements.
 * Implementations can be registered in the 'JavaScript.frameworkIndexingHandler' extension point
 */
@SuppressWarnings("DeprecatedIsStillUsed")
public abstract class FrameworkIndexingHandler {

  /**
   * Handlers are registered as beans under this extension point name. Each bean's handler and
   * optional version are read through it.
   */
  public static final ExtensionPointName<FrameworkIndexingHandlerEP> EP_NAME = ExtensionPointName.create("JavaScript.frameworkIndexingHandler");
  /**
   * Shared immutable empty list returned whenever a file disables handlers. Callers must not add
   * to the result of getExtensions.
   */
  private static final List<FrameworkIndexingHandler> EMPTY_LIST = Collections.emptyList();

  public static List<FrameworkIndexingHandler> getIndexingHandlers() {
    // One handler per registered bean, in the extension list's order. A new list is built on every
    // call.
    return ContainerUtil.map(EP_NAME.getExtensionList(), FrameworkIndexingHandlerEP::getHandler);
  }

  /**
   * Do indexing for file, result available from {@link JSFileCachedData}
   *
   * @param file - current file,
   * @param data - collector for data
   */
  public void processFile(@NotNull JSFile file, @NotNull JSFileCachedData data) {
  }

  /**
   * Do indexing for file. Handlers can specify list of names in {@link FrameworkIndexingHandler#interestedProperties()}
   * to process them
   *
   * @param file - current file,
   * @param indexBuilder  - collector for data
   */
  public void processFile(@NotNull JSFile file, @NotNull JSIndexContentBuilder indexBuilder) {
  }

  /**
   *  Do indexing for property with name form {@link FrameworkIndexingHandler#interestedProperties()}
   * @param name - property name
   * @param property - property literal
   * @param outData - collector for data
   * @return - false if caller should stop processing
   */
  public boolean processProperty(@Nullable String name, @NotNull JSProperty property, @NotNull JSElementIndexingData outData) {
    // The default lets the caller continue with the remaining properties.
    return true;
  }

  /** Do indexing for a property whose name this handler is interested in, into the file's single custom entries. */
  public void processProperty(@NotNull JSProperty property, @NotNull Map<String, String> customSingleEntries) {
  }

  /**
   * List interested for indexing event property names that possibly needs to {@link FrameworkIndexingHandler#processProperty(String, JSProperty, JSElementIndexingData)}
   * Matching is case sensitive
   * @return list of interested names
   */
  public String @NotNull [] interestedProperties() {
    return ArrayUtilRt.EMPTY_STRING_ARRAY;
  }

  /**
   * This method shouldn't be used in general because is executed on each property on each file being indexed.
   * To return some data use {@code JSIndexContentBuilder#addCompletionIdentifier(String)} method
   *
   * @param property  property to process
   * @param indexingData indexing result
   * @return indexing result, null if didn't create any data
   */
  @Nullable
  public JSElementIndexingData processAnyProperty(@NotNull JSProperty property, @Nullable JSElementIndexingData indexingData) {
    // The incoming data passes through unchanged, so a null argument yields null.
    return indexingData;
  }

  /**
   *  Builder can contain some data to index in elements different phase, like {@code JSImplicitElementStructure}
   *  Method can be called if handler returns true {@code  on canProcessCustomElement(customElement: PsiElement)} call.
   * @param customElement custom element to process
   * @param builder collector for data
   * @return true by default
   */
  public boolean processCustomElement(@NotNull PsiElement customElement, @NotNull JSIndexContentBuilder builder) {
    return true;
  }

  /**
   *
   * @param element custom element
   * @return true is handler require a callback invocation
   */
  public boolean canProcessCustomElement(@NotNull PsiElement element) {
    // False by default, so processCustomElement is reached only for handlers that override this.
    return false;
  }

  /**
   *
   * @return handler's implicit method names for indexing
   */
  public String @NotNull [] implicitProviderMethodNames() {
    return interestedMethodNames();
  }

  /** The names of the methods whose string arguments this handler's literal providers index (the older name of implicitProviderMethodNames). */
  public String @NotNull [] interestedMethodNames() {
    return ArrayUtilRt.EMPTY_STRING_ARRAY;
  }

  /**
   * Called only after {@link FrameworkIndexingHandler#processCallExpression(JSCallExpression, JSElementIndexingData)}
   * so all classes are indexed and prerequisites are passed.
   * @return handler's inheritance method names, e.g Polymer({@literal ...} ), Polymer.Class({@literal ...})
   */
  public String @NotNull [] inheritanceMethodNames() {
    return ArrayUtilRt.EMPTY_STRING_ARRAY;
  }

  /**
   * Method process class level indexing data
   * @param callExpression - expression to process
   * @param outData  - result
   */
  public void processCallExpression(JSCallExpression callExpression, @NotNull JSElementIndexingData outData) {
  }

  /** Do indexing for a call expression of the file, into the file's index content. */
  public void processCallExpression(JSCallExpression callExpression, @NotNull JSIndexContentBuilder indexBuilder) {
  }

  /** Do indexing for a call expression the symbol visitor meets, declaring what it finds through the visitor. */
  public void processCallExpression(JSCallExpression callExpression, @NotNull JSSymbolVisitor visitor) {
  }

  /** Do indexing for a variable the symbol visitor meets, declaring what it finds through the visitor. */
  public void processVariable(com.intellij.lang.javascript.psi.JSVariable variable, @NotNull JSSymbolVisitor visitor) {
  }

  /** Do indexing for the value of a property named in interestedProperties that the symbol visitor meets; false if the visitor should not walk the value. */
  public boolean processProperty(@Nullable String name, @Nullable com.intellij.lang.javascript.psi.JSElement value, @NotNull JSSymbolVisitor visitor) {
    return true;
  }

  /**
   * Allows to specify if callExpression in interest of handlers, to process it using
   * {@link FrameworkIndexingHandler#inheritanceMethodNames()} and {@link FrameworkIndexingHandler#implicitProviderMethodNames()}
   */
  public boolean shouldCreateStubForCallExpression(ASTNode node) {
    // All three stub checks default to false, so a handler causes no extra stubs unless it opts
    // in.
    return false;
  }

  public boolean shouldCreateStubForLiteral(ASTNode node) {
    return false;
  }

  public boolean shouldCreateStubForArrayLiteral(ASTNode node) {
    return false;
  }

  /**
   * Controls creation of {@link JSLiteralStub}, {@link JSArrayLiteralExpressionStub} stubs
   */
  public boolean hasSignificantValue(@NotNull JSLiteralExpression expression) {
    return false;
  }

  /**
   * Requites specific property in object literal and resolve context
   * @param objectLiteralExpression - object literal
   * @param returnPropertiesNamespace - first property value
   * @return proper context
   */
  @Nullable
  public String resolveContextFromProperty(JSObjectLiteralExpression objectLiteralExpression, boolean returnPropertiesNamespace) {
    // Null means no context could be derived from the literal.
    return null;
  }

  /** For an object literal, the two-argument form without the properties' namespace; null for anything else. */
  @Nullable
  public String resolveContextFromProperty(PsiElement element) {
    return element instanceof JSObjectLiteralExpression ? resolveContextFromProperty((JSObjectLiteralExpression)element, false) : null;
  }

  @Nullable
  public JSElementIndexingData processJSDocComment(@NotNull JSDocComment comment, @Nullable JSElementIndexingData outData) {
    return outData;
  }

  /** Do indexing for a doc comment of the file, into the file's index content. */
  public void processJSDocComment(@NotNull JSDocComment comment, @NotNull JSIndexContentBuilder indexBuilder) {
  }

  /**
   * Any handler on which this is called must override it. With assertions enabled the default
   * throws AssertionError; otherwise it returns null.
   */
  public JSLiteralImplicitElementProvider createLiteralImplicitElementProvider(@NotNull String calledMethodName) {
    assert false: calledMethodName + " not implemented for " + this.getClass();
    return null;
  }

  @Nullable
  public JSLiteralImplicitElementCustomProvider createLiteralImplicitElementCustomProvider() {
    return null;
  }

  /**
   * Extension point to handle cases, when default algorithm for type resolution for special elements fails, or provides expensive results,
   * e.g {@link FrameworkIndexingHandler#getExportsInnerAliasType} or {@link FrameworkIndexingHandler#addTypeFromResolveResult}
   * should be called earlier.
   * As soon as we found resolve result but could not process it, probably this was done by specific framework handling algorithm
   * @param jsEvaluators evaluator
   * @param resolveResult resolve result
   * @return true if hasSomeType is true or handled
   */
  @Deprecated
  public boolean addTypeFromResolveResult(JSTypeEvaluator jsEvaluators, PsiElement resolveResult, boolean hasSomeType) {
    // The deprecated overload never claims a type; the non-deprecated one below has the same
    // default.
    return false;
  }

  /**
   * Extension point to handle cases, when default algorithm for type resolution for special elements fails, or provides expensive results,
   * e.g {@link FrameworkIndexingHandler#getExportsInnerAliasType(JSQualifiedName, JSTypeSource)}
   * should be called earlier.
   * As soon as we found resolve result but could not process it, probably this was done by specific framework handling algorithm
   * @param evaluator evaluator
   * @param context jsContext
   * @param result resolve result
   * @return true if should be handled
   */
  public boolean addTypeFromResolveResult(@NotNull JSTypeEvaluator evaluator,
                                          @NotNull JSEvaluateContext context,
                                          @NotNull PsiElement result) {
    return false;
  }


  /**
   * This key is used fot {@code  StubIndex.getElements(final StubIndexKey<Key, Psi> indexKey, final Key key,...)}
   * @param elementToIndex element that is used for indexing
   * @return Key that can be used to get data back from indexing in {@link FrameworkIndexingHandler#processFile(JSFile, JSIndexContentBuilder)}
   * and following methods
   */
  @Nullable
  public String getCustomStringIndexKey(@NotNull final PsiElement elementToIndex) {
    return null;
  }

  @Deprecated
  protected int getVersion() {
    //noinspection unchecked
    FrameworkIndexingHandlerEP ep = ContainerUtil.find(EP_NAME.getExtensionList(), it -> it.implementationClass.equals(getClass().getName()));
    // A missing bean or missing version gives 1. A version that is not a decimal integer makes
    // Integer.parseInt throw NumberFormatException.
    return ep != null && ep.version != null ? Integer.parseInt(ep.version) : 1;
  }

  @Nullable
  public PsiElement findModule(@NotNull final PsiElement result) {
    return null;
  }

  /**
   * Combines the base version with every registered bean's version. If the base is 10 and two
   * beans report 1 and 3, the total is 14. Changing, adding or removing any handler version
   * changes the total.
   */
  static int computeTotalVersion(int standardVersion) {
    int result = standardVersion;
    //noinspection deprecation,unchecked
    for (FrameworkIndexingHandlerEP ep : EP_NAME.getExtensionList()) {
      result += ep.getVersion();
    }
    return result;
  }

  public boolean indexImplicitElement(@NotNull JSImplicitElementStructure element, @Nullable IndexSink sink) {
    return false;
  }

  /** Indexes a built implicit element; by default as its structure. */
  public boolean indexImplicitElement(@NotNull com.intellij.lang.javascript.psi.stubs.JSImplicitElement element, @Nullable IndexSink sink) {
    return indexImplicitElement((JSImplicitElementStructure)element, sink);
  }

  public void indexClassStub(@NotNull JSClassStub<?> jsClassStub, @NotNull IndexSink sink) {
  }

  public void addContextType(BaseJSSymbolProcessor.TypeInfo sources, PsiElement resolveResult) {
  }

  public void addContextNames(PsiElement element, List<String> elements) {
  }

  @Nullable
  public JSElementIndexingDataImpl processDecorator(@NotNull ES6Decorator decorator, @Nullable JSElementIndexingDataImpl data) {
    return data;
  }

  /** As for an ES6 decorator: the data of the handlers before, unchanged unless a handler adds to it. */
  @Nullable
  public JSElementIndexingDataImpl processDecorator(@NotNull com.intellij.lang.javascript.psi.ecma6.ES7Decorator decorator, @Nullable JSElementIndexingDataImpl data) {
    return data;
  }

  @Nullable
  public JSElementIndexingDataImpl processClass(@NotNull JSClass jsClass, @Nullable JSElementIndexingDataImpl data) {
    return data;
  }

  @NotNull
  public static List<FrameworkIndexingHandler> getExtensions(final ASTNode node) {
    // The node must sit in a tree rooted at a file element. The loop stops only on an
    // IFileElementType and follows getTreeParent without a null check.
    ASTNode parent = node;
    while (true) {
      if (parent.getElementType() instanceof IFileElementType) break;
      parent = parent.getTreeParent();
    }
    return getExtensions(parent.getPsi());
  }

  @NotNull
  public static List<FrameworkIndexingHandler> getExtensions(final PsiElement element) {
    // When handlers are off, the shared empty list is returned instead of querying the extension
    // point.
    if (!allowsHandlers(element)) {
      return EMPTY_LIST;
    }
    return getIndexingHandlers();
  }

  public static boolean allowsHandlers(final PsiElement element) {
    // Handlers are off only when the containing file's ALLOW_HANDLERS is Boolean.FALSE. An unset
    // key allows them.
    return element.getContainingFile().getUserData(JSFileStubBuilder.ALLOW_HANDLERS) != Boolean.FALSE;
  }

  @Nullable
  public JSType getExportsInnerAliasType(@NotNull JSQualifiedName referenceName, @NotNull JSTypeSource typeSource) {
    return null;
  }

  /**
   * Allows to process {@link JSType} before add to the result. Is calls at the actual type offering time (see {@link JSTypeProcessor#addType},
   * {@link JSTypeProcessor#addType(JSType, PsiElement[])} and {@link JSTypeProcessor#replaceType})
   * Implementations should call {@link JSTypeProcessor#addType}, {@link JSTypeProcessor#addType(JSType, PsiElement[])} etc methods as needed
   * @param type - type to be added
   * @param context - JS context
   * @param processor - processor for result types
   * @return - true if should continue processing or false otherwise
   */
  public boolean processTypeBeforeAdd(@NotNull JSType type, @NotNull JSEvaluateContext context, @NotNull JSTypeProcessor processor) {
    // The default offers nothing to the processor itself and lets processing continue.
    return true;
  }
}
