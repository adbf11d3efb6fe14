/*
 * Downloads media with FFmpeg inside a started service. startDownload packs a MediaResource's URI,
 * file name and headers into an intent, and onStartCommand makes one DownloadTask per new URI.
 * Each task stream-copies the input into the public Downloads folder. FFmpegKit callbacks on other
 * threads update the task's progress notification and post completion to a main-looper handler.
 * Message 4 retires the task and moves the foreground role to another task, or stops the service.
 * 200 ms later, message 3 posts a final notification, which opens the file on success.
 */
package com.sytaDor.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.Level;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.sytaDor.R;
import com.sytaDor.media.MediaResource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FfmpegDownloadService extends Service implements Handler.Callback {

	Context context;
	NotificationManagerCompat notificationManager;

	/**
	 * Bound to the main looper, so completion handling runs on the thread that calls
	 * onStartCommand, and tasks and foregroundTask are only touched there.
	 */
	final Handler handler = new Handler(Looper.getMainLooper(), this);
	/**
	 * Keyed by source URI so a second request for a URI already downloading is ignored.
	 */
	final HashMap<Uri, DownloadTask> tasks = new HashMap<>();

	/**
	 * Incremented before use, so ids start at 1; each id serves as notification id and
	 * PendingIntent request code.
	 */
	private int taskCounter;
	/**
	 * Task whose notification holds the service in the foreground; null when none runs.
	 */
	private DownloadTask foregroundTask;

	public static void startDownload(Context context, MediaResource media) {
		// The media URI rides as intent data, which onStartCommand uses as the task key; the
		// action marks the intent as a start request.
		final Intent intent = new Intent("FfmpegDownloadService.start",
				media.uri, context, FfmpegDownloadService.class);

		intent.putExtra("FfmpegDownloadService.filename", media.fileName());

		final Map<String, String> headers = media.headers;
		// Headers travel as a nested Bundle, one string per header; with none, the extra is
		// omitted and getBundleExtra later returns null.
		if (headers != null && !headers.isEmpty()) {
			final Bundle extras = new Bundle();
			for (Map.Entry<String, String> h : headers.entrySet()) {
				extras.putString(h.getKey(), h.getValue());
			}
			intent.putExtra("FfmpegDownloadService.headers", extras);
		}
		context.startService(intent);
	}

	@Override
	public boolean handleMessage(Message msg) {
		DownloadTask task;
		try {
			// A payload that is not a DownloadTask fails the cast and a null one is refused below;
			// either way the message is left unhandled.
			task = (DownloadTask) msg.obj;
		} catch (Throwable e) {
			return false;
		}
		if (task == null) {
			return false;
		}
		// Locks the task so this cannot interleave with its synchronized FFmpeg callbacks, which
		// change the same notification.
		synchronized (task) {
			switch (msg.what) {
				default:
					return false;

				case 3:
					final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "urgent");
					final PendingIntent contentIntent;
					// arg2 is 1 on success and 0 otherwise; a failure or a missing output file
					// gets an empty broadcast intent, so a tap just dismisses the notification.
					if (msg.arg2 == 0 || !task.outputFile.isFile()) {
						contentIntent = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
					} else {
						final Uri fileUri = FileProvider.getUriForFile(context,
								"com.sytaDor.FileProvider", task.outputFile);
						final Intent intent = new Intent(Intent.ACTION_VIEW, fileUri);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						final Intent chooser = Intent.createChooser(intent, context.getString(
								R.string.open_with));
						chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Request code taskId keeps each task's PendingIntent distinct, so
						// FLAG_UPDATE_CURRENT cannot overwrite another task's chooser.
						contentIntent = PendingIntent.getActivity(context, task.taskId, chooser,
								PendingIntent.FLAG_UPDATE_CURRENT);
					}
					builder.setContentIntent(contentIntent);

					builder.setColor(context.getResources().getColor(R.color.colorPrimary));
					builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
					// arg1 is the result string resource chosen in DownloadTask.apply, formatted
					// with the file name.
					builder.setContentTitle(getString(msg.arg1, task.fileName));
					builder.setOngoing(false);
					builder.setAutoCancel(true);
					// Reuses the task id, so this replaces the progress notification.
					notificationManager.notify(task.taskId, builder.build());
					handler.removeCallbacksAndMessages(task);
					return true;

				case 4:
					// Posts the task's notification under its own id before the foreground role
					// changes; message 3 replaces it later.
					notificationManager.notify(task.taskId, task.notification);
					tasks.remove(task.uri);
					if (task == foregroundTask) {
						if (tasks.isEmpty()) {
							stopForeground(true);
							stopSelf();
							foregroundTask = null;
						} else {
							// Keeps the service in the foreground with whichever remaining task
							// the HashMap iterates first.
							final DownloadTask anyTask = tasks.values().iterator().next();
							startForeground(anyTask.taskId, anyTask.notification);
							foregroundTask = anyTask;
						}
					}

					// Drops any pending messages for this task before scheduling the final
					// notification with the same result arguments.
					handler.removeCallbacksAndMessages(task);
					handler.sendMessageDelayed(handler.obtainMessage(3, msg.arg1, msg.arg2, task), 200);
					return true;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		final Context context = this.context = getApplicationContext();
		final NotificationManagerCompat manager = notificationManager = NotificationManagerCompat.from(context);
		if (Build.VERSION.SDK_INT >= 26) {
			if (manager.getNotificationChannel("default") == null) {
				final NotificationChannelCompat.Builder channel = new NotificationChannelCompat.Builder("default",
						NotificationManager.IMPORTANCE_DEFAULT);
				channel.setName(context.getString(R.string.app_name));
				channel.setSound(null, null);
				channel.setVibrationEnabled(false);
				manager.createNotificationChannel(channel.build());
			}
			if (manager.getNotificationChannel("urgent") == null) {
				final NotificationChannelCompat.Builder channel = new NotificationChannelCompat.Builder("urgent",
						NotificationManager.IMPORTANCE_HIGH);
				channel.setName(context.getString(R.string.app_name));
				channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
						Notification.AUDIO_ATTRIBUTES_DEFAULT);
				channel.setVibrationEnabled(false);
				manager.createNotificationChannel(channel.build());
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Other intents, including a null one, fall through to the default handling.
		if (intent == null || !"FfmpegDownloadService.start".equals(intent.getAction())) {
			return super.onStartCommand(intent, flags, startId);
		}

		final Uri uri = intent.getData();
		if (uri != null && !tasks.containsKey(uri)) {
			final DownloadTask task = new DownloadTask(uri,
					intent.getBundleExtra("FfmpegDownloadService.headers"),
					intent.getStringExtra("FfmpegDownloadService.filename"),
					++taskCounter);
			tasks.put(uri, task);
			if (foregroundTask == null) {
				foregroundTask = task;
				startForeground(task.taskId, task.notification);
			} else {
				notificationManager.notify(task.taskId, task.notification);
			}
			// Not sticky: if the process is killed, the service is not recreated and these
			// downloads are not resumed.
			return START_NOT_STICKY;
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * One FFmpeg run and its notification; the task is at once the complete, log and statistics
	 * callback, and all three are synchronized on it.
	 */
	final class DownloadTask implements FFmpegSessionCompleteCallback, LogCallback, StatisticsCallback {

		final Uri uri;
		final String fileName;
		final int taskId;
		final NotificationManagerCompat notificationManager;
		final File outputFile;
		final Notification notification;

		/**
		 * Media length in ms read from FFmpeg logs: 0 means not yet found, -1 that the "Duration:"
		 * label was seen, positive that it is known.
		 */
		volatile int durationMs;

		DownloadTask(Uri uri, Bundle headers, String fileName, int taskId) {
			this.uri = uri;
			this.fileName = fileName;
			this.taskId = taskId;
			this.notificationManager = FfmpegDownloadService.this.notificationManager;

			outputFile = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS), fileName);

			final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
			builder.setColor(context.getResources().getColor(R.color.colorPrimary));
			builder.setSmallIcon(android.R.drawable.stat_sys_download);
			builder.setContentTitle(getString(R.string.download_started, fileName));
			builder.setOnlyAlertOnce(true);
			builder.setOngoing(true);
			builder.setAutoCancel(false);
			notification = builder.build();

			final List<String> arguments = new ArrayList<>();
			arguments.add("-i");
			arguments.add(uri.toString());
			if (headers != null && !headers.isEmpty()) {
				final StringBuilder headerValue = new StringBuilder();
				for (String key : headers.keySet()) {
					headerValue.append(key)
							.append(':')
							.append(headers.getString(key))
							.append("\r\n");
				}
				arguments.add(0, "-headers");
				arguments.add(1, headerValue.toString());
			}
			// Copy mode for audio and video, so streams are remuxed without re-encoding.
			arguments.add("-acodec");
			arguments.add("copy");
			arguments.add("-vcodec");
			arguments.add("copy");
			// The output is a SAF parameter wrapping the FileProvider content URI of outputFile,
			// not a raw path.
			arguments.add(FFmpegKitConfig.getSafParameterForWrite(context, FileProvider.getUriForFile(context,
					"com.sytaDor.FileProvider", outputFile)));

			// Runs in the background and returns at once, so creating a task starts its download.
			FFmpegKit.executeWithArgumentsAsync(arguments.toArray(new String[0]), this, this, this);
		}

		@Override
		public synchronized void apply(FFmpegSession session) {
			// Reset so a late statistics callback no longer posts progress.
			durationMs = 0;
			final ReturnCode ret = session.getReturnCode();
			// Maps success, cancel and any other result to three strings; arg2 carries success as
			// 1 or 0.
			final boolean success = ret.isValueSuccess();
			final int message;
			if (success) {
				message = R.string.download_finished;
			} else if (ret.isValueCancel()) {
				message = R.string.download_canceled;
			} else {
				message = R.string.download_failed;
			}
			handler.sendMessage(handler.obtainMessage(4, message, success ? 1 : 0, this));
		}

		@Override
		public synchronized void apply(Log log) {
			// Only INFO messages are read, and only until a duration is known.
			if (Level.AV_LOG_INFO == log.getLevel() && durationMs <= 0) {
				final String message = log.getMessage().trim();
				if (TextUtils.isEmpty(message)) {
					return;
				}

				if (durationMs == 0) {
					// The code expects the label and the value in separate messages, so the label
					// sets -1 and the next message is parsed.
					if ("Duration:".equalsIgnoreCase(message)) {
						durationMs = -1;
					}
					return;
				}

				try {
					// Parses "HH:MM:SS.ss": "00:03:25.50" gives 0 + 180000 + 25500 = 205500 ms.
					// Any failure resets to 0, so the search starts over at the next label.
					final String[] s = message.split(":");
					durationMs = Integer.parseInt(s[0]) * 3_600_000
							+ Integer.parseInt(s[1]) * 60_000
							+ (int) (Float.parseFloat(s[2]) * 1000);
					// Writes the maximum into the built notification's extras; statistics
					// callbacks later write the current value.
					notification.extras.putInt(NotificationCompat.EXTRA_PROGRESS_MAX, durationMs);
				} catch (Throwable e) {
					durationMs = 0;
				}
			}
		}

		@Override
		public synchronized void apply(Statistics statistics) {
			// Posts progress only once a duration is known, setting the session time as the
			// progress value.
			if (durationMs > 0) {
				notification.extras.putInt(NotificationCompat.EXTRA_PROGRESS, statistics.getTime());
				// Reposts the same notification object under taskId, so the existing entry is
				// updated.
				notificationManager.notify(taskId, notification);
			}
		}
	}
}
