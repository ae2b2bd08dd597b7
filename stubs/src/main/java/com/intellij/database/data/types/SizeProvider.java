// Stand-in for the host: something that declares a length or precision.
package com.intellij.database.data.types;

public interface SizeProvider {
  int getSize();
}
