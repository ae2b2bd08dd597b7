package com.intellij.spring.boot.run.editor;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.LabeledComponent;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.spring.SpringManager;
import com.intellij.spring.boot.library.SpringBootLibraryUtil;
import com.intellij.spring.boot.run.SpringBootAdditionalParameter;
import com.intellij.spring.boot.run.update.SpringBootApplicationUpdatePolicy;
import com.intellij.spring.contexts.model.SpringModel;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.AnActionButtonRunnable;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.ListCellRendererWrapper;
import com.intellij.ui.PanelWithAnchor;
import com.intellij.ui.TableUtil;
import com.intellij.ui.TextFieldWithAutoCompletion;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.UIUtil;

import icons.SpringApiIcons;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

public class SpringBootSettingsPanel extends JPanel implements PanelWithAnchor {
	private JPanel myRootPanel;
	private JComponent myAnchor;
	private JBCheckBox myEnableDebugOutput;
	private JBCheckBox myEnableLaunchOptimization;
	private JBCheckBox myHideBanner;
	private JBCheckBox myEnableJmxAgent;
	private JPanel myAdditionalParametersPanel;
	private LabeledComponent<TextFieldWithAutoCompletion<String>> myActiveProfiles;
	private JLabel myDevToolsMessage;
	private LabeledComponent<ComboBox<SpringBootApplicationUpdatePolicy>> myFrameDeactivationPolicy;
	private SpringBootAdditionalParamsTableView myAdditionalParamsTable;
	private final Project myProject;
	private Module myModule;

	public SpringBootSettingsPanel(final Project project) {
		myProject = project;

		$$$setupUI$$$();

		initAdditionalParamsTable();

		if (Registry.is("compiler.automake.allow.when.app.running")) {
			myDevToolsMessage.setIcon(AllIcons.RunConfigurations.ConfigurationWarning);
			myDevToolsMessage.setText("Background compilation enabled");
		}
	}

	private void initAdditionalParamsTable() {
		myAdditionalParamsTable = new SpringBootAdditionalParamsTableView();
		myAdditionalParametersPanel.add(
				ToolbarDecorator.createDecorator(myAdditionalParamsTable).
						setAddAction(new AnActionButtonRunnable() {
							@Override
							public void run(AnActionButton button) {
								myAdditionalParamsTable.addAdditionalParameter();
							}
						}).
						setRemoveAction(new AnActionButtonRunnable() {
							@Override
							public void run(AnActionButton button) {
								TableUtil.removeSelectedItems(myAdditionalParamsTable);
							}
						}).
						createPanel(), BorderLayout.CENTER);
	}

	boolean isEnableDebugOutput() {
		return myEnableDebugOutput.isSelected();
	}

	void setEnableDebugOutput(boolean value) {
		myEnableDebugOutput.setSelected(value);
	}

	boolean isEnableLaunchOptimization() {
		return myEnableLaunchOptimization.isSelected();
	}

	void setEnableLaunchOptimization(boolean value) {
		myEnableLaunchOptimization.setSelected(value);
	}

	boolean isHideBanner() {
		return myHideBanner.isSelected();
	}

	void setHideBanner(boolean value) {
		myHideBanner.setSelected(value);
	}

	boolean isEnableJmxAgent() {
		return myEnableJmxAgent.isSelected();
	}

	void setEnableJmxAgent(boolean value) {
		myEnableJmxAgent.setSelected(value);
	}

	void setAdditionalParameters(List<SpringBootAdditionalParameter> parameters) {
		myAdditionalParamsTable.setAdditionalParameters(parameters);
	}

	List<SpringBootAdditionalParameter> getAdditionalParameters() {
		return myAdditionalParamsTable.getAdditionalParameters();
	}

	String getActiveProfiles() {
		return myActiveProfiles.getComponent().getText();
	}

	void setActiveProfiles(String value) {
		myActiveProfiles.getComponent().setText(value);
	}

	SpringBootApplicationUpdatePolicy getFrameDeactivationUpdatePolicy() {
		return (SpringBootApplicationUpdatePolicy) myFrameDeactivationPolicy.getComponent().getSelectedItem();
	}

