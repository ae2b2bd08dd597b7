// Stand-in for the host: a YAML value (scalar, mapping or sequence).
package org.jetbrains.yaml.psi;

public interface YAMLValue extends YAMLPsiElement {
}
