/*
 * Builds one row of a MongoDB query builder: a field path, an optional modifier (not, elemMatch),
 * an operator, and a value area whose widgets are rebuilt whenever the operator or value type
 * changes. The operator combo drives searchOpSelected, which picks one of three builders:
 * createEditor for typed single or range values, createTextIndexEditor for text search, or
 * createTypesList for type checks. Each builder first disposes every value widget held in the
 * shared fields, so only one set lives in valueEditorContainer at a time. getJson later reads the
 * combos and whichever widgets exist to produce the JSON fragment for this criterion. Every user
 * change is reported through actionHandler.searchCriteriaChanged, and rebuilds also call
 * searchItemHeightChanged because the row's height may change.
 */
package t3.dataman.mongodb.gui.querybuilder;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

import t3.dataman.gui.indexmanager.IndexInfo;
import t3.utils.DBValueConverter;
import t3.utils.docsview.TypeIconTreeLabelProvider;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.standalone.StandaloneDialogCellEditor;
import t3.utils.docsview.editors.standalone.StandaloneEditor;
import t3.utils.docsview.editors.standalone.StandaloneTextCellEditor;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

/**
 * Displays a search criteria to build a MongoDB query.
 */
public class SearchCriteriaPanel extends SearchItemPanel
{
	/**
	 * Holds the dotted field path typed or dropped by the user; getJson writes it between double
	 * quotes without escaping.
	 */
	protected final Text searchField;
	protected final Composite valueEditorContainer;
	/**
	 * searchOpMods picks the wrapper ($not, $elemMatch or both) and searchOps the comparison;
	 * getJson reads both by their display text, so the OP_ constants must stay in step with the
	 * strings it compares.
	 */
	protected final Combo searchOpMods, searchOps;
	protected final DBValueConverter dbValueConverter;
	protected final CellEditorProvider cellEditorProvider;
	protected final Field field;
	
	/**
	 * Lower (or only) value editor; null while the type list is shown.
	 */
	protected StandaloneEditor editor = null;
	protected Label lblRangeSep = null;
	/**
	 * Upper bound editor, created only for the four range operators; lblRangeSep is the "-" label
	 * between the two editors.
	 */
	protected StandaloneEditor editorCeil = null;
	protected Combo comboTypes = null, comboTextLang = null;
	/**
	 * isShowingValueEditor is true while a single-value comparison (==, >, >=, <, <=) is active
	 * and isShowingRange while a range operator is active; searchOpSelected uses them to avoid
	 * rebuilding, and so losing, an editor when switching within the same group.
	 */
	protected boolean isShowingRange = false, isShowingValueEditor = false;
	protected Menu typesPopup = null;
	/**
	 * Type the value editor currently edits; getJson uses it to choose between the editor's raw
	 * text and a JSON serialization of its value.
	 */
	protected FieldType selEditorType;
	
	protected static final String OP_MOD_NONE = "";
	protected static final String OP_MOD_NOT = "not";
	protected static final String OP_MOD_ELEM_MATCH = "elemMatch";
	protected static final String OP_MOD_NOT_ELEM_MATCH = "not elemMatch";
	
	protected static final String OP_EXISTS = "exists";
	protected static final String OP_CONTAINS = "contains";
	protected static final String OP_STARTS_WITH = "starts with";
	protected static final String OP_ENDS_WITH = "ends with";
	protected static final String OP_EQUALS = "==";
	protected static final String OP_NE = "!=";
	protected static final String OP_IN = "in";
	protected static final String OP_NIN = "nin";
	protected static final String OP_ALL = "all";
	protected static final String OP_GT = ">";
	protected static final String OP_GTE = ">=";
	protected static final String OP_LT = "<";
	protected static final String OP_LTE = "<=";
	protected static final String OP_LELE = "<= ... <=";
	protected static final String OP_LTLE = "< ... <=";
	protected static final String OP_LELT = "<= ... <";
	protected static final String OP_LTLT = "< ... <";
	protected static final String OP_TYPE = "has type";
	protected static final String OP_CUSTOM = "(custom)";
	protected static final String OP_TEXT_SEARCH = "text search";
	
