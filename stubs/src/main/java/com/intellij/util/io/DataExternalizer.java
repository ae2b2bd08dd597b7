// Stand-in for the host: writes and reads index values.
package com.intellij.util.io;

public interface DataExternalizer<T> {
}
