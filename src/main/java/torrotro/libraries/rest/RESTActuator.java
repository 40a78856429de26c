/*
 * Runs the REST calls that RESTLibrary events describe and records each exchange as report
 * artifacts. actuate filters REST events and hands them to execute, which builds the request from
 * the event's JavaScript data, sends it with a new HttpClient and checks the status code. If the
 * status is accepted and a callback was supplied, execute then runs the callback on the response.
 * The only state kept between calls is the optional trust manager, chosen once in the constructor
 * from the SSL validation option. Failures become results in the ActuationSummary rather than
 * exceptions, except StopActuationException.
 */
package torrotro.libraries.rest;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.internal.Pair;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.http.client.utils.URIBuilder;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.app.AdaptiveOut;
import torrotro.bprogram.Actuator;
import torrotro.bprogram.StopActuationException;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.libraries.PvgJsProxy;
import torrotro.libraries.runtimevalues.RuntimeValuesJsProxy;
import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;
import torrotro.reports.LoggerArtifact;
import torrotro.util.StringUtils;

/**
 * {@link Actuator} for {@link BEvent}s fired from {@link RESTLibrary}.
 *
 */
public class RESTActuator implements Actuator {

    // used for bypassing bad SSL certificates
    private X509ExtendedTrustManager trustManager;

