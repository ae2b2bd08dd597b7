/*
 * Registers a file-based index that maps the typedef names found in JavaScript files to string
 * values, filled by running the shared JS symbol indexer over each file's PSI. Keys and values are
 * both stored as enumerated strings. The two static helpers split a stored value into a leading
 * decimal offset and the type text after it, skipping at most one separator character between
 * them.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;

import gnu.trove.THashSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JSTypedefIndex extends FileBasedIndexExtension<String, String> {
  public static final ID<String, String> INDEX_ID = ID.create("js.typedef.index");
  private final DataIndexer<String, String, FileContent> myIndexer = new DataIndexer<String, String, FileContent>() {
    @NotNull
    @Override
    public Map<String, String> map(final FileContent inputData) {
      // Builds the full indexing data for the file but keeps only its typedef name map, so this
      // index never stores anything else.
      final JSElementIndexingData jsElementIndexingData = JSSymbolUtil.indexFile(inputData.getPsiFile(), inputData);
      return jsElementIndexingData.typedefNames;
    }
  };

  /**
   * Set once by the instance initializer and returned on every call, so each index instance uses a
   * single key descriptor.
   */
  private KeyDescriptor<String> myKeyDescriptor;

  {
    myKeyDescriptor = new EnumeratorStringDescriptor();
  }

  @NotNull
  @Override
  public ID<String, String> getName() {
    return INDEX_ID;
  }

  @NotNull
  @Override
  public DataIndexer<String, String, FileContent> getIndexer() {
    return myIndexer;
  }

  @Override
  public KeyDescriptor<String> getKeyDescriptor() {
    return myKeyDescriptor;
  }

  @Override
  public DataExternalizer<String> getValueExternalizer() {
    return new EnumeratorStringDescriptor();
  }

  @Override
  public FileBasedIndex.InputFilter getInputFilter() {
    // Reuses the entry index's file filter, so this index covers the same set of files.
    return JSEntryIndex.ourIndexedFilesFilter;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  private static final int BASE_VERSION = 3;

  @Override
  public int getVersion() {
    // Adding the entry index version means a change to either version rebuilds this index.
    return BASE_VERSION + JSEntryIndex.getVersionStatic();
  }

  @NotNull
  @Override
  public Collection<FileType> getFileTypesWithSizeLimitNotApplicable() {
    // JavaScript files are exempt from the size limit, so large ones still get their typedefs
    // indexed.
    return new THashSet<FileType>(Arrays.<LanguageFileType>asList(JavaScriptSupportLoader.JAVASCRIPT));
  }

  public static int getOffsetByIndexValue(@NotNull String type) {
    int i = 0;
    while (type.length() > i && Character.isDigit(type.charAt(i))) i++;
    // The leading run of digits is the offset, so "12:Foo" gives 12; if the value has no leading
    // digit the parsed text has no characters and Integer.valueOf throws NumberFormatException.
    return Integer.valueOf(type.substring(0, i));
  }

  public static String getTypeByIndexValue(@NotNull String type) {
    int i = 0;
    while (type.length() > i && Character.isDigit(type.charAt(i))) i++;
    // One character after the digits that cannot start a type is taken as a separator and skipped:
    // "12:Foo" gives "Foo", while "12Foo" and "12{a}" keep 'F' and '{' and give "Foo" and "{a}".
    return type.length() > i && !isTypeCharacter(type.charAt(i)) ? type.substring(i + 1) : type.substring(i);
  }

  private static boolean isTypeCharacter(char c) {
    // A type may begin with a Java identifier start or with any of the listed punctuation
    // characters.
    return StringUtil.isJavaIdentifierStart(c) || "%{(*?!$\"'.-".indexOf(c) >= 0;
  }
}
