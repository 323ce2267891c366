package com.valtevik.editor.editors;

import org.eclipse.ui.IEditorPart;

/**
 * Lays out the editor area while debugging.
 */
public interface EditorAreaUtilsInterface {

  /** @return the id of the default workbook */
  String getDefaultWorkbookID();

  /** @return the id of the active workbook */
  String getActiveWorkbookID();

  /**
   * @param workbookID a workbook id
   * @return the editor that the workbook shows, or null
   */
  IEditorPart getSelectedEditor(String workbookID);

  /** @return true if the instruction workbook is the only one */
  boolean isOnlyInstructionWorkbookPresent();

  /**
   * Moves an editor into a workbook, created if needed.
   * @param editor the editor
   * @param workbookID the workbook id
   * @param forceFocus true to activate the editor
   */
  void relocateEditor(IEditorPart editor, String workbookID, boolean forceFocus);

  /** Moves the editors back into the default workbook after debugging. */
  void restoreEditorStackAfterDebug();
}
