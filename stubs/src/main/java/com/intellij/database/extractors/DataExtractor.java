// Stand-in for the host: turns result rows into text.
package com.intellij.database.extractors;


public interface DataExtractor {
}
