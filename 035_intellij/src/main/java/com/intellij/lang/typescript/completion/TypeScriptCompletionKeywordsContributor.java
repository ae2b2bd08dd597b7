/*
 * Supplies TypeScript keyword completions on top of the ES6 keyword contributor, based on where
 * the caret's parent and its ancestors sit in the PSI tree. The process method tries the contexts
 * in a fixed order: object type members, then the inherited ES6 keywords, then type positions,
 * then constructor parameters, import statements, class members, statement starts and ambient
 * code. Each recognised context hands keyword batches to the KeywordCompletionConsumer with a
 * lookup priority and a flag. When a step yields false, process returns false at once without
 * trying the later contexts. The public static helpers carry no state, so the same checks can be
 * run on any parent element.
 */
package com.intellij.lang.typescript.completion;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.completion.ES6CompletionKeywordsContributor;
import com.intellij.lang.javascript.completion.JSCompletionUtil;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.completion.KeywordCompletionConsumer;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClassExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTemplateLiteralTypeSpan;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptCompletionKeywordsContributor extends ES6CompletionKeywordsContributor {
  /**
   * Offered in ordinary type positions; an index signature's type position gets only
   * PRIMITIVE_TYPES_FOR_INDEXER instead.
   */
  public static final String[] PRIMITIVE_TYPES = {
    "string", "boolean", "number", "bigint", "void", "never", "symbol", "undefined", "null",
    "object", "any", "unknown"};

  /**
   * Offered only when the reference is a type inside a template literal type span that directly
   * follows an opening brace.
   */
  public static final String[] TEMPLATE_TYPE_KEYWORDS = new String[]{"uppercase", "lowercase", "capitalize", "uncapitalize"};
  /**
   * Passed as the low-priority batch, so it is ranked at KEYWORDS_PRIORITY below the primitive
   * types.
   */
  private static final String[] LOW_PRIORITY_TYPE_KEYWORDS = new String[]{"import()"};

  /**
   * Passed as the typesWithSpaces batch, which is consumed with the flag set to true, unlike the
   * plain type names.
   */
  public static final String[] TYPE_PREFIXES = new String[]{"typeof", "keyof", "readonly"};
  private static final String[] PRIMITIVE_TYPES_FOR_INDEXER = new String[]{"string", "number"};
  /**
   * Empty, so an index signature's type position gets no typeof, keyof or readonly prefixes.
   */
  private static final String[] TYPE_PREFIXES_FOR_INDEXER = ArrayUtil.EMPTY_STRING_ARRAY;

  /**
   * True when prev is itself a private, public or protected token, or an attribute list whose last
   * child is one; for example, in a constructor parameter list after private, prev is either that
   * keyword token or an attribute list ending in it.
   */
  private static boolean isPrecededByAccessModifier(ASTNode prev, IElementType elementType) {
    if (isPrivatePublicProtected(elementType)) return true;

    // Any other node kind cannot hold an access modifier, so only attribute lists are checked
    // further.
    if (elementType != JSStubElementTypes.ATTRIBUTE_LIST) return false;
    ASTNode lastChildNode = prev.getLastChildNode();
    if (lastChildNode == null) return false;
    return isPrivatePublicProtected(lastChildNode.getElementType());
  }

  private static boolean isPrivatePublicProtected(IElementType elementType) {
    return elementType == JSTokenTypes.PRIVATE_KEYWORD || elementType == JSTokenTypes.PROTECTED_KEYWORD
           || elementType == JSTokenTypes.PUBLIC_KEYWORD;
  }

  /**
   * Walks the contexts in order and returns false as soon as one context settles the completion;
   * true is returned only where more keywords may still be added elsewhere.
   */
  @Override
  public boolean process(@NotNull KeywordCompletionConsumer consumer, @NotNull PsiElement context) {
    PsiElement parent = context.getParent();
    // Inside an object type member, the interface keywords are the whole answer and the ES6
    // keywords are never added.
    if (!addInterfaceKeywords(consumer, parent)) return false;
    if (!super.process(consumer, context)) return false;

    boolean isTsIndexer = TypeScriptPsiUtil.isTsIndexerType(parent);

    boolean isAmbientContext = TypeScriptPsiUtil.isAmbientContext(context);
    // addPredefinedTypesInTypeContext runs first, so type keywords are consumed even when the
    // parent is an import statement; both cases skip this block and only try the template literal
    // keywords further down.
    if (!addPredefinedTypesInTypeContext(
      parent,
      consumer,
      isTsIndexer ? PRIMITIVE_TYPES_FOR_INDEXER : PRIMITIVE_TYPES,
      isTsIndexer ? TYPE_PREFIXES_FOR_INDEXER : TYPE_PREFIXES,
      isTsIndexer ? ArrayUtil.EMPTY_STRING_ARRAY : LOW_PRIORITY_TYPE_KEYWORDS
    ) && !(parent instanceof TypeScriptImportStatement)) {
      // Handles constructor parameter properties: after an opening parenthesis or a comma, all
      // modifiers plus readonly are offered; after an access modifier, only readonly is offered.
      if (parent instanceof JSParameter) {
        JSFunction function = (JSFunction)PsiTreeUtil.getParentOfType(parent, JSFunction.class);
        if (function != null && function.isConstructor()) {
          ASTNode currentNode = context.getNode();
          ASTNode prev = TreeUtil.prevLeaf(currentNode);
          if (prev != null) {
            // Comments and whitespace are skipped so the check sees the real preceding token; if
            // nothing is found before them, the original leaf is kept.
            if (JSTokenTypes.COMMENTS_AND_WHITESPACES.contains(prev.getElementType())) {
              ASTNode newPrev = TreeUtil.skipElementsBack(prev, JSTokenTypes.COMMENTS_AND_WHITESPACES);
              if (newPrev != null) {
                prev = newPrev;
              }
            }
            IElementType type = prev.getElementType();
            if (type == JSTokenTypes.COMMA || type == JSTokenTypes.LPAR) {
              consumer
                .consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "private", "public", "protected", "readonly");
              return false;
            }
            else if (isPrecededByAccessModifier(prev, type)) {
              consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "readonly");
              return false;
            }
          }
        }
      }

      PsiElement grandParent = parent.getParent();

      // Set only when the statement sits directly in a file or a module, and used after the
      // branches to add function, let, const and var.
      boolean grandParentParentIsModule = false;
      // Positions that are neither at the start of a statement nor after modifiers.
      if (!(grandParent instanceof JSExpressionStatement) &&
          !(grandParent instanceof JSAttributeList)
      ) {
        // An unqualified reference inside an import statement gets only require.
        if (grandParent instanceof TypeScriptImportStatement && parent instanceof JSReferenceExpression &&
            (((JSReferenceExpression)parent).getQualifier() == null)
        ) {
          consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, false, "require");
          return false;
        }

        // A variable statement directly inside a TypeScript class is handled as a class member
        // position.
        if (grandParent instanceof JSVarStatement) {
          PsiElement grandParentParent = grandParent.getParent();

          if (grandParentParent instanceof TypeScriptClass) {
            // When the previous member is a function left with an error just after a type
            // parameter, only extends can continue it.
            if (isIncompleteTypeParameter(grandParent)) {
              consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, false, "extends");
              return false;
            }
            // If the inherited check on the preceding member fails, no member keywords are added.
            if (!checkClassMemberPrevSibling(grandParent)) return false;
            appendKeywordsForClassMember(consumer, (JSVarStatement)grandParent, (TypeScriptClass)grandParentParent);
            return false;
          }
          else if (parent instanceof JSReferenceExpression && grandParent instanceof ES6Property) {
            return false;
          }
          else if (shouldAppendExtendsForGenerics(grandParent)) {
            consumer.consume(JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, false, "extends");
          }
        }
        else {
          if (parent instanceof JSReferenceExpression && grandParent instanceof ES6Property) {
            return false;
          }
          if (shouldAppendExtendsForGenerics(grandParent)) {
            consumer.consume(JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, false, "extends");
          }
        }
        // These positions keep processing going after adding at most extends.
        return true;
      }

      // The caret starts a statement.
      if (grandParent instanceof JSExpressionStatement) {
        if (shouldAppendExtendsForGenerics(parent)) {
          consumer.consume(JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, false, "extends");
          return false;
        }

        PsiElement grandParentParent = grandParent.getParent();

        // Declaration keywords are offered only at the top level of a file or directly inside a
        // module or namespace.
        if (grandParentParent instanceof PsiFile || grandParentParent instanceof TypeScriptModule) {
          grandParentParentIsModule = true;
          consumer.consume(
            JSLookupPriority.KEYWORDS_PRIORITY,
            true,
            "class",
            "enum",
            "interface",
            "declare",
            "abstract",
            "async",
            "export",
            "type",
            "module",
            "namespace",
            "import"
          );
        }
        // The statement before the caret's statement decides whether the caret is continuing an
        // unfinished declaration header.
        PsiElement prev = PsiTreeUtil.skipWhitespacesAndCommentsBackward(grandParent);

        // A class with no opening brace or an interface with no body is still in its header, e.g.
        // "class A |", so only extends is offered, plus implements for classes, and nothing else.
        if (prev instanceof TypeScriptClass && prev.getNode().findChildByType(JSTokenTypes.LBRACE) == null ||
            prev instanceof TypeScriptInterface && ((TypeScriptInterface)prev).getBody() == null) {
          consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "extends");
          if (prev instanceof TypeScriptClass) {
            consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "implements");
          }
          return false;
        }

        // A type that ends just before the caret can be followed by extends; a mapped type whose
        // last real child is its type parameter can also take as.
        TypeScriptType precedingTypeScriptType = findPossiblePrecedingType(prev, TypeScriptType.class);
        if (precedingTypeScriptType != null) {
          consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "extends");
          if (precedingTypeScriptType instanceof TypeScriptMappedType &&
              skipIfErrorElement(precedingTypeScriptType.getLastChild()) instanceof TypeScriptMappedTypeParameter
          ) {
            consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "as");
          }
        }
        // A class expression cut off by a parse error can still take extends or implements.
        TypeScriptClassExpression classExpression = findPossiblePrecedingType(prev, TypeScriptClassExpression.class);
        if (classExpression != null &&
            classExpression.getLastChild() instanceof PsiErrorElement) {
          consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "extends");
          consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "implements");
        }
      }
      // Module-level statements get the declaration keywords; in ambient code the access modifiers
      // are offered as well.
      if (grandParentParentIsModule) {
        consumer.consume(JSLookupPriority.KEYWORDS_PRIORITY, true, "function", "let", "const", "var");
      }
      else if (isAmbientContext) {
        consumer.consume(
          JSLookupPriority.KEYWORDS_PRIORITY,
          true,
          "public", "private", "protected", "function", "let", "const", "var"
        );
      }
      // Ambient contexts return false so no further keywords are collected after these.
      return !isAmbientContext;
    }
    // Reached only when type keywords were added or the parent is an import statement.
    addTemplateLiteralTypeKeywords(parent, consumer);
    return false;
  }

  /**
   * True directly for a type parameter list. Otherwise, after unwrapping a definition expression,
   * a binary or reference expression qualifies only when the last leaf of the element before it,
   * with a trailing error element stepped over, is a type parameter.
   */
  public static boolean shouldAppendExtendsForGenerics(@Nullable PsiElement grandParent) {
    if (grandParent instanceof TypeScriptTypeParameterList) return true;

    if (grandParent instanceof JSDefinitionExpression) {
      grandParent = grandParent.getParent();
    }

    if (!(grandParent instanceof JSBinaryExpression) && !(grandParent instanceof JSReferenceExpression)) return false;
    PsiElement prevUnparsedContext = PsiTreeUtil.skipWhitespacesAndCommentsBackward(PsiTreeUtil.prevLeaf(grandParent));
    if (prevUnparsedContext == null) return false;
    PsiElement lastLeafChild = JSPsiImplUtils.getLastLeafChild(prevUnparsedContext);
    if (lastLeafChild instanceof PsiErrorElement) lastLeafChild = lastLeafChild.getPrevSibling();
    return lastLeafChild instanceof TypeScriptTypeParameter;
  }

  /**
   * Returns false, meaning the caller should stop, when the parent is a property signature inside
   * an object type; readonly and new are added there unless readonly is already present. Unparsed
   * generic tails are excluded from this case.
   */
  public static boolean addInterfaceKeywords(@NotNull KeywordCompletionConsumer consumer, @Nullable PsiElement parent) {
    if (parent instanceof TypeScriptPropertySignature && !JSCompletionUtil.isUnparsedGenericTail(parent)) {
      PsiElement parentParent = parent.getParent();

      if (parentParent instanceof TypeScriptObjectType) {
        JSAttributeList list = ((TypeScriptPropertySignature)parent).getAttributeList();
        if (list == null || !list.hasModifier(JSAttributeList.ModifierType.READONLY)) {
          consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "readonly", "new");
        }
        return false;
      }
    }
    return true;
  }

  /**
   * True for a function ending in an error element whose previous non-whitespace sibling is a type
   * parameter, i.e. a type parameter that was left unfinished.
   */
  private static boolean isIncompleteTypeParameter(PsiElement pos) {
    PsiElement prevSibling = PsiTreeUtil.skipWhitespacesBackward(pos);
    if (!(prevSibling instanceof TypeScriptFunction)) return false;
    PsiElement prevLast = prevSibling.getLastChild();
    if (!(prevLast instanceof PsiErrorElement)) return false;
    PsiElement backward = PsiTreeUtil.skipWhitespacesBackward(prevLast);
    return backward instanceof TypeScriptTypeParameter;
  }

  // Descends through the last children of the element before the position, looking for an element of the given class
  @Nullable
  private static <T> T findPossiblePrecedingType(@Nullable PsiElement prev, Class<T> clazz) {
    prev = prev == null ? null : PsiTreeUtil.skipWhitespacesAndCommentsBackward(prev.getNextSibling());

    // At each level a trailing error element is replaced by its previous sibling, so partially
    // parsed code is still searched.
    PsiElement lastChild = prev == null ? null : skipIfErrorElement(prev.getLastChild());

    while (lastChild != null && !clazz.isInstance(lastChild)) {
      lastChild = skipIfErrorElement(lastChild.getLastChild());
    }

    // An object type that forms an interface body is not reported as a preceding type, so it does
    // not trigger extends.
    if (lastChild instanceof TypeScriptObjectType &&
        lastChild.getParent() instanceof TypeScriptInterface) {
      return null;
    }
    return (T)ObjectUtils.tryCast(lastChild, clazz);
  }

  @Nullable
  private static PsiElement skipIfErrorElement(@Nullable PsiElement lastChild) {
    if (lastChild instanceof PsiErrorElement) {
      return lastChild.getPrevSibling();
    }
    return lastChild;
  }

  /**
   * Adds keywords for a member being typed in a class body. static and constructor are added only
   * when the member is not already static, access modifiers only when none is written, abstract
   * only inside an abstract class, and declare always at the lower priority.
   */
  private static void appendKeywordsForClassMember(@NotNull KeywordCompletionConsumer consumer,
                                                   @NotNull JSVarStatement grandParent,
                                                   @NotNull TypeScriptClass grandParentParent) {
    consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "readonly", "async", "get", "set");
    JSAttributeList attributeList = grandParent.getAttributeList();

    if (!JSPsiImplUtils.hasModifier(attributeList, JSAttributeList.ModifierType.STATIC)) {
      consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "static");
      consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, false, "constructor");
    }
    JSAttributeList.AccessType accessType =
      attributeList == null ? null : attributeList.getExplicitAccessType();

    if (accessType == null) {
      consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "public", "private", "protected");
    }

    if (JSPsiImplUtils.hasModifier(grandParentParent, JSAttributeList.ModifierType.ABSTRACT)) {
      consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "abstract");
    }
    consumer.consume(JSLookupPriority.KEYWORDS_PRIORITY, true, "declare");
  }

  /**
   * Returns true, after consuming all three batches, only when parent is a type keyword context;
   * the caller relies on this to skip the statement-level keywords.
   */
  public static boolean addPredefinedTypesInTypeContext(PsiElement parent,
                                                        KeywordCompletionConsumer consumer,
                                                        String @NotNull [] types,
                                                        String @NotNull [] typesWithSpaces,
                                                        String @NotNull [] lowPriorityKeyword) {
    if (isContextForTypeKeywords(parent)) {
      consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, false, types);
      consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, typesWithSpaces);
      consumer.consume(JSLookupPriority.KEYWORDS_PRIORITY, false, lowPriorityKeyword);
      return true;
    }
    return false;
  }

  private static void addTemplateLiteralTypeKeywords(@Nullable PsiElement element, @NotNull KeywordCompletionConsumer consumer) {
    // Checks the reference, its type and the template span above them, and adds keywords only when
    // the span directly follows an opening brace.
    if (element instanceof JSReferenceExpression && element.getParent() instanceof TypeScriptType) {
      PsiElement grandParent = element.getParent().getParent();
      if (grandParent instanceof TypeScriptTemplateLiteralTypeSpan) {
        if (PsiUtilCore.getElementType(PsiTreeUtil.skipWhitespacesAndCommentsBackward(grandParent)) == JSTokenTypes.LBRACE) {
          consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, TEMPLATE_TYPE_KEYWORDS);
        }
      }
    }
  }

  /**
   * An unqualified reference in a strict type context qualifies; inside a reference list it
   * qualifies only in the TypeScript dialect. Otherwise only an unparsed generic tail qualifies.
   */
  private static boolean isContextForTypeKeywords(@NotNull PsiElement expr) {
    if (expr instanceof JSReferenceExpression) {
      if (JSResolveUtil.isExprInStrictTypeContext((JSReferenceExpression)expr)) {
        return (PsiTreeUtil.getParentOfType(expr, JSReferenceList.class) == null || DialectDetector.isTypeScript(expr)) &&
               ((JSReferenceExpression)expr).getQualifier() == null;
      }
    }
    return JSCompletionUtil.isUnparsedGenericTail(expr);
  }

  /**
   * Convenience overload with no prefixes and no low-priority keywords.
   */
  public static boolean addPredefinedTypesInTypeContext(PsiElement parent, KeywordCompletionConsumer consumer, String... types) {
    return addPredefinedTypesInTypeContext(parent, consumer, types, ArrayUtilRt.EMPTY_STRING_ARRAY, ArrayUtilRt.EMPTY_STRING_ARRAY);
  }

  @Override
  public void appendSpecificKeywords(@NotNull KeywordCompletionConsumer consumer, @NotNull PsiElement context, PsiElement grandParent) {
    super.appendSpecificKeywords(consumer, context, grandParent);
  }

  @Override
  protected void appendKeywordsAfterExport(KeywordCompletionConsumer consumer) {
    super.appendKeywordsAfterExport(consumer);
    consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true,
                     "namespace", "module", "enum", "type", "interface", "abstract", "declare");
  }

  @Override
  protected void appendKeywordsAfterImport(KeywordCompletionConsumer consumer) {
    super.appendKeywordsAfterImport(consumer);
    consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "type");
  }
}
