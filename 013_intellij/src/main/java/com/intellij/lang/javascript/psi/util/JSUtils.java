/*
 * Static helpers over the JavaScript PSI tree, sharing no mutable state; the only field is a
 * constant token set used by getAttributeList. They cover dialect and file-type checks, deciding
 * whether a replacement expression needs parentheses by comparing precedences, and finding anchors
 * for inserted statements or functions, including script tag content in XML and HTML files. Other
 * helpers find the class owning a member, pick a default access type, and collect equivalent
 * expression occurrences in a scope. Function lookup runs from getRelatedFunctions through
 * resolveRelatedFunction to resolveOverloads, which matches argument types against each
 * candidate's function type.
 */
package com.intellij.lang.javascript.psi.util;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.findUsages.JSReadWriteAccessDetector;
import com.intellij.lang.javascript.index.JSPackageIndex;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSBreakStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSContinueStatement;
import com.intellij.lang.javascript.psi.JSDoWhileStatement;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSEmptyStatement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionCodeFragment;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSThrowStatement;
import com.intellij.lang.javascript.psi.JSTryStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSPackage;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElementWithBackingItem;
import com.intellij.lang.javascript.psi.types.JSTypeComparingCacheService;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.templateLanguages.TemplateLanguageFileViewProvider;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static methods and one static constant, so every call works purely on the elements
 * passed in.
 */
public class JSUtils {
  @Nullable
  public static ASTNode getStarFromGenerator(@NotNull JSFunction function) {
    // A non-generator gives null at once, even if a star token is present somewhere.
    if (!function.isGenerator()) return null;

    // The star is looked for first among the direct children of the attribute list's node, then
    // among the function node's own direct children; a generator with no star token in either
    // place gives null.
    final JSAttributeList list = function.getAttributeList();

    if (list != null) {
      ASTNode mult = list.getNode().findChildByType(JSTokenTypes.MULT);
      if (mult != null) return mult;
    }

    ASTNode mult = function.getNode().findChildByType(JSTokenTypes.MULT);
    return mult;
  }

  @Nullable
  public static JSLanguageDialect getDialect(@Nullable PsiFile file) {
    // A null file yields a null dialect rather than an exception.
    if (file == null) {
      return null;
    }
    Language language = file.getLanguage();
    // A file whose language is itself a dialect is returned as is; for any other language the
    // decision goes to DialectDetector.
    return language instanceof JSLanguageDialect ? (JSLanguageDialect)language : DialectDetector.getLanguageDialect(file);
  }

  public static boolean isJavaScriptFile(VirtualFile file) {
    // Null-tolerant, and decided only by whether the file type is in
    // DialectDetector.JAVASCRIPT_FILE_TYPES, so content and language are not consulted.
    return file != null && DialectDetector.JAVASCRIPT_FILE_TYPES.contains(file.getFileType());
  }

  public static boolean isJavaScriptFile(PsiFile file) {
    // Same check as the VirtualFile overload, applied to the PSI file's type.
    return file != null && DialectDetector.JAVASCRIPT_FILE_TYPES.contains(file.getFileType());
  }

  /**
   * priority(newExpr) < priority(oldExpr.getParent())
   */
  public static boolean isNeedParenthesis(final JSExpression oldExpr, final JSExpression newExpr) {
    // Only the precedence of the replacement and of the replaced expression's parent are compared;
    // the old expression's own precedence plays no part.
    int priority = getExpressionPrecedence(newExpr);
    PsiElement parent = oldExpr.getParent();

    // A parent that is not an expression, or is a function expression, never asks for parentheses.
    if (parent instanceof JSExpression && !(parent instanceof JSFunctionExpression)) {
      int parentPriority = getExpressionPrecedence((JSExpression)parent);
      // Example: replacing an operand of a * b (precedence 11) with x + y (precedence 10) gives 10
      // < 11, so the result must become a * (x + y).
      if (priority < parentPriority) return true;
      // Call expressions and function expressions both fall to the default precedence 14, so a
      // function expression placed directly under a call is kept wrapped by this extra rule.
      if (priority == parentPriority && parent instanceof JSCallExpression && newExpr instanceof JSFunctionExpression) return true;
      // At equal precedence under a binary parent, a left operand never needs parentheses,
      // matching left-to-right grouping.
      if (priority == parentPriority && parent instanceof JSBinaryExpression) {
        IElementType operationSign = ((JSBinaryExpression)parent).getOperationSign();

        if (oldExpr != ((JSBinaryExpression)parent).getROperand()) return false;
        // For a right operand, operators outside ASSOC_OPERATIONS always keep parentheses; inside
        // that set, parentheses are needed only when the new expression's operator differs from
        // the parent's, so a right operand with the same associative operator can drop them.
        if (!JSTokenTypes.ASSOC_OPERATIONS.contains(operationSign)) return true;
        return ((JSBinaryExpression)newExpr).getOperationSign() != operationSign;
      }
      return false;
    }
    return false;
  }

