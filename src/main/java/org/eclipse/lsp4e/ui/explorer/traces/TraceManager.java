/*
 * Central singleton that stores language-server output in bounded per-instance buffers and
 * notifies registered listeners. Each wrapper gets a key such as defId#7 from instanceKey; the add
 * methods route text into the traces, process-log and errors maps, also copying error-looking
 * traces and ERROR logs into the errors buffer. Listeners are called on the adding thread while
 * the receiving buffer's lock is held. Trace levels are cached per key and saved in the plugin
 * preference store. A wrapper's buffers and consumer are dropped lazily, when a later instanceKey
 * call finds that the wrapper has been garbage collected.
 */
package org.eclipse.lsp4e.ui.explorer.traces;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.lsp4e.LanguageServerWrapper;
import org.eclipse.lsp4e.ServerTrace;

/**
 * Captures language-server trace lines and routes them to listeners keyed by
 * a stable {@code instanceKey} derived from the {@link LanguageServerWrapper}.
 * Three entry categories are tracked per instance:
 * <ul>
 *   <li><em>traces</em> — protocol traces (no severity)</li>
 *   <li><em>process logs</em> — log lines of the server process, with a {@link LogLevel}</li>
 *   <li><em>errors</em> — error traces and {@link LogLevel#ERROR} process logs</li>
 * </ul>
 */
public class TraceManager {

	/**
	 * Limits apply to each buffer separately, so one instance can hold up to 2000 entries in each
	 * of its three categories.
	 */
	public static final int MAX_ENTRIES = 2000;
	public static final long MAX_CHARS = 4_000_000;
	/** Preference key prefix for persisted trace levels. */
	private static final String TRACE_LEVEL_PREF_PREFIX = "traceLevel."; //$NON-NLS-1$
	private static final TraceManager INSTANCE = new TraceManager();
	/**
	 * Maps each {@link LanguageServerWrapper} to a stable per-wrapper id of the
	 * form {@code serverDefinitionId#seq}.
	 */
	private static final Map<LanguageServerWrapper, String> KEYS = Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Shared by all server definitions, so two wrappers of the same definition still get distinct
	 * keys, e.g. def#1 and def#2.
	 */
	private static final AtomicLong KEY_COUNTER = new AtomicLong();
	// Sweep stale buffers once their wrapper is garbage collected.
	private static final ReferenceQueue<LanguageServerWrapper> STALE_INSTANCES = new ReferenceQueue<>();
	/**
	 * Keeps the weak reference objects themselves reachable; a reference that is itself collected
	 * is never enqueued, so its buffers would never be swept.
	 */
	private static final Set<InstanceKeyRef> TRACKED_REFS = ConcurrentHashMap.newKeySet();

	/**
	 * Carries the key because the referent is already gone by the time the reference is polled
	 * from the queue.
	 */
	private static final class InstanceKeyRef extends WeakReference<LanguageServerWrapper> {
		final String instanceKey;

		InstanceKeyRef(final LanguageServerWrapper wrapper, final String instanceKey) {
			super(wrapper, STALE_INSTANCES);
			this.instanceKey = instanceKey;
		}
	}

	/**
	 * Callbacks run on the thread that added or cleared the entry, inside that buffer's lock, in
	 * the order the entries were numbered.
	 */
	public interface ITraceListener {
		void traceAdded(String instanceKey, TraceEntry entry);
		void processLogAdded(String instanceKey, TraceEntry entry);
		void errorAdded(String instanceKey, TraceEntry entry);
		void tracesCleared(String instanceKey);
		void processLogsCleared(String instanceKey);
		void errorsCleared(String instanceKey);
	}

	/**
	 * Buffers are created lazily on the first add for a key; readers and clear methods never
	 * create them.
	 */
	private final Map<String, TraceBuffer> traces = new ConcurrentHashMap<>();
	private final Map<String, TraceBuffer> processLogs = new ConcurrentHashMap<>();
	private final Map<String, TraceBuffer> errors = new ConcurrentHashMap<>();
	// Runtime cache of trace levels; defaults to `off` when nothing is persisted.
	private final Map<String, ServerTrace> traceLevels = new ConcurrentHashMap<>();
	// Kept in step with traceLevels: true only for `verbose`.
	private final Map<String, Boolean> foldByDefault = new ConcurrentHashMap<>();
	/**
	 * One consumer per key, created on first request and kept until reset or instance removal.
	 */
	private final Map<String, TracingMessageConsumer> traceConsumers = new ConcurrentHashMap<>();
	private final List<ITraceListener> listeners = new CopyOnWriteArrayList<>();

