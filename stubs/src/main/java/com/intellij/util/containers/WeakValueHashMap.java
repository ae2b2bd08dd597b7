// Stand-in for the host: a map whose values may be dropped once nothing else holds them (held as a plain map here).
package com.intellij.util.containers;

import java.util.HashMap;

public final class WeakValueHashMap<K, V> extends HashMap<K, V> {
}
