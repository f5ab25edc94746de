/*
 * Drives the collection view and its query builder end to end. setUp seeds a "shop" database with
 * one maker and twelve items, opens a view on "items", and waits until the status label reports
 * the document count and the table cells have a width. Each test acts as a user would: it fires
 * SWT mouse events at the table, calls drop listeners through reflection, and sets combo and text
 * values on criteria panels. It then compares the query, projection and sort texts, or the name
 * column after a run. The helpers criterion, check and run all work on the view and pane fields,
 * so they depend on setUp having run first.
 */
package t3.dataman.mongodb.gui.querybuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBRef;

import t3.GuiTestSupport;
import t3.dataman.gui.CollectionView;
import t3.utils.docsview.editors.standalone.StandaloneTextCellEditor;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

/**
 * The collection view and its query builder on the MongoDB stand-in holding item0 .. item11.
 */
public class CollectionViewTest extends GuiTestSupport {

    /**
     * The first CollectionView found under the shell once setUp has opened it; the table, Text and
     * Label helpers all search inside it.
     */
    private CollectionView view;
    /**
     * The builder pane inside view; tests read its drop targets and its panel lists directly.
     */
    private SearchPaneMongo pane;

    @Before
    public void setUp() {
        // Seeding through client needs the server running, so this comes before any insert and
        // before the app connects.
        startServer();
        ObjectId maker = new ObjectId();
        DB db = client.getDB("shop");
        db.getCollection("makers").insert(new BasicDBObject("_id", maker).append("name", "Acme"));
        // Item n gets qty n, price n + 0.5, maker.country DE when n is even and FR when odd, and
        // scores [n, n + 10]; item3, for example, is qty 3, price 3.5, FR, [3, 13].
        for (int index = 0; index < 12; index++) {
            BasicDBObject doc = new BasicDBObject("name", "item" + index).append("qty", index)
                    .append("price", index + 0.5)
                    .append("maker", new BasicDBObject("country", index % 2 == 0 ? "DE" : "FR"))
                    .append("scores", Arrays.asList(index, index + 10));
            // Only item0 gets ref, so a query with $exists finds one document, and the ref column
            // (index 6) is filled only in row 0.
            db.getCollection("items").insert(index == 0 ? doc.append("ref", new DBRef("makers", maker)) : doc);
        }
        startApp();
        window.open();
        window.openCollectionView(connection(), "shop", "items", null);
        view = find(window.getShell(), CollectionView.class).get(0);
        pane = find(view, SearchPaneMongo.class).get(0);
        // finished polls for a label ending in " documents", which marks the first load as done.
        assertTrue(waitFor(this::finished));
        // lets the table lay out its rows and columns, so that a point in a cell finds that cell
        assertTrue(waitFor(() -> table(view).getItem(0).getBounds(6).width > 0));
    }

    @Test
    public void openShowsDocumentsSortedByClickedColumn() {
        // ref is listed as a column even though item0 is the only document holding it.
        assertEquals("[_id, name, qty, price, maker, scores, ref]", columnNames(view).toString());
        assertEquals(12, names(view).size());
        // Column 2 is qty; after two clicks item11, which has the largest qty, comes first, so the
        // second click sorts descending.
        click(table(view).getColumn(2));
        click(table(view).getColumn(2));
        assertEquals("item11", names(view).get(0));
    }

    @Test
    public void draggedCellAndDoubleClickAddCriteria() throws Exception {
        // The mouse down lands in the qty cell of row 3, so the drag source's DragSetData hands
        // out the field name "qty" rather than the cell value.
        table(view).notifyListeners(SWT.MouseDown, mouse(table(view).getItem(3).getBounds(2)));
        Event drag = new Event();
        ((DragSource) table(view).getData(DND.DRAG_SOURCE_KEY)).notifyListeners(DND.DragSetData, drag);
        assertEquals("qty", drag.data);
        // Only the field name travels with the drop, so the new criterion starts with the value 0,
        // not the dragged cell's 3.
        drop(pane.searchCriteriaTarget, (String) drag.data);
        assertEquals("{ \"qty\": 0 }", text(0));

        // A double-click on the instruction label adds an empty criterion, which becomes panel 1
        // after the dropped one.
        pane.searchCriteriaTargetInstr.notifyListeners(SWT.MouseDoubleClick, new Event());
        SearchCriteriaPanel name = (SearchCriteriaPanel) pane.searchItemPanels.get(1);
        name.searchField.setText("name");
        name.editor.getText().setText("item3");
        // Typing a field and a value updates the query text straight away, with no run needed.
        assertEquals("{ \"qty\": 0, \"name\": \"item3\" }", text(0));
    }

