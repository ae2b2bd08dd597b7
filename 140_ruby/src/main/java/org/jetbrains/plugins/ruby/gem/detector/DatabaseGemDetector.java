/*
 * Turns the adapter entries of a Rails app's database.yml into gem dependencies. The detect method
 * reads the file only when an SDK is given, the file is named database.yml and it sits directly in
 * the Rails app's config root. It then scans every "adapter:" line and maps the adapter name
 * through the JRuby table or the plain Ruby table, depending on the SDK. When several gems can
 * serve one adapter, it prefers the first one already installed. The accepts method only narrows
 * candidates to YAML files.
 */
package org.jetbrains.plugins.ruby.gem.detector;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.MultiValuesMap;
import com.intellij.openapi.util.NullableComputable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.hash.HashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.gem.GemDependency;
import org.jetbrains.plugins.ruby.gem.GemInfo;
import org.jetbrains.plugins.ruby.gem.GemManager;
import org.jetbrains.plugins.ruby.gem.util.GemSearchUtil;
import org.jetbrains.plugins.ruby.rails.model.RailsApp;
import org.jetbrains.plugins.ruby.ruby.sdk.jruby.JRubySdkUtil;
import org.jetbrains.yaml.YAMLFileType;

public class DatabaseGemDetector implements GemDetector {

  /**
   * Matches a whole line with optional indentation and captures the token after "adapter:";
   * MULTILINE makes ^ and $ apply per line, so "  adapter: mysql" captures "mysql".
   */
  @NonNls
  private static final Pattern ADAPTER_PATTERN = Pattern.compile("^\\s*adapter:\\s*(\\S*)\\s*$", Pattern.MULTILINE);

  /**
   * Value order per key matters: detect falls back to the first value returned for a key.
   */
  @NonNls
  private static final MultiValuesMap<String, String> RUBY_ADAPTER_TO_GEM = new MultiValuesMap<>(true);

  @NonNls
  private static final MultiValuesMap<String, String> JRUBY_ADAPTER_TO_GEM = new MultiValuesMap<>(true);

  static {
    RUBY_ADAPTER_TO_GEM.put("sqlite", "sqlite-ruby");
    RUBY_ADAPTER_TO_GEM.put("sqlite3", "sqlite3-ruby");
    // Three alternatives here; detect picks the first one found installed, else the first one
    // listed.
    RUBY_ADAPTER_TO_GEM.putAll("postgresql", "pg", "postgres", "postgres-pr");
    RUBY_ADAPTER_TO_GEM.put("mysql", "mysql");
    RUBY_ADAPTER_TO_GEM.put("amalgalite", "activerecord-amalgalite-adapter");
    RUBY_ADAPTER_TO_GEM.put("dbslayer", "activerecord-dbslayer-adapter");
    RUBY_ADAPTER_TO_GEM.put("interbase", "activerecord-interbase-adapter");
    RUBY_ADAPTER_TO_GEM.put("odbc", "activerecord-odbc-adapter");
    RUBY_ADAPTER_TO_GEM.put("sqlanywhere", "activerecord-sqlanywhere-adapter");
    RUBY_ADAPTER_TO_GEM.put("firebird", "activerecord-firebird-adapter");
    RUBY_ADAPTER_TO_GEM.put("frontbase", "activerecord-frontbase-adapter");
    RUBY_ADAPTER_TO_GEM.put("informix", "activerecord-informix-adapter");
    RUBY_ADAPTER_TO_GEM.put("openbase", "activerecord-openbase-adapter");
    RUBY_ADAPTER_TO_GEM.put("oracle", "activerecord-oracle-adapter");
    RUBY_ADAPTER_TO_GEM.put("sqlserver", "activerecord-sqlserver-adapter");
    RUBY_ADAPTER_TO_GEM.put("sybase", "activerecord-sybase-adapter");

    JRUBY_ADAPTER_TO_GEM.put("sqlite", "activerecord-jdbcsqlite3-adapter");
    JRUBY_ADAPTER_TO_GEM.put("sqlite3", "activerecord-jdbcsqlite3-adapter");
    JRUBY_ADAPTER_TO_GEM.put("postgresql", "activerecord-jdbcpostgresql-adapter");
    JRUBY_ADAPTER_TO_GEM.put("mysql", "activerecord-jdbcmysql-adapter");
    JRUBY_ADAPTER_TO_GEM.put("oracle", "activerecord-jdbcoracle-adapter");
    JRUBY_ADAPTER_TO_GEM.put("derby", "activerecord-jdbcderby-adapter");
    JRUBY_ADAPTER_TO_GEM.put("h2", "activerecord-jdbch2-adapter");
    JRUBY_ADAPTER_TO_GEM.put("hsqldb", "activerecord-jdbchsqldb-adapter");

    // Also register every adapter under its "jdbc"-prefixed name (e.g. "jdbcmysql")
    final Set<String> keys = JRUBY_ADAPTER_TO_GEM.keySet();
    // The keys are copied to an array first, so the loop visits only the eight plain names and not
    // the "jdbc" keys it adds to the same map while running; "mysql" gains "jdbcmysql", which maps
    // to the same JDBC adapter gem.
    final String[] keyArray = ArrayUtil.toStringArray(keys);
    for (String key : keyArray) {
      JRUBY_ADAPTER_TO_GEM.putAll("jdbc" + key, JRUBY_ADAPTER_TO_GEM.get(key));
    }
  }

