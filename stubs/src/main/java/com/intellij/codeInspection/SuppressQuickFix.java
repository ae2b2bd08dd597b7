// Stand-in for the host: a fix that suppresses an inspection's problem at an element.
package com.intellij.codeInspection;

public interface SuppressQuickFix extends LocalQuickFix {
}