  /**
   * Maps an expression to a rank where a higher number binds tighter: 0 for assignment, 1 for the
   * conditional operator, 2 to 11 for binary operators from || up to multiplicative ones, 12 for
   * prefix, 13 for postfix, and 14 for everything else. Example: a || b gives 2 and a * b gives
   * 11.
   */
  private static int getExpressionPrecedence(JSExpression expr) {
    final IElementType elementType = expr.getNode().getElementType();
    if (elementType == JSElementTypes.ASSIGNMENT_EXPRESSION) return 0;
    if (elementType == JSElementTypes.CONDITIONAL_EXPRESSION) return 1;

    // A type-as expression shares rank 8 with relational operators.
    if (elementType == JSElementTypes.TYPE_AS_EXPRESSION) return 8;

    if (elementType == JSElementTypes.BINARY_EXPRESSION) {
      IElementType opType = ((JSBinaryExpression)expr).getOperationSign();

      if (opType == JSTokenTypes.OROR) {
        return 2;
      }
      else if (opType == JSTokenTypes.ANDAND) {
        return 3;
      }
      else if (opType == JSTokenTypes.OR) {
        return 4;
      }
      else if (opType == JSTokenTypes.XOR) {
        return 5;
      }
      else if (opType == JSTokenTypes.AND) {
        return 6;
      }
      else if (JSTokenTypes.EQUALITY_OPERATIONS.contains(opType)) {
        return 7;
      }
      else if (JSTokenTypes.RELATIONAL_OPERATIONS.contains(opType)) {
        return 8;
      }
      else if (JSTokenTypes.SHIFT_OPERATIONS.contains(opType)) {
        return 9;
      }
      else if (JSTokenTypes.ADDITIVE_OPERATIONS.contains(opType)) {
        return 10;
      }
      else if (JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(opType)) {
        return 11;
      }
      // Binary operators in none of the sets above also fall back to 8, the relational rank.
      return 8;
    }
    else if (elementType == JSElementTypes.PREFIX_EXPRESSION) return 12;
    else if (elementType == JSElementTypes.POSTFIX_EXPRESSION) return 13;
    // Literals, references, calls, member accesses and function expressions all end here with the
    // highest rank.
    return 14;
  }

  @Nullable
  public static PsiElement findFunctionAnchor(@Nullable PsiElement scope, @Nullable PsiElement functionAnchor, boolean shouldPlaceAtScopeStart) {
    // Either argument null gives null.
    if (scope == null || functionAnchor == null) {
      return null;
    }

    // Walks the anchor up until it is a direct child of scope; if scope is not an ancestor, the
    // walk ends at null.
    for (; functionAnchor != null && functionAnchor.getParent() != scope; functionAnchor = functionAnchor.getParent()) {
    }

    // A property with a doc comment is anchored at the comment, so the anchor covers the
    // documentation as well as the property.
    if (functionAnchor instanceof JSProperty) {
      PsiElement docComment = JSDocumentationUtils.findDocComment(functionAnchor);
      if (docComment != null) {
        functionAnchor = docComment;
      }
    }

    // place function declaration at the begin of containing function
    final PsiElement grandParent = scope.getParent();
    // This branch applies only when scope's parent is a function and the caller asks for placement
    // at the start; otherwise the child of scope found above is returned.
    if (grandParent instanceof JSFunction && shouldPlaceAtScopeStart) {
      for (PsiElement statement = JSPsiImplUtils.findFirstFunctionStatement((JSFunction)grandParent);
           statement != null;
           statement = statement.getNextSibling()
        ) {
        // The first statement that is not a var statement, whitespace or comment, or the var
        // statement holding the anchor, is returned, so the new function lands after the leading
        // var declarations but before the anchor. If every statement is a var
        // statement, the loop ends and the anchor found above is used instead.
        if (
          (!(statement instanceof JSVarStatement) || functionAnchor != null && PsiTreeUtil.isAncestor(statement, functionAnchor, false)) &&
          !(statement instanceof PsiWhiteSpace) &&
          !(statement instanceof PsiComment)
          ) {
          return statement;
        }
      }
    }

    return functionAnchor;
  }

  @Nullable
  public static PsiElement findStatementAnchor(PsiElement referenceExpression, PsiFile file) {
    // Same as the three-argument form with withSource false, so the anchor is the nearest
    // enclosing statement.
    return findStatementAnchor(referenceExpression, file, false);
  }

