/*
 * Collects and caches, per scope node, a map from each declared or assigned name to the nodes that
 * introduce it, and per function node the set of unqualified names read inside its return
 * statements. Both caches keep a CachedValue in the node's user data, which is recomputed when
 * that node's modification count changes. Lookups climb from a node through enclosing scope-type
 * nodes until one records the name. JSScopeDeclarationsAndAssignments then picks the entry nearest
 * a given node and can feed every entry to a scope processor, starting from that entry.
 * getDeclaredOrAssignedName decides which node kinds introduce a name.
 */
package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportExportSpecifierAliasBase;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportExportSpecifierBase;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImplicitModule;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptImportStatementImpl;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSClassBase;
import com.intellij.lang.javascript.psi.impl.JSDefinitionExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSPropertyImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSVariableBaseImpl;
import com.intellij.lang.javascript.types.JSFileElementType;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.UserDataCache;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.psi.impl.source.tree.RecursiveTreeElementWalkingVisitor;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.util.ArrayUtil;
import com.intellij.util.CachedValueImpl;
import com.intellij.util.SmartList;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTreeUtil {

  /**
   * Union of scope elements, every registered file element type and embedded contents. A node of
   * one of these types bounds a scope: the collecting walk does not descend into nested ones, and
   * lookups climb through them.
   */
  static final TokenSet SCOPE_TYPES = TokenSet.orSet(JSExtendedLanguagesTokenSetProvider.SCOPE_ELEMENTS,
                                                     TokenSet.create(ArrayUtil.toObjectArray(JSFileElementType.getAll().values(), JSFileElementType.class)),
                                                     JSExtendedLanguagesTokenSetProvider.EMBEDDED_CONTENTS);
  private static final Key<CachedValue<Map<String, JSScopeDeclarationsAndAssignments>>> SCOPE_DECLARATIONS_AND_ASSIGNMENTS_KEY = Key.create("js.scope.declarations.and.assignments.key");
  private static final Key<CachedValue<Set<String>>> RETURNED_REFERENCES_KEY = Key.create("js.returned.references.key");

  /**
   * Builds the name map lazily, once per scope node, under SCOPE_DECLARATIONS_AND_ASSIGNMENTS_KEY;
   * the data argument is unused and callers pass null.
   */
  private static final UserDataCache<CachedValue<Map<String, JSScopeDeclarationsAndAssignments>>, CompositeElement, Object> ourDeclarationsAndAssignmentsCache = new UserDataCache<CachedValue<Map<String, JSScopeDeclarationsAndAssignments>>, CompositeElement, Object>() {
    @Override
    protected CachedValue<Map<String, JSScopeDeclarationsAndAssignments>> compute(final CompositeElement scope, Object data) {
      return new CachedValueImpl<Map<String, JSScopeDeclarationsAndAssignments>>(new CachedValueProvider<Map<String, JSScopeDeclarationsAndAssignments>>() {
        @Nullable
        @Override
        public Result<Map<String, JSScopeDeclarationsAndAssignments>> compute() {
          final Map<String, JSScopeDeclarationsAndAssignments> declaredOrAssignedNames = new THashMap<String, JSScopeDeclarationsAndAssignments>();
          scope.acceptTree(new RecursiveTreeElementWalkingVisitor() {
            @Override
            protected void visitNode(TreeElement element) {
              // The walk runs in preorder, so each name's list is appended with non-decreasing
              // start offsets; findNearestDefinitionIndex depends on this for its binary search.
              final String declaredName = getDeclaredOrAssignedName(element);
              if (declaredName != null) {
                JSScopeDeclarationsAndAssignments scopeDeclarationsAndAssignments = declaredOrAssignedNames.get(declaredName);
                if (scopeDeclarationsAndAssignments == null) {
                  declaredOrAssignedNames.put(declaredName, scopeDeclarationsAndAssignments = new JSScopeDeclarationsAndAssignments());
                }
                scopeDeclarationsAndAssignments.add((CompositeElement)element);
              }
              final IElementType type = element.getElementType();
              // A nested scope node is still checked above, so a name it declares is recorded in
              // this scope, but its contents are skipped and belong to that scope's own map.
              if (SCOPE_TYPES.contains(type) && element != scope) return;
              super.visitNode(element);
            }
          });
          // Tying the result to the scope's modification count makes the map recompute after the
          // scope changes.
          final CompositeElementModificationTracker tracker = new CompositeElementModificationTracker(scope);
          return Result.create(declaredOrAssignedNames, tracker);
        }
      });
    }
  };

  /**
   * Same lazy per-node pattern as above, keyed by RETURNED_REFERENCES_KEY, for the names returned
   * by a function.
   */
  private static final UserDataCache<CachedValue<Set<String>>, CompositeElement, Object> ourReturnedReferencesCache = new UserDataCache<CachedValue<Set<String>>, CompositeElement, Object>() {
    @Override
    protected CachedValue<Set<String>> compute(final CompositeElement scope, Object data) {
      return new CachedValueImpl<Set<String>>(new CachedValueProvider<Set<String>>() {
        @Nullable
        @Override
        public Result<Set<String>> compute() {
          final Set<String> result = calculateReturnedReferences(scope);
          return Result.create(result, new CompositeElementModificationTracker(scope));
        }
      });
    }
  };

  /**
   * Reports the wrapped element's own modification count, so a cached value stays valid only while
   * that count is unchanged.
   */
  public static class CompositeElementModificationTracker implements ModificationTracker {
    private final CompositeElement myElement;

    public CompositeElementModificationTracker(CompositeElement element) {
      myElement = element;
    }

    @Override
    public long getModificationCount() {
      return myElement.getModificationCount();
    }
  }

  /**
   * All nodes that declare or assign one name within one scope, in the order the tree walk met
   * them.
   */
  public static class JSScopeDeclarationsAndAssignments {
    @NotNull
    private final List<CompositeElement> myElements = new SmartList<CompositeElement>();

    /**
     * The cache never creates an empty holder, hence the assertion. With true, any entry counts;
     * with false, at least one entry must be something other than a plain definition expression,
     * so a scope holding only `x = 1` yields false.
     */
    public boolean hasDeclarationOrAssignment(boolean includeAssignments) {
      assert !myElements.isEmpty();
      if (includeAssignments) {
        return !myElements.isEmpty();
      }
      for (int i = 0, size = myElements.size(); i < size; i++) {
        final CompositeElement element = myElements.get(i);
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
     * Binary search compares by start offset, then by text length. Precondition: the list is
     * non-empty.
     */
    private int findNearestDefinitionIndex(@NotNull ASTNode context) {
      if (myElements.size() == 1) return 0;
      int i = Collections.binarySearch(myElements, context, new Comparator<ASTNode>() {
        @Override
        public int compare(ASTNode o1, ASTNode o2) {
          int o1Start = o1.getStartOffset();
          int o2Start = o2.getStartOffset();
          if (o1Start < o2Start) return -1;
          if (o2Start < o1Start) return +1;
          final int o1Length = o1.getTextLength();
          final int o2Length = o2.getTextLength();
          if (o1Length < o2Length) return -1;
          if (o2Length < o1Length) return +1;
          return 0;
        }
      });
      // On a miss, -i-2 is the insertion point minus one, the last entry starting before context.
      // For entries at offsets 10, 40 and 90 and a context at 50, binarySearch returns -3, so i
      // becomes 1, the entry at 40.
      if (i < 0) i = -i - 2;
      // A context before every entry gives -1, which is clamped to the first entry.
      i = Math.max(i, 0);
      CompositeElement element = myElements.get(i);
      // A definition expression is widened to its parent so the containment test below covers the
      // whole assignment rather than only its left side.
      if (element.getElementType() == JSStubElementTypes.DEFINITION_EXPRESSION) {
        element = element.getTreeParent();
      }
      // If the chosen entry encloses the context, for example a use inside that declaration's own
      // statement, the previous entry is preferred; at index 0 there is nothing earlier, so it is
      // kept.
      return element.getTextRange().contains(context.getTextRange()) && i > 0 ? i - 1 : i;
    }

    @NotNull
    public CompositeElement findNearestDefinition(@NotNull ASTNode context) {
      final int i = findNearestDefinitionIndex(context);
      final CompositeElement element = myElements.get(i);
      assert element != null;
      return element;
    }

    /**
     * Visits entries from the nearest one to the end, then wraps around to the earlier ones;
     * returns false as soon as the processor asks to stop.
     */
    public boolean processFromNearest(@NotNull ASTNode context, @NotNull PsiScopeProcessor processor) {
      int start = findNearestDefinitionIndex(context);

      for (int i = start; i < myElements.size(); i++) {
        if (!processor.execute(myElements.get(i).getPsi(), ResolveState.initial())) {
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
  }

  /**
   * Passes false, so names that are only assigned through definition expressions do not count as
   * defined.
   */
  public static boolean definedInScopeAndUp(@NotNull String name, @NotNull ASTNode scopeElement) {
    return definedOrAssignedInScopeAndUp(name, false, scopeElement);
  }

  /**
   * The boolean is forwarded as hasDeclarationOrAssignment's includeAssignments; true lets
   * assignment-only names count.
   */
  public static boolean definedOrAssignedInScopeAndUp(@NotNull String name, boolean includeDefinitions, @NotNull ASTNode scopeElement) {
    final JSScopeDeclarationsAndAssignments declarationsAndAssignments = getDeclarationsAndAssignmentsInScopeAndUp(name, scopeElement);
    return (declarationsAndAssignments != null && declarationsAndAssignments.hasDeclarationOrAssignment(includeDefinitions));
  }

  @Nullable
  public static JSScopeDeclarationsAndAssignments getDeclarationsAndAssignmentsInScopeAndUp(@Nullable String name,
                                                                                            @NotNull ASTNode scopeElement) {
    // Starts at scopeElement itself. The first scope that records the name wins, and outer scopes
    // are not consulted. With a null name the inner helper always returns a holder, so the first
    // scope reached ends the walk.
    for (ASTNode parent = scopeElement; parent != null; parent = parent.getTreeParent()) {
      final IElementType parentType = parent.getElementType();
      if (SCOPE_TYPES.contains(parentType)) {
        final JSScopeDeclarationsAndAssignments declarationsAndAssignments = getDeclarationsAndAssignmentsInScope(name, (CompositeElement)parent);
        if (declarationsAndAssignments != null) {
          return declarationsAndAssignments;
        }
      }
    }
    return null;
  }

  @Nullable
  public static JSScopeDeclarationsAndAssignments getDeclarationsAndAssignmentsInScope(@Nullable String name, @NotNull CompositeElement scope) {
    // Only checked when assertions are enabled; the inner helper itself accepts any composite
    // node.
    assert SCOPE_TYPES.contains(scope.getElementType()) : "'scope' doesn't provide scope";
    return getDeclarationsAndAssignmentsInCodeBlockInner(scope, name);
  }

  /**
   * Unlike the lookups above, this one also computes a map for a non-scope node, covering only its
   * subtree.
   */
  public static boolean definedOrAssignedInCodeBlock(@NotNull String name, boolean includeAssignments, @NotNull CompositeElement scope) {
    // For a non-scope node, the nearest enclosing scope is checked first: if that scope does not
    // record the name, the subtree cannot either, so the call returns false without building the
    // subtree map.
    if (!SCOPE_TYPES.contains(scope.getElementType())) {
      final ASTNode parent = TreeUtil.findParent(scope, SCOPE_TYPES);
      if (parent instanceof CompositeElement) {
        final JSScopeDeclarationsAndAssignments declarationsAndAssignments = getDeclarationsAndAssignmentsInScope(name, (CompositeElement)parent);
        if (declarationsAndAssignments == null || !declarationsAndAssignments.hasDeclarationOrAssignment(includeAssignments)) {
          return false;
        }
      }
    }
    final JSScopeDeclarationsAndAssignments declarationsAndAssignments = getDeclarationsAndAssignmentsInCodeBlockInner(scope, name);
    return (declarationsAndAssignments != null && declarationsAndAssignments.hasDeclarationOrAssignment(includeAssignments));
  }

  @Nullable
  private static JSScopeDeclarationsAndAssignments getDeclarationsAndAssignmentsInCodeBlockInner(@NotNull CompositeElement scope, @Nullable String name) {
    // Served from the per-node cache, so repeated lookups in an unchanged scope reuse one tree
    // walk.
    final Map<String,JSScopeDeclarationsAndAssignments> declarations = ourDeclarationsAndAssignmentsCache.get(SCOPE_DECLARATIONS_AND_ASSIGNMENTS_KEY, scope, null).getValue();
    if (name != null) {
      return declarations.get(name);
    }

    // A null name merges the entries for every name into a fresh holder, grouped by name in map
    // iteration order rather than by offset.
    JSScopeDeclarationsAndAssignments result = new JSScopeDeclarationsAndAssignments();
    for (JSScopeDeclarationsAndAssignments assignments : declarations.values()) {
      result.myElements.addAll(assignments.myElements);
    }
    return result;
  }

  @Nullable
  public static String getDeclaredOrAssignedName(@NotNull TreeElement element) {
    final IElementType type = element.getElementType();
    ASTNode identifier = null;
    if (JSExtendedLanguagesTokenSetProvider.VARIABLES.contains(type)) {
      identifier = JSVariableBaseImpl.findVariableNameIdentifier(element);
    }
    else if (JSElementTypes.FUNCTION_DECLARATIONS.contains(type)) {
      identifier = JSPsiImplUtils.findNameIdentifierOfFunction(element);
    }
    else if (type == JSStubElementTypes.DEFINITION_EXPRESSION) {
      final ASTNode expressionNode = JSDefinitionExpressionImpl.getExpressionNode(element);
      if (expressionNode != null &&
          expressionNode.getElementType() == JSElementTypes.REFERENCE_EXPRESSION &&
          JSReferenceExpressionImpl.getQualifierNode(expressionNode) == null) {
        identifier = JSReferenceExpressionImpl.getNameElement(expressionNode);
      }
    }
    else if (JSExtendedLanguagesTokenSetProvider.CLASSES.contains(type) || type == JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS) {
      identifier = JSClassBase.findNameIdentifier(element);
    }
    else if (type == ES6ElementTypes.IMPORT_SPECIFIER || type == ES6ElementTypes.EXPORT_SPECIFIER) {
      // When a specifier carries an alias, it yields nothing here; the alias child is visited
      // separately and supplies the name through the branch below.
      if (element.findChildByType(ES6ElementTypes.IMPORT_SPECIFIER_ALIAS) == null && element.findChildByType(ES6ElementTypes.EXPORT_SPECIFIER_ALIAS) == null) {
        identifier = ES6ImportExportSpecifierBase.getDeclarationNameElement(element);
      }
      else {
        // alias identifiers are handled separately
        return null;
      }
    }
    else if (type == JSStubElementTypes.TYPESCRIPT_MODULE) {
      identifier = element.findChildByType(JSElementTypes.REFERENCE_EXPRESSION);
    }
    else if (type == TypeScriptElementTypes.IMPLICIT_MODULE) {
      // The implicit module's name comes from its PSI rather than from an identifier node.
      return ((TypeScriptImplicitModule)element.getPsi()).getName();
    }
    else if (type ==  TypeScriptElementTypes.IMPORT_STATEMENT) {
      identifier = TypeScriptImportStatementImpl.findNameIdentifier(element);
    } else if (type == ES6ElementTypes.IMPORT_SPECIFIER_ALIAS || type == ES6ElementTypes.EXPORT_SPECIFIER_ALIAS) {
      identifier = ES6ImportExportSpecifierAliasBase.findNameIdentifier(element);
    } else {
      // Any other kind yields null; the assertion flags kinds listed as declarations that reach
      // this branch.
      assert !JSStubBasedPsiTreeUtil.DECLARATIONS_TOKEN_SET.contains(type) : type + " is not handled";
    }

    return identifier != null ? identifier.getText() : null;
  }

  /**
   * Returns null when the node is not a TreeElement or has no enclosing file element.
   */
  public static Language getLanguage(@NotNull ASTNode element) {
    final FileElement fileElement = element instanceof TreeElement ? TreeUtil.getFileElement((TreeElement)element) : null;
    return fileElement != null ? fileElement.getElementType().getLanguage() : null;
  }

  /**
   * Served from the per-node cache and recomputed after the function node changes.
   */
  @NotNull
  public static Set<String> findReturnedReferences(@NotNull CompositeElement function) {
    return ourReturnedReferencesCache.get(RETURNED_REFERENCES_KEY, function, null).getValue();
  }

  /**
   * inReturnStatement counts the return statements enclosing the current node, so names are
   * collected only inside a return.
   */
  private static Set<String> calculateReturnedReferences(@NotNull final TreeElement function) {
    final Set<String> referencedNames = new THashSet<String>();

    new RecursiveTreeElementWalkingVisitor() {
      int inReturnStatement;

      @Override
      protected void visitNode(TreeElement element) {
        // The root is descended without type checks; otherwise, being a function, it would be
        // skipped by the branch below.
        if (element == function) {
          super.visitNode(element);
          return;
        }

        final IElementType type = element.getElementType();
        // Incremented on entry and decremented in elementFinished, so nested returns keep the
        // count balanced.
        if (type == JSStubElementTypes.RETURN_STATEMENT) {
          inReturnStatement++;
        }
        else if (JSElementTypes.FUNCTION_DECLARATIONS.contains(type) || JSElementTypes.FUNCTION_EXPRESSIONS.contains(type)) {
          //internal function can return this
          if (inReturnStatement == 0) {
            // A nested function outside any return is skipped entirely. One inside a return, as in
            // `return function() {...}`, is descended, and its returns and names count too.
            return;
          }
        }
        else if (JSElementTypes.EXPRESSIONS.contains(type)) {
          // Expressions outside a return are not descended at all, which also skips everything
          // nested in them.
          if (inReturnStatement <= 0) return;

          // Keeps unqualified references that are not the callee of a call: `return a + f()` adds
          // a but not f. The last child's text is taken as the name.
          if (type == JSElementTypes.REFERENCE_EXPRESSION &&
              JSReferenceExpressionImpl.getQualifierNode(element) == null &&
              element.getTreeParent().getElementType() != JSStubElementTypes.CALL_EXPRESSION) {
            referencedNames.add(element.getLastChildNode().getText());
          }
        }
        super.visitNode(element);
      }

      @Override
      protected void elementFinished(@NotNull ASTNode element) {
        // Mirrors the increment in visitNode once a return statement's subtree is finished.
        if (element.getElementType() == JSStubElementTypes.RETURN_STATEMENT) {
          inReturnStatement--;
        }
      }
    }.visitNode(function);
    return referencedNames;
  }

  @Nullable
  public static String getName(@NotNull ASTNode namedElement) {
    final IElementType type = namedElement.getElementType();
    if (JSExtendedLanguagesTokenSetProvider.VARIABLES.contains(type)) {
      ASTNode identifier = JSVariableBaseImpl.findVariableNameIdentifier(namedElement);
      if (identifier != null) {
        return identifier.getText();
      }
    }
    else if (JSExtendedLanguagesTokenSetProvider.PROPERTIES.contains(type)) {
      ASTNode identifier = JSPropertyImpl.findNameIdentifier(namedElement);
      if (identifier != null) {
        return identifier.getText();
      }
    }
    return null;
  }

  /**
   * True if any ancestor is a with statement.
   */
  public static boolean withinWithStatement(@NotNull ASTNode element) {
    return TreeUtil.findParent(element, JSElementTypes.WITH_STATEMENT) != null;
  }

  /**
   * Climbs to the tree root and asks its PSI element for the project.
   */
  public static Project getProject(@NotNull ASTNode node) {
    ASTNode parent;
    do {
      parent = node.getTreeParent();
      if (parent == null) break;
      node = parent;
    }
    while (true);
    return node.getPsi().getProject();
  }
}
