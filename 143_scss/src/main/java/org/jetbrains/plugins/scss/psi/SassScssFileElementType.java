/*
 * Stub-indexed file element type for a Sass or SCSS language, keyed by the language ID.
 */
package org.jetbrains.plugins.scss.psi;

import com.intellij.lang.Language;
import com.intellij.psi.tree.IStubFileElementType;

import org.jetbrains.annotations.NotNull;

public class SassScssFileElementType extends IStubFileElementType {
	private final String myExternalId;

	public SassScssFileElementType(Language language) {
		super("FILE:" + language.getDisplayName(), language);
		myExternalId = getLanguage().getID() + ".file";
	}

	public int getStubVersion() {
		// Adds a fixed offset to the base version; changing it forces stored stubs to be rebuilt.
		return super.getStubVersion() + 28;
	}

	@NotNull
	public String getExternalId() {
		return myExternalId;
	}
}
