package com.intellij.lang.javascript.refactoring.util;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.FileModificationService;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.MultiMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Helpers shared by the JavaScript refactorings.
 */
public final class JSRefactoringUtil {
  private JSRefactoringUtil() {
  }

  /** The backing field name for an accessor name: the property prefix of the code style is taken off, the field prefix put on. */
  public static @NotNull String transformAccessorNameToPropertyName(@NotNull String accessorName, @NotNull PsiElement context) {
    return transformAccessorNameToPropertyName(accessorName, JSCodeStyleSettings.getSettings(context));
  }

  public static @NotNull String transformAccessorNameToPropertyName(@NotNull String accessorName, @NotNull Project project) {
    return transformAccessorNameToPropertyName(accessorName, getSettings(project));
  }

  /** The accessor name for a field name: the field prefix of the code style is taken off, the property prefix put on. */
  public static @NotNull String transformVarNameToAccessorName(@NotNull String varName, @NotNull PsiElement context) {
    return transformVarNameToAccessorName(varName, JSCodeStyleSettings.getSettings(context));
  }

  public static @NotNull String transformVarNameToAccessorName(@NotNull String varName, @NotNull Project project) {
    return transformVarNameToAccessorName(varName, getSettings(project));
  }

  private static @NotNull JSCodeStyleSettings getSettings(@NotNull Project project) {
    return CodeStyle.getSettings(project).getCustomSettings(JSCodeStyleSettings.class);
  }

  private static @NotNull String transformAccessorNameToPropertyName(@NotNull String name, @NotNull JSCodeStyleSettings settings) {
    return StringUtil.notNullize(settings.FIELD_PREFIX) + StringUtil.trimStart(name, StringUtil.notNullize(settings.PROPERTY_PREFIX));
  }

  private static @NotNull String transformVarNameToAccessorName(@NotNull String name, @NotNull JSCodeStyleSettings settings) {
    return StringUtil.notNullize(settings.PROPERTY_PREFIX) + StringUtil.trimStart(name, StringUtil.notNullize(settings.FIELD_PREFIX));
  }

  /** Whether the element comes from a library (library sources or classes) rather than from the project's own files. */
  public static boolean isInLibrary(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    if (file == null) return false;
    if (file.getContext() != null) file = file.getContext().getContainingFile();
    if (file == null) return false;
    VirtualFile virtualFile = file.getOriginalFile().getVirtualFile();
    if (virtualFile == null) return false;
    ProjectFileIndex index = ProjectRootManager.getInstance(element.getProject()).getFileIndex();
    return index.isInLibrarySource(virtualFile) || index.isInLibraryClasses(virtualFile);
  }

