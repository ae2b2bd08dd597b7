// Stand-in for the host: the host's icon set (blank icons).
package com.intellij.icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

/**
 * Declares only a small subset of the host's icon groups and icons, each field filled once through
 * IconLoader.getIcon with its path when its nested class is first initialized. IntelliJ's own
 * AllIcons declares far more groups and icons.
 */
public final class AllIcons {
  private AllIcons() {
  }

  public static final class Json {
    public static final Icon Object = IconLoader.getIcon("/json/object.svg");
  }

  public static final class Vcs {
    public static final Icon MapBase = IconLoader.getIcon("/vcs/mapBase.svg");
  }

  public static final class Gutter {
    public static final Icon OverridingMethod = IconLoader.getIcon("/gutter/overridingMethod.svg");
  }

  public static final class Debugger {
    public static final Icon Frame = IconLoader.getIcon("/debugger/frame.svg");
  }

  public static final class Nodes {
    public static final Icon JavaDocFolder = IconLoader.getIcon("/nodes/javaDocFolder.svg");
    public static final Icon Property = IconLoader.getIcon("/nodes/property.svg");
    public static final Icon PropertyReadWrite = IconLoader.getIcon("/nodes/propertyReadWrite.svg");
    public static final Icon PropertyReadWriteStatic = IconLoader.getIcon("/nodes/propertyReadWriteStatic.svg");
    public static final Icon EmptyNode = IconLoader.getIcon("/nodes/emptyNode.svg");
    public static final Icon MultipleTypeDefinitions = IconLoader.getIcon("/nodes/multipleTypeDefinitions.svg");
    public static final Icon RunnableMark = IconLoader.getIcon("/nodes/runnableMark.svg");
    public static final Icon Artifact = IconLoader.getIcon("/nodes/artifact.svg");
    public static final Icon ResourceBundle = IconLoader.getIcon("/nodes/resourceBundle.svg");
    public static final Icon Jsr45 = IconLoader.getIcon("/nodes/jsr45.svg");
    public static final Icon ErrorIntroduction = IconLoader.getIcon("/nodes/errorIntroduction.svg");
    public static final Icon Method = IconLoader.getIcon("/nodes/method.svg");
    public static final Icon Type = IconLoader.getIcon("/nodes/type.svg");
    public static final Icon Variable = IconLoader.getIcon("/nodes/variable.svg");
    public static final Icon PropertyRead = IconLoader.getIcon("/nodes/propertyRead.svg");
    public static final Icon PropertyReadStatic = IconLoader.getIcon("/nodes/propertyReadStatic.svg");
    public static final Icon PropertyWrite = IconLoader.getIcon("/nodes/propertyWrite.svg");
    public static final Icon PropertyWriteStatic = IconLoader.getIcon("/nodes/propertyWriteStatic.svg");
    public static final Icon Folder = IconLoader.getIcon("/nodes/folder.svg");
    public static final Icon Test = IconLoader.getIcon("/nodes/test.svg");
    public static final Icon TestGroup = IconLoader.getIcon("/nodes/testGroup.svg");

    public static final class Jsf {
      public static final Icon Component = IconLoader.getIcon("/nodes/jsf/component.svg");
    }
  }

  public static final class Graph {
    public static final Icon SnapToGrid = IconLoader.getIcon("/graph/snapToGrid.svg");
  }

  public static final class Welcome {
    public static final class Project {
      public static final Icon Remove = IconLoader.getIcon("/welcome/project/remove.svg");
      public static final Icon Remove_hover = IconLoader.getIcon("/welcome/project/remove_hover.svg");
    }
  }

  public static final class Javaee {
    public static final Icon UpdateRunningApplication = IconLoader.getIcon("/javaee/updateRunningApplication.svg");
  }

