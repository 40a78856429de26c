/*
 * Persists test run results in a SQLite file and reads them back as entry objects, while script
 * output and logged artifacts are written as files under a separate artifacts directory. The
 * constructor opens or creates the database, and it migrates columns on accepted older schema
 * versions before stamping the current version. The writers keep the ids of the latest suite, run,
 * event selection and execution record in fields, and each insert links to its parent through
 * them. Callers must therefore add a suite before a run, a run before events, and an event before
 * actuations and artifacts. The readers rebuild entries from queries, attach child records,
 * scripts and tags, and recompute artifact file paths from ids.
 */
package torrotro.reports.reporterV2.db;

import il.ac.bgu.cs.bp.bpjs.internal.Pair;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.app.AdaptiveOut;
import torrotro.configs.RunOptions;
import torrotro.reports.LoggerArtifact;
import torrotro.reports.reporterV2.SuiteIdListener;
import torrotro.util.DateTimeUtils;
import torrotro.util.FileUtils;
import torrotro.util.ResourceUtils;
import torrotro.util.TagTrie;

public class SqliteStorageDriver implements StorageDriver {

	/**
	 * File name of the database, resolved inside the internal project location.
	 */
	public static final String DB_NAME = "runs-db.db";
	/**
	 * Written to Metadata after every open and compared with the stored value to decide which
	 * migrations run.
	 */
	private static final String DB_VERSION = "2.1.8";
	/**
	 * Resource holding the schema, executed only when no database file existed before connecting.
	 */
	private static final String DB_CREATION_SCRIPT= "create-logs-db.sql";

	/**
	 * One connection shared by every read and write; opened in the constructor and released only
	 * by close.
	 */
	private Connection connection;

	/**
	 * Told about each suite id and run id as addSuite and addRun assign them.
	 */
	private final List<SuiteIdListener> listeners = new ArrayList<>();

	private final RunOptions opts;
	/**
	 * Ids of the most recent inserts, null until the first insert and -1 after a failed one
	 * because executeSqlCommand returns -1 on failure; they chain suite to run to event to
	 * execution record.
	 */
	private Integer suiteRunId;
	private Integer singleRunId;
	private Integer eventSelectionId;
	private Integer executionRecordId;


	public SqliteStorageDriver(RunOptions opts) throws TorrotroException {

		this.opts = opts;

		try {
			Path baseDir = opts.getLocation(RunOptions.ProjectLocation.Internal);
			// SQLException is wrapped here, while TorrotroException from directory creation or a
			// version mismatch passes straight through.
			createConnection(baseDir);

		} catch (SQLException e) {
			throw new TorrotroException("Exception while opening report database", e);
		}
	}

	private void createConnection(Path baseDir) throws TorrotroException, SQLException {
		if (!Files.exists(baseDir)) {
			try {
				Files.createDirectories(baseDir);
			} catch (IOException e) {
				throw new TorrotroException("Failed to create directory " + baseDir);
			}
		}

		Path dbPath = baseDir.resolve(DB_NAME);
		// Checked before connecting because opening a SQLite connection creates the file, which
		// would hide whether the database is new.
		boolean dbExists = Files.exists(dbPath);
		String connectionString = "jdbc:sqlite:" + dbPath;
		connection = DriverManager.getConnection(connectionString);
		if (dbExists) {
			// getDbVersion returns an empty string when Metadata cannot be read; that is not an
			// accepted version, so it ends in the exception below.
			String dbValue = getDbVersion();
			if (!dbValue.equals(DB_VERSION)) {
				if (!isValidVersion(dbValue)) {
					// Closed before throwing so the rejected file is not left held by this
					// instance.
					connection.close();
					throw new TorrotroException("Runs DB version is different from " + DB_VERSION +". Please delete directory " + baseDir);
				}

				// Versions are compared as strings; for the accepted single-digit patch numbers
				// this matches numeric order. Each step applies to every version at or below its
				// threshold, so e.g. a 2.1.5 database skips the first step and runs the 2.1.5,
				// 2.1.6 and 2.1.7 steps in order.
				if(dbValue.compareTo("2.1.4") <= 0){
					updateSingleRunEntryTable();
				}
				if(dbValue.compareTo("2.1.5") <= 0){
					updateSingleRunEntryTableScenario();
				}
				if(dbValue.compareTo("2.1.6") <= 0){
					updateEventSelectionTable();
				}
				if(dbValue.compareTo("2.1.7") <= 0){
					deleteColumnEventData();
				}

			}
			// Also runs when the version already matches, rewriting the same value.
			setDbVersionToLatest();
		} else {
			// Schema first, then the version row, since the Metadata table comes from the creation
			// script.
			createDatabase();
			setDbVersionToLatest();
		}
	}

