// Stand-in for the host: a visitor of a JSON file's elements.
package com.intellij.json.psi;

import com.intellij.psi.PsiElementVisitor;

public class JsonElementVisitor extends PsiElementVisitor {
}
