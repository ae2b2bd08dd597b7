/*
 * Checks YAML locale files as Rails i18n storage, using YAML PSI built from lambdas and small
 * anonymous classes. `scalar`, `kv` and `map` assemble the trees, and EN_YML is one document with
 * a single "en" root. The provider is read for translations and plural keys, and the adapter for
 * key lookup and key listing. The annotator registered for the yaml language is called through
 * `annotate`, which collects error messages. It reports a locale file under config/locales with
 * two roots and gives no message for the other inputs.
 */
package org.jetbrains.plugins.ruby.i18n;

import com.intellij.lang.annotation.Annotation;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.i18n.annotator.I18nYAMLAnnotator;
import org.jetbrains.plugins.ruby.i18n.locales.I18nYAMLAdapter;
import org.jetbrains.yaml.psi.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** YAML locale files as the Rails i18n storage: translations, plural forms and the list of keys. */
class YamlI18nTest {
  /**
   * The lambda answers with the given text from the scalar's one abstract method.
   */
  private static YAMLScalar scalar(String text) {
    return () -> text;
  }

  private static YAMLKeyValue kv(String key, YAMLValue value) {
    return new YAMLKeyValue() {
      @Override
      public @NotNull String getKeyText() {
        return key;
      }

      @Override
      public YAMLValue getValue() {
        return value;
      }
    };
  }

  /**
   * The mapping's one abstract method returns exactly these key-values in this order, which fixes
   * the key order the adapter reports.
   */
  private static YAMLMapping map(YAMLKeyValue... keyValues) {
    return () -> List.of(keyValues);
  }

  /** en:\n  apples:\n    one: "1 apple"\n    other: "%{count} apples"\n  title: "Blog"\n  menu:\n    home: "Home" */
  private static final YAMLKeyValue APPLES = kv("apples", map(kv("one", scalar("1 apple")), kv("other", scalar("%{count} apples"))));
  private static final YAMLKeyValue TITLE = kv("title", scalar("Blog"));
  /**
   * The single document's top mapping holds only "en", and the adapter takes that root key as the
   * locale.
   */
  private static final YAMLFile EN_YML = new YAMLFile() {
    @Override
    public @NotNull List<YAMLDocument> getDocuments() {
      return List.of(() -> map(kv("en", map(APPLES, TITLE, kv("menu", map(kv("home", scalar("Home"))))))));
    }
  };

  @Test
  void aPluralKeyShowsItsOtherFormAndAScalarItsText() {
    // A plural key's translation is its "other" form, a scalar key's translation is its text, and
    // a bare scalar that is not a key-value has none.
    I18nProvider provider = I18nProvider.EP_NAME.findExtensionOrFail(YamlI18nProvider.class);
    assertEquals("%{count} apples", provider.getTranslation(APPLES));
    assertEquals("Blog", provider.getTranslation(TITLE));
    assertNull(provider.getTranslation(scalar("Blog")));

    // A key is plural only when its mapping has both "one" and "other". "one" with "few" does not
    // count, and a scalar value does not count either.
    assertTrue(YamlI18nProvider.isPluralizedKey(APPLES));
    assertFalse(YamlI18nProvider.isPluralizedKey(kv("apples", map(kv("one", scalar("1 apple")), kv("few", scalar("a few"))))));
    assertFalse(YamlI18nProvider.isPluralizedKey(TITLE));
  }

  @Test
  void theAdapterLooksKeysUpUnderTheLocale() {
    // Paths are dot-separated under the locale root. getRecord returns the same key-value object,
    // and getValue returns a pair whose second part is the text. A key that holds a mapping, such
    // as "menu", has no value, and a path that is absent has no record.
    I18nYAMLAdapter adapter = new I18nYAMLAdapter(EN_YML);
    assertEquals("en", adapter.getLocale());
    assertSame(TITLE, adapter.getRecord("title"));
    assertEquals("Home", adapter.getValue("menu.home").second);
    assertNull(adapter.getValue("menu"));
    assertNull(adapter.getRecord("menu.away"));
    // Plural forms come first and then their plural key ("apples"), while the plain mapping key
    // "menu" is left out. A prefix keeps only the keys under it, and an unknown prefix gives an
    // empty list.
    assertEquals(List.of("apples.one", "apples.other", "apples", "title", "menu.home"), adapter.getAllKeys());
    assertEquals(List.of("menu.home"), adapter.getAllKeys("menu"));
    assertEquals(List.of(), adapter.getAllKeys("footer"));
  }

  /** The messages the annotator registered for YAML gives the file. */
  private static List<String> annotate(YAMLFile file) {
    // Picks the annotator entry whose language attribute is "yaml" and whose class is
    // I18nYAMLAnnotator, then has the registry build it. Only error annotations are recorded; the
    // holder returns null for each.
    Annotator annotator = (Annotator)PluginDescriptorRegistry.getInstance().getExtensions("com.intellij.annotator").stream()
      .filter(r -> "yaml".equals(r.attributes.get("language")) && I18nYAMLAnnotator.class.getName().equals(r.getClassName()))
      .map(PluginDescriptorRegistry.getInstance()::getInstance).findFirst().orElseThrow();
    List<String> messages = new ArrayList<>();
    annotator.annotate(file, new AnnotationHolder() {
      @Override
      public Annotation createErrorAnnotation(@NotNull PsiElement element, String message) {
        messages.add(message);
        return null;
      }
    });
    return messages;
  }

  @Test
  void aLocaleFileUnderConfigLocalesWithTwoRootsIsReported(@TempDir Path dir) throws Exception {
    // en.yml sits under blog/config/locales and has two root keys, en and de, so it is both
    // located as a locale file and malformed.
    Path en = Files.writeString(Files.createDirectories(dir.resolve("blog/config/locales")).resolve("en.yml"),
                                "en:\n  title: Blog\nde:\n  title: Blog\n");
    VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(en.toFile());
    // the YAML plug-in's PSI of the file (its parser is not here)
    YAMLFile yaml = new YAMLFile() {
      @Override
      public VirtualFile getVirtualFile() {
        return file;
      }

      @Override
      public @NotNull List<YAMLDocument> getDocuments() {
        return List.of(() -> map(kv("en", map(TITLE)), kv("de", map(TITLE))));
      }
    };
    // Exactly one message is expected, the single-root message key, even though the file has two
    // roots.
    assertEquals(List.of("annotator.rails.i18n.locale.file.should.have.single.root"), annotate(yaml));
  }

  @Test
  void filesThatAreNoLocaleFilesAreNotChecked() {
    // Errors and warnings land in the same list, so any report of either kind fails the empty-list
    // check.
    List<String> messages = new ArrayList<>();
    AnnotationHolder holder = new AnnotationHolder() {
      @Override
      public Annotation createErrorAnnotation(@NotNull PsiElement element, String message) {
        messages.add(message);
        return null;
      }

      @Override
      public Annotation createWarningAnnotation(@NotNull PsiElement element, String message) {
        messages.add(message);
        return null;
      }
    };
    // EN_YML is never placed under config/locales, and TITLE is a key-value rather than a file, so
    // neither is checked.
    new I18nYAMLAnnotator().annotate(EN_YML, holder);
    new I18nYAMLAnnotator().annotate(TITLE, holder);
    assertEquals(List.of(), messages);
  }
}
