/*
 * Helpers that walk JavaScript PSI trees, reading the stub tree when an element has a stub and
 * otherwise walking AST and PSI children. resolveLocally finds a simple name among the
 * declarations collected by addDescendantsRecursively, looking backwards from the context first
 * and then forwards, and moves out through enclosing functions and TypeScript modules.
 * calculateMeaningfulElement follows variable initializers, require calls, imports and export
 * assignments one step at a time, using resolveLocally for names and a visited set to end cycles.
 * The other methods find doc comments, previous siblings, returned expressions and typed children
 * with the same stub-or-AST choice.
 */
package com.intellij.lang.javascript.psi.util;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSFileImpl;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSReturnStatementStub;
import com.intellij.lang.javascript.psi.stubs.impl.StubTreeUtil;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.impl.source.tree.LazyParseablePsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSStubBasedPsiTreeUtil {

  /**
   * tokens corresponds to PsiElements
   * {@link JSVarStatement},
   * {@link com.intellij.lang.javascript.psi.JSFunction},
   * {@link com.intellij.lang.javascript.psi.ecmal4.JSClass},
   * {@link TypeScriptModule},
   * {@link ES6Class},
   * {@link JSDefinitionExpression},
  */
  private static final TokenSet DECLARATIONS_TOKEN_SET = TokenSet.create(
    JSStubElementTypes.VAR_STATEMENT,
    JSStubElementTypes.FUNCTION_DECLARATION,
    JSStubElementTypes.CLASS,
    JSStubElementTypes.TYPESCRIPT_CLASS,
    JSStubElementTypes.TYPESCRIPT_MODULE,
    ES6ElementTypes.CLASS,
    JSStubElementTypes.DEFINITION_EXPRESSION
  );

  /**
   * Covers both function declarations and function expressions; as a stop set it keeps a walk out
   * of nested function bodies.
   */
  private static final TokenSet FUNCTIONS_TOKEN_SET = TokenSet.orSet(JSElementTypes.FUNCTION_DECLARATIONS, JSElementTypes.FUNCTION_EXPRESSIONS);

  /**
   * Used by resolveLocally: a walk does not descend into functions or into any expression except
   * assignment expressions, so it can still reach the definition expression on the left of an
   * assignment. Elements of these types are still collected if they are targets; only their
   * insides are skipped.
   */
  private static final TokenSet RESOLVE_STOP_AT_TOKEN_SET = TokenSet.orSet(
    FUNCTIONS_TOKEN_SET,
    TokenSet.andNot(JSElementTypes.EXPRESSIONS, TokenSet.create(JSStubElementTypes.ASSIGNMENT_EXPRESSION))
  );

  private static final TokenSet RETURN_STATEMENT_TOKEN_SET = TokenSet.create(
    JSStubElementTypes.RETURN_STATEMENT
  );

  @Nullable
  public static PsiElement resolveLocally(@NotNull String name, @NotNull PsiElement context) {
    // Dotted names are never resolved here; the result is null.
    if (name.contains(".")) {
      return null;
    }

    // Passing false lets the context itself be the scope when it is an execution scope.
    JSExecutionScope scope = PsiTreeUtil.getParentOfType(context, JSExecutionScope.class, false);

    // A stub-based scope without a stub has its AST loaded, so the AST-based declaration search is
    // used instead of the stub walk. A null scope skips this branch and the loop, giving null.
    if (scope instanceof StubBasedPsiElementBase && (((StubBasedPsiElementBase)scope).getStub()) == null) {
      JSTreeUtil.JSScopeDeclarationsAndAssignments definitions = JSTreeUtil.getDeclarationsAndAssignmentsInScopeAndUp(name, scope.getNode());
      // If the context has no AST node, its parent is used as the position to measure the nearest
      // definition from.
      if (context.getNode() == null) context = context.getParent();
      final ASTNode node = context.getNode();
      return definitions != null && node != null ? definitions.findNearestDefinition(node).getPsi() : null;
    }

    while (scope != null) {
      List<PsiElement> declarations = new ArrayList<PsiElement>();
      // Filled with the number of declarations collected before the walk reaches the context; it
      // stays 0 if the context is never met.
      Ref<Integer> declarationsBeforeContextRef = Ref.create(0);
      addDescendantsRecursively(scope, DECLARATIONS_TOKEN_SET, RESOLVE_STOP_AT_TOKEN_SET,
                                context, declarationsBeforeContextRef, declarations);
      int declarationsBeforeContext = declarationsBeforeContextRef.get();

      for (int i = 0; i < declarations.size(); i++) {
        // Reads the declarations before the context in reverse, then the rest in order. Example:
        // five declarations with three before the context gives indexes 2, 1, 0, 3, 4, so the
        // nearest earlier declaration wins.
        PsiElement declaration = declarations.get(i < declarationsBeforeContext ? declarationsBeforeContext - i - 1 : i);
        if (declaration instanceof JSVarStatement) {
          for (JSVariable variable : ((JSVarStatement)declaration).getVariables()) {
            if (name.equals(variable.getName())) return variable;
          }
        }
        else if (declaration instanceof JSFunction ||
            declaration instanceof JSClass ||
            declaration instanceof TypeScriptModule) {
          if (name.equals(((JSNamedElement)declaration).getName())) {
            return declaration;
          }
        }
        else if (declaration instanceof JSDefinitionExpression) {
          JSDefinitionExpression definitionExpression = (JSDefinitionExpression)declaration;
          // Only definitions without a namespace match a plain name.
          if (definitionExpression.getNamespace() == null &&
            name.equals(definitionExpression.getName())) {
              return declaration;
            }
        }
      }

      // Only functions and TypeScript modules let the search climb; the scope becomes the new
      // context, so the order in the outer scope is measured from that function or module. Any
      // other scope ends the search.
      if (scope instanceof JSFunction || scope instanceof TypeScriptModule) {
        context = scope;
        // This call is strict, so it returns an ancestor of the scope and not the scope itself.
        scope = PsiTreeUtil.getParentOfType(scope, JSExecutionScope.class);
      } else {
        break;
      }
    }

    return null;
  }

  @NotNull
  public static <T extends PsiElement> Collection<T> findDescendants(@NotNull PsiElement element, @NotNull IStubElementType<?, T> elementType) {
    return findDescendants(element, TokenSet.create(elementType));
  }


  @NotNull
  public static <T extends PsiElement> Collection<T> findDescendants(@NotNull PsiElement element, @NotNull TokenSet elements) {
    // An empty stop set means the walk descends through every level it can reach.
    return findDescendants(element, elements, TokenSet.EMPTY);
  }


  @NotNull
  public static <T extends PsiElement> Collection<T> findDescendants(@NotNull PsiElement element,
                                                                     @NotNull TokenSet elements, @NotNull TokenSet stopAt) {
    Collection<T> result = new ArrayList<T>();
    // No context is passed, so no position is recorded.
    addDescendantsRecursively(element, elements, stopAt, null, null, result);
    return result;
  }

  /**
   * Depth-first walk in document order. Each child is added before its own children, so outer
   * elements come first. Only files, stub-based elements and lazy-parseable elements are examined;
   * any other container adds nothing and is not descended into.
   */
  private static <T extends PsiElement> void addDescendantsRecursively(@NotNull PsiElement container,
                                                                       @NotNull TokenSet targetElements,
                                                                       @NotNull TokenSet stopAt,
                                                                       @Nullable PsiElement context,
                                                                       @Nullable Ref<Integer> outTargetElementsBeforeContext,
                                                                       Collection<T> out) {
    // A lazy-parseable element never gets a stub here, so it always takes the child-by-child
    // branch below.
    if (container instanceof PsiFileImpl || container instanceof StubBasedPsiElementBase || container instanceof LazyParseablePsiElement) {
      StubElement stub = null;
      if (container instanceof PsiFileImpl) {
        stub = ((PsiFileImpl)container).getStub();
      }
      else if (container instanceof StubBasedPsiElementBase) {
        stub = ((StubBasedPsiElementBase)container).getStub();
      }

      if (stub != null) {
        // With a stub, only stubbed children are visited, so the AST does not have to be loaded.
        List<StubElement> stubs = stub.getChildrenStubs();
        for (StubElement childStub: stubs) {
          PsiElement psi = childStub.getPsi();
          // The count is taken before the context itself could be added, so the context is not
          // counted as coming before itself. This happens at whatever depth the context is found.
          if (psi == context && outTargetElementsBeforeContext != null) outTargetElementsBeforeContext.set(out.size());
          IElementType type = childStub.getStubType();
          if (targetElements.contains(type)) {
            //noinspection unchecked
            out.add((T)psi);
          }
          // The stop check follows the add, so an element of a stop type can be collected while
          // its insides are skipped.
          if (!stopAt.contains(type)) {
            addDescendantsRecursively(psi, targetElements, stopAt, context, outTargetElementsBeforeContext, out);
          }
        }
      }
      else {
        // Without a stub, every PSI child is visited, including whitespace and comments, which
        // simply fail the type checks.
        for (PsiElement child = container.getFirstChild(); child != null; child = child.getNextSibling()) {
          if (child == context && outTargetElementsBeforeContext != null) outTargetElementsBeforeContext.set(out.size());
          IElementType type = child.getNode().getElementType();
          if (targetElements.contains(type)) {
            //noinspection unchecked
            out.add((T)child);
          }
          if (!stopAt.contains(type)) {
            addDescendantsRecursively(child, targetElements, stopAt, context, outTargetElementsBeforeContext, out);
          }
        }
      }
    }
  }

  @Nullable
  public static JSDocComment findDocComment(@NotNull PsiElement element) {
    JSDocComment candidate = null;

    // With a stub, the doc comment is looked up in the stub tree so the AST is not loaded.
    if (element instanceof StubBasedPsiElementBase &&  ((StubBasedPsiElementBase)element).getStub() != null) {
      if (element instanceof JSDefinitionExpression) {
        // For a definition expression the comment sits before its parent, so the parent is used;
        // element then stays the parent, and mayRelateTo below checks against it.
        element = element.getParent();
        PsiElement prevSibling = getPrevSibling(element);
        if (prevSibling instanceof JSDocComment) candidate = (JSDocComment)prevSibling;
      }
      else {
        // Other stubbed elements keep their doc comment as a child stub of the doc comment type.
        candidate = (JSDocComment)((StubBasedPsiElementBase)element).getStubOrPsiChild(JSStubElementTypes.DOC_COMMENT);
      }
    } else {
      PsiComment docComment = JSDocumentationUtils.findDocComment(element);
      if (docComment instanceof JSDocComment) candidate = (JSDocComment)docComment;
    }

    // A nearby comment is returned only if mayRelateTo accepts it for the element; otherwise the
    // result is null.
    if (candidate != null && JSDocumentationUtils.mayRelateTo(candidate, element)) {
      return candidate;
    }
    return null;
  }

  @Nullable
  public static PsiElement  getPrevSibling(@NotNull PsiElement element) {
    if (element instanceof StubBasedPsiElementBase) {
      StubElement stub = ((StubBasedPsiElementBase)element).getStub();
      // With a stub, the previous sibling comes from the stub tree, so only elements that have
      // stubs are seen; without one, the PSI sibling is used.
      if (stub != null) {
        stub = StubTreeUtil.getPrevSibling(stub);
        return stub != null ? (PsiElement)stub.getPsi() : null;
      }
    }
    return element.getPrevSibling();
  }

  @NotNull
  public static <T extends JSExpression> Collection<T> findReturnedExpressions(@NotNull JSFunction function, final Class<? extends T>... classes) {
    final List<T> result = new SmartList<T>();
    if (function.getStub() != null) {
      // Stopping at functions keeps returns of nested functions out of the result.
      Collection<JSReturnStatement> returnStatements = findDescendants(function, RETURN_STATEMENT_TOKEN_SET, FUNCTIONS_TOKEN_SET);
      for (JSReturnStatement statement : returnStatements) {
        JSReturnStatementStub returnStub = (JSReturnStatementStub)statement.getStub();
        if (returnStub != null) {
          List<StubElement> childrenStubs = returnStub.getChildrenStubs();
          // Each child stub of a return statement is tested, not only its main expression.
          for (StubElement childrenStub : childrenStubs) {
            PsiElement element = childrenStub.getPsi();
            if (PsiTreeUtil.instanceOf(element, classes)) {
              result.add((T)element);
            }
          }
        }
      }
    }
    else {
      function.acceptChildren(new JSRecursiveWalkingElementVisitor() {
        // These empty overrides keep the visitor out of nested functions so their returns are not
        // counted.
        public void visitJSFunctionExpression(JSFunctionExpression node) {}
        public void visitJSFunctionDeclaration(JSFunction node) {}

        @Override
        public void visitJSReturnStatement(JSReturnStatement node) {
          JSExpression expression = node.getExpression();
          // A bare return has a null expression, which matches no class and adds nothing.
          if (PsiTreeUtil.instanceOf(expression, classes)) {
            //noinspection unchecked
            result.add((T)expression);
          }
        }
      });
    }
    return result;
  }

  @Nullable
  public static PsiElement getStubOrPsiChild(@NotNull StubBasedPsiElementBase element, @NotNull TokenSet filter) {
    StubElement stub = element.getStub();
    if (stub == null) {
      final ASTNode child = ((StubBasedPsiElementBase)element).getNode().findChildByType(filter);
      return child != null ? child.getPsi() : null;
    }
    List<StubElement> childrenStubs = stub.getChildrenStubs();
    for(StubElement childStub:childrenStubs) {
      if (filter.contains(childStub.getStubType())) {
        return childStub.getPsi();
      }
    }
    return null;
  }

  @Nullable
  public static JSQualifiedNamedElement getInitializedElement(@NotNull JSExpression expression) {
    // A property or variable parent is returned as the element being initialized. For an
    // assignment, the left-hand definition is returned unless the expression is that definition
    // itself.
    PsiElement parent = expression.getParent();

    if (parent instanceof JSProperty || parent instanceof JSVariable) {
      return (JSQualifiedNamedElement)parent;
    }
    else if (parent instanceof JSAssignmentExpression) {
      final JSDefinitionExpression definitionExpression = ((JSAssignmentExpression)parent).getDefinitionExpression();
      if (definitionExpression != expression) return definitionExpression;
    }
    return null;
  }

  /**
   * Returns direct children of the given types only, from the stub when the element has one, else
   * from its AST.
   */
  public static PsiElement[] getChildrenByType(JSElement element, TokenSet type) {
    if (element instanceof JSFileImpl || element instanceof JSStubElementImpl) {
      StubElement stub = element instanceof JSFileImpl ? ((JSFileImpl) element).getStub() :
                         ((JSStubElementImpl)element).getStub();
      if (stub != null) {
        return stub.getChildrenByType(type, JSElement.ARRAY_FACTORY);
      }
    }

    ASTNode[] children = element.getNode().getChildren(type);

    PsiElement[] result = new PsiElement[children.length];
    for (int i = 0; i < children.length; i++) {
      result[i] = children[i].getPsi();
    }
    return result;
  }

  @NotNull
  public static PsiElement calculateMeaningfulElement(@NotNull PsiElement resolveResult) {
    return calculateMeaningfulElement(resolveResult, null);
  }

  @NotNull
  public static PsiElement calculateMeaningfulElement(@NotNull PsiElement resolveResult, @Nullable Set<PsiElement> visited) {
    String initializerReference = null;
    PsiElement referencedElement = null;

    if (resolveResult instanceof JSVariable) {
      final JSExpression initializer = ((JSVariable)resolveResult).getInitializerOrStub();
      // For a require call, the exported element of the required file is taken, but only when the
      // path resolves to exactly one file.
      if (initializer instanceof JSCallExpression && ((JSCallExpression)initializer).isRequireCall()) {
        final JSLiteralExpression argument = findRequireCallArgument((JSCallExpression)initializer);
        final String referencePath = argument != null ? argument.getSignificantValue() : null;

        if (referencePath != null) {
          Collection<JSFile> files = CommonJSUtil.resolveReferencedElements(argument, StringUtil.unquoteString(referencePath));
          if (files.size() == 1) {
            JSFile file = files.iterator().next();
            referencedElement = JSResolveUtil.getExportedElement(file);
          }
        }
      }
      String initializerText = ((JSVariable)resolveResult).getLiteralOrReferenceInitializerText();
      // Only an initializer that is a valid property name is treated as a name to resolve locally.
      if (initializerText != null && JSSymbolUtil.isValidPropertyName(initializerText)) {
        initializerReference = initializerText;
      }
    }
    else if (resolveResult instanceof JSProperty) {
      initializerReference = ((JSProperty)resolveResult).getInitializerReference();
    }
    else if (resolveResult instanceof JSDefinitionExpression) {
      initializerReference = ((JSDefinitionExpression)resolveResult).getInitializerReference();
    }
    else if (resolveResult instanceof TypeScriptImportStatement) {
      Collection<? extends PsiElement> referencedElements = ((TypeScriptImportStatement)resolveResult).findReferencedElements();
      // An import that refers to several elements, or to none, gives no referenced element.
      if (referencedElements.size() == 1) referencedElement = referencedElements.iterator().next();
    }
    else if (resolveResult instanceof ES6ImportExportSpecifierAlias) {
      referencedElement = ((ES6ImportExportSpecifierAlias)resolveResult).findAliasedElement();
    }
    else if (resolveResult instanceof ES6ImportedBinding) {
      Collection<PsiElement> elements = ((ES6ImportedBinding)resolveResult).findReferencedElements();
      referencedElement = ContainerUtil.getFirstItem(elements);
    }
    else if (resolveResult instanceof ES6ExportDefaultAssignment) {
      initializerReference = ((ES6ExportDefaultAssignment)resolveResult).getInitializerReference();
      // A default export without a name to resolve falls back to its exported expression.
      if (initializerReference == null) {
        referencedElement = ((ES6ExportDefaultAssignment)resolveResult).getStubSafeExpression();
      }
    }
    else if (resolveResult instanceof JSExportAssignment) {
      referencedElement = ((JSExportAssignment)resolveResult).getExpression();
    }

    if (initializerReference != null) {
      referencedElement = resolveLocally(initializerReference, resolveResult);
    }

    if (referencedElement != null) {
      // The visited set is created on the first step and shared by all deeper calls.
      if (visited == null) visited = new THashSet<PsiElement>();
      // An element already visited means a cycle, so the referenced element is returned without
      // going further. Example: var a = b; var b = a; from a, b is reached, then a again; a is
      // already visited, so b is returned for both steps.
      if (visited.add(resolveResult)) {
        referencedElement = calculateMeaningfulElement(referencedElement, visited);
      }
      return referencedElement;
    }

    return resolveResult;
  }

  @Nullable
  public static JSLiteralExpression findRequireCallArgument(@NotNull JSCallExpression callExpression) {
    // Succeeds only when the call has exactly one literal among the descendants the walk reaches,
    // as in a call with one string argument; with none or several, the result is null.
    Collection<JSLiteralExpression> expressions = findDescendants(callExpression, JSStubElementTypes.LITERAL_EXPRESSION);
    return expressions.size() == 1 ? expressions.iterator().next() : null;
  }

  @Nullable
  public static PsiElement findAssociatedElement(@NotNull JSDocComment psiComment) {
    final PsiElement parent = psiComment.getParent();

    PsiElement result = null;
    // A doc comment inside a property, function or variable belongs to that element.
    if (parent instanceof JSProperty || parent instanceof JSFunction || parent instanceof JSVariable) {
      result = parent;
    }
    else if (parent instanceof JSVarStatement) {
      final JSVariable[] vars = ((JSVarStatement)parent).getVariables();
      // In a var statement only the first variable is associated; an empty statement gives null.
      if (vars.length > 0) result = vars[0];
    }
    return result;
  }
}
