/*
 * Reports class field initializers that read, through this.name, either the field itself or a
 * field declared after it. For each class, every initializer is walked by JSFieldUsagesCollector,
 * skipping nested functions. The collector records the referenced names in a set. It also stores
 * the reference nodes in a map shared across the class, keyed by the pair (field, referenced
 * name). Declaration order, preserved by the linked maps, then decides which recorded references
 * are reported.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ES6ClassMemberInitializationOrderInspection extends JSInspection {

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(ProblemsHolder holder, LocalInspectionToolSession session) {
    return new JSElementVisitor() {

      @Override
      public void visitJSClass(JSClass aClass) {
        // Linked multimaps keep insertion order, which is field declaration order. The index
        // comparison below depends on it.
        MultiMap<String, String> referenced = MultiMap.createLinked();
        MultiMap<Pair<String,String>, PsiElement> nodes = MultiMap.createLinked();
        for (JSField element : aClass.getFields()) {
          JSExpression initializer = element.getInitializer();
          if (initializer != null) {
            String fieldName = element.getName();
            JSFieldUsagesCollector collector = new JSFieldUsagesCollector(fieldName, nodes);
            initializer.accept(collector);
            referenced.put(fieldName, collector.referencedFields);
          }
        }
        // Only fields with initializers become keys. A reference to a field without an initializer
        // is therefore never reported.
        String[] keySet = referenced.keySet().toArray(ArrayUtil.EMPTY_STRING_ARRAY);
        // report initializers that use the field itself or a field initialized after it
        for (int i = 0; i < keySet.length; i++) {
          Collection<String> strings = referenced.get(keySet[i]);
          // j starts at i, so self-references and forward references are reported, while
          // references to earlier fields are allowed. Example: with "a = this.b; b = 1" the keys
          // are [a, b]. At i=0, j=1 the set for a contains b. Each this.b node stored under (a, b)
          // then gets the two-name message.
          for (int j = i; j < keySet.length; j++) {
            if (strings.contains(keySet[j])) {
              Collection<PsiElement> elements = nodes.get(Pair.create(keySet[i], keySet[j]));
              for (PsiElement element : elements) {
                holder.registerProblem(element, i == j
                                                ? JSBundle.message("js.class.member.initialization.inspection.text.id", keySet[i])
                                                : JSBundle.message("js.class.member.initialization.inspection.text", keySet[i], keySet[j]),
                                       new LocalQuickFix[0]);
              }
            }
          }
        }
      }
    };
  }

  private static class JSFieldUsagesCollector extends JSRecursiveWalkingElementSkippingNestedFunctionsVisitor {
    private final String myName;
    private final MultiMap<Pair<String,String>, PsiElement> myNodes;
    /**
     * Filled during one initializer's walk, then stored in the referenced map as that field's
     * values.
     */
    private Set<String> referencedFields = ContainerUtil.newHashSet();

    public JSFieldUsagesCollector(String name, MultiMap<Pair<String,String>, PsiElement> nodes) {
      myName = name;
      myNodes = nodes;
    }

    @Override
    public void visitJSThisExpression(JSThisExpression node) {
      // Only this.x counts, where this is the qualifier of a reference expression; a bare this is
      // ignored. The whole reference expression is what gets highlighted.
      PsiElement parent = node.getParent();
      if (parent instanceof JSReferenceExpression) {
        String referenceName = ((JSReferenceExpression)parent).getReferenceName();
        referencedFields.add(referenceName);
        myNodes.putValue(Pair.create(myName, referenceName), parent);
      }
    }
  }
}
