/*
 * Collects a table's title, remarks, headers and rows. Each row is stored as its own copy of
 * string cells. On read, a row splits into its first cell as title and the rest as values. The
 * getters hand out the live lists.
 */
package torrotro.testbooks;

import java.util.ArrayList;
import java.util.List;

/**
 * A table in a test book scenario. Each row's first cell is its title; the other cells are its
 * values.
 */
public class TableElement implements TestBookScenarioElement {

    /** A table row: its title (first cell) and the remaining cells. */
    public static class Row {
        private final List<String> cells;

        Row(List<String> cells) {
            this.cells = cells;
        }

        public String getTitle() {
            // An empty row has the empty string as its title.
            return cells.isEmpty() ? "" : cells.get(0);
        }

        public List<String> getCells() {
            // Returns a view onto the row's copy: ["Price", "3", "4"] gives ["3", "4"].
            return cells.isEmpty() ? cells : cells.subList(1, cells.size());
        }
    }

    private String title = "";
    private String remarks;
    private final List<String> headers = new ArrayList<>();
    private final List<Row> rows = new ArrayList<>();

    public TableElement() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void addHeader(String header) {
        headers.add(header);
    }

    public List<String> getHeaders() {
        return headers;
    }

    public void addRow(List<String> cells) {
        List<String> copy = new ArrayList<>();
        // String.valueOf turns a null cell into the text "null". Copying keeps later changes to
        // the caller's list out of the table.
        cells.forEach(c -> copy.add(String.valueOf(c)));
        rows.add(new Row(copy));
    }

    public List<Row> getRowObjects() {
        return rows;
    }

    @Override
    public void accept(Visitor v) {
        v.visit(this);
    }
}
