/*
 * Offers a chooser of methods a class still has to implement, working from the class's JSDoc
 * comment rather than language-level declarations. getMethodsToImplement reads that comment, has
 * the Closure Compiler syntax inspection gather implemented interface names and classes in the
 * hierarchy, then asks it which methods remain unimplemented. collectCandidates wraps each result
 * as a chooser node, and createFix recomputes the same list to build a fix keyed by method name.
 * The handler applies only to non-interface classes outside the ActionScript and TypeScript
 * dialects.
 */
package com.intellij.lang.javascript.generation;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.inspections.JSClosureCompilerSyntaxInspection;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.validation.fixes.BaseCreateMembersFix;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.OrderedSet;

import gnu.trove.THashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JavaScriptImplementMethodsHandler extends BaseJSGenerateHandler {
  @Override
  protected void collectCandidates(PsiElement clazz, Collection<JSChooserElementNode> candidates) {
    JSClass jsClass = (JSClass)clazz;

    for (JSClosureCompilerSyntaxInspection.MethodToImplement method : getMethodsToImplement(jsClass)) {
      candidates.add(new JSDocBasedElementNode(method));
    }
  }

  @NotNull
  private static List<JSClosureCompilerSyntaxInspection.MethodToImplement> getMethodsToImplement(JSClass jsClass) {
    final PsiComment comment = JSDocumentationUtils.findDocComment(jsClass);
    // Without a JSDoc comment the result is an empty list, so collectCandidates adds nothing and
    // createFix builds its fix from an empty name map.
    if (!(comment instanceof JSDocComment)) return ContainerUtil.emptyList();

    OrderedSet<String> implementedInterfaces = new OrderedSet<>();
    OrderedSet<String> classesInHierarchy = new OrderedSet<>();
    final GlobalSearchScope scope = JSResolveUtil.getResolveScope(jsClass);

    // Both ordered sets start empty and go to the inspection with the class name and its doc
    // comment; a no-op callback and an empty set fill the remaining parameters.
    JSClosureCompilerSyntaxInspection.collectHierarchyMembers(jsClass.getName(), (JSDocComment)comment, implementedInterfaces, classesInHierarchy, name -> {}, Collections.emptySet());

    // Each name is resolved to namespace members within the class's resolve scope, and the last
    // function passes names through unchanged.
    return JSClosureCompilerSyntaxInspection.getNotImplementedMethods(
      jsClass.getName(), implementedInterfaces, classesInHierarchy, name -> JSClassResolver.getInstance().findNamespaceMembers(name, scope), name -> name
    );
  }

  @Override
  protected String getTitleKey() {
    // Returned as a bundle key, unlike getNoCandidatesMessage, which resolves its text through
    // JSBundle.
    return "methods.to.implement.chooser.title";
  }

  @Override
  protected String getNoCandidatesMessage() {
    return JSBundle.message("no.methods.to.implement");
  }

  @Override
  protected BaseCreateMembersFix createFix(PsiElement clazz) {
    final Map<String, String> notImplementedNames = new THashMap<>();
    // The list is computed again here rather than taken from the chosen candidates.
    final List<JSClosureCompilerSyntaxInspection.MethodToImplement> methodsToImplement = getMethodsToImplement((JSClass)clazz);
    for (JSClosureCompilerSyntaxInspection.MethodToImplement methodToImplement : methodsToImplement) {
      // Keys are bare member names, so two methods with the same name keep only the parameter list
      // of the later one.
      notImplementedNames.put(methodToImplement.member.getName(), methodToImplement.buildParameterList());
    }

    return (BaseCreateMembersFix)JSFixFactory.getInstance().implementJSDocMethodsFix(((JSClass)clazz).getName(), notImplementedNames);
  }

  @Override
  protected boolean isValidForTarget(PsiElement jsClass) {
    // Besides interfaces and non-class elements, ActionScript and TypeScript files are rejected.
    return jsClass instanceof JSClass && !((JSClass)jsClass).isInterface() && !DialectDetector.isActionScript(jsClass) && !DialectDetector.isTypeScript(jsClass);
  }

  @Override
  protected String getProductivityFeatureId() {
    return "codeassists.overrideimplement";
  }
}
