/*
 * Represents a YAML locale file as a LocaleEntry by passing every key lookup and edit to an
 * I18nYAMLAdapter built over the same file. The overridden members treat the PSI elements they
 * receive as YAMLKeyValue records.
 */
package org.jetbrains.plugins.ruby.i18n.locales;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageInfo;

import java.util.List;

import org.jetbrains.yaml.psi.YAMLFile;
import org.jetbrains.yaml.psi.YAMLKeyValue;

/**
 *  @see LocaleEntry
 */
public class YAMLLocaleEntry extends LocaleEntry {
  private I18nYAMLAdapter myI18nYAMLAdapter;

  public YAMLLocaleEntry(final YAMLFile yamlFile,final String localesRootPath) {
    super(yamlFile, localesRootPath);
    myI18nYAMLAdapter = new I18nYAMLAdapter(yamlFile);
  }

  public String getLocale() {
    return myI18nYAMLAdapter.getLocale();
  }

  public List<String> getAllKeys() {
    return myI18nYAMLAdapter.getAllKeys();
  }

  public PsiElement getPsiKey(final String key) {
    return myI18nYAMLAdapter.getPsiKey(key);
  }

  @Override
  public PsiElement getRecord(final String key) {
    return myI18nYAMLAdapter.getRecord(key);
  }

  @Override
  public UsageInfo createUsageInfo(final PsiElement value){
    // The usage range runs from the element start over the key text length, so only the key is
    // highlighted. The cast requires a YAMLKeyValue.
    return new UsageInfo(value, 0, ((YAMLKeyValue) value).getKeyText().length(), false);
  }

  public void createI18nRecord(final String key, final String value) {
    // The record returned by the adapter is discarded, so callers cannot tell whether creation
    // produced an element.
    myI18nYAMLAdapter.createI18nRecord(key,value);
  }

  public boolean isEmptyValue(final PsiElement element){
    // A value made only of whitespace counts as empty, just like a missing or blank value.
    return StringUtil.isEmptyOrSpaces(((YAMLKeyValue)element).getValueText());
  }

  @Override
  public String toString() {
    return "YAML locale entry: " + getLocaleEntryPresentableName();
  }
}
