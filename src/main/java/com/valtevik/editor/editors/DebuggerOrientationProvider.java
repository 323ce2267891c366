package com.valtevik.editor.editors;

/**
 * Provides the orientation of the debugger workbooks.
 */
public interface DebuggerOrientationProvider {

  /**
   * @return true to split the workbooks side by side, false to place one below the other
   */
  boolean isVerticalSplit();
}
