/*
 * Labels edges whose event RESTLibrary recognises as a REST call. The label is an HTML block in a
 * monospace face with the HTTP method, the URL without its scheme, and the expected response
 * codes. extraData is a hook that appends more lines; the base class adds nothing, and Verbose
 * adds headers and parameters when the data has them. Non-REST edges are left unchanged.
 */
package torrotro.spacegraph.stylers;

import static torrotro.util.StringUtils.htmlSanitize;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.stream.Collectors;

import org.mozilla.javascript.NativeObject;

import torrotro.libraries.rest.RESTLibrary;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.graphviz.GvEdge;

public class RestApiStyler implements Styler {

    @Override
    public StateSpaceEdge.Visitor visitorWith(GvEdge dotEdge) {
        return bEventEdge -> {
            BEvent bEvent = bEventEdge.getBEvent();
            if (RESTLibrary.isRestEvent(bEvent)) {
                NativeObject data = (NativeObject) bEvent.getData();
                String url = data.get("url").toString();
                String method = data.get("method").toString();
                // expectedResponseCodes is read as a list of numbers. An empty list prints "2XX";
                // [200, 201.0] prints "200,201" because each code is cut to an int.
                List<Number> expectedReturnCodes = (List<Number>) data.get("expectedResponseCodes");
                String expectedCodeStr = expectedReturnCodes.isEmpty()?
                        "2XX" :
                        expectedReturnCodes.stream()
                                .mapToInt(Number::intValue)
                                .mapToObj(Integer::toString)
                                .collect(Collectors.joining(","));

                if (url.contains("://"))
                    url = url.split("://", 2)[1];

                // Method and URL are HTML-sanitized; the codes and extra data share the small-type
                // line at the bottom.
                dotEdge.label("<<font color=\"#444455\" face=\"Courier New\">HTTP <b>" + htmlSanitize(method, true) + "</b>" +
                        "<br/>" + htmlSanitize(url, true) +
                        "<br/><font point-size=\"9pt\">" + expectedCodeStr +
                        extraData(data) +
                        "</font></font>>");
            }
        };
    }

    /**
     * Subclasses return HTML that is placed right after the response codes, inside the small font.
     */
    protected String extraData(NativeObject data) {
        //no extra data is provided in this basic styler
        return "";
    }

    /**
     * Like {@link RestApiStyler}, but with extra headers and parameters data.
     * If such data is missing, nothing is printed for the corresponding missing field.
     */
    public static class Verbose extends RestApiStyler {
        @Override
        protected String extraData(NativeObject data) {
            // Each present, non-blank section gets a bold heading, with a <br/> between headers
            // and parameters.
            StringBuilder bld = new StringBuilder();
            if (data.has("headers", data)) {
                NativeObject headers = (NativeObject) data.get("headers");
                String headersStr = eventDataToHtml(headers, EDGE_TEXT_MAX_WIDTH);
                if (!headersStr.isBlank()) {
                    bld.append("<B>Headers</B><br/>");
                    bld.append(headersStr);
                }
            }
            if (data.has("parameters", data)) {
                NativeObject parameters = (NativeObject) data.get("parameters");
                String paramStr = eventDataToHtml(parameters, EDGE_TEXT_MAX_WIDTH);
                if (!paramStr.isBlank()) {
                    if (bld.length()>0)
                        bld.append("<br/>");
                    bld.append("<B>Parameters</B><br/>");
                    bld.append(paramStr);
                }
            }
            // The leading break starts the extra data on its own line after the codes; with
            // nothing to add, the result is an empty string and the label is unchanged.
            if (bld.length()>0)
                bld.insert(0, "<br/>");
            return bld.toString();
        }
    }
}
