// Stand-in for the host: an indexed value of a file, with the file it comes from.
package com.intellij.xml.index;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

public class IndexedRelevantResource<K, V> {
  private final VirtualFile myFile;
  private final K myKey;
  private final V myValue;

  public IndexedRelevantResource(VirtualFile file, K key, V value) {
    myFile = file;
    myKey = key;
    myValue = value;
  }

  public @Nullable VirtualFile getFile() {
    return myFile;
  }

  public K getKey() {
    return myKey;
  }

  public V getValue() {
    return myValue;
  }
}
