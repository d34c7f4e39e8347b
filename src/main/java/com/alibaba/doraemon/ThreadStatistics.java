/*
 * Measures CPU time used by the app's own threads, read from the Linux /proc stat files, and
 * writes the results to three log files in a folder named for the day. Callers wrap a unit of work
 * in recordStartLog and recordendLog with the same key. The end call subtracts the thread's start
 * counters from its current ones, queues a text line in sLogs and adds the differences to per-id
 * totals in sLogMap. A low-priority HandlerThread created by init writes these out, samples every
 * thread of the process, and deletes old day folders. The record methods do nothing until init has
 * finished.
 */
package com.alibaba.doraemon;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * APP内线程执行情况统计，定时dump线程状态到文件
 * 
 */

public class ThreadStatistics {

	/**
	 * Delay in milliseconds before queued records are appended to the info file.
	 */
	private static final int CODE_LOG_DELAY = 100;
	/**
	 * Ten minutes, the period at which the totals file is rewritten.
	 */
	private static final int CODE_STATISTICS_INTERVAL = 10 * 60 * 1000;
	private static final int WRITE_LOG_CODE = 1;
	private static final int WRITE_STATISTICS_CODE = 2;
	private static final int DUMP_THREAD_CODE = 3;
	/**
	 * Twenty seconds between samples of all threads in dumpThreadState.
	 */
	private static final int DUMP_THREAD_INTERVAL = 20 * 1000;
	private static final int CLEAR_FILE_CODE = 4;
	private static final String HANDLE_THREAD_NAME = "doraemon_statistics_thread";
	private static final long LOOP_CHECK_INTERVAL = 60 * 1000;
	/**
	 * One day between runs of clearLogs.
	 */
	private static final long CODE_CLEAR_INTERVAL = 24 * 3600 * 1000;
	private static final char LOG_ITEM_SEPARATOR = ' ';
	/**
	 * Set only at the end of a successful init, so a failed init leaves it false and a later call
	 * can try again.
	 */
	private static boolean sInit = false;
	private static Context sContext;
	private static String sLogPathDir;
	private static Handler sHandler = null;
	private static File sInfoFile = null;
	private static File sStatisticFile = null;
	private static File sDumpFile = null;

	/**
	 * Start snapshots of open records, keyed by the object passed as from; a second start with the
	 * same key replaces the first.
	 */
	private static final Map<Object, ThreadInfo> sRunningMap = new HashMap<Object, ThreadInfo>();
	private static final ArrayList<String> sLogs = new ArrayList<String>();
	/**
	 * Running totals per id, never cleared, so the statistic file always shows totals since init.
	 */
	private static final Map<String, RunnableInfo> sLogMap = new HashMap<String, RunnableInfo>();
	/**
	 * Maps each thread id to its samples taken since the last dump.
	 */
	private static final Map<Integer, List<ThreadInfo>> sTdRunningInfoMap = new HashMap<Integer, List<ThreadInfo>>();
	/**
	 * Sample lists of threads whose id no longer appears under /proc; kept until the next dump
	 * writes them out.
	 */
	private static final Map<Integer, List<ThreadInfo>> sTdDiedInfoMap = new HashMap<Integer, List<ThreadInfo>>();

	/**
	 * One reading of a thread's stat file: the four cumulative tick counters, the name with its
	 * parentheses, and the time of the reading.
	 */
	static class ThreadInfo {
		int utime;
		int stime;
		int cutime;
		int cstime;
		String tname;
		Date date;
	}

	/**
	 * Sums of the tick differences for one id, with count as the number of finished start/end
	 * pairs.
	 */
	static class RunnableInfo {
		long utimes;
		long stimes;
		long cutimes;
		long cstimes;
		int count;
	}

