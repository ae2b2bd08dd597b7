// Stand-in for the host: a hash set that keeps few elements cheaply; a plain hash set here.
package com.intellij.util.containers;

import java.util.HashSet;

public class SmartHashSet<T> extends HashSet<T> {
  public SmartHashSet() {
  }
}