	/**
	 * Migration for databases at 2.1.7 or below.
	 */
	private void deleteColumnEventData() {
		String sqlCommand = "ALTER TABLE EventSelection DROP COLUMN eventData";
		executeSqlCommand(sqlCommand);
	}

	/**
	 * Migration for 2.1.6 or below; existing event rows get a duration of 0.
	 */
	private void updateEventSelectionTable() {
		String sqlCommand1 = "ALTER TABLE EventSelection ADD COLUMN duration INTEGER DEFAULT 0";
		executeSqlCommand(sqlCommand1);
	}

	/**
	 * Migration for 2.1.5 or below; the final UPDATE fills missing titles with the run id, the
	 * same default endRun gives new runs.
	 */
	private void updateSingleRunEntryTableScenario() {
		String sqlCommand1 = "ALTER TABLE SingleRun ADD COLUMN title TEXT";
		String sqlCommand2 = "ALTER TABLE SingleRun ADD COLUMN tags TEXT";
		String sqlCommand3 = "ALTER TABLE SingleRun ADD tagIndex title TEXT";
		String sqlCommand4 = "UPDATE SingleRun SET title=id WHERE title is NULL";
		executeSqlCommand(sqlCommand1);
		executeSqlCommand(sqlCommand2);
		executeSqlCommand(sqlCommand3);
		executeSqlCommand(sqlCommand4);
	}

	/**
	 * Migration for 2.1.4 or below.
	 */
	private void updateSingleRunEntryTable() {
		String sqlCommand1 = "ALTER TABLE SingleRun ADD COLUMN descriptionResult TEXT";
		executeSqlCommand(sqlCommand1);
	}

	/**
	 * Versions that the migration steps can bring up to DB_VERSION; anything else, including an
	 * empty string, is rejected by the caller.
	 */
	private boolean isValidVersion(String dbValue) {
		return List.of("2.1.3", "2.1.4", "2.1.5", "2.1.6", "2.1.7", "2.1.8").contains(dbValue);
	}

	private void setDbVersionToLatest() {
		executeSqlCommand("INSERT OR REPLACE INTO Metadata (property, value) VALUES ('version',?)", DB_VERSION);
	}

