/*
 * Explores a behavioral program's state space with a depth-first verifier and records it through a
 * mapping inspection. It then writes the resulting graph once for each requested output format. gv
 * output, and pdf rendered by an external dot process and then overlaid, are drawn by a chain of
 * stylers chosen from the style option, while json uses its own writer. When a highlight file is
 * given, its recorded traces are replayed over the graph and the edges they follow are marked for
 * a highlight styler. The space field is filled in go before any styler or writer runs, and
 * getStylers, highlightPath and createPdfFile all read it.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.analysis.DfsBProgramVerifier;
import il.ac.bgu.cs.bp.bpjs.analysis.VerificationResult;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import org.mozilla.javascript.Context;

import torrotro.Main.DfsProgressPrinter;
import torrotro.TorrotroException;
import torrotro.analysis.StateSpaceMappingInspection;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.configs.RunOptions.ProjectLocation;
import torrotro.reports.GraphvizStateSpaceWriter;
import torrotro.reports.JsonStateSpaceWriter;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.scenarios.Scenario;
import torrotro.spacegraph.BEventEdge;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvGraph.RankDir;
import torrotro.spacegraph.stylers.BaseStyler;
import torrotro.spacegraph.stylers.BpBaseStyler;
import torrotro.spacegraph.stylers.BpmnStyler;
import torrotro.spacegraph.stylers.CombiStyler;
import torrotro.spacegraph.stylers.ControlStyler;
import torrotro.spacegraph.stylers.EventCategoryStyler;
import torrotro.spacegraph.stylers.FullStyledEdgeLabeler;
import torrotro.spacegraph.stylers.HighlightStyler;
import torrotro.spacegraph.stylers.RawEdgeLabeler;
import torrotro.spacegraph.stylers.RestApiStyler;
import torrotro.spacegraph.stylers.RtvStyler;
import torrotro.spacegraph.stylers.SeleniumStyler;
import torrotro.spacegraph.stylers.StateMachinesStyler;
import torrotro.spacegraph.stylers.StorylinesStyler;
import torrotro.spacegraph.stylers.StyledEdgeLabeler;
import torrotro.spacegraph.stylers.Styler;
import torrotro.util.EnvironmentUtils;
import torrotro.util.StreamConnector;
import torrotro.watermark.Overlayer;

import static java.lang.String.format;
import static java.nio.charset.StandardCharsets.UTF_8;
import static torrotro.Main.log;

public class AnalysisMode implements RunMode {

    /**
     * Base name for the output file when no destination is configured; the format is appended as
     * the extension, e.g. testSpace.pdf.
     */
    public static final String DEFAULT_OUTPUT_NAME = "testSpace";

    private final BProgram bprog;
    /**
     * Edges followed by the highlight traces. getStylers runs once per Graphviz-based format and
     * replays the traces each time, so a set keeps edges from piling up.
     */
    private final HashSet<StateSpaceEdge> highlightedEdges = new HashSet<>();
    /**
     * Null until the verifier has run; set from the inspection in go and read by every styler,
     * writer and trace replay.
     */
    private BProgramStateSpace space;

    public AnalysisMode(BProgram bprog) {
        this.bprog = bprog;
    }


    @Override
    public void go(RunOptions options) throws TorrotroException {

        log.swapStage("ANALYZE");

        Optional<String> highlight = options.getOptional(Config.Keys.HIGHLIGHT_FILE, String.class);
        Path highlightFile = options.getHighlightFileName();

        Integer maxDepth = options.get(Config.Keys.ANALYZE_MAX_DEPTH, Integer.class);
        // Only the log wording differs here; the same maxDepth value is used below either way.
        if (maxDepth != RunOptions.DEFAULT_MAX_DEPTH) {
            log.info("Max DFS depth: " + maxDepth);
        } else {
            log.info("Max DFS depth: " + maxDepth + " (default value)");
        }

        var vfr = new DfsBProgramVerifier();
        // Traces longer than maxDepth are not explored, so the written graph holds only states
        // reachable within that many events. The verifier's limit counts states, one more than events.
        vfr.setMaxTraceLength(maxDepth + 1);
        // The inspection builds the graph written below; the verification result only supplies the
        // counts logged afterwards.
        var ssmi = new StateSpaceMappingInspection();
        vfr.addInspection(ssmi);
        vfr.setProgressListener(new DfsProgressPrinter());

        try {
            VerificationResult res = vfr.verify(bprog);

            space = ssmi.getSpace();

            log.info(format("Found %,d states, connected by %,d edges.", res.getScannedStatesCount(), res.getScannedEdgesCount()));

            for (String outputFormat : options.getOutputFormats(Config.Keys.ANALYZE_FORMAT)) {

                log.fine("outputFormat:" + outputFormat);
                // The trimmed lower-case form only names the default output file, e.g. "gv" gives
                // testSpace.gv in the run source folder; the switch below matches the format
                // string as given.
                String format = outputFormat.trim().toLowerCase();

                Path defaultOutputPath = options.getLocation(ProjectLocation.RunSource).resolve(DEFAULT_OUTPUT_NAME + "." + format);
                Path outFile = options.getDestinationFilePath(defaultOutputPath);

                RankDir layout = RankDir.getRank(options.get(Config.Keys.LAYOUT, String.class));

                RunMode.handleOutputDirectory(defaultOutputPath, outFile);
                log.fine("Writing to " + outFile.toAbsolutePath().normalize());

                List<Styler> stylers = null;
                GraphvizStateSpaceWriter writer = null;
                // Stylers and the Graphviz writer serve gv and pdf only; json takes neither, so
                // they stay null on that path.
                if(!"json".equals(outputFormat)) {
                    stylers = getStylers(highlight, highlightFile, options.getOptional(Config.Keys.STYLE, String.class), layout);
                    writer = new GraphvizStateSpaceWriter(bprog.getName(), stylers);
                }

                switch (outputFormat) {
                    case "pdf":
                        // In batch mode the finished PDF is not opened in a viewer.
                        boolean openPdf = !options.getBoolean(Config.Keys.BATCH_MODE).get();
                        if (createPdfFile(writer, outFile, openPdf)) {
                            break;
                        } else {
                            log.warn("Falling back to .gv format (Graphviz code for manual conversion).");
                            // Only a trailing .pdf is replaced, e.g. space.pdf becomes space.gv in
                            // the same folder.
                            outFile = outFile.resolveSibling(outFile.getFileName().toString().replaceFirst("\\.pdf$", ".gv"));
                        }
                        // no PDF could be made: fall through and write the Graphviz source instead
                    case "gv":
                        try (BufferedWriter gvOut = Files.newBufferedWriter(outFile, UTF_8)) {
                            writer.write(space, gvOut);
                        } catch (IOException ex ) {
                            throw new TorrotroException("IO Error while writing Graphviz: " + ex.getMessage());
                        }
                        break;
                    case "json":
                        try (BufferedWriter jsonOut = Files.newBufferedWriter(outFile, UTF_8)) {
                            new JsonStateSpaceWriter(bprog).write(space, jsonOut);
                        } catch (IOException ex ) {
                            throw new TorrotroException("IO Error while writing JSON: " + ex.getMessage());
                        }
                        break;
                    default:
                        log.warn("Unknown output format '" + outputFormat + "': nothing written.");
                        // Skips the log line after the switch, so an unknown format is reported
                        // only by this warning.
                        continue;
                }
                log.info("Analysis result written to: " + outFile.toAbsolutePath().normalize());
            }

        } catch (Exception e) {
            // Every failure, including a TorrotroException thrown inside, is rewrapped with this
            // message; the original stays as the cause.
            throw new TorrotroException("Error during analysis because: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the styler chain for the Graphviz writer. "raw" gives only the base styler plus raw
     * edge labels; "full" and any other name, including the "styled" default for an absent option,
     * give the styled list, with "full" picking its verbose variants. If a highlight option is
     * present, each trace decoded from the highlight file is replayed onto highlightedEdges and a
     * highlight styler is appended after the others. Needs space to be set.
     */
    private List<Styler> getStylers(Optional<String> highlight, Path highlightFile, Optional<String> confStyle, RankDir layout)
            throws TorrotroException {
        List<Styler> stylers;

        String styleName = confStyle.orElse("styled");

        switch (styleName) {
            case "raw":
                stylers = new ArrayList<>();
                stylers.add(new BaseStyler(space, layout));
                stylers.add(new RawEdgeLabeler());
                break;
            default:
                stylers = buildStyledList(space, styleName.equals("full"), layout);
        }

        //If we got a highlight file to process, lets do that
        if (highlight.isPresent()) {
            //To process a visit, we need to be in Rhino Context

            try (Context ctx = BPjs.enterRhinoContext()) {
                JsonTraceCodec jsonTraceCodec = new JsonTraceCodec(bprog);
                // Each decoded scenario is traced from the start node; edges from all traces
                // gather in the same set.
                jsonTraceCodec.decode(highlightFile).forEach(this::highlightPath);
                stylers.add(new HighlightStyler(space, highlightedEdges, highlightFile.getFileName().toString()));
            }
        }

        return stylers;
    }

    /**
     * Walks one trace from the start node: for each event it takes the first outgoing edge
     * carrying an equal event, marks it and moves to that edge's destination. The walk stops at
     * the first event with no matching edge, so only the matching prefix is marked; for a trace a,
     * b, c where no b edge leaves the state after a, only the a edge is highlighted. Every
     * outgoing edge is cast to BEventEdge.
     */
    private void highlightPath(Scenario trace) {
        StateSpaceNode state = space.getStartNode();
        for (BEvent event : trace.getEvents()) {
            Optional<StateSpaceEdge> edge = space.getOutgoingEdges(state).stream()
                    .filter(e -> event.equals(((BEventEdge) e).getBEvent()))
                    .findFirst();
            if (edge.isEmpty()) break;
            state = edge.get().getDest();
            highlightedEdges.add(edge.get());
        }
    }

    /**
     * Pipes Graphviz source into dot -Tpdf, captures its output in a temporary file and has
     * Overlayer turn that into the file at pdfPath. Returns false, so the caller writes .gv
     * instead, when no dot binary is found or dot exits with a non-zero code.
     */
    private boolean createPdfFile(GraphvizStateSpaceWriter writer, Path pdfPath, boolean openPdf) throws Exception {
        Optional<Path> dotBinaryOpt = EnvironmentUtils.getGraphvizPath();
        if (dotBinaryOpt.isEmpty()) {
            log.warn("Cannot find Graphviz/dot command in the PATH.");
            return false;
        } else {
            // The temporary name ends with the target file name; deleteOnExit removes it only when
            // the JVM exits.
            Path rawPdf = Files.createTempFile("provengo", pdfPath.getFileName().toString());
            rawPdf.toFile().deleteOnExit();

            ProcessBuilder pb = new ProcessBuilder(dotBinaryOpt.get().toString(), "-Tpdf");
            Process dot = pb.start();

            try(BufferedWriter vizOut = new BufferedWriter(new OutputStreamWriter(dot.getOutputStream(), UTF_8));
                OutputStream fileOut = Files.newOutputStream(rawPdf)) {

                StreamConnector dotToFile = new StreamConnector(dot.getInputStream(), fileOut);
                StreamConnector dotToErr = new StreamConnector(dot.getErrorStream(), System.err);

                writer.write(space, vizOut);
                // Closing dot's input marks the end of the Graphviz source; the resource block
                // closes it again, which has no further effect.
                vizOut.close();
                dotToFile.start();
                dotToErr.start();

                // Waiting for both connectors after the exit ensures the temporary PDF is fully
                // written and dot's messages are printed before the result is used.
                int res = dot.waitFor();
                dotToFile.await();
                dotToErr.await();

                if (res == 0) {
                    var ol = new Overlayer(rawPdf, pdfPath);
                    ol.overlay();

                    if (openPdf) {
                        EnvironmentUtils.openFile(pdfPath, null);
                    }
                    return true;
                } else {
                    log.error("Graphviz error " + res + ". See above remarks for info.");
                    return false;
                }
            }
        }
    }

    /**
     * Assembles the twelve stylers of the styled look in a fixed order, base styler first.
     * isVerbose swaps three of them, the edge labeler, the REST API styler and the event category
     * styler, for their fuller variants.
     */
    private List<Styler> buildStyledList(BProgramStateSpace stateSpace, boolean isVerbose, RankDir layout) {
        List<Styler> list = new ArrayList<>();

        list.add(new BaseStyler(stateSpace, layout));
        list.add(isVerbose ? new FullStyledEdgeLabeler() : new StyledEdgeLabeler());
        list.add(new BpBaseStyler());
        list.add(new SeleniumStyler());
        list.add(new StorylinesStyler(stateSpace));
        list.add(new ControlStyler(stateSpace));
        list.add(new CombiStyler(stateSpace, layout));
        list.add(new BpmnStyler(stateSpace));
        list.add(new StateMachinesStyler());
        list.add(new RtvStyler(stateSpace));
        list.add(isVerbose ? new RestApiStyler.Verbose() : new RestApiStyler());
        list.add(isVerbose ? new EventCategoryStyler.Verbose() : new EventCategoryStyler());

        return list;
    }

}
