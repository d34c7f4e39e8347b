package image;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.threadpool.ThreadMonitorTask;
import com.alibaba.doraemon.trace.Trace;
import com.alibaba.doraemon.trace.TraceUploader;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TraceLogger implements Trace {

	private static Context sContext;
	private FileLogger groupLogger = null;
	private String groupName = null;
	private String traceId = null;
	
	private TraceIdReference currentRef;

	private SimpleDateFormat timeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");

	public static Lock lock = new ReentrantLock();
	public final static ArrayList<String> traceIdOrder = new ArrayList<String>(
			30);
	public final static HashMap<String, LogCache> logCaches = new HashMap<String, LogCache>(
			30);

	private static final ReferenceQueue<Object> refQueue = new ReferenceQueue<Object>();
	private static final ArrayList<TraceRef> traceRefs = new ArrayList<TraceRef>(
			10);

	public TraceLogger(Context context) {
		sContext = context;
	}
	
	private LogCache cachedLog;

	public static void init() {
		TraceIdReference.ReferenceListener listener = new TraceIdReference.ReferenceListener() {

			@Override
			public void onRefChanged(TraceIdReference reference) {
				if (reference.getTransferRefCount() != 0
						|| reference.getRefCount() != 0) {
					return;
				}
				String traceId = reference.getTraceId();
				try {
					lock.lock();
					LogCache cache = logCaches.get(traceId);
					if (cache != null && cache.errored && !TextUtils.isEmpty(cache.buffer))
					    FileLogger.getInstance(cache.groupName).write(cache.buffer.toString(), 1);
					logCaches.remove(traceId);
					traceIdOrder.remove(traceId);
				} finally {
					lock.unlock();
				}
			}
		};
		TraceIdReference.addListener(listener);

		// carries the submitting thread's trace id over to the pooled thread
		ThreadMonitorTask monitorTask = new ThreadMonitorTask() {
			private Map<Object, String> threadTraceIds = Collections.synchronizedMap(new HashMap<Object, String>());

			@Override
			public void onThreadStart(Object threadObject, String threadGroup) {
				String traceId = TraceIdManager.getCurrentTraceId();
				if (!TextUtils.isEmpty(traceId)) {
					threadTraceIds.put(threadObject, traceId);
					TraceIdReference ref = TraceIdManager
							.getOrCreateReference(traceId);
					ref.addTransferRef();
				}
			}

			@Override
			public void onBeforeThreadExecute(Object threadObject,
					String threadGroup) {
				String traceId = threadTraceIds.get(threadObject);
				if (!TextUtils.isEmpty(traceId)) {
					TraceIdReference ref = TraceIdManager
							.getOrCreateReference(traceId);
					if (TextUtils.isEmpty(TraceIdManager.getCurrentTraceId())) {
						TraceIdManager.setCurrentTraceId(traceId);
					} else {
						threadTraceIds.remove(threadObject);

						ref.removeTransferRef();
					}
				}
			}

			@Override
			public void onAfterThreadExecute(Object threadObject,
					String threadGroup) {
				String traceId = threadTraceIds.get(threadObject);
				if (!TextUtils.isEmpty(traceId)) {
					TraceIdReference ref = TraceIdManager
							.getOrCreateReference(traceId);
					ref.removeTransferRef();
					TraceIdManager.setCurrentTraceId(null);
					threadTraceIds.remove(threadObject);
				}
			}
		};
		((com.alibaba.doraemon.threadpool.Thread) Doraemon
				.getArtifact("THREAD")).start(monitorTask,
				null);
	}

	@Override
	public void addTrace2Group(String groupName) {
		this.groupLogger = FileLogger.getInstance(groupName);
		this.groupName = groupName;
	}

	@Override
	public void startTrace(String name, String... arg) {
		startTrace(name, null, arg);
	}

	@Override
	public void startTrace(String name, String traceId, String... arg) {

		if (Doraemon.getDebugMode()) {
			if (TextUtils.isEmpty(groupName)) {
				throw new RuntimeException(
						"You should call addTrace2Group before calling startTrace !!");
			}
		}

		if (currentRef == null && this.traceId == null) {

			if (traceId == null) {
				currentRef = TraceIdManager.getOrCreateReference(null);
				TraceIdManager.setCurrentTraceId(currentRef.getTraceId());
				currentRef.retain();
			} else {
				this.traceId = traceId;
			}

			trackTrace(name);
			info(name);
		}
	}

	@Override
	public void endTrace() {
		endTraceRef();
		if (TextUtils.isEmpty(traceId) && currentRef != null) {
			currentRef.release();
			currentRef = null;
		}
	}

	@Override
	public String getTraceId() {
		return !TextUtils.isEmpty(traceId) ? traceId
				: (currentRef != null ? currentRef.getTraceId() : TraceIdManager
						.getCurrentTraceId());
	}

	@Override
	public void info(String... arg) {

		if (Doraemon.getDebugMode()) {
			if (TextUtils.isEmpty(TraceIdManager.getCurrentTraceId())) {
				throw new RuntimeException(
						"You should call startTraceLog firstly !!");
			}
		}

		String traceId = !TextUtils.isEmpty(this.traceId) ? this.traceId
				: (currentRef != null ? currentRef.getTraceId()
						: TraceIdManager.getCurrentTraceId());
		String tag = "";
		String msg = "";
		String throwable = "";

		if (arg != null) {
			switch (arg.length) {
			case 0:
				break;
			case 1:
				msg = arg[0];
				break;
			case 2:
				msg = arg[0];
				tag = arg[1];
				break;
			default:
				msg = arg[0];
				tag = arg[1];
				throwable = arg[2];
				break;
			}
		}

		StringBuilder buf = new StringBuilder();
		buf.append(timeFormat.format(new Date()));
		buf.append('\u0001').append(traceId);
		buf.append('\u0001').append(tag);
		buf.append('\u0001').append("[I]").append('\u0001').append("");
		buf.append('\u0001').append(msg);
		buf.append('\u0001').append(throwable);
		buf.append("\n");

		groupLogger.write(buf.toString(), 0);
		try {
			lock.lock();
			if (cachedLog == null)
			    cachedLog = getLogCache(groupName, traceId, true);
			cachedLog.buffer.append(buf.toString());
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void error(String... arg) {
		if (Doraemon.getDebugMode()) {
			if (TextUtils.isEmpty(TraceIdManager.getCurrentTraceId())) {
				throw new RuntimeException(
						"You should call startTraceLog firstly !!");
			}
		}

		String traceId = !TextUtils.isEmpty(this.traceId) ? this.traceId
				: TraceIdManager.getCurrentTraceId();
		String tag = "";
		String msg = "";
		String throwable = "";

		if (arg != null) {
			switch (arg.length) {
			case 0:
				break;
			case 1:
				msg = arg[0];
				break;
			case 2:
				msg = arg[0];
				tag = arg[1];
				break;
			default:
				msg = arg[0];
				tag = arg[1];
				throwable = arg[2];
				break;
			}
		}

		StringBuilder buf = new StringBuilder();
		buf.append(timeFormat.format(new Date()));
		buf.append('\u0001').append(traceId);
		buf.append('\u0001').append(tag);
		buf.append('\u0001').append("[E]").append('\u0001').append("");
		buf.append('\u0001').append(msg);
		buf.append('\u0001').append(throwable);
		buf.append("\n");

		groupLogger.write(buf.toString(), 0);
		
		String pending = null;
		try {
			lock.lock();
			if (cachedLog != null) {
				cachedLog.buffer.append(buf.toString());
				pending = cachedLog.buffer.toString();
				cachedLog.buffer.setLength(0);
				cachedLog.errored = true;
			} else {
				pending = buf.toString();
			}
		} finally {
			lock.unlock();
		}

		groupLogger.write(pending, 1);
	}

	private void trackTrace(String name) {
		TraceRef logRef = new TraceLogger.TraceRef<Trace>(this, refQueue, name,
				currentRef);
		logRef.start();
		reapLeakedRefs();
	}

	private void endTraceRef() {
		synchronized (traceRefs) {
			for (TraceRef ref : traceRefs) {
				if (ref != null && ref.get() == this) {
					ref.end();
					break;
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void reapLeakedRefs() {
		TraceRef<Trace> ref = null;
		while ((ref = (TraceRef<Trace>) refQueue.poll()) != null) {
			if (ref.getState() == 2) {
				synchronized (traceRefs) {
					traceRefs.remove(ref);
				}
				continue;
			}

			synchronized (traceRefs) {
				traceRefs.remove(ref);
			}
			if (Doraemon.getDebugMode()) {
				throw new RuntimeException("Some Places " + ref.getTag()
						+ " should call endTrace !");
			}
			error("error: " + ref.getTag() + " should call endTrace !");
			if (ref.traceRef != null) {
				ref.traceRef.release();
			}
		}
	}

	@SuppressWarnings("rawtypes")
	static class TraceRef<T> extends WeakReference<T> {

		private int state = 0;
		public String tag = "";
		public TraceIdReference traceRef;

		public TraceRef(T r, ReferenceQueue<? super T> q, String tag,
				TraceIdReference ref) {
			super(r, q);
			this.tag = tag;
			this.traceRef = ref;

			synchronized (traceRefs) {
				traceRefs.add(this);
			}
		}

		public void start() {
			state = 1;
		}

		public void end() {
			state = 2;
		}

		public int getState() {
			return state;
		}

		public String getTag() {
			return tag;
		}
	}

	public static class RunnableWrapper implements Runnable {

		private Runnable runnable;
		private String traceId;

		public RunnableWrapper(Runnable runnable) {
			this.runnable = runnable;
			String traceId = TraceIdManager.getCurrentTraceId();
			if (!TextUtils.isEmpty(traceId)) {
				this.traceId = traceId;
				TraceIdReference ref = TraceIdManager
						.getOrCreateReference(traceId);
				ref.addTransferRef();
			}
		}

		@Override
		public void run() {
			if (runnable != null) {
				if (!TextUtils.isEmpty(traceId)) {
					if (TextUtils
							.isEmpty(TraceIdManager.getCurrentTraceId())) {
						TraceIdManager.setCurrentTraceId(traceId);
					} else {
						TraceIdReference ref = TraceIdManager
								.getOrCreateReference(traceId);
						ref.removeTransferRef();

						traceId = null;
					}

					try {
						runnable.run();
					} finally {
						if (traceId != null) {
							TraceIdReference ref = TraceIdManager
									.getOrCreateReference(traceId);
							ref.removeTransferRef();
							TraceIdManager.setCurrentTraceId(null);
							traceId = null;
						}
					}
				} else {
					runnable.run();
				}
			}
		}

		@Override
		public String toString() {
			return (runnable != null ? "Trace:"
					+ runnable.getClass().getName() : super.toString());
		}
	}

	public static class CallableWrapper implements Callable<Object> {

		private Callable<?> callable;
		private String traceId;

		public CallableWrapper(Callable<?> callable) {
			this.callable = callable;
			String traceId = TraceIdManager.getCurrentTraceId();
			if (!TextUtils.isEmpty(traceId)) {
				this.traceId = traceId;
				TraceIdReference ref = TraceIdManager
						.getOrCreateReference(traceId);
				ref.addTransferRef();
			}
		}

		@Override
		public Object call() throws Exception {
			Object ret = null;
			if (callable != null) {
				if (!TextUtils.isEmpty(traceId)) {

					if (TextUtils
							.isEmpty(TraceIdManager.getCurrentTraceId())) {
						TraceIdManager.setCurrentTraceId(traceId);
					} else {
						TraceIdReference ref = TraceIdManager
								.getOrCreateReference(traceId);
						ref.removeTransferRef();

						traceId = null;
					}

					try {
						ret = callable.call();
					} finally {
						if (traceId != null) {
							TraceIdReference ref = TraceIdManager
									.getOrCreateReference(traceId);
							ref.removeTransferRef();
							TraceIdManager.setCurrentTraceId(null);
							traceId = null;
						}
					}
				} else {
					ret = callable.call();
				}
			}
			return ret;
		}

		@Override
		public String toString() {
			return (callable != null ? "Trace:"
					+ callable.getClass().getName() : super.toString());
		}
	}

	public static class LogCache {
		public String traceId;
		boolean errored = false;
		public StringBuffer buffer = new StringBuffer();
		public String groupName = null;
	}

	@Override
	public Runnable wrapRunnable(Runnable r) {
		return new RunnableWrapper(r);
	}

	@Override
	public Callable<?> wrapCallable(Callable<?> c) {
		return new CallableWrapper(c);
	}

	@Override
	public void upload(TraceUploader uploader) {
		// do nothing
	}
	
	@Override
	public void upload(Date date, int process, TraceUploader uploader) {
		if (date != null) {
			if (Doraemon.getDebugMode())
				dumpLogCaches();
			groupLogger.uploadLogsForDate((new SimpleDateFormat("yyyy-MM-dd")).format(date), process, uploader);
		}
	}

	private void dumpLogCaches() {
		lock.lock();
		for (Map.Entry<String, LogCache> entry : logCaches.entrySet()) {
			String traceid = entry.getKey();
			LogCache cache = entry.getValue();
			DoraemonLog.d("Trace", "traceid=" + traceid
					+ "===========start=========\n");
			DoraemonLog.d("Trace", cache.buffer + "\n");
		}
		lock.unlock();
	}
	
	@Override
	public void uploadErrorStatistics(TraceUploader uploader) {
	}

	public static LogCache getLogCache(String groupname, String traceId,
			boolean createIfNotExist) {
		LogCache cache = logCaches.get(traceId);
		if (cache == null && createIfNotExist) {
			cache = new LogCache();
			cache.traceId = traceId;
			cache.groupName = groupname;
			logCaches.put(traceId, cache);
			traceIdOrder.add(traceId);
			if (traceIdOrder.size() > 30) {
				String tmpId = traceIdOrder.remove(0);
				logCaches.remove(tmpId);
			}
		}

		return cache;
	}
}
