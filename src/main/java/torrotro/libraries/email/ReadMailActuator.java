/*
 * Reads one email over IMAPS for an actuation and reports it as an actuation summary. actuate
 * connects with the credentials from the event data and opens INBOX read-only. It then builds a
 * date-range search and keeps searching until a message with a matching subject appears or the
 * timeout passes. The newest match is logged as an artifact and, if the data has a callback,
 * passed as a map to that JavaScript function, whose return value decides pass or fail. The store
 * is closed whatever the outcome.
 */
package torrotro.libraries.email;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.AndTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.search.SearchTerm;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.bprogram.StopActuationException;
import torrotro.libraries.PvgJsProxy;
import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;
import torrotro.reports.LoggerArtifact;
import torrotro.util.DateTimeUtils;

public class ReadMailActuator {

	/**
	 * Event data with the keys "imap", "search", "timeout" and the optional "callback", read on
	 * demand by the methods below.
	 */
	private final NativeObject data;

	public ReadMailActuator(NativeObject data) {
		this.data = data;
	}

	/**
	 * Runs the steps in order: session, connection, inbox, search term, polling and processing.
	 * Each failure is turned into an error summary instead of being thrown.
	 */
	public Optional<ActuationSummary> actuate(BProgram bp) {
		ActuationSummary actuationSummary;
		Store store = null;
		LocalDateTime startTime = LocalDateTime.now();

		try {
			Session session = createSession();
			store = connectToStore(session);
			Folder inbox = openInbox(store);
			SearchTerm searchTerm = buildSearchTerm();
			
			List<Message> messages = List.of();
			// The timeout is in milliseconds but truncated to whole seconds. 2500 becomes 2, and
			// anything under 1000 becomes 0, so only one search runs.
			long second = ((Number) data.get("timeout")).longValue() / 1000;
			LocalDateTime timeLimit = startTime.plusSeconds(second);
			// Searches at least once, then again until a matching message appears or time runs
			// out, with no pause between searches.
			do {
				messages = findMessage(inbox, searchTerm);
			} while(timeLimit.isAfter(LocalDateTime.now()) && messages.isEmpty());
			

			// processMessages always returns a present Optional, so get() cannot fail here.
			actuationSummary = processMessages(messages, bp).get();
		} catch (AuthenticationFailedException e) {
			Main.log.error("Authentication Failed, please verify username and password");
			actuationSummary = ActuationSummary.error(e,  "Authentication Failed. "+ e.getMessage());
		} catch (StopActuationException e) {
			actuationSummary = e.getActuationSummary();
		} catch (IOException | ParseException | MessagingException e) {
			Main.log.error("Failed to read emails: " + e.getMessage());
			actuationSummary = ActuationSummary.error(e, "Failed to retrieve emails: " + e.getMessage());
		} finally {
			if (store != null) {
				try {
					store.close();
				} catch (MessagingException e) {
					Main.log.error("Failed to close email session because: " + e.getMessage());
					// A failure to close replaces whatever summary was built before, even a
					// passing one.
					actuationSummary = ActuationSummary.error(e, "Failed to retrieve emails: " + e.getMessage());
				}
			}
		}

		return Optional.of(actuationSummary);
	}

	private Session createSession() {
		Properties props = new Properties();
		props.put("mail.store.protocol", "imaps");
		// This JavaMail offers only TLSv1 unless told otherwise, and current JDKs disable it.
		props.put("mail.imaps.ssl.protocols", "TLSv1.2 TLSv1.3");
		// Configuration keys under "mail." are JavaMail session properties, e.g. mail.imaps.port
		// or mail.imaps.ssl.trust, for servers that are not on the standard port.
		if (Main.options != null) {
			Main.options.getConfiguredKeys().stream().filter(k -> k.startsWith("mail."))
				.forEach(k -> props.put(k, Main.options.get(k, Object.class).toString()));
		}
		// No authenticator is given, because the credentials are passed to connect instead.
		return Session.getInstance(props, null);
	}

