// Stand-in for the host: a plain ruleset used as a mixin (.a { } called as .a;).
package org.jetbrains.plugins.less.psi.impl;

import org.jetbrains.plugins.less.psi.LESSMixin;

public abstract class LESSPrimitiveMixin implements LESSMixin {
}
