// Stand-in for the host: an annotation an annotator made.
package com.intellij.lang.annotation;

public class Annotation {
}