	void setFrameDeactivationUpdatePolicy(SpringBootApplicationUpdatePolicy updatePolicy) {
		myFrameDeactivationPolicy.getComponent().setSelectedItem(updatePolicy);
	}

	@Override
	public JComponent getAnchor() {
		return myAnchor;
	}

	@Override
	public void setAnchor(@Nullable final JComponent anchor) {
		myAnchor = anchor;
		myActiveProfiles.setAnchor(anchor);
		myFrameDeactivationPolicy.setAnchor(anchor);
	}

	public void stopEditing() {
		myAdditionalParamsTable.stopEditing();
	}

	public void setModule(Module module) {
		myModule = module;
		myAdditionalParamsTable.setModule(module);

		updateProfilesCompletion();

		myEnableJmxAgent.setEnabled(myModule == null || SpringBootLibraryUtil.isAtLeastVersion(myModule,
				SpringBootLibraryUtil.SpringBootVersion.VERSION_1_3_0));
	}

	private void updateProfilesCompletion() {
		if (myModule == null) {
			myActiveProfiles.getComponent().setVariants(Collections.<String>emptyList());
		} else {
			final SpringModel model =
					SpringManager.getInstance(myProject).getCombinedModel(myModule);
			List<String> names = new ArrayList<String>(model.getAllProfiles());
			names.remove("_DEFAULT_PROFILE_NAME_");
			Collections.sort(names);
			myActiveProfiles.getComponent().setVariants(names);
		}
	}

	private void createUIComponents() {
		final TextFieldWithAutoCompletion<String> field = TextFieldWithAutoCompletion.create(myProject, Collections.<String>emptyList(), SpringApiIcons.SpringProfile, true, "");
		myActiveProfiles = LabeledComponent.create(
				field,
				"Active Profiles"
		);

		ComboBox<SpringBootApplicationUpdatePolicy> frameDeactivationComboBox = new ComboBox<SpringBootApplicationUpdatePolicy>();
		initUpdatePolicyComboBox(frameDeactivationComboBox, true);
		myFrameDeactivationPolicy = LabeledComponent.create(
				frameDeactivationComboBox,
				"On frame deactivation"
		);
	}

	private static void initUpdatePolicyComboBox(ComboBox<SpringBootApplicationUpdatePolicy> comboBox, boolean onFrameDeactivation) {
		comboBox.setRenderer(new ListCellRendererWrapper<SpringBootApplicationUpdatePolicy>() {
			@Override
			public void customize(JList list, SpringBootApplicationUpdatePolicy value, int index, boolean selected, boolean hasFocus) {
				if (value == null) {
					setText("Do nothing");
				} else {
					setText(UIUtil.removeMnemonic(value.getDescription()));
				}
			}
		});
		if (onFrameDeactivation) {
			comboBox.addItem(null);
		}
		final Collection<? extends SpringBootApplicationUpdatePolicy> policies =
				SpringBootApplicationUpdatePolicy.getAvailablePolicies(onFrameDeactivation);
		for (SpringBootApplicationUpdatePolicy policy : policies) {
			comboBox.addItem(policy);
		}
		if (comboBox.getItemCount() > 0) {
			comboBox.setSelectedIndex(0);
		}
	}

