// Stand-in for the host: a Ruby element that may be a method call.
package org.jetbrains.plugins.ruby.ruby.lang.psi;

public interface RPossibleCall extends RPsiElement {
}
