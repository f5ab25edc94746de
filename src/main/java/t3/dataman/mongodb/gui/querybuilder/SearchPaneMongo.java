/*
 * Builds an SWT query-builder pane with three stacked sections: query criteria, field projection
 * and sort. Fields dropped as text or added by double-click become panels in their section's
 * container. Each container ends in a drop target, and the query section also ends in a
 * logical-operator bar; both are disposed and recreated after every added panel so they stay last.
 * Most edits rebuild the matching JSON text and pass it to the owner through setQueryBase,
 * setQueryFields or setQuerySort. Query nesting is kept flat: panels sit in list order with an
 * indent level each, and currIndentLevel says where the next criterion lands.
 */
package t3.dataman.mongodb.gui.querybuilder;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.dataman.gui.SearchPane;
import t3.utils.Colours;
import t3.utils.OperatingSystem;
import t3.utils.Tuple;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;

/**
 * Child panels call back through the three ActionHandler interfaces to report edits and removals,
 * and each callback rebuilds the affected JSON.
 */
public class SearchPaneMongo extends SearchPane implements SearchItemPanel.ActionHandler, ProjectionPanel.ActionHandler, SortPanel.ActionHandler {

	/**
	 * Pixels of left margin per indent level; level 2 gives a 20 pixel margin on the drop target.
	 */
	protected static final int INDENT_SPACE = 10; 
	
	/**
	 * Its content, criteriaComposite, is sized by hand in readjustCriteriaCompositeSize, because
	 * the scrolled composite shows its content at whatever size was last set.
	 */
	private final ScrolledComposite scrolledComposite;
	protected final Composite criteriaComposite;
	
	/**
	 * Reassigned on each createLogicalOpsBar call, so these always refer to the buttons in the
	 * newest bar.
	 */
	protected Button btnShiftIndentLeft;
	protected Button btnShiftIndentRight;
	
	protected final Composite searchCriteriaContainer;
	protected final Composite projectionContainer;
	protected final Composite sortContainer;
	
	/**
	 * The current drop target of each section, kept last in its container; replaced whenever a
	 * panel is added, so a reference to an older target points at a disposed widget.
	 */
	protected Composite searchCriteriaTarget = null;
	protected Composite projectionTarget = null;
	protected Composite sortTarget = null;

	/**
	 * Kept so enableDrag can rewrite the caption when dragging is switched on or off.
	 */
	protected Label searchCriteriaTargetInstr = null;
	protected Label projectionTargetInstr = null;
	protected Label sortTargetInstr = null;
	
	/**
	 * Sits below the query drop target and is disposed and recreated together with it, so it
	 * always stays at the bottom of the query section.
	 */
	protected Composite logicalOpsContainer = null;

	/**
	 * Flat, in display order; an operator panel at level n is followed by its nested items at
	 * levels above n, and buildQueryJson and removeSearchItem both rely on that order.
	 */
	protected List<SearchItemPanel> searchItemPanels = new ArrayList<SearchItemPanel>();
	protected List<ProjectionPanel> projectionPanels = new ArrayList<ProjectionPanel>();
	protected List<SortPanel> sortPanels = new ArrayList<SortPanel>();

	/**
	 * Include option given to new projection panels; only optionChanged with applyToAll changes
	 * it.
	 */
	protected boolean includeField = true;
	/**
	 * Kept between 0 and getBottomIndentLevel() by the shift buttons, and equal to the bottom
	 * level after any criterion or operator is added.
	 */
	protected int currIndentLevel = 0;
	
	/**
	 * Children go into a one-column grid in creation order, so the title bar, scrolled sections
	 * and button bar stack in that order.
	 */
	public SearchPaneMongo(Composite parent, SearchPane.Owner owner) {
		super(parent, owner);
		
		GridLayout glSearchPane = new GridLayout(1, false);
		glSearchPane.marginWidth = 0;
		glSearchPane.marginRight = 0;
		glSearchPane.marginLeft = 0;
		glSearchPane.marginHeight = 0;
		glSearchPane.marginBottom = 0;
		glSearchPane.marginTop = 0;
		glSearchPane.verticalSpacing = 0;
		setLayout(glSearchPane);
		
		// Title bar
		Composite titleBar = new Composite(this, SWT.NONE);
		titleBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout gl_titleBar = new GridLayout(2, false);
		gl_titleBar.marginRight = 0;
		gl_titleBar.marginLeft = 0;
		gl_titleBar.marginWidth = 3;
		gl_titleBar.marginHeight = 0;
		gl_titleBar.marginBottom = 0;
		gl_titleBar.marginTop = 0;
		titleBar.setLayout(gl_titleBar);
		titleBar.setBackground(getDisplay().getSystemColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT));
		
