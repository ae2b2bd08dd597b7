/*
 * Registers a single-entry file index under the ID "js.index" that stores one JSIndexEntry per
 * accepted file. The indexer builds the entry through JSSymbolUtil.indexFile on the file's PSI,
 * and the externalizer writes it with write and reads it back through the DataInput constructor.
 * The static input filter decides which files are indexed: types from IndexedFileTypeProvider
 * extensions plus JavaScript, HTML, ActionScript and TypeScript, minus HTML inside jars and
 * hex-named .cache.js files. The reported version mixes a base number with the contributions of
 * registered JSFileIndexerFactory extensions.
 */
package com.intellij.lang.javascript.index;

import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.lang.javascript.ActionScriptFileType;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.StandardFileSystems;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.indexing.SingleEntryFileBasedIndexExtension;
import com.intellij.util.indexing.SingleEntryIndexer;
import com.intellij.util.io.DataExternalizer;

import gnu.trove.THashSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSEntryIndex extends SingleEntryFileBasedIndexExtension<JSIndexEntry> {
  public static final ID<Integer, JSIndexEntry> INDEX_ID;

  static {
    INDEX_ID = ID.create("js.index");
  }

  @NotNull
  public ID<Integer, JSIndexEntry> getName() {
    final ID<Integer, JSIndexEntry> id = INDEX_ID;
    return id;
  }

  private final SingleEntryIndexer<JSIndexEntry> myIndexer = new SingleEntryIndexer<JSIndexEntry>(false) {
    @Override
    protected JSIndexEntry computeValue(@NotNull FileContent inputData) {
      // Only the indexEntry of the indexing result is stored; the other data collected for the
      // file is not kept in this index.
      return JSSymbolUtil.indexFile(inputData.getPsiFile(), inputData).indexEntry;
    }
  };

  @NotNull
  public SingleEntryIndexer<JSIndexEntry> getIndexer() {
    final SingleEntryIndexer<JSIndexEntry> myIndexer = this.myIndexer;
    return myIndexer;
  }

  private final DataExternalizer<JSIndexEntry> myValueExternalizer = new DataExternalizer<JSIndexEntry>() {
    @Override
    public void save(DataOutput out, JSIndexEntry value) throws IOException {
      // save and read must stay symmetric, since read rebuilds the entry purely from the bytes
      // that write produced.
      value.write(out);
    }

    @Override
    public JSIndexEntry read(DataInput in) throws IOException {
      return new JSIndexEntry(in);
    }
  };

  @Override
  public DataExternalizer<JSIndexEntry> getValueExternalizer() {
    return myValueExternalizer;
  }

  @Override
  public FileBasedIndex.InputFilter getInputFilter() {
    return ourIndexedFilesFilter;
  }

  /**
   * Changing BASE_VERSION, or adding, removing or re-versioning a factory, changes this value and
   * so makes the platform rebuild the index.
   */
  public int getVersion() {
    return getVersionStatic();
  }

  private static final int BASE_VERSION = 138;

  public static int getVersionStatic() {
    return JSFileIndexerFactory.computeIndexVersion(BASE_VERSION);
  }

  @NotNull
  public Collection<FileType> getFileTypesWithSizeLimitNotApplicable() {
    // Only JavaScript files are exempt from the platform's file size limit; the other accepted
    // types still obey it.
    final THashSet<FileType> set = new THashSet<FileType>(Arrays.asList(JavaScriptSupportLoader.JAVASCRIPT));
    return set;
  }

  /**
   * The file type set is filled once, when this static filter is created, so providers registered
   * after that point are not picked up.
   */
  public static final FileBasedIndex.InputFilter ourIndexedFilesFilter = new FileBasedIndex.FileTypeSpecificInputFilter() {
    final Set<FileType> indexableJSFileTypesSet = new THashSet<FileType>();
    {
      final IndexedFileTypeProvider[] extensions = Extensions.getExtensions(IndexedFileTypeProvider.EP_NAME);

      for (IndexedFileTypeProvider iftp : extensions) {
        indexableJSFileTypesSet.addAll(Arrays.asList(iftp.getFileTypesToIndex()));
      }

      indexableJSFileTypesSet.add(JavaScriptSupportLoader.JAVASCRIPT);
      indexableJSFileTypesSet.add(HtmlFileType.INSTANCE);
      indexableJSFileTypesSet.add(ActionScriptFileType.INSTANCE);
      indexableJSFileTypesSet.add(TypeScriptFileType.INSTANCE);
    }

    public boolean acceptInput(final VirtualFile file) {
      final FileType fileType = file.getFileType();
      if (!indexableJSFileTypesSet.contains(fileType)) return false;
      // HTML files are accepted from ordinary file systems but rejected when they sit inside a
      // jar.
      if (fileType == HtmlFileType.INSTANCE && file.getFileSystem().getProtocol().equals(StandardFileSystems.JAR_PROTOCOL)) {
        return false; // HTML files inside jars are not indexed
      }

      String name = file.getName();
      // For example "a1b2.cache.js" has cacheIndex 4 and an all-hex prefix, so it is rejected;
      // "app.cache.js" fails on 'p' and is kept; ".cache.js" has cacheIndex 0, starts with
      // justHexDigits false, and is kept.
      int cacheIndex = name.indexOf(".cache.");
      if (cacheIndex != -1 && name.endsWith(".js")) {
        // skip generated "<hex>.cache.js" files
        boolean justHexDigits = cacheIndex > 0;

        // The loop stops as soon as one non-hex character clears justHexDigits.
        for (int i = 0; i < cacheIndex && justHexDigits; ++i) {
          justHexDigits &= Character.digit(name.charAt(i), 16) != -1;
        }

        if (justHexDigits) return false;
      }

      return true;
    }

    @Override
    public void registerFileTypesUsedForIndexing(@NotNull final Consumer<FileType> fileTypeSink) {
      // The platform is told the same set of types that acceptInput checks against.
      for (final FileType ft : indexableJSFileTypesSet) {
        fileTypeSink.consume(ft);
      }
    }
  };
}
