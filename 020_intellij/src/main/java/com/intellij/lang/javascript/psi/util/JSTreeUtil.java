/*
 * Answers whether a JavaScript name is declared or assigned in a scope by reading the syntax tree
 * directly. For each scope node, one walk collects every declared or assigned name into a map from
 * name to matching nodes. The walk records a nested scope's own name but does not descend into it.
 * The map is cached on the node and rebuilt when the node's modification count changes. Lookups
 * climb from a node through enclosing scopes and query each scope's map. A second cache, built the
 * same way, holds the unqualified names read inside a function's return statements.
 */
package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSClassBase;
import com.intellij.lang.javascript.psi.impl.JSDefinitionExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSPropertyImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSVariableBaseImpl;
import com.intellij.lang.javascript.types.JSFileElementType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.UserDataCache;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.psi.impl.source.tree.RecursiveTreeElementWalkingVisitor;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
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
   * Node types that open a new scope: function declarations and expressions, catch blocks,
   * TypeScript modules, every registered JavaScript file type, and embedded contents. Both the
   * collecting walk and the upward lookup stop or test against this set, so adding a type here
   * changes which names are visible where.
   */
  private static final TokenSet SCOPE_TYPES = TokenSet.orSet(JSElementTypes.FUNCTION_DECLARATIONS,
                                                             JSElementTypes.FUNCTION_EXPRESSIONS,
                                                             TokenSet.create(JSElementTypes.CATCH_BLOCK,
                                                                             JSStubElementTypes.TYPESCRIPT_MODULE),
                                                             TokenSet.create(JSFileElementType.getAll().values()
                                                                               .toArray(new JSFileElementType[JSFileElementType
                                                                                 .getAll().values().size()])
                                                             ),
                                                             JSExtendedLanguagesTokenSetProvider.EMBEDDED_CONTENTS
  );

  /**
   * User-data key under which each scope node keeps its cached name map; the cache below reads and
   * writes it.
   */
  private static final Key<CachedValue<Map<String, JSScopeDeclarationsAndAssignments>>> SCOPE_DECLARATIONS_AND_ASSIGNMENTS_KEY =
    Key.create("js.scope.declarations.and.assignments.key");

  private static final Key<CachedValue<Set<String>>> RETURNED_REFERENCES_KEY =
    Key.create("js.returned.references.key");

  /**
   * Builds the cached name map for one node on first request and keeps it under the node's user
   * data. Callers here pass null as the extra parameter.
   */
  private static final UserDataCache<CachedValue<Map<String, JSScopeDeclarationsAndAssignments>>, CompositeElement, Object>
    ourDeclarationsAndAssignmentsCache
    = new UserDataCache<CachedValue<Map<String, JSScopeDeclarationsAndAssignments>>, CompositeElement, Object>() {
    @Override
    protected CachedValue<Map<String, JSScopeDeclarationsAndAssignments>> compute(final CompositeElement scope, final Object p) {
      return new CachedValueImpl(new CachedValueProvider<Map<String, JSScopeDeclarationsAndAssignments>>() {
        @Nullable
        @Override
        public Result<Map<String, JSScopeDeclarationsAndAssignments>> compute() {
          final Map<String, JSScopeDeclarationsAndAssignments> declaredOrAssignedNames = new THashMap<String, JSScopeDeclarationsAndAssignments>();
          // The walk visits nodes in document order, so each name's list comes out ordered by
          // start offset, which findNearestDefinition's binary search depends on.
          scope.acceptTree(new RecursiveTreeElementWalkingVisitor() {
            @Override
            protected void visitNode(TreeElement element) {
              final String declaredName = getDeclaredOrAssignedName(element);
              if (declaredName != null) {
                JSScopeDeclarationsAndAssignments scopeDeclarationsAndAssignments = declaredOrAssignedNames.get(declaredName);
                if (scopeDeclarationsAndAssignments == null) {
                  scopeDeclarationsAndAssignments = new JSScopeDeclarationsAndAssignments();
                  declaredOrAssignedNames.put(declaredName, scopeDeclarationsAndAssignments);
                }
                // Only variables, function declarations, definition expressions and classes yield
                // a name, and the code treats every such node as a CompositeElement.
                scopeDeclarationsAndAssignments.add((CompositeElement)element);
              }

              // nested scopes are collected separately
              final IElementType type = element.getElementType();
              // The root is exempt because it is itself a scope type; without the check the walk
              // would stop at once and collect only the root's own name. A nested function's name
              // has already been recorded above, so it counts in the outer scope, while its body
              // is left to its own map.
              if (SCOPE_TYPES.contains(type) && element != scope) {
                return;
              }

              super.visitNode(element);
            }
          });
          // Ties validity to the scope node's modification count, so any edit under the node
          // forces a fresh walk on the next getValue.
          final CompositeElementModificationTracker tracker = new CompositeElementModificationTracker(scope);
          return new Result<Map<String, JSScopeDeclarationsAndAssignments>>(declaredOrAssignedNames, tracker);
        }
      });
    }
  };

  /**
   * Caches, per function node, the set of names returned by calculateReturnedReferences,
   * invalidated by the same kind of tracker.
   */
  private static final UserDataCache<CachedValue<Set<String>>, CompositeElement, Object> ourReturnedReferencesCache =
    new UserDataCache<CachedValue<Set<String>>, CompositeElement, Object>() {
      @Override
      protected CachedValue<Set<String>> compute(final CompositeElement scope, final Object
        p) {
        return new CachedValueImpl(new CachedValueProvider<Set<String>>() {
          @Nullable
          @Override
          public Result<Set<String>> compute() {
            final Set<String> result = calculateReturnedReferences(scope);
            return new Result<Set<String>>(result, new CompositeElementModificationTracker(scope));
          }
        });
      }
    };

  /**
   * Adapts a tree node's modification count to the ModificationTracker interface that cached
   * values use as a dependency.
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
   * Passing false means only entries that are not plain definition expressions count, so a bare
   * assignment such as x = 1 alone does not make x defined.
   */
  public static boolean definedInScopeAndUp(@NotNull String name, @NotNull ASTNode scopeElement) {
    return definedOrAssignedInScopeAndUp(name, false, scopeElement);
  }

  public static boolean definedOrAssignedInScopeAndUp(@NotNull String name,
                                                      boolean includeDefinitions,
                                                      @NotNull ASTNode scopeElement) {
    final JSScopeDeclarationsAndAssignments declarationsAndAssignments =
      getDeclarationsAndAssignmentsInScopeAndUp(name, scopeElement);
    return declarationsAndAssignments != null && declarationsAndAssignments.hasDeclarationOrAssignment(includeDefinitions);
  }

  @Nullable
  public static JSScopeDeclarationsAndAssignments getDeclarationsAndAssignmentsInScopeAndUp(@NotNull String name,
                                                                                             @NotNull ASTNode scopeElement) {
    // Starts at scopeElement itself and stops at the first scope whose map has any entry for the
    // name, even if the caller's filter then rejects it. For example, if an inner function only
    // assigns x and an outer one declares var x, the inner entry is found and definedInScopeAndUp
    // returns false.
    for (ASTNode parent = scopeElement; parent != null; parent = parent.getTreeParent()) {
      IElementType parentType = parent.getElementType();
      if (SCOPE_TYPES.contains(parentType)) {
        JSScopeDeclarationsAndAssignments declarationsAndAssignments = getDeclarationsAndAssignmentsInScope(name, (CompositeElement)parent);
        if (declarationsAndAssignments != null) {
          return declarationsAndAssignments;
        }
      }
    }
    return null;
  }

  @Nullable
  public static JSScopeDeclarationsAndAssignments getDeclarationsAndAssignmentsInScope(@NotNull String name,
                                                                                       @NotNull CompositeElement scope) {
    // Precondition: only a scope-type node gives a map whose contents match a JavaScript scope;
    // other nodes must go through definedOrAssignedInCodeBlock.
    assert SCOPE_TYPES.contains(scope.getElementType()) : "'scope' doesn't provide scope";
    return getDeclarationsAndAssignmentsInCodeBlockInner(scope, name);
  }

  /**
   * Accepts any composite node, such as a block. If the node is not itself a scope, it first
   * checks the nearest enclosing scope's map and returns false early when that scope has no
   * matching entry. This saves building a separate map for the block.
   */
  public static boolean definedOrAssignedInCodeBlock(@NotNull String name,
                                                     boolean includeAssignments,
                                                     @NotNull CompositeElement scope) {
    if (!SCOPE_TYPES.contains(scope.getElementType())) {
      final ASTNode parent = TreeUtil.findParent(scope, SCOPE_TYPES);
      if (parent instanceof CompositeElement) {
        JSScopeDeclarationsAndAssignments declarationsAndAssignments = getDeclarationsAndAssignmentsInScope(name, (CompositeElement)parent);
        if (declarationsAndAssignments == null || !declarationsAndAssignments.hasDeclarationOrAssignment(includeAssignments)) {
          return false;
        }
      }
    }

    // Builds or reuses a map keyed on the block node itself, covering only the names inside it.
    JSScopeDeclarationsAndAssignments declarationsAndAssignments = getDeclarationsAndAssignmentsInCodeBlockInner(scope, name);
    return declarationsAndAssignments != null && declarationsAndAssignments.hasDeclarationOrAssignment(includeAssignments);
  }

  @Nullable
  private static JSScopeDeclarationsAndAssignments getDeclarationsAndAssignmentsInCodeBlockInner(@NotNull CompositeElement scope,
                                                                                                @NotNull String name) {
    // The cache always returns a CachedValue. getValue reruns the walk only when the tracker's
    // count has changed since the last computation.
    final Map<String, JSScopeDeclarationsAndAssignments> scopeDeclarationsAndAssignments =
      ourDeclarationsAndAssignmentsCache.get(SCOPE_DECLARATIONS_AND_ASSIGNMENTS_KEY, scope, null).getValue();
    return scopeDeclarationsAndAssignments.get(name);
  }

  /**
   * All nodes in one scope that declare or assign one name, in document order. An instance is
   * created only when its first node is added, so it is never empty.
   */
  public static class JSScopeDeclarationsAndAssignments {
    @NotNull private final List<CompositeElement> myElements = new SmartList<CompositeElement>();

    public boolean hasDeclarationOrAssignment(boolean includeAssignments) {
      // Holds by construction, which is why includeAssignments set to true can answer true without
      // looking at the nodes.
      assert !myElements.isEmpty();
      if (includeAssignments) return !myElements.isEmpty();

      // When assignments are excluded, any entry other than a definition expression, such as a
      // var, function or class, counts as a declaration.
      for (int i = 0, size = myElements.size(); i < size; i++) {
        CompositeElement element = myElements.get(i);
        if (element.getElementType() != JSStubElementTypes.DEFINITION_EXPRESSION) return true;
      }
      return false;
    }

    public void add(@NotNull CompositeElement element) {
      myElements.add(element);
    }

    /**
     * Picks the entry at or just before context in document order. Entries compare by start
     * offset, and on a tie the shorter node sorts first.
     */
    @NotNull
    public CompositeElement findNearestDefinition(@NotNull final ASTNode context) {
      if (myElements.size() == 1) {
        //noinspection ConstantConditions
        return myElements.iterator().next();
      }

      final Comparator<ASTNode> comparator = new Comparator<ASTNode>() {
        @Override
        public int compare(ASTNode o1, ASTNode o2) {
          final int o1Start = o1.getStartOffset();
          final int o2Start = o2.getStartOffset();
          if (o1Start < o2Start) {
            return -1;
          } else if (o2Start < o1Start) {
            return 1;
          } else {
            final int o1Length = o1.getTextLength();
            final int o2Length = o2.getTextLength();
            if (o1Length < o2Length) {
              return -1;
            } else if (o2Length < o1Length) {
              return 1;
            } else {
              return 0;
            }
          }
        }
      };
      // A miss returns minus the insertion point minus one. For entries at offsets 10, 40 and 80
      // and a context at 50, the search returns -3, so i becomes 1, the entry at 40.
      int i = Collections.binarySearch(myElements, context, comparator);
      // not found: take the element just before the insertion point
      if (i < 0) i = -i - 2;
      // A context before the first entry gives -1 here; it is clamped to the first entry.
      i = Math.max(i, 0);
      CompositeElement element = myElements.get(i);
      // A definition expression covers only the assigned target, so its parent is used for the
      // range check that follows.
      if (element.getElementType() == JSStubElementTypes.DEFINITION_EXPRESSION) {
        element = element.getTreeParent();
      }

      // When the chosen entry's node encloses the context, as in an initializer that reads the
      // name it defines, the previous entry is returned instead. The result is always an element
      // of the list, not the parent used for the check.
      final CompositeElement definition = element.getTextRange().contains(context.getTextRange()) && i > 0
                                          ? myElements.get(i - 1) : myElements.get(i);
      assert definition != null;
      return definition;
    }
  }

  /**
   * Returns the identifier text for variables, function declarations, JavaScript and ES6 classes,
   * and assignments to an unqualified reference. For example, x = 1 yields x, while a.x = 1 yields
   * null; any other node type also yields null.
   */
  @Nullable
  public static String getDeclaredOrAssignedName(@NotNull TreeElement element) {
    final ASTNode identifier;
    IElementType type = element.getElementType();
    if (JSExtendedLanguagesTokenSetProvider.VARIABLES.contains(type)) {
      identifier = JSVariableBaseImpl.findVariableNameIdentifier(element);
    }
    else if (JSElementTypes.FUNCTION_DECLARATIONS.contains(type)) {
      identifier = JSPsiImplUtils.findNameIdentifierOfFunction(element);
    }
    else if (type == JSStubElementTypes.DEFINITION_EXPRESSION) {
      ASTNode expressionNode = JSDefinitionExpressionImpl.getExpressionNode(element);
      identifier = expressionNode != null &&
                   expressionNode.getElementType() == JSElementTypes.REFERENCE_EXPRESSION &&
                   JSReferenceExpressionImpl.getQualifierNode(expressionNode) == null
                   ? JSReferenceExpressionImpl.getNameElement(expressionNode)
                   : null;
    } else if (type == JSStubElementTypes.CLASS || type == ES6ElementTypes.CLASS) {
      identifier = JSClassBase.findNameIdentifier(element);
    } else {
      identifier = null;
    }

    return identifier != null ? identifier.getText():null;
  }

  /**
   * The language comes from the type of the file element at the root of the element's tree.
   */
  public static Language getLanguage(@NotNull TreeElement element) {
    final FileElement fileElement = TreeUtil.getFileElement(element);
    return  fileElement.getElementType().getLanguage();
  }

  @NotNull
  public static Set<String> findReturnedReferences(@NotNull CompositeElement function) {
    //noinspection ConstantConditions
    return ourReturnedReferencesCache.get(RETURNED_REFERENCES_KEY, function, null).getValue();
  }

  /**
   * Collects unqualified names read inside return statements. inReturnStatement counts how many
   * return statements enclose the current node: it goes up on entering one and down in
   * elementFinished when one ends.
   */
  private static Set<String> calculateReturnedReferences(@NotNull final TreeElement function) {
    final Set<String> referencedNames = new THashSet<String>();
    new RecursiveTreeElementWalkingVisitor() {
      int inReturnStatement;
      @Override
      protected void visitNode(TreeElement element) {
        // The root function is always descended into, even though its own type would otherwise be
        // filtered below.
        if (element == function) {
          super.visitNode(element);
          return;
        }

        final IElementType type = element.getElementType();
        if (type == JSStubElementTypes.RETURN_STATEMENT) {
          inReturnStatement++;

        } else if (JSElementTypes.FUNCTION_DECLARATIONS.contains(type) ||
                   JSElementTypes.FUNCTION_EXPRESSIONS.contains(type)) {
          // A nested function outside any return is skipped whole, so its returns do not count. A
          // function inside a return, as in return function() { return a; }, is walked, and a is
          // collected.
          if (inReturnStatement == 0) return;

        } else if (JSElementTypes.EXPRESSIONS.contains(type)) {
          // Expressions outside a return are not descended into. Statements still are, so returns
          // nested in blocks, loops or ifs are reached.
          if (inReturnStatement <= 0) return;

          // A reference whose direct parent is the call expression, such as the callee in return
          // f(), is not recorded.
          if (type == JSElementTypes.REFERENCE_EXPRESSION &&
              JSReferenceExpressionImpl.getQualifierNode(element) == null &&
              element.getTreeParent().getElementType() != JSStubElementTypes.CALL_EXPRESSION
              ) {
            // The last child of an unqualified reference is its name token.
            referencedNames.add(element.getLastChildNode().getText());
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
   * Unlike getDeclaredOrAssignedName, only variables and properties yield a name here; functions
   * and classes give null.
   */
  @Nullable
  public static String getName(@NotNull ASTNode namedElement) {
    IElementType type = namedElement.getElementType();
    if (JSExtendedLanguagesTokenSetProvider.VARIABLES.contains(type)) {
      ASTNode identifier = JSVariableBaseImpl.findVariableNameIdentifier(namedElement);
      if (identifier != null) {
        return identifier.getText();
      }
    } else if (JSExtendedLanguagesTokenSetProvider.PROPERTIES.contains(type)) {
      ASTNode identifier = JSPropertyImpl.findNameIdentifier(namedElement);
      if (identifier != null) {
        return identifier.getText();
      }
    }
    return null;
  }

  /**
   * True when the element has a with statement as an enclosing node, where names may resolve
   * against an object rather than a scope.
   */
  public static boolean withinWithStatement(@NotNull ASTNode element) {
    return TreeUtil.findParent(element, JSElementTypes.WITH_STATEMENT) != null;
  }

  /**
   * Climbs to the root node and asks its PSI element for the project, so the node must sit in a
   * tree whose root has a PSI element.
   */
  public static Project getProject(@NotNull ASTNode node) {
    while (true) {
      final ASTNode parent = node.getTreeParent();
      if (parent == null) break;
      node = parent;
    }

    return node.getPsi().getProject();
  }
}