  public static final class General {
    public static final Icon Remove = IconLoader.getIcon("/general/remove.svg");
    public static final Icon Add = IconLoader.getIcon("/general/add.svg");
    public static final Icon ComboArrow = IconLoader.getIcon("/general/comboArrow.svg");
    public static final Icon ComboBoxButtonArrow = IconLoader.getIcon("/general/comboBoxButtonArrow.svg");
    public static final Icon ComboArrowLeft = IconLoader.getIcon("/general/comboArrowLeft.svg");
    public static final Icon ComboArrowLeftPassive = IconLoader.getIcon("/general/comboArrowLeftPassive.svg");
    public static final Icon Error = IconLoader.getIcon("/general/error.svg");
    public static final Icon ExclMark = IconLoader.getIcon("/general/exclMark.svg");
    public static final Icon GearPlain = IconLoader.getIcon("/general/gearPlain.svg");
    public static final Icon WarningDecorator = IconLoader.getIcon("/general/warningDecorator.svg");
    public static final Icon Settings = IconLoader.getIcon("/general/settings.svg");
    public static final Icon ProjectTab = IconLoader.getIcon("/general/projectTab.svg");
  }

  public static final class Actions {
    public static final Icon MoveDown = IconLoader.getIcon("/actions/moveDown.svg");
    public static final Icon Close = IconLoader.getIcon("/actions/close.svg");
    public static final Icon CloseNew = IconLoader.getIcon("/actions/closeNew.svg");
    public static final Icon CloseNewHovered = IconLoader.getIcon("/actions/closeNewHovered.svg");
    public static final Icon Refresh = IconLoader.getIcon("/actions/refresh.svg");
    public static final Icon Install = IconLoader.getIcon("/actions/install.svg");
    public static final Icon EditSource = IconLoader.getIcon("/actions/editSource.svg");
    public static final Icon Lightning = IconLoader.getIcon("/actions/lightning.svg");
    public static final Icon Stub = IconLoader.getIcon("/actions/stub.svg");
    public static final Icon PreviewDetails = IconLoader.getIcon("/actions/previewDetails.svg");
  }

  public static final class RunConfigurations {
    public static final Icon ConfigurationWarning = IconLoader.getIcon("/runConfigurations/configurationWarning.svg");

    public static final class TestState {
      public static final Icon Run = IconLoader.getIcon("/runConfigurations/testState/run.svg");
      public static final Icon Run_run = IconLoader.getIcon("/runConfigurations/testState/run_run.svg");
      public static final Icon Red2 = IconLoader.getIcon("/runConfigurations/testState/red2.svg");
      public static final Icon Green2 = IconLoader.getIcon("/runConfigurations/testState/green2.svg");
      public static final Icon Yellow2 = IconLoader.getIcon("/runConfigurations/testState/yellow2.svg");
    }
  }

  public static final class Toolbar {
    public static final Icon Folders = IconLoader.getIcon("/toolbar/folders.svg");
  }

  public static final class FileTypes {
    public static final Icon Aspectj = IconLoader.getIcon("/fileTypes/aspectj.svg");
    public static final Icon JavaScript = IconLoader.getIcon("/fileTypes/javaScript.svg");
    public static final Icon AS = IconLoader.getIcon("/fileTypes/as.svg");
    public static final Icon Json = IconLoader.getIcon("/fileTypes/json.svg");
  }

  public static final class Ide {
    public static final Icon Error = IconLoader.getIcon("/ide/error.svg");
    public static final Icon Link = IconLoader.getIcon("/ide/link.svg");
  }

  public static final class Providers {
    public static final Icon ApacheDerby = IconLoader.getIcon("/providers/apacheDerby.svg");
    public static final Icon Cassandra = IconLoader.getIcon("/providers/cassandra.svg");
    public static final Icon ClickHouse = IconLoader.getIcon("/providers/clickHouse.svg");
    public static final Icon DB2 = IconLoader.getIcon("/providers/dB2.svg");
    public static final Icon Exasol = IconLoader.getIcon("/providers/exasol.svg");
    public static final Icon H2 = IconLoader.getIcon("/providers/h2.svg");
    public static final Icon Hsqldb = IconLoader.getIcon("/providers/hsqldb.svg");
    public static final Icon Mysql = IconLoader.getIcon("/providers/mysql.svg");
    public static final Icon Oracle = IconLoader.getIcon("/providers/oracle.svg");
    public static final Icon Postgresql = IconLoader.getIcon("/providers/postgresql.svg");
    public static final Icon Redshift = IconLoader.getIcon("/providers/redshift.svg");
    public static final Icon SqlServer = IconLoader.getIcon("/providers/sqlServer.svg");
    public static final Icon Sqlite = IconLoader.getIcon("/providers/sqlite.svg");
    public static final Icon Sybase = IconLoader.getIcon("/providers/sybase.svg");
  }
}
