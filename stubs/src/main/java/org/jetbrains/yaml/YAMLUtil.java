// Stand-in for the host: the YAML plug-in's PSI helpers.
package org.jetbrains.yaml;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.yaml.psi.YAMLDocument;
import org.jetbrains.yaml.psi.YAMLFile;
import org.jetbrains.yaml.psi.YAMLKeyValue;
import org.jetbrains.yaml.psi.YAMLMapping;
import org.jetbrains.yaml.psi.YAMLValue;

import java.util.Collection;
import java.util.Collections;

public final class YAMLUtil {
  /** The keys of the first document's top-level mapping. */
  public static @NotNull Collection<YAMLKeyValue> getTopLevelKeys(@NotNull YAMLFile file) {
    if (file.getDocuments().isEmpty()) return Collections.emptyList();
    YAMLValue value = file.getDocuments().get(0).getTopLevelValue();
    return value instanceof YAMLMapping ? ((YAMLMapping)value).getKeyValues() : Collections.emptyList();
  }

  /** Follows the keys down from the top-level mapping of the file's documents. */
  public static @Nullable YAMLKeyValue getQualifiedKeyInFile(@NotNull YAMLFile file, String @NotNull ... key) {
    for (YAMLDocument document : file.getDocuments()) {
      YAMLValue value = document.getTopLevelValue();
      YAMLKeyValue found = null;
      for (String part : key) {
        found = null;
        if (!(value instanceof YAMLMapping)) break;
        for (YAMLKeyValue keyValue : ((YAMLMapping)value).getKeyValues()) {
          if (part.equals(keyValue.getKeyText())) found = keyValue;
        }
        if (found == null) break;
        value = found.getValue();
      }
      if (found != null) return found;
    }
    return null;
  }

  /** The dotted path of the key from the top of its document. */
  public static @NotNull String getFullKey(@NotNull YAMLKeyValue keyValue) {
    StringBuilder result = new StringBuilder(keyValue.getKeyText());
    for (com.intellij.psi.PsiElement e = keyValue.getParent(); e != null && !(e instanceof YAMLFile); e = e.getParent()) {
      if (e instanceof YAMLKeyValue) result.insert(0, ((YAMLKeyValue)e).getKeyText() + ".");
    }
    return result.toString();
  }

  public static @Nullable YAMLKeyValue createI18nRecord(@NotNull YAMLFile file, String @NotNull [] key, @NotNull String text) {
    return null;
  }
}
