/*
 * Reads and edits one YAML locale file through dotted translation keys such as "a.b". Each lookup
 * is resolved under the locale root key, which is fixed when the adapter is built. getRecord is
 * the shared lookup behind getPsiKey, getValue and getAllKeys, and createI18nRecord writes a value
 * through the same path. isTranslationElement is a static read-locked test for whether an element
 * is a scalar entry in a locale file.
 */
package org.jetbrains.plugins.ruby.i18n.locales;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.i18n.I18nProvider;
import org.jetbrains.plugins.ruby.i18n.YamlI18nProvider;
import org.jetbrains.yaml.YAMLElementGenerator;
import org.jetbrains.yaml.YAMLUtil;
import org.jetbrains.yaml.psi.YAMLDocument;
import org.jetbrains.yaml.psi.YAMLFile;
import org.jetbrains.yaml.psi.YAMLKeyValue;
import org.jetbrains.yaml.psi.YAMLMapping;
import org.jetbrains.yaml.psi.YAMLScalar;
import org.jetbrains.yaml.psi.YAMLSequence;
import org.jetbrains.yaml.psi.YAMLSequenceItem;
import org.jetbrains.yaml.psi.YAMLValue;

public class I18nYAMLAdapter {

  /**
   * Captured once in the constructor, so later edits to the file's root key are not reflected in
   * lookups.
   */
  private final String myLocaleName;
  private final YAMLFile myYamlFile;

  public I18nYAMLAdapter(final YAMLFile yamlFile) {
    myYamlFile = yamlFile;
    myLocaleName = getLocale();
  }

  @Nullable
  public String getLocale() {
    final Collection<YAMLKeyValue> topLevelKeys = YAMLUtil.getTopLevelKeys(myYamlFile);
    // Uses the first top-level key as the locale. When the file has no top-level keys, it uses the
    // file name without its extension, so "fr.yml" gives "fr".
    return !topLevelKeys.isEmpty() ? topLevelKeys.iterator().next().getKeyText() : myYamlFile.getVirtualFile().getNameWithoutExtension();
  }

  @Nullable
  public YAMLKeyValue getRecord(final String key) {
    // An empty key yields no parts, so the lookup path is just the locale. For example, "a.b"
    // under locale "en" becomes [en, a, b], and "" becomes [en].
    final String[] keyParts = key.length() == 0 ? ArrayUtil.EMPTY_STRING_ARRAY : key.split("\\.");
    final String[] fullKey = new String[keyParts.length + 1];
    System.arraycopy(keyParts, 0, fullKey, 1, keyParts.length);
    fullKey[0] = myLocaleName;

    final YAMLKeyValue record = YAMLUtil.getQualifiedKeyInFile(myYamlFile, fullKey);
    return record != null ? record : null;
  }

  @Nullable
  public PsiElement getPsiKey(final String key) {
    final YAMLKeyValue record = getRecord(key);
    return record != null ? record.getKey() : null;
  }

  /**
   * Only scalar values produce a result. Mappings and sequences yield null, just as a missing key
   * does.
   */
  @Nullable
  public Pair<PsiElement,String> getValue(final String key) {
    final YAMLKeyValue record = getRecord(key);
    if(record != null){
      final YAMLValue psiValue = record.getValue();
      if(psiValue instanceof YAMLScalar) {
         return Pair.create(psiValue,((YAMLScalar)psiValue).getTextValue());
      }
    }
    return null;
  }

  public List<String> getAllKeys() {
    return getAllKeys("");
  }

  /**
   * With the default "" this starts at the locale root, so the returned keys are relative to it
   * and omit the locale name.
   */
  public List<String> getAllKeys(final String key) {
    final YAMLKeyValue record = getRecord(key);

    if (record != null) {
      final YAMLValue psiValue = record.getValue();

      final ArrayList<String> list = new ArrayList<String>();
      addKeysRec(key,psiValue,list);
      return list;
    }

    return Collections.emptyList();
  }

  /**
   * Builds dotted paths depth-first. For example, {a: {b: x}} with prefix "" adds "a.b". Sequence
   * items are walked with the same prefix, so their nested keys are added without an index.
   */
  private static void  addKeysRec(final String prefix, final YAMLValue element, final List<String> list){
    if(element instanceof YAMLSequence){
      for(final YAMLSequenceItem item:((YAMLSequence)element).getItems()){
        addKeysRec(prefix,item.getValue(),list);
      }
    }else if(element instanceof YAMLMapping){
      for(final YAMLKeyValue keyValue : ((YAMLMapping)element).getKeyValues()){
        final YAMLValue psiValue = keyValue.getValue();
        String key = keyValue.getKeyText();
        // Prevents a leading dot when walking the top level from the empty prefix.
        if(prefix.length()>0) key = prefix + "." + key;

        if(psiValue instanceof YAMLScalar){
          list.add(key);
        }else{
          addKeysRec(key, psiValue, list);
        }

        // A key accepted by isPluralizedKey is added under its own path as well, after any keys
        // nested below it.
        if(YamlI18nProvider.isPluralizedKey(keyValue)){
          list.add(key);
        }
      }
    }
  }


  @Nullable
  public YAMLKeyValue createI18nRecord(final String key, final String text) {
    final String[] keyParts = key.length() == 0 ? ArrayUtil.EMPTY_STRING_ARRAY : key.split("\\.");
    final String[] fullKey = new String[keyParts.length + 1];
    System.arraycopy(keyParts, 0, fullKey, 1, keyParts.length);
    fullKey[0] = myLocaleName;

    final YAMLKeyValue record = YAMLUtil.getQualifiedKeyInFile(myYamlFile, fullKey);
    // Parses the text as standalone YAML so that any structured value can be placed into the tree.
    final YAMLFile dummyFile = YAMLElementGenerator.getInstance(myYamlFile.getProject()).createDummyYamlWithText(text);
    final YAMLValue topLevelValue = dummyFile.getDocuments().get(0).getTopLevelValue();

    // An existing record gets its value replaced in place. Otherwise, creation is handed to
    // YAMLUtil.createI18nRecord with the full path and the raw text.
    if (topLevelValue != null && record != null) {
      record.setValue(topLevelValue);
      return record;
    }

    return YAMLUtil.createI18nRecord(myYamlFile,fullKey,text);
  }

  public static boolean isTranslationElement(@NotNull final PsiElement element) {
    // The PSI is read inside a read action, so this can be called from any thread.
    return ReadAction.compute(() -> {
      if (element.isValid() && element instanceof YAMLKeyValue && I18nProvider.isLocaleFile(element.getContainingFile())) {
        final YAMLKeyValue yamlKeyValue = (YAMLKeyValue)element;
        final YAMLValue value = yamlKeyValue.getValue();
        return value instanceof YAMLScalar;
      }
      return false;
    });
  }


}
