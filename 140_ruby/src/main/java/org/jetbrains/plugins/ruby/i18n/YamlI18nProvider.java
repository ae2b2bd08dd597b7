/*
 * Exposes Rails locale YAML files to the i18n support by treating each YAML key-value as a
 * translation entry. Lookups return null for any other element. An entry whose mapping holds both
 * "one" and "other" children counts as pluralized and resolves to the "other" text.
 */
package org.jetbrains.plugins.ruby.i18n;

import com.intellij.find.findUsages.FindUsagesHandler;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.i18n.findUsages.I18nYAMLFindUsagesHandler;
import org.jetbrains.plugins.ruby.i18n.locales.I18nYAMLAdapter;
import org.jetbrains.plugins.ruby.i18n.locales.LocaleEntry;
import org.jetbrains.plugins.ruby.i18n.locales.YAMLLocaleEntry;
import org.jetbrains.yaml.YAMLUtil;
import org.jetbrains.yaml.psi.YAMLFile;
import org.jetbrains.yaml.psi.YAMLKeyValue;
import org.jetbrains.yaml.psi.YAMLMapping;
import org.jetbrains.yaml.psi.YAMLValue;

public class YamlI18nProvider extends I18nProvider {
  @NotNull
  public LocaleEntry createLocaleEntry(@NotNull PsiFile psiFile, @NotNull String localesRootPath) {

    // Only YAML files can be wrapped; any other PSI file is rejected with an exception.
    if (!(psiFile instanceof YAMLFile)) {
      throw new IllegalArgumentException();
    }
    return new YAMLLocaleEntry((YAMLFile)psiFile, localesRootPath);
  }

  public boolean isTranslationElement(@NotNull PsiElement element) {
    return element instanceof YAMLKeyValue && I18nYAMLAdapter.isTranslationElement(element);
  }

  @Nullable
  public String getTranslation(PsiElement element) {
    if (!(element instanceof YAMLKeyValue)) return null;

    YAMLKeyValue yamlKeyValue = (YAMLKeyValue)element;
    // The pluralized form is tried first. For "apples" with children one: "1 apple" and other:
    // "%{count} apples", the result is "%{count} apples". Other entries fall back to the element's
    // own value text.
    String translation = getPluralizedKeyTranslation(yamlKeyValue);
    if (translation == null) {
      translation = yamlKeyValue.getValueText();
    }
    return translation;
  }

  @Nullable
  public String getKeyText(PsiElement element) {
    if (!(element instanceof YAMLKeyValue)) return null;

    return ((YAMLKeyValue)element).getKeyText();
  }

  @Nullable
  public PsiElement getKeyElement(PsiElement element) {
    // The element is returned as given, with no type check.
    return element;
  }

  @Nullable
  public String getFullKey(PsiElement element) {
    if (!(element instanceof YAMLKeyValue)) return null;
    return YAMLUtil.getFullKey((YAMLKeyValue)element);
  }

  @Override
  @Nullable
  public FindUsagesHandler createFindUsagesHandler(@NotNull PsiElement element) {
    return new I18nYAMLFindUsagesHandler(element);
  }

  @Override
  public boolean canBeTranslationReferenceTarget(@NotNull PsiElement element) {
    return element instanceof YAMLKeyValue;
  }

  /**
   * Both "one" and "other" must appear among the direct children; extra keys such as "zero" are
   * allowed, and a value that is not a mapping gives false.
   */
  public static boolean isPluralizedKey(YAMLKeyValue element){
    boolean isOneKeyDefined = false;
    boolean isOtherKeyDefined = false;

    final YAMLValue value = element.getValue();
    if (value instanceof YAMLMapping) {
      for (YAMLKeyValue child : ((YAMLMapping) value).getKeyValues()) {
        String text = child.getKeyText();
        isOneKeyDefined |= "one".equals(text);
        isOtherKeyDefined |= "other".equals(text);
      }
    }
    return isOneKeyDefined && isOtherKeyDefined;
  }

  @Nullable
  private static String getPluralizedKeyTranslation(YAMLKeyValue yamlKeyValue) {
    if (isPluralizedKey(yamlKeyValue) && yamlKeyValue.getValue() instanceof YAMLMapping) {
      // Returns the value text of the first child keyed "other".
      for (YAMLKeyValue keyValue : ((YAMLMapping)yamlKeyValue.getValue()).getKeyValues()) {
        if ("other".equals(keyValue.getKeyText())) {
          return keyValue.getValueText();
        }
      }
    }
    return null;
  }
}
