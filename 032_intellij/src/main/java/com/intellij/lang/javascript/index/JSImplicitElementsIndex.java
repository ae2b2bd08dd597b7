/*
 * A file-based index that maps string keys to the implicit elements found in a file, each held as
 * a builder paired with its offset. The indexer gets the whole map from JSIndexContent.indexFile.
 * The value externalizer writes each collection as a count followed by pairs of offset and
 * serialized element, and reads them back in the same order. Only files whose types come from
 * JSImplicitElementsIndexFileTypeProvider are indexed, and the index version is tied to the JS
 * file element type version.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.types.JSFileElementType;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.util.ArrayUtil;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.DefaultFileTypeSpecificInputFilter;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.DataInputOutputUtil;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JSImplicitElementsIndex extends FileBasedIndexExtension<String, Collection<JSImplicitElementsIndex.JSElementProxy>> {
  public static final ID<String, Collection<JSElementProxy>> INDEX_ID = ID.create("js.implicit.elements.index");

  public static class Holder {
    /**
     * Read once when the class is initialised; the input filter and containFileType both use this
     * same array.
     */
    public final static FileType[] FILE_TYPES = JSImplicitElementsIndexFileTypeProvider.Provider.getFileTypes();

    public static boolean containFileType(FileType type) {
      return ArrayUtil.contains(type, FILE_TYPES);
    }
  }

  @Override
  @NotNull
  public ID<String, Collection<JSElementProxy>> getName() {
    return INDEX_ID;
  }

  /**
   * Keys are stored through a string enumerator, and one instance is shared by all calls to
   * getKeyDescriptor.
   */
  private final KeyDescriptor<String> myKeyDescriptor = new EnumeratorStringDescriptor();
  private final DataIndexer<String, Collection<JSElementProxy>, FileContent> myIndexer = new DataIndexer<String, Collection<JSElementProxy>, FileContent>() {
    @NotNull
    public Map<String, Collection<JSElementProxy>> map(@NotNull FileContent inputData) {
      // The whole file is indexed, and only the implicit-elements part of the result is kept.
      Map<String, Collection<JSElementProxy>> elements = JSIndexContent.indexFile(inputData).getImplicitElements();
      return elements;
    }
  };

  @NotNull
  public DataIndexer<String, Collection<JSElementProxy>, FileContent> getIndexer() {
    return myIndexer;
  }

  @NotNull
  public KeyDescriptor<String> getKeyDescriptor() {
    return myKeyDescriptor;
  }

  @NotNull
  public DataExternalizer<Collection<JSElementProxy>> getValueExternalizer() {
    return new DataExternalizer<Collection<JSElementProxy>>() {
      public void save(@NotNull final DataOutput out, Collection<JSElementProxy> value) throws IOException {
        // A null collection is written as a count of zero; read turns a zero count back into null,
        // so an empty collection also comes back as null.
        if (value == null) {
          DataInputOutputUtil.writeINT(out, 0);
        }
        else {
          DataInputOutputUtil.writeINT(out, value.size());
          for (JSElementProxy p : value) {
            // The offset is written before each element, and read expects the same order.
            DataInputOutputUtil.writeINT(out,p.getOffset());
            // The element is stored through the builder's implicit element and read back as a
            // builder by JSImplicitElementImpl.deserialize.
            p.getBuilder().toImplicitElement().serialize(out);
          }
        }
      }

      public Collection<JSElementProxy> read(@NotNull final DataInput in) throws IOException {
        int size = DataInputOutputUtil.readINT(in);
        if (size == 0) return null;
        List<JSElementProxy> result = new ArrayList<JSElementProxy>(size);
        // Reads exactly the count that was written, each entry as an offset followed by an
        // element.
        for(int i = 0; i < size; ++i) {
          int offset = DataInputOutputUtil.readINT(in);
          JSImplicitElementImpl.Builder element = JSImplicitElementImpl.deserialize(in);
          result.add(new JSElementProxy(element, offset));
        }
        return result;
      }
    };
  }

  @NotNull
  public FileBasedIndex.InputFilter getInputFilter() {
    return new DefaultFileTypeSpecificInputFilter(Holder.FILE_TYPES);
  }

  public boolean dependsOnFileContent() {
    return true;
  }

  public int getVersion() {
    // One above the JS file element type version, so any change to that version also changes this
    // one and invalidates stored data.
    return JSFileElementType.getVersion() + 1;
  }

  /**
   * Pairs an implicit element builder with its offset in the file, which is enough to rebuild an
   * offset-based element once the file is known.
   */
  public static class JSElementProxy {
    private final int myOffset;
    private final JSImplicitElementImpl.Builder myElement;

    public JSElementProxy(final JSImplicitElementImpl.Builder builder, final int offset) {
      myElement = builder;
      myOffset = offset;
    }

    public JSImplicitElementImpl.Builder getBuilder() {
      return myElement;
    }

    public int getOffset() {
      return myOffset;
    }

    /** The element this proxy stands for, in the given file at its offset. */
    public @org.jetbrains.annotations.NotNull com.intellij.lang.javascript.psi.impl.JSOffsetBasedImplicitElement toOffsetBasedImplicitElement(
      @org.jetbrains.annotations.NotNull com.intellij.psi.PsiFile file) {
      return new com.intellij.lang.javascript.psi.impl.JSOffsetBasedImplicitElement(myElement, myOffset, file);
    }
  }

}
