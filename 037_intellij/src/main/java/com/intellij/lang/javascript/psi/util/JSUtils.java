/*
 * Static helpers for the JavaScript-family PSI trees, covering several dialects. They detect
 * dialects and file types, and decide whether a replacement expression needs parentheses. They
 * find anchors where new code can be inserted: in a function, before a statement, or inside a
 * script tag of an HTML or XML file. They compute the implicit access level and owning class of
 * declarations, and collect repeated occurrences of an expression for extraction. They also gather
 * the functions a symbol stands for and pick the overload that the call arguments fit. The methods
 * keep no mutable state and call one another along a few chains, such as resolveRelatedFunction to
 * getRelatedFunctions to resolveOverloads, and findStatementAnchor to findScriptTagContent to
 * getRootXmlFile.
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
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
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

public class JSUtils {

  @Nullable
  public static ASTNode getStarFromGenerator(@NotNull JSFunction function) {
    // A non-generator returns null at once, so a stray multiplication token elsewhere in the
    // function is never reported.
    if (!function.isGenerator()) return null;

    // The star is looked up first among the attribute list's direct children, and only then among
    // the function node's own direct children.
    JSAttributeList attributeList = function.getAttributeList();
    if (attributeList != null) {
      ASTNode attributeListStarNode = attributeList.getNode().findChildByType(JSTokenTypes.MULT);
      if (attributeListStarNode != null) {
        return attributeListStarNode;
      }
    }
    return function.getNode().findChildByType(JSTokenTypes.MULT);
  }

  @Nullable
  public static JSLanguageDialect getDialect(@Nullable PsiFile file) {
    if (file == null) {
      return null;
    }
    final Language language = file.getLanguage();
    // A file whose language is itself a dialect answers directly; any other language, such as an
    // HTML host, is handed to DialectDetector to work out the dialect.
    return language instanceof JSLanguageDialect ? (JSLanguageDialect)language : DialectDetector.getLanguageDialect(file);
  }

  public static boolean isJavaScriptFile(VirtualFile file) {
    return file != null && DialectDetector.JAVASCRIPT_FILE_TYPES.contains(file.getFileType());
  }

  public static boolean isJavaScriptFile(PsiFile file) {
    return file != null && DialectDetector.JAVASCRIPT_FILE_TYPES.contains(file.getFileType());
  }

  /**
   * Lower precedence numbers bind more loosely. For example, replacing b in a * b with c + d gives
   * 10 against the parent's 11, so parentheses are needed. A parent that is not an expression, or
   * is a function expression, never needs them.
   */
  public static boolean isNeedParenthesis(final JSExpression oldExpr, final JSExpression newExpr) {
    int priority = getExpressionPrecedence(newExpr);
    PsiElement parent = oldExpr.getParent();
    if (!(parent instanceof JSExpression) || parent instanceof JSFunctionExpression) return false;
    int parentPriority = getExpressionPrecedence((JSExpression)parent);

    // At equal precedence, only two cases need parentheses: a function expression placed as a
    // call's child, or a right operand of a binary expression.
    if (priority < parentPriority) return true;
    else if (priority == parentPriority && parent instanceof JSCallExpression &&
             newExpr instanceof JSFunctionExpression) return true;
    else if (priority == parentPriority && parent instanceof JSBinaryExpression) {
      final IElementType operationSign = ((JSBinaryExpression)parent).getOperationSign();
      // Left operands at equal precedence evaluate the same way without parentheses, so only the
      // right operand is checked further.
      if (oldExpr != ((JSBinaryExpression)parent).getROperand()) return false;
      // A non-associative operator needs parentheses on the right at equal precedence. For
      // example, a - (b - c) would change meaning as a - b - c.
      if (!JSTokenTypes.ASSOC_OPERATIONS.contains(operationSign)) return true;
      // Equal precedence with a binary parent means newExpr's number is between 2 and 11, which
      // only binary expressions produce here, so the cast holds. Mixing two different operators of
      // the same level, as in a + (b - c), still keeps parentheses.
      if (((JSBinaryExpression)newExpr).getOperationSign() != operationSign) return true;
    }
    return false;
  }

  /**
   * Returns 0 for assignment, 1 for the conditional operator, 2 to 11 for binary operators from ||
   * up to multiplicative, 12 for prefix and 13 for postfix expressions. Every other expression,
   * such as calls or literals, gets 14.
   */
  private static int getExpressionPrecedence(final JSExpression expr) {
    IElementType elementType = expr.getNode().getElementType();

    if (elementType == JSElementTypes.ASSIGNMENT_EXPRESSION) return 0;
    else if (elementType == JSElementTypes.CONDITIONAL_EXPRESSION) return 1;
    else if (elementType == JSElementTypes.BINARY_EXPRESSION) {
      final IElementType opType = ((JSBinaryExpression)expr).getOperationSign();
      if (opType == JSTokenTypes.OROR) return 2;
      else if (opType == JSTokenTypes.ANDAND) return 3;
      else if (opType == JSTokenTypes.OR) return 4;
      else if (opType == JSTokenTypes.XOR) return 5;
      else if (opType == JSTokenTypes.AND) return 6;
      else if (JSTokenTypes.EQUALITY_OPERATIONS.contains(opType)) return 7;
      else if (JSTokenTypes.RELATIONAL_OPERATIONS.contains(opType)) return 8;
      else if (JSTokenTypes.SHIFT_OPERATIONS.contains(opType)) return 9;
      else if (JSTokenTypes.ADDITIVE_OPERATIONS.contains(opType)) return 10;
      else if (JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(opType)) return 11;
      else return 8;
    }
    else if (elementType == JSElementTypes.PREFIX_EXPRESSION) return 12;
    else if (elementType == JSElementTypes.POSTFIX_EXPRESSION) return 13;
    else return 14;
  }

  /**
   * Returns the direct child of scope that contains child, so callers can insert next to it.
   * Returns null when either argument is null.
   */
  @Nullable
  public static PsiElement findFunctionAnchor(@Nullable PsiElement scope, @Nullable PsiElement child, boolean searchForFunctionScope) {
    if (scope == null || child == null) return null;
    // If child is not inside scope, the climb runs past the root and child becomes null.
    while (child != null && child.getParent() != scope) {
      child = child.getParent();
    }
    // For an object property that has a doc comment, the comment becomes the anchor, so inserted
    // code lands above the comment and not between it and the property.
    if (child instanceof JSProperty) {
      final PsiElement docComment = JSDocumentationUtils.findDocComment(child);
      if (docComment != null) {
        child = docComment;
      }
    }
    final PsiElement parent = scope.getParent();
    // When scope is a function body and function scope is requested, the anchor moves to the
    // function's first statement. Leading var statements (those not enclosing the function),
    // whitespace and comments are skipped first. If nothing is left after skipping, the anchor
    // found above is kept.
    if (parent instanceof JSFunction && searchForFunctionScope) {
      PsiElement statement = JSPsiImplUtils.findFirstFunctionStatement((JSFunction)parent);
      while ((statement instanceof JSVarStatement && !PsiTreeUtil.isAncestor(statement, parent, true) || statement instanceof PsiWhiteSpace || statement instanceof PsiComment)) {
        statement = statement.getNextSibling();
      }
      if (statement != null) {
        child = statement;
      }
    }
    return child;
  }

  @Nullable
  public static PsiElement findStatementAnchor(final PsiElement res, final PsiFile file) {
    return findStatementAnchor(res, file, false);
  }
  @Nullable
  public static PsiElement findStatementAnchor(final PsiElement res, final PsiFile file, final boolean resolveToSource) {
    // With resolveToSource, the anchor is the nearest source element chosen by findSourceAnchor,
    // and ActionScript code searches inside functions. Otherwise the anchor is simply the nearest
    // enclosing statement.
    PsiElement anchor = resolveToSource ? findSourceAnchor(res, DialectDetector.isActionScript(res)) : PsiTreeUtil.getParentOfType(res, JSStatement.class);
    if (anchor != null) {
      // A package statement is never used as an insertion point, so no anchor is returned.
      if (anchor instanceof JSPackageStatement) return null;

      final PsiElement parent = anchor.getParent();
      // A statement sitting directly under an if or try statement is replaced by that enclosing if
      // or try, so that inserted code goes before the whole construct and not inside one of its
      // branches.
      if (parent instanceof JSIfStatement || parent instanceof JSTryStatement) {
        anchor = PsiTreeUtil.getParentOfType(anchor, JSStatement.class);
      }
    }

    // Code in an XML attribute value has no statement to insert before, so the content of the
    // document's script tag is used when one exists. Otherwise the anchor found above stays.
    if (file instanceof XmlFile) {
      XmlAttributeValue attribute = PsiTreeUtil.getParentOfType(res, XmlAttributeValue.class);
      if (attribute != null) {
        PsiElement anchorAfterEvent = findScriptTagContent((XmlFile)file);
        if (anchorAfterEvent != null) anchor = anchorAfterEvent;
      }
    }

    return anchor;
  }

  /**
   * Searches in this order: script tags directly under each head tag; then, if there is no head at
   * all, script tags directly under an html root; then script tags at the document's top level.
   * The first script tag with embedded JavaScript content wins.
   */
  @Nullable
  public static JSEmbeddedContent findScriptTagContent(@NotNull final XmlFile file) {
    final XmlFile root = getRootXmlFile(file);
    XmlTag rootTag = root.getRootTag();
    if (rootTag == null) return null;

    XmlTag[] anchors = rootTag.findSubTags("head");
    for (XmlTag anchor : anchors) {
      JSEmbeddedContent s = findScriptTagWithEmbeddedContent(anchor);
      if (s != null) return s;
    }

    // we have a head, and nothing in it.
    if (anchors.length > 0) return null;
    else {
      if ("html".equals(rootTag.getName())) {
        JSEmbeddedContent s = findScriptTagWithEmbeddedContent(rootTag);
        if (s != null) return s;
      }
      XmlDocument document = root.getDocument();
      if (document == null) return null;
      
      XmlTag[] children = PsiTreeUtil.getChildrenOfType(document, XmlTag.class);
      // getChildrenOfType returns null rather than an empty array when the document has no tags.
      if (children == null) return null;

      for (XmlTag tag:children) {
        if ("script".equals(tag.getLocalName())) {
          JSEmbeddedContent childOfType = PsiTreeUtil.getChildOfType(tag, JSEmbeddedContent.class);
          if (childOfType != null) return childOfType;
        }
      }
      return null;
    }
  }

  @NotNull
  private static XmlFile getRootXmlFile(@NotNull XmlFile file) {
    XmlFile root = file;

    // in template languages, use the XML tree of the template data language
    if (file.getViewProvider() instanceof TemplateLanguageFileViewProvider) {
      TemplateLanguageFileViewProvider viewProvider = (TemplateLanguageFileViewProvider)file.getViewProvider();
      PsiFile psi = viewProvider.getPsi(viewProvider.getTemplateDataLanguage());
      if (psi instanceof XmlFile) {
        root = (XmlFile)psi;
      }
    }
    return root;
  }

  @Nullable
  private static JSEmbeddedContent findScriptTagWithEmbeddedContent(@NotNull final XmlTag tag) {
    XmlTag[] subTags = tag.findSubTags("script");
    for (XmlTag subTag : subTags) {
      JSEmbeddedContent childOfType = PsiTreeUtil.getChildOfType(subTag, JSEmbeddedContent.class);
      if (childOfType != null) {
        return childOfType;
      }
    }
    return null;
  }

  @Nullable
  public static JSSourceElement findSourceAnchor(final PsiElement res, final boolean searchInFunction) {
    final PsiElement sourceAnchor = PsiTreeUtil.getParentOfType(res, JSSourceElement.class, true);
    if (sourceAnchor == null) {
      return (JSSourceElement)sourceAnchor;
    }

    // A statement is accepted as is when functions may be searched, or when the statement is not a
    // class member.
    if (sourceAnchor instanceof JSStatement && (searchInFunction || !isMember(sourceAnchor))) {
      return (JSSourceElement)sourceAnchor;
    }
    else if (sourceAnchor instanceof JSExpression || !searchInFunction && isMember(sourceAnchor)) {
      return findSourceAnchor(sourceAnchor, searchInFunction);
    }
    // Other source elements, such as members when searchInFunction is true, are returned without
    // further climbing.
    return (JSSourceElement)sourceAnchor;
  }

  @NotNull
  public static JSAttributeList.AccessType getImplicitAccessType(@NotNull PsiElement element) {
    final PsiElement context = element.getContext();
    if (context == null) {
      return JSAttributeList.AccessType.PACKAGE_LOCAL;
    }
    if (context instanceof JSClass && ((JSClass)context).isInterface()) {
      return JSAttributeList.AccessType.PUBLIC;
    }
    DialectOptionHolder dialect = DialectDetector.dialectOfElement(element);
    boolean typeScript = dialect != null && dialect.isTypeScript;
    if (typeScript) {
      PsiFile psiFile = context.getContainingFile();
      // In a TypeScript definition file, every element except import statements defaults to
      // public.
      if (psiFile != null && TypeScriptUtil.isDefinitionFile(psiFile) && !(element instanceof TypeScriptImportStatement)) {
        return JSAttributeList.AccessType.PUBLIC;
      }
      else if (element instanceof TypeScriptModule && element.getParent() instanceof JSFile &&
               psiFile instanceof JSFile && !((JSFile)psiFile).isCommonJSModule()) {
        return JSAttributeList.AccessType.PUBLIC;
      }
      // The walk starts at the nearest attribute-list owner at or above context. Any owner up the
      // chain with the declare modifier makes the element public, as for a member inside a declare
      // namespace. Import statements are excluded from this rule.
      JSAttributeListOwner ctx = PsiTreeUtil.getContextOfType(context, JSAttributeListOwner.class, false);
      JSAttributeListOwner ctx2 = ctx;

      if (!(element instanceof TypeScriptImportStatement)) {
        while (ctx2 != null) {
          final JSAttributeList attributeList = ctx2.getAttributeList();
          if (attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.DECLARE)) {
            return JSAttributeList.AccessType.PUBLIC;
          }

          ctx2 = PsiTreeUtil.getContextOfType(ctx2, JSAttributeListOwner.class);
        }
      }

      // The innermost owner being a TypeScript module makes the declaration private to that
      // module.
      if (ctx instanceof TypeScriptModule) {
        return JSAttributeList.AccessType.PRIVATE;
      }
    }
    if (context instanceof TypeScriptModule) {
      return JSAttributeList.AccessType.PRIVATE;
    }
    else if (typeScript && !(context instanceof JSFile)) {
      return JSAttributeList.AccessType.PUBLIC;
    }


    // This is the fallback for a file-level context or non-TypeScript code: ECMAScript 4 dialects
    // default to package-local, and the others to public.
    return dialect != null && dialect.isECMA4 ? JSAttributeList.AccessType.PACKAGE_LOCAL : JSAttributeList.AccessType.PUBLIC;
  }

  /**
   * A null or empty name counts as the default package and always exists. Any other name exists
   * only if the package index has at least one value for it in scope.
   */
  public static boolean packageExists(String packageName, GlobalSearchScope scope) {
    if (StringUtil.isEmpty(packageName)) {
      return true;
    }
    else {
      return !FileBasedIndex.getInstance().getValues(JSPackageIndex.INDEX_ID, packageName, scope).isEmpty();
    }
  }

  public static boolean isMember(PsiElement element) {
    return getMemberContainingClass(element) != null;
  }

  @Contract("null->null")
  public static JSClass getMemberContainingClass(@Nullable PsiElement methodOrField) {
    PsiElement clazz = null;
    if (methodOrField instanceof JSFunction) {
      clazz = methodOrField.getContext();
      // A function inside an expression code fragment takes its class from the fragment's own
      // context.
      if (clazz instanceof JSExpressionCodeFragment) clazz = clazz.getContext();
    }
    else if (methodOrField instanceof JSParameter) {
      final JSParameter parameter = (JSParameter)methodOrField;
      // Only parameters that act as fields, declared on a TypeScript constructor, belong to a
      // class. Because this branch comes before the variable branch, parameters never take the
      // grandparent path below.
      if (TypeScriptPsiUtil.isFieldParameter(parameter)) {
        final JSFunction function = parameter.getDeclaringFunction();
        if (function instanceof TypeScriptFunction && function.isConstructor()) {
          clazz = function.getContext();
        }
      }
    }
    else if (methodOrField instanceof JSVariable) {
      // A variable's context is its var statement, so the class is one level higher.
      clazz = methodOrField.getContext().getContext();
    }
    else if (methodOrField instanceof JSVarStatement) {
      clazz = methodOrField.getContext();
    }
    else if (methodOrField instanceof JSField) {
      clazz = methodOrField.getContext();
    }

    // A member at file level belongs to the class backed by the file's XML, if JSResolveUtil finds
    // one.
    if (clazz instanceof JSFile) {
      clazz = JSResolveUtil.getXmlBackedClass((JSFile)clazz);
    }

    // Members of a TypeScript object type are attributed to whatever holds that type, which counts
    // only if it is a class.
    if (clazz instanceof TypeScriptObjectType) {
      clazz = clazz.getContext();
    }

    return clazz instanceof JSClass ? (JSClass)clazz : null;
  }

  @Nullable
  public static JSReferenceExpression getMethodNameIfInsideCall(final PsiElement parent) {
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
    // Only an argument directly inside an argument list counts. tryCast gives null when the list's
    // parent is not a call.
    PsiElement parent = arg == null ? null : arg.getParent();

    if (parent instanceof JSArgumentList) {
      return ObjectUtils.tryCast(parent.getParent(), JSCallExpression.class);
    }

    return null;
  }

  /**
   * Compares by identity and returns -1 when the parameter does not belong to the function.
   */
  public static int findParameterIndex(final JSFunction function, final JSParameter parameter) {
    final JSParameter[] parameters = function.getParameterVariables();
    for (int i = 0; i < parameters.length; i++) {
      if (parameters[i] == parameter) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Walks left through chained calls to the reference that starts the chain. For
   * foo.bar().baz().qux it steps from qux to baz to foo.bar, then stops because foo is not a call,
   * and returns foo.bar.
   */
  public static JSReferenceExpression findRefExprThatStartCallChaining(JSReferenceExpression refExpression) {
    JSReferenceExpression qualifierRef = refExpression;
    while (true) {
      JSExpression tmp = qualifierRef.getQualifier();
      if (!(tmp instanceof JSCallExpression)) break;
      JSExpression invokedMethod = ((JSCallExpression)tmp).getMethodExpression();
      if (!(invokedMethod instanceof JSReferenceExpression)) break;
      qualifierRef = (JSReferenceExpression)invokedMethod;
    }
    return qualifierRef;
  }

  @Nullable
  @Contract("!null->!null")
  public static JSExpression unparenthesize(@Nullable JSExpression expression) {
    // Nested parentheses such as ((x)) are stripped one level per loop. Null stays null, and empty
    // parentheses can yield null.
    while (expression instanceof JSParenthesizedExpression) {
      //noinspection ConstantConditions
      expression = ((JSParenthesizedExpression)expression).getInnerExpression();
    }
    return expression;
  }

  @Nullable
  public static PsiElement getParentSkipParentheses(@NotNull PsiElement element) {
    // Returns the first ancestor of element that is not a parenthesized expression.
    return PsiTreeUtil.skipParentsOfType(element, JSParenthesizedExpression.class);
  }

  /**
   * Collects every occurrence of the expression inside scope, with the original included when it
   * is found there. When a text range is supplied, no search is done and only the given expression
   * is returned.
   */
  public static JSExpression[] findExpressionOccurrences(
    JSElement scope, Pair<JSExpression, TextRange> expr, boolean allowInnerFunctions
  ) {
    if (expr.second != null) {
      return new JSExpression[]{expr.first};
    }

    List<JSExpression> array = new ArrayList<>();
    addExpressionOccurrences(unparenthesize(expr.first), array, scope, allowInnerFunctions);
    return array.toArray(JSExpression.EMPTY_ARRAY);
  }

  /**
   * Performs a depth-first walk over scope's children and appends matches to array. Once a child
   * matches, its subtree is not searched further.
   */
  private static void addExpressionOccurrences(
    JSExpression expr,
    List<JSExpression> array,
    PsiElement scope,
    boolean allowInnerFunctions
  ) {
    final PsiElement[] children = scope.getChildren();
    for (PsiElement child : children) {
      // Parentheses around a child are ignored, so (a + b) matches a + b. A child that unwraps to
      // null is skipped.
      if (child instanceof JSExpression) child = unparenthesize((JSExpression)child);
      if (child == null) continue;
      if (child instanceof JSExpression) {
        // Matching is structural. Leaves count as equal when their text matches or when both are
        // string literals with the same value after unquoting and unescaping, so 'x' and "x"
        // match.
        boolean add = PsiEquivalenceUtil.areElementsEquivalent(child, expr, null, (element1, element2) -> {
          assert element1 != null;
          assert element2 != null;
          if (element1.textMatches(element2)) {
            return 0;
          }
          if (element1.getNode().getElementType() == JSTokenTypes.STRING_LITERAL &&
              element2.getNode().getElementType() == JSTokenTypes.STRING_LITERAL) {
            final String text1 = element1.getText();
            final String text2 = element2.getText();
            if (StringUtil.equals(JSStringUtil.unquoteAndUnescapeStringLiteralValue(text1),
                                  JSStringUtil.unquoteAndUnescapeStringLiteralValue(text2))) {
              return 0;
            }
          }
          return 1;
        });

        // An occurrence other than the original is kept only if it is not a self reference within
        // scope, and only if it is read from. The read rule is waived when the searched expression
        // is itself a self reference. Written occurrences such as the left side of an assignment
        // are therefore dropped.
        if (add && child != expr) {
          add = !JSResolveUtil.isSelfReference(scope, child); // self referenced values should not be extracted into variable
          add &= (JSReadWriteAccessDetector.ourInstance.getExpressionAccess(child) == ReadWriteAccessDetector.Access.Read) || JSResolveUtil.isSelfReference(expr);
        }

        // Operands of delete are never collected, since they cannot be replaced by a variable
        // without changing what gets deleted.
        add &= !(scope instanceof JSPrefixExpression) || ((JSPrefixExpression)scope).getOperationSign() != JSTokenTypes.DELETE_KEYWORD;
        if (add &&
            child instanceof JSParenthesizedExpression &&
            (scope instanceof JSPrefixExpression &&
             (((JSPrefixExpression)scope).getOperationSign() == JSTokenTypes.DELETE_KEYWORD ||
              ((JSPrefixExpression)scope).getOperationSign() == JSTokenTypes.TYPEOF_KEYWORD) ||
             scope instanceof JSNewExpression ||
             scope instanceof JSCaseClause ||
             scope instanceof JSReturnStatement ||
             (scope instanceof JSBinaryExpression &&
              ((JSBinaryExpression)scope).getOperationSign() == JSTokenTypes.INSTANCEOF_KEYWORD)
            )) {
          add = false;
        }

        if (add) {
          array.add((JSExpression)child);
          continue;
        }
      }

      // Nested functions are not searched unless allowInnerFunctions is set, but shorthand arrow
      // functions are always searched.
      if (allowInnerFunctions || !(child instanceof JSFunction) || JSPsiImplUtils.isShorthandArrowFunction((JSFunction)child)) {
        addExpressionOccurrences(expr, array, child, allowInnerFunctions); // do not extract by usage from inner functions :(
      }
    }
  }

  @NotNull
  public static String getConfigJavaScriptDirPath() {
    String dir =
      PathManager.getConfigPath() + File.separatorChar + "javascript";
    return dir;
  }

  @NotNull
  public static String getExtLibsDirPath() {
    String dir = getConfigJavaScriptDirPath() + File.separatorChar + "extLibs";
    return dir;
  }

  /**
   * Returns true for element kinds that own a declaration scope: functions, classes, TypeScript
   * modules, package statements and packages.
   */
  public static boolean isScopeOwner(@NotNull PsiElement element) {
    return element instanceof JSFunction ||
           element instanceof JSClass ||
           element instanceof TypeScriptModule ||
           element instanceof JSPackageStatement ||
           element instanceof JSPackage;
  }

  @Nullable
  public static PsiElement getChildExcludingTypes(@NotNull PsiElement element,
                                                  @NotNull Class<?>... classes) {
    PsiElement curElement = element.getFirstChild();
    while (curElement != null) {
      boolean isMatch = false;
      for (Class<?> aClass : classes) {
        if (aClass.isInstance(curElement)) {
          isMatch = true;
          break;
        }
      }
      if (!isMatch) {
        return curElement;
      }
      curElement = curElement.getNextSibling();
    }
    return null;
  }

  /**
   * True only for whitespace whose text contains a line break; spaces and tabs on a single line
   * give false.
   */
  public static boolean isLineBreakWhiteSpace(PsiElement element) {
    return element instanceof PsiWhiteSpace && StringUtil.containsLineBreak(element.getText());
  }

  @Nullable
  public static JSAttributeList getAttributeList(@NotNull StubBasedPsiElementBase<?> elementBase) {
    return (JSAttributeList)JSStubBasedPsiTreeUtil.getStubOrPsiChild(elementBase, JSStubElementTypes.ATTRIBUTE_LISTS, ATTRIBUTE_LIST_STOP_AT);
  }

  /**
   * Lists the statement kinds that normally end with a semicolon. Blocks, if statements and loops
   * other than do-while are excluded.
   */
  public static boolean isStatementUsuallyRequiringSemicolon(@NotNull final JSStatement node) {
    return node instanceof JSVarStatement ||
           node instanceof JSExpressionStatement ||
           node instanceof JSBreakStatement ||
           node instanceof JSContinueStatement ||
           node instanceof JSReturnStatement ||
           node instanceof JSThrowStatement ||
           node instanceof JSDoWhileStatement ||
           node instanceof JSEmptyStatement;
  }

  /**
   * Source elements plus the opening brace, used as the bound for getAttributeList.
   */
  private static final TokenSet ATTRIBUTE_LIST_STOP_AT = TokenSet.orSet(
    JSExtendedLanguagesTokenSetProvider.SOURCE_ELEMENTS, TokenSet.create(JSTokenTypes.LBRACE)
  );


  @NotNull
  public static List<JSFunction> getRelatedFunctions(@Nullable PsiElement psiElement, boolean resolveInnerObjectLiteralTypeMethodDeclarations) {
    List<JSFunction> functions = getRelatedFunctions(psiElement, resolveInnerObjectLiteralTypeMethodDeclarations, 0);
    return functions;
  }

  @SuppressWarnings("unchecked")
  @NotNull
  private static List<JSFunction> getRelatedFunctions(@Nullable PsiElement psiElement, boolean resolveInnerObjectLiteralTypeMethodDeclarations, int level) {
    // Proxy elements are replaced by their backing element before any type checks.
    if (psiElement instanceof TypeScriptProxyImplicitElementWithBackingItem) {
      psiElement = ((TypeScriptProxyImplicitElementWithBackingItem)psiElement).getBackingElement();
    }

    if (psiElement instanceof JSFunction) {
      // An overload implementation yields its overload declarations, without the implementation
      // itself. Any other function yields a one-element list.
      if (psiElement instanceof TypeScriptFunction && ((TypeScriptFunction)psiElement).isOverloadImplementation()) {
        List<TypeScriptFunction> list = ((TypeScriptFunction)psiElement).getOverloadDeclarations();
        List<JSFunction> result = ContainerUtil.newArrayListWithCapacity(list.size());
        result.addAll(list);
        return result;
      }
      else {
        List list = ContainerUtil.newArrayList((JSFunction)psiElement);
        return list;
      }
    }
    else if (psiElement instanceof JSVariable) {
      if (level > 10) {
        //noinspection unchecked
        List list = ContainerUtil.emptyList();
        return list;
      }

      // A variable with an initializer that is not a reference is judged by its type. Each call
      // signature backed by a TypeScript call signature declaration is collected. Any other type
      // member makes the result empty, unless object-literal type methods are to be resolved.
      JSExpression initializer = ((JSVariable)psiElement).getInitializerOrStub();
      if (!(initializer instanceof JSReferenceExpression)) {
        JSType type = ((JSVariable)psiElement).getType();
        if (TypeScriptUtil.typeCanHaveExplicitCallSignatures(type)) {
          List<JSFunction> results = ContainerUtil.newArrayList();
          for (JSRecordType.TypeMember member : type.asRecordType().getTypeMembers()) {
            if (member instanceof JSRecordType.CallSignature) {
              final PsiElement element = member.getMemberSource().getSingleElement();
              if (element instanceof TypeScriptCallSignature) {
                results.add((TypeScriptCallSignature)element);
              }
            } else if (!resolveInnerObjectLiteralTypeMethodDeclarations) {
              List list = ContainerUtil.emptyList();
              return list;
            }
          }
          if (results.size() > 0) {
            return results;
          }
        }
        List list = ContainerUtil.emptyList();
        return list;
      }

      final ResolveResult[] results = ((JSReferenceExpression)initializer).multiResolve(false);
      PsiElement resolve = JSResolveResult.resolve(results);

      // If the reference has no single resolve target, for example when it points at several
      // overloads, every valid function among the candidates is returned.
      if (resolve == null) { // might be an overload
        List<JSFunction> functions = ContainerUtil.newArrayList();

        for (ResolveResult result : results) {
          if (result.isValidResult() && result.getElement() instanceof JSFunction) {
            JSFunction function = (JSFunction)result.getElement();
            functions.add(function);
          }
        }

        List list = functions.size() > 0 ? functions : ContainerUtil.emptyList();
        return list;
      }

      // The single target is normalized and followed one level deeper. For example, const a = b;
      // const b = foo; with foo a function goes a, b, foo and returns [foo] at level 2.
      resolve = JSStubBasedPsiTreeUtil.calculateMeaningfulElement(resolve);
      List list = getRelatedFunctions(resolve, resolveInnerObjectLiteralTypeMethodDeclarations, level + 1);
      return list;
    }
    List list = ContainerUtil.emptyList();
    return list;
  }

  /**
   * Returns matched overload definition according to calling arguments
   *
   * @param functions - definition of overloads
   * @param arguments - actual arguments
   */
  @Nullable
  public static JSFunctionItem resolveOverloads(@NotNull List<? extends JSFunctionItem> functions,
                                                @NotNull JSExpression[] arguments) {
    // Each argument type is computed once and then remapped for each candidate overload.
    List<JSType> args = ContainerUtil.newArrayListWithCapacity(arguments.length);

    for (JSExpression argument : arguments) {
      args.add(TypeScriptGenericTypesEvaluator.getParameterExpressionType(argument, true));
    }

    // Candidates are tried in list order and the first one whose function type accepts the
    // remapped argument types wins, so order decides ties. An empty list yields null.
    for (JSFunctionItem functionItem : functions) {
      final List<JSType> mappedArgs = args.stream().map(el -> TypeScriptSignatureChooser.mapContextualTypeForOverload(el, functionItem)).collect(
        Collectors.toList());
      JSType functionType = TypeScriptTypeParser.buildFunctionTypeWithoutTypeArguments(functionItem);
      // The processing context carries the comparison cache tied to this function item.
      ProcessingContext processingContext = JSTypeComparingCacheService.getProcessingContextWithCache(functionItem);
      if (JSTypeUtils.canBeCalledWithArguments(functionType, mappedArgs, false, processingContext)) {
        return functionItem;
      }
    }

    return null;
  }

  /**
   * Returns the parameters of the overload matched by the calling arguments, or an empty array if none matches
   *
   * @param functions - definition of overloads
   * @param arguments - actual arguments
   */
  @NotNull
  public static JSParameterItem[] resolveOverloadParameterList(@NotNull List<? extends JSFunctionItem> functions,
                                                               @NotNull JSExpression[] arguments) {
    // An empty array stands for "no overload fits", so callers never receive null.
    JSFunctionItem match = resolveOverloads(functions, arguments);

    if (match == null) {
      JSParameterListElement[] elements = JSParameterListElement.EMPTY_ARRAY;
      return elements;
    }
    final JSParameterItem[] parameters = match.getParameters();
    return parameters;
  }

  @Nullable
  @Contract("_, null -> null; null, _ -> null")
  public static JSFunctionItem resolveRelatedFunction(@Nullable PsiElement object, @Nullable PsiElement context) {
    // No related function gives null. Exactly one is returned without checking it against any
    // call.
    List<JSFunction> functions = getRelatedFunctions(object, true);

    if (functions.isEmpty()) return null;
    if (functions.size() == 1) return functions.get(0);

    // With several candidates, the nearest call expression at or above context supplies the
    // arguments for picking an overload. If there is no such call, or no overload fits, the result
    // is null.
    JSCallExpression callExpression = PsiTreeUtil.getContextOfType(context, JSCallExpression.class, false);
    if (callExpression != null) {
      JSFunctionItem resolveResult = JSUtils.resolveOverloads(functions, callExpression.getArguments());
      if (resolveResult != null) return resolveResult;
    }

    return null;
  }

  @Contract(value = "null -> false")
  public static boolean isPrivateSharpItem(@Nullable PsiElement element) {
    if (!(element instanceof JSAttributeListOwner)) {
      return false;
    }
    DialectOptionHolder dialect = DialectDetector.dialectOfElement(element);
    if (dialect != null && dialect.hasFeature(JSLanguageFeature.PRIVATE_SHARP_SYNTAX)) {
      JSAttributeList list = ((JSAttributeListOwner)element).getAttributeList();
      return list != null && (list.getAccessType() == JSAttributeList.AccessType.PRIVATE);
    }
    return false;
  }

  @Contract(value = "null -> false")
  public static boolean isPrivateFieldSharpAccessContext(@Nullable PsiElement place) {
    if (place instanceof JSReferenceExpression) {
      final JSExpression qualifier = ((JSReferenceExpression)place).getQualifier();
      if (qualifier instanceof JSThisExpression) {
        final PsiElement firstChild = qualifier.getFirstChild();
        if (firstChild instanceof LeafPsiElement && ((LeafPsiElement)firstChild).getElementType() == JSTokenTypes.SHARP) {
          return true;
        }
      }
      for (PsiElement child : place.getChildren()) {
        if (PsiUtilCore.getElementType(child) == JSElementTypes.DOT_SHARP) {
          return true;
        }
      }
    }
    return false;
  }
}
