/*
 * Keeps an in-memory map of audio items keyed by source URI and serves the CacheStore calls by
 * delegating to it, falling back to empty defaults whenever the map is null. Downloads, cache
 * saves and cache loads are handed to the FileDownloader, AudioCacheSaver and AudioCacheLoader
 * services through intents. Their replies arrive as broadcasts at three inner receivers, which
 * update item status and re-broadcast the outcome under this service's own AudioCache actions. The
 * receivers are registered in onCreate and removed in onDestroy. A load replaces the map
 * wholesale, so the status listener is reinstalled each time. The name fields match each reply to
 * the request in flight.
 */
package com.lanvirel.mosquitoringtones.sounds;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.lanvirel.mosquitoringtones.sounds.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	/**
	 * Each receiver is registered once in onCreate and reset to null in onDestroy; the null checks
	 * there keep a receiver from being registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private boolean saving;
	private boolean loading;
	/**
	 * Name of the cache file being loaded; loadCache ignores a repeat of it, and the loader
	 * receiver drops replies for any other name.
	 */
	private String loadingName;
	/**
	 * Name of the cache file being saved; saveCache ignores a repeat of it, and the saver receiver
	 * accepts only replies carrying this name.
	 */
	private String pendingSaveName;
	/**
	 * Last file that loaded successfully, and the target of the save in onDestroy; while it stays
	 * empty, that save returns early.
	 */
	String loadedFileName = "";
	/**
	 * Replaced by each successful load and set to null in onDestroy, which is why every delegating
	 * method checks it before use.
	 */
	CacheStore cache = new AudioCacheMap();
	/**
	 * A load waiting for a save to finish; each terminal saver reply starts it through loadCache
	 * and then clears it.
	 */
	String pendingLoadName = "";
	/**
	 * Outside listener; the map never sees it directly, only through the forwarding listener
	 * installed on the map.
	 */
	private StatusListener statusListener;
	private final Handler handler = new Handler();

	@Override
	public final CacheItem getItem(String key) {
		// After onDestroy nulls the map, lookups get CacheItem.empty() instead of throwing; the
		// getters below follow the same pattern with "", false or Status.NONE.
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public final void setStatusListener(StatusListener statusListener) {
		// Only stored here; the forwarding listener set on the map in onCreate and after each load
		// reads this field at call time, so it can be changed without touching the map.
		this.statusListener = statusListener;
	}

	@Override
	public final void setProgress(String key, int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	@Override
	public final void setProgressAndStatus(String key, int progress, Status status) {
		if (cache != null) {
			cache.setProgressAndStatus(key, progress, status);
		}
	}

	@Override
	public final void setStatus(String key, Status status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	@Override
	public final void setFilePath(String key, String filePath) {
		if (cache != null) {
			cache.setFilePath(key, filePath);
		}
	}

	@Override
	public final void setDownloaded(String key, boolean isDownloaded) {
		if (cache != null) {
			cache.setDownloaded(key, isDownloaded);
		}
	}

	/**
	 * Returns true when an existing cached file is reported or a download service is started.
	 * Returns false when there is no map, the URI is empty or the network is down. A true result
	 * does not mean the download succeeded; that arrives later through FileDownloaderReceiver.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {
		if (cache == null
				|| fromUri == null
				|| fromUri.length() <= 0) {
			return false;
		}
		// Shortcut only without overwrite: with overwrite false, isDownloaded true and the file
		// still on disk, nothing is fetched. If the file has vanished, control falls through to a
		// fresh download.
		if (!overwrite && cache.isDownloaded(fromUri)) {
			String existingFilePath = cache.getFilePath(fromUri);
			final File existingFile = new File(existingFilePath);
			if (existingFile.exists()) {
				// The item becomes READY, and ALREADY_IN_CACHE carries the same FROM_URI, TO_PATH
				// and AUTOPLAY extras as DOWNLOADED, so a listener can play the file straight
				// away.
				cache.setStatus(fromUri, Status.READY);

				final Intent intentBroadcast = new Intent();
				intentBroadcast
						.setAction("com.lanvirel.mosquitoringtones.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				intentBroadcast.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.FROM_URI",
						fromUri);
				intentBroadcast.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.TO_PATH",
						existingFilePath);
				intentBroadcast.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.AUTOPLAY",
						autoplay);
				sendBroadcast(intentBroadcast);
				return true;
			}
		}
		// Checked only after the cache shortcut, so a sound already on disk is still reported
		// while offline.
		if (!NetworkUtil.isAvailable()) {
			return false;
		}
		// QUEUED is set before the service starts; the downloader's DOWNLOADING broadcast later
		// moves it to DOWNLOADING.
		cache.setStatus(fromUri, Status.QUEUED);
		final File cacheDirectory = new File(cache.getCacheDirectory());
		// The directory must exist before the downloader writes into it. The new path is stored on
		// the item so the downloader's TO_PATH and later deletes use the same file.
		cacheDirectory.mkdirs();
		final String filePath = cache.createFilePath(fromUri);
		cache.setFilePath(fromUri, filePath);

		final Intent intentFileDownloaderService = new Intent(this,
				FileDownloader.class);
		intentFileDownloaderService.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.FROM_URI",
				fromUri);
		intentFileDownloaderService.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.TO_PATH",
				cache.getFilePath(fromUri));
		intentFileDownloaderService.putExtra(
				"com.lanvirel.mosquitoringtones.sounds.extra.ACCEPT_HEADER", "audio/*");
		intentFileDownloaderService.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.AUTOPLAY",
				autoplay);
		intentFileDownloaderService.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.OVERWRITE",
				overwrite);
		final ArrayList<String> bannedMimeTypes = new ArrayList<String>();
		bannedMimeTypes.add("text/html");
		intentFileDownloaderService.putStringArrayListExtra(
				"com.lanvirel.mosquitoringtones.sounds.extra.UNACCEPTABLE_MIME_TYPES", bannedMimeTypes);
		startService(intentFileDownloaderService);
		return true;
	}

	/**
	 * Variant with no ERROR_MESSAGE extra and an empty FILE extra, used when a downloader error
	 * has no message and for saver or loader failures.
	 */
	final void broadcastError() {
		final Intent intentBroadcast = new Intent();
		intentBroadcast
				.setAction("com.lanvirel.mosquitoringtones.sounds.AudioCache.broadcast.ERROR");
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.FILE", "");
		sendBroadcast(intentBroadcast);
	}

	/**
	 * The status travels as the enum's name() string, so a receiver can rebuild it with
	 * Status.valueOf.
	 */
	final void broadcastStatusChange(String fileName, Status status) {
		final Intent intentBroadcast = new Intent();
		intentBroadcast
				.setAction("com.lanvirel.mosquitoringtones.sounds.AudioCache.broadcast.STATUS_CHANGE");
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.STATUS",
				status.name());
		intentBroadcast.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.FILE", fileName);
		sendBroadcast(intentBroadcast);
	}

	@Override
	public final boolean containsItem(String key) {
		return cache != null ? cache.containsItem(key) : false;
	}

	@Override
	public final boolean isDownloaded(String key) {
		return cache != null ? cache.isDownloaded(key) : false;
	}

	@Override
	public final Status getStatus(String key) {
		return cache != null ? cache.getStatus(key) : Status.NONE;
	}

	@Override
	public final String getFilePath(String key) {
		return cache != null ? cache.getFilePath(key) : "";
	}

	@Override
	public final String getFileName(String key) {
		return cache != null ? cache.getFileName(key) : "";
	}

	@Override
	public final String createFilePath(String key) {
		return cache != null ? cache.createFilePath(key) : "";
	}

	/**
	 * Skips empty names, a missing map and a repeat of the save already in flight. The map is sent
	 * as a parcelable extra, so the cast requires cache to be an AudioCacheMap.
	 */
	final void saveCache(final String fileName) {
		if (fileName == null || fileName.length() <= 0 || cache == null
				|| fileName.equals(pendingSaveName)) {
			return;
		}
		final Intent intentCacheSaverService = new Intent(this,
				AudioCacheSaver.class);
		intentCacheSaverService.putExtra(
				"com.lanvirel.mosquitoringtones.sounds.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		intentCacheSaverService.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.FILENAME",
				fileName);
		// Recorded before the service starts, so a second request for the same name made meanwhile
		// is ignored, and the SAVED, CANCELLED or ERROR reply can be matched.
		saving = true;
		pendingSaveName = fileName;
		startService(intentCacheSaverService);
	}

	final void loadCache(final String fileName) {
		if (fileName == null || fileName.length() <= 0 || cache == null
				|| fileName.equals(loadingName)) {
			return;
		}
		final Intent intentCacheLoaderService = new Intent(this,
				AudioCacheLoader.class);
		intentCacheLoaderService.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.FILENAME",
				fileName);
		// loadingName is set before the loader starts because the loader receiver rejects any
		// reply whose FILENAME differs from it.
		loading = true;
		loadingName = fileName;
		startService(intentCacheLoaderService);
		// If this load was the one deferred behind a save, clearing it stops the saver receiver
		// from starting it a second time.
		if (fileName.equals(pendingLoadName)) {
			pendingLoadName = "";
		}
	}

	/**
	 * Returns false only when there is no map, the URI is empty or the item is not marked
	 * downloaded. With an empty stored path it returns true and changes nothing. Otherwise it
	 * returns true before any asynchronous delete finishes, so the result does not report whether
	 * the file was removed.
	 */
	public final boolean deleteSound(final String uri) {
		if (cache == null
				|| uri == null
				|| uri.length() <= 0
				|| !cache.isDownloaded(uri)) {
			return false;
		}
		final String path = cache.getFilePath(uri);
		if (path == null || path.length() <= 0) {
			return true;
		}
		final File file = new File(path);
		if (file.exists()) {
			// Runs when the FileDeleteTask finishes. On success the item is marked not downloaded
			// and READY, so it stays listed and can be fetched again, and DELETED is broadcast. On
			// failure an ERROR with a formatted message naming the path is broadcast instead.
			final FileDeleteTask.DeleteCallback deleteCallback=new FileDeleteTask.DeleteCallback() {

				@Override
				public final void onDeleteResult(boolean isDeleted) {
					if (isDeleted) {
						cache.setDownloaded(uri, false);
						cache.setStatus(uri,
								Status.READY);
						broadcastDeleted(uri, path);
					} else {
						broadcastError(
								uri,
								getString(R.string.unable_to_delete_file, path));
					}

				}
			};
			final FileDeleteTask deleteTask = new FileDeleteTask(deleteCallback);
			deleteTask.execute(path);
		} else {
			// File already gone from disk: only the cache flags are reset, and no DELETED
			// broadcast is sent.
			cache.setDownloaded(uri, false);
			cache.setStatus(uri, Status.READY);
		}
		return true;
	}

	final void broadcastCancelled(String fileName) {
		final Intent intentBroadcast = new Intent();
		intentBroadcast
				.setAction("com.lanvirel.mosquitoringtones.sounds.AudioCache.broadcast.CANCELLED");
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(
				"com.lanvirel.mosquitoringtones.sounds.extra.FILENAME", fileName);
		sendBroadcast(intentBroadcast);
	}

	private void broadcastDeleted(String fromUri, String toPath) {
		final Intent intentBroadcast = new Intent();
		intentBroadcast
				.setAction("com.lanvirel.mosquitoringtones.sounds.AudioCache.broadcast.DELETED");
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.FROM_URI", fromUri);
		intentBroadcast.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.TO_PATH", toPath);
		sendBroadcast(intentBroadcast);
	}

	private void broadcastError(String fileName, String errorMessage) {
		final Intent intentBroadcast = new Intent();
		intentBroadcast
				.setAction("com.lanvirel.mosquitoringtones.sounds.AudioCache.broadcast.ERROR");
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.ERROR_MESSAGE", errorMessage);
		intentBroadcast.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.FILE", fileName);
		sendBroadcast(intentBroadcast);
	}

	// The given text is sent in the FILE extra
	private void broadcastError(String file) {
		final Intent intentBroadcast = new Intent();
		intentBroadcast
				.setAction("com.lanvirel.mosquitoringtones.sounds.AudioCache.broadcast.ERROR");
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.FILE", file);
		sendBroadcast(intentBroadcast);
	}

	private void broadcastDownloading(String fromUri, String toPath) {
		final Intent intentBroadcast = new Intent();
		intentBroadcast
				.setAction("com.lanvirel.mosquitoringtones.sounds.AudioCache.broadcast.DOWNLOADING");
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.FROM_URI", fromUri);
		intentBroadcast.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.TO_PATH", toPath);
		sendBroadcast(intentBroadcast);
	}

	private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		final Intent intentBroadcast = new Intent();
		intentBroadcast
				.setAction("com.lanvirel.mosquitoringtones.sounds.AudioCache.broadcast.DOWNLOADED");
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.FROM_URI", fromUri);
		intentBroadcast.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.TO_PATH", toPath);
		intentBroadcast.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.AUTOPLAY", autoplay);
		sendBroadcast(intentBroadcast);
	}

	private void broadcastSaved(String fileName) {
		final Intent intentBroadcast = new Intent();
		intentBroadcast
				.setAction("com.lanvirel.mosquitoringtones.sounds.AudioCache.broadcast.SAVED");
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.FILENAME", fileName);
		sendBroadcast(intentBroadcast);
	}

	private void broadcastLoaded(String fileName) {
		final Intent intentBroadcast = new Intent();
		intentBroadcast
				.setAction("com.lanvirel.mosquitoringtones.sounds.AudioCache.broadcast.LOADED");
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.FILENAME", fileName);
		sendBroadcast(intentBroadcast);
	}

	/**
	 * Android creates services by reflection, which needs this public no-argument constructor.
	 */
	public AudioCacheService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Hands bound clients a ServiceBinder holding this instance, so they can call the
		// CacheStore methods and startDownload directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// Replace a missing or shared placeholder map with a fresh one
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// Bridges every status change the map reports into a STATUS_CHANGE broadcast and then the
		// outside listener. The loader receiver installs an identical bridge on each newly loaded
		// map.
		cache.setStatusListener(new StatusListener() {


			@Override
			public final void onStatusChanged(final String key, final Status status) {
				broadcastStatusChange(key, status);
				if(statusListener!=null) {
					statusListener.onStatusChanged(key, status);
				}
			}
		});
		// Listens for the four FileDownloader outcomes. CATEGORY_DEFAULT is listed because an
		// incoming intent that carries a category matches only a filter that also lists it.
		if (downloaderReceiver == null) {
			final IntentFilter filterDownloadedBroadcast = new IntentFilter(
					"com.lanvirel.mosquitoringtones.sounds.FileDownloader.broadcast.DOWNLOADED");
			filterDownloadedBroadcast
					.addAction("com.lanvirel.mosquitoringtones.sounds.FileDownloader.broadcast.DOWNLOADING");
			filterDownloadedBroadcast
					.addAction("com.lanvirel.mosquitoringtones.sounds.FileDownloader.broadcast.CANCELLED");
			filterDownloadedBroadcast.addAction("com.lanvirel.mosquitoringtones.sounds.FileDownloader.broadcast.ERROR");
			filterDownloadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, filterDownloadedBroadcast);
			}
		}
		if (saverReceiver == null) {
			final IntentFilter filterCacheSaverBroadcast = new IntentFilter(
					"com.lanvirel.mosquitoringtones.sounds.AudioCacheSaver.broadcast.SAVED");
			filterCacheSaverBroadcast.addAction("com.lanvirel.mosquitoringtones.sounds.AudioCacheSaver.broadcast.CANCELLED");
			filterCacheSaverBroadcast.addAction("com.lanvirel.mosquitoringtones.sounds.AudioCacheSaver.broadcast.ERROR");
			filterCacheSaverBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerReceiver(saverReceiver, filterCacheSaverBroadcast);
				// Save state starts clear with a fresh receiver, so no reply can match a stale
				// name.
				saving = false;
				pendingSaveName = "";
			}
		}

		if (loaderReceiver == null) {
			final IntentFilter filterLoadCacheBroadcast = new IntentFilter(
					"com.lanvirel.mosquitoringtones.sounds.AudioCacheLoader.broadcast.LOADED");
			filterLoadCacheBroadcast.addAction("com.lanvirel.mosquitoringtones.sounds.AudioCacheLoader.broadcast.CANCELLED");
			filterLoadCacheBroadcast.addAction("com.lanvirel.mosquitoringtones.sounds.AudioCacheLoader.broadcast.ERROR");
			filterLoadCacheBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerReceiver(loaderReceiver, filterLoadCacheBroadcast);
				// The same reset for load state, done together with registering the loader
				// receiver.
				loading = false;
				loadingName = "";
			}
		}

	}

	@Override
	public void onDestroy() {
		// Receivers are removed first so no reply can reach the map after it is nulled below.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			pendingSaveName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingName = "";
		}
		// Called after pendingSaveName has been cleared, so the duplicate-name guard cannot block
		// this final save of the last loaded file. It is skipped while loadedFileName is empty.
		saveCache(loadedFileName);
		if (cache != null) {
			// The map is detached from the bridge before being dropped; after this, the delegating
			// methods return their empty defaults.
			cache.setStatusListener(null);
		}
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the intent action; START and SET_ITEM do nothing beyond keeping the
		// service started.
		String action = intent.getAction();
		if (action
				.equals("com.lanvirel.mosquitoringtones.sounds.AudioCache.action.START")) {

		} else if (action
				.equals("com.lanvirel.mosquitoringtones.sounds.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent
					.getStringExtra("com.lanvirel.mosquitoringtones.sounds.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				// SAVE_CACHE and LOAD_CACHE share this default file name, so a save and load
				// without FILENAME extras use the same file.
				fileName = "com.lanvirel.mosquitoringtones.sounds_cache.dat";
			}
			saveCache(fileName);
		} else if (action
				.equals("com.lanvirel.mosquitoringtones.sounds.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent
					.getStringExtra("com.lanvirel.mosquitoringtones.sounds.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.lanvirel.mosquitoringtones.sounds_cache.dat";
			}
			loadCache(fileName);
		} else if (action
				.equals("com.lanvirel.mosquitoringtones.sounds.AudioCache.action.SET_ITEM")) {

		} else if (action
				.equals("com.lanvirel.mosquitoringtones.sounds.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent
					.getStringExtra("com.lanvirel.mosquitoringtones.sounds.extra.FROM_URI");
			final boolean overwrite = intent
					.getBooleanExtra("com.lanvirel.mosquitoringtones.sounds.extra.OVERWRITE", false);
			final boolean autoplay = intent
					.getBooleanExtra("com.lanvirel.mosquitoringtones.sounds.extra.AUTOPLAY", false);
			startDownload(fromUri, overwrite, autoplay);
		} else if (action
				.equals("com.lanvirel.mosquitoringtones.sounds.AudioCache.action.DELETE")) {
			final String fromUri = intent
					.getStringExtra("com.lanvirel.mosquitoringtones.sounds.extra.FROM_URI");
			deleteSound(fromUri);
		}

		// Android will not restart the service on its own after killing it; it runs again only
		// when a new intent is sent.
		return START_NOT_STICKY;
	}

	/**
	 * Each branch first drops broadcasts whose URI is missing or not in the map, so downloads this
	 * map did not queue leave it unchanged.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.lanvirel.mosquitoringtones.sounds.FileDownloader.broadcast.DOWNLOADING"
					.equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.lanvirel.mosquitoringtones.sounds.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0
						|| !cache.containsItem(fromUri)) {
					return;
				}
				final String toPath = intent
						.getStringExtra("com.lanvirel.mosquitoringtones.sounds.extra.TO_PATH");
				cache.setStatus(fromUri, Status.DOWNLOADING);
				broadcastDownloading(fromUri, toPath);
			}
			if ("com.lanvirel.mosquitoringtones.sounds.FileDownloader.broadcast.DOWNLOADED"
					.equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.lanvirel.mosquitoringtones.sounds.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0
						|| !cache.containsItem(fromUri)) {
					return;
				}
				final String toPath = intent
						.getStringExtra("com.lanvirel.mosquitoringtones.sounds.extra.TO_PATH");
				// The downloaded flag is set as well as the status, because startDownload's
				// shortcut and deleteSound both test isDownloaded rather than the status.
				cache.setDownloaded(fromUri, true);
				cache.setStatus(fromUri, Status.DOWNLOADED);
				final boolean autoplay = intent.getBooleanExtra(
						"com.lanvirel.mosquitoringtones.sounds.extra.AUTOPLAY", false);
				broadcastDownloaded(fromUri, toPath, autoplay);
			} else if ("com.lanvirel.mosquitoringtones.sounds.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.lanvirel.mosquitoringtones.sounds.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0
						|| !cache.containsItem(fromUri)) {
					return;
				}
				// Only the status changes here; no AudioCache broadcast is sent for a cancelled
				// download.
				cache.setStatus(fromUri, Status.CANCELLED);
			} else if ("com.lanvirel.mosquitoringtones.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.lanvirel.mosquitoringtones.sounds.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0
						|| !cache.containsItem(fromUri)) {
					return;
				}
				cache.setStatus(fromUri, Status.ERROR);
				String errorMessage = intent
						.getStringExtra("com.lanvirel.mosquitoringtones.sounds.extra.ERROR_MESSAGE");
				// A non-empty message from the downloader is passed on with the URI; otherwise the
				// generic error with an empty FILE extra is sent.
				if (errorMessage != null && errorMessage.length() > 0) {
					broadcastError(fromUri, errorMessage);
				} else {
					broadcastError();
				}
			}
		}
	}

	/**
	 * Accepts only replies for pendingSaveName. Each terminal outcome clears the save state and
	 * then starts any deferred load. For example, with "a.dat" being saved and "b.dat" in
	 * pendingLoadName, SAVED for "a.dat" broadcasts SAVED and then calls loadCache("b.dat").
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.lanvirel.mosquitoringtones.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent
						.getStringExtra("com.lanvirel.mosquitoringtones.sounds.extra.FILENAME");
				if (fileName == null || !fileName.equals(pendingSaveName)) {
					return;
				}
				broadcastSaved(fileName);
				saving = false;
				pendingSaveName = "";
				if (pendingLoadName != null && pendingLoadName.length() > 0) {
					loadCache(pendingLoadName);
					pendingLoadName = "";
				}
			} else if ("com.lanvirel.mosquitoringtones.sounds.AudioCacheSaver.broadcast.CANCELLED"
					.equals(action)) {
				String fileName = intent
						.getStringExtra("com.lanvirel.mosquitoringtones.sounds.extra.FILENAME");
				if (fileName == null || !fileName.equals(pendingSaveName)) {
					return;
				}
				// A cancelled save is re-broadcast as AudioCache CANCELLED with the same FILENAME
				// extra.
				broadcastCancelled(fileName);
				saving = false;
				pendingSaveName = "";
				if (pendingLoadName != null && pendingLoadName.length() > 0) {
					loadCache(pendingLoadName);
					pendingLoadName = "";
				}
			} else if ("com.lanvirel.mosquitoringtones.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent
						.getStringExtra("com.lanvirel.mosquitoringtones.sounds.extra.FILENAME");
				if (fileName == null || !fileName.equals(pendingSaveName)) {
					return;
				}
				// A failed save sends the generic error, so the file name is not included in the
				// broadcast.
				broadcastError();
				saving = false;
				pendingSaveName = "";
				if (pendingLoadName != null && pendingLoadName.length() > 0) {
					loadCache(pendingLoadName);
					pendingLoadName = "";
				}
			}
		}
	}

	/**
	 * Accepts only replies for loadingName; any outcome clears the load state.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.lanvirel.mosquitoringtones.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent
						.getStringExtra("com.lanvirel.mosquitoringtones.sounds.extra.FILENAME");
				if (fileName == null || !fileName.equals(loadingName)) {
					return;
				}
				// Remembered so onDestroy writes the cache back to the file it came from.
				loadedFileName = fileName;
				// The parceled map replaces the current one entirely; items added since the load
				// was requested are not merged in.
				cache = (AudioCacheMap) intent
						.getParcelableExtra("com.lanvirel.mosquitoringtones.sounds.extra.AUDIO_CACHE");
				if (fileName.equals(pendingLoadName)) {
					pendingLoadName = "";
				}
				// The new map arrives without a listener, so the same bridge as in onCreate is
				// reattached before LOADED is announced.
				cache.setStatusListener(new StatusListener() {

					@Override
					public final void onStatusChanged(final String key, final Status status) {
						broadcastStatusChange(key, status);
						if(statusListener!=null) {
							statusListener.onStatusChanged(key, status);
						}
					}
				});
				broadcastLoaded(fileName);
				loading = false;
				loadingName = "";
			} else if ("com.lanvirel.mosquitoringtones.sounds.AudioCacheLoader.broadcast.CANCELLED"
					.equals(action)) {
				final String fileName = intent
						.getStringExtra("com.lanvirel.mosquitoringtones.sounds.extra.FILENAME");
				if (fileName == null || !fileName.equals(loadingName)) {
					return;
				}
				// A cancelled or failed load leaves the current map and loadedFileName unchanged.
				broadcastCancelled(fileName);
				loading = false;
				loadingName = "";
			} else if ("com.lanvirel.mosquitoringtones.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent
						.getStringExtra("com.lanvirel.mosquitoringtones.sounds.extra.FILENAME");
				if (fileName == null || !fileName.equals(loadingName)) {
					return;
				}
				broadcastError();
				loading = false;
				loadingName = "";
			}
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
}
