/*
 * Suggests members of the enclosing class, written as "this.x" or "ClassName.x", when completing
 * an unqualified reference inside a class method, a lambda within one, or a field initializer.
 * fillCompletionVariants finds that scope, walks the class hierarchy and keeps the first member
 * found for each name in a map. Each kept member then passes to createLookupElements, which builds
 * the qualified text and returns at most one prioritized item. In a static scope, instance members
 * and parameters are dropped and an implicit "prototype" entry is added.
 */
package com.intellij.lang.ecmascript6.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.completion.JSInsertHandler;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.completion.JSLookupUtilImpl;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.JSNamesValidation;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ES6MemberAccessCompletionContributor extends CompletionContributor {

  @Override
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    final PsiElement parent = parameters.getPosition().getParent();
    // Only a bare reference qualifies; one that already has a qualifier, or sits in a strict type
    // context, gets no member suggestions here.
    if (!(parent instanceof JSReferenceExpression) ||
        ((JSReferenceExpression)parent).getQualifier() != null ||
        JSResolveUtil.isExprInStrictTypeContext((JSReferenceExpression)parent)) {
      return;
    }

    // With no enclosing function the scope falls back to an enclosing field, whose name is kept so
    // that its initializer does not suggest the field itself.
    JSPsiElementBase scope = JSPsiImplUtils.getParentFunctionThroughLambdas(parent);
    String ownerPropertyName = null;
    if (scope == null) {
      JSField member = (JSField)PsiTreeUtil.getParentOfType(parent, JSField.class);
      scope = member;
      if (scope == null) {
        return;
      }
      ownerPropertyName = member.getName();
    }

    final JSClass<?> containingClass = JSUtils.getMemberContainingClass(scope);
    if (containingClass == null || DialectDetector.isActionScript(containingClass)) {
      return;
    }

    final PsiElement context = parent.getParent();
    // A shorthand object property is skipped, since its reference also acts as the key.
    if (context instanceof ES6Property && ((ES6Property)context).isShorthanded()) {
      return;
    }

    // The scope's own context (static or instance) decides which members are filtered out below.
    final JSContext jsContext = scope.getJSContext();
    final HashMap<String, JSPsiElementBase> forCompletion = ContainerUtil.newHashMap();
    final Map<JSClass, JSTypeSubstitutor> typeSubstitutors = ContainerUtil.newHashMap();

    TypeScriptUtil.JSClassHierarchyProcessor processor = new TypeScriptUtil.JSClassHierarchyProcessor() {
      @Override
      public boolean process(@NotNull JSClass<?> jsClass,
                             @NotNull JSTypeSubstitutor typeSubstitutor,
                             boolean fromImplements) {
        for (JSElement el : jsClass.getMembers()) {
          if (el instanceof JSPsiElementBase) {
            JSAttributeList.AccessType at = ((JSPsiElementBase)el).getAccessType();
            // Private members are offered only from the containing class itself, not from classes
            // reached through the hierarchy.
            if (at == JSAttributeList.AccessType.PRIVATE && !jsClass.isEquivalentTo(containingClass)) {
              continue;
            }
            // In a static scope, instance members and parameters are not reachable, so they are
            // skipped.
            if (jsContext == JSContext.STATIC && (((JSPsiElementBase)el).getJSContext() == JSContext.INSTANCE || el instanceof JSParameter)) {
              continue;
            }
            final String name = el.getName();
            // The first class processed wins for a name, so a later member of the same name is
            // ignored; empty names are dropped.
            if (!StringUtil.isEmpty(name) && !forCompletion.containsKey(name)) {
              forCompletion.put(name, (JSPsiElementBase)el);
            }
          }
        }
        // Only one "prototype" entry is ever added: for the first non-interface class processed,
        // and only if no member already took that name.
        if (jsContext == JSContext.STATIC &&
            !jsClass.isInterface() &&
            !forCompletion.containsKey("prototype")) {
          forCompletion.put("prototype", JSClassUtils.getImplicitPrototypeProperty(jsClass));
        }
        typeSubstitutors.put(jsClass, typeSubstitutor);
        // Returning true keeps the hierarchy walk going.
        return true;
      }
    };

    JSClassUtils.processClassesInHierarchy(containingClass, true, processor);
    final String finalOwnerPropertyName = ownerPropertyName;
    forCompletion.values().forEach(el -> {
      Collection<LookupElement> elements = createLookupElements(containingClass, el, jsContext, finalOwnerPropertyName, JSUtils.isPrivateSharpItem(el));
      for (LookupElement element : elements) {
        result.consume(element);
      }
    });
  }

  @NotNull
  private static Collection<LookupElement> createLookupElements(@NotNull final JSClass<?> containingClass,
                                                                @NotNull final JSPsiElementBase el,
                                                                final JSContext ownContext, final String ownerPropertyName, boolean isSharpAccessItem) {
    String name = el.getName();
    assert name != null;
    // A field is never suggested inside its own initializer.
    if (ownerPropertyName != null && ownerPropertyName.equals(name)) {
      return Collections.emptyList();
    }
    boolean needThis = true;
    boolean hasExoticName = false;
    boolean hasBrackets = false;
    // A name that is not a plain identifier is rewritten with the code-style quote character; if
    // the result already begins with '[' it carries its own brackets.
    if (!JSNamesValidation.isUnqualifiedType(name)) {
      name = JSSymbolUtil.handleSpecialPropertyNames(name, JSCodeStyleSettings.getQuoteChar(containingClass));
      hasExoticName = true;
      if (name.length() > 0 && name.charAt(0) == '[') {
        hasBrackets = true;
      }
    }
    String qualifier;
    // A static member is qualified by the class name when the scope is an instance scope or a
    // field initializer; for example, static "count" in class Foo completes as "Foo.count". If the
    // class has no name, nothing is offered.
    if (el.getJSContext() == JSContext.STATIC &&
        (ownContext != JSContext.STATIC || ownerPropertyName != null)) {
      String className = containingClass.getName();
      if (className == null) {
        return ContainerUtil.emptyList();
      }
      qualifier = className;
    }
    else {
      qualifier = "this";
      // Suppress completion of 'this.constructor'
      needThis = !name.equals("constructor");
    }

    // Separator choice: ".#" for sharp-private items, "[" for exotic names, "." otherwise; a name
    // that is already bracketed is appended directly, as in "this" followed by "[...]".
    if (!hasBrackets) qualifier += isSharpAccessItem ? ".#" : hasExoticName ? "[" : ".";

    List<LookupElement> items = ContainerUtil.newArrayListWithCapacity(1);
    // A closing bracket is added only when the separator above opened one.
    boolean needClosingBracket = hasExoticName && !hasBrackets;
    if (needThis) {
      LookupElementBuilder baseElementWithThis =
        JSLookupUtilImpl.createLookupElement(el, qualifier + name + (needClosingBracket ? "]" : ""));
      // The item shows the qualified text but also matches on the bare name, ranks at
      // relevant-smartness priority, and adds braces on insert when the member needs them.
      items.add(PrioritizedLookupElement.withPriority(
        baseElementWithThis.withInsertHandler((handleInsert, item) -> JSInsertHandler.insertBracesIfNeed(handleInsert, el, null)).withLookupString(name),
        JSLookupPriority.RELEVANT_SMARTNESS_PRIORITY.getPriorityValue()));
    }
    // Empty when "this.constructor" was suppressed.
    return items;
  }


}
