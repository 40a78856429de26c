/*
 * Runs as a consumer thread that drains Scenario traces from a blocking queue and streams them
 * into one JSON file as an outer array, with each trace written by JsonTraceCodec.encodeTrace as
 * an inner array. The producer ends the stream by queuing POISON_TRACE. Any write failure or
 * interrupt is logged, and the program halts with ExecutionError.
 */
package torrotro.runsourceio;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;

import torrotro.Main;
import torrotro.app.ExitCode;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.scenarios.Scenario;

public class FileConsumer implements Runnable {

	/**
	 * This sentinel is recognised by identity, so a separately built empty Scenario is still
	 * written as an empty trace.
	 */
	public static final Scenario POISON_TRACE =
			new Scenario(new ArrayList<>());
	private final BlockingQueue<Scenario> queue;
	private final Path destination;
	private final TorrotroBProgram bprog;

	public FileConsumer(BlockingQueue<Scenario> queue, TorrotroBProgram bprog,
			Path destination) {
		this.queue = queue;
		this.destination = destination;
		this.bprog = bprog;
	}

	@Override
	public void run() {
		// The destination file is created or truncated before the first take, so it stays open
		// while the thread waits for the producer.
		try (var writer = new JsonWriter(Files.newBufferedWriter(destination))) {
			var trace = queue.take();

			JsonTraceCodec jsonTraceCodec = new JsonTraceCodec(bprog);

			writer.beginArray();
			// If the poison trace arrives first, the file holds just [].
			while (trace != POISON_TRACE) {
				jsonTraceCodec.encodeTrace(writer, trace);
				trace = queue.take();
			}
			writer.endArray();
		} catch (IOException | UncheckedIOException | InterruptedException e) {
			Main.log.error(
					"Error occur while trying to write the sample to path file: "
							+ destination.toAbsolutePath().normalize())
					.logError(e);
			Main.halt(ExitCode.ExecutionError);
		}
	}
}