  @Nullable
  public static PsiElement findStatementAnchor(PsiElement referenceExpression, PsiFile file, boolean withSource) {
    // With withSource, class members are accepted as anchors only in ActionScript; without it, the
    // nearest enclosing JSStatement is used.
    PsiElement anchor = withSource
                        ? findSourceAnchor(referenceExpression, DialectDetector.isActionScript(referenceExpression))
                        : PsiTreeUtil.getParentOfType(referenceExpression, JSStatement.class);
    if (anchor != null) {
      // A reference inside a package statement gets no anchor.
      if (anchor instanceof JSPackageStatement) return null;

      // Autointroduce for vars in if conditions
      final PsiElement anchorParent = anchor.getParent();
      // A statement that is the direct child of an if or try statement is replaced by that if or
      // try statement itself. Example: for y in if (x) foo(y); the anchor moves from foo(y); to
      // the whole if statement.
      if (anchorParent instanceof JSIfStatement || anchorParent instanceof JSTryStatement) {
        anchor = PsiTreeUtil.getParentOfType(anchor, JSStatement.class);
      }
    }

    // In XML files, a reference inside an attribute value prefers the script tag's content; if
    // none is found, the statement anchor found above is still returned.
    if (file instanceof XmlFile && PsiTreeUtil.getParentOfType(referenceExpression, XmlAttributeValue.class) != null) {
      // seems attribute value is used, so it will be better to place to the script tag
      PsiElement scriptTagAnchor = findScriptTagContent((XmlFile)file);

      if (scriptTagAnchor != null) {
        return scriptTagAnchor;
      }
    }

    return anchor;
  }

  @Nullable
  public static JSEmbeddedContent findScriptTagContent(@NotNull XmlFile file) {
    // For template-language files the search runs on the template data language's XML tree.
    file = getRootXmlFile(file);
    final XmlTag rootTag = file.getRootTag();

    if (rootTag == null) return null;

    // Only script tags that are direct children of each head tag are checked, and the first one
    // with embedded JavaScript wins.
    for (XmlTag headTag : rootTag.findSubTags("head")) {
      JSEmbeddedContent content = findScriptTagWithEmbeddedContent(headTag);
      if (content != null) {
        return content;
      }
    }

    // If any head tag exists, the search stops here with null even when script tags appear
    // elsewhere, such as in body.
    if (rootTag.findSubTags("head").length > 0) return null;

    // Without a head, a root named html is searched for direct script children; otherwise
    // top-level script tags of the document are used.
    if ("html".equals(rootTag.getName())) {
      final JSEmbeddedContent content = findScriptTagWithEmbeddedContent(rootTag);
      if (content != null) return content;
    }

    XmlDocument document = file.getDocument();
    if (document == null) return null;

    XmlTag[] children = PsiTreeUtil.getChildrenOfType(document, XmlTag.class);
    if (children != null) {
      for (XmlTag child : children) {
        // Compares the local name, so a namespace prefix on a top-level script tag does not
        // prevent a match.
        if ("script".equals(child.getLocalName())) {
          JSEmbeddedContent content = PsiTreeUtil.getChildOfType(child, JSEmbeddedContent.class);
          if (content != null) return content;
        }
      }
    }
    return null;
  }

  @NotNull
  private static XmlFile getRootXmlFile(@NotNull XmlFile file) {
    // Falls back to the given file when the view provider is not a template one or its template
    // data tree is not XML.
    if (file.getViewProvider() instanceof TemplateLanguageFileViewProvider) {
      final TemplateLanguageFileViewProvider viewProvider = (TemplateLanguageFileViewProvider)file.getViewProvider();
      final PsiFile psi = viewProvider.getPsi(viewProvider.getTemplateDataLanguage());
      if (psi instanceof XmlFile) return (XmlFile)psi;
    }
    return file;
  }

  @Nullable
  private static JSEmbeddedContent findScriptTagWithEmbeddedContent(@NotNull final XmlTag tag) {
    XmlTag[] scriptTags = tag.findSubTags("script");
    // Script tags without an embedded JavaScript child are skipped, and the first one that has one
    // is returned.
    for (XmlTag scriptTag : scriptTags) {
      final JSEmbeddedContent embeddedContent = PsiTreeUtil.getChildOfType(scriptTag, JSEmbeddedContent.class);
      if (embeddedContent != null) return embeddedContent;
    }
    return null;
  }