    @Test
    public void eachOperatorFamilyWritesItsQuery() throws Exception {
        // Each check clears the builder first, so every expected string holds a single criterion.
        check("{ \"qty\": 5 }", "qty", "", "==", "5");
        check("{ \"qty\": { $gt: 9 } }", "qty", "", ">", "9");
        check("{ \"price\": { $gte: 2.5, $lte: 4.5 } }", "price", "", "<= ... <=", "2.5", "4.5");
        // The value "1, 2" is split into the $in array [1, 2].
        check("{ \"qty\": { $in: [1, 2] } }", "qty", "", "in", "1, 2");
        // "contains" wraps the text in \Q..\E with $options 'i', so the run below also matches
        // item10 and item11 through their "m1" prefix.
        check("{ \"name\": { $regex: \".*\\\\QM1\\\\E.*\", $options: 'i' } }", "name", "", "contains", "M1");
        assertEquals(Arrays.asList("item1", "item10", "item11"), run());
        check("{ \"ref\": { $exists: true } }", "ref", "", "exists");
        check("{ $text: { $search: \"\\\"red apple\\\"\" } }", "name", "", "text search", "\"red apple\"");
        // "has type" takes the comboTypes branch of criterion, so "Int32" is picked from the combo
        // rather than typed as a value.
        check("{ \"price\": { $type: 16 } }", "price", "", "has type", "Int32");
        // The "not" modifier wraps the operator in $not.
        check("{ \"qty\": { $not: { $gt: 1 } } }", "qty", "not", ">", "1");
        // elemMatch over scores: only item11, with scores [11, 21], has an element above 20, which
        // the run below confirms.
        check("{ \"scores\": { $elemMatch: { $gt: 20 } } }", "scores", "elemMatch", ">", "20");
        assertEquals(Arrays.asList("item11"), run());
        // No itemN name ends in 's, so the anchored "ends with" regex can only match this added
        // document.
        client.getDB("shop").getCollection("items").insert(new BasicDBObject("name", "Tom's"));
        check("{ \"name\": { $regex: \".*\\\\Q's\\\\E$\" } }", "name", "", "ends with", "'s");
        assertEquals(Arrays.asList("Tom's"), run());
    }

    @Test
    public void nestedOperatorsClosedTwoLevelsAtOnce() throws Exception {
        // Pressing "$or" opens a group, and the criteria added after it go inside; "$and" then
        // nests a second group within the first.
        press(pane, "$or");
        criterion("qty", "", "==", "0");
        press(pane, "$and");
        criterion("price", "", ">", "10.0");
        criterion("qty", "", "<", "11");
        // Each click closes one level, so two clicks take maker.country out of both groups to the
        // top level.
        click(pane.btnShiftIndentLeft);
        click(pane.btnShiftIndentLeft);
        criterion("maker.country", "", "==", "DE");
        assertEquals("{ $or: [ { \"qty\": 0 }, { $and: [ { \"price\": { $gt: 10.0 } }, { \"qty\": { $lt: 11 } } ] } ], "
                + "\"maker.country\": \"DE\" }", text(0));
        // qty 0 matches item0; price above 10 with qty below 11 matches only item10 (10.5 and 10),
        // since item11 has qty 11; both have even indexes, so country is DE.
        assertEquals(Arrays.asList("item0", "item10"), run());
    }

    @Test
    public void projectionSortAndClear() throws Exception {
        drop(pane.projectionTarget, "name");
        drop(pane.sortTarget, "qty");
        // Entry 1 of sortOps turns the sort into -1; the click fires the selection event that
        // setting the index alone does not fire.
        pane.sortPanels.get(0).sortOps.select(1);
        click(pane.sortPanels.get(0).sortOps);
        // Text 2, the sort field, is only shown once a sort exists.
        assertTrue(find(view, Text.class).get(2).isVisible());
        assertEquals("{\"name\": 1} {\"qty\": -1}", text(1) + " " + text(2));
        assertEquals(Arrays.asList("item11", "item10"), run().subList(0, 2));
        // The projection on name leaves only _id and name as columns.
        assertEquals("[_id, name]", columnNames(view).toString());

        criterion("qty", "", "==", "1");
        // Clear empties all three panel lists, and every text goes back to {}.
        press(pane, "Clear");
        assertEquals(0, pane.searchItemPanels.size() + pane.projectionPanels.size() + pane.sortPanels.size());
        assertEquals("{} {} {}", text(0) + " " + text(1) + " " + text(2));
    }