	private TraceManager() {
	}

	public static TraceManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns a stable string id for the wrapper, suitable as a map key.
	 * Format: {@code serverDefinitionId#seq}.
	 */
	public static String instanceKey(final LanguageServerWrapper wrapper) {
		// Sweeping happens only here, so stale buffers stay in memory until some wrapper's key is
		// requested again.
		reapStaleInstances();
		// The synchronized map runs computeIfAbsent under its lock, so the counter is advanced
		// once per wrapper; the key string holds no reference to the wrapper, which keeps the weak
		// map entry collectable.
		return KEYS.computeIfAbsent(wrapper, w -> {
			final String instanceKey = w.serverDefinition.id + '#' + KEY_COUNTER.incrementAndGet();
			TRACKED_REFS.add(new InstanceKeyRef(w, instanceKey));
			return instanceKey;
		});
	}

	private static void reapStaleInstances() {
		Reference<? extends LanguageServerWrapper> ref;
		while ((ref = STALE_INSTANCES.poll()) != null) {
			TRACKED_REFS.remove(ref);
			// Only buffers and the tracing consumer are removed; cached trace levels for the key
			// stay.
			INSTANCE.removeInstance(((InstanceKeyRef) ref).instanceKey);
		}
	}

	/** Convenience for call sites that hold a wrapper rather than a key. */
	public void addTrace(final LanguageServerWrapper wrapper, final String traceString) {
		addTrace(instanceKey(wrapper), traceString);
	}

	/** Convenience for call sites that hold a wrapper rather than a key. */
	public void addProcessLog(final LanguageServerWrapper wrapper, final LogLevel level, final String logLine) {
		addProcessLog(instanceKey(wrapper), level, logLine);
	}

	public TracingMessageConsumer getTracingConsumer(final LanguageServerWrapper wrapper) {
		return getTracingConsumer(instanceKey(wrapper));
	}

	public void resetTracingConsumer(final LanguageServerWrapper wrapper) {
		resetTracingConsumer(instanceKey(wrapper));
	}

	public void addTrace(final String instanceKey, final String traceString) {
		// Null and empty traces are dropped, whereas process logs drop only null lines.
		if (traceString == null || traceString.isEmpty()) {
			return;
		}
		buffer(this.traces, instanceKey).add(traceString, null, entry -> fire(l -> l.traceAdded(instanceKey, entry)));
		// Traces containing a line that starts with "Error:" are mirrored into the error view too.
		if (isErrorTrace(traceString)) {
			addError(instanceKey, traceString);
		}
	}

	public void addProcessLog(final String instanceKey, final LogLevel level, final String logLine) {
		if (logLine == null) {
			return;
		}
		buffer(this.processLogs, instanceKey).add(logLine, level, entry -> fire(l -> l.processLogAdded(instanceKey, entry)));
		// ERROR process logs are likewise kept in both the process-log and error buffers.
		if (level == LogLevel.ERROR) {
			addError(instanceKey, logLine);
		}
	}

	/** Appends an entry to the error buffer and notifies listeners. */
	private void addError(final String instanceKey, final String text) {
		// Every error entry carries ERROR, including those copied from level-less traces.
		buffer(this.errors, instanceKey).add(text, LogLevel.ERROR, entry -> fire(l -> l.errorAdded(instanceKey, entry)));
	}

	/**
	 * True when a multi-line trace entry contains at least one line that starts
	 * with {@code "Error:"}. Lines with leading whitespace are not considered.
	 */
	private static boolean isErrorTrace(final String traceString) {
		// Splitting on "\n" alone still matches Windows line ends, since the trailing "\r" sits at
		// the end of the line and not at its start.
		for (final String line : traceString.split("\n")) { //$NON-NLS-1$
			if (line.startsWith("Error:")) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	public List<TraceEntry> getTraces(final String key) {
		final TraceBuffer buffer = this.traces.get(key);
		// An unknown key yields an empty list and leaves the map unchanged.
		return buffer == null ? List.of() : buffer.snapshot();
	}

	public List<TraceEntry> getProcessLogs(final String key) {
		final TraceBuffer buffer = this.processLogs.get(key);
		return buffer == null ? List.of() : buffer.snapshot();
	}

	public List<TraceEntry> getErrors(final String key) {
		final TraceBuffer buffer = this.errors.get(key);
		return buffer == null ? List.of() : buffer.snapshot();
	}

	/**
	 * Clears the trace buffer and notifies listeners.
	 */
	public void clearTraces(final String key) {
		final TraceBuffer buffer = this.traces.get(key);
		if (buffer != null) {
			// Clearing empties the buffer but keeps it in the map, and listeners are told while
			// its lock is held.
			buffer.clear(() -> fire(l -> l.tracesCleared(key)));
		}
	}

	public void clearProcessLogs(final String key) {
		final TraceBuffer buffer = this.processLogs.get(key);
		if (buffer != null) {
			buffer.clear(() -> fire(l -> l.processLogsCleared(key)));
		}
	}

	public void clearErrors(final String key) {
		final TraceBuffer buffer = this.errors.get(key);
		if (buffer != null) {
			buffer.clear(() -> fire(l -> l.errorsCleared(key)));
		}
	}

	public TracingMessageConsumer getTracingConsumer(final String key) {
		return this.traceConsumers.computeIfAbsent(key, k -> new TracingMessageConsumer());
	}

	/**
	 * Drops any cached {@code TracingMessageConsumer} for the given buffer key.
	 * A fresh consumer is created on the next {@link #getTracingConsumer} call.
	 */
	public void resetTracingConsumer(final String key) {
		this.traceConsumers.remove(key);
	}

	/**
	 * Sets the trace level for the given buffer key, updates whether its entries
	 * are folded by default, and persists the level.
	 */
	public void setTraceLevel(final String key, final ServerTrace traceLevel) {
		this.traceLevels.put(key, traceLevel);
		// Only verbose folds by default; off and messages do not.
		this.foldByDefault.put(key, traceLevel == ServerTrace.verbose);
		persistTraceLevel(key, traceLevel);
	}

	/**
	 * Returns the runtime trace level. Consults the persisted value first and
	 * defaults to {@link ServerTrace#off}.
	 */
	public ServerTrace getTraceLevel(final String key) {
		// The loader also records foldByDefault, so both maps are filled for a key on its first
		// lookup.
		return this.traceLevels.computeIfAbsent(key, this::loadTraceLevel);
	}

	public boolean isFoldByDefault(final String key) {
		// Loads the persisted level on first call, which also sets foldByDefault.
		getTraceLevel(key);
		return this.foldByDefault.getOrDefault(key, false);
	}

	private static String traceLevelPrefKey(final String key) {
		// Callers pass the server definition's id, so the level holds across restarts: def is stored
		// under traceLevel.def.
		return TRACE_LEVEL_PREF_PREFIX + key;
	}

	private void persistTraceLevel(final String key, final ServerTrace traceLevel) {
		final var store = LanguageServerPlugin.getDefault().getPreferenceStore();
		store.setValue(traceLevelPrefKey(key), traceLevel.name());
		// Only persistent stores are saved at once; a failed save is logged and the in-memory
		// level stays set.
		if (store instanceof IPersistentPreferenceStore persistentStore) {
			try {
				persistentStore.save();
			} catch (final IOException e) {
				LanguageServerPlugin.logError(e);
			}
		}
	}

	private ServerTrace loadTraceLevel(final String key) {
		final var store = LanguageServerPlugin.getDefault().getPreferenceStore();
		final String value = store.getString(traceLevelPrefKey(key));
		// Both a missing value (empty string) and a name ServerTrace does not know give off.
		var level = ServerTrace.off;
		if (!value.isEmpty()) {
			try {
				level = ServerTrace.valueOf(value);
			} catch (final IllegalArgumentException ignored) {
				// corrupted pref entry — fall through to the default
			}
		}
		this.foldByDefault.put(key, level == ServerTrace.verbose);
		return level;
	}

	public void removeInstance(final String key) {
		this.traces.remove(key);
		this.processLogs.remove(key);
		this.errors.remove(key);
		this.traceConsumers.remove(key);
	}

	public void addTraceListener(final ITraceListener listener) {
		this.listeners.add(listener);
	}

	public void removeTraceListener(final ITraceListener listener) {
		this.listeners.remove(listener);
	}

	private static TraceBuffer buffer(final Map<String, TraceBuffer> map, final String key) {
		return map.computeIfAbsent(key, k -> new TraceBuffer(MAX_ENTRIES, MAX_CHARS));
	}

	/**
	 * Iterates over a snapshot of the listener list and isolates per-listener
	 * failures so one throwing listener cannot abort fan-out to the others.
	 */
	private void fire(final Consumer<ITraceListener> notification) {
		// Only RuntimeException is caught; an Error from a listener propagates out of add after
		// the entry is already stored.
		for (final ITraceListener listener : this.listeners) {
			try {
				notification.accept(listener);
			} catch (final RuntimeException e) {
				LanguageServerPlugin.logError(e);
			}
		}
	}
}