  /**
   * Returns statement if there is one inside parent function or parent class as appropriate
   */
  @Nullable
  public static JSSourceElement findSourceAnchor(final PsiElement expression, boolean acceptMembers) {
    // The search is strict, so an expression that is itself a source element is never returned as
    // its own anchor.
    PsiElement anchor = PsiTreeUtil.getParentOfType(expression, JSSourceElement.class, true);

    // Statements are accepted unless they are class members and members are not wanted.
    if (anchor instanceof JSStatement && (acceptMembers || !isMember(anchor))) {
      return (JSSourceElement)anchor;
    }
    else if (anchor instanceof JSExpression || !acceptMembers && isMember(anchor)) {
      // complicated case - we should try to find some statement parent of members defined in expressions
      return findSourceAnchor(anchor, acceptMembers);
    }
    return (JSSourceElement)anchor;
  }

  @NotNull
  public static JSAttributeList.AccessType getImplicitAccessType(@NotNull PsiElement element) {
    // Decided by context, not by any explicit modifier: an element without context is
    // package-local.
    final PsiElement parent = element.getContext();
    if (parent == null) return JSAttributeList.AccessType.PACKAGE_LOCAL;

    // Members of interfaces are always public.
    if (parent instanceof JSClass && ((JSClass)parent).isInterface()) {
      return JSAttributeList.AccessType.PUBLIC;
    }

    final DialectOptionHolder dialect = DialectDetector.dialectOfElement(element);
    boolean typeScript = dialect != null && dialect.isTypeScript;
    // In TypeScript, elements with implicit export available are public when the context is a
    // non-CommonJS file or hides an implicit export of declarations.
    if (typeScript) {
      if (TypeScriptModule.isImplicitExportAvailable(element) &&
          (parent instanceof JSFile && !((JSFile)parent).isCommonJSModule() ||
           TypeScriptPsiUtil.hasImplicitExportForDeclarations(parent))) {
        return JSAttributeList.AccessType.PUBLIC;
      }

      // Otherwise the nearest attribute-list owner in the context chain, starting at the parent
      // itself, decides: a TypeScript module makes the element private.
      JSAttributeListOwner firstAttributeListParent = PsiTreeUtil.getContextOfType(parent, JSAttributeListOwner.class, false);
      if (firstAttributeListParent instanceof TypeScriptModule) {
        return JSAttributeList.AccessType.PRIVATE;
      }
    }

    // All remaining cases are package-local in ECMA4 dialects and public elsewhere, including when
    // no dialect is known.
    return dialect != null && dialect.isECMA4 ? JSAttributeList.AccessType.PACKAGE_LOCAL : JSAttributeList.AccessType.PUBLIC;
  }

  public static boolean packageExists(String packageName, GlobalSearchScope scope) {
    // A null or empty package name counts as existing, so the default package is never reported
    // missing.
    if (StringUtil.isEmpty(packageName)) return true;
    // Checks only whether JSPackageIndex holds any value for that name within the scope.
    return !FileBasedIndex.getInstance().getValues(JSPackageIndex.INDEX_ID, packageName, scope).isEmpty();
  }

  public static boolean isMember(PsiElement element) {
    return getMemberContainingClass(element) != null;
  }

  @Contract("null->null")
  public static JSClass getMemberContainingClass(@Nullable PsiElement methodOrField) {
    PsiElement clazz = null;
    if (methodOrField instanceof JSFunction) {
      clazz = methodOrField.getContext();
      // A function inside an expression code fragment is looked up one level further, in the
      // fragment's context.
      if (clazz instanceof JSExpressionCodeFragment) {
        clazz = clazz.getContext();
      }
    }
    else if (methodOrField instanceof JSParameter) {
      JSParameter parameter = (JSParameter)methodOrField;
      // Only parameters declared as fields of a TypeScript constructor belong to a class, namely
      // the constructor's context.
      if (TypeScriptPsiUtil.isFieldParameter(parameter)) {
        JSFunction function = parameter.getDeclaringFunction();
        if (function instanceof TypeScriptFunction && function.isConstructor()) {
          clazz = function.getContext();
        }
      }
    }
    else if (methodOrField instanceof JSVariable) {
      // A variable sits in a statement inside the class, hence two context steps.
      clazz = methodOrField.getContext().getContext();
    }
    else if (methodOrField instanceof JSVarStatement) {
      clazz = methodOrField.getContext();
    }
    else if (methodOrField instanceof JSField) {
      clazz = methodOrField.getContext();
    }

    // When the climb reaches a file, the class backed by that file's XML, if any, is used.
    if (clazz instanceof JSFile) {
      clazz = JSResolveUtil.getXmlBackedClass((JSFile)clazz);
    }

    // Members of an object type climb one more level, so the result is the object type's context
    // if that is a class.
    if (clazz instanceof TypeScriptObjectType) {
      clazz = clazz.getContext();
    }

    return clazz instanceof JSClass ? (JSClass)clazz : null;
  }

