/*
 * Adds TypeScript keywords to completion on top of the ES6 keyword set, choosing them from where
 * the caret's reference sits in the PSI tree. It first offers primitive type names in type
 * positions, then handles several cases in turn: constructor parameters, top-level or module
 * statements, the heritage clause after a class or interface header, import-equals, class members
 * and `extends` in type parameters. Each case that fully decides the keywords returns false once
 * it has fed the consumer; other paths return true. A static helper for the type-position case is
 * public so other contributors can reuse it with their own type lists.
 */
package com.intellij.lang.typescript.completion;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.completion.ES6CompletionKeywordsContributor;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.completion.KeywordCompletionConsumer;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;

import org.jetbrains.annotations.NotNull;

public class TypeScriptCompletionKeywordsContributor extends ES6CompletionKeywordsContributor {
  /**
   * Type keywords offered in a general type position. typeof and keyof go through a separate group
   * passed to the consumer with the flag set to true.
   */
  public static final String[] PRIMITIVE_TYPES = new String[]{
    "string",
    "boolean",
    "number",
    "void",
    "never",
    "symbol",
    "object",
    "any"
  };
  public static final String[] TYPE_PREFIXES = new String[]{"typeof", "keyof"};

  /**
   * An index signature key such as `[key: |]` gets only string and number, and no typeof or keyof.
   */
  private static final String[] PRIMITIVE_TYPES_FOR_INDEXER = {"string", "number"};
  private static final String[] TYPE_PREFIXES_FOR_INDEXER = ArrayUtil.EMPTY_STRING_ARRAY;

  @Override
  public boolean process(KeywordCompletionConsumer consumer, PsiElement context) {
    // A false result from the ES6 contributor is passed up unchanged and nothing
    // TypeScript-specific is added.
    if (!super.process(consumer, context)) return false;

    final PsiElement parent = context.getParent();
    boolean isTsIndexer = TypeScriptPsiUtil.isTsIndexerType(parent);
    // In a strict type context the helper returns true even when it offered nothing, and
    // processing ends here.
    if (addPredefinedTypesInTypeContext(parent, consumer,
                                        isTsIndexer ? PRIMITIVE_TYPES_FOR_INDEXER : PRIMITIVE_TYPES,
                                        isTsIndexer ? TYPE_PREFIXES_FOR_INDEXER : TYPE_PREFIXES)) return false;

    if (parent instanceof TypeScriptImportStatement) {
      return false;
    }
    else if (parent instanceof JSParameter) {
      JSFunction function = PsiTreeUtil.getParentOfType(parent, JSFunction.class);
      if (function != null && function.isConstructor()) {
        ASTNode currentNode = context.getNode();
        ASTNode prev = TreeUtil.prevLeaf(currentNode);
        if (prev != null) {
          if (JSTokenTypes.COMMENTS_AND_WHITESPACES.contains(prev.getElementType())) {
            // Whitespace and comments are skipped back to the previous real token. If
            // skipElementsBack finds none, the original leaf is kept.
            ASTNode newPrev = TreeUtil.skipElementsBack(prev, JSTokenTypes.COMMENTS_AND_WHITESPACES);
            if (newPrev != null) prev = newPrev;
          }
          IElementType type = prev.getElementType();
          if (type == JSTokenTypes.COMMA || type == JSTokenTypes.LPAR) {
            consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true,
                             "private",
                             "public",
                             "protected",
                             "readonly");
            return false;
          }
        }
      }
    }

    final PsiElement grandParent = parent.getParent();

    boolean grandParentParentIsModule = false;

