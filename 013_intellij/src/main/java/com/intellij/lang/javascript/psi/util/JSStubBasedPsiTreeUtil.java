/*
 * Answers tree questions about JavaScript and TypeScript code: local name lookup, descendant and
 * child searches, doc comments, returned expressions, and following imports and aliases to what
 * they stand for. Each question is answered from the stub tree when the element has a stub, and
 * from the syntax tree otherwise. Local lookup starts in processDeclarationsInScope, which finds
 * the innermost scope and then either scans scope stubs or hands over to a syntax-tree scan. The
 * stub scan collects declarations through addDescendantsRecursively, orders them nearest the
 * context first, and climbs to enclosing scopes until a file or embedded content.
 * calculateMeaningfulElement chains resolved elements through initializers, require calls, imports
 * and export assignments, with a visited set against cycles. The class keeps no mutable state; its
 * token sets and predicates are constants.
 */
package com.intellij.lang.javascript.psi.util;

import com.intellij.codeInsight.completion.CompletionUtilCoreImpl;
import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.FileASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedExportedDefaultBinding;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.impl.JSDestructuringPropertyReference;
import com.intellij.lang.javascript.psi.impl.JSFileImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSResolveProcessorBase;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSScopeNamesCache;
import com.intellij.lang.javascript.psi.resolve.processors.JSResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.StubTreeUtil;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.ResolveState;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.LazyParseablePsiElement;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.PsiFileStub;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBIterable;