  @Nullable
  public static JSReferenceExpression getMethodNameIfInsideCall(PsiElement parent) {
    // Works on the parent of an argument, not the argument: for the argument list of foo.bar(x) it
    // returns foo.bar, while a callee that is not a reference, as in (f())(x), gives null.
    if (parent instanceof JSArgumentList) {
      PsiElement grandParent = parent.getParent();

      if (grandParent instanceof JSCallExpression) {
        JSExpression invokedMethod = ((JSCallExpression)grandParent).getMethodExpression();
        if (invokedMethod instanceof JSReferenceExpression) {
          return (JSReferenceExpression)invokedMethod;
        }
      }
    }
    return null;
  }

  @Nullable
  public static JSCallExpression findCallExprByArg(@Nullable PsiElement arg) {
    // Only a direct argument counts: for a in f(a + b) the parent is a binary expression, so the
    // result is null.
    PsiElement argList = arg == null ? null : arg.getParent();
    return argList instanceof JSArgumentList ? ObjectUtils.tryCast(argList.getParent(), JSCallExpression.class) : null;
  }

  public static int findParameterIndex(JSFunction function, JSParameter parameter) {
    // Matches by identity in getParameterVariables order, returning -1 when the parameter is not
    // one of them.
    final JSParameter[] parameters = function.getParameterVariables();
    int i;

    for (i = 0; i < parameters.length; i++) {
      if (parameters[i] == parameter) return i;
    }

    return -1;
  }

  /**
   * Follows qualifiers that are calls back to the first reference in the chain. Example: for d in
   * a.b().c().d, the qualifier a.b().c() is a call whose callee is a.b().c, then a.b() is a call
   * with callee a.b, whose qualifier a is no call, so a.b is returned.
   */
  public static JSReferenceExpression findRefExprThatStartCallChaining(JSReferenceExpression qualifier) {
    while (true) {
      JSExpression expression = qualifier.getQualifier();
      if (!(expression instanceof JSCallExpression)) return qualifier;
      expression = ((JSCallExpression)expression).getMethodExpression();
      if (!(expression instanceof JSReferenceExpression)) return qualifier;
      qualifier = (JSReferenceExpression)expression;
    }
  }

  @Nullable
  @Contract("!null->!null")
  public static JSExpression unparenthesize(@Nullable JSExpression expression) {
    // Peels every layer, so ((x)) becomes x.
    while (expression instanceof JSParenthesizedExpression) {
      expression = ((JSParenthesizedExpression)expression).getInnerExpression();
    }
    return expression;
  }

  /** The outermost parenthesized expression around the expression, or the expression itself when no parentheses enclose it. */
  @NotNull
  public static JSExpression getTopmostParenthesizedOrSelf(@NotNull JSExpression expression) {
    JSExpression result = expression;
    while (result.getParent() instanceof JSParenthesizedExpression parenthesized) result = parenthesized;
    return result;
  }

  @Nullable
  public static PsiElement getParentSkipParentheses(@NotNull PsiElement element) {
    // Returns the first ancestor that is not parenthesized: for x in f((x)) that is the argument
    // list.
    return PsiTreeUtil.skipParentsOfType(element, JSParenthesizedExpression.class);
  }

  public static JSExpression[] findExpressionOccurrences(final JSElement scope, final Pair<JSExpression, TextRange> expr, boolean visitInnerFunctions) {
    // When a text range is given, only the expression itself is returned and no search is made.
    if (expr.second != null) return new JSExpression[]{expr.first};

    List<JSExpression> array = new ArrayList<>();
    // The target is unparenthesized first so that it compares equal to the unparenthesized
    // children.
    addExpressionOccurrences(JSUtils.unparenthesize(expr.first), array, scope, visitInnerFunctions);
    return array.toArray(JSExpression.EMPTY_ARRAY);
  }

