/*
 * Builds view resolvers for a FreeMarker view-resolver bean that Spring Boot auto-configuration
 * declares. The base class decides whether a bean matches, using the bean name, resolver class and
 * declaring configuration classes returned here. doCreate then reads the prefix and suffix from
 * the module's configuration for the active profiles, falling back to metadata defaults, and
 * builds one URL-based resolver per template loader path.
 */
package com.intellij.spring.boot.mvc.config.viewresolver;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.spring.boot.model.SpringBootConfigValueSearcher;
import com.intellij.spring.boot.model.SpringBootModelConfigFileContributor;
import com.intellij.spring.contexts.model.SpringModel;
import com.intellij.spring.model.CommonSpringBean;
import com.intellij.spring.model.utils.SpringCommonUtils;
import com.intellij.spring.web.mvc.views.ViewResolver;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FreemarkerWebAutoConfigurationViewResolverFactory extends SpringBootAutoConfigurationViewResolverFactoryBase {

	private static final @NotNull Set<String> VIEW_RESOLVER_CLASS_NAMES = ContainerUtil.immutableSet("org.springframework.web.servlet.view.freemarker.FreeMarkerViewResolver");

	/**
	 * Either declaring class is accepted; the nested class is written with a dot, the form
	 * PsiClass.getQualifiedName returns.
	 */
	private static final @NotNull Set<String> AUTOCONFIG_CLASSES = ContainerUtil.immutableSet(
			"org.springframework.boot.autoconfigure.freemarker.FreeMarkerAutoConfiguration.FreeMarkerWebConfiguration",
			"org.springframework.boot.autoconfigure.freemarker.FreeMarkerServletWebConfiguration"
	);

	@NonNls private static final String SPRING_FREEMARKER_TEMPLATE_LOADER_PATH = "spring.freemarker.template-loader-path";

	@Override
	protected @NotNull String getViewResolverBeanName() {
		return "freeMarkerViewResolver";
	}

	@Override
	protected @NotNull Set<String> getViewResolverClassNames() {
		return VIEW_RESOLVER_CLASS_NAMES;
	}

	@Override
	protected @NotNull Set<String> getAutoConfigurationClassNames() {
		return AUTOCONFIG_CLASSES;
	}

	@Override
	protected @NotNull Set<ViewResolver> doCreate(final @Nullable CommonSpringBean bean, final SpringModel model) {
		// If there is neither a configured value nor a metadata default, the prefix is empty and
		// the suffix is ".ftl".
		String prefix = StringUtil.notNullize(getConfigurationOrDefaultValue(model, "spring.freemarker.prefix"), "");
		String suffix = StringUtil.notNullize(getConfigurationOrDefaultValue(model, "spring.freemarker.suffix"), ".ftl");

		List<String> paths = getTemplateLoaderPaths(model);

		// Insertion order follows the order of the template loader paths.
		Set<ViewResolver> resolvers = new LinkedHashSet<>(paths.size());
		for (String path : paths) {
			// The prefix is appended directly with no separator, so path "classpath:/templates/"
			// with prefix "" gives "classpath:/templates/" plus suffix ".ftl".
			resolvers.add(createURLBasedViewResolver(path + prefix, suffix));
		}
		return resolvers;
	}

	private static List<String> getTemplateLoaderPaths(final SpringModel model) {
		assert model.getModule() != null;

		// take any existing spring.freemarker.template-loader-path definition; if there isn't one go with the meta config default value
		List<String> valueTexts = new SmartList<>();
		final SpringBootConfigValueSearcher searcher = SpringBootConfigValueSearcher.productionForProfiles(model.getModule(), SPRING_FREEMARKER_TEMPLATE_LOADER_PATH, model.getActiveProfiles());
		// Returning true keeps the search going, so a value from every matching configuration
		// source is collected, not just the first.
		searcher.process(result -> {
			valueTexts.add(((SpringBootModelConfigFileContributor.ConfigurationValueResult)result).valueText);
			return true;
		});
		if (valueTexts.isEmpty()) {
			valueTexts.add(getDefaultValue(model, SPRING_FREEMARKER_TEMPLATE_LOADER_PATH));
		}
		List<String> clean = new SmartList<>();
		for (String value : valueTexts) {
			// Brackets and quotes become spaces, so a bracketed, quoted list keeps only the path
			// text and separators for tokenize to split.
			value = value.replace('[', ' ').replace(']', ' ').replace('"', ' ');
			clean.addAll(SpringCommonUtils.tokenize(value));
		}
		return clean;
	}
}
