/*
 * Reads an Instagram account's feed, a user's recent posts, the accounts it follows and a user's
 * profile picture from the v1 JSON API, and turns each post into a StreamImage. Sign-in runs
 * through a web page. getAuthenticationURL's page redirects to REDIRECT_URI, and
 * handleBrowserAuthentication takes the token from that redirect, stores it in the services table
 * and keeps it in mAuthToken, which every request URL then carries. Paging is kept per API path in
 * mNextMaxIds, so repeated calls for one path continue from where the last page stopped. All HTTP
 * goes through read, which returns a whole body as text.
 */
package com.valrabex.photohub.stream.instagram;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valrabex.photohub.PhotoHubApplication;
import com.valrabex.photohub.R;
import com.valrabex.photohub.database.DatabaseAdapter;
import com.valrabex.photohub.stream.NetworkRetrievalService;
import com.valrabex.photohub.stream.StreamData;
import com.valrabex.photohub.stream.StreamImage;
import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.stream.StreamServiceFooter;
import com.valrabex.photohub.stream.fragment.IStreamListener;
import com.valrabex.photohub.stream.viewer.StreamImageViewer;
import com.valrabex.photohub.user.PhotoGroupLabel;
import com.valrabex.photohub.user.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service to retrieve the pictures of an Instagram account through the Instagram API v1. The
 * user signs in on Instagram's page, which hands the access token back in a photohub redirect.
 *
 */
