/*
 * Holds one file's finished index data (implicit elements, single string entries and per-key byte
 * data) and caches it. indexFile stores the result on the FileContent, while get caches it as a
 * value tied to the PsiFile. createFromFile does the actual walk with a dialect-specific
 * JSCustomIndexer and wraps the builder's maps.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.util.Key;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;
import com.intellij.psi.templateLanguages.TemplateLanguageFileViewProvider;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.indexing.FileContent;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSIndexContent {
  public static final String REQUIRE_DATA_MAIN_KEY = "js.require.data.main";

  private static final Key<JSIndexContent> ourJSIndexContent = Key.create("js.index.content");

  @NotNull public final Map<String, Collection<JSImplicitElementsIndex.JSElementProxy>> myImplicitElements;
  @NotNull public final Map<String, String> myCustomSingleEntries;
  @NotNull public final Map<String, Map<String, byte[]>> myAdditionalData;

  public JSIndexContent(@NotNull JSIndexContentBuilder builder) {
    // The builder's map objects are kept as they are, not copied, so later changes to the builder
    // would show here.
    myImplicitElements = builder.myImplicitElements;
    myCustomSingleEntries = builder.myCustomSingleEntries;
    myAdditionalData = builder.myAdditionalData;
  }

  @NotNull
  public Map<String, Collection<JSImplicitElementsIndex.JSElementProxy>> getImplicitElements() {
    return myImplicitElements;
  }

  public static JSIndexContent indexFile(final FileContent content) {
    JSIndexContent indexContent = content.getUserData(ourJSIndexContent);
    if (indexContent != null) return indexContent;
    // Double-checked: the unlocked read serves the cached case, and the second read under the lock
    // stops two threads from both building content for one FileContent.
    synchronized (content) {
      indexContent = content.getUserData(ourJSIndexContent);
      if (indexContent != null) return indexContent;

      // Goes through get, so the result is cached on the PsiFile as well.
      indexContent = get(getPsiFileForIndexing(content));
      content.putUserData(ourJSIndexContent, indexContent);
    }
    return indexContent;
  }

  @NotNull
  private static PsiFile getPsiFileForIndexing(final FileContent content) {
    return content.getPsiFile();
  }

  @NotNull
  public static JSIndexContent createFromFile(@NotNull PsiFile file) {
    final JSIndexContentBuilder indexBuilder = new JSIndexContentBuilder();
    // The dialect factory picks which indexer subclass walks the file.
    final JSCustomIndexer indexer = JSDialectSpecificHandlersFactory.forElement(file).createCustomIndexer(file, indexBuilder);
    acceptChildren(file, indexer);

    return new JSIndexContent(indexBuilder);
  }

  private static void acceptChildren(final PsiFile file, final JSCustomIndexer indexer) {
    if (file instanceof XmlFile || file instanceof JSFile) {
      // Only the root's children are visited, not the file element itself.
      file.acceptChildren(indexer);
    }
    else {
      final FileViewProvider provider = file.getViewProvider();
      if (provider instanceof TemplateLanguageFileViewProvider &&
        JSImplicitElementsIndex.Holder.containFileType(file.getFileType())) {
        // Every language root of a template file is walked with one indexer, so all their entries
        // land in one builder.
        for (PsiFile psiFile : provider.getAllFiles()) {
          psiFile.acceptChildren(indexer);
        }
      }
      else {
        // Other files contribute only their HTML view; with none, the content stays empty.
        final PsiFile psiFile = provider.getPsi(HTMLLanguage.INSTANCE);
        if (psiFile != null) {
          psiFile.acceptChildren(indexer);
        }
      }
    }
  }


  @Nullable
  public byte[] getAdditionalData(String key, String data) {
    Map<String, byte[]> map = myAdditionalData.get(key);
    // Null when either the outer key or the inner entry is missing.
    return map != null ? map.get(data) : null;
  }

  @NotNull
  public static JSIndexContent get(@NotNull final PsiFile file) {
    return CachedValuesManager.getCachedValue(file, new CachedValueProvider<JSIndexContent>() {
      @Nullable
      @Override
      public Result<JSIndexContent> compute() {
        // The file is the dependency, so the content is recomputed after the file changes.
        return new Result<JSIndexContent>(createFromFile(file), file);
      }
    });
  }
}