	private Store connectToStore(Session session) throws MessagingException {
		// The "imap" object must have server, username and password fields.
		NativeObject imapData = (NativeObject) data.get("imap");
		String server = imapData.get("server").toString();
		String username = imapData.get("username").toString();
		String password = imapData.get("password").toString();

		// With no protocol argument, JavaMail uses mail.store.protocol, which is "imaps" here.
		Store store = session.getStore();
		store.connect(server, username, password);
		return store;
	}

	private Folder openInbox(Store store) throws MessagingException {
		Folder inbox = store.getFolder("INBOX");
		inbox.open(Folder.READ_ONLY);
		return inbox;
	}

	private Object get(String key) {
		return data.get(key);
	}
	
	private SearchTerm buildSearchTerm() throws ParseException {
	    // The match-all term is a neutral starting point, so the date terms can be ANDed onto it
	    // whether or not either date is present.
	    SearchTerm searchTerm = new SearchTerm() {
			
			@Override
			public boolean match(Message msg) {
				return true;
			}
		};
	    
	    // The "search" object is required; a missing startDate or endDate only drops that bound.
	    // For example, with only startDate, the term becomes match-all AND received at or after
	    // startDate.
	    NativeObject searchProperties = (NativeObject) get("search");
	    Date startDate = searchProperties.get("startDate") == null ? null : DateTimeUtils.parseDate(searchProperties.get("startDate").toString());
	    Date endDate = searchProperties.get("endDate") == null ? null : DateTimeUtils.parseDate(searchProperties.get("endDate").toString());

	    if (startDate != null) {
	        searchTerm = new AndTerm(searchTerm, new ReceivedDateTerm(ComparisonTerm.GE, startDate));
	    }

	    if (endDate != null) {
	        searchTerm = new AndTerm(searchTerm, new ReceivedDateTerm(ComparisonTerm.LE, endDate));
	    }

	    return searchTerm;
	}

	private List<Message> findMessage(Folder inbox, SearchTerm searchTerm) throws MessagingException {
	    // Date filtering runs on the server; subject filtering and ordering run on the client.
	    Message[] allMessages = inbox.search(searchTerm);
	    // The subject is used as a regular expression that must match the whole subject. For
	    // example, "Order.*" matches "Order 42" but not "Your Order 42".
	    String subject = Objects.toString(((NativeObject) get("search")).get("subject"));

	    Stream<Message> sortedMessage = Arrays.stream(allMessages)
	        .sorted(Comparator.comparing((Message message) -> {
				try {
					return message.getReceivedDate();
				} catch (MessagingException e) {
					Main.log.warn("Message received date invalid because: " + e.getMessage());
					// A message whose date can't be read is given a fixed 1970 date, so it sorts
					// after any message with a readable later date.
					return Date.from(LocalDate.parse("1970-01-01")
									.atStartOfDay(ZoneOffset.MIN)
									.toInstant());
				}
			}).reversed())
	        .filter((Message message) -> {
				try {
					return matchesMailTitle(message, subject);
				} catch (MessagingException e) {
					Main.log.warn("Message subject invalid because: " + e.getMessage());
					return false;
				}
			});

	    NativeObject searchProperties = (NativeObject) get("search");
	    // The "choose" field is required. ":latest" is the only algorithm, and any other value
	    // logs a warning and takes the newest message anyway, so at most one message is returned.
	    String messageAlgorithm = searchProperties.get("choose").toString();

	    if (":latest".equals(messageAlgorithm)) {
	    	return sortedMessage.findFirst().map(List::of).orElse(List.of());
	    } else {
	        Main.log.warn("Invalid message choice algorithm. Using :latest instaed.");
	    	return sortedMessage.findFirst().map(List::of).orElse(List.of());
	    }
	}

	private boolean matchesMailTitle(Message message, String subject) throws MessagingException {
		// A message without a subject is matched as an empty one.
		return Objects.toString(message.getSubject(), "").matches(subject);
	}

