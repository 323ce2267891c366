package com.valtevik.editor.editors.utils;

import com.valtevik.editor.editors.DebuggerOrientationProvider;
import com.valtevik.editor.editors.EditorAreaUtilsInterface;
import com.valtevik.editor.editors.IOxygenBaseEditor;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.internal.EditorAreaHelper;
import org.eclipse.ui.internal.EditorPane;
import org.eclipse.ui.internal.EditorReference;
import org.eclipse.ui.internal.EditorSashContainer;
import org.eclipse.ui.internal.EditorStack;
import org.eclipse.ui.internal.PartPane;
import org.eclipse.ui.internal.PartSite;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchPage;

/**
 * Class that provides some utility methods for editor area
 * (functions similar with EditorAreaUtils, but for Eclipse 3.x)
 *
 */
public class EditorAreaUtils3x implements EditorAreaUtilsInterface {

  /**
   * Logger for logging.
   */
  private static Logger logger = Logger.getLogger(EditorAreaUtils3x.class);
  
  /**
   * Default workbook id.
   */
  private String DEFAULT_WORKBOOK_ID = "DefaultEditorWorkbook";
  
  /**
   * The debugger orientation provider.
   */
  private DebuggerOrientationProvider debuggerOrientationProvider;

  /**
   * The editor area instance for Eclipse 3.x.
   */
  private static EditorSashContainer editorArea = null;
  
  /**
   * The editor area helper.
   */
  private static EditorAreaHelper editorAreaHelper = null;
  
  
  /**
   * Sets the provider used to choose the layout of the debugger workbooks
   * (horizontal vs vertical orientation).
   * 
   * @param debuggerOrientationProvider 
   */
  public void setDebuggerOrientationProvider(DebuggerOrientationProvider debuggerOrientationProvider) {
    this.debuggerOrientationProvider = debuggerOrientationProvider;
  }
  
  /**
   * Clean editor workbooks(stacks), which not contain editor/s.
   */
  public void cleanEmptyWorkbooks() {
    // With a single workbook nothing is removed, even if it is empty.
    if (getEditorArea().getEditorWorkbookCount() > 1) {
      for (Iterator iterator = getEditorArea().getEditorWorkbooks().iterator(); iterator.hasNext();) {
        EditorStack editorStack = (EditorStack) iterator.next();
        if (editorStack.getEditors() == null ||
            editorStack.getEditors().length == 0) {
          // there is no editor in this stack
          getEditorArea().remove(editorStack);
        }
      }
    }
  }

  @Override
  public String getDefaultWorkbookID() {
    return DEFAULT_WORKBOOK_ID;
  }

  @Override
  public String getActiveWorkbookID() {
    return getEditorArea().getActiveWorkbookID();
  }

  @Override
  public IEditorPart getSelectedEditor(String workbookID) {
    EditorStack stack = getEditorStack(workbookID, false);
    if (stack != null) {
      PartPane pane = stack.getSelection();
      if (pane != null) {
        IWorkbenchPartReference partRef = pane.getPartReference();
        if (partRef instanceof EditorReference) {
          EditorReference editorRef = (EditorReference) partRef;
          // Passing false returns the editor only if it is already created; a not-yet-restored
          // editor gives null.
          return editorRef.getEditor(false);
        }
      }
    }
    return null;
  }

