package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.util.registry.Registry;
import org.jetbrains.annotations.NotNull;

/** Shared pieces of the JavaScript completion contributors: ranking of items and the limit on their number. */
public final class JSCompletionUtil {
  private JSCompletionUtil() {
  }

  /** The item ranked by the priority's priority and proximity values. */
  public static @NotNull LookupElement withJSLookupPriority(@NotNull LookupElement element, @NotNull JSLookupPriority priority) {
    return PrioritizedLookupElement.withExplicitProximity(PrioritizedLookupElement.withPriority(element, priority.getPriorityValue()),
                                                          priority.getProximityValue());
  }

  /** The completion item of a module file or folder a module path can name: a file by its name without the extension. */
  public static @NotNull LookupElement createLookupElementForJSModule(@NotNull com.intellij.psi.PsiElement candidate) {
    String name = candidate instanceof com.intellij.psi.PsiFileSystemItem item
                  ? item.isDirectory() ? item.getName() : com.intellij.openapi.util.io.FileUtil.getNameWithoutExtension(item.getName())
                  : String.valueOf(candidate);
    return com.intellij.codeInsight.lookup.LookupElementBuilder.create(candidate, name);
  }

  /** How many variants one completion offers at most. */
  public static int getCompletionLimit() {
    return Registry.intValue("ide.completion.variant.limit");
  }

  /** Starts a template at the caret that asks for one type argument per type parameter of the list: <T, U>. */
  public static void createAndStartAddGenericsTemplate(@NotNull com.intellij.openapi.project.Project project,
                                                       @NotNull com.intellij.openapi.editor.Editor editor,
                                                       @NotNull com.intellij.lang.javascript.psi.JSTypeArgumentsOwner place,
                                                       @NotNull com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList list) {
    com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter[] parameters = list.getTypeParameters();
    if (parameters.length == 0) return;
    com.intellij.codeInsight.template.impl.TemplateImpl template = new com.intellij.codeInsight.template.impl.TemplateImpl("", "");
    template.addTextSegment("<");
    for (int i = 0; i < parameters.length; i++) {
      if (i > 0) template.addTextSegment(", ");
      String name = String.valueOf(parameters[i].getName());
      template.addVariable("T" + i, new com.intellij.codeInsight.template.impl.ConstantNode(name), true);
    }
    template.addTextSegment(">");
    com.intellij.codeInsight.template.TemplateManager.getInstance(project).startTemplate(editor, template);
  }

  /** Tells the user that not every variant is shown, and completes again when the prefix changes. */
  public static void handleOverflow(@NotNull CompletionResultSet resultSet) {
    resultSet.restartCompletionOnAnyPrefixChange();
    resultSet.addLookupAdvertisement("Not all variants are shown, please type more letters to see the rest");
  }

  /**
   * Whether the element is the tail of a generic the parser did not take as one: the code before it, comments, blanks and
   * error elements aside, ends with '<' (as in f<T | or {a: Map<K|).
   */
  public static boolean isUnparsedGenericTail(@NotNull com.intellij.psi.PsiElement element) {
    com.intellij.psi.PsiElement prev = com.intellij.psi.util.PsiTreeUtil.prevLeaf(element);
    while (prev instanceof com.intellij.psi.PsiWhiteSpace || prev instanceof com.intellij.psi.PsiComment ||
           prev instanceof com.intellij.psi.PsiErrorElement && prev.getTextLength() == 0) {
      prev = com.intellij.psi.util.PsiTreeUtil.prevLeaf(prev);
    }
    return prev != null && prev.getNode() != null && prev.getNode().getElementType() == com.intellij.lang.javascript.JSTokenTypes.LT;
  }
}
