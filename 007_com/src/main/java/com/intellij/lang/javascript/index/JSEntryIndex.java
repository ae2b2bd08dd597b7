/*
 * Declares a file-based index that stores one JSIndexEntry per file, built by
 * JSSymbolUtil.indexFile from the file's PSI and content. Entries are written with
 * JSIndexEntry.write and read back through the JSIndexEntry constructor, so both must agree on the
 * same layout. The index version comes from JSFileIndexerFactory.computeIndexVersion applied to
 * BASE_VERSION. The shared input filter admits JavaScript, HTML, ActionScript and TypeScript
 * files, plus types from IndexedFileTypeProvider extensions. It skips HTML inside jar archives and
 * .js files whose name is hex digits followed by ".cache.".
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

public class JSEntryIndex extends SingleEntryFileBasedIndexExtension<JSIndexEntry>  {
  /**
   * Key under which the index is registered and looked up; getName returns it.
   */
  public static final ID<Integer, JSIndexEntry> INDEX_ID = ID.create("js.index");
  private final SingleEntryIndexer<JSIndexEntry> myIndexer = new SingleEntryIndexer<JSIndexEntry>(false) {
    @Override
    protected JSIndexEntry computeValue(@NotNull final FileContent inputData) {
      // Only the indexEntry part of the indexFile result is stored for the file.
      return JSSymbolUtil
        .indexFile(inputData.getPsiFile(), inputData)
        .indexEntry;
    }
  };

  @Override
  @NotNull
  public ID<Integer, JSIndexEntry> getName() {
    return INDEX_ID;
  }

  @Override
  @NotNull
  public SingleEntryIndexer<JSIndexEntry> getIndexer() {
    return myIndexer;
  }

  @Override
  public DataExternalizer<JSIndexEntry> getValueExternalizer() {
    return myValueExternalizer;
  }

  /**
   * Although declared after getValueExternalizer, this field is set during construction, so it is
   * ready before any call to that method.
   */
  private final DataExternalizer<JSIndexEntry> myValueExternalizer = new DataExternalizer<JSIndexEntry>() {
    public void save(final DataOutput out, final JSIndexEntry value) throws IOException {
      value.write(out);
    }

    public JSIndexEntry read(final DataInput in) throws IOException {
      return new JSIndexEntry(in);
    }
  };

  @Override
  public FileBasedIndex.InputFilter getInputFilter() {
    return ourIndexedFilesFilter;
  }

  @Override
  public int getVersion() {
    return getVersionStatic();
  }

  /**
   * Static so the version can be read without an instance; getVersion delegates here, so both
   * report the same number.
   */
  public static int getVersionStatic() {
    return JSFileIndexerFactory.computeIndexVersion(BASE_VERSION);
  }

  private static final int BASE_VERSION = 149;

  @Override
  @NotNull
  public Collection<FileType> getFileTypesWithSizeLimitNotApplicable() {
    // Only JavaScript files are exempt from the size limit; HTML, ActionScript and TypeScript
    // files stay under it.
    final THashSet<FileType> result = new THashSet<FileType>(Arrays.<FileType>asList(JavaScriptSupportLoader.JAVASCRIPT));
    return result;
  }

  public static final FileBasedIndex.InputFilter ourIndexedFilesFilter = new FileBasedIndex.FileTypeSpecificInputFilter() {
    // Filled once, when this static filter is built: extension types first, then the four built-in
    // types. Because it is a set, a type listed twice is kept once.
    final Set<FileType> indexableJSFileTypesSet = new THashSet<FileType>();

    {
      for (IndexedFileTypeProvider iftp : Extensions.getExtensions(IndexedFileTypeProvider.EP_NAME)) {
        indexableJSFileTypesSet.addAll(Arrays.asList(iftp.getFileTypesToIndex()));
      }
      indexableJSFileTypesSet.add(JavaScriptSupportLoader.JAVASCRIPT);
      indexableJSFileTypesSet.add(HtmlFileType.INSTANCE);
      indexableJSFileTypesSet.add(ActionScriptFileType.INSTANCE);
      indexableJSFileTypesSet.add(TypeScriptFileType.INSTANCE);
    }

    @Override
    public boolean acceptInput(final VirtualFile file) {
      final FileType fileType = file.getFileType();
      if (!indexableJSFileTypesSet.contains(fileType)) return false;

      // HTML files inside jar archives are not indexed, even though their type is accepted.
      if (fileType == HtmlFileType.INSTANCE && file.getFileSystem().getProtocol().equals(StandardFileSystems.JAR_PROTOCOL)) {
        return false;
      }
      final String name = file.getName();
      final int cacheIndex = name.indexOf(".cache.");

      if (cacheIndex != -1 && name.endsWith(".js")) {
        // skip .js files whose name before ".cache." is made of hex digits only
        boolean justHexDigits = cacheIndex > 0;

        // A name starting with ".cache." has an empty prefix and stays indexed. For 0af3.cache.js
        // the prefix 0af3 is all hex, so the file is skipped; for app.cache.js the letter p ends
        // the loop, so the file is indexed.
        for(int i = 0; i < cacheIndex && justHexDigits;++i) {
          justHexDigits &= Character.digit(name.charAt(i), 16) != -1;
        }

        if (justHexDigits) {
          return false;
        }
      }

      return true;
    }

    @Override
    public void registerFileTypesUsedForIndexing(@NotNull final Consumer<FileType> fileTypeSink) {
      // Reports every type in the set, so the registered types are exactly those acceptInput
      // checks first.
      for (final FileType ft : indexableJSFileTypesSet) {
        fileTypeSink.consume(ft);
      }
    }
  };
}
