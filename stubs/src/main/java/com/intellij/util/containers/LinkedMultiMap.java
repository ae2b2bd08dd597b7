// Stand-in for the host: a multi-map that keeps its keys in insertion order.
package com.intellij.util.containers;

public class LinkedMultiMap<K, V> extends MultiMap<K, V> {
}
