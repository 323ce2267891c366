package com.valtevik.editor.example;

import com.valtevik.editor.editors.DebuggerOrientationProvider;
import com.valtevik.editor.editors.IOxygenBaseEditor;
import com.valtevik.editor.editors.utils.EditorAreaUtils3x;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.internal.ErrorEditorPart;
import org.eclipse.ui.internal.PartSite;
import org.eclipse.ui.internal.part.NullEditorInput;

/**
 * The example: an application, its workbench advisor and its perspective, which lays out the
 * editors named on its command line with EditorAreaUtils3x in the orientation that it names.
 */
public class Example extends WorkbenchAdvisor
    implements IApplication, IPerspectiveFactory, DebuggerOrientationProvider {

  /** Runs tasks on the UI thread once the workbench is up. */
  public static Executor ui;

  /** The command line. */
  private String[] args;

  /** An editor of the plug-in's own type that shows nothing. */
  public static class Editor extends ErrorEditorPart implements IOxygenBaseEditor {
  }

  /**
   * @param args vertical or horizontal, a workbook id and editor names
   * @throws Exception if the framework fails
   */
  public static void main(String[] args) throws Exception {
    if (args.length < 3) {
      System.out.println("usage: vertical|horizontal WORKBOOK_ID EDITOR_NAME...");
    } else {
      run(args);
    }
  }

  /**
   * Starts the workbench with the bundles on the class path and returns when it closes.
   * @param args the example's command line, or none to leave the workbench open
   * @throws Exception if the framework fails
   */
  public static void run(String... args) throws Exception {
    StringBuilder bundles = new StringBuilder();
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      URL manifest = new URLClassLoader(new URL[] {new File(entry).toURI().toURL()}, null).findResource("META-INF/MANIFEST.MF");
      String name = manifest == null ? null
          : new Manifest(manifest.openStream()).getMainAttributes().getValue("Bundle-SymbolicName");
      if (name != null && !name.startsWith("org.eclipse.osgi")) {
        name = name.split(";")[0];
        bundles.append(",reference:file:").append(entry).append(name.equals("org.eclipse.equinox.common") ? "@2:start"
            : name.equals("org.eclipse.core.runtime") ? "@start" : "");
      }
    }
    // the parent class loader gives the tests' bundle JUnit from the class path
    String[] settings = {"osgi.bundles", bundles.substring(1), "osgi.java.profile", "JavaSE-1.6.profile",
        "org.osgi.framework.executionenvironment", "J2SE-1.3,J2SE-1.4,J2SE-1.5,JavaSE-17",
        "osgi.parentClassloader", "fwk", "org.osgi.framework.bootdelegation", "org.junit.*",
        "osgi.configuration.area", "target/eclipse", "osgi.instance.area", "target/eclipse",
        "osgi.clean", "true", "osgi.ws", "gtk", "eclipse.application", "com.valtevik.editor.example.app"};
    for (int i = 0; i < settings.length; i += 2) {
      System.setProperty(settings[i], settings[i + 1]);
    }
    EclipseStarter.run(args, null);
  }

  /**
   * @param names editor names, whose extensions choose the editor types
   * @return the editors opened
   */
  public static IEditorPart[] open(String... names) {
    IEditorPart[] editors = new IEditorPart[names.length];
    try {
      for (int i = 0; i < names.length; i++) {
        final String name = names[i];
        editors[i] = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(new NullEditorInput() {
          @Override
          public String getName() {
            return name;
          }
        }, PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(name).getId());
      }
    } catch (PartInitException e) {
      throw new IllegalStateException(e);
    }
    return editors;
  }

  /**
   * @param editor an editor
   * @return its bounds on screen once laid out, or null if it is hidden
   */
  public static Rectangle bounds(IEditorPart editor) {
    Control control = ((PartSite) editor.getSite()).getPane().getControl();
    while (control.getDisplay().readAndDispatch()) {
      // lays the editors out
    }
    return control.isVisible() ? control.getDisplay().map(control.getParent(), null, control.getBounds()) : null;
  }

  /**
   * Prints the workbooks, the editors that they show and the bounds of each editor.
   * @param utils the utilities
   * @param editors the editors
   */
  private void print(EditorAreaUtils3x utils, IEditorPart[] editors) {
    System.out.println("active workbook: " + utils.getActiveWorkbookID());
    for (String id : new String[] {utils.getDefaultWorkbookID(), args[1]}) {
      IEditorPart selected = utils.getSelectedEditor(id);
      System.out.println("selected in " + id + ": " + (selected == null ? null : selected.getTitle()));
    }
    System.out.println("only instruction workbook: " + utils.isOnlyInstructionWorkbookPresent());
    for (IEditorPart editor : editors) {
      System.out.println(editor.getTitle() + ": " + bounds(editor));
    }
  }

  @Override
  public Object start(IApplicationContext context) {
    args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
    return Integer.valueOf(PlatformUI.createAndRunWorkbench(PlatformUI.createDisplay(), this));
  }

  @Override
  public void stop() {
  }

  @Override
  public String getInitialWindowPerspectiveId() {
    return "com.valtevik.editor.example";
  }

  @Override
  public boolean isVerticalSplit() {
    return args[0].equals("vertical");
  }

  @Override
  public void postStartup() {
    ui = new Executor() {
      @Override
      public void execute(Runnable task) {
        Display.getDefault().syncExec(task);
      }
    };
    if (args.length > 0) {
      EditorAreaUtils3x utils = new EditorAreaUtils3x();
      utils.setDebuggerOrientationProvider(this);
      IEditorPart[] editors = open(Arrays.copyOfRange(args, 2, args.length));
      utils.relocateEditor(editors[editors.length - 1], args[1], true);
      print(utils, editors);
      utils.restoreEditorStackAfterDebug();
      print(utils, editors);
      PlatformUI.getWorkbench().close();
    }
  }

  @Override
  public void createInitialLayout(IPageLayout layout) {
  }
}