public class InstagramRetrievalService 
implements 
	NetworkRetrievalService 
{
	public static final String CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";
	/**
	 * Sent URL-encoded in the authorize URL; the redirect back to this URI is where
	 * handleBrowserAuthentication reads the token from.
	 */
	public static final String REDIRECT_URI = "photohub://instagram";
	private static final String API_URL = "https://api.instagram.com/v1";
	/**
	 * Read in this order for each post, so a post's ImageData list is always thumbnail,
	 * low_resolution, standard_resolution; a post lacking any of them makes getJSONObject throw
	 * out of the whole page.
	 */
	private static final String[] IMAGE_SIZES = {"thumbnail", "low_resolution", "standard_resolution"};
	
	/**
	 * Null until setAuthToken or a sign-in redirect sets it; isAuthenticated checks only that it
	 * is not null.
	 */
	private String mAuthToken;
	/**
	 * The next_max_id of the last page of each path; a path whose last page had none is exhausted.
	 */
	private HashMap<String, String> mNextMaxIds = new HashMap<String, String>();
	
	
	/**
	 * Only sets the token in memory; unlike handleBrowserAuthentication it writes nothing to the
	 * database.
	 */
	public void setAuthToken(String pAuthToken)
	{
		mAuthToken = pAuthToken;
	}
	
	
	@Override
	public boolean isAuthenticated() {
		return mAuthToken != null;
	}
	
	
	@Override
	public boolean authenticate(Handler pInformationHandler, Activity pActivity, int pServiceID) {
		// Sign-in goes through the web page of getAuthenticationURL instead.
		return false;
	}
	
	
	@Override
	public String getAuthenticationURL() {
		// response_type=token asks for the implicit flow, so the token arrives directly in the
		// redirect with no code to exchange.
		return "https://api.instagram.com/oauth/authorize/?client_id=" + CLIENT_ID 
				+ "&redirect_uri=" + Uri.encode(REDIRECT_URI) + "&response_type=token";
	}
	
	
	/**
	 * The implicit flow puts the token in the redirect's fragment, e.g.
	 * photohub://instagram#access_token=123.abc; an error redirect carries none.
	 */
	@Override
	public boolean handleBrowserAuthentication(
			PhotoHubApplication pPhotoHub, 
			Uri pUri,
			int pServiceId) {
		String fragment = pUri.getFragment();
		if (fragment == null || !fragment.startsWith("access_token="))
		{
			return false;
		}
		String token = fragment.substring("access_token=".length());
		
		DatabaseAdapter database = pPhotoHub.getDatabaseAdapter();
		// The database is open only for this write and is closed even if the write throws;
		// mAuthToken is set only after the write, so a failed store leaves the service
		// unauthenticated.
		database.open();
		try
		{
			database.getServicesTable().setAuthenticationToken(pServiceId, token, null, 0);
		}
		finally
		{
			database.close();
		}
		mAuthToken = token;
		return true;
	}
	
	
	@Override
	public String getLogoutURL() {
		return "https://instagram.com/accounts/logout/";
	}
	
	
	@Override
	public ArrayList<StreamImage> getStreamImages(StreamData pStreamData) throws IOException, Exception {
		return getStreamImages(pStreamData, "/users/self/feed");
	}
	
	
	@Override
	public ArrayList<StreamImage> getStreamImages(StreamData pStreamData, User pUser) throws IOException, Exception {
		// The user's ID for this service goes into the path, so each user's stream keeps its own
		// cursor, apart from the feed and from other users.
		return getStreamImages(pStreamData, "/users/" + pUser.getServiceUserID(pStreamData.getServiceID()) + "/media/recent");
	}
	
	
	/**
	 * Fetches one page of posts. A stream holding none of this service's items starts again from
	 * the newest page; once a page came back without a next page, the stream is marked unavailable,
	 * which also shows the items it still held back.
	 */
	private ArrayList<StreamImage> getStreamImages(StreamData pStreamData, String pPath) throws IOException, Exception {
		ArrayList<StreamImage> streamImages = new ArrayList<StreamImage>();
		
		if (pStreamData.getItemsInStream().size() == 0)
		{
			mNextMaxIds.remove(pPath);
		}
		else if (mNextMaxIds.get(pPath) == null)
		{
			// Also taken when the stream holds items but this path was never fetched by this
			// instance, since a missing key reads as null just like an exhausted one.
			pStreamData.setStreamAvailability(false);
			return streamImages;
		}
		
		// For example, API_URL + /users/self/feed + ?access_token=T, with &max_id=M appended when
		// a cursor is kept.
		String urlString = API_URL + pPath + "?access_token=" + mAuthToken;
		if (mNextMaxIds.get(pPath) != null)
		{
			urlString += "&max_id=" + mNextMaxIds.get(pPath);
		}
		
		JSONObject response = new JSONObject(read(urlString));
		JSONObject pagination = response.optJSONObject("pagination");
		// The cursor is replaced before the posts are parsed; a missing pagination object or
		// next_max_id stores null, which the next call with items treats as the end.
		mNextMaxIds.put(pPath, pagination == null ? null : pagination.optString("next_max_id", null));
		
		// A response without data, or any post missing a required field, throws JSONException out
		// of this method, so none of the page's posts are returned.
		JSONArray posts = response.getJSONArray("data");
		for (int i=0; i<posts.length(); i++)
		{
			JSONObject post = posts.getJSONObject(i);
			
			ArrayList<StreamImage.PostImage.ImageData> imageData = new ArrayList<StreamImage.PostImage.ImageData>();
			JSONObject images = post.getJSONObject("images");
			for (String size : IMAGE_SIZES)
			{
				JSONObject image = images.getJSONObject(size);
				imageData.add(new StreamImage.PostImage.ImageData(image.getString("url"), image.getInt("width"), image.getInt("height")));
			}
			StreamImage.PostImage postImage = new StreamImage.PostImage(imageData);
			// The viewer gets no subtitle, extras object or bundle for these posts.
			postImage.putExtra(new StreamImageViewer.ViewerExtras() {
				@Override
				public boolean hasSubtitleExtra() {
					return false;
				}
				
				@Override
				public String getSubtitle() {
					return null;
				}
				
				@Override
				public Object getExtrasObject() {
					return null;
				}
				
				@Override
				public Bundle getExtras() {
					return null;
				}
			});
			ArrayList<StreamImage.PostImage> postImages = new ArrayList<StreamImage.PostImage>();
			postImages.add(postImage);
			
			JSONObject user = post.getJSONObject("user");
			// The poster's id, username and profile_picture must all be present, or getString
			// throws.
			User postUser = pStreamData.getUser(user.getString("id"), user.getString("username"), user.getString("profile_picture"));
			
			// created_time is in seconds; Calendar expects milliseconds.
			Calendar time = Calendar.getInstance();
			time.setTimeInMillis(post.getLong("created_time") * 1000);
			
			StreamImage streamImage = new StreamImage(postUser, time, postImages);
			// isNull is true for both an absent caption and a JSON null, so posts without one keep
			// no subtitle instead of throwing.
			if (!post.isNull("caption"))
			{
				streamImage.setSubtitle(post.getJSONObject("caption").getString("text"));
			}
			streamImages.add(streamImage);
		}
		
		return streamImages;
	}
	
	
	/**
	 * Follows pagination.next_url until the last page of follows.
	 */
	@Override
	public StreamService.FriendData getFriends() throws MalformedURLException, IOException, Exception {
		// Both maps are keyed by user id, one to username and one to profile picture URL; an id
		// listed twice keeps its last values.
		HashMap<String, String> friends = new HashMap<String, String>();
		HashMap<String, String> friendsToDp = new HashMap<String, String>();
		
		String urlString = API_URL + "/users/self/follows?access_token=" + mAuthToken;
		// Later pages use pagination.next_url as given; a page without pagination or next_url ends
		// the loop, and a failing page throws away everything gathered so far.
		while (urlString != null)
		{
			JSONObject response = new JSONObject(read(urlString));
			JSONArray follows = response.getJSONArray("data");
			for (int i=0; i<follows.length(); i++)
			{
				JSONObject user = follows.getJSONObject(i);
				friends.put(user.getString("id"), user.getString("username"));
				friendsToDp.put(user.getString("id"), user.getString("profile_picture"));
			}
			JSONObject pagination = response.optJSONObject("pagination");
			urlString = pagination == null ? null : pagination.optString("next_url", null);
		}
		
		return new StreamService.FriendData(friends, friendsToDp);
	}
	
	
	@Override
	public String getUserDisplayPicture(User pUser, int pStreamServiceId) throws IOException, Exception {
		// One request to the user's endpoint; the URL is read from data.profile_picture, and a
		// missing field throws JSONException.
		String urlString = API_URL + "/users/" + pUser.getServiceUserID(pStreamServiceId) + "?access_token=" + mAuthToken;
		return new JSONObject(read(urlString)).getJSONObject("data").getString("profile_picture");
	}
	
	
	/**
	 * Buffers the whole body in memory, 8 KB at a time, and decodes it as UTF-8; the stream is
	 * closed in finally even if reading throws.
	 */
	private static String read(String pUrl) throws IOException {
		InputStream is = new URL(pUrl).openStream();
		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] bytes = new byte[8192];
			for (int n; (n = is.read(bytes)) != -1; )
			{
				buffer.write(bytes, 0, n);
			}
			return buffer.toString("UTF-8");
		}
		finally
		{
			is.close();
		}
	}
	
	
	@Override
	public ArrayList<StreamImage> getStreamImages(StreamData pStreamData, Calendar pGetImagesAtLeastUntil) throws IOException, Exception
	{
		return null;
	}
	
	
	@Override
	public ArrayList<StreamImage> getStreamImages(StreamData pStreamData, User pUser, Calendar pGetImagesAtLeastUntil) throws IOException, Exception
	{
		return null;
	}
	
	
	@Override
	public ArrayList<StreamImage> getStreamImagesForPhotoGroup(StreamData pStreamData, User pUser, Bundle pEvent) throws IOException, Exception {
		return null;
	}
	
	
	@Override
	public ArrayList<StreamImage> refreshImagesForPhotoGroup(StreamData pStreamData, User pUser, Bundle pEvent) throws IOException, Exception {
		return null;
	}
	
	
	@Override
	public ArrayList<PhotoGroupLabel> getUserPhotoGroups(IStreamListener pStreamListener, User pUser, int pStreamServiceID) throws IOException, Exception {
		return null;
	}
	
	
	@Override
	public ArrayList<StreamImage> refreshStream(StreamData pStreamData) throws IOException, Exception {
		return null;
	}
	
	
	@Override
	public ArrayList<StreamImage> refreshStream(StreamData pStreamData, User pUser) throws IOException, Exception {
		return null;
	}
	
	
	@Override
	public boolean requiresWebViewAuth() {
		return true;
	}
	
	
	@Override
	public String getServiceName() {
		return "Instagram";
	}
	
	
	@Override
	public int getServiceType() {
		return StreamService.SERVICE_ID_INSTAGRAM;
	}
	
	
	@Override
	public int getImageResource() {
		return R.drawable.ic_instagram;
	}
	
	
	@Override
	public StreamServiceFooter getStreamServiceFooter() {
		return new StreamServiceFooter(new ArrayList<>());
	}
	
	
	@Override
	public void inflateImageOverlay(Context pContext, StreamImage pImage, RelativeLayout pStreamImageLayout) {
	}
	
	
	@Override
	public void populateBottomBar(Context pContext, StreamImage pImage, LinearLayout pBottomBar) {
	}
	
	
	@Override
	public boolean hasPhotoGroups() {
		return false;
	}
	
	
	@Override
	public Class<?> getPreferencesActivityClass() {
		return null;
	}
}