    @Test
    public void explainDbRefAndInvalidQuery() {
        // The plan is awaited in any Text under the shell, and must contain the COLLSCAN stage.
        press(view, "Explain");
        assertTrue(waitFor(() -> find(window.getShell(), Text.class).stream()
                .anyMatch(field -> field.getText().contains("COLLSCAN"))));

        // Row 0, column 6 is item0's ref; double-clicking it opens a second view on makers, which
        // should show the one referenced document.
        table(view).notifyListeners(SWT.MouseDoubleClick, mouse(table(view).getItem(0).getBounds(6)));
        CollectionView target = find(window.getShell(), CollectionView.class).get(1);
        assertTrue(waitFor(() -> table(target).getItemCount() == 1));
        assertEquals("[Acme]", names(target).toString());

        // The parser's own message for this input is taken first, so the dialog shown by Run can
        // be matched against it word for word.
        String message = assertThrows(JsonParseException.class, () -> new JsonParserMongoDB().parse("{ name: ")).getMessage();
        List<String> shown = new ArrayList<>();
        // The handler is registered before Run is pressed, because the error dialog it answers is
        // modal.
        answer(dialog -> {
            find(dialog, Label.class).forEach(label -> shown.add(label.getText()));
            dialog.close();
        });
        view.setQueryBase("{ name: ");
        press(view, "Run");
        assertTrue(shown.contains(message));
    }

    /** Clears the builder, adds a criterion and checks the query text. */
    private void check(String json, String field, String mod, String op, String... values) throws Exception {
        // clear(true) empties the builder, so the new panel is the only criterion.
        pane.clear(true);
        criterion(field, mod, op, values);
        assertEquals(json, text(0));
    }

    /** Drops the field into the query section and sets the new criterion as a user does. */
    private void criterion(String field, String mod, String op, String... values) throws Exception {
        drop(pane.searchCriteriaTarget, field);
        // The dropped field's panel is always added last.
        SearchCriteriaPanel panel = (SearchCriteriaPanel) pane.searchItemPanels.get(pane.searchItemPanels.size() - 1);
        panel.searchOpMods.setText(mod);
        // Clicking fires the selection event, so the panel takes up the modifier before the
        // operator is chosen.
        click(panel.searchOpMods);
        panel.searchOps.select(Arrays.asList(panel.searchOps.getItems()).indexOf(op));
        click(panel.searchOps);
        // comboTypes exists only for type operators such as "has type"; they need no value editor,
        // so the method stops here.
        if (panel.comboTypes != null) {
            panel.comboTypes.setText(values[0]);
            click(panel.comboTypes);
            return;
        }
        // For a non-text editor the value type is set to Int32 before typing; "exists" passes no
        // values and skips this.
        if (!(panel.editor instanceof StandaloneTextCellEditor) && values.length > 0) { // a value of another type
            click(Arrays.stream(panel.typesPopup.getItems()).filter(menuItem -> menuItem.getText().equals("Int32"))
                    .findFirst().get());
        }
        // The first value goes into editor and a second value into editorCeil, the upper bound of
        // "<= ... <=".
        for (int index = 0; index < values.length; index++) {
            (index == 0 ? panel.editor : panel.editorCeil).getText().setText(values[index]);
        }
    }

    /**
     * Starts the pane's search, waits for the status label and returns the name column in table
     * order.
     */
    private List<String> run() {
        pane.startSearch();
        assertTrue(waitFor(this::finished));
        return names(view);
    }

    private boolean finished() {
        return find(view, Label.class).stream().anyMatch(label -> label.getText().endsWith(" documents"));
    }

    /** Drops the text on the target with SWT's package-private DNDEvent, as a drag from the table does. */
    private void drop(Composite target, String text) throws Exception {
        // DNDEvent is package-private in SWT, so it is built through reflection with access
        // forced.
        Constructor<?> make = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
        make.setAccessible(true);
        Event event = (Event) make.newInstance();
        event.data = text;
        Field dataType = event.getClass().getField("dataType");
        dataType.setAccessible(true);
        // Without a text dataType the drop listener would not read data as text.
        dataType.set(event, TextTransfer.getInstance().getSupportedTypes()[0]);
        ((DropTarget) target.getChildren()[0].getData(DND.DROP_TARGET_KEY)).notifyListeners(DND.Drop, event);
    }

    private static Event mouse(Rectangle cell) {
        Event event = new Event();
        // The 2-pixel inset keeps the point inside the cell rather than on its border.
        event.x = cell.x + 2;
        event.y = cell.y + 2;
        return event;
    }

    /** @param index 0 query, 1 projection, 2 sort */
    private String text(int index) {
        // This relies on the Text fields under the view being ordered query, projection, sort.
        return find(view, Text.class).get(index).getText();
    }

    private static Table table(CollectionView collectionView) {
        return find(collectionView, Table.class).get(0);
    }

    private static List<String> columnNames(CollectionView collectionView) {
        return Arrays.stream(table(collectionView).getColumns()).map(TableColumn::getText)
                .collect(Collectors.toList());
    }

    /** The values of the name column, unquoted. */
    private static List<String> names(CollectionView collectionView) {
        int col = columnNames(collectionView).indexOf("name");
        // String cells are shown in quotes; removing them lets "item3" compare directly.
        return Arrays.stream(table(collectionView).getItems()).map(item -> item.getText(col).replace("\"", ""))
                .collect(Collectors.toList());
    }
}
