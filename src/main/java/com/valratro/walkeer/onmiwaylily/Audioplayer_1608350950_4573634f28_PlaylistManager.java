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

/**
 * An IntentService that loads, expands and saves playlists in a background thread. 
 * Broadcasts events via the LocalBroadcastManager whenever loading / expansion / saving 
 * is done (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED) and 
 * whenever errors occur (ERROR).
 */
public class Audioplayer_1608350950_4573634f28_PlaylistManager extends IntentService {
	
	/** Prefix for actions and broadcasts */
	private static String PKG = "com.valratro.walkeer.onmiwaylily.Audioplayer_1608350950_4573634f28";
	/**
	 * Every action and broadcast name starts with this prefix. For example, ACTION_LOAD is the
	 * prefix followed by "action.LOAD".
	 */
	public static String getActionPrefix() { return PKG + ".PlaylistManager."; }
	
	/** Prefix for intent extras */
	private static String EXTRA_PKG = "com.valratro.walkeer.onmiwaylily";
	
	// Input intent actions
	/** Load a playlist.  EXTRA_FILENAME should be set to choose the file to load. 
	 * EXTRA_MAX_AGE_MILLISECS should be set to the max age to accept, if the file is 
	 * older than this then PLAYLIST_NOT_LOADED will be broadcast and the Playlist will 
	 * not be loaded.  If the file isn't present then PLAYLIST_NOT_LOADED will be 
	 * broadcast with the NOT_FOUND status.  0 or negative for max age means any age is 
	 * acceptable.  If the file is loaded a PLAYLIST_LOADED broadcast will occur. */
	private static String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/** Expand a playlist.  The Playlist to expand is kept in the static property 
	 * currentPlaylist which is then replaced with the expanded version. See 
	 * EXTRA_SAVE_AFTER_EXPANDING.  By default saveAfter is false.  EXTRA_FILENAME should 
	 * be set if the expanded playlist is to be saved.  If the expansion completes 
	 * successfully PLAYLIST_EXPANDED will be broadcast. */
	private static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/** Save the currently open playlist.  The playlist to save is kept in the static
	 * property currentPlaylist.  See EXTRA_FILENAME.  If saving is successful then 
	 * PLAYLIST_SAVED will be broadcast. */
	private static String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/** Cancel the current task (loading / expanding playlist). Also calls stopSelf() */
	private static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// Output broadcast actions
	/** Broadcast that a playlist was loaded and is now fresh */
	private static String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/** Broadcast that a playlist was not loaded either because it was stale or an error 
	 * occured */
	private static String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast that there was a fatal error */
	private static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	/** Broadcast messages that the Playlist was expanded successfully */
	private static String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/** Broadcast messages that the Playlist was saved successfully */
	private static String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	// Input intent extras
	/** EXTRA_FILENAME turned up in two places as the source for ACTION_LOAD and as the 
	 * destination for ACTION_SAVE */
	private static String EXTRA_FILENAME = EXTRA_PKG + ".PlaylistManager.extra.FILENAME";
	/** EXTRA_FILES_RES_ID refers to a string-array in the resources that contains the file
	 * names for a playlist.  Titles, descriptions and track types are resources in the 
	 * same order */
	private static String EXTRA_FILES_RES_ID = EXTRA_PKG + ".PlaylistManager.extra.FILES_RES_ID";
	/** EXTRA_TITLES_RES_ID goes along with EXTRA_FILES_RES_ID, same size string-array. */
	private static String EXTRA_TITLES_RES_ID = EXTRA_PKG + ".PlaylistManager.extra.TITLES_RES_ID";
	/** EXTRA_DESCRIPTIONS_RES_ID goes along with EXTRA_FILES_RES_ID, same size 
	 * string-array. */
	private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PKG + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** EXTRA_TRACK_TYPES_RES_ID goes along with EXTRA_FILES_RES_ID, same size 
	 * string-array. */
	private static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PKG + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** EXTRA_SAVE_AFTER_EXPANDING says to save the expanded Playlist using the filename
	 * given (see EXTRA_FILENAME) */
	private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PKG + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** EXTRA_MAX_AGE_MILLISECS is the max acceptable age in milliseconds for a playlist
	 * if EXTRA_MAX_AGE_MILLISECS passes then PLAYLIST_NOT_LOADED will be broadcast */
	private static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PKG + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Output broadcast extras
	private static String EXTRA_STATUS = EXTRA_PKG + ".PlaylistManager.extra.STATUS";
	private static String EXTRA_PLAYLIST_ID = EXTRA_PKG + ".PlaylistManager.extra.PLAYLIST_ID";

	
	private LocalBroadcastManager broadcastManager;
	
	private static String STATUS_PREFERENCE_NAME = PKG + ".PlaylistManager";
	private static String STATUS_PREFERENCE_KEY = "STATUS";
	/**
	 * loader, expander, cancelled and status are volatile because onStartCommand() and onDestroy()
	 * run on the main thread, while onHandleIntent() runs on the IntentService worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader; 
	/**
	 * Static, so the playlist outlives any one service instance. It is replaced by
	 * setCurrentPlaylist(), broadcastPlaylistLoaded() and broadcastPlaylistExpanded().
	 */
	private static Playlist currentPlaylist = null;
	/** Pointer to Playlist.PlaylistExpander while expanding playlist */
	private volatile Playlist.PlaylistExpander expander = null;


