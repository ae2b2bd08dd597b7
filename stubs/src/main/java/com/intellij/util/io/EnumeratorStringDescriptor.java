// Stand-in for the host: the key descriptor of string enumerators.
package com.intellij.util.io;


public class EnumeratorStringDescriptor implements KeyDescriptor<String> {
  public static final EnumeratorStringDescriptor INSTANCE = new EnumeratorStringDescriptor();
}