	/**
	 * Types the value editor supports; any other field type is edited as UNDEFINED, which means
	 * free text.
	 */
	protected static final ArrayList<FieldType> editableTypes = new ArrayList<FieldType>();
	static {
		editableTypes.add(FieldType.STRING);
		editableTypes.add(FieldType.SYMBOL);
		editableTypes.add(FieldType.NUMBER);
		editableTypes.add(FieldType.NUMBER_INT);
		editableTypes.add(FieldType.NUMBER_LONG);
		editableTypes.add(FieldType.DATE);
		editableTypes.add(FieldType.TIMESTAMP);
		editableTypes.add(FieldType.OBJECT_ID);
		editableTypes.add(FieldType.BOOLEAN);
		editableTypes.add(FieldType.REGEX);
		editableTypes.add(FieldType.UNDEFINED);
		editableTypes.add(FieldType.BINARY);
	}
	
	protected static JsonParserMongoDB jsonParser = new JsonParserMongoDB();  
	/**
	 * Opens the type popup menu; its icon shows the current editor type and it is disabled while
	 * the type list is shown.
	 */
	protected final Button btnSelectEditorType;
	
	
	/**
	 * Creates a new item panel.
	 * 
	 * @param parent The parent container.
	 * @param actionHandler The action handler for the search panel containing this item panel.
	 * @param indentLevel The item's indentation level: 0 = root, 1 = first child of the root, etc.
	 */
	public SearchCriteriaPanel(Composite parent, final ActionHandler actionHandler, final Field field, 
			DBValueConverter dbValueConverter, CellEditorProvider cellEditorProvider, int indentLevel)
	{
		// The superclass supplies indentationContainer, actionHandler and indentLevel, which are
		// used throughout below.
		super(parent, actionHandler, indentLevel);
		this.dbValueConverter = dbValueConverter;
		this.cellEditorProvider = cellEditorProvider;
		this.field = field;
		
		//store field type and initialize editor type selection
		setSelEditorType(field.getType());

		//search field name
		Label lblField = new Label(indentationContainer, SWT.NONE);
		lblField.setText("Field:");
		
		Composite fieldContainer = new Composite(indentationContainer, SWT.NONE);
		fieldContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout glFieldContainer = new GridLayout(3, false);
		glFieldContainer.marginWidth = 0;
		glFieldContainer.marginRight = 0;
		glFieldContainer.marginLeft = 0;
		glFieldContainer.marginHeight = 0;
		glFieldContainer.marginBottom = 0;
		glFieldContainer.marginTop = 0;
		glFieldContainer.horizontalSpacing = 5;
		fieldContainer.setLayout(glFieldContainer);
		
		searchField = new Text(fieldContainer, SWT.BORDER);
		searchField.setText(field.getPathName());
		searchField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		searchField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				actionHandler.searchCriteriaChanged();
			}
		});
		prepareDropTarget();
		
		final Label btnRemove = Components.createIconButton(fieldContainer);
		btnRemove.setImage(ImageSource.getImage("/t3/utils/fc/16x16/bullet_delete.png"));
		btnRemove.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		btnRemove.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// A mouse-up while the label's data equals "exited" is ignored, so releasing the
				// button in that state removes nothing.
				if ("exited".equals(btnRemove.getData())) return;
				actionHandler.removeSearchItem(SearchCriteriaPanel.this);
			}
		});
		
		//operation selection
		Label lblOps = new Label(indentationContainer, SWT.NONE);
		lblOps.setText("Ops:");
		
		Composite opsContainer = new Composite(indentationContainer, SWT.NONE);
		opsContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout glOpsContainer = new GridLayout(2, false);
		glOpsContainer.marginWidth = 0;
		glOpsContainer.marginRight = 0;
		glOpsContainer.marginLeft = 0;
		glOpsContainer.marginHeight = 0;
		glOpsContainer.marginBottom = 0;
		glOpsContainer.marginTop = 0;
		opsContainer.setLayout(glOpsContainer);
		
		searchOpMods = new Combo(opsContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
		searchOpMods.add(OP_MOD_NONE);
		searchOpMods.add(OP_MOD_NOT);
		searchOpMods.add(OP_MOD_ELEM_MATCH);
		searchOpMods.add(OP_MOD_NOT_ELEM_MATCH);
		searchOpMods.select(0);
		// Starts with the empty modifier, which adds no wrapper in getJson.
		searchOpMods.setText(OP_MOD_NONE);
		searchOpMods.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		searchOpMods.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				actionHandler.searchCriteriaChanged();
			}
		});
		
		searchOps = new Combo(opsContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
		searchOps.add(OP_EXISTS);
		searchOps.add(OP_CONTAINS);
		searchOps.add(OP_STARTS_WITH);
		searchOps.add(OP_ENDS_WITH);
		searchOps.add(OP_EQUALS);
		searchOps.add(OP_NE);
		searchOps.add(OP_IN);
		searchOps.add(OP_NIN);
		searchOps.add(OP_ALL);
		searchOps.add(OP_GT);
		searchOps.add(OP_GTE);
		searchOps.add(OP_LT);
		searchOps.add(OP_LTE);
		searchOps.add(OP_LELE);
		searchOps.add(OP_LTLE);
		searchOps.add(OP_LELT);
		searchOps.add(OP_LTLT);
		searchOps.add(OP_TYPE);
		searchOps.add(OP_CUSTOM);
		searchOps.add(OP_TEXT_SEARCH);
		// The select indices must match the add order above: 0 is "exists" and 4 is "==". A field
		// whose type is not editable therefore starts with an existence check rather than an
		// equality test.
		if(selEditorType == FieldType.UNDEFINED) {
			searchOps.setText(OP_EXISTS);
			searchOps.select(0);
		} else {
			searchOps.setText(OP_EQUALS);
			searchOps.select(4);
		}
		searchOps.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		searchOps.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				searchOpSelected();
			}
		});
		
		
		// value editor ...
		Label lblValue = new Label(indentationContainer, SWT.NONE);
		lblValue.setText("Value:");
		
		// ... and editor container with editor type selection button
		Composite editorContainer = new Composite(indentationContainer, SWT.NONE);
		editorContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout glEditorContainer = new GridLayout(2, false);
		glEditorContainer.marginWidth = 0;
		glEditorContainer.marginRight = 0;
		glEditorContainer.marginLeft = 0;
		glEditorContainer.marginHeight = 0;
		glEditorContainer.marginBottom = 0;
		glEditorContainer.marginTop = 0;
		glEditorContainer.horizontalSpacing = 2;
		editorContainer.setLayout(glEditorContainer);
		
		btnSelectEditorType = new Button(editorContainer, SWT.FLAT);
		btnSelectEditorType.setSelection(true);
		btnSelectEditorType.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		btnSelectEditorType.setToolTipText("Select the value type to enter here");
		typesPopup = new Menu(btnSelectEditorType);
		// One checkable item per editable type; choosing one rebuilds the editor for that type
		// with the field's value converted to it, keeping the current range mode.
		for (final FieldType type : SearchCriteriaPanel.editableTypes) {
			MenuItem mnType = new MenuItem(typesPopup, SWT.CHECK);
			if (type == FieldType.NUMBER) mnType.setText("Number"); 
			else mnType.setText(type.toString());
			final FieldType currType = type;
			mnType.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					selEditorType = currType;
					createEditor(currType);
					btnSelectEditorType.setImage(TypeIconTreeLabelProvider.getImage(currType));
					actionHandler.searchCriteriaChanged();
				}
			});
		}
		typesPopup.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				// Checks only the item whose label equals selEditorType.toString(), so the popup
				// marks the active type.
				MenuItem[] items = typesPopup.getItems();
				for (int i = 0; i < items.length; i++) {
					if (items[i].getText().equals(selEditorType.toString())) items[i].setSelection(true);
					else items[i].setSelection(false);
				}
			}
		});
		btnSelectEditorType.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String op = searchOps.getText();
				// For list, regex, custom, text and exists operators the value type is fixed by
				// searchOpSelected, so the popup is not offered.
				if (op.equals(OP_NIN) || op.equals(OP_IN) || op.equals(OP_ALL) || op.equals(OP_EXISTS) ||
						op.equals(OP_CONTAINS) || op.equals(OP_STARTS_WITH) || op.equals(OP_ENDS_WITH) || 
						op.equals(OP_CUSTOM) || op.equals(OP_TEXT_SEARCH)) 
					return;
				typesPopup.setVisible(true);
			}
		});
		
		valueEditorContainer = new Composite(editorContainer, SWT.NONE);
		valueEditorContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Three columns so a range can lay out lower editor, "-" separator and upper editor side
		// by side; single editors span all three.
		glEditorContainer = new GridLayout(3, false);
		glEditorContainer.marginWidth = 0;
		glEditorContainer.marginRight = 0;
		glEditorContainer.marginLeft = 0;
		glEditorContainer.marginHeight = 0;
		glEditorContainer.marginBottom = 0;
		glEditorContainer.marginTop = 0;
		valueEditorContainer.setLayout(glEditorContainer);
		
		// init with the currently selected operation, which will also initialize the required editor widgets
		searchOpSelected(); 
	}
	
	protected void prepareDropTarget()
	{
		// Captured before any highlighting so dragLeave can restore the field's normal background.
		final Color txtBackground = searchField.getBackground();
		
		int operations = DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT;
		DropTarget dropTarget = new DropTarget(searchField, operations);

		final TextTransfer textTransfer = TextTransfer.getInstance();
		Transfer[] types = new Transfer[] { textTransfer };
		dropTarget.setTransfer(types);

		dropTarget.addDropListener(new DropTargetAdapter() {
			@Override
			public void dragEnter(DropTargetEvent event) {
				// The field is highlighted only for text drags, the sole transfer type registered
				// above.
				if (textTransfer.isSupportedType(event.currentDataType)) searchField.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
			}
			
			@Override
			public void dragLeave(DropTargetEvent event) {
				searchField.setBackground(txtBackground);
			}

			@Override
			public void drop(DropTargetEvent event) {
				if (textTransfer.isSupportedType(event.currentDataType)) {
					String text = (String) event.data;
					if (actionHandler.getOwner().getDragField(text) == null) return; // only accept field names from the document viewer
					// Setting the text fires the modify listener, so a successful drop also
					// reports a criteria change.
					searchField.setText(text);
				}
			}
		});
	}

	public void focusOnSearchField() {
		searchField.setFocus();
	}
	
	public void focusOnValueField() {
		// The editor is null while the "has type" list is shown, in which case nothing gets focus.
		if (editor != null) editor.setFocus();
	}
	
	//
	// private methods
	//
	private void searchOpSelected() {
		// Returns early when the combo has no selection, leaving the current widgets untouched.
		int index = searchOps.getSelectionIndex();
		if (index == -1) return;
		String op = searchOps.getItem(index);

		// Switching between two single-value operators (say "==" to ">") matches no branch, so the
		// existing editor and its contents stay; only the change notification at the end fires.
		if ((op.equals(OP_EQUALS) || op.equals(OP_GT) || op.equals(OP_GTE) || op.equals(OP_LT) || op.equals(OP_LTE)) && 
				!isShowingValueEditor) {
			isShowingRange = false;
			isShowingValueEditor = true;
			// With no editor yet, the type is reset from the field and the editor is seeded with
			// the field's value; otherwise the current value carries over into the new layout.
			if (editor == null) {
				setSelEditorType(field.getType());
				createEditor(selEditorType);
			} else {
				createEditor(selEditorType, editor.getValue(), isShowingRange);
			}
		} else if ((op.equals(OP_LELE) || op.equals(OP_LELT) || op.equals(OP_LTLE) || op.equals(OP_LTLT)) &&
				!isShowingRange) {
			isShowingRange = true;
			isShowingValueEditor = false;
			if (editor == null) {
				setSelEditorType(field.getType());
				createEditor(selEditorType);
			} else {
				// Coming from a single editor, its value seeds both the lower and the upper editor
				// of the range.
				createEditor(selEditorType, editor.getValue(), isShowingRange);
			}
		} else if (op.equals(OP_EXISTS)) {
			isShowingRange = false;
			isShowingValueEditor = false;
			// Existence is edited as a boolean that starts as true.
			selEditorType = FieldType.BOOLEAN;
			createEditor(FieldType.BOOLEAN, new Boolean(true), false);
		} else if (op.equals(OP_IN) || op.equals(OP_NIN) || op.equals(OP_ALL) || op.equals(OP_CUSTOM)) {
			isShowingRange = false;
			isShowingValueEditor = false;
			// List and custom operators take free text, so the editor type becomes UNDEFINED and
			// the previous value is carried over as a string.
			selEditorType = FieldType.UNDEFINED;
			if (editor == null) {
				createEditor(FieldType.UNDEFINED, getFieldValueAsString(), false);
			} else {
				createEditor(FieldType.UNDEFINED, String.valueOf(editor.getValue()), false);
			}
		} else if (op.equals(OP_CONTAINS) || op.equals(OP_STARTS_WITH) || op.equals(OP_ENDS_WITH)) {
			isShowingRange = false;
			isShowingValueEditor = false;
			// Substring operators always search text, so the value becomes a string editor.
			selEditorType = FieldType.STRING;
			if (editor == null) {
				createEditor(FieldType.STRING);
			} else {
				createEditor(FieldType.STRING, String.valueOf(editor.getValue()), false);
			}
		} else if (op.equals(OP_TEXT_SEARCH)) {
			isShowingRange = false;
			isShowingValueEditor = false;
			selEditorType = FieldType.STRING;
			// Any previous value is dropped; text search starts empty.
			createTextIndexEditor("");
		} else if (op.equals(OP_TYPE)) {
			isShowingRange = false;
			isShowingValueEditor = false;
			// selEditorType is left as it was, so leaving the type list restores the previous
			// editor type.
			createTypesList();
		}
		
		actionHandler.searchCriteriaChanged();
	}
	
	
	private void setSelEditorType(FieldType type)
	{
		// Example: an ARRAY field is not editable, so the editor falls back to UNDEFINED and the
		// value is typed as free text.
		if(SearchCriteriaPanel.editableTypes.contains(type)) {
			selEditorType = type;
		} else {
			selEditorType = FieldType.UNDEFINED;
		}
	}


	/**
	 * Produces the initial free-text value for list and custom operators. Int, long and undefined
	 * values use toString, other editable types their JSON serialization, and non-editable types
	 * an empty string.
	 */
	private Object getFieldValueAsString() {
		String value = "";
		if(field.getType() == FieldType.NUMBER_INT ||
				field.getType() == FieldType.NUMBER_LONG ||
				field.getType() == FieldType.UNDEFINED) {
			value = field.getValue().toString();
		} else {
			if(SearchCriteriaPanel.editableTypes.contains(field.getType())) {
				value = dbValueConverter.getJsonSerializer().serialize(field.getValue()).text;
			}
		}
		return value;
	}


	/**
	 * Derives the initial editor value from the field, converting between the three numeric types.
	 * Examples: an int field of 7 becomes the Double 7.0 for NUMBER, a NUMBER field of 3.9 becomes
	 * 3 for NUMBER_INT or NUMBER_LONG because the cast truncates, and a long outside int range
	 * wraps under Java narrowing. For non-numeric types the value is used only when the type
	 * matches the field's; otherwise the editor starts with null.
	 */
	private void createEditor(FieldType type) {
		Object value = null;
		if (type == FieldType.NUMBER) {
			if (field.getType() == FieldType.NUMBER_INT) {
				int i = ((Integer)field.getValue()).intValue();
				value = new Double(i);
			} else if (field.getType() == FieldType.NUMBER_LONG) {
				long l = ((Long)field.getValue()).longValue();
				value = new Double(l);
			} else if (field.getType() == FieldType.NUMBER) {
				value = field.getValue();
			}
		} else if (type == FieldType.NUMBER_LONG) {
			if (field.getType() == FieldType.NUMBER_INT) {
				int i = ((Integer)field.getValue()).intValue();
				value = new Long(i);
			} else if (field.getType() == FieldType.NUMBER) {
				double d = ((Double)field.getValue()).doubleValue();
				value = new Long((long) d);
			} else if (field.getType() == FieldType.NUMBER_LONG) {
				value = field.getValue();
			}
		} else if (type == FieldType.NUMBER_INT) {
			if (field.getType() == FieldType.NUMBER_LONG) {
				long l = ((Long)field.getValue()).longValue();
				value = new Integer((int) l);
			} else if (field.getType() == FieldType.NUMBER) {
				double d = ((Double)field.getValue()).doubleValue();
				value = new Integer((int) d);
			} else if (field.getType() == FieldType.NUMBER_INT) {
				value = field.getValue();
			}
		} else if (type == field.getType()) {
			value = field.getValue();
		}
		// Keeps the current range mode, so choosing a type while a range is shown rebuilds both
		// editors.
		createEditor(type, value, isShowingRange);
	}


	// 
	// private methods
	//
	
	/**
	 * Dynamically creates standalone value editor with the given type in the {@linkplain #valueEditorContainer} and sets 
	 * the given value; if a range should be specified (range operators such as '<= ... <='), a second editor and a 
	 * label with a '-' is created as well.
	 */
	private void createEditor(FieldType type, Object value, boolean isRange) {
		// All value widgets are disposed and nulled first; getJson relies on null to know which
		// widgets are active.
		if (editor != null) {
			editor.dispose();
			editor = null;
		}
		if (editorCeil != null) {
			editorCeil.dispose();
			editorCeil = null;
		}
		if (lblRangeSep != null) {
			lblRangeSep.dispose();
			lblRangeSep = null;
		}
		if (comboTypes != null) {
			comboTypes.dispose();
			comboTypes = null;
		}
		if (comboTextLang != null) {
			comboTextLang.dispose();
			comboTextLang = null;
		}
		
		// Re-enabled because createTypesList disables it.
		btnSelectEditorType.setEnabled(true);
		
		if (SearchCriteriaPanel.editableTypes.contains(type)) {
			if(type == FieldType.UNDEFINED) {
				// UNDEFINED has no typed editor of its own, so it is edited as plain text.
				editor = cellEditorProvider.createStandaloneEditor(FieldType.STRING, valueEditorContainer);
			} else {
				editor = cellEditorProvider.createStandaloneEditor(type, valueEditorContainer);
			}
			editor.setValue(value);
			if (editor instanceof StandaloneTextCellEditor) {
				final StandaloneTextCellEditor txtEditor = (StandaloneTextCellEditor) editor;
				txtEditor.getText().addModifyListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent e) {
						actionHandler.searchCriteriaChanged();
					}
				});
				txtEditor.getText().addKeyListener(new KeyAdapter() {
					@Override
					public void keyPressed(KeyEvent e) {
						// Pressing Enter in a value field starts the search directly.
						if (e.keyCode == SWT.CR) {
							actionHandler.startSearch();
						}
					}
				});
			} else if (editor instanceof StandaloneDialogCellEditor) {
				((StandaloneDialogCellEditor)editor).addValueModifiedListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent e) {
						actionHandler.searchCriteriaChanged();
					}
				});
			}
			
			if (isRange) {
				lblRangeSep = new Label(valueEditorContainer, SWT.NONE);
				lblRangeSep.setText("-");
				if(type == FieldType.UNDEFINED) {
					editorCeil = cellEditorProvider.createStandaloneEditor(FieldType.STRING, valueEditorContainer);
				} else {
					editorCeil = cellEditorProvider.createStandaloneEditor(type, valueEditorContainer);
				}
				// In range mode each editor takes one of the three columns, with the separator
				// label between them.
				editor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
				// The upper editor starts with the same value as the lower one, so a range begins
				// empty-width until the user edits one bound.
				editorCeil.setValue(value);
				editorCeil.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
				if (editorCeil instanceof StandaloneTextCellEditor) {
					final StandaloneTextCellEditor txtEditor = (StandaloneTextCellEditor) editorCeil;
					txtEditor.getText().addModifyListener(new ModifyListener() {
						@Override
						public void modifyText(ModifyEvent e) {
							actionHandler.searchCriteriaChanged();
						}
					});
					txtEditor.getText().addKeyListener(new KeyAdapter() {
						@Override
						public void keyPressed(KeyEvent e) {
							if (e.keyCode == SWT.CR) {
								actionHandler.startSearch();
							}
						}
					});
				} else if(editorCeil instanceof StandaloneDialogCellEditor) {
					((StandaloneDialogCellEditor)editorCeil).addValueModifiedListener(new ModifyListener() {
						@Override
						public void modifyText(ModifyEvent e) {
							actionHandler.searchCriteriaChanged();
						}
					});
				}
			} else {
				// A single editor spans all three columns.
				editor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 3, 1));
			}
		}
		
		btnSelectEditorType.setImage(TypeIconTreeLabelProvider.getImage(type));
		// The container is laid out again because its children were just replaced; the height
		// notice lets the surrounding panel resize this row.
		valueEditorContainer.layout(true);
		actionHandler.searchItemHeightChanged();
	}
	
	/**
	 * Creates a single text editor, a combo for language select and uses it as the value search field of a text 
	 * index search. 
	 * 
	 * @param value Optional initial value.
	 */
	private void createTextIndexEditor(String value)
	{
		if (editor != null) {
			editor.dispose();
			editor = null;
		}
		if (editorCeil != null) {
			editorCeil.dispose();
			editorCeil = null;
		}
		if (lblRangeSep != null) {
			lblRangeSep.dispose();
			lblRangeSep = null;
		}
		if (comboTypes != null) {
			comboTypes.dispose();
			comboTypes = null;
		}
		if (comboTextLang != null) {
			comboTextLang.dispose();
			comboTextLang = null;
		}
		
		btnSelectEditorType.setEnabled(true);
		
		editor = cellEditorProvider.createStandaloneEditor(FieldType.STRING, valueEditorContainer);
		editor.setValue(value);
		// Spans two of the three columns, leaving the last one for the language combo.
		editor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
		{
			// Assumes the provider returns a StandaloneTextCellEditor for STRING; any other editor
			// would make this cast fail.
			final StandaloneTextCellEditor txtEditor = (StandaloneTextCellEditor) editor;
			txtEditor.getText().addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					actionHandler.searchCriteriaChanged();
				}
			});
			txtEditor.getText().addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.keyCode == SWT.CR) {
						actionHandler.startSearch();
					}
				}
			});
		}
		
		comboTextLang = new Combo(valueEditorContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboTextLang.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				actionHandler.searchCriteriaChanged();
			}
		});
		comboTextLang.add(""); // meaningful default: use index default
		// Combo entry i+1 shows TEXT_LANGUAGES[i].first; getJson maps the selection back by
		// subtracting one.
		for (int i = 0; i < IndexInfo.TEXT_LANGUAGES.length; i++) {
			comboTextLang.add(IndexInfo.TEXT_LANGUAGES[i].first);
		}
		
		btnSelectEditorType.setImage(TypeIconTreeLabelProvider.getImage(FieldType.STRING));
		valueEditorContainer.layout(true);
		actionHandler.searchItemHeightChanged();
	}

	private void createTypesList()
	{
		if (editor != null) {
			editor.dispose();
			editor = null;
		}
		if (editorCeil != null) {
			editorCeil.dispose();
			editorCeil = null;
		}
		if (lblRangeSep != null) {
			lblRangeSep.dispose();
			lblRangeSep = null;
		}
		if (comboTypes != null) {
			// The reference is replaced right below, so it is not nulled here.
			comboTypes.dispose();
		}
		if (comboTextLang != null) {
			comboTextLang.dispose();
			comboTextLang = null;
		}
		
		comboTypes = new Combo(valueEditorContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboTypes.add(FieldType.NUMBER.toString());
		comboTypes.add(FieldType.STRING.toString());
		comboTypes.add(FieldType.OBJECT.toString());
		comboTypes.add(FieldType.ARRAY.toString());
		comboTypes.add(FieldType.BINARY.toString());
		comboTypes.add(FieldType.UNDEFINED.toString());
		comboTypes.add(FieldType.OBJECT_ID.toString());
		comboTypes.add(FieldType.BOOLEAN.toString());
		comboTypes.add(FieldType.DATE.toString());
		comboTypes.add(FieldType.NULL.toString());
		comboTypes.add(FieldType.REGEX.toString());
		comboTypes.add(FieldType.CODE.toString());
		comboTypes.add(FieldType.SYMBOL.toString());
		comboTypes.add(FieldType.CODE_WITH_SCOPE.toString());
		comboTypes.add(FieldType.NUMBER_INT.toString());
		comboTypes.add(FieldType.TIMESTAMP.toString());
		comboTypes.add(FieldType.NUMBER_LONG.toString());
		comboTypes.add(FieldType.MIN_KEY.toString());
		comboTypes.add(FieldType.MAX_KEY.toString());
		// Preselects the field's own type as the type to test for.
		comboTypes.setText(field.getType().toString());
		comboTypes.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 3, 1));
		comboTypes.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				actionHandler.searchCriteriaChanged();
			}
		});
		
		// The value type popup is meaningless when the value is a type name.
		btnSelectEditorType.setEnabled(false);
		valueEditorContainer.layout(true);
		actionHandler.searchItemHeightChanged();
	}
	
	@Override
	public String getJson() 
	{
		int closingBraces = 0;
		StringBuilder json = new StringBuilder();
		// Nested items (indentLevel above 0) are wrapped in their own braces; every opened brace
		// is counted in closingBraces and closed at the end. Example: indent 1, field "age",
		// modifier "not", operator ">" and NUMBER_INT text 5 give { "age": { $not: { $gt: 5 } } }.
		if (indentLevel > 0) {
			json.append("{ ");
			closingBraces++;
		}
		
		String opMod = searchOpMods.getText();
		String op = searchOps.getText();
		// Text search is a top-level $text clause, so the field name and the modifier are not
		// written.
		if(op.equals(OP_TEXT_SEARCH)) {
			// handle text search query
			json.append("$text: ");
		} else {
			// handle all other queries
			json.append('"');
			json.append(searchField.getText());
			json.append('"');
			json.append(": ");
			
			if(opMod.equals(OP_MOD_NOT)) {
				json.append("{ $not: ");
				closingBraces++;
			} else if(opMod.equals(OP_MOD_ELEM_MATCH)) {
				json.append("{ $elemMatch: ");
				closingBraces++;
			} else if(opMod.equals(OP_MOD_NOT_ELEM_MATCH)) {
				json.append("{ $not: { $elemMatch: ");
				closingBraces += 2;
			} else if(!opMod.isEmpty()) {
				json.append(opMod);
				json.append(": ");
				closingBraces++;
			}
		}
		
		String value1 = "", value2 = "";
		
		if(editor != null) {
			// Free-text, int and long editors and the string operators contribute the typed text
			// verbatim; other types are serialized from the editor's value, for example a date or
			// ObjectId becomes its JSON form.
			if(selEditorType == FieldType.UNDEFINED ||
					selEditorType == FieldType.NUMBER_INT ||
					selEditorType == FieldType.NUMBER_LONG ||
					op.equals(OP_CONTAINS) ||
					op.equals(OP_STARTS_WITH) ||
					op.equals(OP_ENDS_WITH) ||
					op.equals(OP_TEXT_SEARCH)) {
				value1 = editor.getText().getText();
			} else {
				value1 = dbValueConverter.getJsonSerializer().serialize(editor.getValue()).text;
			}
		}
		
		// Only range operators create editorCeil, so the string-operator checks are not needed
		// here.
		if(editorCeil != null) {
			if(selEditorType == FieldType.UNDEFINED ||
					selEditorType == FieldType.NUMBER_INT ||
					selEditorType == FieldType.NUMBER_LONG) {
				value2 = editorCeil.getText().getText();
			} else {
				value2 = dbValueConverter.getJsonSerializer().serialize(editorCeil.getValue()).text;
			}
		}
		
		//
		// handle operator query
		//
		
		if (op.equals(OP_EQUALS))
			json.append(value1);
		else if (op.equals(OP_NE))
			json.append("{ $ne: ").append(value1).append(" }");
		else if (op.equals(OP_EXISTS))
			json.append("{ $exists: ").append(value1).append(" }");
		else if (op.equals(OP_GT))
			json.append("{ $gt: ").append(value1).append(" }");
		else if (op.equals(OP_GTE))
			json.append("{ $gte: ").append(value1).append(" }");
		else if (op.equals(OP_LT))
			json.append("{ $lt: ").append(value1).append(" }");
		else if (op.equals(OP_LTE))
			json.append("{ $lte: ").append(value1).append(" }");
		else if (op.equals(OP_LTLT))
			json.append("{ $gt: ").append(value1).append(", $lt: ").append(value2).append(" }");
		else if (op.equals(OP_LELT))
			json.append("{ $gte: ").append(value1).append(", $lt: ").append(value2).append(" }");
		else if (op.equals(OP_LTLE))
			json.append("{ $gt: ").append(value1).append(", $lte: ").append(value2).append(" }");
		else if (op.equals(OP_LELE))
			json.append("{ $gte: ").append(value1).append(", $lte: ").append(value2).append(" }");
		else if (op.equals(OP_IN))
			json.append("{ $in: [").append(value1).append("] }");
		else if (op.equals(OP_NIN))
			json.append("{ $nin: [").append(value1).append("] }");
		else if (op.equals(OP_ALL))
			json.append("{ $all: [").append(value1).append("] }");
		else if (op.equals(OP_CONTAINS))
			json.append("{ $regex: ").append(quote(".*" + Pattern.quote(value1) + ".*")).append(", $options: 'i' }");
		else if (op.equals(OP_STARTS_WITH))
			json.append("{ $regex: ").append(quote("^" + Pattern.quote(value1) + ".*")).append(" }");
		else if (op.equals(OP_ENDS_WITH))
			json.append("{ $regex: ").append(quote(".*" + Pattern.quote(value1) + "$")).append(" }");
		else if (op.equals(OP_TYPE)) {
			if(comboTypes != null) {
				// With no type combo nothing is written after the field name.
				FieldType type = FieldType.fromString(comboTypes.getText());
				json.append("{ $type: ").append(type.getMongoTypeId()).append(" }");
			}
		} else if (op.equals(OP_CUSTOM))  
			json.append(value1);
		else if (op.equals(OP_TEXT_SEARCH)) {
			json.append("{ $search: ").append(quote(value1));
			// Index 0 is the empty entry; a later entry adds the lowercased second value of the
			// matching language pair.
			if (comboTextLang != null && comboTextLang.getSelectionIndex() > 0) {
				// the first combo entry is the index default and has no language
				int selIndex = comboTextLang.getSelectionIndex() - 1;
				if(selIndex < IndexInfo.TEXT_LANGUAGES.length) {
					json.append(", $language: \"").append(IndexInfo.TEXT_LANGUAGES[selIndex].second.toLowerCase()).append('"');
				}
			}
			json.append(" }");
		} 

		// Closes each brace opened by the indent wrapper and the modifiers, in the same count.
		for (int i = 0; i < closingBraces; i++) {
			json.append(' ').append('}');
		}
		return json.toString();
	}

	/** @return the text as a string literal, its quotes and backslashes escaped */
	private String quote(String text) {
		// Relies on the JSON serializer to turn a Java string into a quoted literal.
		return dbValueConverter.getJsonSerializer().serialize(text).text;
	}
}
