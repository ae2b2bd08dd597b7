/*
 * Finds duplicate declarations in JavaScript, TypeScript and ActionScript PSI trees and reports
 * them through a JSAnnotatorProblemReporter, usually with a fix that navigates to the other
 * declaration. The public entry points cover named elements, variables, imports, export
 * specifiers, default exports and type parameter lists. Most of them lead into
 * checkForDuplicateDeclaration, which picks a scope, resolves the name with MySinkResolveProcessor
 * and turns the matches that remain into problems. The processor drops pairs that may legally
 * share a name, such as merges, overloads, accessor pairs and differing namespaces. BlockContext
 * finds the block that bounds a block-scoped variable or a local class, and
 * getHighlightTypeWhenDuplicateFound chooses the severity for each dialect.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementType;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.inspections.JSDuplicatedDeclarationInspection;
import com.intellij.lang.javascript.inspections.JSRedeclarationOfBlockScopeInspection;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCompileTimeType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSConditionalCompileVariableReference;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.ImplicitJSVariableImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.ResolveState;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DuplicatesCheckUtil {
  /**
   * The private constructor keeps this a holder of static helpers only.
   */
  private DuplicatesCheckUtil() {
  }

  /**
   * Entry point for named declarations. Problems are anchored on the name identifier, not the
   * whole node.
   */
  public static void checkDuplicates(@NotNull JSNamedElement node, @NotNull JSAnnotatorProblemReporter reporter) {
    final String name = node.getName();
    final PsiElement nameIdentifier = node.getNameIdentifier();
    // Elements lacking a name or an identifier, such as anonymous ones, have nothing to compare or
    // anchor a report on, so they are skipped.
    if (name == null || nameIdentifier == null) return;
    checkForDuplicateDeclaration(name, node, nameIdentifier, reporter);
  }

  /**
   * Import elements are passed as both the declaration and the report anchor, through the
   * three-argument overload.
   */
  public static void checkImportDuplicates(@NotNull JSPsiNamedElementBase node, @NotNull JSAnnotatorProblemReporter reporter) {
    String name = node.getName();
    if (name == null) return;
    checkForDuplicateDeclaration(name, node, reporter);
  }

  /**
   * Reports a default export when another default export shares its export scope. Inside a
   * TypeScript module it is reported even without a second one.
   */
  public static void checkDefaultExports(@NotNull ES6ExportDefaultAssignment exportElement, @NotNull JSAnnotatorProblemReporter reporter) {
    PsiElement scope = ES6PsiUtil.getExportScope(exportElement);
    if (scope == null) {
      return;
    }
    // A named default export such as `export default function foo` is marked on `foo`. Otherwise
    // the exported expression is marked.
    JSNamedElement namedElement = exportElement.getNamedElement();
    PsiElement expressionToReport;
    if (namedElement != null) {
      expressionToReport = namedElement.getNameIdentifier();
    }
    else {
      expressionToReport = exportElement.getExpression();
    }
    if (expressionToReport == null) {
      return;
    }
    // In a TypeScriptModule scope no count is taken: every default export found there gets the
    // in-module message.
    if (scope instanceof TypeScriptModule) {
      reporter.registerProblem(
        expressionToReport,
        JSBundle.message("javascript.validation.message.duplicate.default.export.in.module"),
        ProblemHighlightType.GENERIC_ERROR_OR_WARNING, JSDuplicatedDeclarationInspection.SHORT_NAME);
    }
    else {
      // Only direct children of the scope are counted. With two `export default` statements in one
      // file, each is reported, and its fix points at the other one.
      Collection<ES6ExportDefaultAssignment> declarations = PsiTreeUtil.getChildrenOfTypeAsList(scope, ES6ExportDefaultAssignment.class);
      if (declarations.size() > 1) {
        ES6ExportDefaultAssignment elementToNavigate =
          ContainerUtil.find(declarations, declaration -> declaration != exportElement);
        if (elementToNavigate == null) return;
        reporter.registerProblem(
          expressionToReport,
          JSBundle.message("javascript.validation.message.duplicate.default.export.declaration"),
          ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
          JSDuplicatedDeclarationInspection.SHORT_NAME,
          new JSNavigateToAlreadyDeclaredVariableFix(elementToNavigate));
      }
    }
  }

  /**
   * Flags type parameters that share a name with another parameter in the same list.
   */
  public static void checkTypeParameterDuplicates(@NotNull TypeScriptTypeParameterList list,
                                                  @NotNull JSAnnotatorProblemReporter reporter) {
    TypeScriptTypeParameter[] parameters = list.getTypeParameters();
    if (parameters.length == 0) return;
    TypeScriptTypeParameter firstElement = ArrayUtil.getFirstElement(parameters);
    // If the first parameter has no name, the whole list is skipped, even when later parameters
    // are named.
    if (firstElement == null || firstElement.getName() == null) return;

    // The pair loop stops at the first other parameter with the same name. In `<T, U, T>` this
    // records (T#1, T#3) and (T#3, T#1), so both T's are marked and each fix points at the other.
    Set<Pair<TypeScriptTypeParameter, TypeScriptTypeParameter>> reportedItems = new HashSet<>();
    for (TypeScriptTypeParameter param1 : parameters) {
      for (TypeScriptTypeParameter param2 : parameters) {
        String name = param1.getName();
        // The identity test `param1 != param2` keeps a parameter from matching itself.
        if (name != null && name.equals(param2.getName()) && param1 != param2) {
          reportedItems.add(Pair.create(param1, param2));
          break;
        }
      }
    }
    reportedItems.forEach(pair -> reporter.registerProblem(pair.first.getNameIdentifier(),
      JSBundle.message("javascript.validation.message.duplicate.declaration"),
      ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
      JSDuplicatedDeclarationInspection.SHORT_NAME,
      new JSNavigateToAlreadyDeclaredVariableFix(pair.second)));
  }

  /**
   * Checks an export specifier, or its alias, against other exports of the same name in its export
   * scope.
   */
  public static void checkExportDuplicates(@NotNull PsiNamedElement exportElement, @NotNull JSAnnotatorProblemReporter reporter) {
    if (!(exportElement instanceof ES6ExportSpecifier) && !(exportElement instanceof ES6ExportSpecifierAlias)) {
      return;
    }
    String myName = exportElement.getName();
    if (myName == null) return;
    JSElement scope = ES6PsiUtil.getExportScope(exportElement);
    if (scope == null) return;

    // An exported declaration with the same name, as in `export const a` plus `export {a}`, is
    // reported first, and that report replaces the specifier scan below.
    if (checkRedeclaredVariables(scope, reporter, myName, exportElement)) return;

    // Only export declarations that are direct children of the scope are scanned. Within each
    // specifier, its alias name is compared before the specifier's own name.
    Collection<ES6ExportDeclaration> declarations = PsiTreeUtil.getChildrenOfTypeAsList(scope, ES6ExportDeclaration.class);

    boolean hasDuplicates = false;

    JSElement elementToNavigate = null;
    for (ES6ExportDeclaration declaration : declarations) {
      ES6ExportSpecifier[] specifiers = declaration.getExportSpecifiers();
      for (ES6ExportSpecifier specifier : specifiers) {
        ES6ExportSpecifierAlias alias = specifier.getAlias();
        if (alias != null && myName.equals(alias.getName()) && alias != exportElement) {
          hasDuplicates = true;
          elementToNavigate = alias;
          // These breaks leave only the inner loop. The outer loop goes on, so elementToNavigate
          // ends up as the match in the last declaration that has one.
          break;
        }
        String name = specifier.getName();
        if (myName.equals(name) && exportElement != specifier) {
          hasDuplicates = true;
          elementToNavigate = specifier;
          break;
        }
      }
    }
    if (hasDuplicates) {
      reporter.registerProblem(
        exportElement,
        JSBundle.message("javascript.validation.message.duplicate.declaration"),
        ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
        JSDuplicatedDeclarationInspection.SHORT_NAME,
        new JSNavigateToAlreadyDeclaredVariableFix(elementToNavigate));
    }
  }

  /**
   * Returns true only after reporting a clash between an export specifier and an exported
   * declaration, so the caller can stop.
   */
  private static boolean checkRedeclaredVariables(@NotNull JSElement scope,
                                                  @NotNull JSAnnotatorProblemReporter reporter,
                                                  @NotNull String myName,
                                                  @NotNull PsiNamedElement exportElement) {
    Collection<JSElement> namedElements = JSResolveUtil.findNamedElementsInScope(myName, scope);
    // The element itself and other specifiers or aliases are left out, because the specifier scan
    // handles those. Only candidates carrying the export modifier count.
    List<JSElement> jsElements = ContainerUtil.filter(namedElements,
                                                      (e) -> e != exportElement && !(e instanceof ES6ExportSpecifier)
                                                             && !(e instanceof ES6ExportSpecifierAlias) &&
                                                             e instanceof JSAttributeListOwner && isExport((JSAttributeListOwner)e));
    if (jsElements.size() == 0) {
      return false;
    }
    // Only the first exported match is used as the navigation target, and only one problem is
    // registered.
    JSElement variable = jsElements.get(0);
    reporter.registerProblem(
      exportElement,
      JSBundle.message("javascript.validation.message.duplicate.export.declaration", myName),
      ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
      JSDuplicatedDeclarationInspection.SHORT_NAME,
      new JSNavigateToAlreadyDeclaredVariableFix(variable));
    return true;
  }

  /**
   * An element without an attribute list counts as not exported.
   */
  private static boolean isExport(@NotNull JSAttributeListOwner element) {
    JSAttributeList attributeList = element.getAttributeList();
    return attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.EXPORT);
  }

  /**
   * Variables are checked by the text of their identifier rather than by getName.
   */
  public static void checkDuplicatesForVariable(@NotNull JSVariable var, @NotNull JSAnnotatorProblemReporter reporter) {
    PsiElement nameIdentifier = var.getNameIdentifier();
    if (nameIdentifier == null) return;
    PsiElement next = nameIdentifier.getNextSibling();
    String name = nameIdentifier.getText();
    // The check runs only when the identifier is the last child, or is followed by whitespace or
    // by a node whose type is a JSElementType. Any other next sibling skips the check.
    if (next == null || next.getNode().getElementType() instanceof JSElementType || next instanceof PsiWhiteSpace) {
      checkForDuplicateDeclaration(name, var, nameIdentifier, reporter);
    }
  }

  /**
   * True only for computed names whose expression cannot be reduced to a static property name, for
   * example `[foo()]`. The result loop skips such matches.
   */
  @Contract("null -> false")
  private static boolean isComputedPropName(@Nullable PsiElement result) {
    if (!(result instanceof JSComputedPropertyNameOwner)) return false;
    final ES6ComputedName computedName = ((JSComputedPropertyNameOwner)result).getComputedPropertyName();
    return computedName != null && computedName.getExpressionAsPropertyName() == null;
  }

  /**
   * Used where the declaration is its own report anchor, as with import elements.
   */
  private static void checkForDuplicateDeclaration(@NotNull String name,
                                                   @NotNull PsiElement element,
                                                   @NotNull JSAnnotatorProblemReporter reporter) {
    checkForDuplicateDeclaration(name, element, element, reporter);
  }

  /**
   * Core check. It works out the scope and start point for a name lookup, runs
   * MySinkResolveProcessor, then turns the first qualifying match into a problem on
   * nameIdentifier. Parameter matches may also be marked themselves.
   */
  private static void checkForDuplicateDeclaration(@NotNull String name,
                                                   @NotNull PsiElement decl,
                                                   @NotNull PsiElement nameIdentifier,
                                                   @NotNull JSAnnotatorProblemReporter reporter) {
    // A declaration with no export scope is never checked.
    JSElement exportScope = ES6PsiUtil.getExportScope(decl);
    if (exportScope == null) {
      return;
    }
    // Function expressions and TypeScript overload declarations are never treated as the
    // redeclaring side.
    if (decl instanceof JSFunctionExpression ||
        ((decl instanceof TypeScriptFunction) && ((TypeScriptFunction)decl).isOverloadDeclaration())) {
      return;
    }

    // Only non-parameter block-scoped variables get a BlockContext. EMPTY means no bounding block
    // was found, and the check is then dropped.
    BlockContext blockContext = BlockContext.createBlockContext(decl);
    if (blockContext != null && blockContext.myIsEmpty) {
      return;
    }
    // Without a block, the scope is the nearest enclosing execution scope, class, object literal,
    // package statement, file or TypeScript type.
    PsiElement scope = blockContext != null ? blockContext.myBlock : PsiTreeUtil.getParentOfType(decl, JSExecutionScope.class, JSClass.class,
                                                                                                 JSObjectLiteralExpression.class,
                                                                                                 JSPackageStatement.class, PsiFile.class,
                                                                                                 TypeScriptType.class);

    // Package statements are never checked. Embedded content is checked only when it is also the
    // export scope.
    if (scope instanceof JSPackageStatement ||
        scope instanceof JSEmbeddedContent && scope != exportScope) {
      return;
    }
    // For a JS file with a context, such as injected code, the check moves to the file containing
    // that context.
    if (scope instanceof JSFile && scope.getContext() != null) scope = scope.getContext().getContainingFile();
    // For class scopes the lookup is placed at the class itself, so member resolution begins
    // there.
    PsiElement place = scope instanceof JSClass ? scope : decl;

    SinkResolveProcessor<?> processor = new MySinkResolveProcessor(name, place, scope, decl);
    processor.setSkipImplicitDeclarations(true);

    PsiElement parent = JSResolveUtil.findParent(decl);
    if (parent instanceof JSClass) {
      processor.configureClassScope((JSClass)parent);
    }
    // For block-scoped variables the walk starts at the block's last statement, so declarations
    // that follow in the same block are seen too.
    PsiElement startFrom = blockContext != null ? blockContext.myLastStatement : decl;

    PsiElement lastParent = null;
    JSClass clazzOfContext = null;

    // Named functions (not function properties), non-block variables and namespaces get
    // class-aware processing. Static-ness is copied from the declaration so only matching members
    // are processed.
    if (decl instanceof JSFunction && !(decl instanceof JSFunctionProperty) ||
        decl instanceof JSVariable && blockContext == null ||
        decl instanceof JSNamespaceDeclaration) {
      processor.getAccessibilityProcessingHandler().setProcessStatics(
        JSPsiImplUtils.hasModifier((JSAttributeListOwner)decl, JSAttributeList.ModifierType.STATIC)
      );

      // Except in XML-backed classes, the walk starts from the parent. lastParent is the class
      // itself or the parent's first child.
      if (!(parent instanceof XmlBackedJSClass)) {
        if (parent instanceof JSClass) {
          lastParent = parent;
        }
        else if (parent != null) {
          lastParent = parent.getFirstChild();
        }
        startFrom = parent;
      }
      // When a class is found for the hierarchy check, inherited members also count as duplicates.
      // The scope is configured again only if that class is not the parent already configured.
      clazzOfContext = getClassForHierarchyCheck(decl);
      if (clazzOfContext != null) {
        if (parent != clazzOfContext) processor.configureClassScope(clazzOfContext);
        processor.setToProcessHierarchy(true);
      }
    }
    processor.setLocalResolve(true);

    // There are three lookup strategies: an ActionScript tree walk up to the scope, the
    // declarations of the enclosing object literal for properties, or JSTreeUtil for everything
    // else.
    if (DialectDetector.isActionScript(decl)) {
      JSResolveUtil.treeWalkUp(processor, startFrom, lastParent, startFrom, scope);
    }
    else if (decl instanceof JSProperty && parent instanceof JSObjectLiteralExpression) {
      JSResolveUtil.processDeclarationsInScope((JSObjectLiteralExpression)parent, processor, ResolveState.initial(), lastParent, startFrom);
    }
    else {
      JSTreeUtil.processDuplicateDeclarations(decl, processor);
    }

    List<PsiElement> results = processor.getResults();
    if (results == null) return;
    // Holds anchors already reported. Because nameIdentifier is added at most once, the
    // declaration itself gets at most one problem, against the first match that reaches that
    // point.
    Set<PsiElement> reported = new HashSet<>();
    for (PsiElement result : results) {
      // Non-JS matches and the scope element itself are ignored, as are invalid elements and
      // dynamic computed names.
      if (!(result instanceof JSElement) || result == scope) {
        continue;
      }

      if (!result.isValid() || isComputedPropName(result)) continue;

      // When JSUtils.isPrivateSharpItem holds for the declaration, a private element and one with
      // a different access type end the whole check with no report, not just this match.
      if (result instanceof JSAttributeListOwner && result instanceof JSQualifiedNamedElement &&
          decl instanceof JSAttributeListOwner && decl instanceof JSQualifiedNamedElement) {
        final JSAttributeListOwner resultOwner = (JSAttributeListOwner)result;
        final JSAttributeListOwner declOwner = (JSAttributeListOwner)decl;
        if (JSUtils.isPrivateSharpItem(declOwner)) {
          final JSAttributeList.AccessType resultAccessType = JSPsiImplUtils.getAccessType((JSQualifiedNamedElement)resultOwner);
          final JSAttributeList.AccessType declAccessType = JSPsiImplUtils.getAccessType((JSQualifiedNamedElement)declOwner);
          if ((resultAccessType == JSAttributeList.AccessType.PRIVATE || declAccessType == JSAttributeList.AccessType.PRIVATE) && resultAccessType != declAccessType) {
            return;
          }
        }
      }

      // A match whose parent has the qualified name "Object" ends the whole check silently.
      PsiElement resultParent = JSResolveUtil.findParent(result);
      if (resultParent instanceof JSQualifiedNamedElement && "Object".equals(((JSQualifiedNamedElement)resultParent).getQualifiedName())) {
        return;
      }

      ProblemHighlightType highlightType = getHighlightTypeWhenDuplicateFound(result, decl);

      // Outside ActionScript, a matching parameter is marked itself, once per parameter
      // identifier, unless the declaration is a block-scoped variable. For `function f(a, a)`,
      // checking each `a` marks the other one.
      if (!DialectDetector.isActionScript(decl)
          && result instanceof JSParameter
          && (!(decl instanceof JSVariable) || !((JSVariable)decl).hasBlockScope())
          && reported.add(((JSParameter)result).getNameIdentifier())) {
        reporter.registerProblem(
          result,
          JSBundle.message("javascript.validation.message.duplicate.declaration"),
          highlightType,
          JSDuplicatedDeclarationInspection.SHORT_NAME,
          new JSNavigateToAlreadyDeclaredVariableFix((JSElement)result)
        );
        // When both sides are parameters, the marking above is enough, so the declaration's own
        // report is skipped for this match.
        if (decl instanceof JSParameter) continue;
      }

      if (!reported.add(nameIdentifier)) continue;

      // In ActionScript class contexts, actionScriptCheck may report a conflicting definition or
      // stay silent. Either way it ends the check.
      if (DialectDetector.isActionScript(decl) && clazzOfContext != null && scope != null &&
          actionScriptCheck(name, decl, nameIdentifier, reporter, scope, result, resultParent)) {
        return;
      }
      // A block-scoped declaration gets an error whose message depends on whether the earlier
      // match is also block-scoped. Only the first such match is reported.
      if (decl instanceof JSVariable && ((JSVariable)decl).hasBlockScope()) {
        if (result instanceof JSVariable && ((JSVariable)result).hasBlockScope()) {
          reporter.registerProblem(
            nameIdentifier,
            JSBundle.message("javascript.validation.message.redeclaration.of.block.scope"),
            ProblemHighlightType.GENERIC_ERROR,
            JSRedeclarationOfBlockScopeInspection.SHORT_NAME,
            new JSNavigateToAlreadyDeclaredVariableFix((JSElement)result)
          );
        }
        else {
          reporter.registerProblem(
            nameIdentifier,
            JSBundle.message("javascript.validation.message.redeclaration.of.block.scope.in.scope.of.var"),
            ProblemHighlightType.GENERIC_ERROR,
            JSRedeclarationOfBlockScopeInspection.SHORT_NAME,
            new JSNavigateToAlreadyDeclaredVariableFix((JSElement)result)
          );
        }
        return;
      }

      // A non-block declaration that clashes with a block-scoped one is always a hard error, such
      // as `var x` after `let x`.
      if (result instanceof JSVariable && ((JSVariable)result).hasBlockScope()) {
        reporter.registerProblem(
          nameIdentifier,
          JSBundle.message("javascript.validation.message.redeclaration.of.var.in.scope.of.block.scope"),
          ProblemHighlightType.GENERIC_ERROR,
          JSRedeclarationOfBlockScopeInspection.SHORT_NAME,
          new JSNavigateToAlreadyDeclaredVariableFix((JSElement)result)
        );
        return;
      }
      // In ES6, a getter or setter sharing a name with a field, on either side, is allowed and
      // ends the check with no report.
      if (DialectDetector.isES6(decl)) {
        JSFunction function = decl instanceof JSFunction ? (JSFunction)decl :
                              result instanceof JSFunction ? (JSFunction)result :
                              null;
        if (function != null && (function.isGetProperty() || function.isSetProperty())) {
          JSField other =
            decl instanceof JSFunction ? ObjectUtils.tryCast(result, JSField.class) : ObjectUtils.tryCast(decl, JSField.class);
          if (other != null) {
            return;
          }
        }
      }
      // Generic duplicate, with the severity computed for this pair of elements.
      reporter.registerProblem(
        nameIdentifier,
        JSBundle.message("javascript.validation.message.duplicate.declaration"),
        highlightType,
        JSDuplicatedDeclarationInspection.SHORT_NAME,
        new JSNavigateToAlreadyDeclaredVariableFix((JSElement)result)
      );
    }
  }

  /**
   * Symmetric test: the pair may share a name if either element, taken as the left side, allows
   * the other.
   */
  private static boolean isMergeDeclaration(@NotNull PsiElement decl, @NotNull PsiElement result) {
    return isLeftMergeDeclaration(decl, result) || isLeftMergeDeclaration(result, decl);
  }

  /**
   * Decides whether left may coexist with right, as with imports or TypeScript declaration
   * merging. Order matters: an ambient class only merges with ambient functions here, but as the
   * right side of an interface it still merges.
   */
  private static boolean isLeftMergeDeclaration(@NotNull PsiElement left, @NotNull PsiElement right) {
    // An import specifier or binding conflicts only with other import elements. Against any other
    // kind of declaration it counts as a merge.
    if (left instanceof ES6ImportSpecifier) {
      return !(right instanceof ES6ImportSpecifier) && !(right instanceof ES6ImportedBinding) && !(right instanceof ES6ImportSpecifierAlias);
    }

    if (left instanceof ES6ImportedBinding) {
      return !(right instanceof ES6ImportSpecifier) && !(right instanceof ES6ImportedBinding) && !(right instanceof ES6ImportSpecifierAlias);
    }

    // In TypeScript, modules, import/export parts, export aliases and import statements merge with
    // anything.
    if (DialectDetector.isTypeScript(left)) {
      if ((left instanceof TypeScriptModule) ||
          (left instanceof ES6ImportExportDeclarationPart) ||
          (left instanceof ES6ExportSpecifierAlias) ||
          (left instanceof TypeScriptImportStatement)) return true;
    }

    if (left instanceof JSClassExpression) {
      return true;
    }

    // declaration merge
    if (left instanceof TypeScriptClass && TypeScriptPsiUtil.isAmbientDeclaration(left)) {
      return right instanceof TypeScriptFunction && TypeScriptPsiUtil.isAmbientDeclaration(right);
    }
    if (left instanceof TypeScriptClass) {
      return right instanceof TypeScriptInterface;
    }
    if (left instanceof TypeScriptFunctionSignature) {
      return !(right instanceof TypeScriptPropertySignature);
    }
    if (left instanceof TypeScriptPropertySignature) {
      return !(right instanceof TypeScriptTypeMember);
    }
    if (left instanceof TypeScriptFunction) {
      return right instanceof TypeScriptCompileTimeType;
    }
    if (left instanceof TypeScriptEnum) {
      return right instanceof TypeScriptEnum;
    }
    if (left instanceof TypeScriptVariable) {
      return right instanceof TypeScriptCompileTimeType;
    }
    if (left instanceof TypeScriptTypeAlias) {
      return right instanceof TypeScriptVariable || right instanceof TypeScriptFunction;
    }
    // Example: `interface A` with `class A` merges, while `interface A` with `type A = ...` or
    // `enum A` does not.
    if (left instanceof TypeScriptInterface) {
      return !(right instanceof TypeScriptTypeAlias) && !(right instanceof TypeScriptEnum);
    }

    return false;
  }

  /**
   * Returns the class whose hierarchy should be searched, or null for override or static members
   * and for ES6 class implementations. The decl is cast to JSAttributeListOwner, which holds in
   * its only caller's branch.
   */
  private static JSClass getClassForHierarchyCheck(@NotNull PsiElement decl) {
    if (JSPsiImplUtils.hasModifier((JSAttributeListOwner)decl, JSAttributeList.ModifierType.OVERRIDE)) {
      return null;
    }
    if (JSPsiImplUtils.hasModifier((JSAttributeListOwner)decl, JSAttributeList.ModifierType.STATIC)) {
      return null;
    }
    if (JSClassUtils.isES6ClassImplementation(decl)) {
      return null;
    }
    return JSResolveUtil.getClassOfContext(decl);
  }

  /**
   * Returns true when the ActionScript check has settled the outcome, either by reporting or by
   * deciding to stay silent. False lets the generic handling continue.
   */
  private static boolean actionScriptCheck(@NotNull String name,
                                           @NotNull PsiElement decl,
                                           @NotNull PsiElement nameIdentifier,
                                           @NotNull JSAnnotatorProblemReporter reporter,
                                           @NotNull PsiElement scope,
                                           PsiElement result,
                                           PsiElement resultParent) {
    // A match counts as within scope when, in an XML file, it shares the declaration's parent, or
    // when it lies under the scope itself.
    boolean problemWithinScope =
      scope instanceof XmlFile && resultParent == JSResolveUtil.findParent(decl) ||
      PsiTreeUtil.findCommonParent(result, scope.getFirstChild()) == scope;
    if (!problemWithinScope) {
      String message;
      String namespace = getActionScriptNamespace(result);
      // Two functions in the same namespace outside the scope are not reported at all.
      if (decl instanceof JSFunction && result instanceof JSFunction &&
          getActionScriptNamespace(decl).equals(getActionScriptNamespace(result))) {
        return true;
      }
      // A match in another class is reported with its qualified member name and its namespace, for
      // example "pkg.Base.foo" and "protected".
      if (resultParent instanceof JSClass) {
        String qualifiedName = ((JSClass)resultParent).getQualifiedName();
        message = JSBundle.message(
          "javascript.validation.message.conflicting.definition.was.found.with.the.same.name",
          qualifiedName + "." + name,
          namespace
        );
        reporter.registerProblem(nameIdentifier, message, getHighlightTypeWhenDuplicateFound(result, decl),
                                 JSDuplicatedDeclarationInspection.SHORT_NAME);
        return true;
      }
    }
    return false;
  }

  /**
   * True when the common parent of the block-scoped variable and element is exactly the variable's
   * enclosing block. If that block is a function body, the function also qualifies. A variable not
   * inside a JSVarStatement yields false.
   */
  private static boolean isInLetScope(@NotNull JSVariable let, @NotNull PsiElement element) {
    PsiElement parent = let.getParent();
    if (parent instanceof JSVarStatement) {
      PsiElement blockStatement = parent.getParent();
      PsiElement anotherPossibleCommonParent = blockStatement;
      if (blockStatement instanceof JSBlockStatement &&
          blockStatement.getParent() instanceof JSFunction) {
        anotherPossibleCommonParent = blockStatement.getParent();
      }
      PsiElement commonParent = PsiTreeUtil.findCommonParent(let, element);
      return commonParent == blockStatement || commonParent == anotherPossibleCommonParent;
    }
    return false;
  }

  /**
   * Returns false to mean the pair does not clash. Local classes clash only when both have
   * non-empty contexts in the same block. Every other pairing is left to the remaining checks.
   */
  private static boolean checkClassScopes(@NotNull PsiElement decl, @NotNull PsiElement result) {
    if (decl instanceof JSClass && result instanceof JSClass) {
      if (ES6PsiUtil.isLocalClass((JSClass)decl) && ES6PsiUtil.isLocalClass((JSClass)result)) {
        BlockContext declContext = BlockContext.createBlockContextForClass((JSClass)decl);
        BlockContext elementContext = BlockContext.createBlockContextForClass((JSClass)result);
        if (declContext == null || elementContext == null) {
          return false;
        }
        else return !declContext.myIsEmpty && !elementContext.myIsEmpty && declContext.myBlock == elementContext.myBlock;
      }
    }
    return true;
  }

  /**
   * Returns true when the two declarations can clash. Two non-block declarations always can, and
   * two block-scoped ones only within the same non-empty block.
   */
  private static boolean checkVariableScopes(PsiElement decl, PsiElement result) {
    boolean resultIsLet = result instanceof JSVariable && ((JSVariable)result).hasBlockScope();
    boolean declIsLet = decl instanceof JSVariable && ((JSVariable)decl).hasBlockScope();

    if (!declIsLet && !resultIsLet) {
      return true;
    }

    BlockContext declContext = BlockContext.createBlockContext(decl);
    BlockContext elementContext = BlockContext.createBlockContext(result);
    if (declIsLet && resultIsLet && declContext != null && elementContext != null) {
      return !declContext.myIsEmpty && !elementContext.myIsEmpty && declContext.myBlock == elementContext.myBlock;
    }
    // A mixed pair clashes when the other element sits directly in the block-scoped variable's
    // block, for example `let x; var x;` in one block.
    if (resultIsLet && isInLetScope((JSVariable)result, decl)) {
      return true;
    }
    if (declIsLet && isInLetScope((JSVariable)decl, result)) {
      return true;
    }
    return false;
  }

  @NotNull
  private static String getActionScriptNamespace(PsiElement result) {
    // Default is "internal". PRIVATE is mapped to "private" here. Package-local access uses the
    // explicit namespace value when present.
    String namespace = "internal";
    // Non-owners and owners without an attribute list keep the default.
    if (result instanceof JSAttributeListOwner) {
      JSAttributeList attributeList = ((JSAttributeListOwner)result).getAttributeList();

      if (attributeList != null) {
        JSAttributeList.AccessType accessType = attributeList.getAccessType();
        if (accessType == JSAttributeList.AccessType.PUBLIC) {
          namespace = "public";
        } else if (accessType == JSAttributeList.AccessType.PROTECTED) {
          namespace = "protected";
        } else if (accessType == JSAttributeList.AccessType.PRIVATE) {
          namespace = "private";
        } else if (accessType == JSAttributeList.AccessType.PACKAGE_LOCAL) {
          String ns = JSResolveUtil.getNamespaceValue(attributeList);
          if (ns != null) namespace = ns;
        }
      }
    }
    return namespace;
  }

  /**
   * In ECMA_SCRIPT_L4 files duplicates are errors, except when a parameter is matched by a
   * non-parameter or both are local variables inside functions. Elsewhere only duplicate
   * parameters or properties in ES5 code are forced to errors, and everything else is
   * error-or-warning.
   */
  private static ProblemHighlightType getHighlightTypeWhenDuplicateFound(PsiElement result, PsiElement decl) {
    boolean unconditionalError = decl.getContainingFile().getLanguage() == JavaScriptSupportLoader.ECMA_SCRIPT_L4;

    if (unconditionalError) {
      PsiElement declParent = JSResolveUtil.findParent(decl);
      PsiElement resultParent = JSResolveUtil.findParent(result);

      if ((result instanceof JSParameter && !(decl instanceof JSParameter)) ||
          (decl instanceof JSVariable && !(decl instanceof JSParameter) &&
           result instanceof JSVariable && isLocalVar(declParent) && isLocalVar(
            resultParent))) {
        unconditionalError = false;
      }
    } else if ((result instanceof JSParameter && decl instanceof JSParameter ||
               result instanceof JSProperty && decl instanceof JSProperty) &&
               JSResolveUtil.isEcmaScript5(decl)) {
      unconditionalError = true;
    }
    return unconditionalError ? ProblemHighlightType.GENERIC_ERROR : ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
  }

  /**
   * Non-strict lookup, so a parent that is itself a function counts as local.
   */
  private static boolean isLocalVar(PsiElement declParent) {
    return PsiTreeUtil.getNonStrictParentOfType(declParent, JSFunction.class) != null;
  }

  /**
   * Resolve processor for duplicate lookup. As with any PsiScopeProcessor, returning true from
   * execute skips the candidate and continues, returning false stops the walk, and super.execute
   * records a real match.
   */
  private static class MySinkResolveProcessor extends SinkResolveProcessor<ResolveResultSink> {
    private final PsiElement myDecl;

    MySinkResolveProcessor(String name, PsiElement place, PsiElement scope, PsiElement decl) {
      // The sink's candidate hook is left empty, so partial or problem matches are dropped and
      // only full matches appear in the results.
      super(name, place, new ResolveResultSink(scope, name) {
        @Override
        public void addCandidateResult(PsiElement element, boolean isCompleteMatch, @Nullable String problemKey) {
        }
      });
      myDecl = decl;
    }

    @Override
    public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
      // The declaration never matches itself.
      if (element == myDecl) {
        return true;
      }
      // For a parameter, the first candidate outside the same parameter list stops the walk, so
      // only sibling parameters are compared.
      if (myDecl instanceof JSParameter) {
        if (myDecl.getParent() != element.getParent()) {
          return false;
        }
      }
      if (DuplicatesCheckUtil.isMergeDeclaration(myDecl, element)) return true;
      // Overload implementations, overload declarations and ambient functions are not duplicates
      // of one another.
      if (element instanceof TypeScriptFunction && myDecl instanceof TypeScriptFunction) {
        if (((TypeScriptFunction)myDecl).isOverloadImplementation() || ((TypeScriptFunction)element).isOverloadDeclaration() ||
            TypeScriptPsiUtil.isAmbientDeclaration(element)) return true;
      }
      // Both scope helpers return false for pairs that cannot clash, which are then skipped.
      if (!checkVariableScopes(myDecl, element)) return true;
      if (!checkClassScopes(myDecl, element)) return true;
      // A getter and setter with the same name form a pair, whether they are functions or object
      // literal properties.
      if (element instanceof JSFunction && myDecl instanceof JSFunction) {
        JSFunction declFunction = (JSFunction)myDecl;
        JSFunction elementFunction = (JSFunction)element;
        if (declFunction.isGetProperty() && elementFunction.isSetProperty() ||
            (declFunction).isSetProperty() && elementFunction.isGetProperty()) {
          return true;
        }
      }
      else if (element instanceof JSProperty && myDecl instanceof JSProperty) {
        JSProperty elementProperty = (JSProperty)element;
        JSProperty declProperty = (JSProperty)myDecl;
        if (declProperty.isGetProperty() && elementProperty.isSetProperty() ||
            declProperty.isSetProperty() && elementProperty.isGetProperty()) {
          return true;
        }
      }

      // A function whose direct parent is the class being checked is not a duplicate of that
      // class.
      if (element instanceof JSFunction && myDecl instanceof JSClass) {
        if (element.getParent() == myDecl) {
          return true;
        }
      }

      // Between elements that may carry attributes, a different namespace value, a different
      // conditional compile variable, or static on only one side means they are separate
      // definitions.
      if (isScopeNamedElement(element) && isScopeNamedElement(myDecl)) {
        JSAttributeList attrList = element instanceof JSAttributeListOwner ? ((JSAttributeListOwner)element).getAttributeList() : null;
        JSAttributeList attrList2 = myDecl instanceof JSAttributeListOwner ? ((JSAttributeListOwner)myDecl).getAttributeList() : null;
        if (attrList != null && attrList2 != null) {
          String ns = JSResolveUtil.getNamespaceValue(attrList);
          String ns2 = JSResolveUtil.getNamespaceValue(attrList2);

          // Example: namespace values "ns1" and null differ, so the candidate is skipped.
          if ((ns != null && !ns.equals(ns2)) || (ns2 != null && !ns2.equals(ns))) {
            return true;
          }

          JSConditionalCompileVariableReference cvr = attrList.getConditionalCompileVariableReference();
          JSConditionalCompileVariableReference cvr2 = attrList2.getConditionalCompileVariableReference();

          if (cvr != null && cvr2 != null) {
            JSReferenceExpression reference = cvr.getExpression();
            JSReferenceExpression reference2 = cvr2.getExpression();

            if (reference != null && reference2 != null) {
              if (!reference.getText().equals(reference2.getText())) return true;
            }
          }
        }
        else if (attrList != null && attrList.getNamespace_2() != null ||
                 attrList2 != null && attrList2.getNamespace_2() != null) {
          return true;
        }

        boolean notStatic2 = attrList2 == null || !attrList2.hasModifier(JSAttributeList.ModifierType.STATIC);
        boolean notStatic = attrList == null || !attrList.hasModifier(JSAttributeList.ModifierType.STATIC);
        if (notStatic2 && !notStatic || notStatic && !notStatic2) return true;
      }

      // Implicit declarations and definition expressions, meaning assignment targets, are never
      // reported.
      if (element instanceof ImplicitJSVariableImpl || element instanceof JSImplicitElement) return true;

      if (element instanceof JSDefinitionExpression) return true;

      return super.execute(element, state);
    }

    private static boolean isScopeNamedElement(@NotNull PsiElement element) {
      return element instanceof JSAttributeListOwner || element instanceof ES6ImportSpecifierAlias ||
             element instanceof ES6ImportedBinding;
    }
  }

  /**
   * Describes the block that bounds a block-scoped declaration: the holder element and the last
   * statement from which the lookup starts.
   */
  private static class BlockContext {
    /**
     * Shared result meaning no bounding block could be found. Callers that see myIsEmpty skip the
     * check or treat the pair as not clashing.
     */
    private static final BlockContext EMPTY = new BlockContext(true, null, null);

    private final boolean myIsEmpty;
    private final PsiElement myBlock;
    private final PsiElement myLastStatement;

    private BlockContext(boolean empty, PsiElement block, PsiElement lastStatement) {
      myIsEmpty = empty;
      myBlock = block;
      myLastStatement = lastStatement;
    }

    /**
     * Returns null unless decl is a non-parameter block-scoped variable. The context is built from
     * its enclosing var statement.
     */
    @Nullable
    public static BlockContext createBlockContext(@NotNull PsiElement decl) {
      if (decl instanceof JSVariable && ((JSVariable)decl).hasBlockScope() && !(decl instanceof JSParameter)) {
        PsiElement parent = PsiTreeUtil.getParentOfType(decl, JSVarStatement.class);
        return getContext(parent);
      }

      return null;
    }

    @Nullable
    public static BlockContext createBlockContextForClass(@NotNull JSClass decl) {
      return getContext(decl);
    }

    /**
     * Looks at the statement's parent. A case clause of a switch uses the switch, a function body
     * uses the function, and a plain block or file uses itself. Each option falls through if
     * nothing is found, ending in EMPTY.
     */
    private static BlockContext getContext(@Nullable PsiElement statement) {
      if (statement != null) {
        PsiElement grand = statement.getParent();

        BlockContext prev;
        if (grand instanceof JSCaseClause && grand.getParent() instanceof JSSwitchStatement) {
          PsiElement switchStatement = grand.getParent();

          prev = createBlockContextForBlockHolder(switchStatement);
          if (prev != null) return prev;
        }

        if (grand instanceof JSBlockStatement && grand.getParent() instanceof JSFunction) {
          prev = createBlockContextForBlockHolder(grand.getParent());
          if (prev != null) return prev;
        }

        if (grand instanceof JSBlockStatement || grand instanceof PsiFile) {
          prev = createBlockContextForBlockHolder(grand);
          if (prev != null) return prev;
        }
      }

      return EMPTY;
    }

    /**
     * Follows the chain of last children downward to find the last statement. Once a block has
     * been entered, reaching another block stops the descent. Example: for a function, its body
     * block is entered, then a trailing nested block ends the chain. Returns null when grand has
     * no qualifying child.
     */
    @Nullable
    private static BlockContext createBlockContextForBlockHolder(PsiElement grand) {
      JSElement last = getLastChild(grand);
      JSElement prev = last;

      boolean hadBlock = grand instanceof JSBlockStatement;

      while (last != null) {
        prev = last;
        boolean isBlock = last instanceof JSBlockStatement;
        last = hadBlock && isBlock ? null : getLastChild(last);
        if (isBlock) hadBlock = true;
      }

      if (prev != null) {
        return new BlockContext(false, grand, prev);
      }
      return null;
    }

    /**
     * Returns the last child that is a case clause or a source element. Other JS children are
     * ignored, and null is returned if none qualify.
     */
    @Nullable
    private static JSElement getLastChild(PsiElement grand) {
      JSElement last = null;
      for (JSElement next : SyntaxTraverser.psiTraverser().children(grand).filter(JSElement.class)) {
        if (next instanceof JSCaseClause || next instanceof JSSourceElement) {
          last = next;
        }
      }
      return last;
    }
  }
}
