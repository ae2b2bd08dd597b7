// Stand-in for the host: a type of the Ruby type engine.
package org.jetbrains.plugins.ruby.ruby.codeInsight.types;

public interface RType {
}
