/*
 * Static helpers for reading map-shaped BPjs event data and for one-time BPjs/Rhino setup.
 * getEventData is the shared entry point that the string-field reader builds on, and setupBPjs
 * registers a regular-expression serialization stubber and configures Rhino wrapping.
 */
package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.bprogramio.SerializationStubberFactory;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Map;
import java.util.Optional;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class BpHelper {
    
    public static Optional<Map<String,Object>> getEventData( BEvent event ) {
        // Data that is absent or not a Map gives an empty Optional rather than an exception.
        return event.getDataField().filter(obj -> obj instanceof Map)
                .map(obj -> (Map<String, Object>)obj);
    }


    public static Optional<String> getLibraryName( BEvent event ) {
        Object data = event.getData();
        if ( data instanceof Map ) {
            @SuppressWarnings("unchecked")
            Map<String, Object> mapData = (Map<String, Object>)data;
            Object lib = mapData.get("lib");
            // Only a CharSequence "lib" entry counts; a missing or other-typed value gives empty.
            if ( (lib!=null) && (lib instanceof CharSequence) ) {
                return Optional.of(lib.toString());
            }
        }
        
        return Optional.empty();
    }
    

    public static Optional<String> getEventDataFieldAsString(BEvent evt, String fieldName) {
        return getEventData(evt).flatMap(data -> Optional.ofNullable(data.get(fieldName) ) )
                                         .map( v -> v.toString() );
    }

    private static final SerializationStubberFactory REGEXP_STUBBER_FACTORY
            = aBProgram -> new NativeRegExpSerializationStubber();
    
    public static void setupBPjs() {
        BPjs.registerStubberFactory(REGEXP_STUBBER_FACTORY);

        ContextFactory cf = ContextFactory.getGlobal();
        Context context = cf.enterContext(); 
        // With primitive wrapping off, Java strings, numbers and booleans reach scripts as
        // JavaScript primitives instead of wrapped Java objects.
        context.getWrapFactory().setJavaPrimitiveWrap(false);
    }

}