  private static void addExpressionOccurrences(JSExpression expr, List<JSExpression> array, PsiElement scope, boolean visitInnerFunctions) {
    // Depth-first walk over scope's children, appending matches to array in tree order.
    PsiElement[] children = scope.getChildren();

    for (PsiElement child : children) {
      // Each expression child is compared without its parentheses.
      child = child instanceof JSExpression ? JSUtils.unparenthesize((JSExpression)child) : child;

      if (child != null) {
        // Elements count as equivalent when their text matches, or when both are string literals
        // with equal unquoted and unescaped values, so 'a' and "a" match; the comparator returns 0
        // for equal and 1 otherwise.
        if (child instanceof JSExpression && PsiEquivalenceUtil.areElementsEquivalent(child, expr, null, (element1, element2) -> {
          assert element1 != null;
          assert element2 != null;
          if (element1.textMatches(element2)) return 0;
          if ((element1.getNode().getElementType() == JSTokenTypes.STRING_LITERAL &&
               element2.getNode().getElementType() == JSTokenTypes.STRING_LITERAL)) {
            final String text1 = element1.getText();
            final String text2 = element2.getText();
            if (StringUtil.equals(JSStringUtil.unquoteAndUnescapeStringLiteralValue(text1), JSStringUtil.unquoteAndUnescapeStringLiteralValue(text2))) {
              return 0;
            }
          }
          return 1;
        })) {
          boolean add = true;
          // Matches other than the target itself must not be self references in their scope and
          // must be read accesses, unless the target is a self reference.
          if (child != expr) {
            add = !JSResolveUtil.isSelfReference(scope, child);
            add &= JSReadWriteAccessDetector.ourInstance.getExpressionAccess(child) == ReadWriteAccessDetector.Access.Read || JSResolveUtil
              .isSelfReference(expr);
          }
          // The operand of a delete prefix is never collected.
          add &= !(scope instanceof JSPrefixExpression) || ((JSPrefixExpression)scope).getOperationSign() != JSTokenTypes.DELETE_KEYWORD;

          if (add && child instanceof JSParenthesizedExpression && (
            (scope instanceof JSPrefixExpression &&
             (((JSPrefixExpression)scope).getOperationSign() == JSTokenTypes.DELETE_KEYWORD ||
              ((JSPrefixExpression)scope).getOperationSign() == JSTokenTypes.TYPEOF_KEYWORD)
            ) ||
            scope instanceof JSNewExpression ||
            scope instanceof JSCaseClause ||
            scope instanceof JSReturnStatement ||
            scope instanceof JSBinaryExpression &&
            ((JSBinaryExpression)scope).getOperationSign() == JSTokenTypes.INSTANCEOF_KEYWORD
          )) add = false;

          // A collected match is not searched further, so matches nested inside it are skipped.
          if (add) {
            array.add((JSExpression)child);
            continue;
          }
        }

        // Nested functions are entered only when visitInnerFunctions is set or they are shorthand
        // arrow functions; other children are always entered.
        if (visitInnerFunctions ||
            !(child instanceof JSFunction) ||
            JSPsiImplUtils.isShorthandArrowFunction((JSFunction)child)) {
          addExpressionOccurrences(expr, array, child, visitInnerFunctions);
        }
      }
    }
  }

  @NotNull
  public static String getConfigJavaScriptDirPath() {
    // Builds the config path plus a javascript directory, joined with the platform separator.
    return PathManager.getConfigPath() + File.separatorChar + "javascript";
  }

  @NotNull
  public static String getExtLibsDirPath() {
    // The extLibs subdirectory of getConfigJavaScriptDirPath.
    return getConfigJavaScriptDirPath() + File.separatorChar + "extLibs";
  }

  public static boolean isScopeOwner(@NotNull PsiElement element) {
    return element instanceof JSFunction ||
           element instanceof JSClass ||
           element instanceof TypeScriptModule ||
           element instanceof JSPackageStatement ||
           element instanceof JSPackage;
  }