import gnu.trove.THashSet;
import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSStubBasedPsiTreeUtil {
  /**
   * Element types treated as declarations when a scope is scanned. addDescendantsRecursively
   * collects children of these types, and isAcceptableDeclaration and extractName then decide
   * which of them count and under what name.
   */
  final static TokenSet DECLARATIONS_TOKEN_SET = TokenSet.orSet(TypeScriptElementTypes.TYPE_MEMBERS,
                                                                 JSElementTypes.FUNCTION_DECLARATIONS,
                                                                 JSExtendedLanguagesTokenSetProvider.CLASSES,
                                                                 JSExtendedLanguagesTokenSetProvider.VARIABLES,
                                                                 TokenSet.create(JSStubElementTypes.TYPESCRIPT_MODULE,
                                                                                 TypeScriptElementTypes.IMPLICIT_MODULE,
                                                                                 JSStubElementTypes.DEFINITION_EXPRESSION,
                                                                                 ES6ElementTypes.IMPORT_SPECIFIER,
                                                                                 ES6ElementTypes.IMPORT_SPECIFIER_ALIAS,
                                                                                 ES6ElementTypes.IMPORTED_BINDING,
                                                                                 ES6ElementTypes.EXPORT_SPECIFIER,
                                                                                 ES6ElementTypes.EXPORT_SPECIFIER_ALIAS,
                                                                                 ES6ElementTypes.EXPORTED_DEFAULT_BINDING,
                                                                                 ES6ElementTypes.NAMESPACE_EXPORT,
                                                                                 TypeScriptElementTypes.IMPORT_STATEMENT,
                                                                                 JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS));
  /**
   * Used as stopAt when collecting return statements, so the returns of nested functions are not
   * taken as returns of the outer function.
   */
  private final static TokenSet FUNCTIONS_TOKEN_SET =
    TokenSet.orSet(JSElementTypes.FUNCTION_DECLARATIONS, JSElementTypes.FUNCTION_EXPRESSIONS);
  /**
   * Target set for the stub search in findReturnedExpressions; only return statement stubs are
   * collected.
   */
  private final static TokenSet RETURN_STATEMENT_TOKEN_SET = TokenSet.create(JSStubElementTypes.RETURN_STATEMENT);

  /** Whether the element is backed by the stub tree (a stub-based element). */
  public static boolean isStubBased(@Nullable PsiElement element) {
    return element instanceof StubBasedPsiElement;
  }

  @Nullable
  public static PsiElement resolveLocally(@NotNull String name, @NotNull PsiElement context) {
    // Resolves a simple name to the nearest visible declaration, with definition expressions
    // included.
    return resolveLocally(name, context, true);
  }

  @Nullable
  public static PsiElement resolveReferenceLocally(@NotNull PsiReference reference, @NotNull String name) {
    // Resolves the name from the element that holds the reference, with definitions included; the
    // reference's own resolve is not consulted.
    return resolveLocally(name, reference.getElement());
  }

  @Nullable
  public static PsiElement resolveLocally(@NotNull String name, @NotNull PsiElement context, boolean includeDefinitions) {
    // Dotted names are rejected before any scope is scanned, so a name such as "a.b" always yields
    // null.
    if (name.contains(".")) return null;

    final Ref<PsiElement> result = Ref.create(null);
    // Passing the name to the processor lets processDeclarationsInScope narrow the candidates, but
    // execute still checks each candidate's name itself.
    processDeclarationsInScope(context, new JSResolveProcessorBase(name) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        // With includeDefinitions false, definition expressions are passed over and the walk goes
        // on to the next candidate.
        if (!includeDefinitions && (element instanceof JSDefinitionExpression)) return true;
        if (!(element instanceof JSNamedElement) || !name.equals(((JSNamedElement)element).getName())) return true;
        // Returning false stops the walk, so the first matching named element wins. Candidates
        // arrive nearest scope first, so this is the innermost declaration.
        result.set(element);
        return false;
      }
    }, true);
    return result.get();
  }

  @NotNull
  public static List<PsiElement> resolveLocallyWithMergedResults(@NotNull String name, @NotNull PsiElement context) {
    // A dotted name gives an empty list at once, as in resolveLocally.
    if (name.contains(".")) return Collections.emptyList();

    // Collects every declaration of the name in the innermost scope where it is first found. For
    // example, two declarations of the name in one function body both come back, while one in an
    // enclosing function does not.
    final List<PsiElement> result = ContainerUtil.newSmartList();
    processDeclarationsInScope(context, new JSResolveProcessorBase(name) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        // The first match fixes the scope. A later candidate whose nearest enclosing scope differs
        // from that of result.get(0) is ignored, yet true is returned so the walk is not stopped.
        if (!result.isEmpty() &&
            getContextOfType(result.get(0), JSTreeUtil.ScopeTypesHolder.SCOPE_TYPES, true) !=
            getContextOfType(element, JSTreeUtil.ScopeTypesHolder.SCOPE_TYPES, true)) return true;

        // Import specifiers are matched by their declared name as well, not only through getName.
        if (element instanceof JSNamedElement && Objects.equals(((JSNamedElement)element).getName(), name) ||
            (element instanceof ES6ImportSpecifier && Objects.equals(((ES6ImportSpecifier)element).getDeclaredName(), name))) {
          result.add(element);
        }
        // Always continuing lets every declaration in the same scope be gathered, at the cost of
        // still walking the outer scopes.
        return true;
      }
    }, true);
    return result;
  }

  /**
   * Feeds the declarations visible from context to the processor and returns false as soon as the
   * processor does. With includeParentScopes set, enclosing scopes are walked too, up to the file
   * or embedded content.
   */
  public static boolean processDeclarationsInScope(@NotNull PsiElement context,
                                                   @NotNull PsiScopeProcessor processor,
                                                   boolean includeParentScopes) {
    // During completion the context may sit in a copy of the file, so the original element is used
    // when there is one. coalesce keeps the context itself when getOriginalElement gives null.
    context = ObjectUtils.coalesce(CompletionUtilCoreImpl.getOriginalElement(context), context);

    final PsiElement scope = getScope(context);
    // No enclosing scope means there is nothing to process; true reports that the walk was not
    // stopped.
    if (scope == null) {
      return true;
    }

    // Only a JSResolveProcessor exposes a name. For any other processor the name stays null and
    // every declaration in scope is offered.
    String name = processor instanceof JSResolveProcessor ? ((JSResolveProcessor)processor).getName() : null;
    // The choice is made once, from the innermost scope. If that scope has no stub, the whole
    // walk, outer scopes included, runs on the syntax tree.
    if (!hasStub(scope)) {
      return processDeclarationsInScopeAstBased(context, scope, processor, name, includeParentScopes);
    }

    return processDeclarationsInScopeStubBased(context, scope, processor, name, includeParentScopes);
  }

  @Nullable
  private static PsiElement getScope(@NotNull PsiElement context) {
    // The lookup is non-strict, so a context that is itself a scope element is its own scope.
    final PsiElement scope = getContextOfType(context, JSTreeUtil.ScopeTypesHolder.SCOPE_TYPES, false);

    // An interface keeps its members in its body, so the body is used as the scope.
    return (scope instanceof TypeScriptInterface) ? ((TypeScriptInterface)scope).getBody() : scope;
  }

  private static boolean hasStub(@NotNull PsiElement scope) {
    // A scope counts as stub-backed when it is a stub-based element whose stub is present, or a
    // file with a stub tree.
    return scope instanceof StubBasedPsiElementBase && ((StubBasedPsiElementBase<?>)scope).getStub() != null ||
           scope instanceof PsiFileImpl && ((PsiFileImpl)scope).getStubTree() != null;
  }

  private static boolean processDeclarationsInScopeStubBased(
    @NotNull PsiElement context,
    @NotNull PsiElement scope,
    @NotNull PsiScopeProcessor processor,
    @Nullable String name,
    boolean includeParentScopes) {
    // Processes one scope at a time from the innermost outward. context moves to the scope just
    // left, so in the next scope out the declarations are ordered around that inner scope element.
    while (scope != null) {
      if (!processDeclarationsInScopeStubBased(context, scope, processor, name)) {
        return false;
      }

      // A file or embedded content ends the walk even when parent scopes are asked for. Without
      // includeParentScopes, the walk ends after the first scope.
      if (!includeParentScopes || (scope instanceof PsiFile) || (scope instanceof JSEmbeddedContent)) {
        break;
      }

      context = scope;
      // The lookup is strict, so the scope just processed is skipped and its nearest enclosing
      // scope is found; null ends the loop.
      scope = getContextOfType(scope, JSTreeUtil.ScopeTypesHolder.SCOPE_TYPES, true);
    }

    return true;
  }

  private static boolean processDeclarationsInScopeStubBased(@NotNull PsiElement context,
                                                             @NotNull PsiElement scope,
                                                             @NotNull PsiScopeProcessor processor,
                                                             @Nullable String name) {
    // When the context is the scope itself and a name is known, there is no position to order
    // around, so the cached name lookup of the scope is used. Otherwise the scope's declarations
    // are gathered and ordered relative to the context.
    List<JSElement> elements = scope == context && name != null
                               ? JSScopeNamesCache.findNamedElementsInStubScope(name, scope)
                               : findElementsInStubScopeWithContext(context, scope, name);

    for (PsiElement element : elements) {
      // Each candidate gets a fresh initial ResolveState. False from the processor ends this scope
      // and, through the caller, the whole walk.
      if (!processor.execute(element, ResolveState.initial())) {
        return false;
      }
    }
    return true;
  }

  @NotNull
  public static TIntObjectHashMap<Object> buildStubBasedNamesMap(@NotNull PsiElement scope) {
    TIntObjectHashMap<Object> defs = new TIntObjectHashMap<>();
    List<PsiElement> declarations = new ArrayList<>();
    // The scope is passed as context, but only children are compared with it and no counter is
    // given, so no order is recorded. A nested scope element is collected if its type is a
    // declaration type, but its inside is not scanned.
    addDescendantsRecursively(scope, DECLARATIONS_TOKEN_SET, JSExtendedLanguagesTokenSetProvider.SCOPE_ELEMENTS, scope, null, declarations);
    for (PsiElement declaration : declarations) {
      String name = extractName(declaration);
      // Only declarations that have a name and pass isAcceptableDeclaration enter the table.
      if (name != null && isAcceptableDeclaration(declaration)) {
        JSScopeNamesCache.addElementCompact(defs, (JSElement)declaration, name.hashCode());
      }
    }
    return defs;
  }

  @NotNull
  private static List<JSElement> findElementsInStubScopeWithContext(@NotNull PsiElement context,
                                                                    @NotNull PsiElement scope,
                                                                    @Nullable String name) {
    // Lists the declarations of a scope, optionally only those with the given name, with those
    // nearest the context first.
    List<JSElement> result = ContainerUtil.newSmartList();
    List<PsiElement> declarations = new ArrayList<>();
    // The scan fills this with the number of declarations collected before the context element is
    // reached. It stays 0 when the context is not met, which leaves plain document order.
    Ref<Integer> declarationsBeforeContextRef = Ref.create(0);
    //noinspection ConstantConditions
    addDescendantsRecursively(scope, DECLARATIONS_TOKEN_SET, JSExtendedLanguagesTokenSetProvider.SCOPE_ELEMENTS, context, declarationsBeforeContextRef, declarations);
    int declarationsBeforeContext = declarationsBeforeContextRef.get();
    for (int i = 0; i < declarations.size(); i++) {
      // Declarations before the context are taken backwards, then the rest forwards. Example: with
      // five declarations and 3 before the context, i = 0..4 gives indices 2, 1, 0, 3, 4, so the
      // closest preceding declaration comes first.
      PsiElement declaration = declarations.get(i < declarationsBeforeContext ? declarationsBeforeContext - i - 1 : i);
      String extractedName = extractName(declaration);
      // A null name accepts every acceptable declaration.
      if ((name == null || name.equals(extractedName)) && isAcceptableDeclaration(declaration)) {
        result.add((JSElement)declaration);
      }
    }
    return result;
  }

  private static boolean isAcceptableDeclaration(@NotNull PsiElement declaration) {
    // The branches are tried in this order, so a definition expression or a specifier is judged by
    // its own rule even if it is also a named element. Definition expressions count only when they
    // have no namespace, specifiers only without an alias, other named elements always, and
    // anything else never.
    if (declaration instanceof JSDefinitionExpression) {
      final JSDefinitionExpression definitionExpression = (JSDefinitionExpression)declaration;
      return definitionExpression.getNamespace() == null;
    }
    else if (declaration instanceof ES6ImportExportSpecifier) {
      return ((ES6ImportExportSpecifier)declaration).getAlias() == null;
    }
    else if (declaration instanceof JSNamedElement) {
      return true;
    }
    return false;
  }

  @Nullable
  private static String extractName(@NotNull PsiElement declaration) {
    // Gives the name a declaration is filed under. Definition expressions and named elements give
    // getName, specifiers that are not named elements give their declared name, and other elements
    // give null.
    if (declaration instanceof JSDefinitionExpression) {
      final JSDefinitionExpression definitionExpression = (JSDefinitionExpression)declaration;
      return definitionExpression.getName();
    }
    else if (declaration instanceof JSNamedElement) {
      return ((JSNamedElement)declaration).getName();
    }
    else if (declaration instanceof ES6ImportExportSpecifier) {
      return ((ES6ImportExportSpecifier)declaration).getDeclaredName();
    }
    return null;
  }

  private static boolean processDeclarationsInScopeAstBased(
    @NotNull PsiElement context,
    @NotNull PsiElement scope,
    @NotNull PsiScopeProcessor processor,
    @Nullable String name,
    boolean includeParentScopes) {
    // Syntax-tree form of the scope walk, used when the innermost scope has no stub. The
    // declarations and assignments of the name are gathered for the scope, or for it and the
    // scopes above it, and then replayed starting from the one nearest the context.
    JSTreeUtil.JSScopeDeclarationsAndAssignments definitions = includeParentScopes
                                                               ? JSTreeUtil.getDeclarationsAndAssignmentsInScopeAndUp(name,
                                                                                                                      scope.getNode())
                                                               : JSTreeUtil.getDeclarationsAndAssignmentsInScope(name,
                                                                                                                 (CompositeElement)scope.getNode());

    // An implicit element has no node of its own, so its parent's node gives the position. Any
    // other context without a node is logged as an error, and the walk reports itself as not
    // stopped.
    if (context.getNode() == null) {
      if (context instanceof JSImplicitElement) {
        context = context.getParent();
      }
      else {
        Logger.getInstance(JSStubBasedPsiTreeUtil.class).error("Element without node " + context + ", isValid " + context.isValid());
        return true;
      }
    }
    ASTNode node = context.getNode();

    return
      definitions == null || node == null || definitions.processFromNearest(node, processor, context != scope);
  }

  @Nullable
  public static PsiElement getContextOfType(@NotNull PsiElement element, @NotNull TokenSet types, boolean strict) {
    // Finds the nearest element of one of the types. strict skips the element itself, and a file
    // has no context in strict mode. When the start element has a stub the climb runs over parent
    // stubs, and otherwise over syntax nodes.
    if (strict && element instanceof PsiFile) return null;
    if (strict) element = element.getContext();
    if (element == null) return null;

    StubElement stub = element instanceof StubBasedPsiElementBase ? ((StubBasedPsiElementBase)element).getStub()
                                                                        : element instanceof PsiFileImpl ? ((PsiFileImpl)element).getStub()
                                                                                                         : null;
    if (stub != null) {
      while (stub != null) {
        final PsiElement psi = stub.getPsi();
        // The file stub is the root: its type is checked through getType, and the climb ends there
        // whether or not it matches.
        if (stub instanceof PsiFileStub) {
          return types.contains(((PsiFileStub<?>)stub).getType()) ? psi : null;
        }
        if (types.contains(stub.getStubType())) return psi;

        //noinspection unchecked
        stub = stub.getParentStub();
      }
    }
    else {
      ASTNode node = element.getNode();

      while (node != null) {
        // Each node is tested itself first. findParent then jumps to the nearest ancestor of a
        // listed type, which passes the test on the next turn. Reaching the file node without a
        // match gives null.
        if(types.contains(node.getElementType())) return node.getPsi();
        if (node instanceof FileASTNode) return null;

        node = TreeUtil.findParent(node, types);
      }
    }

    return null;
  }

  @NotNull
  public static <T extends PsiElement> Collection<T> findDescendants(@NotNull final PsiElement element,
                                                                     @NotNull IStubElementType<?,T> elementType) {
    // Shortcut for a single stub element type, with nothing stopping the descent.
    return findDescendants(element, TokenSet.create(elementType));
  }

  @NotNull
  public static <T extends PsiElement> Collection<T> findDescendants(@NotNull final PsiElement element,
                                                                     @NotNull TokenSet elements) {
    // Same search with an empty stop set.
    return findDescendants(element, elements, TokenSet.EMPTY);
  }

  @NotNull
  public static <T extends PsiElement> List<T> findDescendants(@NotNull final PsiElement element,
                                                               @NotNull TokenSet elements,
                                                               @NotNull TokenSet stopAt) {
    // Collects descendants of the given types in document order without looking inside elements of
    // stopAt types. Those elements are still collected themselves when their type matches.
    List<T> result = new ArrayList<>();
    addDescendantsRecursively(element, elements, stopAt, null, null, result);

    return result;
  }

  private static <T extends PsiElement> void addDescendantsRecursively(@NotNull PsiElement container,
                                                                       @NotNull TokenSet targetElements,
                                                                       @NotNull TokenSet stopAt,
                                                                       @Nullable PsiElement context,
                                                                       @Nullable Ref<Integer> outTargetElementsBeforeContext,
                                                                       Collection<T> out) {
    // Stub-side scan: walks child stubs depth first, adds matches to out, and when context is met
    // among the children records how many matches came before it. Only files, stub-based elements
    // and lazily parsed elements are scanned; any other container is skipped.
    if (!(container instanceof PsiFileImpl) &&
        !(container instanceof StubBasedPsiElementBase) &&
        !(container instanceof LazyParseablePsiElement)) return;

    StubElement<?> stub = container instanceof PsiFileImpl ? ((PsiFileImpl)container).getStub() :
                          container instanceof StubBasedPsiElementBase ? ((StubBasedPsiElementBase<?>)container).getStub() : null;
    if (stub != null) {
      List<? extends StubElement> stubs = stub.getChildrenStubs();
      for (StubElement childStub : stubs) {
        PsiElement psi = childStub.getPsi();
        // The context check comes before the match test, so a context that is itself a target is
        // counted after the recorded number, not before it.
        if (psi == context && outTargetElementsBeforeContext != null) {
          outTargetElementsBeforeContext.set(out.size());
        }
        IElementType type = childStub.getStubType();
        if (targetElements.contains(type)) out.add((T)psi);
        if (!stopAt.contains(type)) {
          addDescendantsRecursively(psi, targetElements, stopAt, context, outTargetElementsBeforeContext, out);
        }
      }
    }
    else {
      // Without a stub the container's syntax tree is walked instead, with the context translated
      // to its node so that the counter still works.
      addDescendantsRecursively(container.getNode(), targetElements, stopAt, context != null ? context.getNode() : null, outTargetElementsBeforeContext, out);
    }
  }

  private static <T extends PsiElement> void addDescendantsRecursively(@NotNull ASTNode container,
                                                                       @NotNull TokenSet targetElements,
                                                                       @NotNull TokenSet stopAt,
                                                                       @Nullable ASTNode context,
                                                                       @Nullable Ref<Integer> outTargetElementsBeforeContext,
                                                                       Collection<T> out) {
    // Syntax-tree scan under the same rules: each child is compared with the context, collected if
    // its type matches, and entered unless its type is in stopAt, and then its next sibling is
    // taken.
    ASTNode child = container.getFirstChildNode();
    while (child != null) {
      if (child == context && outTargetElementsBeforeContext != null) {
        outTargetElementsBeforeContext.set(out.size());
      }
      IElementType type = child.getElementType();
      if (targetElements.contains(type)) out.add((T)child.getPsi());
      if (!stopAt.contains(type)) {
        addDescendantsRecursively(child, targetElements, stopAt, context, outTargetElementsBeforeContext, out);
      }

      child = child.getTreeNext();
    }
  }

  /** The doc comment that describes the element itself. */
  @Nullable
  public static JSDocComment findOwnDocComment(@NotNull PsiElement element) {
    return findDocComment(element);
  }

  @Nullable
  public static JSDocComment findDocComment(@NotNull PsiElement element) {
    // Finds the doc comment attached to an element. Null is returned when none is found or when
    // JSDocumentationUtils.mayRelateTo rejects the comment.
    JSDocComment candidate = null;

    // With a stub present, the comment is looked up among stubs.
    if (element instanceof StubBasedPsiElementBase && ((StubBasedPsiElementBase)element).getStub() != null) {
      // For a definition expression, the previous stub sibling of its enclosing element is taken.
      // element is reassigned here, so the final mayRelateTo check is made against that enclosing
      // element.
      if (element instanceof JSDefinitionExpression){
        element = element.getContext();
        if (element != null) {
          PsiElement prevSibling = getPrevSibling(element);
          if (prevSibling instanceof JSDocComment) {
            candidate = (JSDocComment)prevSibling;
          }
        }
      }
      else {
        // Other stubbed elements hold the comment as a DOC_COMMENT child stub.
        candidate = (JSDocComment)((StubBasedPsiElementBase)element).getStubOrPsiChild(JSStubElementTypes.DOC_COMMENT);
      }
    }
    else {
      // Tree path: only a JSDoc comment is accepted; any other kind of comment gives null.
      final PsiComment docComment = JSDocumentationUtils.findDocComment(element);
      if (docComment instanceof JSDocComment) {
        candidate = (JSDocComment)docComment;
      }
    }

    if (candidate != null && JSDocumentationUtils.mayRelateTo(candidate, element)) {
      return candidate;
    }

    return null;
  }

  @Nullable
  public static PsiElement getNextSibling(@NotNull PsiElement element) {
    // Next sibling, read through stubs when the element has one. Only stubbed siblings are then
    // seen, and the end of the list gives null with no fallback to the tree.
    if (element instanceof StubBasedPsiElementBase) {
      StubElement stub = ((StubBasedPsiElementBase)element).getStub();
      if (stub != null) {
        StubElement nextStubSibling = StubTreeUtil.getNextSibling(stub);
        return nextStubSibling != null ? nextStubSibling.getPsi() : null;
      }
    }

    return element.getNextSibling();
  }

  @Nullable
  public static PsiElement getPrevSibling(@NotNull PsiElement element) {
    // Mirror of getNextSibling for the previous sibling.
    if (element instanceof StubBasedPsiElementBase) {
      StubElement stub = ((StubBasedPsiElementBase)element).getStub();
      if (stub != null) {
        StubElement prevSibling = StubTreeUtil.getPrevSibling(stub);
        return prevSibling != null ? prevSibling.getPsi() : null;
      }
    }

    return element.getPrevSibling();
  }

  @NotNull
  public static <T extends JSExpression> Collection<T> findReturnedExpressions(@NotNull final JSFunction function, final Class<? extends T>...classes) {
    // Collects the expressions a function returns and filters them to the given classes. Returns
    // inside nested functions are left out on both the stub path and the tree path.
    List<JSExpression> candidates = new SmartList<>();

    if (function.getStub() != null) {
      List<? extends StubBasedPsiElement<?>> candidateParents;
      // A shorthand arrow function has no return statement; its body expression is a child stub of
      // the function itself, so the function is scanned as the parent.
      if (function instanceof JSFunctionExpression && ((JSFunctionExpression)function).isShorthandArrowFunction()) {
        candidateParents = Collections.singletonList(function);
      }
      else {
        // FUNCTIONS_TOKEN_SET as stopAt keeps the search out of nested functions.
        candidateParents = findDescendants(function, RETURN_STATEMENT_TOKEN_SET, FUNCTIONS_TOKEN_SET);
      }

      for (StubBasedPsiElement<?> statement : candidateParents) {
        final StubElement<?> returnStub = statement.getStub();
        if (returnStub != null) {
          // Every expression child stub of a return statement is taken as a returned expression.
          for (StubElement stub : returnStub.getChildrenStubs()) {
            final PsiElement psi = stub.getPsi();
            if (psi instanceof JSExpression) {
              candidates.add((JSExpression)psi);
            }
          }
        }
      }
    }
    else {
      // Tree path: an arrow function with an expression body gives that expression directly.
      final JSExpression expression = JSPsiImplUtils.tryGetArrowFunctionReturnExpression(function);
      if (expression != null) {
        candidates.add(expression);
      }
      else {
        // The empty overrides stop the visitor from descending into nested function expressions
        // and declarations, so only the function's own returns are reached.
        function.acceptChildren(new JSRecursiveWalkingElementVisitor() {
          @Override
          public void visitJSFunctionExpression(final JSFunctionExpression node) {
          }

          @Override
          public void visitJSFunctionDeclaration(final JSFunction node) {
          }

          @Override
          public void visitJSReturnStatement(final JSReturnStatement node) {
            final JSExpression expression = node.getExpression();
            candidates.add(expression);
          }
        });
      }
    }

    // Each candidate is kept only if it is an instance of one of the classes, and is then cast to
    // T.
    return candidates.stream().filter(c -> PsiTreeUtil.instanceOf(c, classes)).<T>map(c -> (T)c).collect(Collectors.toList());
  }

  @Nullable
  public static PsiElement getStubOrPsiChild(@NotNull StubBasedPsiElementBase element, @NotNull TokenSet filter) {
    // Shortcut with no stop types: the first direct child whose type is in filter.
    return getStubOrPsiChild(element, filter, TokenSet.EMPTY);
  }

  @Nullable
  public static PsiElement getStubOrPsiChild(@NotNull final StubBasedPsiElementBase<?> element,
                                             @NotNull TokenSet filter,
                                             @NotNull TokenSet stopAt) {
    // Returns the first direct child whose type is in filter, read from child stubs when present
    // and otherwise from syntax children. Meeting a stopAt child first gives null. A type in both
    // sets counts as a match, since filter is tested first.
    StubElement<?> stub = element.getStub();
    if (stub != null) {
      List<? extends StubElement> stubs = stub.getChildrenStubs();
      for (StubElement childStub : stubs) {
        final IElementType stubType = childStub.getStubType();
        if (filter.contains(stubType)) {
          return childStub.getPsi();
        } else if (stopAt.contains(stubType)) {
          return null;
        }
      }
    }
    else {
      ASTNode child = element.getNode().getFirstChildNode();
      while (child != null) {
        IElementType elementType = child.getElementType();
        if (filter.contains(elementType)) {
          return child.getPsi();
        } else if (stopAt.contains(elementType)) {
          return null;
        }
        child = child.getTreeNext();
      }
    }
    return null;
  }

  public static PsiElement[] getChildrenByType(JSElement element, TokenSet type) {
    // Returns the direct children of the given types. Files and stub elements with a stub answer
    // from their child stubs, and everything else answers from its syntax tree.
    if (element instanceof JSFileImpl || element instanceof JSStubElementImpl) {
      final StubElement stub = element instanceof JSFileImpl ? ((JSFileImpl) element).getStub() : ((JSStubElementImpl) element).getStub();
      if (stub != null) {
        return stub.getChildrenByType(type, JSElement.ARRAY_FACTORY);
      }
    }
    final ASTNode[] children = element.getNode().getChildren(type);
    PsiElement[] result = new PsiElement[children.length];
    for (int i = 0; i < children.length; i++) {
      result[i] = children[i].getPsi();
    }
    return result;
  }

  /** The functions a call of the resolved element may invoke; a field variable gives those of its type (raw signatures on request). */
  @NotNull
  public static java.util.Collection<com.intellij.javascript.JSFunctionWithSubstitutor> calculatePossibleFunctions(
    @NotNull PsiElement element, @Nullable PsiElement methodExpression, boolean includeRawSignatures) {
    return calculatePossibleFunctions(element, methodExpression, null, includeRawSignatures);
  }

  /** As above, the elements already visited (type queries that refer to each other) skipped. */
  @NotNull
  public static java.util.Collection<com.intellij.javascript.JSFunctionWithSubstitutor> calculatePossibleFunctions(
    @NotNull PsiElement element, @Nullable PsiElement methodExpression, @Nullable Set<PsiElement> visited, boolean includeRawSignatures) {
    // Field variables go through the signature chooser, the only path that uses
    // includeRawSignatures; other elements are handed to JSPsiImplUtils without that flag.
    if (element instanceof com.intellij.lang.javascript.psi.JSFieldVariable) {
      return com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser.calculatePossibleFunctionForVariable(
        (com.intellij.lang.javascript.psi.JSFieldVariable)element, methodExpression, visited, includeRawSignatures);
    }
    return JSPsiImplUtils.calculatePossibleFunctions(element, methodExpression, visited);
  }

  /** Passes the elements the index holds under that key for that name in the file to the processor, until it stops. */
  public static <K, T extends PsiElement> boolean processElementsForFile(@NotNull com.intellij.psi.stubs.StubIndexKey<K, T> indexKey,
                                                                         @NotNull K key,
                                                                         @NotNull com.intellij.openapi.project.Project project,
                                                                         @Nullable PsiFile file,
                                                                         @NotNull Class<T> aClass,
                                                                         @NotNull com.intellij.util.Processor<? super T> processor) {
    // With no file there is nothing to look up: true is returned and the processor is never
    // called.
    if (file == null) return true;
    // The index query is limited to the scope of the single file.
    for (T element : com.intellij.psi.stubs.StubIndex.getElements(indexKey, key, project, com.intellij.psi.search.GlobalSearchScope.fileScope(file), aClass)) {
      if (!processor.process(element)) return false;
    }
    return true;
  }

  @NotNull
  public static PsiElement calculateMeaningfulElement(@NotNull PsiElement resolveResult) {
    // Follows the element with no cycle set and no stops.
    return calculateMeaningfulElement(resolveResult, null);
  }

  @NotNull
  public static PsiElement calculateMeaningfulElement(@NotNull PsiElement resolveResult, @Nullable Set<PsiElement> visited) {
    // The stopAt predicate never matches, so following ends only when nothing more is found.
    return calculateMeaningfulElement(resolveResult, visited, x -> false);
  }

  @NotNull
  public static PsiElement calculateMeaningfulElement(@NotNull PsiElement resolveResult,
                                                      @Nullable Set<PsiElement> visited,
                                                      @NotNull Predicate<PsiElement> stopAt) {
    // The stopBefore predicate never matches.
    return calculateMeaningfulElement(resolveResult, visited, stopAt, x -> false);
  }

  @NotNull
  public static PsiElement calculateMeaningfulElement(@NotNull PsiElement resolveResult,
                                                      @Nullable Set<PsiElement> visited,
                                                      @NotNull Predicate<PsiElement> stopAt,
                                                      @NotNull Predicate<PsiElement> stopBefore) {
    // Follows a resolved element to what it stands for: an initializer, a required module, an
    // imported or aliased element, or an exported value, and follows each found element again.
    // stopAt is tested first on every level of the recursion, so the first element it accepts is
    // the result.
    if (stopAt.test(resolveResult)) return resolveResult;

    String initializerReference = null;
    PsiElement referencedElement = null;
    // Set only for export assignments, for the overload check below.
    boolean referencedViaExportAssignment = false;

    if (resolveResult instanceof JSVariable) {
      // getInitializerOrStub reads the initializer from the stub when there is one.
      JSExpression initializer = ((JSVariable)resolveResult).getInitializerOrStub();
      if (initializer instanceof JSReferenceExpression) {
        PsiElement resolve = ((JSReferenceExpression)initializer).resolve();
        if (resolve != null) referencedElement = resolve;
      }
      else if (initializer instanceof JSCallExpression && ((JSCallExpression)initializer).isRequireCall()) {
        // For a require call, the referenced element is the module's exported element or the file
        // itself.
        referencedElement = getRequireCallReferencedElement((JSCallExpression)initializer);
      }
      else if(initializer instanceof JSCallExpression) {
        // For other calls whose callee is a function expression, such as an immediately called
        // function, the first function expression it returns is taken.
        JSExpression methodExpression = ((JSCallExpression)initializer).getStubSafeMethodExpression();
        if (methodExpression instanceof JSFunctionExpression) {
          final Collection<JSFunctionExpression>
            returnedExpressions = findReturnedExpressions((JSFunctionExpression)methodExpression, JSFunctionExpression.class);
          referencedElement = ContainerUtil.getFirstItem(returnedExpressions);
        }
      }

      // The initializer text is kept as a fallback name and used below only if no element has been
      // found. Text that is not a valid property name is dropped.
      String initializerText = ((JSVariable)resolveResult).getLiteralOrReferenceInitializerText();
      if (initializerText != null && JSSymbolUtil.isValidPropertyName(initializerText)) {
        initializerReference = initializerText;
      }
      PsiElement parent = resolveResult.getParent();
      // A variable inside a destructuring property, with nothing found so far, is resolved through
      // that property's reference.
      if (parent instanceof JSDestructuringProperty && referencedElement == null) {
        PsiReference reference = parent.getReference();
        if (reference instanceof JSDestructuringPropertyReference) {
          referencedElement = reference.resolve();
        }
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
      // An import statement is followed only when it refers to exactly one element; several
      // targets give nothing.
      if (referencedElements.size() == 1) {
        referencedElement = ContainerUtil.getFirstItem(referencedElements);
      }
    }
    else if (resolveResult instanceof ES6ImportExportSpecifierAlias) {
      referencedElement = ((ES6ImportExportSpecifierAlias)resolveResult).findAliasedElement();
    }
    else if (resolveResult instanceof ES6ImportedExportedDefaultBinding) {
      Collection<PsiElement> elements = ((ES6ImportedExportedDefaultBinding)resolveResult).findReferencedElements();
      // A default binding with a single target is followed at once with the same visited set and
      // predicates, and the result is then followed again below. Zero or several targets give
      // nothing.
      if (elements.size() == 1) {
        PsiElement firstItem = ContainerUtil.getFirstItem(elements);
        referencedElement = firstItem == null ? null : calculateMeaningfulElement(firstItem, visited, stopAt, stopBefore);
      }
      else {
        referencedElement = null;
      }
    }
    else if (resolveResult instanceof JSExportAssignment) {
      initializerReference = ((JSExportAssignment)resolveResult).getInitializerReference();
      // Without an initializer name the exported element is taken directly; the flag turns on the
      // overload check below.
      if (initializerReference == null) referencedElement = ((JSExportAssignment)resolveResult).getStubSafeElement();
      referencedViaExportAssignment = true;
    }

    if (initializerReference != null && referencedElement == null) {
      // A bare name is resolved in the scopes around the resolved element itself.
      referencedElement = resolveLocally(initializerReference, resolveResult);

      if (referencedViaExportAssignment &&
          referencedElement instanceof TypeScriptFunction &&
          TypeScriptPsiUtil.getAllOverloadSignatures((TypeScriptFunction)referencedElement).size() > 1) {
        // resolving to function with implementation/overload signatures is ambiguous
        referencedElement = null;
      }
    }

    // The visited set guards against cycles: an element already on the chain is not followed
    // again, and its referenced element is returned as it is. Example: if a's initializer resolves
    // to b and b's resolves to a, a is added, then b is added, and the second visit of a fails to
    // add and returns b, so the result is b.
    if (referencedElement != null && !stopBefore.test(referencedElement)) {
      if (visited == null) visited = new THashSet<>();
      if (visited.add(resolveResult)) {
        referencedElement = calculateMeaningfulElement(referencedElement, visited, stopAt, stopBefore);
      }
      return referencedElement;
    }

    // When there is nothing to follow, or stopBefore refused the step, the element itself is the
    // result.
    return resolveResult;
  }

  @NotNull
  public static PsiElement calculateTargetElement(@NotNull PsiElement resolveResult) {
    // Follows only through import-like elements; the first element that IS_TARGET accepts is
    // returned.
    return calculateMeaningfulElement(resolveResult, null, IS_TARGET);
  }

  @NotNull
  public static PsiElement calculateTargetElementForHighlighting(@NotNull PsiElement resolveResult) {
    // Same following with the highlighting predicates, which stop later and refuse to step into
    // ordinary parameters.
    return calculateMeaningfulElement(resolveResult, null, SEMANTIC_HIGHLIGHTING_STOP_AT, SEMANTIC_HIGHLIGHTING_STOP_BEFORE);
  }

  private static final Predicate<PsiElement> IS_TARGET = element -> {
    // Accepts any element that is not import-like. Import-like elements are variables whose
    // nearest initializer is a require call, definitions under exports or module.exports,
    // TypeScript import statements, import and export aliases, default bindings and export
    // assignments.
    boolean isImport = false;

    if (element instanceof JSVariable) {
      JSExpression initializer = JSDestructuringUtil.getNearestInitializerStubSafely((JSVariable)element);
      isImport = initializer instanceof JSCallExpression && ((JSCallExpression)initializer).isRequireCall();
    }
    else if (element instanceof JSDefinitionExpression) {
      // True when the namespace's last name is "exports" and it is either top-level or directly
      // under a top-level "module", that is exports or module.exports.
      JSQualifiedName name = ((JSDefinitionExpression)element).getJSNamespace().getQualifiedName();
      isImport =
        name != null && "exports".equals(name.getName()) && (name.getParent() == null ||
                                                             "module".equals(name.getParent().getName()) && name.getParent().getParent() == null);
    }
    else if (element instanceof TypeScriptImportStatement ||
             element instanceof ES6ImportExportSpecifierAlias ||
             element instanceof ES6ImportedExportedDefaultBinding ||
             element instanceof JSExportAssignment) {
      isImport = true;
    }

    return !isImport;
  };

  /**
   * Stops only at targets, but goes on through destructured variables and through properties whose
   * value is a reference, so those are followed further.
   */
  private static final Predicate<PsiElement> SEMANTIC_HIGHLIGHTING_STOP_AT = element -> {
    if (!IS_TARGET.test(element)) return false;
    if (element instanceof JSVariable && element.getParent() instanceof JSDestructuringProperty) return false;
    if (element instanceof JSProperty && ((JSProperty)element).getInitializerReference() != null) return false;
    return true;
  };

  /**
   * Never steps into an ordinary parameter; TypeScript field parameters may still be followed.
   */
  private static final Predicate<PsiElement> SEMANTIC_HIGHLIGHTING_STOP_BEFORE = element ->
    element instanceof JSParameter && !TypeScriptPsiUtil.isFieldParameter((JSParameter)element);

  private static PsiElement getRequireCallReferencedElement(JSCallExpression initializer) {
    // Resolves the path in a require call. Exactly one resolved file gives its exported element,
    // or the file itself when it exports none. A missing literal, an empty value or several files
    // give null.
    PsiElement referencedElement = null;
    JSLiteralExpression argument = findRequireCallArgument(initializer);
    String referencePath = argument != null ? argument.getSignificantValue() : null;
    if (referencePath != null) {
      // The literal's value is unquoted before it is resolved as a module path.
      Collection<JSFile> files = CommonJSUtil.resolveReferencedElements(initializer, StringUtil.unquoteString(referencePath));
      if (files.size() == 1) {
        JSFile file = files.iterator().next();
        JSPsiElementBase exportedElement = JSResolveUtil.getExportedElement(file);
        referencedElement = exportedElement != null ? exportedElement : file;
      }
    }
    return referencedElement;
  }

  @Nullable
  public static JSLiteralExpression findRequireCallArgument(@NotNull JSCallExpression callExpression) {
    // Every literal descendant of the call is counted, not only its direct arguments, and exactly
    // one is required.
    Collection<JSLiteralExpression> expressions = findDescendants(callExpression, TokenSet.create(JSStubElementTypes.LITERAL_EXPRESSION));
    return expressions.size() == 1 ? expressions.iterator().next() : null;
  }

  /**
   * find an element on which JSDoc comment can be located
   */
  @Nullable
  public static PsiElement findAssociatedElement(@NotNull JSDocComment psiComment) {
    // The comment's context decides the first cases.
    final PsiElement parent = psiComment.getContext();
    PsiElement next = null;
    // A comment inside a property, function or variable belongs to that element.
    if (parent instanceof JSProperty ||
        parent instanceof JSFunction ||
        parent instanceof JSVariable) {
      next = parent;
    }
    else if (parent instanceof JSVarStatement) {
      // Inside a var statement the first variable is taken; a statement with no variables gives
      // null.
      final JSVariable[] variables = ((JSVarStatement)parent).getStubSafeVariables();
      if (variables.length > 0) {
        next = variables[0];
      }
    }
    else {
      // Otherwise the next sibling after any whitespace is the candidate.
      next = getNextSibling(psiComment);
      while (next instanceof PsiWhiteSpace){
        next = getNextSibling(next);
      }
      if (next != null) {
        // A candidate with its own, different doc comment is not associated with this one, and
        // null is returned.
        JSDocComment nextDoc = findDocComment(next);
        if (nextDoc != null && nextDoc != psiComment){
          next = null;
        }
      }
    }
    return next;
  }

  @Nullable
  public static JSExpression findStubSafeChildExpression(final StubBasedPsiElementBase<?> element) {
    // Returns the first direct child expression, read from stubs when present and otherwise from
    // the tree.
    StubElement<?> stub = element.getStub();
    if (stub != null) {
      StubElement expressionStub = StubTreeUtil.findChildStubByType(stub, JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
      return expressionStub != null ? (JSExpression)expressionStub.getPsi() : null;
    }
    else {
      ASTNode exprNode = element.getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
      return exprNode != null ? (JSExpression)exprNode.getPsi() : null;
    }
  }

  public static Stream<? extends PsiElement> getFileOrModuleChildrenStream(@NotNull PsiElement fileOrModule) {
    // No filters, so every child is returned. The cast picks the overload that takes a stub
    // element type.
    return getFilteredFileOrModuleChildrenStream(fileOrModule, (JSStubElementType)null, null);
  }

  @NotNull
  public static Stream<? extends PsiElement> getFilteredFileOrModuleChildrenStream(@NotNull PsiElement fileOrModule,
                                                                                   @Nullable JSStubElementType stubSearchFilter,
                                                                                   @Nullable Class<? extends PsiElement> psiSearchFilter) {
    // Returns the children of a file or module as a lazy, ordered stream. The stub filter applies
    // only when a green stub exists, and the class filter only when it does not.
    StubElement<?> stub = null;
    // Only files and stub elements are asked for a green stub; any other container goes straight
    // to the tree.
    if (fileOrModule instanceof PsiFileImpl) {
      stub = ((PsiFileImpl)fileOrModule).getGreenStub();
    }
    else if (fileOrModule instanceof JSStubElementImpl) {
      stub = ((JSStubElementImpl)fileOrModule).getGreenStub();
    }
    if (stub != null) {
      // Stub types are compared by identity, and a null filter keeps every child.
      return stub.getChildrenStubs().stream().filter(el -> stubSearchFilter == null || el.getStubType() == stubSearchFilter).map(
        StubElement::getPsi);
    }

    JBIterable<? extends PsiElement> iterable = SyntaxTraverser.psiTraverser().children(fileOrModule);
    if (psiSearchFilter != null) {
      iterable = iterable.filter(psiSearchFilter);
    }

    // The traverser's iterator is wrapped as a sequential, ordered stream.
    Spliterator<? extends PsiElement> spliterator = Spliterators.spliteratorUnknownSize(iterable.iterator(), Spliterator.ORDERED);
    return StreamSupport.stream(spliterator, false);
  }

  /**
   * The children of a file or module whose stub type is in the set (stub path) or that are of the
   * given class (tree path).
   */
  @NotNull
  public static <T extends PsiElement> Stream<T> getFilteredFileOrModuleChildrenStream(@NotNull PsiElement fileOrModule,
                                                                                       @NotNull TokenSet stubSearchFilter,
                                                                                       @NotNull Class<T> psiSearchFilter) {
    StubElement<?> stub = null;
    if (fileOrModule instanceof PsiFileImpl) {
      stub = ((PsiFileImpl)fileOrModule).getGreenStub();
    }
    else if (fileOrModule instanceof JSStubElementImpl) {
      stub = ((JSStubElementImpl)fileOrModule).getGreenStub();
    }
    // On the stub path, children are kept by token set membership and cast to the requested class.
    if (stub != null) {
      return stub.getChildrenStubs().stream().filter(el -> stubSearchFilter.contains(el.getStubType()))
        .map(StubElement::getPsi).map(psiSearchFilter::cast);
    }
    // The tree path reuses the class-filtered overload; the token set is not used there.
    return getFilteredFileOrModuleChildrenStream(fileOrModule, (JSStubElementType)null, psiSearchFilter).map(psiSearchFilter::cast);
  }

  /** Runs the computation with loading of the file's syntax tree allowed. */
  public static <T> T forceAllowTreeLoading(@Nullable PsiFile file, @NotNull java.util.function.Supplier<? extends T> computation) {
    // The Supplier is adapted to the filter's computation type through a method reference.
    return com.intellij.util.AstLoadingFilter.forceAllowTreeLoading(file, computation::get);
  }

  /**
   * The elements an element stands for: its meaningful element (an import followed to what it imports); of an export
   * default, the named declaration it holds, else what its expression refers to.
   */
  @NotNull
  public static java.util.Collection<PsiElement> calculateMeaningfulElements(@Nullable PsiElement element) {
    // A null element gives an empty list.
    if (element == null) return java.util.Collections.emptyList();
    // The element is first followed through imports and aliases.
    element = calculateMeaningfulElement(element);
    // Anything other than a default export assignment is returned alone.
    if (!(element instanceof com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment assignment)) return java.util.Collections.singletonList(element);
    PsiElement named = assignment.getNamedElement();
    if (named != null) return java.util.Collections.singletonList(named);
    java.util.List<PsiElement> result = new java.util.ArrayList<>();
    com.intellij.lang.javascript.psi.JSExpression expression = assignment.getExpression();
    // A reference expression gives what it resolves to, or nothing if it does not resolve. Any
    // other expression is returned itself, and no expression gives an empty list.
    if (expression instanceof PsiReference reference) {
      PsiElement resolved = reference.resolve();
      if (resolved != null) result.add(resolved);
    }
    else if (expression != null) {
      result.add(expression);
    }
    return result;
  }
}