  @Override
  public boolean isOnlyInstructionWorkbookPresent() {
    IWorkbenchPage activePage = Workbench.getInstance().getActiveWorkbenchWindow().getActivePage();
    if (activePage != null) {
      EditorAreaHelper editorPresentation = ((WorkbenchPage)activePage).getEditorPresentation();
      // True only when exactly one workbook exists and a stack with the instruction id is found.
      if (editorPresentation.getWorkbooks().size() == 1) {
        // probably this is the instruction workbook
        EditorStack instructionStack = getEditorStack("INSTRUCTION_WORKBOOK_ID", false);
        if (instructionStack != null) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public void relocateEditor(final IEditorPart editor, String workbookID, final boolean forceFocus) {
    EditorPane pane = getEditorPane(editor);
    // The pane is detached before the target stack is looked up or created, then re-added to the
    // target, which is made active first.
    getEditorArea().removeEditor(pane);
    EditorStack stack = getEditorStack(workbookID, true);
    editorArea.setActiveWorkbook(stack, true);
    editorArea.addEditor(pane, stack);
    
    // force focus
    if (forceFocus) {
      // Only when forceFocus is set is the editor's part activated on the active page.
      IWorkbenchPage page = Workbench.getInstance().getActiveWorkbenchWindow().getActivePage();
      page.activate(pane.getEditorReference().getPart(false));
    }
  }

  @Override
  public void restoreEditorStackAfterDebug() {
    IWorkbenchPage activePage = Workbench.getInstance().getActiveWorkbenchWindow().getActivePage();
    EditorAreaHelper editorPresentation = ((WorkbenchPage)activePage).getEditorPresentation();
    if (editorPresentation.getWorkbooks().size() > 1) {
      @SuppressWarnings("unchecked")
      Iterator<EditorStack> iterator = getEditorArea().getEditorWorkbooks().iterator();
      while (iterator.hasNext()) {
        EditorStack stack = iterator.next();
        if (!stack.getID().equals(DEFAULT_WORKBOOK_ID) && stack.getItemCount() > 0) {
          // integral move this content in default workbook
          EditorPane[] editorPanes = stack.getEditors();
          // Only the last pane of each stack gets focus, so a stack triggers one activation rather
          // than one per editor.
          for (int i = 0; i < editorPanes.length; i++) {
            IEditorPart part = editorPanes[i].getEditorReference().getEditor(false);
            // Only IOxygenBaseEditor parts are moved; any other editor stays in its stack, which
            // then is not empty and is kept by the cleanup.
            if (part instanceof IOxygenBaseEditor) {
              relocateEditor(part, DEFAULT_WORKBOOK_ID, i == editorPanes.length - 1);
            }
          }
        }
      }
      
      // clean stacks
      cleanEmptyWorkbooks();
    }
  }
  
  /**
   * Obtain and return the editor area instance for Eclipse 3.x.
   * @return editor area instance
   */
  private static EditorSashContainer getEditorArea()  {
    // Polls for the editor area at most 10 times, sleeping 500 ms between misses, so a caller can
    // block for about 5 seconds. The result is cached in a static field and never fetched again
    // once found; null is returned if every attempt fails.
    int countDown = 0;
    while (editorArea == null && countDown++ < 10) {
      Display.getDefault().syncExec(new Runnable() {
        
        @Override
        public void run() {
          try {
            // Any Throwable counts as "not ready yet" and leads to another attempt rather than a
            // failure.
            editorArea = (EditorSashContainer) getEditorAreaHelper().getLayoutPart();
          } catch (Throwable e) {
            logger.info("Failed to obtain the editor area... Trying again.");
          }
        }
      });
      
      if (editorArea == null) {
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          // ignored
        }
      }
    }
    
    return editorArea;
  }
  
  /**
   * Obtain and return the editor area helper for Eclipse 3.x. 
   * @return editor area helper
   */
  private static EditorAreaHelper getEditorAreaHelper() {
    if (editorAreaHelper == null) {
      // syncExec runs the lookup on the UI thread and waits for it. The helper is cached only
      // after the first non-null result.
      Display.getDefault().syncExec(new Runnable() {
        
        @Override
        public void run() {
          editorAreaHelper = 
              ((WorkbenchPage)Workbench.getInstance().getActiveWorkbenchWindow().
                  getActivePage()).getEditorPresentation();
        }
      });
    }
    
    return editorAreaHelper;
  }

  private EditorStack createInstructionWorkbook() {
    // add it split right of or below the default workbook
    // getEditorArea() is evaluated first, so the static editorArea field is set before
    // editorArea.getPage() in the next argument.
    EditorStack stack = EditorStack.newEditorWorkbook(getEditorArea(), editorArea.getPage());
    stack.setID("INSTRUCTION_WORKBOOK_ID");
    // Splits the default workbook in half, creating it first if needed. The new stack goes right
    // of it for a vertical split, otherwise below it. This needs the orientation provider to be
    // set.
    editorArea.add(stack, 
        debuggerOrientationProvider.isVerticalSplit() ? 
            IPageLayout.RIGHT : IPageLayout.BOTTOM, 
        0.50f, 
        getEditorStack(DEFAULT_WORKBOOK_ID, true));
    return stack;
  }

  /**
   * Create the default workbook.
   * @return default workbook
   */
  private EditorStack createDefaultWorkbook() {
    EditorStack defaultStack = EditorStack.newEditorWorkbook(getEditorArea(), editorArea.getPage());
    defaultStack.setID(DEFAULT_WORKBOOK_ID);
    // If the instruction workbook exists, the default one is placed left of or above it. Otherwise
    // it is added without a position.
    EditorStack base = getEditorStack("INSTRUCTION_WORKBOOK_ID", false);
    if (base != null) {
      editorArea.add(defaultStack, 
          debuggerOrientationProvider.isVerticalSplit() ? 
              IPageLayout.LEFT : IPageLayout.TOP, 
          0.50f, 
          base);
    } else {
      editorArea.add(defaultStack);
    }
    return defaultStack;
  }
  
  /**
   * Obtain and return the editor stack with the given id (workbookID).
   * @param workbookID editor stack id 
   * @param create create the editor stack if not exists
   * @return the editor stack with the given id
   */
  private EditorStack getEditorStack(String workbookID, boolean create) {    
    // Also initializes editorArea, which the creation branches below use directly.
    Iterator<EditorStack> iterator = getEditorArea().getEditorWorkbooks().iterator();
    while (iterator.hasNext()) {
      EditorStack stack = iterator.next();
      if (stack.getID().equals(workbookID)) {
        return stack;
      }
    }
    
    // not found
    if (!create) {
      return null;
    }
    
    if (workbookID.equals("INSTRUCTION_WORKBOOK_ID")) {
      // instruction workbook
      return createInstructionWorkbook();
    } else if (workbookID.equals(DEFAULT_WORKBOOK_ID)) {
      // default workbook
      return createDefaultWorkbook();
    } else {
      // any other workbook
      EditorStack stack = EditorStack.newEditorWorkbook(editorArea, editorArea.getPage());
      stack.setID(workbookID);
      editorArea.add(stack);
      return stack;
    }
  }
  
  /**
   * Return the editor pane for the given editor. 
   * @param editor given editor 
   * @return the editor pane for the editor
   */
  private static EditorPane getEditorPane(IEditorPart editor) {
    // Assumes the editor's site is a PartSite whose pane is an EditorPane; any other kind fails
    // the cast.
    return (EditorPane) ((PartSite) editor.getEditorSite()).getPane();
  }
}
