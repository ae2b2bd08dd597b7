/*
 * Shows an inlay hint in front of a global variable assignment with the type that RBS declares for
 * that variable. The collector only handles assignments whose parent is a compound statement and
 * whose getObject is a global variable. It looks up the RBS global variable symbol by name and
 * resolves its type signature in the element's resolve scope. It then renders that signature as
 * text in a hint linked to the symbol. In the settings preview, preparePreview puts a String
 * signature on the first global variable, and collect shows it as plain text.
 */
package com.intellij.lang.ruby.rbs.ruby.codeInsight.hints.types;

import com.intellij.codeInsight.hints.InlayHintsCollector;
import com.intellij.codeInsight.hints.InlayHintsSink;
import com.intellij.codeInsight.hints.NoSettings;
import com.intellij.codeInsight.hints.SettingsKey;
import com.intellij.codeInsight.hints.presentation.InlayPresentation;
import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.model.impl.RbsGlobalVariableSymbol;
import com.intellij.lang.ruby.rbs.psi.data.RbsQualifiedNameTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignatureResolver;
import com.intellij.lang.ruby.rbs.ruby.types.RbsRubyTypeSignaturePresenter;
import com.intellij.lang.ruby.rbs.util.RbsFqns;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.blocks.RCompoundStatement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.expressions.RAssignmentExpression;
import org.jetbrains.plugins.ruby.ruby.lang.psi.variables.RGlobalVariable;

public final class RbsRubyGlobalVariableTypeHintsProvider implements RbsRubyTypeHintsProvider {
  private static final SettingsKey<NoSettings> KEY = new SettingsKey<>("rbs.ruby.global.variable.type.hints");
  /**
   * Set only by preparePreview on the preview file's global variable, so it is absent in normal
   * editing.
   */
  private static final Key<RbsTypeSignature> PREVIEW_KEY = Key.create("rbs.ruby.global.variable.type.hints.preview");

  private static final class MyCollector extends RbsInlayHintsCollector {
    private MyCollector(@NotNull Project project, @NotNull Editor editor) {
      super(project, editor);
    }

    @Override
    public boolean collect(@NotNull PsiElement element, @NotNull Editor editor, @NotNull InlayHintsSink sink) {
      // The parent check skips assignments whose parent is not a compound statement, such as ones
      // nested inside larger expressions.
      if (!(element instanceof RAssignmentExpression e && e.getParent() instanceof RCompoundStatement)) {
        return true;
      }

      // The pattern binds v, which is both the anchor for the hint and the name used for the
      // lookup.
      if (!(e.getObject() instanceof RGlobalVariable v)) {
        return true;
      }

      Project project = e.getProject();
      SearchScope scope = e.getResolveScope();

      // if there's a substitution in a preview mode, use it and exit
      RbsTypeSignature previewSignature = v.getUserData(PREVIEW_KEY);
      if (previewSignature != null) {
        var presentation = hint(text(RbsRubyTypeSignaturePresenter.getPresentableText(previewSignature)));
        // The hint goes at the variable's start offset with relatesToPrecedingText false, so it
        // sits before the name and stays with the text that follows it.
        sink.addInlineElement(v.getTextRange().getStartOffset(), false, presentation, false);
        return true;
      }

      // notNullize passes an empty string when the variable has no name. If no RBS symbol matches,
      // the Optional is empty and no hint is added.
      RbsGlobalVariableSymbol.find(project, scope, StringUtil.notNullize(v.getName())).ifPresent(symbol -> {
        // Applying the resolver resolves names inside the declared signature within the same scope
        // before it is turned into display text.
        RbsTypeSignature signature = symbol.getTypeSignature(project, scope).apply(new RbsTypeSignatureResolver(project, scope));
        String text = RbsRubyTypeSignaturePresenter.getPresentableText(signature);
        InlayPresentation presentation = hint(link(text, symbol));
        sink.addInlineElement(v.getTextRange().getStartOffset(), false, presentation, false);
      });

      return true;
    }
  }

  @Override
  public @NotNull InlayHintsCollector getCollectorFor(@NotNull PsiFile file, @NotNull Editor editor, @NotNull NoSettings settings, @NotNull InlayHintsSink sink) {
    return new MyCollector(file.getProject(), editor);
  }

  @Override
  public @Nls @NotNull String getDescription() {
    return RbsBundle.message("rbs.inlay.hints.ruby.global.variable.type.description");
  }

  @Override
  public @NotNull SettingsKey<NoSettings> getKey() {
    return KEY;
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getName() {
    return RbsBundle.message("rbs.inlay.hints.ruby.global.variable.type.name");
  }

  @Override
  public @NotNull String getPreviewText() {
    return """
      $example = ''
      """;
  }

  @Override
  public void preparePreview(@NotNull Editor editor, @NotNull PsiFile file, @NotNull NoSettings settings) {
    RGlobalVariable element = PsiTreeUtil.findChildOfType(file, RGlobalVariable.class);
    if (element != null) {
      // A qualified-name signature for String, which fits the empty-string literal assigned in the
      // preview text.
      element.putUserData(PREVIEW_KEY, new RbsQualifiedNameTypeSignature(RbsFqns.STRING_FQN));
    }
  }
}
