// Stand-in for the host: settings that only one kind of browser has.
package com.intellij.ide.browsers;

public abstract class BrowserSpecificSettings {
}