    public RESTActuator(RunOptions options) {
        // The option must be present, since Optional.get throws otherwise.
        Boolean validateSSL = options.getBoolean(Config.Keys.REST_API_VALIDATION).get();

        // load TrustManager to ignore SSL validation if configured
        if (!validateSSL) {
            // Every check method returns without throwing, so any certificate chain is accepted.
            trustManager = new X509ExtendedTrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {

                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {

                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {

                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {

                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {

                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {

                }
            };
        }
    }

    @Override
    public Optional<ActuationSummary> actuate(BProgram bp, BEvent event) throws StopActuationException {
        // Events that RESTLibrary.isRestEvent does not recognize produce an empty Optional.
        if (RESTLibrary.isRestEvent(event)) {
            // Bad casts of the event data and TorrotroExceptions become error summaries, while
            // StopActuationException is passed on unchanged.
            try {
                return Optional.of(execute(bp, event));
            } catch (StopActuationException e) {
                throw e;
            } catch (ClassCastException | TorrotroException e) {
                return Optional.of(ActuationSummary.error(e));
            }
        }

        return Optional.empty();
    }

    /**
     * Make sure all fields of HTTP message, or message parts, are of {@code Map<String, List<String>>} type,
     * from a general {@code Map<String, Object>}.
     *
     *
     * @param data input data
     * @param fieldName string name to use in error messages (e.g. "headers", "parameters")
     * @return correct type field
     * @throws TorrotroException if values are of wrong type
     */
    protected Map<String, List<String>> arrangeHttpFields(Object data, String fieldName) throws TorrotroException {
        // Fills a new map, so the caller's data is never changed.
        Map<String, List<String>> returnMap = new HashMap<>();
        try {
            Map<String, Object> dataMap = (Map<String, Object>) data;
            for (Map.Entry<String, Object> e : dataMap.entrySet()) {
                Object value = e.getValue();
                String key = e.getKey();

                // Entries whose value is null are dropped, so a header or parameter set to null is
                // simply not sent.
                if (value == null) {
                    //skip for this round
                    continue;
                } else if (value instanceof CharSequence) {
                    // value is a single string
                    returnMap.put(key, List.of(Objects.toString(value)));
                } else if (value instanceof List) {
                    // value is a list; its items are turned to text as JavaScript does, e.g. 2 to "2"
                    returnMap.put(key, ((List<?>) value).stream().map(Context::toString).collect(Collectors.toList()));
                } else if (value instanceof Number) {
                    // JavaScript's number-to-text conversion: 2 is sent as "2", not "2.0".
                    returnMap.put(key, List.of(Context.toString(value)));
                } else if (value instanceof Boolean) {
                    // Booleans become "true" or "false".
                    returnMap.put(key, List.of(value.toString()));
                } else if (value instanceof Character) {
                    returnMap.put(key, List.of(value.toString()));
                } else {
                    // Any other type, such as a nested object, stops the whole conversion.
                    throw new TorrotroException("Error converting HTTP request field " + fieldName
                            + " value into String. Value: " + value.toString());
                }
            }
            return returnMap;
        } catch (ClassCastException e) {
            // Thrown when data is not a Map or a key is not a String.
            throw new TorrotroException(
                    "Error casting field " + fieldName + ", it should be Map<String, String/List<String>> type.", e);
        }
    }

    /**
     * Execute a REST API call defined by event.
     *
     *
     * @param bp      BProgram
     * @param event   this is the {@link BEvent} that holds all the inputs in its data field.
     * @return {@link ActuationSummary} that summarizes all execution.
     * @throws TorrotroException when data fields aren't as expected.
     */
    public ActuationSummary execute(BProgram bp, BEvent event) throws TorrotroException {
        NativeObject data = (NativeObject) event.getData();

        // The field must be present. JavaScript numbers arrive as doubles, so 404.0 becomes 404.
        List<Integer> expectedResponseCodes = ((List<Number>) data.get("expectedResponseCodes")).stream()
                .map(Number::intValue).collect(Collectors.toList());
        // A callback that is not a function fails the cast, and actuate reports the
        // ClassCastException as an error.
        BaseFunction callback = data.get("callback") != null ? (BaseFunction) data.get("callback") : null;

        ActuationSummary actuationSummary = ActuationSummary.success();

        // The Rhino context stays entered until the callback has run and closes when the block
        // exits.
        try (Context context = BPjs.enterRhinoContext()) {

            // Building request
            Pair<HttpRequest, String> requestKit = buildHttpRequest(event); // first is HTTP request, second is body
            HttpRequest httpRequest = requestKit.getLeft();
            String body = requestKit.getRight();

            // Checks the level first so the header text is not built when fine logging is off.
            if (Main.log.getLevel() == AdaptiveOut.Level.Fine) {
                Main.log.fine("URL: " + httpRequest.uri().toString());
                Main.log.fine("Method: " + httpRequest.method());
                Main.log.fine("Headers: " + StringUtils.mapToString(httpRequest.headers().map()));
                if (body != null)
                    Main.log.fine("Body:\n" + body);
            }

            // Request and response artifacts are added before the status check, so they appear in
            // the report even when the call fails.
            actuationSummary.add(getHttpRequestArtifact(httpRequest, body));

            // Actual REST request made
            // setup HttpClient, with turned off verification if needed.
            HttpClient.Builder builder = HttpClient.newBuilder();
            if (trustManager != null) {
                // Can throw NoSuchAlgorithmException or KeyManagementException, caught at the end
                // of this method.
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, new TrustManager[] { trustManager }, new SecureRandom());
                builder.sslContext(sslContext);
            }
            HttpClient client = builder.build();

            // Blocks until the response arrives. The body is decoded as UTF-8 whatever charset the
            // server declares.
            HttpResponse<String> httpResponse = client.send(httpRequest,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            // now check if the status is what was expected.
            actuationSummary.add(getHttpResponseArtifact(httpResponse));
            actuationSummary.add(getResponseBodyArtifact(httpResponse));

            String responseBody = httpResponse.body();
            int returnCode = httpResponse.statusCode();

            Main.log.fine("Response status code: " + returnCode);
            Main.log.fine("Response body:\n" + responseBody);
            // With no expected codes, any 2xx passes: 204 passes and 302 fails. With a list such
            // as [200, 404], only those codes pass, so 201 fails.
            if (expectedResponseCodes.isEmpty()) {
                // empty list, accepting general success code (2xx)
                if (returnCode > 299 || returnCode < 200) {
                    // if returned a status not successful, and didn't receive a specific list of
                    // expected codes
                    actuationSummary.setResult(ExecutionResult.fail(String.format(
                            "HTTP response status code was %d, which is outside of the successful 200-299 range.\nIf this is a valid response, please add this code to the expectedResponseCodes array in the method parameters.",
                            returnCode)));
                    return actuationSummary;
                }
            } else if (!expectedResponseCodes.contains(returnCode)) {
                // not accepted return code
                String message = String.format("A REST call returned the unexpected response code.\nactual %d, expected: %s",
                        returnCode, StringUtils.listToString(expectedResponseCodes));
                actuationSummary.setResult(ExecutionResult.fail(message));
                return actuationSummary;
            }

            // If a validation function was provided, invoke it now against the response.
            if (responseBody != null && callback != null) {
                // need to add the pvg library to the scope to let PVG be injectable inside of
                // test callback.
                Scriptable scope = Actuator.getNewScope(bp);
                // Makes the pvg object available by name inside the callback.
                scope.put("pvg", scope, new PvgJsProxy());
                // Puts the new scope between the callback and its old parent, so names resolve in
                // pvg's scope first and then fall back to the callback's own scope. The link stays
                // on the callback after the call.
                scope.setParentScope(callback.getParentScope());
                callback.setParentScope(scope);

                // run test function
                Map<String, Object> responseMap = getResponseMap(httpResponse, responseBody, returnCode);
                // The callback receives the response map and the runtime values proxy, with the
                // callback itself as this.
                Object retVal = callback.call(context, callback, callback,
                        new Object[] { responseMap, RuntimeValuesJsProxy.INSTANCE });
                // Only an explicit false fails the step; undefined or any other value leaves the
                // result unchanged.
                if (retVal instanceof Boolean && !(Boolean) retVal) {
                    // the callback returned false
                    actuationSummary.setResult(ExecutionResult.fail("test function validation failed"));
                }
            }
        } catch (ConnectException ce) {
            actuationSummary.setResult(ExecutionResult.error(ce, "Cannot connect to " + data.get("url").toString()));
        } catch (InterruptedException | IOException | URISyntaxException e) {
            actuationSummary.setResult(ExecutionResult.error(e));
        } catch (RhinoException re) {
            // A stop raised through pvg inside the callback supplies the result; any other script
            // error becomes an error result.
            Optional<ActuationSummary> actSumOpt = Actuator.handlePvgStopActuation(re, null);
            if (actSumOpt.isPresent()) {
                actuationSummary.setResult(actSumOpt.get().getResult());
            } else {
                actuationSummary.setResult(
                        ExecutionResult.error(re, "Error executing REST validateResponseFunction: " + re.getMessage()));
            }
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // should happen if SSL library doesn't have inherent "SSL"
            String message = "Error while ignoring SSL validation, because: " + e.getMessage();
            actuationSummary.setResult(ExecutionResult.error(e, message));
        }

        // Still the success created at the start unless a check or catch replaced the result.
        return actuationSummary;
    }

    // Convert response object into Javascript-friendly format
    private static Map<String, Object> getResponseMap(HttpResponse<String> httpResponse, String responseBody, int returnCode) {
        // Gives the callback the keys body, code, headers and version, where version is a string
        // such as "HTTP/1.1".
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("body", responseBody);
        responseMap.put("code", returnCode);
        responseMap.put("headers", httpResponse.headers().map());
        responseMap.put("version", getStringVersion(httpResponse.version()));
        return responseMap;
    }

    /**
     * Builds {@link HttpRequest} for the execution part
     *
     * @param event event that holds all the parameters from the JavaScript context.
     * @return a built {@link HttpRequest}
     */
    protected Pair<HttpRequest, String> buildHttpRequest(BEvent event) throws URISyntaxException, TorrotroException {
        // The body text is returned next to the request because a built HttpRequest holds only a
        // body publisher, not the text.
        NativeObject data = (NativeObject) event.getData();
        String url = data.get("url").toString();
        String method = data.get("method").toString();
        Map<String, List<String>> headers = arrangeHttpFields(data.get("headers"), "headers");
        // Both fields go through arrangeHttpFields, so a value that cannot be converted stops the
        // build with a TorrotroException.
        Map<String, List<String>> parameters = arrangeHttpFields(data.get("parameters"), "parameters");
        // The body is sent only when the key exists on the object; any value is converted to text.
        String body = data.has("body", data) ? data.get("body").toString() : null;

        URIBuilder uriBuilder = new URIBuilder(url);
        // Each list item becomes its own query parameter, so {id: [1, 2]} adds id=1&id=2 to the
        // URL.
        parameters.forEach((parameter, parameterValues) -> parameterValues
                .forEach(value -> uriBuilder.addParameter(parameter, value)));

        HttpRequest.Builder builder = HttpRequest.newBuilder().uri(uriBuilder.build());

        if (body != null) {
            // The method string is passed as given, so any verb the script names is used.
            builder.method(method, HttpRequest.BodyPublishers.ofString(body));
        } else {
            builder.method(method, HttpRequest.BodyPublishers.noBody());
        }

        // A header with several values is added once per value.
        headers.forEach((header, headerValues) -> headerValues
                .forEach(value -> builder.header(header, value)));

        // Forces HTTP/1.1, which is also the fallback the request artifact prints.
        builder.version(HttpClient.Version.HTTP_1_1);

        return Pair.of(builder.build(), body);
    }

    // Creates assets for HTTP Request of the REST API call (Header and body, as
    // raw)
    private LoggerArtifact getHttpRequestArtifact(HttpRequest httpRequest, String body)
            throws IOException {
        StringBuilder sb = new StringBuilder();
        sb
                .append(httpRequest.method())
                .append(" ")
                .append(httpRequest.uri().toString())
                .append(" ")
                .append(getStringVersion(httpRequest.version().orElse(HttpClient.Version.HTTP_1_1)))
                .append("\n");

        // Values are joined with ", " and the last comma is then removed, so ["a", "b"] prints "X:
        // a, b " with one trailing space.
        httpRequest.headers().map().forEach((name, list) -> {
            sb.append(name).append(": ");
            list.forEach(header -> sb.append(header).append(", "));
            sb.deleteCharAt(sb.length() - 2);
            sb.append("\n");
        });

        // A blank line separates headers from the body, as in a raw HTTP message.
        sb.append("\n").append(body != null ? body : "");

        byte[] content = sb.toString().getBytes(StandardCharsets.UTF_8);
        return new LoggerArtifact("Request", content, "application/http");
    }

    // Creates assets for HTTP Response of the REST API call (Header and body, as raw)
    private LoggerArtifact getHttpResponseArtifact(HttpResponse<String> httpResponse) throws IOException {
        StringBuilder httpResponseString = new StringBuilder();

        // Prints only the version and code, for example "HTTP/1.1 200", with no reason phrase.
        String firstLine = getStringVersion(httpResponse.version()) + " " + httpResponse.statusCode(); // first line
        httpResponseString.append(firstLine);
        httpResponseString.append("\n");

        // headers
        Map<String, List<String>> headerFields = httpResponse.headers().map().entrySet()
                .stream()
                // strips out headers without a name
                .filter(x -> x.getKey() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // Collectors.toMap produces a HashMap, so headers may print in a different order from how
        // they arrived.
        headerFields.forEach((name, list) -> {
            httpResponseString.append(name).append(": ");
            list.forEach(header -> httpResponseString.append(header).append(", "));
            httpResponseString.deleteCharAt(httpResponseString.length() - 2);
            httpResponseString.append("\n");
        });

        // body
        httpResponseString.append("\n")
                .append(httpResponse.body());

        byte[] content = httpResponseString.toString().getBytes(StandardCharsets.UTF_8);
        return new LoggerArtifact("Response", content, "application/http");
    }

    private LoggerArtifact getResponseBodyArtifact(HttpResponse<String> httpResponse) {
        String httpResponseString = httpResponse.body(); // just the body

        // Saves the raw body on its own, with the content type taken from the response.
        byte[] content = httpResponseString.getBytes(StandardCharsets.UTF_8);
        String mimeType = httpResponse.headers().firstValue("Content-Type").orElse("text/plain");
        // Drops parameters, so "application/json; charset=utf-8" becomes "application/json".
        mimeType = mimeType.split(";")[0];
        return new LoggerArtifact("Response Body", content, mimeType);
    }

    // gets a string HTTP version from Version object, format HTTP/x.y
    private static String getStringVersion(HttpClient.Version version) {
        // by default, enum name is HTTP_X_Y, must convert to HTTP/X.Y
        return version.name().replaceFirst("_", "/").replaceFirst("_", ".");
    }

    /**
     * Nothing to release, because each call builds and drops its own client.
     */
    @Override
    public void clean() {

    }
}
