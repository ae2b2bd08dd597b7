/*
 * Backs the generate action that implements fields. It lists the unimplemented members of a
 * TypeScript class, keeps only property signatures as chooser candidates, and uses
 * TypeScriptImplementFieldsFix to write the chosen ones.
 */
package com.intellij.lang.javascript.generation;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.validation.fixes.BaseCreateMethodsFix;
import com.intellij.lang.javascript.validation.fixes.TypeScriptImplementFieldsFix;

import java.util.Collection;
import java.util.Map;

public class TypeScriptImplementFieldsHandler extends BaseJSGenerateHandler {
  @Override
  protected void collectCandidates(JSClass clazz, Collection<JSNamedElementNode> candidates) {
    // Only the map's keys are used below; the value, the class each member comes from, is ignored.
    Map<JSElement, JSClass> members = TypeScriptUtil.getUnimplementedMembers(clazz, true);

    for (Map.Entry<JSElement, JSClass> entry : members.entrySet()) {
      JSElement key = entry.getKey();

      // Members that are not property signatures are dropped here, leaving only fields as
      // candidates.
      if (key instanceof TypeScriptPropertySignature) {
        candidates.add(new JSNamedElementNode((TypeScriptPropertySignature)key));
      }
    }
  }

  @Override
  protected String getTitleKey() {
    // Returned as a bundle key rather than resolved text, unlike getNoCandidatesMessage.
    return "fields.to.implement.chooser.title";
  }

  @Override
  protected String getNoCandidatesMessage() {
    return JSBundle.message("no.fields.to.implement");
  }

  @Override
  protected BaseCreateMethodsFix createFix(JSClass clazz) {
    return new TypeScriptImplementFieldsFix(clazz);
  }
}
