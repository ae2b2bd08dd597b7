/*
 * Recognizes CommonJS require patterns in JavaScript PSI and maps module paths to the JS files
 * they reference. Small predicates test whether a file's exports alias has the type of a require
 * call, whether a call is a bare single-argument require, and whether a type's simple text marks a
 * module type. getNodeJsRedirectPath detects a main file whose only assignment is a top-level
 * module.exports = require("path") and returns that path. resolveReferencedElements asks every
 * module reference contributor for references to a path and resolves the last reference produced
 * to JS files.
 */
package com.intellij.lang.javascript.frameworks.commonjs;

import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.lang.javascript.psi.types.JSCallExpressionType;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommonJSUtil {
  /**
   * Only a JSFile carries an exports alias; the result is true when that alias is the type of a
   * call whose method is "require".
   */
  public static boolean hasReexportedModules(@NotNull PsiFile file) {
    if (!(file instanceof JSFile)) return false;
    final JSType exported = ((JSFile)file).getExportsInnerAlias();

    if (exported instanceof JSCallExpressionType && "require".equals(((JSCallExpressionType)exported).getMethod())) {
      return true;
    }

    return false;
  }

  /**
   * Accepts only require("x"): an unqualified reference named require with exactly one argument.
   * obj.require("x") and require(a, b) both give false.
   */
  public static boolean calculateIsRequireCall(@NotNull JSCallExpression callExpression) {
    JSReferenceExpression referenceExpression = ObjectUtils.tryCast(callExpression.getMethodExpression(), JSReferenceExpression.class);
    return referenceExpression != null && callExpression.getArguments().length == 1 && referenceExpression.getQualifier() == null && "require".equals(referenceExpression.getReferenceName());
  }

  @Nullable
  public static String getNodeJsRedirectPath(PsiFile mainModule) {
    // Collects assignments anywhere in the file, nested ones included, so any second assignment
    // rules out a redirect.
    Collection<JSAssignmentExpression> expressions = PsiTreeUtil.collectElementsOfType(mainModule, JSAssignmentExpression.class);

    if (expressions.size() != 1) {
      return null;
    }

    JSAssignmentExpression assignment = expressions.iterator().next();

    // The assignment must be a top-level statement whose statement's parent is the file itself,
    // not a function body or block.
    if (!(assignment.getParent() instanceof JSExpressionStatement) || !mainModule.equals(assignment.getParent().getParent())) {
      return null;
    }

    JSDefinitionExpression definition = assignment.getDefinitionExpression();
    JSExpression operand = assignment.getROperand();

    if (definition == null || !(operand instanceof JSCallExpression)) {
      return null;
    }

    // Matches exactly module.exports: the name exports qualified by module.
    if ("exports".equals(definition.getName()) && definition.getNamespace() != null && "module".equals(definition.getNamespace().getName())) {

      final JSCallExpression call = (JSCallExpression)operand;
      final JSExpression[] arguments = call.getArguments();

      final JSExpression methodExpression = call.getMethodExpression();
      if (methodExpression instanceof JSReferenceExpression &&
          "require".equals(((JSReferenceExpression)methodExpression).getReferenceName()) &&
          ((JSReferenceExpression)methodExpression).getQualifier() == null &&
          arguments.length == 1
          ) {
        // For example, module.exports = require('./lib/index') returns ./lib/index after
        // unquoteString strips the quotes.
        return StringUtil.unquoteString(arguments[0].getText());
      }
    }

    return null;
  }

  public static boolean isModuleType(JSType type) {
    return type instanceof JSTypeImpl && type.getTypeText(JSType.TypeTextFormat.SIMPLE).startsWith("module:");
  }

  public static Collection<JSFile> resolveReferencedElements(@NotNull PsiElement context, @NotNull String path) {
    PsiReference last = null;

    // Every contributor is queried, but only the last reference from the last contributor that
    // returned any is kept, so later extensions take precedence.
    for (JSModuleReferenceContributor contributor : JSModuleReferenceContributor.EP_NAME.getExtensions()) {
      PsiReference[] references = contributor.getCommonJSModuleReferences(path, context, 0, null);

      if (references.length > 0) {
        last = references[references.length - 1];
      }
    }

    if (last == null) {
      return Collections.emptyList();
    }
    else if (last instanceof PsiPolyVariantReference) {
      // A poly-variant reference may resolve to several targets; invalid results and non-JS
      // elements are dropped, so the list can be empty.
      ResolveResult[] results = ((PsiPolyVariantReference)last).multiResolve(false);
      List<JSFile> modules = ContainerUtil.newArrayListWithCapacity(results.length);

      for (ResolveResult result : results) {
        PsiElement element = result.getElement();

        if (result.isValidResult() && element instanceof JSFile) {
          modules.add((JSFile)element);
        }
      }

      return modules;
    }
    else {
      PsiElement resolve = last.resolve();
      // A single target gives a one-element list if it is a JSFile and an empty list otherwise.
      return ContainerUtil.createMaybeSingletonList(resolve instanceof JSFile ? (JSFile)resolve : null);
    }
  }
}
