/*
 * Runs playlist work on a background queue: loading a saved playlist from a file, expanding the
 * current playlist from string-array resources, and saving it back to a file. Requests arrive as
 * LOAD, EXPAND, SAVE or CANCEL intents; each handler records its progress through setStatus, which
 * also persists the status so the static queries can read it from other components. Results are
 * announced as local broadcasts, and a loaded or expanded playlist is first stored in the static
 * currentPlaylist, which EXPAND and SAVE then work on. CANCEL is acted on in onStartCommand, so it
 * can reach the loader or expander that the worker thread is running.
 */
package com.valratro.walkeer.onmiwaylily;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1608351820_6aaffc6e43_PlaylistManager extends IntentService {

	/**
	 * Shared across the process through the static getter and setter; LOAD and EXPAND replace it
	 * on success, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1608351820_6aaffc6e43_PlaylistManager() 
	{
		super("Audioplayer_1608351820_6aaffc6e43_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	public static String getActionPrefix() 
	{
		return "com.valratro.walkeer.onmiwaylily.Audioplayer_1608351820_6aaffc6e43.PlaylistManager.";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is allowed to finish; only a running load is cancelled.
		if (this.status != PlaylistStatus.SAVING) 
		{
			if (this.loader != null && (this.loader.isStarted() || this.loader.isRunning())) 
			{
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) 
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// IntentService queues intents behind the one being handled, so a CANCEL must be acted on
		// here, before queuing, to stop the current job.
		if (intent != null) 
		{
			String action = intent.getAction();
			if ("com.valratro.walkeer.onmiwaylily.Audioplayer_1608351820_6aaffc6e43.PlaylistManager.action.CANCEL".equals(action)) 
			{
				this.cancelled = true;
				// A loader that is only saving is left to finish, as in onDestroy.
				if (this.loader != null && this.status != PlaylistStatus.SAVING) 
				{
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.expander != null) 
				{
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent == null) 
		{
			return;
		}
		final String action = intent.getAction();
		if ("com.valratro.walkeer.onmiwaylily.Audioplayer_1608351820_6aaffc6e43.PlaylistManager.action.LOAD".equals(action)) 
		{				
			//load playlist from file
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.FILENAME");
			// Defaults to one day (86400000 ms); a value of 0 or less turns off the age check in
			// loadPlaylist.
			long maxAgeMillis = intent.getLongExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) 
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// loadPlaylist returns null on cancel without changing the status, so cancellation is
			// detected here and reported as CANCELLED_LOADING.
			if (this.cancelled 
					|| (this.loader != null && this.loader.isCancelled()) 
					|| (this.expander != null && this.expander.isCancelled())
					) 
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The status already names the reason set by loadPlaylist, such as NOT_FOUND, STALE or
			// ERROR_LOADING, and is sent along with the broadcast.
			if (playlist == null) 
			{
				final Intent broadcast = new Intent();
				broadcast.setAction("com.valratro.walkeer.onmiwaylily.Audioplayer_1608351820_6aaffc6e43.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.STATUS", this.status.name());
				broadcast.putExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(broadcast);
				return;
			}
			final Intent broadcast = new Intent();
			broadcast.setAction("com.valratro.walkeer.onmiwaylily.Audioplayer_1608351820_6aaffc6e43.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before broadcasting so receivers that call getCurrentPlaylist see the new
			// playlist.
			Audioplayer_1608351820_6aaffc6e43_PlaylistManager.currentPlaylist = playlist;
			broadcast.putExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.FILENAME", filename);
			broadcast.putExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			this.broadcastManager.sendBroadcast(broadcast);
			return;
		}
		if ("com.valratro.walkeer.onmiwaylily.Audioplayer_1608351820_6aaffc6e43.PlaylistManager.action.EXPAND".equals(action)) 
		{
			//expand playlist
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = Audioplayer_1608351820_6aaffc6e43_PlaylistManager.currentPlaylist;
			if (playlist == null) 
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
					
			// get parameters from intent
			final int filesResId = intent.getIntExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off; a null filename still reads the flag, and
			// savePlaylist then reports ERROR_SAVING.
			final boolean save = "".equals(filename) ? false : intent.getBooleanExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);  
						
			// If the playlist is cancelled during the build, the isCancelled check below catches
			// it.
			final Playlist expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
			// A cancel that came before the build has already been reported by expandPlaylist.
			if (this.status == PlaylistStatus.CANCELLED_EXPANDING) return;
			if (this.expander != null && this.expander.isCancelled()) 
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist == null) 
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// AudioService is told about the expanded playlist before the broadcast goes out.
			setStatus(PlaylistStatus.EXPANDED);
			// Inform AudioService of the expanded Playlist
			AudioService.onPlaylistExpanded(expandedPlaylist);
			final Intent broadcast = new Intent();
			broadcast.setAction("com.valratro.walkeer.onmiwaylily.Audioplayer_1608351820_6aaffc6e43.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			Audioplayer_1608351820_6aaffc6e43_PlaylistManager.currentPlaylist = expandedPlaylist;	// make sure that currentPlaylist is set before we broadcast event
			broadcast.putExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			this.broadcastManager.sendBroadcast(broadcast);
			
			// finally, save the expansion if required
			if (save) 
			{
				savePlaylist(expandedPlaylist, filename);
			}
			return;
		}
		if ("com.valratro.walkeer.onmiwaylily.Audioplayer_1608351820_6aaffc6e43.PlaylistManager.action.SAVE".equals(action)) 
		{
			// save the playlist to file
			setStatus(PlaylistStatus.SAVING);
			// If no playlist is current, savePlaylist reports ERROR_SAVING.
			final Playlist playlist = Audioplayer_1608351820_6aaffc6e43_PlaylistManager.currentPlaylist;
			final String filename = intent.getStringExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
			return;
		}
		// Reaching here does nothing, because onStartCommand has already acted on this CANCEL.
		if ("com.valratro.walkeer.onmiwaylily.Audioplayer_1608351820_6aaffc6e43.PlaylistManager.action.CANCEL".equals(action)) 
		{
			// cancellation is handled in onStartCommand
			return;
		}
	}

	/**
	 * Returns null when the load is cancelled, fails, finds no file, hits an IO error or finds the
	 * data too old. The status records which of the last four happened.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();			
		try 
		{
			// The time is taken before loading, so the age is measured from when the request
			// started.
			final long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			// A cancel without failure leaves the status unchanged; onHandleIntent sets
			// CANCELLED_LOADING.
			if (this.loader.isCancelled() || this.loader.hasFailed())
			{
				if (this.loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// For example, with the one-day default, a timestamp two days old gives an age of
			// 172800000 ms, which is over the limit, so the load is reported as STALE; a timestamp
			// in the future gives a negative age and is also rejected.
			final long age = now - this.loader.timestamp;
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) 
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = this.loader.getPlaylist(Audioplayer_1608351820_6aaffc6e43_PlaylistManager.this);
			setStatus(PlaylistStatus.FRESH);
			// inform AudioService of the successfully-loaded Playlist
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) 
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private Playlist expandPlaylist(Playlist source, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
	{
		Playlist playlist = null;
		// This path broadcasts its own error and sets CANCELLED_EXPANDING, which onHandleIntent
		// checks so it does not report again.
		if (this.cancelled) 
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, source.id);
			return null;
		}
		if (source == null) 
		{			
			return null;
		}
		final Resources resources = getResources();
		if (resources == null) 
		{
			return null;
		}
		// Stored in the field before the long build so that a CANCEL or onDestroy can reach it.
		this.expander = new Playlist.PlaylistExpander(source.id, source.title);			
		final String[] files = resources.getStringArray(filesResId);
		final String[] titles = resources.getStringArray(titlesResId);
		final String[] descriptions = resources.getStringArray(descriptionsResId);
		final String[] trackTypes = resources.getStringArray(trackTypesResId);
		final Playlist.PlaylistExpander expander = this.expander;
		// The source's sort order, randomize flag and index range are copied so the expanded
		// playlist keeps them.
		expander.sortOrder = source.sortOrder;
		expander.randomize = source.randomize;
		expander.startIndex = source.startIndex;
		expander.endIndex = source.endIndex;
		playlist = expander.
				expand(files, titles, descriptions, trackTypes).
		build();
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) 
	{
		if (playlist != null && filename != null && !"".equals(filename)) 
		{
			setStatus(PlaylistStatus.SAVING); // just in case not already set
			// Replaces the field, so while the status is SAVING a CANCEL or onDestroy leaves this
			// loader alone.
			this.loader = new Playlist.PlaylistLoader(playlist);
			try 
			{
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		// Reached when the playlist is null, the filename is null or empty, or writing fails.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change is persisted, so getStatus called from another component sees the latest
	 * state.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		// store status for future enquiry
		saveStatus("STATUS", status);
	}

	private void saveStatus(String column, PlaylistStatus status) 
	{
		// commit writes the change before returning, so the stored status is current by the time a
		// broadcast goes out.
		final SharedPreferences prefs = this.getSharedPreferences("com.valratro.walkeer.onmiwaylily.Audioplayer_1608351820_6aaffc6e43.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) 
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) 
			{
				editor.putString(column, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.valratro.walkeer.onmiwaylily.Audioplayer_1608351820_6aaffc6e43.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) 
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) 
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusyLoading(ContextWrapper context) 
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper context) 
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as busy saving because an EXPAND request can end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) 
	{
		final Intent intent = new Intent(
				"com.valratro.walkeer.onmiwaylily.Audioplayer_1608351820_6aaffc6e43.PlaylistManager.action.LOAD", 
				null, 
				context, 
				Audioplayer_1608351820_6aaffc6e43_PlaylistManager.class
		);
		intent.putExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check, so a saved playlist of any age is loaded.
		intent.putExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	private void broadcastPlaylistSaved(String filename) 
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.valratro.walkeer.onmiwaylily.Audioplayer_1608351820_6aaffc6e43.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(broadcast);
	}   

	private void broadcastError(String filename, String playlistId) 
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.valratro.walkeer.onmiwaylily.Audioplayer_1608351820_6aaffc6e43.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included; the filename and playlist id are added only when known.
		broadcast.putExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) 
		{
			broadcast.putExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) 
		{
			broadcast.putExtra("com.valratro.walkeer.onmiwaylily.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}   

}
