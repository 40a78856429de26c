/*
 * Receives log calls from a running b-program and drops those the configured level filters out. It
 * formats the rest and forwards each to the matching method of the application log.
 */
package torrotro.app;

import il.ac.bgu.cs.bp.bpjs.execution.jsproxy.BpLog;
import il.ac.bgu.cs.bp.bpjs.execution.jsproxy.PrintStreamBpLog;
import il.ac.bgu.cs.bp.bpjs.internal.ScriptableUtils;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import torrotro.Main;

/**
 * A BpLog that forwards b-program log messages to the application's log ({@link Main#log}),
 *  formatting message arguments with {@link MessageFormat}.
 */
public class ProvengoBpLogger extends PrintStreamBpLog {

	@Override
	public void log(BpLog.LogLevel lvl, Object msg, Object[] args) {
		
		// Passes when the configured level is at or after lvl in BpLog.LogLevel's declared order.
		if (BpLog.LogLevel.valueOf(getLevel()).compareTo(lvl) >= 0) {
			String msgStr = (msg instanceof CharSequence)? msg.toString() : ScriptableUtils.stringify(msg);
			
			// Without arguments the text is used as is, so braces and quotes are not read as
			// MessageFormat syntax; with arguments, "x={0}" and [5] give "x=5".
			String message = ( args==null || args.length==0 ) ?
				msgStr : // no format
				MessageFormat.format(msgStr, Arrays.stream(args).map(this::argToString).toArray()); 
			
			switch (lvl) {
				case Fine:	Main.log.fine (message); break;
				case Info:	Main.log.info (message); break;
				case Warn:	Main.log.warn (message); break;
				case Error:
				// Off is reported as an error; any other level is dropped.
				case Off:		Main.log.error(message); break;
				default:	break;
			}
		}
    }
	
	private static final Set<Class<?>> LOCAL_PASS_THROUGH = 
        Set.of(Integer.class, Long.class, Short.class,
        	   Double.class, Float.class, String.class);

	protected String argToString(Object arg) {
		if ( arg==null )
			return "(null)";
		
    	// Listed types become plain toString text before formatting, so MessageFormat applies no
    	// number formatting such as digit grouping; other values are stringified as script values.
    	if ( LOCAL_PASS_THROUGH.contains(arg.getClass()) )
    		return Objects.toString(arg);
    	
    	return ScriptableUtils.stringify(arg);
    }
}
