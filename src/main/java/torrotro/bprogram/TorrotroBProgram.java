/*
 * Extends the BPjs BProgram so that its code comes from an ordered list of build stages:
 * setupProgramScope evaluates each stage's cached content in turn, and printSource writes the same
 * stages out. Both walk the list with a BuildStageVisitor, one visit method per stage kind. The
 * content caches read here are the ones ProgramLoader fills for resource and path stages. evaluate
 * unwraps exceptions thrown from Java during script evaluation and turns them into BPjs exceptions
 * with messages that name the cause.
 */
package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.exceptions.BPjsCodeEvaluationException;
import il.ac.bgu.cs.bp.bpjs.exceptions.BPjsException;
import il.ac.bgu.cs.bp.bpjs.exceptions.BPjsRuntimeException;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;

/**
 * A modified version of BProgram that contains an ordered list of build stages(@see  TorrotroBProgramBuilder
 * and its various stages). This class has a few additional functions over the basic BProgram class. You can
 * use {@code printSource} to print out the original source.
 *
 */
public class TorrotroBProgram extends BProgram {
    
    /**
     * List order is evaluation order: later stages see what earlier ones defined in the global
     * scope.
     */
    private final List<TorrotroBProgramBuilder.BuildStage> buildStages;

    TorrotroBProgram(List<TorrotroBProgramBuilder.BuildStage> buildStages, String aName) {
        super(aName);
        this.buildStages = buildStages;
    }
    
    /**
     * Prints the code evaluated bu this TorrotroBProgram as it was loaded.
     * @param out where to print the code.
     */
    public void printSource( PrintWriter out ) throws IOException {
        TorrotroBProgramBuilder.BuildStageVisitor vst = new TorrotroBProgramBuilder.BuildStageVisitor() {
            @Override
            public void visit(TorrotroBProgramBuilder.StringStage sts) {
                out.println(sts.getContentCache());
            }

            @Override
            public void visit(TorrotroBProgramBuilder.ResourceStage rss) {
                try {
                    // Resources are re-read from the classpath here rather than printed from the
                    // cache; the checked IOException becomes a RuntimeException because visit
                    // cannot throw it.
                    printResource(rss.getName(), out);
                } catch ( IOException ex ) {
                    throw new RuntimeException( "Error reading resource " + rss.getName(), ex );
                }
            }

            @Override
            public void visit(TorrotroBProgramBuilder.PathStage ps) {
                out.println("// File: " + ps.getName()+" START");
                out.println(ps.getContentCache());
                out.println("// File: " + ps.getName()+" END");
            }
        };
        buildStages.forEach( s -> s.accept(vst) );
    }

    @Override
    protected void setupProgramScope(Scriptable scope) {
        // Stage scripts are evaluated within a Rhino context entered for this call and closed once
        // all stages are done.
        try (Context context = BPjs.enterRhinoContext()) {
            final TorrotroBProgramBuilder.BuildStageVisitor vst = new TorrotroBProgramBuilder.BuildStageVisitor() {
                @Override
                public void visit(TorrotroBProgramBuilder.StringStage sts) {
                    evaluate(sts.getContentCache(), sts.getName(), context);
                }

                @Override
                public void visit(TorrotroBProgramBuilder.ResourceStage rss) {
                    evaluate(rss.getContentCache(), rss.getName(), context);
                }

                @Override
                public void visit(TorrotroBProgramBuilder.PathStage ps) {
                    evaluate(ps.getContentCache(), ps.getName(), context);
                }
            };
            
            buildStages.forEach( s -> s.accept(vst) );
        }
    }
    
    private void printResource( String resourceName, PrintWriter out ) throws IOException {
        out.println("\n// resource: "+resourceName+" START");
        // The resource comes from the thread's context class loader. A missing one yields a null
        // stream; when assertions are off, building the reader then throws NullPointerException,
        // which is reported as an IOException.
        try (InputStream resourceStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName)) {
            assert resourceStream != null;
            try (BufferedReader rdr = new BufferedReader(
                    new InputStreamReader(resourceStream, StandardCharsets.UTF_8))) {
                rdr.lines().forEach(out::println);
                out.println("// resource: "+resourceName+" END");
            }
        } catch (IOException iox) {
            throw new IOException("Error loading resource " + resourceName + ": " + iox.getMessage(), iox);
        } catch (NullPointerException npe) {
            throw new IOException("NPE Error loading resource " + resourceName + ".", npe);
        }
    }

    @Override
    public Object evaluate(String script, String scriptName, Context curCtx) {
        // Only WrappedException is translated; other script errors propagate unchanged.
        try {
            // Code runs in the program's global scope with line numbering from 1, so error
            // positions match the stage's own lines.
            return curCtx.evaluateString(getGlobalScope(), script, scriptName, 1, null);
        } catch (WrappedException wrapped) {
            // Rethrowing the cause lets the catch clauses sort it by type: BPjs exceptions pass
            // unchanged, and the others are mapped to BPjs exceptions with a clearer message.
            try {
                throw wrapped.getCause();
            } catch (BPjsException be) {
                throw be;
            } catch (IllegalStateException ise) {
                String msg = ise.getMessage();
                // This message comes from Rhino when bp.sync tries to capture a continuation
                // outside a continuation-enabled call, i.e. outside a b-thread; any other
                // IllegalStateException is rethrown as is.
                if (msg != null && msg.contains("Cannot capture continuation")
                        && msg.contains("executeScriptWithContinuations or callFunctionWithContinuations")) {
                    throw new BPjsCodeEvaluationException("bp.sync called outside of a b-thread");
                } else {
                    throw ise;
                }
            } catch (NullPointerException npe) {
                throw new BPjsRuntimeException("Cannot call sync/request/waitFor/block outside of a bthread");
            } catch (Throwable generalException) {
                throw new BPjsRuntimeException("(Wrapped) Exception evaluating BProgram code: " + generalException.getMessage(), generalException);
            }
        }
    }
}
