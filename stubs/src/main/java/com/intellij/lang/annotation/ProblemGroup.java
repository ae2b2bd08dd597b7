// Stand-in for the host: a group several problems of an inspection are shown under.
package com.intellij.lang.annotation;

public interface ProblemGroup {
}
