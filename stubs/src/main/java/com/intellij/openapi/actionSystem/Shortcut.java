// Stand-in for the host: a keyboard or mouse shortcut.
package com.intellij.openapi.actionSystem;

public abstract class Shortcut {
}
