/*
 * Builds and caches, for each JavaScript or TypeScript scope node, a map from every declared or
 * assigned name to the tree elements that declare or assign it, and answers lookups that climb
 * from an element through its enclosing scopes. calcScopeNameUsage walks one caching scope once.
 * It stops at nested caching scopes, which it records as direct child scopes, and files
 * block-scoped variables under the innermost enclosing block. getScopeNamesUsages caches that
 * result on the scope, and block nodes are resolved through their nearest enclosing caching scope.
 * JSScopeDeclarationsAndAssignments keeps one name's elements in tree-walk order and locates the
 * one nearest a context by offset. The remaining helpers derive names, returned references,
 * initializers, language and project from the AST.
 */
package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6NamespaceExport;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportExportSpecifierAliasBase;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportExportSpecifierBase;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportedExportedDefaultBindingImpl;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImplicitModule;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptImportStatementImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptModuleImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptPropertySignatureImpl;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSClassBase;
import com.intellij.lang.javascript.psi.impl.JSBinaryExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSDefinitionExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSPropertyImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSVariableBaseImpl;
import com.intellij.lang.javascript.types.JSEmbeddedContentElementType;
import com.intellij.lang.javascript.types.JSFileElementType;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.psi.impl.source.tree.RecursiveTreeElementWalkingVisitor;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.CommonProcessors;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTreeUtil {
  private static final Logger LOG = Logger.getInstance(JSTreeUtil.class);

  /**
   * The token sets are created when this nested class is first used, following Java class
   * initialization rules.
   */
  static class ScopeTypesHolder {
    /**
     * Element types that get their own cached JSScopeNamesUsages: scope elements, every file
     * element type from JSFileElementType.getAll, and embedded contents.
     */
    private static final TokenSet SCOPE_TYPES_FOR_CACHING = TokenSet.orSet(
      JSExtendedLanguagesTokenSetProvider.SCOPE_ELEMENTS,
      TokenSet.create(JSFileElementType.getAll().values().toArray(IElementType.EMPTY_ARRAY)),
      JSExtendedLanguagesTokenSetProvider.EMBEDDED_CONTENTS
    );

    /**
     * Block statements plus for and for-in statements; block-scoped variables under these are kept
     * per block rather than in the enclosing caching scope's root map.
     */
    static final TokenSet BLOCK_SCOPE_TYPES = TokenSet.orSet(
      JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS,
      TokenSet.create(JSElementTypes.FOR_STATEMENT, JSElementTypes.FOR_IN_STATEMENT)
    );

    /**
     * Union of both sets; any of these types is accepted by getDeclarationsAndAssignmentsInScope
     * and checked by the scope-climbing walks.
     */
    static final TokenSet SCOPE_TYPES = TokenSet.orSet(SCOPE_TYPES_FOR_CACHING, BLOCK_SCOPE_TYPES);
  }

  /**
   * The scope must be a caching type, as asserted below; the result covers its subtree minus
   * nested caching scopes.
   */
  @NotNull
  private static JSScopeNamesUsages calcScopeNameUsage(@NotNull final CompositeElement scope) {
    LOG.assertTrue(ScopeTypesHolder.SCOPE_TYPES_FOR_CACHING.contains(scope.getElementType()));

    final JSScopeNamesUsages result = new JSScopeNamesUsages();

    // Mirrors the open block nodes during the walk: pushed in visitNode and popped in
    // elementFinished, so peek() is always the innermost block around the current element.
    final ArrayDeque<TreeElement> blocksStack = new ArrayDeque<>();
    //noinspection ConstantConditions
    scope.acceptTree(new RecursiveTreeElementWalkingVisitor() {
      @Override
      protected void visitNode(TreeElement element) {
        // The root is itself a caching type, so without this early descent the check further down
        // would treat it as a nested scope and skip its contents.
        if (element == scope) {
          super.visitNode(element);
          return;
        }
        IElementType type = element.getElementType();
        if (ScopeTypesHolder.BLOCK_SCOPE_TYPES.contains(type)) {
          blocksStack.push(element);
        }

        // Names are recorded before the nested-scope check, so a nested function's or class's own
        // name lands in this scope even though its body is skipped.
        String declaredName = getDeclaredOrAssignedName(element);
        if (declaredName != null) {
          Map<String, JSScopeDeclarationsAndAssignments> usages = result.rootUsages;
          // Only variables for which hasBlockScope holds, and which sit inside at least one block,
          // go to blockUsages under the innermost block; everything else, including such a
          // variable with no enclosing block, goes to rootUsages.
          if (JSExtendedLanguagesTokenSetProvider.VARIABLES.contains(type) && !blocksStack.isEmpty() && JSVariableBaseImpl.hasBlockScope(element)) {
            //noinspection unchecked
            usages = result.blockUsages.computeIfAbsent(blocksStack.peek(), it -> new THashMap());
          }

          JSScopeDeclarationsAndAssignments declaredNameUsage =
            usages.computeIfAbsent(declaredName, it -> new JSScopeDeclarationsAndAssignments());
          // Elements are appended in the walk's pre-order, so start offsets within each list never
          // decrease; findNearestDefinitionIndex's binary search depends on this.
          declaredNameUsage.add((CompositeElement)element);
        }

        // A nested caching scope is noted in directChildScopes and not descended, so its inner
        // names appear only in its own cached usages.
        if (ScopeTypesHolder.SCOPE_TYPES_FOR_CACHING.contains(type)) {
          if (element instanceof CompositeElement) {
            result.directChildScopes.add((CompositeElement)element);
          }
        }
        else {
          super.visitNode(element);
        }
      }

      @Override
      protected void elementFinished(@NotNull ASTNode element) {
        // Each block push is matched here when its subtree finishes; the assert checks that pushes
        // and pops nest.
        if (ScopeTypesHolder.BLOCK_SCOPE_TYPES.contains(element.getElementType())) {
          TreeElement pop = blocksStack.pop();
          LOG.assertTrue(element == pop);
        }
      }
    });
    // Every block pushed during the walk must have been popped by the end.
    LOG.assertTrue(blocksStack.isEmpty());
    return result;
  }

  /**
   * Whether a direct child statement of the node is the 'use strict' directive, in either quote
   * style (the same test JSScopeNamesCache uses).
   */
  public static boolean hasUseStrictPragma(@NotNull ASTNode node) {
    // Every direct child is scanned, not only a leading prologue, so a 'use strict' statement
    // placed after other statements still counts.
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getElementType() != JSElementTypes.EXPRESSION_STATEMENT) continue;
      ASTNode expression = child.getFirstChildNode();
      if (expression != null && expression.getElementType() == JSElementTypes.LITERAL_EXPRESSION &&
          ("'use strict'".equals(expression.getText()) || "\"use strict\"".equals(expression.getText()))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Climbs from scopeElement itself to the root and checks each scope-typed node's cached usages.
   * Passing false ignores bare assignments, so with only `x = 1` in scope the result is false,
   * while `var x` makes it true.
   */
  public static boolean definedInScopeAndUp(@NotNull String name, @NotNull ASTNode scopeElement) {
    for (ASTNode parent = scopeElement; parent != null; parent = parent.getTreeParent()) {
      IElementType parentType = parent.getElementType();
      if (ScopeTypesHolder.SCOPE_TYPES.contains(parentType)) {
        JSScopeDeclarationsAndAssignments declarationsAndAssignments = getDeclarationsAndAssignmentsInScope(name, (CompositeElement)parent);
        if (declarationsAndAssignments.hasDeclarationOrAssignment(false)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Counts assignments too, and hands each scope's non-empty entry to processor from innermost to
   * outermost. Returns false as soon as processor returns false. A null name merges all names of
   * each scope.
   */
  public static boolean processDeclarationsAndAssignmentsInScopeAndUp(@Nullable String name,
                                                                      @NotNull ASTNode scopeElement,
                                                                      @NotNull Processor<? super JSScopeDeclarationsAndAssignments> processor) {
    for (ASTNode parent = scopeElement; parent != null; parent = parent.getTreeParent()) {
      IElementType parentType = parent.getElementType();
      if (ScopeTypesHolder.SCOPE_TYPES.contains(parentType)) {
        JSScopeDeclarationsAndAssignments declarationsAndAssignments = getDeclarationsAndAssignmentsInScope(name, (CompositeElement)parent);
        if (declarationsAndAssignments.hasDeclarationOrAssignment(true) &&
            !processor.process(declarationsAndAssignments)) {
          return false;
        }
      }
    }
    return true;
  }

  @Nullable
  public static JSScopeDeclarationsAndAssignments getDeclarationsAndAssignmentsInScopeAndUp(
    @NotNull String name, @NotNull ASTNode scopeElement) {
    // FindFirstProcessor keeps the first value it sees and returns false, so the walk stops at the
    // innermost scope that has the name; the result is null when no scope has it.
    CommonProcessors.FindFirstProcessor<JSScopeDeclarationsAndAssignments> processor =
      new CommonProcessors.FindFirstProcessor<>();
    //noinspection unchecked
    processDeclarationsAndAssignmentsInScopeAndUp(name, scopeElement, (Processor)processor);
    return processor.getFoundValue();
  }

  @NotNull
  public static JSScopeDeclarationsAndAssignments getDeclarationsAndAssignmentsInScope(@Nullable String name,
                                                                                       @NotNull CompositeElement scope) {
    // Precondition: scope must be a scope or block type; blocks are answered from their enclosing
    // caching scope's cache.
    assert ScopeTypesHolder.SCOPE_TYPES.contains(scope.getElementType()) : scope.getElementType() + " doesn't provide scope";

    return getDeclarationsAndAssignmentsInCodeBlockInner(scope, name);
  }

  @NotNull
  private static JSScopeDeclarationsAndAssignments getDeclarationsAndAssignmentsInCodeBlockInner(@NotNull CompositeElement scope,
                                                                                                 @Nullable String name) {
    Map<String, JSScopeDeclarationsAndAssignments> scopeNameUsage = getScopeNameUsage(scope);

    // A name absent from the map yields the shared EMPTY instance rather than null.
    if (name != null) {
      JSScopeDeclarationsAndAssignments assignments = scopeNameUsage.get(name);
      final JSScopeDeclarationsAndAssignments found =
        assignments != null ? assignments : JSScopeDeclarationsAndAssignments.EMPTY;

      return found;
    }

    // With no name, a fresh entry concatenates every name's elements, taking the names in the
    // map's iteration order.
    JSScopeDeclarationsAndAssignments result = new JSScopeDeclarationsAndAssignments();

    for (JSScopeDeclarationsAndAssignments nameUsages : scopeNameUsage.values()) {
      result.myElements.addAll(nameUsages.myElements);
    }

    return result;
  }

  @NotNull
  private static Map<String, JSScopeDeclarationsAndAssignments> getScopeNameUsage(@NotNull CompositeElement scopeOrBlock) {
    // A block node has no cache of its own, so its usages are read from the nearest enclosing
    // caching scope.
    ASTNode baseScope = scopeOrBlock;
    if (ScopeTypesHolder.BLOCK_SCOPE_TYPES.contains(scopeOrBlock.getElementType())) {
      baseScope = TreeUtil.findParent(scopeOrBlock, ScopeTypesHolder.SCOPE_TYPES_FOR_CACHING);
    }
    // No caching ancestor was found, or it is not composite, so there is nothing to look up.
    if (!(baseScope instanceof CompositeElement)) {
      return Collections.emptyMap();
    }

    CompositeElement scope = (CompositeElement)baseScope;
    JSScopeNamesUsages scopeNamesUsages = getScopeNamesUsages(scope);

    // The caching scope itself gets its root map; a block gets its entry in blockUsages, or an
    // empty map if it held no block-scoped variables.
    Map<String, JSScopeDeclarationsAndAssignments> map =
      scope == scopeOrBlock ? scopeNamesUsages.rootUsages : scopeNamesUsages.blockUsages.getOrDefault(scopeOrBlock, Collections.emptyMap());
    return map;
  }

  @NotNull
  public static JSScopeNamesUsages getScopeNamesUsages(CompositeElement scope) {
    // Non-caching types get the shared empty instance instead of a cache.
    if (!ScopeTypesHolder.SCOPE_TYPES_FOR_CACHING.contains(scope.getElementType())) {
      return JSScopeNamesUsages.EMPTY;
    }

    // The value is cached on the scope with its PSI as the dependency, so calcScopeNameUsage runs
    // once per scope until that dependency changes.
    return CachedValuesManager.getManager(scope.getManager().getProject()).getCachedValue(scope, () -> CachedValueProvider.Result
      .create(calcScopeNameUsage(scope), scope.getPsi()));
  }

  /**
   * Maps a node to the name it introduces into its scope, chosen by element type, or returns null
   * when it introduces none.
   */
  @Nullable
  public static String getDeclaredOrAssignedName(@NotNull TreeElement element) {
    ASTNode identifier = null;
    IElementType type = element.getElementType();

    if (JSExtendedLanguagesTokenSetProvider.VARIABLES.contains(type)) {
      identifier = JSVariableBaseImpl.findVariableNameIdentifier(element);
    }
    else if (JSElementTypes.FUNCTION_DECLARATIONS.contains(type) ||
        type == JSStubElementTypes.FUNCTION_SIGNATURE ||
        type == FlowJSElementTypes.FUNCTION_SIGNATURE) {
      identifier = JSPsiImplUtils.findNameIdentifierOfFunction(element);
    }
    else if (type == JSStubElementTypes.DEFINITION_EXPRESSION) {
      ASTNode expressionNode = JSDefinitionExpressionImpl.getExpressionNode(element);
      if (expressionNode != null && expressionNode.getElementType() == JSElementTypes.REFERENCE_EXPRESSION) {
        // Only unqualified targets count: `a = 1` yields a, while `o.a = 1` yields null.
        if (JSReferenceExpressionImpl.getQualifierNode(expressionNode) == null) {
          identifier = JSReferenceExpressionImpl.getNameElement(expressionNode);
        }
      }
    }
    else if (JSExtendedLanguagesTokenSetProvider.CLASSES.contains(type) ||
             type == JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS) {
      identifier = JSClassBase.findNameIdentifier(element);
    }
    else if (type == ES6ElementTypes.IMPORT_SPECIFIER || type == ES6ElementTypes.EXPORT_SPECIFIER) {
      // A specifier with an alias yields null here, because its alias node is a separate element
      // matched by its own branch below.
      if (null == element.findChildByType(ES6ElementTypes.IMPORT_SPECIFIER_ALIAS) &&
          null == element.findChildByType(ES6ElementTypes.EXPORT_SPECIFIER_ALIAS)) {
        identifier = ES6ImportExportSpecifierBase.getDeclarationNameElement(element);
      }
    }
    else if (type == JSStubElementTypes.TYPESCRIPT_MODULE) {
      identifier = TypeScriptModuleImpl.findNameIdentifier(element);
      // Quoted module names such as `declare module "x"` introduce no scope name, so they yield
      // null.
      if (identifier != null && StringUtil.isQuotedString(identifier.getText())) {
        identifier = null;
      }
    }
    else if (type == TypeScriptElementTypes.IMPLICIT_MODULE) {
      // Implicit modules return the PSI name directly instead of reading an identifier node.
      return ((TypeScriptImplicitModule)element.getPsi()).getName();
    }
    else if (type == TypeScriptElementTypes.IMPORT_STATEMENT) {
      identifier = TypeScriptImportStatementImpl.findNameIdentifier(element);
    }
    else if (type == ES6ElementTypes.IMPORT_SPECIFIER_ALIAS || type == ES6ElementTypes.EXPORT_SPECIFIER_ALIAS) {
      identifier = ES6ImportExportSpecifierAliasBase.findNameIdentifier(element);
    }
    else if (type == ES6ElementTypes.IMPORTED_BINDING || type == ES6ElementTypes.EXPORTED_DEFAULT_BINDING) {
      identifier = ES6ImportedExportedDefaultBindingImpl.findNameIdentifier(element);
    }
    else if (type == ES6ElementTypes.NAMESPACE_EXPORT) {
      identifier = ((ES6NamespaceExport)element.getPsi()).findNameIdentifier();
    }
    else if (type == TypeScriptElementTypes.PROPERTY_SIGNATURE) {
      identifier = TypeScriptPropertySignatureImpl.findNameIdentifier(element);
    }
    else if (JSStubElementTypes.CALL_SIGNATURE != type && TypeScriptElementTypes.INDEX_SIGNATURE != type) {
      assert !JSStubBasedPsiTreeUtil.DECLARATIONS_TOKEN_SET.contains(type) : type + " is not handled";
    }

    return identifier != null ? identifier.getText() : null;
  }

  /**
   * Skips this scope's own root names and checks only the caching scopes nested beneath it.
   */
  public static boolean hasDeclarationOrAssignmentInNestedScopes(@NotNull final CompositeElement scope, @NotNull final String name) {
    return hasDeclarationOrAssignmentInScopeAndNestedScopes(scope, name, true);
  }

  /**
   * Recurses through directChildScopes, and descendants always include their own root names. Only
   * rootUsages are consulted, so blockUsages entries are not checked.
   */
  public static boolean hasDeclarationOrAssignmentInScopeAndNestedScopes(
    @NotNull final CompositeElement scope, @NotNull final String name, final boolean nestedOnly
  ) {
    JSScopeNamesUsages usages = getScopeNamesUsages(scope);
    if (!nestedOnly) {
      JSScopeDeclarationsAndAssignments assignments = usages.rootUsages.get(name);
      if (assignments != null && assignments.hasDeclarationOrAssignment(true)) return true;
    }

    for (CompositeElement nested : usages.directChildScopes) {
      if (hasDeclarationOrAssignmentInScopeAndNestedScopes(nested, name, false)) return true;
    }
    return false;
  }

  public static Language getLanguage(@NotNull ASTNode element) {
    // An enclosing embedded content whose element type forces a dialect takes precedence over the
    // file's language.
    ASTNode embeddedContent = TreeUtil.findParent(element, JSExtendedLanguagesTokenSetProvider.EMBEDDED_CONTENTS);
    if (embeddedContent != null) {
      JSEmbeddedContentElementType type = ObjectUtils.tryCast(embeddedContent.getElementType(), JSEmbeddedContentElementType.class);
      JSLanguageDialect forcedLanguage;
      if (type != null && (forcedLanguage = type.getForcedLanguage()) != null) {
        return forcedLanguage;
      }
    }
    FileElement fileElement = element instanceof TreeElement ? TreeUtil.getFileElement((TreeElement)element) : null;
    // Returns null when the node is not a TreeElement or has no file element.
    return fileElement != null ? fileElement.getElementType().getLanguage() : null;
  }

  /**
   * Cached per function PSI, with the function as the dependency.
   */
  @NotNull
  public static Set<String> findReturnedReferences(@NotNull final CompositeElement function) {
    //noinspection unchecked
    return CachedValuesManager.getCachedValue(
      function.getPsi(),
      () -> CachedValueProvider.Result.create(calculateReturnedReferences(function), function.getPsi())
    );
  }

  /**
   * Collects unqualified reference names read inside return statements, leaving out references
   * whose parent is a call expression. For example, `return f() + y;` yields {y}.
   */
  private static Set<String> calculateReturnedReferences(@NotNull final TreeElement function) {
    final Set<String> referencedNames = new THashSet<>();

    new RecursiveTreeElementWalkingVisitor() {
      // Counts the return statements enclosing the current node; it is raised in visitNode and
      // lowered in elementFinished.
      int inReturnStatement;

      @Override
      protected void visitNode(TreeElement element) {
        if (element == function) {
          super.visitNode(element);
          return;
        }

        IElementType type = element.getElementType();
        if (type == JSStubElementTypes.RETURN_STATEMENT) {
          inReturnStatement++;
        }
        else {
          // Nested functions outside any return are skipped entirely, so their own returns are not
          // collected; a function inside a return is descended.
          if (JSElementTypes.FUNCTION_DECLARATIONS.contains(type)
              || JSElementTypes.FUNCTION_EXPRESSIONS.contains(type)) {
            if (inReturnStatement == 0) {
              return;
            }
          }
          else {
            // Expressions outside a return are not descended, while statements are, so returns
            // nested in ifs or loops are still reached.
            if (JSExtendedLanguagesTokenSetProvider.EXPRESSIONS.contains(type)) {
              if (inReturnStatement <= 0) {
                return;
              }

              if (type == JSElementTypes.REFERENCE_EXPRESSION &&
                  JSReferenceExpressionImpl.getQualifierNode(element) == null &&
                  element.getTreeParent().getElementType() != JSStubElementTypes.CALL_EXPRESSION) {
                // The last child of an unqualified reference is its name token.
                referencedNames.add(element.getLastChildNode().getText());
              }
            }
          }
        }
        super.visitNode(element);
      }

      @Override
      protected void elementFinished(@NotNull ASTNode element) {
        if (element.getElementType() == JSStubElementTypes.RETURN_STATEMENT) {
          inReturnStatement--;
        }
      }
    }.visitNode(function);
    return referencedNames;
  }

  /**
   * Only variables and properties yield a name; every other type, or a missing identifier, gives
   * null.
   */
  @Nullable
  public static String getName(@NotNull ASTNode namedElement) {
    final IElementType type = namedElement.getElementType();
    if (JSExtendedLanguagesTokenSetProvider.VARIABLES.contains(type)) {
      ASTNode identifier = JSVariableBaseImpl.findVariableNameIdentifier(namedElement);
      if (identifier != null) return identifier.getText();
    }
    else if (JSExtendedLanguagesTokenSetProvider.PROPERTIES.contains(type)) {
      ASTNode identifier = JSPropertyImpl.findNameIdentifier(namedElement);
      if (identifier != null) return identifier.getText();
    }

    return null;
  }

  /**
   * Per-scope result of calcScopeNameUsage; EMPTY is returned for types that are not cached.
   */
  public static final class JSScopeNamesUsages {

    static final JSScopeNamesUsages EMPTY = new JSScopeNamesUsages();

    @NotNull
    public Map<String, JSScopeDeclarationsAndAssignments> rootUsages;
    @NotNull
    public Map<TreeElement, Map<String, JSScopeDeclarationsAndAssignments>> blockUsages;

    /**
     * The nearest nested caching scopes, walked by
     * hasDeclarationOrAssignmentInScopeAndNestedScopes.
     */
    Set<CompositeElement> directChildScopes = ContainerUtil.newHashSet();

    public JSScopeNamesUsages() {
      rootUsages = new THashMap<>();
      blockUsages = new THashMap<>();
    }
  }

  public static boolean withinWithStatement(@NotNull ASTNode element) {
    // True when a with statement encloses the element at any depth.
    return TreeUtil.findParent(element, JSElementTypes.WITH_STATEMENT) != null;
  }

  public static Project getProject(@NotNull ASTNode node) {
    ASTNode parent = node;
    // Climbs to the root node and asks its PSI for the project.
    do {
      node = parent;
      parent = parent.getTreeParent();
    }
    while (parent != null);
    PsiElement psi = node.getPsi();
    final Project project = psi.getProject();
    return project;
  }

  /**
   * For a property, the result is its first expression child. For a definition expression, it is
   * the right operand of the enclosing assignment. For other owners, it is the first expression
   * after `=`, so `var x = a + b` gives `a + b`. An assignment expression itself gives null.
   */
  public static ASTNode getInitializerNode(ASTNode ownerNode) {
    ASTNode initializer = null;
    final IElementType elementType = ownerNode.getElementType();

    if (JSExtendedLanguagesTokenSetProvider.PROPERTIES.contains(elementType)) {
      initializer = ownerNode.findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
    }
    else if (elementType == JSStubElementTypes.DEFINITION_EXPRESSION) {
      final ASTNode parent = ownerNode.getTreeParent();
      if (parent != null && parent.getElementType() == JSStubElementTypes.ASSIGNMENT_EXPRESSION) {
        initializer = JSBinaryExpressionImpl.getROperandNode(parent);
      }
    }
    else if (elementType != JSStubElementTypes.ASSIGNMENT_EXPRESSION) {
      // the initializer is the expression following '='
      final ASTNode child = ownerNode.findChildByType(JSTokenTypes.EQ);
      // Without an `=` token there is no initializer, and null is returned.
      if (child != null) {
        initializer = ownerNode.findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS, child);
      }
    }
    return initializer;
  }

  /**
   * Elements that declare or assign one name within one scope or block, in tree-walk order.
   */
  public static class JSScopeDeclarationsAndAssignments {
    static final JSScopeDeclarationsAndAssignments EMPTY = new JSScopeDeclarationsAndAssignments();
    @NotNull private final List<CompositeElement> myElements = new SmartList<>();

    /**
     * With true, any element counts. With false, at least one element must be something other than
     * a definition expression, that is, a declaration rather than a plain assignment.
     */
    public boolean hasDeclarationOrAssignment(boolean includeAssignments) {
      if (includeAssignments) return !myElements.isEmpty();
      for (int i = 0, size = myElements.size(); i < size; i++) {
        CompositeElement element = myElements.get(i);
        if (element.getElementType() != JSStubElementTypes.DEFINITION_EXPRESSION) {
          return true;
        }
      }

      return false;
    }

    public void add(@NotNull CompositeElement element) {
      myElements.add(element);
    }

    /**
     * Uses binary search to find the last element starting at or before the context. The search
     * returns -(insertion)-1 on a miss, and -i-2 turns that into insertion-1. For example, with
     * elements at offsets 10, 40 and 90 and a context at 50, the search returns -3, so i becomes
     * 1.
     */
    private int findNearestDefinitionIndex(@NotNull ASTNode context) {
      if (myElements.isEmpty()) return -1;

      // A single element is returned without the containment check below.
      if (myElements.size() == 1) return 0;

      // Orders by start offset; at an equal start, the shorter, inner node sorts first.
      int i = Collections.binarySearch(myElements, context, (o1, o2) -> {
        int o1Start = o1.getStartOffset();
        int o2Start = o2.getStartOffset();

        if (o1Start < o2Start) {
          return -1;
        }
        else if (o2Start < o1Start) {
          return 1;
        }
        // find innermost one
        int o1Length = o1.getTextLength();
        int o2Length = o2.getTextLength();
        if (o1Length < o2Length) {
          return -1;
        }
        else if (o2Length < o1Length) {
          return 1;
        }

        return 0;
      });
      if (i < 0) i = -i - 2;
      // A context before every element gives -1 here, which is clamped to the first element.
      i = Math.max(i, 0);

      CompositeElement element = myElements.get(i);
      // A definition expression is tested through its parent assignment, so the whole assignment's
      // range counts.
      if (element.getElementType() == JSStubElementTypes.DEFINITION_EXPRESSION) {
        element = element.getTreeParent();
      }
      // If the chosen element's range contains the context, the previous element is taken instead.
      // In the example above, if the element at 40 spans the context, the result is index 0.
      return element.getTextRange().contains(context.getTextRange()) && i > 0 ? i - 1 : i;
    }

    @Nullable
    public CompositeElement findNearestDefinition(@NotNull ASTNode context) {
      int i = findNearestDefinitionIndex(context);
      return i >= 0 ? myElements.get(i) : null;
    }

    /**
     * Visits from the nearest index, or from 0 when searchContext is false, through the end, then
     * wraps to the elements before it, so each element is offered once. Returns false as soon as
     * processor returns false, and true when the list is empty.
     */
    public boolean processFromNearest(@NotNull ASTNode context, @NotNull PsiScopeProcessor processor, boolean searchContext) {
      int start = searchContext ? findNearestDefinitionIndex(context) :
                  myElements.isEmpty() ? -1 : 0;
      if (start == -1) return true;

      for (int i = start; i < myElements.size(); i++) {
        PsiElement psi = myElements.get(i).getPsi();
        if (!processor.execute(psi, ResolveState.initial())) {
          return false;
        }
      }
      for (int i = 0; i < start; i++) {
        if (!processor.execute(myElements.get(i).getPsi(), ResolveState.initial())) {
          return false;
        }
      }
      return true;
    }

    /**
     * Returns the backing list itself, so callers see later additions.
     */
    @NotNull
    public List<CompositeElement> getElements() {
      return myElements;
    }
  }
}
