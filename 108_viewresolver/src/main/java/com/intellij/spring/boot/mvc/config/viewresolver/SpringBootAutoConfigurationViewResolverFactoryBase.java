/*
 * Base class for view-resolver factories that recognize a view-resolver bean created by Spring
 * Boot auto-configuration. isMine accepts only a non-null bean that passes
 * matchesAutoConfigurationBean. That method checks, in order, that the project has the Spring Boot
 * library and that the bean has the expected name and resolver class. It also requires the bean to
 * come from a method in one of the listed configuration classes. Subclasses supply those names and
 * build resolvers with createURLBasedViewResolver and the lookup helpers, which read the module's
 * production configuration for the active profiles and fall back to the metadata default.
 */
package com.intellij.spring.boot.mvc.config.viewresolver;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.spring.boot.application.metadata.SpringBootApplicationMetaConfigKey;
import com.intellij.spring.boot.application.metadata.SpringBootApplicationMetaConfigKeyManager;
import com.intellij.spring.boot.library.SpringBootLibraryUtil;
import com.intellij.spring.boot.model.SpringBootConfigValueSearcher;
import com.intellij.spring.contexts.model.SpringModel;
import com.intellij.spring.model.CommonSpringBean;
import com.intellij.spring.web.mvc.views.ViewResolver;
import com.intellij.spring.web.mvc.views.ViewResolverFactory;
import com.intellij.spring.web.mvc.views.ViewResolverRegistry;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class SpringBootAutoConfigurationViewResolverFactoryBase extends ViewResolverFactory {

	/**
	 * Final and null: matching does not use a single bean class here, because isMine does the
	 * matching instead.
	 */
	@Override
	protected final @Nullable String getBeanClass() {
		return null;
	}

	protected abstract @NotNull String getViewResolverBeanName();

	protected abstract @NotNull Set<String> getViewResolverClassNames();

	protected abstract @NotNull Set<String> getAutoConfigurationClassNames();

	@Override
	protected boolean isMine(final @Nullable CommonSpringBean bean, final PsiClass beanClass) {
		return bean != null && matchesAutoConfigurationBean(bean, beanClass);

	}

	protected boolean matchesAutoConfigurationBean(final CommonSpringBean bean, final PsiClass beanClass) {
		// Spring Boot library present?
		if (!SpringBootLibraryUtil.hasSpringBootLibrary(beanClass.getProject())) return false;

		// bean with expected name?
		if (!getViewResolverBeanName().equals(bean.getBeanName())) return false;

		// bean instance of expected type?
		if (!getViewResolverClassNames().contains(beanClass.getQualifiedName())) return false;

		// bean is autoconfig?
		final PsiElement beanPsiElement = bean.getIdentifyingPsiElement();
		// Only beans whose identifying element is a method qualify; any other kind of declaration
		// returns false.
		if (!(beanPsiElement instanceof PsiMethod)) return false;
		PsiMethod psiMethod = (PsiMethod)beanPsiElement;
		final PsiClass psiClass = psiMethod.getContainingClass();
		if (psiClass == null) return false;
		// Compared by qualified name, so a nested configuration class must be listed in dotted
		// form.
		return getAutoConfigurationClassNames().contains(psiClass.getQualifiedName());
	}

	protected ViewResolver createURLBasedViewResolver(final String viewPrefix, final String viewSuffix) {
		// The label uses the runtime subclass name, e.g. "SpringBoot:
		// FreemarkerWebAutoConfigurationViewResolverFactory".
		return ViewResolverRegistry.getInstance().createURLBasedViewResolver("SpringBoot: " + getClass().getSimpleName(), viewPrefix, viewSuffix);
	}

	/**
	 * Requires the model to have a module; returns null when no configuration file sets the key.
	 */
	protected static @Nullable String getConfigurationValue(SpringModel model, final String key) {
		assert model.getModule() != null;
		final SpringBootConfigValueSearcher searcher = SpringBootConfigValueSearcher.productionForProfiles(model.getModule(), key, model.getActiveProfiles());
		return searcher.findValueText();
	}

	/**
	 * A configured value always wins over the metadata default.
	 */
	protected static @Nullable String getConfigurationOrDefaultValue(SpringModel model, final String key) {
		String value = getConfigurationValue(model, key);
		if (value != null) return value;
		return getDefaultValue(model, key);
	}

	protected static String getDefaultValue(SpringModel model, final String key) {
		final SpringBootApplicationMetaConfigKey metaConfigKey = SpringBootApplicationMetaConfigKeyManager.getInstance().findApplicationMetaConfigKey(model.getModule(), key);
		// The key must be known to the configuration metadata; the assertion message names the
		// missing key.
		assert metaConfigKey != null : key;
		return metaConfigKey.getDefaultValue();
	}
}