	@Override
	public String getDbVersion() {
		// Returns the value of the first matching row, or an empty string when there is no row or
		// the query fails.
		try (PreparedStatement pstmt = connection.prepareStatement("SELECT value from Metadata WHERE property = 'version'")) {
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) return rs.getString("value");
		} catch (SQLException e) {
			Main.log.fine("Failed to get the sqlite Database version");
		}
		return "";
	}

	@Override
	public void createDatabase() {
		// The whole script is sent as one executeUpdate call; a failure is only logged, not
		// thrown.
		String createString = ResourceUtils.readString(DB_CREATION_SCRIPT);
		executeSqlCommand(createString);
	}

	/**
	 * Runs one write and returns last_insert_rowid, or -1 if the statement fails. Without
	 * arguments a plain Statement is used. Otherwise arguments bind by position starting at 1:
	 * Integer, Long, LocalDateTime as formatted text, and CharSequence; for any other type,
	 * including null, nothing is set. After an UPDATE the returned value is still the last
	 * inserted rowid on this connection, not the updated row.
	 */
	private int executeSqlCommand(String sql, Object... args) {
		if (args.length == 0) {
			try (Statement stmt = connection.createStatement()) {
				stmt.executeUpdate(sql);
				return lastInsertedEntry();
			} catch (SQLException e) {
				Main.log.warn(String.format("Failed to execute sql command <%s>: %s", sql, e.getMessage()));
				return -1;
			}
		} else {
			try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
				for (int i = 0; i < args.length; i++) {
					Object oi = args[i];
					if (oi instanceof Integer)
						pstmt.setInt(i + 1, (int) oi);
					else if (oi instanceof Long)
						pstmt.setLong(i + 1, (long) oi);
					else if (oi instanceof LocalDateTime)
						pstmt.setString(i + 1, DateTimeUtils.DATE_TIME_FORMATTER.format((LocalDateTime) oi));
					else if (oi instanceof CharSequence) {
						pstmt.setString(i + 1, oi.toString());
					}
				}
				pstmt.executeUpdate();
				return lastInsertedEntry();
			} catch (SQLException e) {
				Main.log.warn(String.format("Failed to execute sql command <%s>: %s", sql, e.getMessage()));
				return -1;
			}
		}
	}

	/**
	 * Rowid of the latest insert on this connection; -1 when the query fails or returns no row.
	 */
	private Integer lastInsertedEntry() {
		String sqlCommand = "SELECT last_insert_rowid()";
		try (Statement statement = connection.createStatement()) {
			statement.execute(sqlCommand);
			ResultSet result = statement.getResultSet();
			return result.next() ? result.getInt("last_insert_rowid()") : -1;
		} catch (SQLException e) {
			return -1;
		}
	}

	@Override
	public void addSuite(final SuiteRunEntry suiteRunEntry) {
		// The new id, -1 on failure, becomes the parent for runs and suite scripts and is pushed
		// to every listener.
		this.suiteRunId = executeSqlCommand("INSERT INTO SuiteRun (projectName, startTime, runSource) VALUES (?,?,?)",
				suiteRunEntry.getProjectName(), suiteRunEntry.getStartTime(), suiteRunEntry.getRunSource());
		this.listeners.forEach(l -> l.updateSuiteId(suiteRunId));
	}

	@Override
	public void addRun(final SingleRunEntry singleRunEntry) {
		// Links to the current suiteRunId, so addSuite must come first; the new id becomes the
		// parent for events, tags and run scripts.
		this.singleRunId = executeSqlCommand("INSERT INTO SingleRun (suiteRunId, startTime) VALUES (?,?)",
				this.suiteRunId, singleRunEntry.getStartTime());
		this.listeners.forEach(l -> l.updateRunId(singleRunId));
	}

	@Override
	public void updateRunTitle(String title) {
		// Scoped by both current ids, so it only touches the run started by the last addRun.
		executeSqlCommand("UPDATE SingleRun SET title = ? WHERE id = ? AND suiteRunId = ?", title, singleRunId, suiteRunId);
	}

	/**
	 * Stores every name/value pair of the trie as a tag row, reusing rows that already exist and
	 * inserting missing ones, then links all of them to the current run. For example, a name
	 * holding values a and b yields two pairs and two scenarioTags rows.
	 */
	@Override
	public void updateRunTags(TagTrie tags) {
		// collect all new tag record entries for further processing
		Set<Tag> newTagRecords = tags.getEntryMap().entrySet().stream()
				.flatMap(e -> e.getValue().stream().map(v -> Pair.of(e.getKey(), v)))
				.map(p -> new Tag(-1, p.getLeft(), p.getRight()))
				.collect(Collectors.toSet());
		// update ids for existing tag entries (bear in mind that multiple runs can share tags)
		String sqlQuery = "SELECT id FROM tags WHERE TagName=? AND TagValue=?";
		try (PreparedStatement stmt = connection.prepareStatement(sqlQuery)) {
			for (Tag t : newTagRecords) {
				stmt.setString(1, t.getName());
				stmt.setString(2, t.getValue());
				try(ResultSet rs = stmt.executeQuery()) {
					while (rs.next()) {
						// If several rows match, the last id read wins; tags with no match keep -1
						// and are inserted in the next step.
						t.setId(rs.getInt("id"));
					}
				}
			}
		} catch (SQLException se) {
			// After this failure every tag still at -1 is inserted as a new row below.
			Main.log.warn(String.format("Error reading existing tag records: %s (run id: %d)", se.getMessage(), singleRunId));
		}
		// create all tag entries without ids
		newTagRecords.stream()
				.filter(t -> t.getId() == -1)
				.forEach(t -> t.setId(executeSqlCommand(
						"INSERT INTO tags (TagName, TagValue) VALUES (?, ?)", t.getName(), t.getValue())
				));
		// associates all currently used tags with current run
		sqlQuery = "INSERT INTO scenarioTags (singleRunId, tagId) VALUES (?, ?)";
		try (PreparedStatement stmt = connection.prepareStatement(sqlQuery)) {
			// The run id is bound once and reused while only the tag id changes per row; a tag
			// whose insert failed is linked with id -1.
			stmt.setInt(1, singleRunId);
			for (Tag t : newTagRecords) {
				stmt.setInt(2, t.getId());
				stmt.execute();
			}
		} catch (SQLException se) {
			Main.log.warn(String.format("Error associating tags to current run: %s (run id: %d)", se.getMessage(), singleRunId));
		}
	}


	@Override
	public void addSuiteScript(ScriptRecordEntry scriptRecordEntry) {
		// Suite scripts need an active suite; this fails with an unchecked exception instead of
		// writing an orphan row.
		if(this.suiteRunId==null){
			throw new RuntimeException(String.format("Save script failed before starting a new test. Script info: key:%s, script:%s",scriptRecordEntry.getHeadline(),scriptRecordEntry.getScript()));
		}
		int scriptRecordId = executeSqlCommand("INSERT INTO ScriptRecord (suiteRunId, headline, script, exitCode, result) VALUES (?,?,?,?,?)",
				this.suiteRunId, scriptRecordEntry.getHeadline(), scriptRecordEntry.getScript(), scriptRecordEntry.getExitCode(), scriptRecordEntry.getResult().toString());
		// A null run id puts the output directly under the suite directory, named script-<row id>
		// plus the text/plain suffix; loadScriptTrace rebuilds the same path.
		Path scriptPath = pathForArtifact(suiteRunId,null,"script-" + scriptRecordId, "text/plain");
		createDirectories(scriptPath);
		try {
			Files.write(scriptPath, scriptRecordEntry.getOutput());
		} catch (IOException iox) {
			Main.log.warn(String.format("Cannot write suite script output: %s, of run: %d", iox.getMessage(), singleRunId));
		}
	}

	@Override
	public void addSingleRunScript(ScriptRecordEntry scriptRecordEntry) {
		if(this.singleRunId==null){
			throw new RuntimeException(String.format("call save script before starting new test. Script info: key:%s, script:%s",scriptRecordEntry.getHeadline(),scriptRecordEntry.getScript()));
		}
		// Records the run id as well, and the output file goes into the run's subdirectory.
		int scriptRecordId = executeSqlCommand("INSERT INTO ScriptRecord (suiteRunId, singleRunId, headline, script, exitCode, result) VALUES (?,?,?,?,?,?)",
				this.suiteRunId, this.singleRunId, scriptRecordEntry.getHeadline(), scriptRecordEntry.getScript(), scriptRecordEntry.getExitCode(), scriptRecordEntry.getResult().toString());
		Path scriptPath = pathForArtifact(suiteRunId, singleRunId,"script-" + scriptRecordId, "text/plain");
		createDirectories(scriptPath);
		try {
			Files.write(scriptPath, scriptRecordEntry.getOutput());
		} catch (IOException iox) {
			Main.log.warn(String.format("Cannot write suite script output: %s, of run: %d", iox.getMessage(), singleRunId));
		}
	}


	@Override
	public void addEvent(EventSelectionEntry event) {
		// Links the event to the current run; the new id is kept for updateEventDuration and
		// actuationPerformed.
		this.eventSelectionId = executeSqlCommand("INSERT INTO EventSelection (singleRunId, eventName, bEvent, duration) VALUES (?,?,?,?)",
				this.singleRunId, event.getEventName(), event.getEventDataJson(), event.getDuration());
	}

	@Override
	public void updateEventDuration(long duration) {
		// Only the most recently added event is updated.
		executeSqlCommand("UPDATE EventSelection SET duration = ? WHERE id = ?", duration, eventSelectionId);
	}

	@Override
	public void actuationPerformed(ExecutionRecordEntry aRecord) {
		// Links the record to the latest event; its id becomes the parent for addLoggedArtifacts.
		this.executionRecordId = executeSqlCommand("INSERT INTO ExecutionRecord (eventSelectionId, actuatorName, result, remarks, executionProblemDescription) VALUES (?,?,?,?,?)",
				this.eventSelectionId, aRecord.getActuatorName(), aRecord.getResult().toString(), aRecord.getRemarks(), aRecord.getExecutionProblemDescription());
	}

	@Override
	public void endRun(SingleRunEntry singleRun) {
		// descriptionResult is only written when present, so a null value leaves any stored text
		// in place. Duration is stored as its ISO-8601 text and read back with Duration.parse.
		if (singleRun.getDescriptionResult() != null) {
			executeSqlCommand("UPDATE SingleRun SET duration = ?, result = ?, descriptionResult = ? WHERE id = ? AND suiteRunId = ?",
					singleRun.getDuration().toString(), singleRun.getResult().toString(), singleRun.getDescriptionResult(), singleRunId, suiteRunId);
		} else {
			executeSqlCommand("UPDATE SingleRun SET duration = ?, result = ? WHERE id = ? AND suiteRunId = ?",
					singleRun.getDuration().toString(), singleRun.getResult().toString(), singleRunId, suiteRunId);
		}
		// update title with run id if not set
		executeSqlCommand("UPDATE SingleRun SET title = ? WHERE id = ? AND suiteRunId = ? AND title is NULL", singleRunId, singleRunId, suiteRunId);
	}

	/**
	 * Inserts a row tied to the latest execution record and run, then writes the content to
	 * artifacts/<suite>/<run>/<artifact id><suffix>. getAllArtifacts rebuilds the path from the
	 * same parts. The returned entry carries the new id, which is -1 on failure.
	 */
	@Override
	public LoggedArtifactsEntry addLoggedArtifacts(LoggerArtifact artifact) {
		//create the entry in the DB
		final LoggedArtifactsEntry retVal = new LoggedArtifactsEntry(executionRecordId, singleRunId, artifact.getArtifactsTitle(), artifact.getMimeType());
		int artifactId = executeSqlCommand("INSERT INTO LoggedArtifacts (executionRecordId, singleRunId, title, mimeType) VALUES (?,?,?,?)",
				executionRecordId, this.singleRunId, retVal.getTitle(), retVal.getMimeType());
		retVal.setId(artifactId);
		// now write the artifact
		Path artifactPath = pathForArtifact(suiteRunId, singleRunId, String.valueOf(artifactId), artifact.getMimeType());
		createDirectories(artifactPath);
		writeArtifact(artifact, artifactPath);
		return retVal;
	}

	private void writeArtifact(LoggerArtifact artifact, Path artifactPath) {
		try {
			if (artifact.isFileArtifact()) {
				// File artifacts are copied, and the artifact is then pointed at the copy; other
				// artifacts are written from their content.
				Files.copy(artifact.getPath().get(), artifactPath, StandardCopyOption.REPLACE_EXISTING);
				artifact.setPath(artifactPath);
			} else {
				Files.write(artifactPath, artifact.getContent());
			}
		} catch (IOException iox) {
			Main.log.warn(String.format("Cannot write artifact: %s, of run: %d", iox.getMessage(), singleRunId));
		}
	}


	/**
	 * Failure is only logged; the following write then fails and logs its own warning.
	 */
	private static void createDirectories(Path filePath) {
		final Path parent = filePath.getParent();
		if (!Files.exists(parent)) {
			try {
				Files.createDirectories(parent);
			} catch (IOException iox) {
				Main.log.error("Failed to create artifact directory: " + parent.toAbsolutePath().normalize()).logError(iox);
			}
		}
	}


	@Override
	public List<SuiteRunEntry> getAllSuites() {
		return getSuiteRunEntries("SELECT * FROM SuiteRun ORDER BY startTime DESC");
	}

	@Override
	public List<SuiteRunEntry> getLastSuites(int n) {
		// n is appended as the LIMIT value, giving the newest n suites.
		return getSuiteRunEntries("SELECT * FROM SuiteRun ORDER BY startTime DESC limit " + n);
	}

	@Override
	public List<SuiteRunEntry> getSpecificSuites(List<Integer> suitesId) {
		// For example, ids [3, 7] become "(3, 7)", giving "id in(3, 7)"; an empty list becomes
		// "()".
		String ids = suitesId.stream().map(String::valueOf).collect(Collectors.joining(", ", "(", ")"));
		String sqlQuery = "SELECT * FROM SuiteRun WHERE id in" + ids + " ORDER BY startTime DESC";
		return getSuiteRunEntries(sqlQuery);
	}

	/**
	 * The script query matches on suiteRunId, which run-level scripts also store, so each suite
	 * gets both its own and its runs' scripts. Any SQL failure returns an empty list, which looks
	 * the same as having no suites.
	 */
	private List<SuiteRunEntry> getSuiteRunEntries(String sqlQuery) {
		List<SuiteRunEntry> result = new ArrayList<>();
		try (Statement stmt = this.connection.createStatement()) {
			ResultSet rs = stmt.executeQuery(sqlQuery);
			while (rs.next()) {
				final SuiteRunEntry suiteRunEntry = new SuiteRunEntry(rs.getInt("id"), rs.getString("projectName"), LocalDateTime.parse(rs.getString("startTime"), DateTimeUtils.DATE_TIME_FORMATTER), rs.getString("runSource"));
				suiteRunEntry.setScriptsRecord(loadSuiteScriptTrace(suiteRunEntry.getId()));
				result.add(suiteRunEntry);
			}
			return result;
		} catch (SQLException e) {
			return new ArrayList<>();
		}
	}

	@Override
	public List<SingleRunEntry> getAllRuns(int suiteId) {
		final List<SingleRunEntry> result = new ArrayList<>();
		try (Statement stmt = this.connection.createStatement()) {
			final String sqlQuery = "SELECT * FROM SingleRun WHERE suiteRunId=" + suiteId;
			final ResultSet rs = stmt.executeQuery(sqlQuery);
			while (rs.next()) {
				final Optional<String> optionalDuration = Optional.ofNullable(rs.getString("duration"));
				final Duration duration = optionalDuration.map(Duration::parse).orElse(Duration.ZERO);
				final SingleRunEntry runEntry = new SingleRunEntry(rs.getInt("id"), rs.getInt("suiteRunId"),
						LocalDateTime.parse(rs.getString("startTime"), DateTimeUtils.DATE_TIME_FORMATTER), duration, rs.getString("result"),
						rs.getString("descriptionResult"), rs.getString("title"));
				runEntry.setTags(getTags(runEntry.getId()));
				result.add(runEntry);
			}
		} catch (Exception e) {
			Main.log.fine("failed to read run from test suite: " + suiteId + " because: " + e.getMessage());
			return new ArrayList<>();
		}
		return result;
	}

	@Override
	public SingleRunEntry getFullRun(int singleRunId) {
		SingleRunEntry retVal = null;
		try (Statement stmt = this.connection.createStatement()) {
			final String sqlQuery = "SELECT * FROM SingleRun WHERE id=" + singleRunId;
			ResultSet rs = stmt.executeQuery(sqlQuery);
			while (rs.next()) {
				final Optional<String> optionalDuration = Optional.ofNullable(rs.getString("duration"));
				final Duration duration = optionalDuration.map(Duration::parse).orElse(Duration.ZERO);
				retVal = new SingleRunEntry(rs.getInt("id"), rs.getInt("suiteRunId"),
						LocalDateTime.parse(rs.getString("startTime"), DateTimeUtils.DATE_TIME_FORMATTER), duration, rs.getString("result"),
						rs.getString("descriptionResult"), rs.getString("title"));
				retVal.setEvents(loadRunTrace(retVal.getSuiteRunId(), retVal.getId(), true));
				retVal.setScriptsRecord(loadRunScriptTrace(retVal.getId()));
				retVal.setTags(getTags(retVal.getId()));
			}
		} catch (SQLException e) {
			Main.log.log(AdaptiveOut.Level.Fine, e);
		}
		return retVal;
	}

	/**
	 * Rebuilds the trie from the tags joined to this run, converting each stored name with
	 * Tag.nameFromDb. A failure is logged and the trie built so far is returned.
	 */
	public TagTrie getTags(int singleRunId) {
		TagTrie retVal = new TagTrie();
		try (Statement stmt = this.connection.createStatement()) {
			String allTagsForRunQuery = "" +
					"SELECT t.tagValue, t.tagName\n" +
					"FROM tags t inner join scenarioTags st on st.tagId = t.id \n" +
					"WHERE st.singleRunId=" + singleRunId;
			final ResultSet rs = stmt.executeQuery(allTagsForRunQuery);
			while (rs.next()) {
				List<String> tagName = Tag.nameFromDb(rs.getString("tagName"));
				retVal.putTag(tagName, rs.getString("tagValue"));
			}
		} catch (SQLException e) {
			Main.log.warn("Error while getting tags for run " + singleRunId + ": " + e.getMessage());
			Main.log.fine(e);
		}
		return retVal;
	}

	@Override
	public List<EventSelectionEntry> getRunTrace(int singleRunId) {
		// Light load: the events come back without actuations, and the null suite id is never used
		// for paths.
		return loadRunTrace(null, singleRunId, false);
	}

	@Override
	public List<LoggedArtifactsEntry> getAllArtifacts(int suiteId, int runId, int executionRecordId) {
		final List<LoggedArtifactsEntry> result = new ArrayList<>();
		try (Statement stmt = this.connection.createStatement()) {
			final String sqlQuery = "SELECT * FROM LoggedArtifacts WHERE executionRecordId=" + executionRecordId + " ORDER BY id ASC";
			final ResultSet rs = stmt.executeQuery(sqlQuery);
			while (rs.next()) {
				final LoggedArtifactsEntry lie = new LoggedArtifactsEntry(rs.getInt("id"), rs.getInt("executionRecordId"), rs.getInt("singleRunId"),
						rs.getString("title"), rs.getString("mimeType"));
				lie.setPath(pathForArtifact(suiteId, runId, String.valueOf(lie.getId()), lie.getMimeType()));
				result.add(lie);
			}
			return result;
		} catch (SQLException e) {
			Main.log.fine("Error getting artifact list from DB: " + e.getMessage());
			return new ArrayList<>();
		}
	}

	@Override
	public void addListener(SuiteIdListener suiteIdListener) {
		this.listeners.add(suiteIdListener);
	}

	@Override
	public void close() {
		try {
			if (connection!=null && !connection.isClosed()) {
				connection.close();
			}
		} catch (SQLException e) {
			Main.log.warn(String.format("Failed to close database connection for database : %s", DB_NAME));
		}
	}

	@Override
	public SuiteRunMetadata getSuiteRunMd(int suiteId) {
		SuiteRunMetadata retVal = new SuiteRunMetadata();
		retVal.setId(suiteId);
		List<SingleRunEntry> runs = getAllRuns(suiteId);
		retVal.setRunCount(runs.size());
		retVal.setDuration(runs.stream().map(SingleRunEntry::getDuration).reduce(Duration.ZERO, Duration::plus));
		runs.stream().map(SingleRunEntry::getResult).forEach(retVal::incResult);
		try (Statement stmt = connection.createStatement();
				ResultSet rs = stmt.executeQuery("select sr.id as id, count(*) as count from SingleRun sr inner join EventSelection es on sr.id=es.singleRunId where sr.suiteRunId=" + suiteId + " group by sr.id;")) {
			while (rs.next())
				retVal.setEventCount(rs.getInt("id"), rs.getInt("count"));
		} catch (SQLException se) {
			Main.log.logError(se);
		}
		return retVal;
	}

