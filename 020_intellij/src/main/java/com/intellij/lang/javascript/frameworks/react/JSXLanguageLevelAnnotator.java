/*
 * Suggests switching the project's JavaScript language level to JSX when a file is not treated as
 * JSX but its parse holds JSX-looking markup. Each qualifying file gets one file-level warning
 * with a JSX gutter icon and two fixes. One switches the level; the other stores a project flag
 * that silences the suggestion. Both restart code analysis so the warning is recomputed.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.lang.javascript.validation.fixes.ChangeLanguageLevelFix;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;

import icons.JavaScriptLanguageIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class JSXLanguageLevelAnnotator implements Annotator {

  /**
   * Project property key; once the dismiss fix sets it to true, annotate returns early for every
   * file of that project.
   */
  private static final String JSX_SWITCH_DISABLED = "jsx.switch.disabled";

  @Override
  public void annotate(@NotNull final PsiElement element, @NotNull final AnnotationHolder holder) {
    // Only whole files are annotated; any other element returns at once.
    final JSFile file = ObjectUtils.tryCast(element, JSFile.class);
    if (file == null) {
      return;
    }
    final Project project = file.getProject();
    final JSRootConfiguration rootConfig = JSRootConfiguration.getInstance(project);
    JSLanguageLevel level = rootConfig.getLanguageLevel();
    // Nothing to suggest when the project level is already JSX or the file's dialect is already
    // JSX.
    if (level == JSLanguageLevel.JSX || DialectDetector.isJSX(file)) {
      return;
    }
    if (PropertiesComponent.getInstance(project).getBoolean(JSX_SWITCH_DISABLED)) {
      return;
    }
    // The tree scan runs last, after the cheaper setting checks have passed.
    if (!isJsxFile(file)) {
      return;
    }
    final Annotation annotation =
      holder.createWarningAnnotation(file, "Switch language level to JSX Harmony");
    annotation.setFileLevelAnnotation(true);
    annotation.setGutterIconRenderer(new JsxGutterIconRenderer());
    // Changes the level through the base fix, then restarts the daemon so highlighting is redone
    // under the new level.
    annotation.registerFix(new ChangeLanguageLevelFix(JSLanguageLevel.JSX) {
      @NotNull
      @Override
      public String getText() {
        return "Switch";
      }

      @Override
      public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
        super.invoke(project, editor, file);
        DaemonCodeAnalyzer.getInstance(project).restart();
      }
    });
    annotation.registerFix(new IntentionAction() {
      @NotNull
      @Override
      public String getText() {
        return "Dismiss";
      }

      @NotNull
      @Override
      public String getFamilyName() {
        return JSBundle.message("javascript.change.language.level.family");
      }

      @Override
      public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
        return true;
      }

      @Override
      public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
        PropertiesComponent.getInstance(project).setValue(JSX_SWITCH_DISABLED, "true");
        DaemonCodeAnalyzer.getInstance(project).restart();
      }

      @Override
      public boolean startInWriteAction() {
        return false;
      }
    });
  }

  /**
   * Scans the parse tree for a '<' token that the plain JavaScript parser could not place. The
   * leaf before it, after skipping one whitespace leaf, must be an error element whose message
   * equals the bundle's expected-expression text. A '<' is ignored when the second leaf after it
   * is another '<'. The Ref lets the anonymous visitor record the result.
   */
  private static boolean isJsxFile(@NotNull JSFile file) {
    final Ref<Boolean> jsxRef = Ref.create(false);
    new JSRecursiveElementVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        // Once a match is recorded, every remaining element returns without descending, cutting
        // the scan short.
        if (Boolean.TRUE.equals(jsxRef.get())) {
          return;
        }
        // Children are visited before this element is tested, so leaves are checked in depth-first
        // order.
        super.visitElement(element);
        if (!(element instanceof LeafPsiElement)) {
          return;
        }
        if (element.getNode().getElementType() == JSTokenTypes.LT) {
          PsiElement next = PsiTreeUtil.nextLeaf(element);
          next = next != null ? PsiTreeUtil.nextLeaf(next) : null;
          PsiElement prev = PsiTreeUtil.prevLeaf(element);
          prev = prev instanceof PsiWhiteSpace ? PsiTreeUtil.prevLeaf(prev) : prev;
          if (next != null && next.getNode().getElementType() == JSTokenTypes.LT) {
            return;
          }
          if (!(prev instanceof PsiErrorElement)) {
            return;
          }
          if (!JSBundle.message("javascript.parser.message.expected.expression").equals(((PsiErrorElement)prev).getErrorDescription())) {
            return;
          }
          jsxRef.set(true);
        }
      }
    }.visitFile(file);
    return jsxRef.get();
  }

  /**
   * Every instance is equal to every other and all share one hash, so renderers from repeated
   * annotation runs compare equal.
   */
  private static class JsxGutterIconRenderer extends GutterIconRenderer implements DumbAware {
    @NotNull
    @Override
    public Icon getIcon() {
      return JavaScriptLanguageIcons.Logos.Jsx_16;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof JsxGutterIconRenderer;
    }

    @Override
    public int hashCode() {
      return System.identityHashCode(JavaScriptLanguageIcons.Logos.Jsx_16);
    }
  }
}
