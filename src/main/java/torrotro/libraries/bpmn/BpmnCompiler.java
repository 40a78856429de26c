/*
 * Turns parsed BPMN processes into JavaScript statements and appends them to a buffer the caller
 * supplies. The statements call node and flow on the named graph variable. Ids, names and types
 * are all written as quoted JavaScript strings through JsUtils.
 */
package torrotro.libraries.bpmn;

import java.util.List;

import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.SequenceFlow;

import torrotro.util.JsUtils;

/**
 * Compiles BPMN processes to JavaScript that fills a graph made by {@code Bpmn(name)} (libs/bpmn.js):
 * one {@code node(id, name, type)} call per flow node and one {@code flow(source, target)} call per
 * sequence flow. The node type is the element kind ({@code startEvent}, {@code userTask},
 * {@code exclusiveGateway}, ...), and {@code done} for end events.
 */
public class BpmnCompiler {

    public void compileProcesses(String graphJsVar, List<org.activiti.bpmn.model.Process> processes, StringBuilder out) {
        for (org.activiti.bpmn.model.Process process : processes) {
            // A first pass over the elements, so within each process all node calls come before
            // any flow call.
            for (FlowElement element : process.getFlowElements()) {
                if (element instanceof FlowNode) {
                    // A missing or blank name falls back to the element id.
                    String name = element.getName() == null || element.getName().isBlank() ? element.getId() : element.getName();
                    out.append(graphJsVar).append(".node(")
                        .append(JsUtils.quotedJsString(element.getId())).append(", ")
                        .append(JsUtils.quotedJsString(name)).append(", ")
                        .append(JsUtils.quotedJsString(typeOf(element))).append(");\n");
                }
            }
            for (FlowElement element : process.getFlowElements()) {
                // Flows are matched by element kind only; their source and target ids are written
                // as given.
                if (element instanceof SequenceFlow flow) {
                    out.append(graphJsVar).append(".flow(")
                        .append(JsUtils.quotedJsString(flow.getSourceRef())).append(", ")
                        .append(JsUtils.quotedJsString(flow.getTargetRef())).append(");\n");
                }
            }
        }
    }

    private static String typeOf(FlowElement element) {
        if (element instanceof EndEvent) {
            return "done";
        }
        String kind = element.getClass().getSimpleName();
        // The class name with its first letter lower-cased: UserTask gives userTask and
        // ExclusiveGateway gives exclusiveGateway.
        return Character.toLowerCase(kind.charAt(0)) + kind.substring(1);
    }
}