////////////////////////////////////////////////////////////
	//              PRIVATE SUPPORT  METHODS                 //
	////////////////////////////////////////////////////////////

	private List<EventSelectionEntry> loadRunTrace(Integer suiteId, Integer singleRunId, boolean isFullLoad) {
		final List<EventSelectionEntry> result = new ArrayList<>();
		try (Statement stmt = this.connection.createStatement()) {
			final String sqlQuery = "SELECT * FROM EventSelection WHERE singleRunId=" + singleRunId + " ORDER BY id ASC";
			final ResultSet rs = stmt.executeQuery(sqlQuery);
			while (rs.next()) {
				final EventSelectionEntry ese = new EventSelectionEntry(rs.getInt("id"), rs.getInt("singleRunId"), rs.getString("eventName"), rs.getString("bEvent"), rs.getInt("duration"));
				if (isFullLoad)
					ese.setActuations(getAllActuation(suiteId, singleRunId, ese.getId(), true));
				result.add(ese);
			}
			return result;
		} catch (SQLException e) {
			return new ArrayList<>();
		}
	}

	private List<ScriptRecordEntry> loadSuiteScriptTrace(Integer suiteRunId) {
		final String sqlQuery = "SELECT * FROM ScriptRecord WHERE suiteRunId=" + suiteRunId + " ORDER BY id ASC";
		return loadScriptTrace(sqlQuery);
	}

	private List<ScriptRecordEntry> loadRunScriptTrace(Integer singleRunId) {
		final String sqlQuery = "SELECT * FROM ScriptRecord WHERE singleRunId=" + singleRunId + " ORDER BY id ASC";
		return loadScriptTrace(sqlQuery);
	}

	private List<ScriptRecordEntry> loadScriptTrace(String sqlQuery) {
		final List<ScriptRecordEntry> result = new ArrayList<>();
		try (Statement stmt = this.connection.createStatement()) {
			final ResultSet rs = stmt.executeQuery(sqlQuery);
			while (rs.next()) {
				// JDBC getInt returns 0 for SQL NULL, so suite-level scripts get a null run id and
				// a path without a run directory, matching where addSuiteScript wrote them.
				final Integer singleRunId = rs.getInt("singleRunId") != 0 ? rs.getInt("singleRunId") : null;
				final ScriptRecordEntry sre = new ScriptRecordEntry(rs.getInt("id"), rs.getInt("suiteRunId"), singleRunId,
						rs.getString("headline"), rs.getString("script"), rs.getInt("exitCode"), rs.getString("result"));
				sre.setPath(pathForArtifact(sre.getSuiteRunId(), singleRunId,"script-" + sre.getId(), "text/plain"));
				result.add(sre);
			}
			return result;
		} catch (SQLException e) {
			return new ArrayList<>();
		}
	}


	/**
	 * Please reduce the usage of getAllActuation and consider getFullRun instead.
	 */
	@Override
	public List<ExecutionRecordEntry> getAllActuations(int eventId) {
		// Light load that skips artifacts; the null suite and run ids are never used because no
		// paths are built.
		return getAllActuation(null,null, eventId, false);
	}

	/**
	 * With isFullLoad, artifacts are attached per record, using suiteId and runId for their paths.
	 */
	private List<ExecutionRecordEntry> getAllActuation(Integer suiteId, Integer runId, int eventId, boolean isFullLoad) {
		final List<ExecutionRecordEntry> result = new ArrayList<>();
		try (Statement stmt = this.connection.createStatement()) {
			final String sqlQuery = "SELECT * FROM ExecutionRecord WHERE eventSelectionId=" + eventId + " ORDER BY id ASC";
			final ResultSet rs = stmt.executeQuery(sqlQuery);
			while (rs.next()) {
				final ExecutionRecordEntry are = new ExecutionRecordEntry(rs.getInt("id"), rs.getInt("eventSelectionId"),
						rs.getString("actuatorName"), rs.getString("result"), rs.getString("remarks"), rs.getString("executionProblemDescription"));
				if (isFullLoad)
					are.setArtifactsEntries(getAllArtifacts(suiteId, runId, are.getId()));
				result.add(are);
			}
			return result;
		} catch (SQLException e) {
			return new ArrayList<>();
		}
	}

	/**
	 * Layout is artifacts/<suite>[/<runId>]/<filename><suffix>; e.g. suite 4, run 12 and filename
	 * script-30 give .../4/12/script-30 plus the suffix for the mime type.
	 */
	private Path pathForArtifact(Integer suite, Integer runId, String filename, String mimeType) {
			Path path = opts.getLocation(RunOptions.ProjectLocation.Artifacts).resolve(Integer.toString(suite));
		if (runId != null) {
			path = path.resolve(Integer.toString(runId));
		}
		return path.resolve(String.format("%s%s",filename, FileUtils.mimeTypeToSuffix(mimeType)));
	}

}
