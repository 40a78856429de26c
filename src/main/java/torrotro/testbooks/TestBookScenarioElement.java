/*
 * Double dispatch: each element's accept calls the Visitor overload for its own type.
 */
package torrotro.testbooks;

/**
 * A part of a test book scenario: a step or a table.
 */
public interface TestBookScenarioElement {

    interface Visitor {
        void visit(StepElement s);

        void visit(TableElement t);
    }

    void accept(Visitor v);
}