	public static synchronized void init(Context context) {
		if (sInit) {
			return;
		}

		// Handler.Callback on the new thread handles every message, so all file writing and
		// sampling runs off the caller's thread.
		sContext = context;

		StatisticsHandlerThread handlerThread = new StatisticsHandlerThread(
				HANDLE_THREAD_NAME);
		handlerThread.setPriority(Thread.MIN_PRIORITY);
		handlerThread.start();

		sHandler = new Handler(handlerThread.getLooper(), handlerThread);
		sHandler.sendEmptyMessageDelayed(WRITE_STATISTICS_CODE,
				CODE_STATISTICS_INTERVAL);
		sHandler.sendEmptyMessageDelayed(CLEAR_FILE_CODE, CODE_CLEAR_INTERVAL);

		// Uses the app-specific folder on external storage when it is mounted, otherwise a folder
		// under internal storage.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			sLogPathDir = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/Android/data/"
					+ context.getPackageName() + "/files/perLog/";
		} else {
			sLogPathDir = context.getFilesDir().getPath() + "/data/"
					+ context.getPackageName() + "/perLog/";
		}

		// If the files cannot be created, the thread is stopped and init throws, leaving sInit
		// false.
		boolean result = createLogFile();
		if (!result) {
			handlerThread.quit();
			throw new RuntimeException(
					"Doraemon ThreadStatistics create log file error !!!");
		}
		// Clears old folders right away instead of waiting a full day for the first scheduled run.
		sHandler.sendEmptyMessage(CLEAR_FILE_CODE);

		// start statistics and dump thread state
		sHandler.sendEmptyMessageDelayed(WRITE_STATISTICS_CODE,
				CODE_STATISTICS_INTERVAL);
		sHandler.sendEmptyMessageDelayed(DUMP_THREAD_CODE, DUMP_THREAD_INTERVAL);

