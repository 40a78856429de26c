/*
 * Records a step whose type and text are fixed at construction while its remarks stay settable.
 * accept dispatches to the visitor's StepElement overload.
 */
package torrotro.testbooks;

/**
 * A step of a test book scenario: its type (e.g. "Action", "Check"), its text, and optional
 * remarks (e.g. the expected result).
 */
public class StepElement implements TestBookScenarioElement {

    private final String type;
    private final String text;
    private String remarks;

    public StepElement(String type, String text) {
        // Remarks start as null when none are given.
        this(type, text, null);
    }

    public StepElement(String type, String text, String remarks) {
        this.type = type;
        this.text = text;
        this.remarks = remarks;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    @Override
    public void accept(Visitor v) {
        v.visit(this);
    }
}
