package com.valtevik.editor.editors;

import org.eclipse.ui.IEditorPart;

/**
 * The type of the plug-in's own editors.
 */
public interface IOxygenBaseEditor extends IEditorPart {
}