		sInit = true;
	}

	private static boolean createLogFile() {
		boolean result = true;
		// The first ten characters of this pattern are the yyyy-MM-dd part, which becomes the
		// folder name that isExpired later parses.
		SimpleDateFormat fileNameSdf = new SimpleDateFormat(
				"yyyy-MM-dd-HHmmss-SSS");
		String dateStr = fileNameSdf.format(new Date());

		File dir = new File(sLogPathDir + dateStr.substring(0, 10));
		if (!dir.isDirectory()) {
			// mkdirs is tried a second time before giving up.
			result = dir.mkdirs();
			if (!result) {
				result = dir.mkdirs();
			}
		}
		if (result) {
			try {
				sInfoFile = new File(dir, "doraemon_" + dateStr + ".info.log");
				// createNewFile returns false if the file already exists; the millisecond part of
				// the name makes a clash unlikely. Any false result ends the chain and makes init
				// fail.
				result = sInfoFile.createNewFile();
				if (result) {
					sStatisticFile = new File(dir, "doraemon_" + dateStr
							+ ".statistic.log");
					result = sStatisticFile.createNewFile();
					if (result) {
						sDumpFile = new File(dir, "doraemon_" + dateStr
								+ ".tdState.log");
						result = sDumpFile.createNewFile();
					}
				}
			} catch (IOException e) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Stores a snapshot of the calling thread, or nothing if its stat file cannot be read. The id
	 * argument is not used here.
	 */
	public static void recordStartLog(String id, Object from) {
		if (sInit) {
			ThreadInfo threadInfo = getThreadInfo();
			if (null != threadInfo) {
				synchronized (sRunningMap) {
					sRunningMap.put(from, threadInfo);
				}
			}
		}
	}

	/**
	 * The differences are only meaningful if this runs on the same thread as the matching
	 * recordStartLog. For example, a start utime of 120 and an end utime of 135 give 15 ticks. An
	 * end with no stored start is ignored.
	 */
	public static void recordendLog(String id, Object from) {
		if (sInit) {
			ThreadInfo threadInfo = getThreadInfo();
			if (null != threadInfo) {
				ThreadInfo oldThreadInfo;
				synchronized (sRunningMap) {
					oldThreadInfo = sRunningMap.remove(from);
				}

				if (null == oldThreadInfo) {
					return;
				}

				long utimes = threadInfo.utime - oldThreadInfo.utime;
				long stimes = threadInfo.stime - oldThreadInfo.stime;
				long cutimes = threadInfo.cutime - oldThreadInfo.cutime;
				long cstimes = threadInfo.cstime - oldThreadInfo.cstime;

				StringBuilder strBuilder = new StringBuilder();
				SimpleDateFormat logSdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// Each line holds the start time, the thread name, the id, and the four
				// differences, separated by spaces.
				strBuilder.append(logSdf.format(oldThreadInfo.date)).append(
						LOG_ITEM_SEPARATOR);
				strBuilder.append(oldThreadInfo.tname).append(
						LOG_ITEM_SEPARATOR);
				strBuilder.append(id).append(LOG_ITEM_SEPARATOR);
				strBuilder.append(utimes).append(LOG_ITEM_SEPARATOR);
				strBuilder.append(stimes).append(LOG_ITEM_SEPARATOR);
				strBuilder.append(cutimes).append(LOG_ITEM_SEPARATOR);
				strBuilder.append(cstimes).append("\n");
				synchronized (sLogs) {
					sLogs.add(strBuilder.toString());
				}

				synchronized (sLogMap) {
					RunnableInfo info = sLogMap.get(id);
					if (null == info) {
						info = new RunnableInfo();
						sLogMap.put(id, info);
					}
					info.utimes += utimes;
					info.stimes += stimes;
					info.cutimes += cutimes;
					info.cstimes += cstimes;
					++info.count;
				}

				// Removing the pending message first means a burst of end calls less than 100 ms
				// apart is written as one batch after the burst stops.
				sHandler.removeMessages(WRITE_LOG_CODE);
				sHandler.sendEmptyMessageDelayed(WRITE_LOG_CODE,
						CODE_LOG_DELAY);
			}
		}
	}

	/**
	 * Takes one sample of every thread in the process. When any thread has 30 samples, which is
	 * about ten minutes at the 20 s interval, it appends all samples to the dump file and starts
	 * again with empty maps.
	 */
	@SuppressWarnings("resource")
	public static void dumpThreadState() {
		if (sInit) {
			int processId = android.os.Process.myPid();
			File sysProcDir = new File("/proc/" + processId + "/task");
			if (!sysProcDir.isDirectory()) {
				return;
			}

			String[] children = sysProcDir.list();
			Date curDate = new Date();
			if (null == children || children.length == 0) {
				return;
			}

			File tdfile;
			FileReader reader = null;
			BufferedReader br = null;
			FileOutputStream writer = null;
			FileChannel writerChannel = null;
			boolean needDumpToFile = false;
			int tid;
			List<ThreadInfo> tdList;
			ThreadInfo tdInfo;
			// Starts with every known thread id. Each id still under /proc is removed, so the ids
			// left at the end belong to threads that have exited.
			Set<Integer> keySet = new HashSet<Integer>();
			keySet.addAll(sTdRunningInfoMap.keySet());
			try {
				for (String child : children) {
					tdfile = new File(sysProcDir, child + "/stat");
					try {
						reader = new FileReader(tdfile);
					} catch (FileNotFoundException e) {
						continue;
					}
					br = new BufferedReader(reader);
					String str = null;
					while ((str = br.readLine()) != null) {
						// Fields of /proc/<pid>/task/<tid>/stat are split on whitespace outside
						// the parenthesised name: index 0 is the thread id, 1 the name in
						// parentheses, and 13 to 16 are utime, stime, cutime and cstime in clock
						// ticks. The length check keeps index 16 in bounds.
						String values[] = splitStat(str);
						if (values.length > 16) {
							tid = Integer.parseInt(values[0]);
							tdInfo = new ThreadInfo();
							tdInfo.date = curDate;
							tdInfo.tname = values[1];
							tdInfo.utime = Integer.parseInt(values[13]);
							tdInfo.stime = Integer.parseInt(values[14]);
							tdInfo.cutime = Integer.parseInt(values[15]);
							tdInfo.cstime = Integer.parseInt(values[16]);

							tdList = sTdRunningInfoMap.get(tid);
							if (null == tdList) {
								tdList = new ArrayList<ThreadInfo>();
								sTdRunningInfoMap.put(tid, tdList);
							}
							tdList.add(tdInfo);
							if (tdList.size() >= 30) {
								needDumpToFile = true;
							}
						}
					}
					// Closed inside the loop because a new reader is opened for each thread; the
					// finally block closes only the last one again.
					reader.close();
					br.close();

					keySet.remove(Integer.parseInt(child));
				}

				// These lists come from keys of the running map, so they are never null and each
				// holds at least one sample.
				for (Integer dieTid : keySet) {
					sTdDiedInfoMap.put(dieTid, sTdRunningInfoMap.get(dieTid));
					sTdRunningInfoMap.remove(dieTid);
				}
				if (needDumpToFile) {
					writer = new FileOutputStream(sDumpFile, true);
					writerChannel = writer.getChannel();
					StringBuffer stringBuffer = new StringBuffer(
							"**************************==Start==******************************\n");
					Iterator<Map.Entry<Integer, List<ThreadInfo>>> iter = sTdRunningInfoMap
							.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<Integer, List<ThreadInfo>> entry = iter.next();
						tid = entry.getKey();
						tdList = entry.getValue();
						// The oldest sample is written in full, with its date, id and name; later
						// samples add only their four counters after the " || " marks.
						tdInfo = tdList.remove(0);
						SimpleDateFormat logSdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						stringBuffer.append(logSdf.format(tdInfo.date)).append(
								LOG_ITEM_SEPARATOR);
						stringBuffer.append(tid).append(LOG_ITEM_SEPARATOR);
						stringBuffer.append(tdInfo.tname).append(
								LOG_ITEM_SEPARATOR);
						stringBuffer.append(tdInfo.utime).append(
								LOG_ITEM_SEPARATOR);
						stringBuffer.append(tdInfo.stime).append(
								LOG_ITEM_SEPARATOR);
						stringBuffer.append(tdInfo.cutime).append(
								LOG_ITEM_SEPARATOR);
						stringBuffer.append(tdInfo.cstime).append(" || ");
						for (ThreadInfo info : tdList) {
							stringBuffer.append(info.utime).append(
									LOG_ITEM_SEPARATOR);
							stringBuffer.append(info.stime).append(
									LOG_ITEM_SEPARATOR);
							stringBuffer.append(info.cutime).append(
									LOG_ITEM_SEPARATOR);
							stringBuffer.append(info.cstime).append(" || ");
						}
						stringBuffer.append("\n");
					}

					stringBuffer.append("======================**DiedThreads**===============================\n");
					Iterator<Map.Entry<Integer, List<ThreadInfo>>> iter1 = sTdDiedInfoMap
							.entrySet().iterator();
					while (iter1.hasNext()) {
						Map.Entry<Integer, List<ThreadInfo>> entry = iter1.next();
						tid = entry.getKey();
						tdList = entry.getValue();
						tdInfo = tdList.remove(0);
						SimpleDateFormat logSdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						stringBuffer.append(logSdf.format(tdInfo.date)).append(
								LOG_ITEM_SEPARATOR);
						stringBuffer.append(tid).append(LOG_ITEM_SEPARATOR);
						stringBuffer.append(tdInfo.tname).append(
								LOG_ITEM_SEPARATOR);
						stringBuffer.append(tdInfo.utime).append(
								LOG_ITEM_SEPARATOR);
						stringBuffer.append(tdInfo.stime).append(
								LOG_ITEM_SEPARATOR);
						stringBuffer.append(tdInfo.cutime).append(
								LOG_ITEM_SEPARATOR);
						stringBuffer.append(tdInfo.cstime).append(" || ");
						for (ThreadInfo info : tdList) {
							stringBuffer.append(info.utime).append(
									LOG_ITEM_SEPARATOR);
							stringBuffer.append(info.stime).append(
									LOG_ITEM_SEPARATOR);
							stringBuffer.append(info.cutime).append(
									LOG_ITEM_SEPARATOR);
							stringBuffer.append(info.cstime).append(" || ");
						}
						stringBuffer.append("\n");
					}
					// Clearing both maps after writing means each dump holds only the samples
					// taken since the previous one.
					sTdRunningInfoMap.clear();
					sTdDiedInfoMap.clear();

					ByteBuffer bb = null;
					byte[] bytes = stringBuffer.toString().getBytes();
					bb = ByteBuffer.allocate(bytes.length);
					bb.clear();
					bb.put(bytes);
					bb.flip();
					// A channel write may write only part of the buffer, so the loop repeats until
					// every byte is written.
					while (bb.hasRemaining()) {
						writerChannel.write(bb);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (writer != null) {
						writer.close();
					}
					if (writerChannel != null) {
						writerChannel.close();
					}
					if (reader != null) {
						reader.close();
					}
					if (br != null) {
						br.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Only the top-level entries of the log folder are checked. Names that do not start with a
	 * date fail to parse and are kept.
	 */
	private static void clearLogs() {
		final File file = new File(sLogPathDir);
		if (file.isDirectory()) {
			final File[] allFiles = file.listFiles();
			if (allFiles != null) {
				String fileName;
				for (File logFile : allFiles) {
					fileName = logFile.getName();
					if (isExpired(fileName)) {
						if (logFile.isDirectory()) {
							deleteDir(logFile);
						} else {
							logFile.delete();
						}
					}
				}
			}
		}
	}

	/**
	 * SimpleDateFormat.parse reads from the start of the name and ignores anything after the date.
	 * The parsed value is midnight of that day, compared with the current time two days earlier.
	 * For example, at 15:00 on day D the limit is 15:00 on D-2, so D-2 and older are deleted and
	 * D-1 is kept.
	 */
	private static boolean isExpired(String fileName) {
		boolean canDel = false;
		final String dateStr = fileName;
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -2);
		Date expiredDate = calendar.getTime();
		try {
			final SimpleDateFormat fileNameSdf = new SimpleDateFormat(
					"yyyy-MM-dd");
			Date createDate = fileNameSdf.parse(dateStr);
			canDel = createDate.before(expiredDate);
		} catch (ParseException e) {
			canDel = false;
		}
		return canDel;
	}

	/**
	 * The thread name can contain spaces or parentheses, so it is cut out between the first '('
	 * and the last ')'. For example, "123 (my thread) S 1" gives "123", "(my thread)", "S", "1".
	 * Without parentheses it splits on whitespace only.
	 */
	private static String[] splitStat(String str) {
		int nameStart = str.indexOf('(');
		int nameEnd = str.lastIndexOf(')');
		if (nameStart < 0 || nameEnd < nameStart) {
			return str.split("\\s+");
		}
		String[] rest = str.substring(nameEnd + 1).trim().split("\\s+");
		String[] values = new String[rest.length + 2];
		values[0] = str.substring(0, nameStart).trim();
		values[1] = str.substring(nameStart, nameEnd + 1);
		System.arraycopy(rest, 0, values, 2, rest.length);
		return values;
	}

	/**
	 * Reads the calling thread's stat file. It returns null if the file is missing, unreadable or
	 * too short, and the record methods treat null as no data.
	 */
	private static ThreadInfo getThreadInfo() {
		int processId = android.os.Process.myPid();
		long threadId = android.os.Process.myTid();
		File statFile = new File("/proc/" + processId + "/task/" + threadId
				+ "/stat");
		ThreadInfo tdInfo = null;
		FileReader reader = null;
		BufferedReader br = null;
		try {
			reader = new FileReader(statFile);
			br = new BufferedReader(reader);
			String str = null;
			while ((str = br.readLine()) != null) {
				String values[] = splitStat(str);
				if (values.length > 16) {
					tdInfo = new ThreadInfo();
					tdInfo.date = new Date();
					tdInfo.tname = values[1];
					tdInfo.utime = Integer.parseInt(values[13]);
					tdInfo.stime = Integer.parseInt(values[14]);
					tdInfo.cutime = Integer.parseInt(values[15]);
					tdInfo.cstime = Integer.parseInt(values[16]);
					break;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return tdInfo;
	}

	private static void writeInfoToFile() {
		FileOutputStream writer = null;
		FileChannel writerChannel = null;
		try {
			// Opens in append mode, so each batch is added after the earlier ones.
			writer = new FileOutputStream(sInfoFile, true);
		} catch (Exception e) {
			DoraemonLog.e("ThreadStatistic", Log.getStackTraceString(e));
			return;
		}
		try {
			writerChannel = writer.getChannel();
			StringBuffer stringBuffer = new StringBuffer();
			// Copies and empties the queue under the same lock that recordendLog uses, so lines
			// added during the write go into the next batch.
			synchronized (sLogs) {
				for (String log : sLogs) {
					stringBuffer.append(log);
				}
				sLogs.clear();
			}

			ByteBuffer bb = null;
			byte[] bytes = stringBuffer.toString().getBytes();
			bb = ByteBuffer.allocate(bytes.length);
			bb.clear();
			bb.put(bytes);
			bb.flip();
			while (bb.hasRemaining()) {
				writerChannel.write(bb);
			}
		} catch (Exception e) {
			DoraemonLog.e("ThreadStatistic",
					"writeInfoToFile:: " + Log.getStackTraceString(e));
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
				if (writerChannel != null) {
					writerChannel.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void writeStatisticToFile() {
		FileOutputStream writer = null;
		FileChannel writerChannel = null;
		try {
			// Opened without append, so each run replaces the whole file with a timestamp and the
			// current totals.
			writer = new FileOutputStream(sStatisticFile);
		} catch (Exception e) {
			DoraemonLog.e("ThreadStatistic", Log.getStackTraceString(e));
			return;
		}
		try {
			writerChannel = writer.getChannel();
			StringBuffer stringBuffer = new StringBuffer();
			// Each line holds the id, the run count, and the summed utime, stime, cutime and
			// cstime.
			SimpleDateFormat logSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			stringBuffer.append(logSdf.format(new Date())).append("\n");
			synchronized (sLogMap) {
				Iterator<Map.Entry<String, RunnableInfo>> iter = sLogMap.entrySet()
						.iterator();
				while (iter.hasNext()) {
					Map.Entry<String, RunnableInfo> entry = iter.next();
					String id = entry.getKey();
					RunnableInfo info = entry.getValue();
					stringBuffer.append(id).append(LOG_ITEM_SEPARATOR);
					stringBuffer.append(info.count).append(LOG_ITEM_SEPARATOR);
					stringBuffer.append(info.utimes).append(
							LOG_ITEM_SEPARATOR);
					stringBuffer.append(info.stimes).append(
							LOG_ITEM_SEPARATOR);
					stringBuffer.append(info.cutimes).append(
							LOG_ITEM_SEPARATOR);
					stringBuffer.append(info.cstimes).append("\n");
				}
			}
			ByteBuffer bb = null;
			byte[] bytes = stringBuffer.toString().getBytes();
			bb = ByteBuffer.allocate(bytes.length);
			bb.clear();
			bb.put(bytes);
			bb.flip();
			while (bb.hasRemaining()) {
				writerChannel.write(bb);
			}
		} catch (Exception e) {
			DoraemonLog.e("ThreadStatistic",
					"writeStatisticToFile:: " + Log.getStackTraceString(e));
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
				if (writerChannel != null) {
					writerChannel.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 递归删除目录下的所有文件及子目录下所有文件
	 * 
	 * @param dir
	 *            将要删除的文件目录
	 * @return boolean Returns "true" if all deletions were successful.
	 *         If a deletion fails, the method stops attempting to
	 *         delete and returns "false".
	 */
	private static boolean deleteDir(File dir) {
		// Children are deleted depth-first, so every directory is empty by the time delete is
		// called on it.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			// 递归删除目录中的子目录下
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// 目录此时为空，可以删除
		return dir.delete();
	}

	static class StatisticsHandlerThread extends HandlerThread implements
			Handler.Callback {

		public StatisticsHandlerThread(String name) {
			super(name);
		}

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case WRITE_LOG_CODE:
				writeInfoToFile();
				break;
			case WRITE_STATISTICS_CODE:
				writeStatisticToFile();
				// Each periodic task is scheduled again only after it finishes, so the interval
				// runs from the end of one run to the start of the next.
				sHandler.sendEmptyMessageDelayed(WRITE_STATISTICS_CODE,
						CODE_STATISTICS_INTERVAL);
				break;
			case CLEAR_FILE_CODE:
				clearLogs();
				sHandler.sendEmptyMessageDelayed(CLEAR_FILE_CODE,
						CODE_CLEAR_INTERVAL);
				break;
			case DUMP_THREAD_CODE:
				dumpThreadState();
				sHandler.sendEmptyMessageDelayed(DUMP_THREAD_CODE,
						DUMP_THREAD_INTERVAL);
				break;
			default:
				break;
			}
			// Returning false lets the Handler also call its own handleMessage, which does nothing
			// by default.
			return false;
		}
	}
}