	/**
	 * Method generated by IntelliJ IDEA GUI Designer
	 * >>> IMPORTANT!! <<<
	 * DO NOT edit this method OR call it in your code!
	 *
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		createUIComponents();
		myRootPanel = new JPanel();
		myRootPanel.setLayout(new GridLayoutManager(5, 6, new Insets(0, 0, 0, 0), -1, -1, false, false));
		myRootPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithoutIndent");
		myRootPanel
				.setBorder(IdeBorderFactory.PlainSmallWithoutIndent.createTitledBorder(null, "Spring Boot Settings", 1, 0, null, null));
		final Spacer spacer1 = new Spacer();
		myRootPanel.add(spacer1,
				new GridConstraints(4, 0, 1, 6, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
						null, null, null, 0, false));
		myEnableDebugOutput = new JBCheckBox();
		myEnableDebugOutput.setText("Enable debug output");
		myEnableDebugOutput.setMnemonic('D');
		myEnableDebugOutput.setDisplayedMnemonicIndex(7);
		myEnableDebugOutput.setToolTipText("<html>Enables debug output by adding VM option <code>-Ddebug</code></html>");
		myRootPanel.add(myEnableDebugOutput, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final Spacer spacer2 = new Spacer();
		myRootPanel.add(spacer2,
				new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1,
						null, null, null, 0, false));
		myAdditionalParametersPanel = new JPanel();
		myAdditionalParametersPanel.setLayout(new BorderLayout(0, 0));
		myAdditionalParametersPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithoutIndent");
		myRootPanel.add(myAdditionalParametersPanel,
				new GridConstraints(3, 0, 1, 6, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
						GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 1, false));
		myAdditionalParametersPanel.setBorder(IdeBorderFactory.PlainSmallWithoutIndent.createTitledBorder(null, "Override parameters", 0,
				0, null, null));
		final LabeledComponent labeledComponent1 = myActiveProfiles;
		labeledComponent1.setLabelLocation("West");
		labeledComponent1.setText("Active Profiles");
		myRootPanel.add(labeledComponent1, new GridConstraints(2, 0, 1, 6, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
				GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
				GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
		myDevToolsMessage = new JLabel();
		myDevToolsMessage.setText("");
		myRootPanel.add(myDevToolsMessage, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		myEnableLaunchOptimization = new JBCheckBox();
		myEnableLaunchOptimization.setText("Enable launch optimization");
		myEnableLaunchOptimization.setMnemonic('L');
		myEnableLaunchOptimization.setDisplayedMnemonicIndex(7);
		myEnableLaunchOptimization
				.setToolTipText("<html>Adds VM options <code>-XX:TieredStopAtLevel=1</code> and <code>-noverify</code> to speed up startup</html>");
		myRootPanel.add(myEnableLaunchOptimization, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
				false));
		myHideBanner = new JBCheckBox();
		myHideBanner.setText("Hide Banner");
		myHideBanner.setMnemonic('H');
		myHideBanner.setDisplayedMnemonicIndex(0);
		myHideBanner.setToolTipText(
				"<html>Hides banner by adding VM option <code>-Dspring.main.banner-mode=OFF</code><br>(<code>-Dspring.main.show_banner=false</code> for Spring Boot 1.4." +
						"x or earlier)</html>");
		myRootPanel.add(myHideBanner, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		myEnableJmxAgent = new JBCheckBox();
		myEnableJmxAgent.setText("Enable JMX agent");
		myEnableJmxAgent.setMnemonic('M');
		myEnableJmxAgent.setDisplayedMnemonicIndex(8);
		myEnableJmxAgent.setToolTipText(
				"<html>Enables JMX agent to show application endpoints data by adding VM options <code><br>-Dcom.sun.management.jmxremote <br>-Dcom.sun.management.j" +
						"mxremote.port={random free port} <br>-Dcom.sun.management.jmxremote.authenticate=false <br>-Dcom.sun.management.jmxremote.ssl=false <br>-Djava.rmi." +
						"server." +
						"hostname=localhost <br>-Dspring.liveBeansView.mbeanDomain <br>-Dspring.application.admin.enabled=true</code><p><code>-Dcom.sun.management.jmx" +
						"remote.port</code> argument would not be overridden if it is specified in VM options text field above.<p>Requires Spring Boot 1.3.0 or higher" +
						".</html>");
		myRootPanel.add(myEnableJmxAgent, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null,
				null,
				0, false));
		final LabeledComponent labeledComponent2 = myFrameDeactivationPolicy;
		labeledComponent2.setLabelLocation("West");
		labeledComponent2.setText("On frame deactivation");
		myRootPanel.add(labeledComponent2, new GridConstraints(1, 0, 1, 6, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
				GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
				GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return myRootPanel;
	}

}
