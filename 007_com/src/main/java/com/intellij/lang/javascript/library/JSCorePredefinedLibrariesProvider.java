/*
 * Turns fixed lists of bundled script resource names into sets of VirtualFile objects and groups
 * them into predefined libraries. Every name goes through getPredefinedLibFile, which finds the
 * resource next to the Marker class, asks the VirtualFileManager for it, and stores the result in
 * a map that all callers share. getPredefinedLibraries builds one model per row of the library
 * table. getPredefinedLibraryFiles merges every row with the JavaScript core, ActionScript and
 * TypeScript files. The TypeScript, JavaScript core and JavaScript getters build their sets once
 * and keep them in volatile static fields filled under the class lock; the ActionScript getter
 * builds a new set on every call.
 */
package com.intellij.lang.javascript.library;

import com.intellij.lang.javascript.index.predefined.Marker;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.containers.HashSet;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JSCorePredefinedLibrariesProvider extends JSPredefinedLibraryProvider {
  private static final String ON = "On";
  private static final String OFF = "Off";
  public static final String LIB_HTML = "HTML";
  public static final String LIB_HTML5 = "HTML5 / EcmaScript 5";
  public static final String LIB_WEBGL = "WebGL";

  /**
   * Each row holds a library name, its default flag "On" or "Off", and then one or more resource
   * names from index 2 on; for example, the last row makes a library "WebGL", disabled by default,
   * made of WebGL.js.
   */
  private static final String[][] ourPredefinedLibraries = new String[][] {
    {LIB_HTML, ON, "AJAX.js", "DHTML.js", "DOMCore.js", "DOMEvents.js", "DOMXPath.js", "DOMTraversalAndRange.js", "E4X.js"},
    {LIB_HTML5, ON, "HTML5.js", "EcmaScript5.js"},
    {LIB_WEBGL, OFF, "WebGL.js"}
  };

  private static final String[] ourJavaScriptLibraries = new String[]{"EcmaScript.js"};
  private static final String[] ourActionScriptLibraries = new String[]{"ECMAScript.js2", "E4X.js2"};
  private static final String[] ourTypeScriptLibraries = new String[]{"lib.d.ts"};

  @Override
  public ScriptingLibraryModel[] getPredefinedLibraries() {
    final List<ScriptingLibraryModel> predefinedLibraries = new ArrayList<ScriptingLibraryModel>();
    for (String[] libDef : ourPredefinedLibraries) {
      // A row needs at least a name, a flag and one file, because getFiles starts reading at index
      // 2.
      assert libDef.length >= 3;
      final String libName = libDef[0];
      final String defaultFlag = libDef[1];

      final Set<VirtualFile> libFiles = getFiles(libDef);
      
      // The library is enabled by default only when the flag equals "On", so the HTML and HTML5
      // rows start enabled and WebGL starts disabled.
      predefinedLibraries.add(ScriptingLibraryModel.createPredefinedLibrary(libName,
                                                                            libFiles.toArray(new VirtualFile[libFiles.size()]),
                                                                            ON.equals(defaultFlag)));
    }

    return predefinedLibraries.toArray(new ScriptingLibraryModel[predefinedLibraries.size()]);
  }

  @Override
  public Set<VirtualFile> getPredefinedLibraryFiles() {
    final Set<VirtualFile> libFiles = new HashSet<VirtualFile>();
    for (String[] libDef : ourPredefinedLibraries) {
      libFiles.addAll(getFiles(libDef));
    }
    libFiles.addAll(getJavaScriptCorePredefinedLibraryFiles());
    libFiles.addAll(getActionScriptPredefinedLibraryFiles());
    libFiles.addAll(getTypeScriptPredefinedLibraryFiles());
    return libFiles;
  }

  public static Set<VirtualFile> getActionScriptPredefinedLibraryFiles() {
    final Set<VirtualFile> libFiles = new HashSet<VirtualFile>();
    for (String libDef : ourActionScriptLibraries) {
      libFiles.add(getPredefinedLibFile(libDef));
    }
    return libFiles;
  }

  /**
   * Stays null until the first call, and is then set once to a fully built set; the volatile
   * modifier lets threads that skip the lock see the finished set.
   */
  private static volatile Set<VirtualFile> ourTypeScriptPredefLibFiles = null;

  public static Set<VirtualFile> getTypeScriptPredefinedLibraryFiles() {
    if (ourTypeScriptPredefLibFiles == null) {
      synchronized (JSCorePredefinedLibrariesProvider.class) {
        if (ourTypeScriptPredefLibFiles == null) {
          final Set<VirtualFile> files = new HashSet<VirtualFile>(1);
          for (String libDef : ourTypeScriptLibraries) {
            files.add(getPredefinedLibFile(libDef));
          }
          ourTypeScriptPredefLibFiles = files;
        }
      }
    }
    return ourTypeScriptPredefLibFiles;
  }

  private static volatile Set<VirtualFile> ourJSCorePredefLibFiles = null;

  public static Set<VirtualFile> getJavaScriptCorePredefinedLibraryFiles() {
    if (ourJSCorePredefLibFiles == null) {
      synchronized (JSCorePredefinedLibrariesProvider.class) {
        if (ourJSCorePredefLibFiles == null) {
          final Set<VirtualFile> files = new THashSet<VirtualFile>(10);
          for (String libDef : ourJavaScriptLibraries) {
            files.add(getPredefinedLibFile(libDef));
          }
          ourJSCorePredefLibFiles = files;
        }
      }
    }
    return ourJSCorePredefLibFiles;
  }

  private static volatile Set<VirtualFile> ourJSPredefLibFiles = null;

  public static Set<VirtualFile> getJavaScriptPredefinedLibraryFiles() {
    if (ourJSPredefLibFiles == null) {
      synchronized (JSCorePredefinedLibrariesProvider.class) {
        if (ourJSPredefLibFiles == null) {
          final Set<VirtualFile> files = new THashSet<VirtualFile>(10);
          // only the HTML and HTML5 / EcmaScript 5 libraries, WebGL is left out
          for (int i = 0; i <= 1; i++) {
            // Indices 0 and 1 point to rows by their position, so reordering or inserting rows in
            // ourPredefinedLibraries changes what this set contains.
            final String[] libDef = ourPredefinedLibraries[i];
            assert libDef.length >= 3;
            files.addAll(getFiles(libDef));
          }

          for (String libDef : ourJavaScriptLibraries) {
            files.add(getPredefinedLibFile(libDef));
          }
          ourJSPredefLibFiles = files;
        }
      }
    }
    return ourJSPredefLibFiles;
  }

  /**
   * Collects the files from index 2 to the end of the row and leaves out any name the file manager
   * could not find.
   */
  private static Set<VirtualFile> getFiles(final String[] libDef) {
    assert libDef.length >= 3;
    final Set<VirtualFile> libFiles = new HashSet<VirtualFile>();
    for (int i = 2; i < libDef.length; i++) {
      VirtualFile file = getPredefinedLibFile(libDef[i]);
      if (file != null) libFiles.add(file);
    }
    return libFiles;
  }

  /**
   * Maps a resource name to its resolved file; every read and write synchronizes on the map
   * itself.
   */
  private static final Map<String, VirtualFile> ourLibFileCache = new THashMap<String, VirtualFile>();

  private static VirtualFile getPredefinedLibFile(final String libFileName) {
    VirtualFile libFile;
    synchronized (ourLibFileCache) {
      libFile = ourLibFileCache.get(libFileName);
    }
    // A cached file is reused only while it is still valid; otherwise the name is resolved again
    // and the new result replaces the cached one.
    if (libFile != null && libFile.isValid()) return libFile;

    // The name is resolved relative to the package of Marker, so the bundled files must sit beside
    // that class.
    final URL libFileUrl = Marker.class.getResource(libFileName);
    assert libFileUrl != null : "Can not find " + libFileName + ", the installation is possibly broken.";
    // The lookup runs outside the lock, so two threads may both resolve the same name; the value
    // stored last is the one kept.
    libFile = VirtualFileManager.getInstance().findFileByUrl(VfsUtilCore.convertFromUrl(libFileUrl));
    synchronized (ourLibFileCache) {
      ourLibFileCache.put(libFileName, libFile);
    }
    return libFile;
  }
}