	private Optional<ActuationSummary> processMessages(List<Message> messages, BProgram bp) throws MessagingException, IOException, StopActuationException {
		// Stays a failure when no message was found, so an empty search reports "No mail found".
		ActuationSummary actuationSummary = ActuationSummary.fail("Failed to retrieve emails: No mail found");
		LoggerArtifact emailContent = null;

		// The Rhino context must stay entered while the callback is called.
		try (Context context = BPjs.enterRhinoContext()) {

			// Only the first message is used; findMessage returns at most one.
			Message message = messages.stream().findFirst().orElse(null);

			if (message != null) {
				String content = getMessageContent(message);

				Map<String, Object> messageMap = getMessageMap(message);

				emailContent = new LoggerArtifact("Email content", content.getBytes(), message.getContentType());
				actuationSummary.add(emailContent);

				if (get("callback") != null) {
					BaseFunction callback = (BaseFunction) get("callback");

					Scriptable scope = Actuator.getNewScope(bp);
					// Exposes the pvg proxy to the callback as a global named "pvg".
					scope.put("pvg", scope, new PvgJsProxy());

					// Chains the new scope in front of the callback's original scope, so the
					// callback sees pvg as well as its original variables. The callback keeps this
					// new parent after the call.
					scope.setParentScope(callback.getParentScope());
					callback.setParentScope(scope);

					Object retVal = callback.call(context, callback, callback, new Object[]{messageMap});

					// Only a Boolean false fails. Null, true or any other return value passes.
					if (retVal == null) {
						actuationSummary = ActuationSummary.ok();
					} else if (retVal instanceof Boolean) {
						if (Boolean.TRUE.equals(retVal)) {
							actuationSummary = ActuationSummary.ok();
						} else {
							// Keeps the failing summary and its email artifact, and replaces only
							// its result.
							actuationSummary.setResult(ExecutionResult.fail("test function validation failed"));
						}
					} else {
						actuationSummary = ActuationSummary.ok();
					}
				} else {
					actuationSummary = ActuationSummary.ok();
				}
			}
		} catch (RhinoException e) {
			// A stop-actuation raised through pvg inside the callback gives its own summary. Any
			// other script error becomes an error summary that keeps the email artifact.
			Optional<ActuationSummary> actSumOpt = Actuator.handlePvgStopActuation(e, emailContent);
			if (actSumOpt.isPresent()) {
				actuationSummary = actSumOpt.get();
			} else {
				ActuationSummary error = ActuationSummary.error(e);
				error.add(emailContent);
				actuationSummary = error;
			}
		}

		return Optional.of(actuationSummary);
	}

	private Map<String, Object> getMessageMap(Message message) throws MessagingException, IOException {
		Map<String, Object> messageMap = new HashMap<>();
		messageMap.put("subject", message.getSubject());
		messageMap.put("date", message.getReceivedDate());
		// "from" holds the sender addresses array as JavaMail returns it, not a string.
		messageMap.put("from", message.getFrom());
		messageMap.put("body", getMessageContent(message));
		return messageMap;
	}

	private String getMessageContent(Part message) throws MessagingException, IOException {
		// Text content is used as-is. For multipart content, only the first part is read,
		// recursively.
		Object messageContent = message.getContent();
		String content;
		if (messageContent instanceof CharSequence) {
			content = Objects.toString(messageContent);
		} else if (messageContent instanceof MimeMultipart multiPart) {
			// Only the first body part is used; later parts and attachments are ignored. A nested
			// multipart, such as a text and HTML alternative, is read the same way.
			BodyPart bodyPart = multiPart.getBodyPart(0);
			content = getMessageContent(bodyPart);
		} else {
			// Content that is not text or multipart gives an empty body and a warning, not an
			// error.
			content = "";
			if (messageContent != null) {
				Main.log.warn("Unsupported email content type: " + messageContent.getClass().getName());
			} else {
				Main.log.warn("Null email content.");
			}
		}
		return content;
	}
}
