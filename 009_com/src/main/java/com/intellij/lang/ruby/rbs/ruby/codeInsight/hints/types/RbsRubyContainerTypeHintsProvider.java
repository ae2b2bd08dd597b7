/*
 * Shows an inlay hint after each Ruby class or module name, listing the type variables its RBS
 * declaration gives, such as "[A, B]". getCollectorFor makes one collector per file. For each
 * class or module, the collector builds an RBS container symbol from the fully nested name and
 * asks it for type variable symbols grouped by position. It renders them in bracket form as a
 * linked hint placed right after the name. In the settings preview, preparePreview stores fixed
 * names on the first container under PREVIEW_KEY, and collect shows those as plain text without
 * any lookup.
 */
package com.intellij.lang.ruby.rbs.ruby.codeInsight.hints.types;

import com.intellij.codeInsight.hints.InlayHintsCollector;
import com.intellij.codeInsight.hints.InlayHintsSink;
import com.intellij.codeInsight.hints.NoSettings;
import com.intellij.codeInsight.hints.SettingsKey;
import com.intellij.codeInsight.hints.presentation.InlayPresentation;
import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsContainerTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleSymbol;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RClass;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.modules.RModule;
import org.jetbrains.plugins.ruby.ruby.lang.psi.holders.RContainer;

public final class RbsRubyContainerTypeHintsProvider implements RbsRubyTypeHintsProvider {
  private static final SettingsKey<NoSettings> KEY = new SettingsKey<>("rbs.ruby.container.type.hints");
  /**
   * Set only on the preview file's container by preparePreview, so in normal editing collect never
   * finds it and always does the real symbol lookup.
   */
  private static final Key<List<String>> PREVIEW_KEY = Key.create("rbs.ruby.container.type.hints.preview");

  private static final class MyCollector extends RbsInlayHintsCollector {
    private MyCollector(@NotNull Project project, @NotNull Editor editor) {
      super(project, editor);
    }

    @Override
    public boolean collect(@NotNull PsiElement element, @NotNull Editor editor, @NotNull InlayHintsSink sink) {
      Project project = element.getProject();
      SearchScope scope = element.getResolveScope();

      RbsContainerSymbol symbol;
      PsiElement anchor;
      if (element instanceof RClass e) {
        // The path from getFQNWithNesting includes enclosing modules, so a class nested in a
        // module is matched with the RBS declaration of the same qualified name.
        symbol = new RbsClassSymbol(Fqn.of(e.getFQNWithNesting().getFullPath()));
        anchor = e.getClassName();
      }
      else if (element instanceof RModule e) {
        symbol = new RbsModuleSymbol(Fqn.of(e.getFQNWithNesting().getFullPath()));
        anchor = e.getModuleName();
      }
      else {
        // Returning true lets the traversal go on to other elements; only classes and modules
        // produce hints.
        return true;
      }
      // With no name element there is no offset to attach the hint to, so the container is
      // skipped.
      if (anchor == null) {
        return true;
      }

      // if there's a substitution in a preview mode, use it and exit
      List<String> previewTypeVariableNames = element.getUserData(PREVIEW_KEY);
      if (previewTypeVariableNames != null) {
        // requireNonNull holds because preparePreview stores the non-empty list ("A", "B"), giving
        // "[A, B]"; an empty preview list would make it throw.
        InlayPresentation presentation = hint(text(Objects.requireNonNull(generateHint(previewTypeVariableNames))));
        sink.addInlineElement(anchor.getTextRange().getEndOffset(), true, presentation, false);
        return true;
      }

      // A null result means the container has no type variables, so no hint is shown.
      String text = generateHint(symbol.getTypeVariableSymbols(project, scope));
      if (text == null) {
        return true;
      }

      // Unlike the preview, the real hint is a link tied to the symbol, so it can lead to the RBS
      // declaration.
      InlayPresentation presentation = hint(link(text, symbol));
      sink.addInlineElement(anchor.getTextRange().getEndOffset(), true, presentation, false);

      return true;
    }

    /**
     * Keys are type parameter positions. Every index from 0 to the largest key is filled: an empty
     * position becomes "_" and distinct names at one position are joined with " | ". Example: {0:
     * [K], 2: [V, W]} gives last = 3, so the list is "K", "_", "V | W" and the result is "[K, _, V
     * | W]". An empty map gives last = 0 and so null.
     */
    private static @Nullable String generateHint(@NotNull MultiMap<Integer, RbsContainerTypeVariableSymbol> typeVariables) {
      var typeVariableNames = new ArrayList<String>();
      var last = typeVariables.keySet().stream().max(Comparator.naturalOrder()).map(it -> it + 1).orElse(0);
      for (int index = 0; index < last; index += 1) {
        var name = typeVariables.get(index).stream()
          .map(RbsContainerTypeVariableSymbol::getName)
          .distinct()
          .reduce((it, other) -> it + " | " + other)
          .orElse("_");
        typeVariableNames.add(name);
      }
      return generateHint(typeVariableNames);
    }

    private static @Nullable String generateHint(@NotNull List<String> typeVariableNames) {
      // Null rather than "[]" lets both callers treat an empty list as "no hint".
      if (typeVariableNames.size() == 0) {
        return null;
      }
      return "[" + String.join(", ", typeVariableNames) + "]";
    }
  }

  @Override
  public @NotNull InlayHintsCollector getCollectorFor(@NotNull PsiFile file, @NotNull Editor editor, @NotNull NoSettings settings, @NotNull InlayHintsSink sink) {
    return new MyCollector(file.getProject(), editor);
  }

  @Override
  public @Nls @NotNull String getDescription() {
    return RbsBundle.message("rbs.inlay.hints.ruby.container.type.description");
  }

  @Override
  public @NotNull SettingsKey<NoSettings> getKey() {
    return KEY;
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getName() {
    return RbsBundle.message("rbs.inlay.hints.ruby.container.type.name");
  }

  @Override
  public @NotNull String getPreviewText() {
    return """
      class Example
      end""";
  }

  @Override
  public void preparePreview(@NotNull Editor editor, @NotNull PsiFile file, @NotNull NoSettings settings) {
    RContainer element = PsiTreeUtil.findChildOfType(file, RContainer.class);
    if (element != null) {
      element.putUserData(PREVIEW_KEY, List.of("A", "B"));
    }
  }
}
