/*
 * Fetches the newest posts from a combined set of subreddits through Reddit's JSON listing, and
 * turns each post linking straight to an Imgur image into a StreamImage for the app's stream. The
 * subreddit list lives in mSubReddits. setSubReddits fills it, and so does
 * addPreferenceSubReddits, which also saves the names to shared preferences as a space-joined
 * string that getSubReddits splits back. getStreamImages builds and sends the request, and
 * mPagingIndex carries Reddit's "after" cursor between calls, so repeated calls for the same
 * stream move forward page by page. authenticate reports success at once and involves no login.
 */
package com.valrabex.photohub.stream.reddit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valrabex.photohub.PhotoHubApplication;
import com.valrabex.photohub.R;
import com.valrabex.photohub.stream.NetworkRetrievalService;
import com.valrabex.photohub.stream.StreamData;
import com.valrabex.photohub.stream.StreamImage;
import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.stream.StreamServiceFooter;
import com.valrabex.photohub.stream.fragment.IStreamListener;
import com.valrabex.photohub.stream.viewer.StreamImageViewer;
import com.valrabex.photohub.user.PhotoGroupLabel;
import com.valrabex.photohub.user.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service to retrieve images posted to subreddits.
 *
 */
public class RedditRetrievalService 
implements 
	NetworkRetrievalService 
{
	/**
	 * Subreddit names queried by the overloads that take no user, and listed as friends by
	 * getFriends. setSubReddits replaces the list object itself, while addPreferenceSubReddits
	 * appends to whichever list is current.
	 */
	ArrayList<String> mSubReddits = new ArrayList<String>();
	private int mNumPagesPulled = 0;
	/**
	 * Reddit's "after" cursor from the last response. Null means either no request has been made
	 * for this stream yet or the last page was reached; getStreamImages tells the two apart by
	 * whether the stream already holds items.
	 */
	private String mPagingIndex;
	private HashMap<String, Integer> mIds;
	
	
	@Override
	public boolean authenticate(Handler pInformationHandler, Activity pActivity, int pServiceID) {
		Message message;
		
		// Reports success straight to the handler with the service ID, since this
		// service has no login step.
		message = Message.obtain(pInformationHandler, StreamService.AUTHENTICATION_SUCCESSFUL);
		// The service ID goes in the message data under "SERVICE_ID" so the handler can tell which
		// service finished.
		Bundle b = new Bundle();
		b.putInt("SERVICE_ID", pServiceID);
		message.setData(b);
		message.sendToTarget();
		
		return true;
	}

	
	@Override
	public String getAuthenticationURL() {
		return null;
	}
	
	
	@Override
	public boolean isAuthenticated() {
		return true;
	}
	
	
	/**
	 * Maps every subreddit name to itself and to one shared fixed icon URL, so each subreddit
	 * shows as one friend. Duplicate names collapse into one key, and an empty list gives two
	 * empty maps.
	 */
	@Override
	public StreamService.FriendData getFriends() throws MalformedURLException, IOException, Exception {
        HashMap<String, String> friends = new HashMap<String, String>();
        
        for (int i=0; i<mSubReddits.size(); i++)
        {
        	friends.put(mSubReddits.get(i), mSubReddits.get(i));
        }
        
        HashMap<String, String> friendsToDp = new HashMap<String, String>();
        
        for (int i=0; i<mSubReddits.size(); i++)
        {
        	friendsToDp.put(mSubReddits.get(i), "http://icons.example/wp-content/uploads/2012/04/Imgur_Logo_Icon_normal.png");
        }
        
        return new StreamService.FriendData(friends, friendsToDp);
	}
	
	
	/**
	 * Keeps the caller's list object rather than a copy, so later addPreferenceSubReddits calls
	 * also add to the caller's list.
	 */
	public void setSubReddits(ArrayList<String > pSubReddits)
	{
		mSubReddits = pSubReddits;
	}
	
	
	/**
	 * Joins the names with "+" into one multi-subreddit path, e.g. ["pics","aww"] gives
	 * r/pics+aww/new/.json, and returns the matching posts in listing order. An IOException is
	 * logged and an empty list is returned, while a JSONException passes to the caller.
	 */
	public ArrayList<StreamImage> getStreamImages(StreamData pStreamData, ArrayList<String> pSubreddits) throws IOException, Exception {
		ArrayList<StreamImage> streamImages = new ArrayList<StreamImage>();

		try
		{
			String urlString = new String("http://reddit.com/r/");
			for (int i=0; i<pSubreddits.size(); i++)
			{
				if (i != 0)
				{
					urlString += "+";
				}
				urlString += pSubreddits.get(i); 
			}
			
			// An empty stream means a fresh load, so paging restarts from the first page. Otherwise
			// a missing cursor means the last page was reached, and the stream has ended.
			if (pStreamData.getNumItemsInList() == 0)
			{
				mPagingIndex = null;
			}
			else if (mPagingIndex == null)
			{
				pStreamData.setStreamAvailability(false);
				return streamImages;
			}
			// The path is finished only after the early return, so an ended stream makes no
			// request.
			urlString += "/new/.json";

			if (mPagingIndex != null)
			{
				// Sending the saved cursor as "after" makes Reddit return the page that follows
				// the last one fetched.
				urlString += "?count=25&after=" + mPagingIndex;
			}
			
			URL url = new URL(urlString);

			InputStream is = url.openStream();
			int ptr = 0;
			StringBuffer buffer = new StringBuffer();
			// Reads the UTF-8 answer char by char, so titles keep their non-ASCII characters.
			InputStreamReader reader = new InputStreamReader(is, "UTF-8");
			try
			{
				// read returns -1 at end of stream; any other value is one UTF-16 char.
				while ( (ptr = reader.read()) != -1) 
				{
				    buffer.append((char)ptr);
				}
			}
			finally
			{
				// Closing the reader also closes the URL stream under it, and doing so in finally
				// releases it even when reading fails partway.
				reader.close();
			}
			
			String response = buffer.toString();
			
			// Expects a top-level object whose data holds a children array, with each child
			// carrying its own data object; a missing key throws JSONException out of the method.
			JSONObject reddit = new JSONObject(response);
			JSONObject data = reddit.getJSONObject("data");
			JSONArray gallery = data.getJSONArray("children");
			// Stored for the next call; the following request continues from this cursor. The last
			// page has a JSON null cursor, which is kept as null.
			mPagingIndex = data.isNull("after") ? null : data.getString("after");
			
			for (int i=0; i<gallery.length(); i++)
			{
				ArrayList<StreamImage.PostImage> images = new ArrayList<StreamImage.PostImage>();
				JSONObject image = gallery.getJSONObject(i);
				JSONObject imageData = image.getJSONObject("data");
				
				String domain = imageData.getString("domain");
				// Posts from any other domain are skipped, so a page can yield fewer images than
				// it has children, or none at all.
				if (domain.equals("i.imgur.com"))
				{
					String link = getFromImgurSingle(imageData);
					// created_utc is in seconds and Calendar takes milliseconds, e.g. 1,500,000 s
					// becomes 1,500,000,000 ms.
					long timeCreated = imageData.getLong("created_utc");
					timeCreated *= 1000;
					Calendar now = Calendar.getInstance();
					now.setTimeInMillis(timeCreated);
					
					// Passes 0 for both size values, because the link is the only image data read
					// from the post.
					StreamImage.PostImage.ImageData linkData = new StreamImage.PostImage.ImageData(link, 0, 0);
					ArrayList<StreamImage.PostImage.ImageData> imgData = new ArrayList<StreamImage.PostImage.ImageData>();
					imgData.add(linkData);
					StreamImage.PostImage postImage = new StreamImage.PostImage(imgData);
					// An extras object that reports no subtitle and returns null for the subtitle,
					// the extras object and the bundle.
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
					images.add(postImage);
					
					// Each post is credited to its subreddit, whose name is used for both of the
					// first two arguments, with the same fixed icon URL that getFriends uses.
					User currentUser = pStreamData.getUser(imageData.getString("subreddit"),imageData.getString("subreddit"),"http://icons.example/wp-content/uploads/2012/04/Imgur_Logo_Icon_normal.png");
					StreamImage streamImage = new StreamImage(currentUser, now, images);
					// The post title becomes the image's subtitle.
					streamImage.setSubtitle(imageData.getString("title"));
					streamImages.add(streamImage);
				}

			}

		}
		catch (IOException e)
		{
			Log.e("PhotoHub", e.getMessage());
			e.printStackTrace();
		}
		Log.e("PhotoHub", "Done!");
		return streamImages;
	}
	
	
	/**
	 * For a direct image post, the post's url field is already the image link.
	 */
	private String getFromImgurSingle(JSONObject pImgurObject) throws JSONException {
		return pImgurObject.getString("url");
	}
	
	
	private String getFromImgurAlbum(JSONObject pImgurObject) {
		return null;
	}
	
	
	private String getFromTumblrMedia(JSONObject pTumblrObject) {
		return null;
	}
	
	
	private String getFromTumblrPost(JSONObject pTumblrObject) {
		return null;
	}
	
	
	private String getFromMinusSingle(JSONObject pMinusObject) {
		return null;
	}
	
	
	/**
	 * Loads from the service's own subreddit list.
	 */
	@Override
	public ArrayList<StreamImage> getStreamImages(StreamData pStreamData) throws IOException, Exception {
		return getStreamImages(pStreamData, mSubReddits);
	}
	
	
	@Override
	public ArrayList<StreamImage> getStreamImages(StreamData pStreamData, Calendar pGetImagesAtLeastUntil) throws IOException, Exception
	{
		return null;
	}
	
	
	/**
	 * Treats the user's name as a single subreddit. This overload shares the mPagingIndex cursor
	 * with the other overloads.
	 */
	@Override
	public ArrayList<StreamImage> getStreamImages(StreamData pStreamData, User pUser) throws IOException, Exception {
		ArrayList<String> subreddits = new ArrayList<String >();
		subreddits.add(pUser.getName());
		return getStreamImages(pStreamData, subreddits);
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
		return false;
	}
	
	
	@Override
	public String getServiceName() {
		return "Reddit";
	}
	
	
	@Override
	public int getServiceType() {
		return StreamService.SERVICE_ID_REDDIT;
	}
	
	
	@Override
	public int getImageResource() {
		return R.drawable.ic_imgur;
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
		return RedditPreferencesActivity.class;
	}
	
	
	@Override
	public String getLogoutURL() {
		return null;
	}
	
	
	@Override
	public String getUserDisplayPicture(User pUser, int pStreamServiceId) throws IOException, Exception {
		return "http://png-5.findicons.com/files/icons/2370/kadom_clean_social_icons/256/reddit.png";
	}
	
	
	@Override
	public boolean handleBrowserAuthentication(
			PhotoHubApplication pPhotoHub, 
			Uri pUri,
			int pServiceId) {
		return false;
	}
	
	
	/**
	 * Stores the names as one space-separated string under a key built from the service ID, e.g.
	 * ["pics","aww"] with ID 3 stores "pics aww" under "pImgur3SubReddits", then appends the names
	 * to mSubReddits. An empty list returns before anything is written. A stored value is replaced
	 * in preferences, but names already in memory are kept, so duplicates can pile up there.
	 */
	public void addPreferenceSubReddits(Context pContext, int pStreamServiceId, ArrayList<String> pSubReddits)
	{
		if (pSubReddits.size() == 0)
		{
			return;
		}
		
		String blognamesString = pSubReddits.get(0);
		
		if (pSubReddits.size() >= 1)
		{
			for (int i=1; i<pSubReddits.size(); i++)
			{
				blognamesString += " " + pSubReddits.get(i);
			}
		}
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(pContext);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("pImgur" + pStreamServiceId + "SubReddits", blognamesString);
		// commit writes synchronously, so a getSubReddits call right after this one reads the new
		// value.
		editor.commit();
		
		for (int i=0; i<pSubReddits.size(); i++)
		{
			mSubReddits.add(pSubReddits.get(i));
		}
	}
	
	
	/**
	 * Reads back the string saved by addPreferenceSubReddits and splits it on single spaces. When
	 * nothing is stored, the default "" splits into one empty string, so the list holds a single
	 * "" rather than being empty.
	 */
	public ArrayList<String> getSubReddits(Context pContext, int pStreamServiceId)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(pContext);
		String blognamesString = sharedPreferences.getString("pImgur" + pStreamServiceId + "SubReddits", "");
		String[] blognames = blognamesString.split(" ");
		
		ArrayList<String> values = new ArrayList<String>();
		for (int i=0; i<blognames.length; i++)
		{
			values.add(blognames[i]);
		}
		
		return values;
	}
}
