package com.valtevik.editor.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valtevik.editor.editors.DebuggerOrientationProvider;
import com.valtevik.editor.editors.utils.EditorAreaUtils3x;

import java.util.List;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPage;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The jobs of EditorAreaUtils3x, on the UI thread of the workbench that the example starts.
 */
@RunWith(InWorkbench.class)
public class EditorAreaUtils3xIT implements DebuggerOrientationProvider {

  /** The default workbook id. */
  private static final String DEFAULT = "DefaultEditorWorkbook";

  /** The instruction workbook id. */
  private static final String INSTRUCTION = "INSTRUCTION_WORKBOOK_ID";

  /** The split that the test answers as the orientation provider. */
  private boolean vertical;

  /** The class under test. */
  private EditorAreaUtils3x utils = new EditorAreaUtils3x();

  @Override
  public boolean isVerticalSplit() {
    return vertical;
  }

  /** @return the workbench page */
  private static IWorkbenchPage page() {
    return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
  }

  /** @return the workbooks */
  private static List<?> workbooks() {
    return ((WorkbenchPage) page()).getEditorPresentation().getWorkbooks();
  }

  /**
   * Closes every editor, which leaves the default workbook alone, and opens the given ones.
   * @param names the editor names
   * @return the editors
   */
  private IEditorPart[] open(String... names) {
    utils.setDebuggerOrientationProvider(this);
    page().closeAllEditors(false);
    return Example.open(names);
  }

  /**
   * @param first an editor
   * @param second an editor that must be right of the first for a vertical split, else below it
   */
  private void assertSplit(IEditorPart first, IEditorPart second) {
    Rectangle left = Example.bounds(first);
    Rectangle right = Example.bounds(second);
    assertEquals(vertical, right.x > left.x);
    assertEquals(!vertical, right.y > left.y);
  }

  /**
   * The instruction workbook is split off right or below, the default one is created again
   * left or above it, and another id gets a workbook of its own; focus only when forced.
   */
  @Test
  public void relocateEditor() {
    IEditorPart[] editors = null;
    for (boolean split : new boolean[] {true, false}) {
      vertical = split;
      editors = open("a.xml", "b.xml");
      utils.relocateEditor(editors[0], INSTRUCTION, true);
      assertEquals(INSTRUCTION, utils.getActiveWorkbookID());
      assertSame(editors[0], page().getActiveEditor());
      assertSplit(editors[1], editors[0]);

      utils.relocateEditor(editors[1], INSTRUCTION, false);
      assertEquals(1, workbooks().size());
      utils.relocateEditor(editors[1], DEFAULT, false);
      assertEquals(DEFAULT, utils.getActiveWorkbookID());
      assertSame(editors[0], page().getActiveEditor());
      assertSplit(editors[1], editors[0]);
    }
    utils.relocateEditor(editors[0], "Other", false);
    assertEquals("Other", utils.getActiveWorkbookID());
    assertSame(editors[0], utils.getSelectedEditor("Other"));
  }

  /** The default and the active workbook, and the editor that a workbook shows. */
  @Test
  public void readEditorArea() {
    IEditorPart[] editors = open("a.xml", "b.xml");
    assertEquals(DEFAULT, utils.getDefaultWorkbookID());
    assertEquals(DEFAULT, utils.getActiveWorkbookID());
    assertSame(editors[1], utils.getSelectedEditor(DEFAULT));
    assertNull(utils.getSelectedEditor(INSTRUCTION));
  }

  /** True only once every editor is in the instruction workbook. */
  @Test
  public void onlyInstructionWorkbookPresent() {
    IEditorPart[] editors = open("a.xml", "b.xml");
    assertFalse(utils.isOnlyInstructionWorkbookPresent());
    utils.relocateEditor(editors[0], INSTRUCTION, false);
    assertFalse(utils.isOnlyInstructionWorkbookPresent());
    utils.relocateEditor(editors[1], INSTRUCTION, false);
    assertTrue(utils.isOnlyInstructionWorkbookPresent());
  }

  /** The plug-in's editors go back, the last with focus; a plain editor stays. */
  @Test
  public void restoreEditorStackAfterDebug() {
    IEditorPart[] editors = open("a.xml", "b.txt", "c.xml");
    utils.relocateEditor(editors[1], INSTRUCTION, false);
    utils.relocateEditor(editors[2], INSTRUCTION, false);
    page().activate(editors[0]);
    utils.restoreEditorStackAfterDebug();
    assertSame(editors[2], utils.getSelectedEditor(DEFAULT));
    assertSame(editors[2], page().getActiveEditor());
    assertSame(editors[1], utils.getSelectedEditor(INSTRUCTION));
  }

  /** An empty workbook is removed, but a single one is kept. */
  @Test
  public void cleanEmptyWorkbooks() {
    IEditorPart[] editors = open("a.xml");
    utils.relocateEditor(editors[0], INSTRUCTION, false);
    assertEquals(2, workbooks().size());
    utils.cleanEmptyWorkbooks();
    assertTrue(utils.isOnlyInstructionWorkbookPresent());
    page().closeAllEditors(false);
    List<?> single = workbooks();
    utils.cleanEmptyWorkbooks();
    assertEquals(single, workbooks());
  }
}