	/**
	 * Nothing resets this flag. Once a cancel arrives, every later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Mirrors the last value written by setStatus(). The broadcasts read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1608350950_4573634f28_PlaylistManager() {
		super("Audioplayer_1608350950_4573634f28_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) { 
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public void onCreate() { 
		super.onCreate(); 
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is left running while SAVING so a save in progress is not cut off. An expander is
	 * always cancelled.
	 */
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) { 
			if (loader != null) {
				if (loader.isStarted() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		
		// Try to cleanup
		if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy(); 
	}
	
	/**
	 * Cancel must be caught here because onHandleIntent() handles one intent at a time, so a
	 * queued cancel would only arrive after the running load or expansion ended.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction(); 
			if (ACTION_CANCEL.equals(action)) { 
				cancelled = true;
				
				// Try to cleanup loader as well; a save in progress is not cut short
				if (loader != null && status != PlaylistStatus.SAVING) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				
				// Try to cleanup expander as well
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		// The cancel intent is still queued, where onHandleIntent() treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxMillisSinceModified = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 
					86400000L); 
				
				// A missing or empty filename fails before any loader is created. The error
				// broadcast carries neither filename nor id.
				if ((filename == null) || ("".equals(filename))) { 
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); // is null playlist id
					return;
				}
				
				// Load the playlist file into memory. 
				final Playlist playlist = loadPlaylist(
					filename, maxMillisSinceModified);
				// Check if cancelled by the user while loading
				// loader is set/reset by loadPlaylist(), see cancellation in onDestroy()
				if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					// Cancellation wins over the result. A playlist already loaded is dropped, and
					// currentPlaylist keeps its previous value.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null); // is null playlist id
				} else {
					if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// playlist is null when stale, not found, on an I/O error, or when the
						// loader failed without throwing, which is reported as ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the currently loaded playlist
				final Playlist currentPlaylist = getCurrentPlaylist(); 
				if (currentPlaylist == null) { 
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); // currentPlaylist is null and has no id
					return;
				}
				final String playlistId = currentPlaylist.id;

				// A missing extra gives 0. That is never a valid resource id, so getStringArray()
				// below throws for it.
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check. savePlaylist() then rejects it and broadcasts
				// ERROR_SAVING.
				final boolean saveAfter = (!"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				Playlist expandedPlaylist = null;
				// Check if cancelled right before starting long running expansion
				if (cancelled) { 
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id); // is null filename
					return;
				} else { 
					// Create the playlist with new files, titles and descriptions
					Resources resources = getResources();
					if (resources != null) { 
						expander = new Playlist.PlaylistExpander(
							currentPlaylist.id, 
							currentPlaylist.title);
						// The four arrays are matched by index, so they must be the same
						// length and in the same order.
						String[] files = resources.getStringArray(filesResourceId);
						String[] titles = resources.getStringArray(titlesResourceId);
						String[] descriptions = resources.getStringArray(descriptionsResourceId);
						String[] trackTypes = resources.getStringArray(trackTypesResourceId);
						expander.description = currentPlaylist.description;
						expander.notes = currentPlaylist.notes;
						expander.creator = currentPlaylist.creator;
						expander.location = currentPlaylist.location;
						expandedPlaylist = expander.expand(
							files, 
							titles, 
							descriptions, 
							trackTypes).build();
					}
				}

				// Checked after expand() returns, so a cancel that arrives during expansion
				// suppresses the result.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id); // is null filename
				} else { 
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist. The static field is only replaced by
						// the broadcast on the next line.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						// Saving comes after the expanded broadcast, so receivers see
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
						if (saveAfter) { 
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns non-null only when the file loaded and is fresh. The loader field is assigned first
	 * so a cancel from the main thread can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		try {
			// Taken before load(), so the time spent loading does not count toward the file's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				// Example: maxAgeMillis 86400000 and timestamp two days ago gives age
				// 172800000, which is STALE. A negative age (modified in the future) is stale too.
				// maxAgeMillis of 0 or less accepts any age.
				if ((maxAgeMillis > 0) && 
					((age < 0) || (age > maxAgeMillis))) { 
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnfex) {
            setStatus(PlaylistStatus.NOT_FOUND); 
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
		return playlist;
	}
	
	/**
	 * Success broadcasts PLAYLIST_SAVED and returns. A null or empty input, or an IOException,
	 * falls through to ERROR_SAVING. The loader field is replaced, and onDestroy() leaves it alone
	 * while SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Persisted so getStatus() can be read from other components without a service instance.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value; 
		saveStatus(STATUS_PREFERENCE_KEY, value);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences preferences = getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) { 
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) { 
				editor.putString(key, value.name());
				// commit() writes synchronously, so the new status is stored before the broadcast
				// that follows it.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);

		// valueOf() throws IllegalArgumentException if the stored name is not a PlaylistStatus
		// constant.
		if (preferences != null && preferences.contains(STATUS_PREFERENCE_KEY)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE_KEY, 
				PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/** True if the playlist is in SAVING mode or EXPANDING mode which implies that it is
	 * active. */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Max age 0 accepts a file of any age, unlike the one-day default used when the extra is
	 * absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, 
			null, context, Audioplayer_1608350950_4573634f28_PlaylistManager.class); 
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/** Broadcast the fact that a new playlist was loaded into currentPlaylist to 
	 * waiting BroadcastReceiver(s), if there are any.
	 * @param playlist 
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) { 
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before sending, so receivers calling getCurrentPlaylist() get
		// this playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/** Broadcast the fact that the expanded playlist was put into currentPlaylist to 
	 * waiting BroadcastReceiver(s), if there are any.
	 * @param expandedPlaylist 
	 */
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) { 
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = expandedPlaylist;
		intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/** Broadcast the fact that a fatal error occured sending along the status and, 
	 * where known, the filename and playlist id */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus() first. This sends whatever status was stored last.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { 
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) { 
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