  @Nullable
  public static PsiElement getChildExcludingTypes(@NotNull PsiElement element, @NotNull Class<?>... classes) {
    // Returns the first child that is an instance of none of the classes; with no classes given
    // that is the first child, and if every child is filtered the result is null.
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      boolean filtered = false;
      for (Class<?> aClass : classes) {
        if (aClass.isInstance(child)) {
          filtered = true;
          break;
        }
      }
      if (!filtered) {
        return child;
      }
    }
    return null;
  }

  public static boolean isLineBreakWhiteSpace(PsiElement element) {
    // True only for whitespace elements whose text contains a line break.
    return element instanceof PsiWhiteSpace && StringUtil.containsLineBreak(element.getText());
  }

  @Nullable
  public static JSAttributeList getAttributeList(@NotNull StubBasedPsiElementBase<?> elementBase) {
    //noinspection unchecked
    return (JSAttributeList)JSStubBasedPsiTreeUtil.getStubOrPsiChild(elementBase, JSStubElementTypes.ATTRIBUTE_LISTS, ATTRIBUTE_LIST_STOP_AT);
  }

  public static boolean isStatementUsuallyRequiringSemicolon(@NotNull JSStatement node) {
    // True for exactly eight statement kinds; blocks, if statements and loops other than do-while
    // are left out.
    return node instanceof JSVarStatement || node instanceof JSExpressionStatement || node instanceof JSBreakStatement ||
           node instanceof JSContinueStatement || node instanceof JSReturnStatement || node instanceof JSThrowStatement ||
           node instanceof JSDoWhileStatement || node instanceof JSEmptyStatement;
  }

  /**
   * Union of the source-element types and the left brace, used only by getAttributeList.
   */
  private static final TokenSet ATTRIBUTE_LIST_STOP_AT = TokenSet.orSet(JSExtendedLanguagesTokenSetProvider.SOURCE_ELEMENTS,
                                                                        TokenSet.create(JSTokenTypes.LBRACE));

  @NotNull
  public static List<JSFunction> getRelatedFunctions(@Nullable final PsiElement psiElement, boolean allowNonFunctionsInType) {
    // Starts the recursion at depth 0.
    return getRelatedFunctions(psiElement, allowNonFunctionsInType, 0);
  }

  @NotNull
  private static List<JSFunction> getRelatedFunctions(@Nullable PsiElement psiElement, boolean allowNonFunctionsInType, int depth) {
    // Proxy elements are replaced by their backing element before classification.
    if (psiElement instanceof TypeScriptProxyImplicitElementWithBackingItem) {
      psiElement = ((TypeScriptProxyImplicitElementWithBackingItem)psiElement).getBackingElement();
    }
    if (psiElement instanceof JSFunction) {
      // An overload implementation yields its overload declarations instead of itself; any other
      // function yields a one-element list.
      if (psiElement instanceof TypeScriptFunction && ((TypeScriptFunction)psiElement).isOverloadImplementation()) {
        List<TypeScriptFunction> overloads = ((TypeScriptFunction)psiElement).getOverloadDeclarations();
        List<JSFunction> result = ContainerUtil.newArrayListWithCapacity(overloads.size());
        result.addAll(overloads);
        return result;
      }
      return ContainerUtil.newArrayList((JSFunction)psiElement);
    }
    if (psiElement instanceof JSVariable) {
      // Each hop through a variable initializer adds one to depth, so cycles such as var a = b;
      // var b = a; end with an empty list after eleven hops.
      if (depth > 10) {
        return ContainerUtil.emptyList();
      }
      JSExpression initializer = ((JSVariable)psiElement).getInitializerOrStub();
      // A variable not initialized by a reference is judged by its type: the call signatures
      // declared in source are collected, and with allowNonFunctionsInType false any member that
      // is not a call signature makes the result empty.
      if (!(initializer instanceof JSReferenceExpression)) {
        JSType type = ((JSVariable)psiElement).getType();
        if (TypeScriptUtil.typeCanHaveExplicitCallSignatures(type)) {
          List<JSFunction> results = ContainerUtil.newArrayList();
          for (JSRecordType.TypeMember member : type.asRecordType().getTypeMembers()) {
            if (member instanceof JSRecordType.CallSignature) {
              PsiElement element = member.getMemberSource().getSingleElement();
              if (element instanceof TypeScriptCallSignature) {
                results.add((TypeScriptCallSignature)element);
              }
            }
            else if (!allowNonFunctionsInType) {
              return ContainerUtil.emptyList();
            }
          }
          if (results.size() > 0) {
            return results;
          }
        }
        return ContainerUtil.emptyList();
      }
      ResolveResult[] results = ((JSReferenceExpression)initializer).multiResolve(false);
      // When the reference does not resolve to a single element, every valid result that is a
      // function is kept instead.
      PsiElement resolve = JSResolveResult.resolve(results);
      if (resolve == null) {
        List<JSFunction> functions = ContainerUtil.newArrayList();
        for (ResolveResult result : results) {
          if (result.isValidResult() && result.getElement() instanceof JSFunction) {
            JSFunction function = (JSFunction)result.getElement();
            functions.add(function);
          }
        }
        return functions.size() > 0 ? functions : ContainerUtil.emptyList();
      }
      // A single target is reduced to its meaningful element and classified again one level
      // deeper.
      psiElement = JSStubBasedPsiTreeUtil.calculateMeaningfulElement(resolve);
      return getRelatedFunctions(psiElement, allowNonFunctionsInType, depth + 1);
    }

    // Empty results are immutable lists from ContainerUtil.emptyList, so callers must not add to
    // them.
    return ContainerUtil.emptyList();
  }

  @Nullable
  public static JSFunctionItem resolveOverloads(@NotNull List<? extends JSFunctionItem> functions,
                                                @NotNull JSExpression[] arguments) {
    // Argument types are computed once and then mapped again for each candidate's context.
    List<JSType> argTypes = ContainerUtil.newArrayListWithCapacity(arguments.length);
    for (JSExpression expression : arguments) {
      argTypes.add(TypeScriptGenericTypesEvaluator.getParameterExpressionType(expression, true));
    }
    // Candidates are tried in list order and the first whose function type accepts the mapped
    // argument types wins; null means none did.
    for (JSFunctionItem function : functions) {
      List<JSType> actualTypes = argTypes.stream()
        .map(el -> TypeScriptSignatureChooser.mapContextualTypeForOverload(el, function))
        .collect(Collectors.toList());
      JSType functionType = TypeScriptTypeParser.buildFunctionTypeWithoutTypeArguments(function);
      // Each comparison uses a processing context cached for that function.
      ProcessingContext context = JSTypeComparingCacheService.getProcessingContextWithCache(function);
      if (JSTypeUtils.canBeCalledWithArguments(functionType, actualTypes, false, context)) {
        return function;
      }
    }
    return null;
  }

  @NotNull
  public static JSParameterItem[] resolveOverloadParameterList(@NotNull List<? extends JSFunctionItem> functions,
                                                               @NotNull JSExpression[] arguments) {
    JSFunctionItem resolvedFunction = resolveOverloads(functions, arguments);
    if (resolvedFunction == null) {
      // No matching overload gives an empty parameter array rather than null.
      return JSParameterListElement.EMPTY_ARRAY;
    }
    return resolvedFunction.getParameters();
  }

  @Nullable
  public static @Contract("_, null -> null; null, _ -> null") JSFunctionItem resolveRelatedFunction(@Nullable PsiElement object,
                                                                                                   @Nullable PsiElement context) {
    // Non-function types are allowed here, so signatures of mixed types still count.
    List<JSFunction> relatedFunctions = getRelatedFunctions(object, true);
    if (relatedFunctions.isEmpty()) {
      return null;
    }
    if (relatedFunctions.size() == 1) {
      // A single candidate is returned without checking any arguments.
      return relatedFunctions.get(0);
    }
    // With several candidates, the nearest call expression around context, including context
    // itself, supplies the arguments; no call or no match gives null.
    JSCallExpression callExpression = PsiTreeUtil.getContextOfType(context, JSCallExpression.class, false);
    if (callExpression != null) {
      JSFunctionItem resolvedFunction = resolveOverloads(relatedFunctions, callExpression.getArguments());
      if (resolvedFunction != null) {
        return resolvedFunction;
      }
    }
    return null;
  }

  /** Whether the place stands inside a decorator, where decorator declarations may be named. */
  public static boolean isDecoratorAccessContext(@Nullable PsiElement place) {
    // Looks only at strict ancestors, and a null place gives false.
    return PsiTreeUtil.getParentOfType(place, com.intellij.lang.javascript.psi.ecma6.ES6Decorator.class) != null;
  }

  @Contract("null -> false")
  public static boolean isPrivateSharpItem(@Nullable PsiElement element) {
    // Only attribute-list owners in a dialect with the private sharp feature qualify, and then
    // only when their access type is private.
    if (!(element instanceof JSAttributeListOwner)) {
      return false;
    }
    DialectOptionHolder dialect = DialectDetector.dialectOfElement(element);
    if (dialect == null || !dialect.hasFeature(JSLanguageFeature.PRIVATE_SHARP_SYNTAX)) {
      return false;
    }
    JSAttributeList list = ((JSAttributeListOwner)element).getAttributeList();
    return list != null &&
           list.getAccessType() == JSAttributeList.AccessType.PRIVATE;
  }

  @Contract("null -> false")
  public static boolean isPrivateFieldSharpAccessContext(@Nullable PsiElement place) {
    // Two shapes count: a this qualifier whose first child is a SHARP token, or a direct child of
    // type DOT_SHARP; anything that is not a reference expression gives false.
    if (place instanceof JSReferenceExpression) {
      PsiElement qualifier = ((JSReferenceExpression)place).getQualifier();
      if (qualifier instanceof JSThisExpression) {
        PsiElement qualifierChild = qualifier.getFirstChild();
        if (qualifierChild instanceof LeafPsiElement && ((LeafPsiElement)qualifierChild).getElementType() == JSTokenTypes.SHARP) {
          return true;
        }
      }
      for (PsiElement oldChild : place.getChildren()) {
        if (PsiUtilCore.getElementType(oldChild) == JSElementTypes.DOT_SHARP) {
          return true;
        }
      }
    }
    return false;
  }

  /** The integer system property {@code key}, or {@code defaultValue} when it is unset or no integer. */
  public static int getSystemPropertySafely(@NotNull String key, int defaultValue) {
    try {
      return Integer.getInteger(key, defaultValue);
    }
    catch (SecurityException e) {
      return defaultValue;
    }
  }
}
