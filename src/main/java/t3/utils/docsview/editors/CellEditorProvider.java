package t3.utils.docsview.editors;

import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.standalone.StandaloneEditor;
import t3.utils.document.FieldType;

/**
 * Makes the value editors of the field types.
 */
public interface CellEditorProvider {

    /**
     * @return a new editor in the parent for values of the type
     */
    StandaloneEditor createStandaloneEditor(FieldType type, Composite parent);
}