		// The button to hide the search pane
		final Label tbBtnHide = Components.createIconButton(titleBar, titleBar.getBackground());
		tbBtnHide.setBackground(titleBar.getBackground());
		tbBtnHide.setImage(ImageSource.getImage("/t3/utils/fc/16x16/bullet_right_tz.png"));
		tbBtnHide.setToolTipText("Hides the search pane");
		tbBtnHide.setAlignment(SWT.CENTER);
		tbBtnHide.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				// A release is ignored while the label's data is "exited", a marker kept on the
				// icon button outside this listener.
				if ("exited".equals(tbBtnHide.getData())) {
					return;
				}
				owner.hideSearchPane();
			}
		});
		
		// The label showing the title of this panel
		Label lblTitleBar = new Label(titleBar, SWT.NONE);
		lblTitleBar.setAlignment(SWT.CENTER);
		lblTitleBar.setText("Query Builder");
		lblTitleBar.setBackground(titleBar.getBackground());
		lblTitleBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	
		// The scrolled composite to hold the search criteria etc.
		scrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL);
		scrolledComposite.setLayout(GridLayoutFactory.fillDefaults().spacing(0, 0).create());
		scrolledComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		scrolledComposite.setAlwaysShowScrollBars(true);
		
		// The content of the scrolled composite, holding the query, projection and sort sections.
		criteriaComposite = new Composite(scrolledComposite, SWT.NONE);
		criteriaComposite.setLayout(GridLayoutFactory.fillDefaults().spacing(0, 0).create());
		criteriaComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		scrolledComposite.setContent(criteriaComposite);

		// Recomputes the content width whenever the scroll area resizes, so the sections follow
		// the pane's width.
		scrolledComposite.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				readjustCriteriaCompositeSize();
			}
		});
		
		// Query criteria
		Label queryCriteriaLabel = new Label(criteriaComposite, SWT.NONE);
		queryCriteriaLabel.setAlignment(SWT.CENTER);
		queryCriteriaLabel.setText("Query");
		// Mac uses a smaller brightening factor for the section headers than other systems.
		queryCriteriaLabel.setBackground(Colours.brighter(titleBar.getBackground(), OperatingSystem.isMac() ? 0.275f : 0.4f));
		queryCriteriaLabel.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).indent(0, OperatingSystem.isMac() ? 3 : 5).create());
		
		// The container to hold the search criteria.
		searchCriteriaContainer = new Composite(criteriaComposite, SWT.NONE);
		searchCriteriaContainer.setLayout(GridLayoutFactory.fillDefaults().margins(3, 3).spacing(0, OperatingSystem.isMac() ? 0 : 1).create());
		searchCriteriaContainer.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		searchCriteriaContainer.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		
		// The container is what gets disposed later; the label is kept only for caption updates.
		Tuple<Composite, Label> target = createDropTarget(searchCriteriaContainer);
		searchCriteriaTarget = target.first;
		searchCriteriaTargetInstr = target.second;
		
		// Created after the target so the bar sits below it; every rebuild keeps this same order.
		logicalOpsContainer = createLogicalOpsBar(searchCriteriaContainer);
		
		// Gives the content its first size now that the query section has children.
		searchItemHeightChanged();
		
		// Field projection
		Label projectionLabel = new Label(criteriaComposite, SWT.NONE);
		projectionLabel.setAlignment(SWT.CENTER);
		projectionLabel.setText("Projection");
		projectionLabel.setBackground(Colours.brighter(titleBar.getBackground(), OperatingSystem.isMac() ? 0.275f : 0.4f));
		projectionLabel.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).indent(0, 6).create());
		
		projectionContainer = new Composite(criteriaComposite, SWT.NONE);
		projectionContainer.setLayout(GridLayoutFactory.fillDefaults().margins(3, 3).spacing(0, OperatingSystem.isMac() ? 0 : 1).create());
		projectionContainer.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());

		target = createDropTarget(projectionContainer);
		projectionTarget = target.first;
		projectionTargetInstr = target.second;
		
		// Sorting
		Label sortLabel = new Label(criteriaComposite, SWT.NONE);
		sortLabel.setAlignment(SWT.CENTER);
		sortLabel.setText("Sort");
		sortLabel.setBackground(Colours.brighter(titleBar.getBackground(), OperatingSystem.isMac() ? 0.275f : 0.4f));
		sortLabel.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).indent(0, 8).create());
		
		sortContainer = new Composite(criteriaComposite, SWT.NONE);
		sortContainer.setLayout(GridLayoutFactory.fillDefaults().margins(3, 3).spacing(0, 1).create());
		sortContainer.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());

		target = createDropTarget(sortContainer);
		sortTarget = target.first;
		sortTargetInstr = target.second;
		
		// The parent composite to hold the button bar
		Composite buttonBar = new Composite(this, SWT.NONE);
		GridLayout gl_buttonBar = new GridLayout(4, false);
		gl_buttonBar.marginHeight = 0;
		gl_buttonBar.marginBottom = 0;
		gl_buttonBar.marginTop = 0;
		gl_buttonBar.marginRight = 0;
		gl_buttonBar.marginLeft = 0;
		gl_buttonBar.horizontalSpacing = 5;
		buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		buttonBar.setLayout(gl_buttonBar);
		
		// The first of four columns grabs the spare width, pushing the three buttons to the right.
		Label leftBuffer = new Label(buttonBar, SWT.NONE);
		leftBuffer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// The button to clear out this panel
		Button btnClear = new Button(buttonBar, SWT.PUSH);
		btnClear.setText("Clear");
		btnClear.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
		btnClear.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				clear();
			}
		});
		
		// The button to apply the query, projection and sort to the owner
		Button btnApply = new Button(buttonBar, SWT.PUSH);
		btnApply.setText("Apply");
		btnApply.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
		btnApply.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Apply pushes all three JSON texts to the owner without running; Run below does
				// the same and then calls runQuery.
				buildQueryJson();
				buildProjectionJson();
				buildSortJson();
			}
		});
		
		// The button to run the current query
		Button btnRun = new Button(buttonBar, SWT.PUSH);
		btnRun.setText("Run");
		btnRun.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
		btnRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				startSearch();
			}
		});
	}
	
	/**
	 * Returns the level that would follow the last panel: its own level, or one deeper when it is
	 * a logical operator, since the items after an operator are nested in it. Example: empty list
	 * gives 0, [$or at 0] gives 1, [$or at 0, a at 1] gives 1.
	 */
	private int getBottomIndentLevel() {
		if (searchItemPanels.size() == 0) {
			return 0;
		}
		
		SearchItemPanel panel = searchItemPanels.get(searchItemPanels.size() - 1);
		if (panel instanceof LogicalOperatorPanel) {
			return panel.getIndentLevel() + 1;
		}

		return panel.getIndentLevel();
	}
	
	/**
	 * Each call overwrites btnShiftIndentLeft and btnShiftIndentRight; the old buttons go away
	 * when callers dispose the old bar.
	 */
	private Composite createLogicalOpsBar(Composite parent) {
		Composite container = new Composite(parent, SWT.BORDER);
		container.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout gl = new GridLayout(4, false);
		gl.marginRight = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 3;
		gl.marginBottom = 0;
		gl.marginTop = 0;
		gl.marginHeight = 3;
		container.setLayout(gl);
		
		btnShiftIndentLeft = new Button(container, SWT.PUSH);
		btnShiftIndentLeft.setText("\u21e4");
		btnShiftIndentLeft.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnShiftIndentLeft.setToolTipText("Close the logical operator at this level");
		btnShiftIndentLeft.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Moving left closes the innermost open operator for the next item; from level 2
				// the margin becomes 10 pixels, and buildQueryJson then closes the deeper arrays
				// before that item.
				if (currIndentLevel > 0) {
					currIndentLevel--;
					((GridLayout)searchCriteriaTarget.getLayout()).marginLeft = currIndentLevel * INDENT_SPACE;
					btnShiftIndentRight.setEnabled((currIndentLevel < getBottomIndentLevel()));
					searchItemHeightChanged();
					buildQueryJson();
				}
			}
		});
		
		btnShiftIndentRight = new Button(container, SWT.PUSH);
		btnShiftIndentRight.setText("\u21e5");
		btnShiftIndentRight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnShiftIndentRight.setToolTipText("Reopen the corresponding logical operator");
		btnShiftIndentRight.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// No upper bound is checked here; the button is disabled once currIndentLevel
				// reaches the bottom level, which keeps the level within range.
				currIndentLevel++;
				((GridLayout)searchCriteriaTarget.getLayout()).marginLeft = currIndentLevel * INDENT_SPACE;
				btnShiftIndentRight.setEnabled((currIndentLevel < getBottomIndentLevel()));
				searchItemHeightChanged();
				buildQueryJson();
			}
		});
		// A fresh bar starts with right-shift enabled only if the current level is above the
		// bottom one, as after shifting left and then adding nothing.
		btnShiftIndentRight.setEnabled((currIndentLevel < getBottomIndentLevel()));
		
		Button btnAddOr = new Button(container, SWT.PUSH);
		btnAddOr.setText("$or");
		btnAddOr.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnAddOr.setToolTipText("Insert an $or operator");
		btnAddOr.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addLogicalOpPanel(false);
			}
		});

		Button btnAddAnd = new Button(container, SWT.PUSH);
		btnAddAnd.setText("$and");
		btnAddAnd.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnAddAnd.setToolTipText("Insert an $and operator");
		btnAddAnd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addLogicalOpPanel(true);
			}
		});
		
		return container;
	}
	
	/**
	 * Insert a logical operation field into the search panel.
	 * @param isAnd true if the logical operator is a $and, false for $or
	 */
	private void addLogicalOpPanel(boolean isAnd) {
		// Disposing the target and bar first makes the new operator panel come after the existing
		// panels; both are then recreated one level deeper so following items nest inside the
		// operator.
		logicalOpsContainer.dispose();
		searchCriteriaTarget.dispose();
		
		searchItemPanels.add(new LogicalOperatorPanel(searchCriteriaContainer, this, isAnd, currIndentLevel));
		currIndentLevel++;
		
		Tuple<Composite, Label> target = createDropTarget(searchCriteriaContainer, currIndentLevel);
		searchCriteriaTarget = target.first;
		searchCriteriaTargetInstr = target.second;
		logicalOpsContainer = createLogicalOpsBar(searchCriteriaContainer);
		
		searchItemHeightChanged();
		buildQueryJson();
	}
	
	@Override
	public void enableDrag(boolean isEnabled) {
		super.enableDrag(isEnabled);
		// Null and disposed checks skip captions that do not exist yet or whose target has already
		// been replaced.
		if ((searchCriteriaTargetInstr != null) && !searchCriteriaTargetInstr.isDisposed()) {
			searchCriteriaTargetInstr.setText(getTargetCaption());
		}
		if ((projectionTargetInstr != null) && !projectionTargetInstr.isDisposed()) {
			projectionTargetInstr.setText(getTargetCaption());
		}
		if ((sortTargetInstr != null) && !sortTargetInstr.isDisposed()) {
			sortTargetInstr.setText(getTargetCaption());
		}
	}
	
	private Tuple<Composite, Label> createDropTarget(final Composite parent) {
		return createDropTarget(parent, 0);
	}
	
	/**
	 * The container's left margin is indentLevel * INDENT_SPACE, so a level 1 target is inset 10
	 * pixels, and its height hint is 25 pixels. The parent passed in decides by identity which
	 * section a double-click or drop goes to.
	 */
	private Tuple<Composite, Label> createDropTarget(final Composite parent, final int indentLevel) {
		Composite dropTargetContainer = new Composite(parent, SWT.NONE);
		dropTargetContainer.setLayout(GridLayoutFactory.fillDefaults().extendedMargins(indentLevel * INDENT_SPACE, 0, 0, 0).spacing(0, 0).numColumns(1).create());
		dropTargetContainer.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).hint(SWT.DEFAULT, 25).create());
		dropTargetContainer.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));

		Composite indentationContainer = new Composite(dropTargetContainer, SWT.BORDER);
		indentationContainer.setLayout(GridLayoutFactory.swtDefaults().numColumns(3).create());
		indentationContainer.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		indentationContainer.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		
		Label topMargin = new Label(indentationContainer, SWT.NONE);
		topMargin.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		topMargin.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		
		final Label lblInstr = new Label(indentationContainer, SWT.CENTER);
		lblInstr.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblInstr.setText(getTargetCaption());
		lblInstr.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		lblInstr.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// A double-click adds an empty string field, and for the query section focuses the
				// field name so the user can type it.
				Field field = new Field("", FieldType.STRING, "");
				if (parent == searchCriteriaContainer) {
					searchFieldDropped(field, true);
				} else if (parent == projectionContainer) {
					projectionFieldDropped(field);
				} else if (parent == sortContainer) {
					sortFieldDropped(field);
				}
			}
		});
		
		Label bottomMargin = new Label(indentationContainer, SWT.NONE);
		bottomMargin.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		bottomMargin.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		// Accepts copy, move and default drops, with plain text as the only transfer type.
		int operations = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT;
		DropTarget dropTarget = new DropTarget(indentationContainer, operations);
		final TextTransfer textTransfer = TextTransfer.getInstance();
		Transfer[] types = new Transfer[] { textTransfer };
		dropTarget.setTransfer(types);
		
		dropTarget.addDropListener(new DropTargetAdapter() {
			public void dragEnter(DropTargetEvent event) {
				// Highlights only for text drags, while dragLeave always restores the list
				// background.
				if (textTransfer.isSupportedType(event.currentDataType)) {
					indentationContainer.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
					topMargin.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
					lblInstr.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
					bottomMargin.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
				}
			}

			public void dragLeave(DropTargetEvent event) {
				indentationContainer.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
				topMargin.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
				lblInstr.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
				bottomMargin.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
			}

			public void drop(DropTargetEvent event) {
				if (textTransfer.isSupportedType(event.currentDataType)) {
					String text = (String)event.data;
					if (parent == searchCriteriaContainer) {
						// owner.getDragField turns the dragged text into a Field; a drop focuses
						// the new criterion's value rather than its field name.
						searchFieldDropped(owner.getDragField(text), false);
					} else if (parent == projectionContainer) {
						projectionFieldDropped(owner.getDragField(text));
					} else if (parent == sortContainer) {
						sortFieldDropped(owner.getDragField(text));
					}
					
					readjustCriteriaCompositeSize();
				}
			}
		});

		return new Tuple<Composite, Label>(dropTargetContainer, lblInstr);
	
	}

	/**
	 * Reads isDragEnabled, which enableDrag sets, to tell users whether dragging is available.
	 */
	private String getTargetCaption() {
		return isDragEnabled ? "Drag field here or double-click to add field" : "Double-click to add field";
	}
	
	/**
	 * A null field is ignored. A whole Document is replaced by its id field, so dropping a
	 * document adds a criterion on its id; the projection and sort handlers below do the same.
	 */
	private void searchFieldDropped(Field field, boolean focusOnField) {
		if (field == null) {
			return;
		}
		
		if (field instanceof Document) {
			field = ((Document)field).getIdField();
		}
		
		// As in addLogicalOpPanel, the target and bar are removed so the new panel is appended
		// after the existing ones.
		logicalOpsContainer.dispose();
		searchCriteriaTarget.dispose();
		
		// The criterion takes the current indent level, which places it inside the open operator
		// at that depth.
		SearchCriteriaPanel scp = new SearchCriteriaPanel(searchCriteriaContainer, this, field, owner.getDBValueConverter(), owner.getCellEditorProvider(), currIndentLevel);
		searchItemPanels.add(scp);
		if (focusOnField) {
			scp.focusOnSearchField();
		} else {
			scp.focusOnValueField();
		}
		
		Tuple<Composite, Label> target = createDropTarget(searchCriteriaContainer, currIndentLevel);
		searchCriteriaTarget = target.first;
		searchCriteriaTargetInstr = target.second;
		logicalOpsContainer = createLogicalOpsBar(searchCriteriaContainer);

		searchItemHeightChanged();
		buildQueryJson();
	}
	
	@Override
	public Owner getOwner() {
		return owner;
	}
	
	/**
	 * The scroll bar width is read before the layout pass and subtracted off Mac only. Example: a
	 * 300 pixel pane with a visible 15 pixel bar gives a content width of 283, and the height is
	 * the content's preferred height.
	 */
	private void readjustCriteriaCompositeSize() {
		// Get changes in the scrolling bar visibility.
		int scrollBarAdjustment = 0;
		if (!OperatingSystem.isMac() && scrolledComposite.getVerticalBar().isVisible()) {
			scrollBarAdjustment = scrolledComposite.getVerticalBar().getSize().x;
		}
		
		getParent().layout(true, true);

		// Adjust the size of the scrolled composite.
		criteriaComposite.setSize(getSize().x - 2 - scrollBarAdjustment, criteriaComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		criteriaComposite.layout(true, true);
	}
	
	private void projectionFieldDropped(Field field) {
		if (field == null) {
			return;
		}
		
		if (field instanceof Document) {
			field = ((Document)field).getIdField();
		}
		
		projectionTarget.dispose();
		
		// New projection panels take includeField, so they match the last apply-to-all choice.
		ProjectionPanel pp = new ProjectionPanel(projectionContainer, this, field.getPathName(), includeField);
		pp.focus();
		projectionPanels.add(pp);

		Tuple<Composite, Label> target = createDropTarget(projectionContainer);
		projectionTarget = target.first;
		projectionTargetInstr = target.second;

		readjustCriteriaCompositeSize();
		buildProjectionJson();
	}
	
	private void sortFieldDropped(Field field) {
		if (field == null) {
			return;
		}
		
		if (field instanceof Document) {
			field = ((Document)field).getIdField();
		}
		
		sortTarget.dispose();
		
		// Sort panels are built from the field's path name, and the fourth argument is always true
		// here.
		SortPanel sp = new SortPanel(sortContainer, this, field.getPathName(), true);
		sp.focus();
		sortPanels.add(sp);

		Tuple<Composite, Label> target = createDropTarget(sortContainer);
		sortTarget = target.first;
		sortTargetInstr = target.second;

		readjustCriteriaCompositeSize();
		buildSortJson();
	}

	/**
	 * Builds the query text from searchItemPanels in list order; nesting comes only from each
	 * panel's indent level. A panel at a lower indent than the one before closes one array per level
	 * it drops with " ]", plus " }" for each closed level above 1, so the outermost operator gets no
	 * extra brace. Example: [$or at 0, a at 1, b at 1] gives "{ " + $or json + a + ", " + b + " ]" + "
	 * }".
	 */
	protected void buildQueryJson() {
		StringBuilder json = new StringBuilder();
		
		// The outer braces frame the whole query; operator and criterion text from each panel's
		// getJson goes in between.
		json.append("{ ");
		
		int sz = searchItemPanels.size();
		int prevIndentLevel = 0;
		// Counts operators opened and not yet closed by the level drops in the loop; whatever is
		// left is closed after it.
		int logicalOpStack = 0;
		for (int i=0; i < sz; i++) {
			SearchItemPanel panel = searchItemPanels.get(i);
			
			if (panel instanceof LogicalOperatorPanel) {
				logicalOpStack++;
			}
			
			if (i > 0) {
				for (int level = prevIndentLevel; level > panel.getIndentLevel(); level--) {
					json.append(" ]");
					if (level > 1) {
						json.append(" }");
					}
					logicalOpStack--;
				}
				
				// No comma before a panel deeper than the one before it, since that panel is the
				// first entry inside the operator just written.
				if (panel.getIndentLevel() <= prevIndentLevel) {
					json.append(", ");
				}
			}
			
			json.append(panel.getJson());
			prevIndentLevel = panel.getIndentLevel();
		}

		// Close any logical operators remaining on the stack.
		for (int i=logicalOpStack - 1; i >= 0; i--) {
			json.append(" ]");
			if (i > 0) {
				json.append(" }");
			}
		}
		
		json.append(" }");
		
		String jsonText = json.toString();
		// With no panels the builder gives "{  }", which is sent as "{}".
		if (jsonText.equals("{  }")) {
			jsonText = "{}";
		}
		owner.setQueryBase(jsonText);
	}
	
	/**
	 * Joins each panel's getJson with ", " inside braces; an empty list gives "{}". The owner is
	 * told to show projection and sort only when at least one entry exists, and is never told to
	 * hide them.
	 */
	protected void buildProjectionJson() {
		boolean showProjectionField = false;
		StringBuilder json = new StringBuilder();
		
		json.append('{');
		
		int sz = projectionPanels.size();
		for (int i=0; i < sz; i++) {
			if (i > 0) {
				json.append(", ");
			} else {
				showProjectionField = true;
			}
			
			json.append(projectionPanels.get(i).getJson());
		}
		
		json.append('}');

		owner.setQueryFields(json.toString());
		
		if (showProjectionField) {
			owner.showProjectionAndSort(true);
		}
	}
	
	/**
	 * Same pattern as buildProjectionJson, applied to the sort panels.
	 */
	protected void buildSortJson() {
		boolean showSortField = false;
		StringBuilder json = new StringBuilder();
		
		json.append('{');
		
		int sz = sortPanels.size();
		for (int i=0; i < sz; i++) {
			if (i > 0) {
				json.append(", ");
			} else {
				showSortField = true;
			}
			
			json.append(sortPanels.get(i).getJson());
		}
		
		json.append('}');

		owner.setQuerySort(json.toString());
		
		if (showSortField) {
			owner.showProjectionAndSort(true);
		}
	}
	
	private void clear() {
		clear(true);
	}
	
	/**
	 * Resets the level and recreates the query target and bar at level 0. The projection and sort
	 * targets remain, as only their panels are disposed. Passing false clears the widgets without
	 * pushing empty JSON to the owner.
	 */
	public void clear(boolean updateJson) {
		currIndentLevel = 0;
		
		for (SearchItemPanel panel : searchItemPanels) {
			panel.dispose();
		}
		searchItemPanels.clear();
		
		logicalOpsContainer.dispose();
		searchCriteriaTarget.dispose();
		
		Tuple<Composite, Label> target = createDropTarget(searchCriteriaContainer, currIndentLevel);
		searchCriteriaTarget = target.first;
		searchCriteriaTargetInstr = target.second;
		logicalOpsContainer = createLogicalOpsBar(searchCriteriaContainer);

		searchItemHeightChanged();
		
		for (ProjectionPanel panel : projectionPanels) {
			panel.dispose();
		}
		projectionPanels.clear();
		
		for (SortPanel panel : sortPanels) {
			panel.dispose();
		}
		sortPanels.clear();
		
		criteriaComposite.layout(true, true);
		
		if (updateJson) {
			buildQueryJson();
			buildProjectionJson();
			buildSortJson();
		}
	}
	
	@Override
	public void searchCriteriaChanged() {
		buildQueryJson();
	}
	
	@Override
	public void startSearch() {
		buildQueryJson();
		buildProjectionJson();
		buildSortJson();
		
		owner.runQuery();
	}

	@Override
	public void removeSearchItem(SearchItemPanel panel) {
		// A panel not in the list is ignored.
		int index = searchItemPanels.indexOf(panel);
		if (index < 0) {
			return;
		}
		
		int indentLevel = panel.getIndentLevel();
		
		panel.dispose();
		
		// Removing an operator also removes every following item deeper than it. Example: [$or at
		// 0, a at 1, b at 1, c at 0], removing $or leaves [c at 0].
		if (panel instanceof LogicalOperatorPanel) {
			searchItemPanels.remove(index);

			// Remove all items nested under the removed logical operator.
			while (index < searchItemPanels.size()) {
				SearchItemPanel p = searchItemPanels.get(index);
				if (p.getIndentLevel() <= indentLevel) {
					break;
				}
				p.dispose();
				searchItemPanels.remove(index);
			}
			
			// After a removal the current level is reset to what the remaining list implies, and
			// the target margin is moved to match. The level is now the bottom one, so there is
			// nothing to shift right into.
			currIndentLevel = getBottomIndentLevel();
			((GridLayout)searchCriteriaTarget.getLayout()).marginLeft = (currIndentLevel * INDENT_SPACE);
			btnShiftIndentRight.setEnabled(false);
		} else {
			// Removing a plain criterion leaves currIndentLevel unchanged.
			searchItemPanels.remove(index);
		}
		
		searchItemHeightChanged();
		buildQueryJson();
	}

	@Override
	public void searchItemHeightChanged() {
		readjustCriteriaCompositeSize();
	}

	@Override
	public void removeProjectionField(ProjectionPanel panel) {
		projectionPanels.remove(panel);
		
		readjustCriteriaCompositeSize();
		buildProjectionJson();
	}

	@Override
	public void fieldChanged(ProjectionPanel pane) {
		buildProjectionJson();
	}

	@Override
	public void optionChanged(ProjectionPanel pane, boolean isIncluded, boolean applyToAll) {
		if (applyToAll) {
			includeField = isIncluded;
			for (ProjectionPanel panel : projectionPanels) {
				panel.setOption(isIncluded);
			}
		}
		
		buildProjectionJson();
	}

	@Override
	public void removeSortField(SortPanel panel) {
		sortPanels.remove(panel);
		
		readjustCriteriaCompositeSize();
		buildSortJson();
	}

	@Override
	public void sortChanged(SortPanel pane) {
		buildSortJson();
	}
}
