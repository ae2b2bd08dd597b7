// Stand-in for the host: a shared set of attributes that several annotation metas extend.
package com.intellij.jam.reflect;

public class JamAnnotationArchetype {
}