  /** An interface, or a class marked abstract. */
  public static boolean isAbstract(@NotNull JSClass aClass, @NotNull PsiElement context) {
    if (aClass.isInterface()) return true;
    JSAttributeList attributeList = aClass.getAttributeList();
    return attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.ABSTRACT);
  }

  /** A statement that only calls the super constructor: {@code super(...);}. */
  public static boolean isSuperCall(@Nullable PsiElement statement) {
    if (!(statement instanceof JSExpressionStatement)) return false;
    JSExpression expression = ((JSExpressionStatement)statement).getExpression();
    return expression instanceof JSCallExpression &&
           ((JSCallExpression)expression).getMethodExpression() instanceof JSSuperExpression;
  }

  /** Makes the element's file writable; false (after telling the user) when it stays read-only. */
  public static boolean checkReadOnlyStatus(@NotNull PsiElement element, @Nullable Editor editor, @NotNull String refactoringName) {
    return FileModificationService.getInstance().preparePsiElementsForWrite(element);
  }

  /** Declarations named {@code name} inside the scope; with {@code includeEnclosingScopes}, also those of the scopes around it. */
  public static @NotNull List<PsiElement> findExistingInScope(@NotNull String name, @NotNull PsiElement scope, boolean includeEnclosingScopes) {
    List<PsiElement> result = new ArrayList<>();
    for (PsiElement current = scope; current != null; current = includeEnclosingScopes ? current.getParent() : null) {
      for (JSNamedElement element : PsiTreeUtil.findChildrenOfType(current, JSNamedElement.class)) {
        if (name.equals(element.getName()) && !result.contains(element)) result.add(element);
      }
      if (current instanceof PsiFile) break;
    }
    return result;
  }

  public static @NotNull String getMemberAlreadyExistsMessage(@NotNull PsiElement existing) {
    String name = existing instanceof JSNamedElement ? ((JSNamedElement)existing).getName() : existing.getText();
    return "'" + name + "' is already declared in this scope";
  }

  public static @NotNull String defaultValueOfType(@Nullable JSType type) {
    return JSTypeUtils.defaultValueOfType(type);
  }

  /** A line comment closing a custom folding region: {@code //endregion} or {@code //</editor-fold>}. */
  public static boolean isEndRegionComment(@Nullable PsiElement element) {
    if (!(element instanceof PsiComment)) return false;
    String text = StringUtil.trimStart(element.getText(), "//").trim();
    return text.startsWith("endregion") || text.startsWith("</editor-fold");
  }

  /** Types written as rest parameters: {@code ...Type}. */
  public static boolean isEllipsisType(@Nullable String type) {
    return type != null && type.startsWith("...");
  }

  /** Where usages of the element are searched. */
  public static @NotNull SearchScope getElementSearchScope(@NotNull PsiElement element) {
    return element.getUseScope();
  }

  /** With no one to confirm the conflicts, the refactoring goes on only when there are none (null: none). */
  public static boolean showConflictsDialog(@NotNull Project project, @Nullable MultiMap<PsiElement, String> conflicts) {
    return conflicts == null || conflicts.isEmpty();
  }

  /** Runs the postponed formatting collected while the PSI was changed. */
  public static void format(@NotNull Collection<? extends FormatFixer> formatters) {
    FormatFixer.fixAll(formatters);
  }

  /** Deletes the element (formatting is left to the fixers the caller collected). */
  public static void deleteWithNoPostponedFormatting(@NotNull PsiElement element) {
    element.delete();
  }

  /** Drops the initializer with the {@code =} before it. */
  public static void removeInitializer(@NotNull JSInitializerOwner owner) {
    JSExpression initializer = owner.getInitializer();
    if (initializer == null) return;
    PsiElement first = PsiTreeUtil.skipWhitespacesBackward(initializer);
    if (first == null || !"=".equals(first.getText())) first = initializer;
    owner.deleteChildRange(first, initializer);
  }

  public static void setFunctionReturnType(@NotNull JSFunction function, @Nullable String returnType) {
    setType(function, returnType);
  }

  /**
   * Sets the declared type of a variable, parameter or field, or the return type of a function; an empty type drops the type
   * with the colon before it.
   */
  public static void setType(@NotNull PsiElement owner, @Nullable String type) {
    PsiElement typeElement = owner instanceof JSFunction ? ((JSFunction)owner).getReturnTypeElement()
                           : owner instanceof JSFieldVariable ? ((JSFieldVariable)owner).getTypeElement() : null;
    if (StringUtil.isEmpty(type)) {
      if (typeElement == null) return;
      PsiElement colon = PsiTreeUtil.skipWhitespacesBackward(typeElement);
      owner.deleteChildRange(colon != null && ":".equals(colon.getText()) ? colon : typeElement, typeElement);
      return;
    }
    JSFieldVariable dummy = JSChangeUtil.createStatementPsiFromTextWithContext("var a: " + type + ";", owner, JSFieldVariable.class);
    PsiElement newType = dummy == null ? null : dummy.getTypeElement();
    if (newType == null) return;
    if (typeElement != null) {
      typeElement.replace(newType);
      return;
    }
    PsiElement anchor = owner instanceof JSFunction ? ((JSFunction)owner).getParameterList()
                      : owner instanceof PsiNameIdentifierOwner ? ((PsiNameIdentifierOwner)owner).getNameIdentifier() : null;
    PsiElement colon = PsiTreeUtil.skipWhitespacesBackward(newType);
    if (anchor == null || colon == null) return;
    owner.addAfter(newType, anchor);
    owner.addAfter(colon, anchor);
  }
}
