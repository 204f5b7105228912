/*
 * Holds the signed-in user's credentials, profile, Facebook link flag and friend set in one
 * app-wide instance backed by two SharedPreferences files. A global file keeps the last username,
 * secret and timestamp under the keys u, s and t; a per-user file named from the username keeps
 * the profile JSON, the fb flag and the friends set. login and loadCredentials fill the session,
 * setProfile and logout write it back through saveState, and changes are announced with a local
 * broadcast of LOGIN_CHANGED_ACTION. init must be called before getInstance.
 */
package com.valroto.android.foxadhd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valroto.android.foxadhd.data.json.ResponseProfile;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem.ContentType;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class UserSession {

	/**
	 * After clear the username is empty; a Credentials from the no-argument constructor has a null
	 * username instead.
	 */
	private static class Credentials {
		public Credentials() {

		}

		public Credentials(String username, String secret, int timestamp) {
			this.username = username;
			this.secret = secret;
			this.timestamp = timestamp;
		}

		private String username;
		private String secret;
		private int timestamp;

		public void clear() {
			username = "";
			secret = "";
			timestamp = 0;
		}
	}

	private static UserSession instance;

	private static final String TAG = UserSession.class.getName();

	/**
	 * The action of the local broadcast that broadcastChange sends when login state, profile or
	 * friends change.
	 */
	public static final String LOGIN_CHANGED_ACTION = FoxAdhdUtils.class.getPackage() + ".action_login_changed"; 
	
	private final Context context;

	private final SharedPreferences globalPrefs;
	private SharedPreferences userPrefs;
	private final ObjectMapper mapper;

	/**
	 * Starts with a null username, so the first loadCredentials always sees a different user and
	 * loads the stored profile, even when the stored username is empty.
	 */
	Credentials credentials = new Credentials();
	private ResponseProfile profile;
	private boolean fbConnected;
	private Set<String> friends = new HashSet<String>();

	public static void init(Context context) {
		// Keeps the application context, so the instance does not hold on to an activity.
		instance = new UserSession(context.getApplicationContext());
	}

	public static UserSession getInstance() {
		// Throws until init has run.
		if (instance == null) throw new IllegalArgumentException(
				"Must initialize context with a call to createInstance before use");
		return instance;
	}

	private UserSession(Context context) {
		this.context = context;
		globalPrefs = this.context.getSharedPreferences(this.context.getString(R.string.global_shared_pref),
				Context.MODE_PRIVATE);
		mapper = new ObjectMapper();
	}

	public void login(String username, String secret, int timestamp, boolean fbLinked, ResponseProfile profileResponse) {
		Log.d(TAG, "Profile login data updated");
		// An empty username clears userPrefs here; loadProfile, used when profileResponse is null,
		// opens the file named from the username on its own.
		if (username.length() > 0) {
			userPrefs = this.context.getSharedPreferences(
					this.context.getString(R.string.user_shared_pref, username), Context.MODE_PRIVATE);
		} else {
			userPrefs = null;
		}

		credentials = new Credentials(username, secret, timestamp);
		fbConnected = fbLinked;

		if (profileResponse == null) {
			loadProfile();
		} else {
			setProfile(profileResponse);
		}
		
		// Saves the current user state, then loads the state stored for the new username.
		FoxAdhdUtils.getUserState().save(context);
		FoxAdhdUtils.getUserState().load(context, getUsername());
	}

	public void setProfile(ResponseProfile profileResponse) {
		this.profile = profileResponse;

		saveState();
		broadcastChange();
	}

	public boolean isProfileLoaded() {
		// A profile counts as loaded only when one exists and its success flag is set; the like
		// methods and isFbLinked depend on this.
		return profile != null && profile.success;
	}

	public boolean isFbLinked() {
		return isProfileLoaded() && fbConnected;
	}

	public void addLike(ContentType type, int id) {
		// Changes the in-memory profile only; nothing is written until saveState runs, as on
		// setProfile or logout.
		if (isProfileLoaded()) likesFor(type).add(id);
	}

	public void removeLike(ContentType type, int id) {
		if (isProfileLoaded()) likesFor(type).remove(id);
	}

	public boolean hasLike(ContentType type, int id) {
		return isProfileLoaded() && likesFor(type).contains(id);
	}

	public String getDisplayName() {
		// E.g. a user with id 42 and an empty username is shown as "User 42"; a missing profile,
		// user or username gives "Unknown".
		if (profile != null && profile.user != null && profile.user.username != null)
			return profile.user.username.isEmpty() ? "User " + profile.user.id : profile.user.username;

		return "Unknown";
	}

	public String getUsername() {
		return credentials != null ? credentials.username : null;
	}

	public int getAvatarId() {
		// Needs profile and profile.user to be non-null.
		return profile.user.avatar_id;
	}

	private HashSet<Integer> likesFor(ContentType type) {
		HashSet<Integer> list = null;
		// Picks the set for the content type from the profile's likes; callers check
		// isProfileLoaded first, since profile.user must exist.
		switch (type) {
		case GIF:
			list = profile.user.likes.gif;
			break;
		case SHORTS_VIDEO:
			list = profile.user.likes.shorts;
			break;
		case EPISODE_VIDEO:
			list = profile.user.likes.episode;
			break;
		case CACHE_GIF:
			list = profile.user.likes.cache_gif;
			break;
		case CACHE_COMMENT:
			list = profile.user.likes.cache_comment;
			break;

		}
		return list;
	}

	private void reset() {
		credentials.clear();
		fbConnected = false;
		// A new set, since loadProfile may have set friends to null or to the set the prefs hold,
		// which must not be modified.
		friends = new HashSet<String>();
		profile = null;
	}

	public boolean hasCredentials() {
		return credentials != null
				&& credentials.username != null && credentials.username.length() > 0;
	}

	public int getUserId() {
		return profile != null && profile.success ? profile.user.id : 0;
	}

	public void loadCredentials() {
		Log.d(TAG, "loading creds");
		// Missing values default to an empty username and secret and a timestamp of 0.
		String username = globalPrefs.getString("u", "");
		String secret = globalPrefs.getString("s", "");
		int timestamp = globalPrefs.getInt("t", 0);

		// reload the stored profile only when the saved user differs from the current one
		if (!username.equals(credentials.username)) {
			credentials = new Credentials(username, secret, timestamp);
			loadProfile();
		}
		
		FoxAdhdUtils.getUserState().save(context);
		FoxAdhdUtils.getUserState().load(context, getUsername());
	}

	private void loadProfile() {

		userPrefs = context.getSharedPreferences(context.getString(R.string.user_shared_pref, credentials.username),
				Context.MODE_PRIVATE);
		profile = readStoredProfile();
		// The fb flag defaults to false, and friends is null when no set was stored.
		fbConnected = userPrefs.getBoolean("fb", false);
		friends = userPrefs.getStringSet("friends", null);

		broadcastChange();

	}

	private ResponseProfile readStoredProfile() {

		// Returns null when there is no per-user file, no stored JSON, or the JSON cannot be read.
		if (userPrefs != null) {
			try {
				String json = userPrefs.getString("profile", null);
				if (json != null) return mapper.readValue(json, ResponseProfile.class);
			} catch (IOException e) {
				Log.e(TAG, "Error reading stored profile", e);
			}
		}

		return null;

	}

	private void saveState() {
		Log.d(TAG, "saving creds");
		// apply writes in the background; the global credentials are replaced even when the
		// username is empty, as after logout.
		globalPrefs.edit().putString("u", credentials.username).putString("s", credentials.secret)
				.putInt("t", credentials.timestamp).apply();

		// Per-user data is written only for a non-empty username with an open per-user file.
		if (userPrefs != null && credentials.username.length() > 0) {
			Editor editor = userPrefs.edit();

			// A profile without success is not written, so any earlier stored profile JSON stays
			// in place.
			if (profile != null && profile.success) {
				try {
					editor.putString("profile", mapper.writeValueAsString(profile));
				} catch (JsonProcessingException e) {
					Log.e(TAG, "Error saving stored profile", e);
				}
			}

			editor.putBoolean("fb", fbConnected);
			editor.putStringSet("friends", friends);
			editor.apply();
		}
	}

	public void logout() {
		// reset empties the credentials before saveState, so the global file ends up with an empty
		// username and secret and timestamp 0, which the next loadCredentials reads back.
		reset();
		saveState();
		broadcastChange();
	}
	
	private void broadcastChange(){
		Log.d(TAG, "invoking broadcast");
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(LOGIN_CHANGED_ACTION));
	}

	public void setFriends(Set<String> friends) {
		// Stored as given and written to prefs only on the next saveState.
		this.friends = friends;
		broadcastChange();
	}

	public Set<String> getFriends() {
		return friends;
	}
}
