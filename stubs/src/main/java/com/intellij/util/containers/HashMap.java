// Stand-in for the host: the host's own hash map (a plain hash map).
package com.intellij.util.containers;

public class HashMap<K, V> extends java.util.HashMap<K, V> {
}
