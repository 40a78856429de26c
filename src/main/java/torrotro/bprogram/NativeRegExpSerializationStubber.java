/*
 * Lets regular expressions inside b-program state survive snapshot serialization. stubFor reduces
 * one to plain data under a fixed id. objectFor compiles an equal regular expression from that
 * data, with a Rhino context entered around the work.
 */
package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.bprogramio.SerializationStubber;
import il.ac.bgu.cs.bp.bpjs.bprogramio.StreamObjectStub;

import java.io.Serializable;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.regexp.NativeRegExp;

/**
 * Writes JavaScript regular expressions in b-program snapshots as their source, flags and lastIndex,
 * and rebuilds them in the BPjs scope when the snapshot is read.
 */
public class NativeRegExpSerializationStubber implements SerializationStubber {

    /**
     * Tags the stubs this class writes, so reading a snapshot routes them back to objectFor.
     */
    private static final String ID = "torrotro.NativeRegExp";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public Set<Class> getClasses() {
        return Set.of(NativeRegExp.class);
    }

    @Override
    public StreamObjectStub stubFor(Object obj) {
        NativeRegExp re = (NativeRegExp) obj;
        String text = re.toString(); // "/source/flags"
        // Splits at the last slash, since flags never contain one: for /a\/b/gi, end is 5, the
        // source is a\/b and the flags are gi.
        int end = text.lastIndexOf('/');
        Object lastIndex = ScriptableObject.getProperty(re, "lastIndex");
        // A lastIndex that is not Serializable is stored as 0.
        return new StreamObjectStub(ID, new Serializable[]{
                text.substring(1, end), text.substring(end + 1),
                lastIndex instanceof Serializable ? (Serializable) lastIndex : 0});
    }

    @Override
    public Object objectFor(StreamObjectStub stub) {
        Object[] data = (Object[]) stub.getData();
        Context cx = BPjs.enterRhinoContext();
        try {
            Scriptable scope = BPjs.getBPjsScope();
            Scriptable re = ScriptRuntime.checkRegExpProxy(cx).wrapRegExp(cx, scope,
                    ScriptRuntime.checkRegExpProxy(cx).compileRegExp(cx, (String) data[0], (String) data[1]));
            // Restores the match position, so global and sticky searches resume where they left
            // off.
            ScriptableObject.putProperty(re, "lastIndex", data[2]);
            return re;
        } finally {
            Context.exit();
        }
    }
}