  @NotNull
  @Override
  public Set<GemDependency> detect(@NotNull final Project project, @Nullable Sdk sdk, @Nullable final VirtualFile provider) {
    // Without an SDK there is no gem list to consult, and only a file named exactly database.yml
    // is parsed.
    if (sdk == null || provider == null || !"database.yml".equals(provider.getName())) {
      return Collections.emptySet();
    }

    // PSI access needs a read action; the block yields null when there is no PSI file, no Rails
    // app owns the file, or the file's parent directory is not the app's config root.
    final String contents = ApplicationManager.getApplication().runReadAction(new NullableComputable<String>() {

      @Override
      public String compute() {
        final PsiFile psiFile = PsiManager.getInstance(project).findFile(provider);
        if (psiFile == null) return null;
        final RailsApp app = RailsApp.fromPsiElement(psiFile);
        if (app == null || !Comparing.equal(provider.getParent(), app.getConfigRoot())) return null;
        return psiFile.getText();
      }
    });

    // A null, empty or blank result ends detection with no dependencies.
    if (StringUtil.isEmptyOrSpaces(contents)) {
      return Collections.emptySet();
    }

    final Matcher matcher = ADAPTER_PATTERN.matcher(contents);

    final Set<GemDependency> result = new HashSet<GemDependency>();
    // Installed gems are fetched once, for the SDK and the module owning the file, and are used
    // only to choose among alternatives.
    final Collection<GemInfo> gems = GemManager.getInstance().getAllGems(sdk, ModuleUtilCore.findModuleForFile(provider, project));

    while (matcher.find()) {
      final String adapterName = matcher.group(1);

      // An adapter name absent from the chosen table gives null and is skipped below.
      final Collection<String> alternatives = JRubySdkUtil.isJRubySDK(sdk)
                                                 ? JRUBY_ADAPTER_TO_GEM.get(adapterName)
                                                 : RUBY_ADAPTER_TO_GEM.get(adapterName);

      if (alternatives != null) {
        // With postgresql on plain Ruby and only "postgres" installed, "pg" is not found but
        // "postgres" is, so "postgres" wins; if none is installed, "pg" stays.
        String dependency = alternatives.iterator().next();

        if (alternatives.size() > 1) {
          for (String dep : alternatives) {
            if (GemSearchUtil.findGem(gems, dep, null) != null) {
              dependency = dep;
              break;
            }
          }
        }

        // The result is a set, so several environments that name the same adapter add the same gem
        // name each time.
        result.add(GemDependency.any(dependency));
      }
    }

    return result;
  }

  @Override
  public boolean accepts(@NotNull VirtualFile providerCandidate) {
    // Any .yml file is accepted here; detect then filters by file name.
    return providerCandidate.getFileType() == YAMLFileType.YML;
  }

}
