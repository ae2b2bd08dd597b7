/*
 * Checks YAML files that I18nProvider counts as locale files and attaches error or warning
 * annotations when their structure breaks the locale-file rules. annotate filters for such files,
 * and annotateYAMLLocaleFile branches on the number of YAML documents. A single document must hold
 * a mapping with exactly one key, and that key must appear in the file name.
 */
package org.jetbrains.plugins.ruby.i18n.annotator;

import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.RBundle;
import org.jetbrains.plugins.ruby.i18n.I18nProvider;
import org.jetbrains.yaml.psi.YAMLDocument;
import org.jetbrains.yaml.psi.YAMLFile;
import org.jetbrains.yaml.psi.YAMLKeyValue;
import org.jetbrains.yaml.psi.YAMLMapping;
import org.jetbrains.yaml.psi.YAMLValue;

/**
 * This class checks whether the contents of YAML locale file seems to be ok.
 * Each locale files should be parseable as YAML and have one root entry: named like locale after dropping extension.
 */
public class I18nYAMLAnnotator implements Annotator {

  public void annotate(@NotNull final PsiElement psiElement, @NotNull final AnnotationHolder holder) {
    if (psiElement instanceof YAMLFile) {
      final YAMLFile yamlFile = (YAMLFile)psiElement;

      if (I18nProvider.isLocaleFile(yamlFile)) {
        annotateYAMLLocaleFile(yamlFile, holder);
      }
    }
  }

  /**
   * Each failure path reports one problem and leaves the switch, so at most one of the checks for
   * a single document fires.
   */
  private static void annotateYAMLLocaleFile(final YAMLFile yamlFile, final AnnotationHolder holder) {
    final List<YAMLDocument> documents = yamlFile.getDocuments();

    switch (documents.size()) {
      // A list size is never negative, so the default branch only receives files with two or more
      // documents. Each of those documents is flagged at its first leaf.
      default:
        assert documents.size() > 1;
        for (final YAMLDocument document : documents) {
          // getDeepestFirst marks the first leaf token rather than the whole document, which keeps
          // the highlight short.
          holder.createErrorAnnotation(PsiTreeUtil.getDeepestFirst(document),
                                       RBundle.message("annotator.rails.i18n.locale.file.should.have.single.root"));
        }
        break;
      case 1:
        final YAMLDocument document = documents.get(0);

        final YAMLValue value = document.getTopLevelValue();
        // A scalar, a sequence or an absent top-level value all fail here with the wrong-format
        // message.
        if (!(value instanceof YAMLMapping)) {
          holder.createErrorAnnotation(PsiTreeUtil.getDeepestFirst(document),
                                       RBundle.message("annotator.rails.i18n.locale.file.wrong.format"));
          break;
        }

        // Anything other than one root key is an error; the locale-name check below is then skipped.
        if (((YAMLMapping)value).getKeyValues().size() != 1) {
          holder.createErrorAnnotation(PsiTreeUtil.getDeepestFirst(value),
                                       RBundle.message("annotator.rails.i18n.locale.file.should.have.single.root"));
          break;
        }

        final YAMLKeyValue yamlKeyValue = ((YAMLMapping)value).getKeyValues().iterator().next();
        final String key = yamlKeyValue.getKeyText();
        // This is a substring test, not an equality test. In a file named "en.yml", both the key
        // "en" and the key "e" pass, while the key "de" gets a warning.
        if (!yamlFile.getName().contains(key)) {
          // Falls back to the whole key/value pair when it has no separate key element.
          final PsiElement errorElement = yamlKeyValue.getKey() != null ? yamlKeyValue.getKey() : yamlKeyValue;
          holder.createWarningAnnotation(errorElement, RBundle.message("annotator.rails.i18n.locale.file.name", key));
        }
        break;
      case 0:
        // A file that parses to no documents is flagged as a whole.
        holder.createErrorAnnotation(yamlFile, RBundle.message("annotator.rails.i18n.locale.file.wrong.format"));
        break;
    }
  }
}