    // A bare statement, or an attribute list such as a modifier before a member, is where
    // declaration keywords can start.
    if (grandParent instanceof JSExpressionStatement || grandParent instanceof JSAttributeList) {
      if (grandParent instanceof JSExpressionStatement) {
        final PsiElement grandParentParent = grandParent.getParent();
        // Only at file level or directly inside a module or namespace body are top-level
        // declaration keywords offered.
        if (grandParentParent instanceof PsiFile || grandParentParent instanceof TypeScriptModule) {
          grandParentParentIsModule = true;
          consumer.consume(JSLookupPriority.KEYWORDS_PRIORITY, true,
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
                           "import");
        }

        // A class with no `{` yet, or an interface with no body, means the caret follows its
        // header, as in `class A |`. Only heritage keywords fit there.
        PsiElement prev = JSPsiImplUtils.findPrevCodeElement(grandParent);
        if (
          (prev instanceof TypeScriptClass && prev.getNode().findChildByType(JSTokenTypes.LBRACE) == null) ||
          (prev instanceof TypeScriptInterface && ((TypeScriptInterface)prev).getBody() == null)
        ) {
          consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "extends");
          // Only classes get implements. Interfaces get extends alone.
          if (prev instanceof TypeScriptClass) {
            consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "implements");
          }
          return false;
        }
      }
      // Inside a file or module, accessibility modifiers do not apply. Elsewhere, such as an
      // attribute list, they are offered along with the declaration keywords.
      if (grandParentParentIsModule) {
        consumer.consume(JSLookupPriority.KEYWORDS_PRIORITY, true,
                         "function", "let", "const", "var");
      }
      else {
        consumer.consume(JSLookupPriority.KEYWORDS_PRIORITY, true,
                         "public", "private", "protected", "function", "let", "const", "var");
      }
    }
    else {
      // An unqualified reference as the right side of an import statement, as in `import fs =
      // re|`, only takes require.
      if (grandParent instanceof TypeScriptImportStatement &&
          parent instanceof JSReferenceExpression &&
          ((JSReferenceExpression)parent).getQualifier() == null) {
        consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, false, "require");
        return false;
      }

      // A var statement directly in a class body is a member position. That gives constructor plus
      // every member modifier, with no statement keywords.
      if (grandParent instanceof JSVarStatement && grandParent.getParent() instanceof TypeScriptClass) {
        consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, false, "constructor");
        consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true,
                         "public", "private", "protected", "static", "abstract", "readonly",
                         "async", "get", "set");
        return false;
      }
      // A reference serving as an ES6 property gets no extra keywords.
      if (parent instanceof JSReferenceExpression && grandParent instanceof ES6Property) {
        return false;
      }
      // Covers `extends` in a binary expression or a generic parameter list such as `<T |>`,
      // offered at the lowest keyword priority.
      if (grandParent instanceof JSBinaryExpression || grandParent instanceof TypeScriptTypeParameterList) {
        consumer.consume(JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, false, "extends");
      }

      return true;
    }

    // For the statement and attribute-list branch, the result is false when the enclosing element
    // is an ambient declaration.
    return !TypeScriptPsiUtil.isAmbientDeclaration(grandParent.getParent());
  }

  /**
   * Offers the types only for an unqualified reference in a strict type context that is not inside
   * a reference list. The second group is consumed with the flag set to true. The return value
   * reports only whether the position was a strict type context, so callers stop even when nothing
   * was added.
   */
  public static boolean addPredefinedTypesInTypeContext(PsiElement parent,
                                                        KeywordCompletionConsumer consumer, @NotNull String[] types, @NotNull String[] typesWithSpaces) {

    if (parent instanceof JSReferenceExpression && JSResolveUtil.isExprInStrictTypeContext((JSReferenceExpression)parent)) {
      if (PsiTreeUtil.getParentOfType(parent, JSReferenceList.class) == null && ((JSReferenceExpression)parent).getQualifier() == null) {
        consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, false, types);
        consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, typesWithSpaces);
      }

      return true;
    }

    return false;
  }

  /**
   * Same check as the four-argument form, with an empty second group.
   */
  @SuppressWarnings("unused")
  public static boolean addPredefinedTypesInTypeContext(PsiElement parent, KeywordCompletionConsumer consumer, final String... types) {
    return addPredefinedTypesInTypeContext(parent, consumer, types, ArrayUtil.EMPTY_STRING_ARRAY);
  }

  @Override
  public void appendSpecificKeywords(@NotNull KeywordCompletionConsumer consumer) {
    // deliberately contributes no keywords of its own here
  }

  /**
   * After `export`, TypeScript declaration keywords are added to the ES6 ones.
   */
  @Override
  protected void appendKeywordsAfterExport(KeywordCompletionConsumer consumer) {
    super.appendKeywordsAfterExport(consumer);
    consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "namespace", "module", "enum", "type", "interface");
  }
}
