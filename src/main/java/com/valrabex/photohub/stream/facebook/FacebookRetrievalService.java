/*
 * Reads photos and profile data from Facebook by sending FQL queries as GET requests to the "/fql"
 * endpoint of the active Session, and turns the JSON rows into the app's StreamImage, User,
 * FriendData and PhotoGroupLabel objects. A multi-query response is a "data" array of entries,
 * each with a "name" and an "fql_result_set". The multi-query methods pick result sets by name, so
 * entries may arrive in any order and a missing one leaves an empty array. The news-feed path
 * checks permissions, looks up a stream filter key once and caches it in instance fields, then
 * joins posts to photos, albums, tags and author names through maps keyed by pid, aid and uid. The
 * per-user and per-album paths run a simpler query for photos and their tags, while authentication
 * opens or reuses the active Session and reports success to a Handler.
 */
package com.valrabex.photohub.stream.facebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.valrabex.photohub.PhotoHubApplication;
import com.valrabex.photohub.PhotoHubApplication.Fonts;
import com.valrabex.photohub.R;
import com.valrabex.photohub.stream.NetworkRetrievalService;
import com.valrabex.photohub.stream.StreamData;
import com.valrabex.photohub.stream.StreamImage;
import com.valrabex.photohub.stream.StreamImage.PostImage;
import com.valrabex.photohub.stream.StreamImage.PostImage.ImageData;
import com.valrabex.photohub.stream.StreamService.FriendData;
import com.valrabex.photohub.stream.StreamService;
import com.valrabex.photohub.stream.StreamServiceFooter;
import com.valrabex.photohub.stream.StreamServiceFooter.StreamServiceFooterItem;
import com.valrabex.photohub.stream.fragment.IStreamListener;
import com.valrabex.photohub.stream.viewer.StreamImageViewer.ViewerExtras;
import com.valrabex.photohub.user.PhotoGroupLabel;
import com.valrabex.photohub.user.User;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookRetrievalService implements NetworkRetrievalService {
	private boolean includeFriends = true;
	private boolean includePages = false;
	int count = 0;
	/**
	 * Set only at the end of initializeFqlStreamShit, even when no filter named Photos was found.
	 * If the lookup throws first, the flag stays false and the next feed load tries again.
	 */
	boolean filterKeyInitialized = false;
	/**
	 * filter_key of the application stream filter named Photos. It is spliced into the live_stream
	 * query and stays null until the lookup finds a match.
	 */
	String filterKey;

	/**
	 * Sends one multi-query for the signed-in user and their friends and for the pages the user is
	 * a fan of, then merges both into maps of names and picture URLs keyed by id. Pages are
	 * written after users, so a key present in both keeps the page values. On a request error the
	 * exception is logged and rethrown, and no partial FriendData is returned.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public FriendData getFriends()
		throws MalformedURLException, IOException, Exception {
		
		// friends maps id to display name, and dps maps the same id to a picture URL. Both maps
		// are filled in step by the loops below.
		HashMap<String, String> friends = new HashMap<String, String>();
		HashMap<String, String> dps = new HashMap<String, String>();

		String query =
			"{'friends':'SELECT uid, name, pic FROM user WHERE uid = me() OR uid IN (SELECT uid2 FROM friend WHERE uid1 = me())','pages':'SELECT name, page_id, pic_big FROM page WHERE page_id IN (SELECT page_id FROM page_fan WHERE uid=me())'}";
		
		
		Bundle params = new Bundle();
		params.putString("q", query);
		Session session = Session.getActiveSession();

		Request request = new Request(session,
			"/fql",
			params,
			HttpMethod.GET
		);
		
		Response response = request.executeAndWait();
		// The error is reported to Crittercism before it is rethrown, so the caller still sees the
		// failure.
		if (response.getError() != null) {
			Crittercism.logHandledException(response.getError().getException());
			throw response.getError().getException();
		}

		JSONArray arrayResponse = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
		JSONArray users = new JSONArray();
		JSONArray pages = new JSONArray();
		
		
		// Each result set is matched by the name given in the query. Unknown names are ignored,
		// and a missing set leaves the empty default array, so its loop below simply does nothing.
		for (int i = 0; i < arrayResponse.length(); i++) {
			if (arrayResponse.getJSONObject(i).getString("name").equals("friends")) {
				users = arrayResponse.getJSONObject(i).getJSONArray("fql_result_set");
			} else if (arrayResponse.getJSONObject(i).getString("name").equals("pages")) {
				pages = arrayResponse.getJSONObject(i).getJSONArray("fql_result_set");
			}
		}
		//Get User Friends
		for (int i = 0; i<users.length(); i++) {
			String name = users.getJSONObject(i).getString("name");
			String uid = users.getJSONObject(i).getString("uid");
			String dp = users.getJSONObject(i).getString("pic");
			friends.put(uid, name);
			dps.put(uid, dp);
		}
		//Get Pages
		for (int i = 0; i<pages.length(); i++) {
			String name = pages.getJSONObject(i).getString("name");
			String uid = pages.getJSONObject(i).getString("page_id");
			String dp = pages.getJSONObject(i).getString("pic_big");
			friends.put(uid, name);
			dps.put(uid, dp);
		}

		return new FriendData(friends, dps);
	}
	
	
	
	/**
	 * Indexes album rows by their aid string, so a repeated aid keeps the last row. The feed loop
	 * uses it to find the album name and photo_count for each photo's aid.
	 */
	private Map<String, JSONObject> getAlbumIdToData(JSONArray pPhotoAlbumArray) throws JSONException {
		Map<String, JSONObject> albumData = new HashMap<String, JSONObject>();
		
		JSONObject album;
		
		for (int i = 0; i<pPhotoAlbumArray.length(); i++) {
			album = pPhotoAlbumArray.getJSONObject(i);
			String id = album.getString("aid");
				
			albumData.put(id,album);
		}
		
		return albumData;
	}
	
	
	
	
	
	/**
	 * Builds one PhotoTagData per photo id from photo_tag rows. The map is keyed by pid, so when a
	 * photo carries several tags only the last qualifying row survives.
	 */
	private Map<String, PhotoTagData> getPhotoIdToPhotoTagData(JSONArray pPhotoTagArray) throws JSONException {
		Map<String, PhotoTagData> tagData = new HashMap<String, PhotoTagData>();
		
		JSONObject tag;
		
		for (int i =0; i<pPhotoTagArray.length(); i++) {
			tag = pPhotoTagArray.getJSONObject(i);
			String pid = tag.getString("pid");
			String xcoord = tag.getString("xcoord");
			String ycoord = tag.getString("ycoord");
			String subject = tag.getString("subject");

			
			// getString on a JSON null value returns the text "null", which is what these tests
			// compare against, so rows missing a pid, a coordinate or a subject are skipped.
			// Coordinate text such as "42.5" is parsed to 42.5f; text that is not a number makes
			// Float.parseFloat throw.
			if (!pid.equals("null") && !xcoord.equals("null") && !ycoord.equals("null") && !subject.equals("null")) {
				PhotoTagData data = new PhotoTagData(
						pid,
						subject,
						tag.getString("text"),
						Float.parseFloat(xcoord),
						Float.parseFloat(ycoord)
				);
			
				tagData.put(pid, data);
			}
							
		}
		
		return tagData;
	}
	
	
	
	
	/**
	 * Indexes photo rows by pid. The feed path merges feed photos and album photos into one map;
	 * album photos are added second, so a pid present in both keeps the album row.
	 */
	private Map<String, JSONObject> getStreamPhotos(JSONArray pPhotosQuery) throws JSONException {
		Map<String, JSONObject> photos = new HashMap<String, JSONObject>();
		
		for (int i =0; i<pPhotosQuery.length(); i++){
			JSONObject photoObject = pPhotosQuery.getJSONObject(i);
			photos.put(photoObject.getString("pid"),photoObject);
		}
		
		return photos;
	}
	
	
	
	
	
	
	
	/**
	 * Reads the user's application-type stream filters and keeps the filter_key of the one named
	 * Photos; if several have that name, the last one wins. The flag is set only after the loop
	 * finishes, so an exception part-way leaves it false.
	 */
	public void initializeFqlStreamShit() throws IOException, Exception {
		String query =
				"SELECT filter_key, name, type FROM stream_filter WHERE uid=me() AND type = \"application\" ";
		Bundle params = new Bundle();
		params.putString("q", query);
		Session session = Session.getActiveSession();
		Request request = new Request(session,
		    "/fql",
		    params,
		    HttpMethod.GET
		);
			
		Response response = request.executeAndWait();
		JSONArray arrayResponse = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
		for (int i=0; i<arrayResponse.length(); i++) {
			if ( arrayResponse.getJSONObject(i).getString("name").equals("Photos")) {
				filterKey = arrayResponse.getJSONObject(i).getString("filter_key");
			}
		}
		
		filterKeyInitialized = true;
	}
	
	
	
	
	@SuppressWarnings("deprecation")
	@Override
	public ArrayList<StreamImage> getStreamImages(StreamData pStreamData)
		throws IOException, Exception {
		// An offset of zero puts the cutoff exactly at the oldest item already pulled.
		return getStreamImages(pStreamData, 0L);
	}
	
	
	
	/**
	 * Only code 606 leads to a new read-permission request, for the same three permissions the
	 * feed needs. Other codes do nothing here; the caller has already logged them.
	 */
	public void handleError(StreamData pStreamData, FacebookRequestError pError) {
		if (pError.getErrorCode() == 606) { //606 is the permissions error
			Session.getActiveSession().requestNewReadPermissions(
			new Session.NewPermissionsRequest(
			pStreamData.getActivity(),
			Arrays.asList("read_stream","user_photos","friends_photos")));	
		}
	}
	
	/**
	 * Asks for the three read permissions with no condition, using the activity held by
	 * pStreamData. The loaders call it when their permission check fails, before any query is
	 * sent.
	 */
	public void permissionError(StreamData pStreamData) {
		Session.getActiveSession().requestNewReadPermissions(
		new Session.NewPermissionsRequest(
		pStreamData.getActivity(),
		Arrays.asList("read_stream","user_photos","friends_photos")));	
	}
	
	
	
	
	/**
	 * Loads one page of feed posts with photos, older than the oldest item already pulled minus
	 * pTimeOffset milliseconds. One multi-query of seven named parts hangs off #live_stream: feed
	 * photos, album photos, their tags, authors and owners as users or as pages, and album info.
	 * The rows are joined in memory, posts whose photos are not all returned are dropped, and an
	 * empty page is retried further back. A request error or a missing permission yields an empty
	 * list after asking for permissions.
	 */
	@SuppressWarnings("deprecation")
	public ArrayList<StreamImage> getStreamImages(StreamData pStreamData, long pTimeOffset)
		throws IOException, Exception {
	
		List<String> permissions = Session.getActiveSession().getPermissions();
		
		
		if (permissions.contains("user_photos") && permissions.contains("friends_photos") && permissions.contains("read_stream")) {
			// The filter key is fetched on the first feed load and reused afterwards, because it
			// is spliced into the live_stream query.
			if (filterKeyInitialized == false) {
				initializeFqlStreamShit();
			}
			ArrayList<StreamImage> images = new ArrayList<StreamImage>();

			// NOTE: YOU MUST HAVE ALL THREE OF THESE PERMISSIONS!
			
			String liveStreamQuery = "'live_stream':'SELECT post_id, viewer_id,actor_id,target_id," +
					"type,description, description_tags, message,source_id,comments, attachment, " +
					"created_time, updated_time FROM stream WHERE filter_key = \"" + filterKey + "\" " +
					"AND created_time < " + Math.round((pStreamData.getOldestItemPulled()-pTimeOffset)/1000.0) +"'";
			// The cutoff in live_stream turns milliseconds into the seconds FQL expects, rounding:
			// an oldest item at 5,000,700 ms with offset 0 gives created_time < 5001. Feed photos
			// are then found by the attachment's fb_object_id.
			String photosQuery = "'photos':'SELECT pid, aid, like_info, comment_info, owner, images, caption FROM photo WHERE pid IN (SELECT attachment.fb_object_id FROM #live_stream)',";
			
			// Photos of album posts come from attachment.media.photo.pid, which a single
			// fb_object_id cannot cover.
			String albumPhotosQuery = "'album_photos':'SELECT pid, aid, like_info, comment_info, owner, images, caption FROM photo " +
					"WHERE pid IN (SELECT attachment.media.photo.pid FROM #live_stream WHERE attachment.fb_object_type = \"album\")'";
			
			String tagPhotoQuery = ",'photo_tag':'SELECT pid, subject, text, xcoord, ycoord, created " +
					"FROM photo_tag WHERE pid IN (SELECT pid FROM #photos) OR pid IN (SELECT pid FROM #album_photos)',";
					
			// Looks up both the post authors (source_id) and the owners of attached photos, so tag
			// subtitles can show the owner's name.
			String userQuery = "'users':'SELECT uid, name, pic FROM user WHERE uid " +
					"IN (SELECT source_id FROM #live_stream) OR uid IN (SELECT attachment.media.photo.owner FROM #live_stream)',";
			String albumQuery = "'album_info':'SELECT aid, owner, name, object_id, photo_count "+
					"FROM album WHERE aid IN (SELECT aid FROM #album_photos) OR aid IN (SELECT aid FROM #photos)',";
			// This part is named pages and looks up post sources that are pages. Its text also
			// closes the JSON object.
			String friendsQuery = "'pages':'SELECT page_id, name, pic_big " +
					"FROM page WHERE page_id IN (SELECT source_id FROM #live_stream)'}";
			
			// The separators live inside the fragments: photos, photo_tag, users and album_info
			// end with a comma, and photo_tag also begins with one. Reordering or dropping a
			// fragment therefore breaks the JSON.
			String query = "{" + liveStreamQuery + "," +
					photosQuery +
					albumPhotosQuery +
					tagPhotoQuery +
					userQuery +
					albumQuery +
					friendsQuery;
			
			Bundle params = new Bundle();
			params.putString("q", query);
			Session session = Session.getActiveSession();

			Request request = new Request(session,
				"/fql",
				params,
				HttpMethod.GET
			);
			
			// executeAndWait blocks the calling thread until the response arrives.
			Response response = request.executeAndWait();
			if (response.getError() == null) {
				JSONArray data = response.getGraphObject().getInnerJSONObject().getJSONArray("data");

				JSONArray liveStreamArray = new JSONArray();				
				JSONArray photosArray = new JSONArray();
				JSONArray albumPhotosArray = new JSONArray();
				JSONArray photoTagsArray = new JSONArray();
				JSONArray usersArray = new JSONArray();
				JSONArray pagesArray = new JSONArray();
				JSONArray albumInfoArray = new JSONArray();
				
				
				for (int i = 0; i < data.length(); i++) {
					if (data.getJSONObject(i).getString("name").equals("live_stream")) {
						liveStreamArray = data.getJSONObject(i).getJSONArray("fql_result_set");
					} else if (data.getJSONObject(i).getString("name").equals("photos")) {
						photosArray = data.getJSONObject(i).getJSONArray("fql_result_set");
					} else if (data.getJSONObject(i).getString("name").equals("album_photos")) {
						albumPhotosArray = data.getJSONObject(i).getJSONArray("fql_result_set");
					} else if (data.getJSONObject(i).getString("name").equals("photo_tag")) {
						photoTagsArray = data.getJSONObject(i).getJSONArray("fql_result_set");
					} else if (data.getJSONObject(i).getString("name").equals("users")) {
						usersArray = data.getJSONObject(i).getJSONArray("fql_result_set");
					} else if (data.getJSONObject(i).getString("name").equals("pages")) {
						pagesArray = data.getJSONObject(i).getJSONArray("fql_result_set");
					} else if (data.getJSONObject(i).getString("name").equals("album_info")) {
						albumInfoArray = data.getJSONObject(i).getJSONArray("fql_result_set");
					}
				}
				
				HashMap<String, String> userIdToName;
				HashMap<String, String> userIdToDisplayPicture;
				// Users and pages are merged into shared maps so that a post by either one
				// resolves a name and picture by id.
				userIdToName = getUserIdToUserName(usersArray, pagesArray);
				userIdToDisplayPicture = getUserIdToDisplayPicture(usersArray, pagesArray);

				
				Map<String, JSONObject> photos = new HashMap<String, JSONObject>();
				Map<String, PhotoTagData> photoTags = new  HashMap<String, PhotoTagData>();
				Map<String, JSONObject> photoAlbumData = new HashMap<String, JSONObject>();
				
				// Feed photos and album photos go into one map, so the media loop can find any
				// attached pid whichever query returned it.
				photos.putAll(getStreamPhotos(photosArray));
				photos.putAll(getStreamPhotos(albumPhotosArray));
				photoAlbumData.putAll(getAlbumIdToData(albumInfoArray));
				photoTags.putAll(getPhotoIdToPhotoTagData(photoTagsArray));
				
				JSONObject tempObject;
				//Get All Posts
				for (int i=0; i<liveStreamArray.length(); i++) {
					tempObject = liveStreamArray.getJSONObject(i);
					
					// Posts whose attachment has no media array are logged and skipped.
					if (tempObject.getJSONObject("attachment").has("media")) {
						JSONArray media = tempObject.getJSONObject("attachment").getJSONArray("media");

						// isAlbum starts from the attachment type. It may later be cleared for tag
						// posts or when no album info was found.
						boolean isAlbum = tempObject.getJSONObject("attachment").getString("fb_object_type").equals("album");

						ArrayList<PostImage> streamImageObjects = new ArrayList<PostImage>();

						boolean exitEarly = false; //This is to handle a case where the photo doesn't show up in the fql call
						// Meaning that it can't be in the photo stream, so we skip it 

						int numPhotos = 0;
						// numPhotos and aid are taken from the last photo of the post whose aid
						// appears in album_info; aid stays "" when none does.
						String aid = "";

						// ownerUid ends up as the owner of the post's last photo. Only the type 65
						// branch reads it.
						String ownerUid = null;

						for (int j = 0; j<media.length(); j++) {
							String photoId = media.getJSONObject(j).getJSONObject("photo").getString("pid");
	
							JSONObject photo = photos.get(photoId);
							// One missing photo discards the whole post. The break leaves
							// streamImageObjects partly filled, but exitEarly keeps it from being
							// used.
							if (photo == null) {
								exitEarly = true;
								break;
							}

							if (photo.getString("owner") != null) {
								//Found a post that has an owner associated with it. If the type is tag, 
								//we want to save this.
								ownerUid = photo.getString("owner");
							}
							
							// Holds one ImageData per size listed in the photo's "images" array,
							// in response order.
							ArrayList<ImageData> imageUrls = new ArrayList<ImageData>();

							JSONArray imageSizes;
							imageSizes = photo.getJSONArray("images");
								
							JSONObject imageSizeObject;
							for (int k = 0; k<imageSizes.length(); k++) {
								imageSizeObject = imageSizes.getJSONObject(k);
	
								imageUrls.add(new ImageData(
									imageSizeObject.getString("source"),
										imageSizeObject.getInt("width"),
										imageSizeObject.getInt("height")
								));
							}
	
							//TODO: THIS IS WHERE WE ADD DATA FOR EVERY PHOTO!
							JSONObject albumExtras = photoAlbumData.get(photo.getString("aid"));
							// Null when the photo has no tag row that passed the null checks.
							PhotoTagData tagDataForImage = photoTags.get(photoId);

							// Per-photo bundle with caption, like and comment figures, plus aid
							// and album name when known. inflateImageOverlay reads the caption,
							// like_count and comment_count keys.
							Bundle albumGroupExtras = new Bundle();
						
							
							//Set photo captions
							String caption = photo.getString("caption");
							
							albumGroupExtras.putString("caption", caption);
							
							// getBoolean and getInt throw JSONException when like_info or
							// comment_info lacks a key, which ends the whole page, not just this
							// post.
							JSONObject likeInfo = photo.getJSONObject("like_info");
							//Set like info
							boolean canLike = likeInfo.getBoolean("can_like");
							boolean userLikes = likeInfo.getBoolean("user_likes");
							int likeCount = likeInfo.getInt("like_count");

							albumGroupExtras.putInt("like_count", likeCount);
							albumGroupExtras.putBoolean("user_likes", userLikes);
							albumGroupExtras.putBoolean("can_like", canLike);
							
							//Set comment info
							JSONObject commentInfo = photo.getJSONObject("comment_info");
							boolean canComment = commentInfo.getBoolean("can_comment");
							int commentCount = commentInfo.getInt("comment_count");
							albumGroupExtras.putInt("comment_count", commentCount);
							albumGroupExtras.putBoolean("can_comment", canComment);
							
							// Album fields are added only when this aid was returned by
							// album_info. Each such photo overwrites numPhotos and aid.
							if (photoAlbumData.get(photo.getString("aid")) != null) {
								albumGroupExtras.putString("aid", photo.getString("aid"));
								 albumGroupExtras.putString("name", photoAlbumData.get(photo.getString("aid")).getString("name"));
								 numPhotos = photoAlbumData.get(photo.getString("aid")).getInt("photo_count");
								 aid = photo.getString("aid");
							}

							// Carries the tag data, the raw album row (null when unknown) and the
							// bundle. The album row gives the viewer its subtitle.
							FacebookExtraPhotoData extras = new FacebookExtraPhotoData(tagDataForImage, albumExtras, albumGroupExtras);
							StreamImage.PostImage o = new StreamImage.PostImage(imageUrls);
							o.putExtra(extras);
							streamImageObjects.add(o);
						}					
						
						if (!exitEarly) { //EXIT EARLY!
							// source_id identifies who made the post. The name and picture passed
							// on are null when that id is in neither the users nor the pages
							// results.
							String userId = tempObject.getString("source_id");
	
							User user = pStreamData.getUser(
									userId,
									userIdToName.get(userId),
									userIdToDisplayPicture.get(userId)
							);
		
							// FQL times are in seconds: created_time 5000 becomes 5,000,000 ms.
							long time = tempObject.getLong("created_time")*1000;

							Calendar eventTime = Calendar.getInstance();
							eventTime.setTimeInMillis(time);

							StreamImage image = new StreamImage(
									user,
									eventTime,
									streamImageObjects
							);

							Bundle b = new Bundle();

							// Post types other than the three handled below keep no subtitle from
							// this switch and keep isAlbum from the attachment type.
							switch(tempObject.getInt("type"))
							{
							case 373:
								image.setSubtitle("changed their cover photo");
							break;
							case 65:
								// Null when the owner id was not returned by the users or pages
								// query.
								String ownerName = userIdToName.get(ownerUid);
							
								b.putBoolean("pMediaSet", true);
							
								// With no known owner, the count goes into the text: three photos
								// give "tagged in 3 photos".
								if (ownerName != null) {
									if (image.size()==1) {
										image.setSubtitle("tagged in "+ ownerName + "'s photo");
									} else {
										image.setSubtitle("tagged in "+ ownerName + "'s photos");
									}
								} else{
									if (image.size()==1) {
										image.setSubtitle("tagged in a photo");	
									} else {
										image.setSubtitle("tagged in " + image.size() + " photos");
									}	
								}

								//Set this false so we don't overwrite above
								isAlbum = false;
								break;
							case 247:
									//If we are posting an album or multiple photos at a time, 
								//show photo count. Or if we are posting one from an actual album, show what album
								//the user posted it to
								
								// With no album info for its photos, the post is shown as a plain post.
								if (aid.equals("")) {
									isAlbum = false;
								}
								// The attachment name becomes the subtitle only when it is
								// non-empty. getString throws if the attachment has no name key.
								if (!isAlbum) {
									String name = tempObject.getJSONObject("attachment").getString("name");
								
									if (name != null && !name.equals("")) {
										//Post contain something in a text field
										image.setSubtitle(name);	
								}
								} else {
								// aid was found in photoAlbumData, or isAlbum was cleared above.
								if (numPhotos == 1) {
										// With numPhotos 12 and an album called Trip, the subtitle
										// is "(12 photos) Trip".
										image.setSubtitle("(" + numPhotos + " photo) " + photoAlbumData.get(aid).getString("name"));
									} else {
										image.setSubtitle("(" + numPhotos + " photos) " + photoAlbumData.get(aid).getString("name"));
									}
								}
								break;
							}
							
							// The count and aid are added only for album posts. The attachment
							// name is stored for every post.
							b.putBoolean("pFacebookAlbum", isAlbum);
							
							if (isAlbum) {
							b.putInt("pNumPhotos", numPhotos);
							b.putString("aid", aid);
							}
							
							b.putString("pFacebookAlbumName", tempObject.getJSONObject("attachment").getString("name"));
							
							
							image.setExtras(b);

							images.add(image);
						}
						
						
					} else {
						Log.e("PhotoHub", "No Media Found!");
					}					
				}
				
				
				
				// Walks backwards from the second-to-last post and drops any post older than the
				// last one in the list. Removals are all before the end, so the last element stays
				// fixed: times 10, 8, 9 leave 10, 9.
				for (int i = images.size()-2; i>= 0; i--) {
					if (images.get(i).getTime().before(images.get(images.size()-1).getTime())) {
						images.remove(i);
					}
				}
				
				//If there are are no images in the stream... then pull one 
				//hour earlier to see if there are images
				if (images.size() == 0 && liveStreamArray.length() != 0) {
					// When posts came back but none had photos, the query is retried with the
					// cutoff moved one more hour (3,600,000 ms) into the past. The recursion ends
					// once no posts come back before the cutoff.
					images =  getStreamImages(pStreamData, pTimeOffset+3600000);
				}
				
				return images;
			} else {
				// Logs the code and message, and leaves the full query as a breadcrumb next to the
				// logged exception.
				Log.e("PhotoHub", "Facebook Error: code: " + response.getError().getErrorCode() + "  message: " + response.getError().getErrorMessage());

				Crittercism.leaveBreadcrumb(query);
				Crittercism.logHandledException(response.getError().getException());
				//TODO: Handle this correctly
				handleError(pStreamData, response.getError());
				return new ArrayList<StreamImage>();
			}
		} else {
			permissionError(pStreamData);
			return new ArrayList<StreamImage>();
		}
	}

	/**
	 * Maps user uid and page page_id to a display name. Pages are written second, so a shared id
	 * keeps the page name.
	 */
	public HashMap<String, String> getUserIdToUserName(JSONArray pUserQuery, JSONArray pPageQuery)
		throws JSONException {
		HashMap<String, String> ids = new HashMap<String, String>();
		for (int i = 0; i < pUserQuery.length(); i++) {
			JSONObject user = pUserQuery.getJSONObject(i);
			ids.put(user.getString("uid"), user.getString("name"));
		}
		
		for (int i = 0; i < pPageQuery.length(); i++) {
			JSONObject page = pPageQuery.getJSONObject(i);
			ids.put(page.getString("page_id"), page.getString("name"));
		}

		return ids;
	}


	/**
	 * Same merge as the name map, with user pic and page pic_big as the picture URL.
	 */
	private HashMap<String, String> getUserIdToDisplayPicture(JSONArray pUserQuery, JSONArray pPageQuery)
		throws JSONException {
		HashMap<String, String> pics = new HashMap<String, String>();
		for (int i = 0; i < pUserQuery.length(); i++) {
			JSONObject user = pUserQuery.getJSONObject(i);
			pics.put(user.getString("uid"), user.getString("pic"));
		}
		
		for (int i = 0; i < pPageQuery.length(); i++) {
			JSONObject page = pPageQuery.getJSONObject(i);
			pics.put(page.getString("page_id"), page.getString("pic_big"));
		}

		return pics;
	}

	@Override
	public ArrayList<StreamImage> getStreamImages(StreamData pStreamData, Calendar pGetImagesAtLeastUntil)
		throws IOException, Exception {
		return null;
	}

	/**
	 * Loads up to 50 photos, newest first and older than the oldest item pulled, from albums the
	 * user owns or photos the user is tagged in, together with their tags. Each photo becomes its
	 * own StreamImage attributed to pUser. Only user_photos and friends_photos are required here.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public ArrayList<StreamImage> getStreamImages(StreamData pStreamData, User pUser)
		throws IOException, Exception {
		
		List<String> permissions = Session.getActiveSession().getPermissions();
		
		
		if (permissions.contains("user_photos") && permissions.contains("friends_photos")) {
			// In the query, AND binds tighter than OR, so both the album branch and the tagged
			// branch carry this seconds cutoff.
			long time = Math.round(pStreamData.getOldestItemPulled()/1000.0);
			
			String query =
				"{'photos':'SELECT pid, caption, created, images FROM photo WHERE aid IN (SELECT aid FROM album WHERE owner=\"" + pUser.getServiceUserID(pStreamData.getServiceID())+ "\") AND created < "+ time + " OR pid IN (SELECT pid FROM photo_tag WHERE subject=\"" +pUser.getServiceUserID(pStreamData.getServiceID())+"\") AND created < "+time+" ORDER BY created DESC LIMIT 50','tags':'SELECT pid, subject, text, xcoord, ycoord, created FROM photo_tag WHERE pid IN (SELECT pid FROM #photos)'}";
			
			Bundle items = new Bundle();
			items.putString("method", "fql.multiquery");
			items.putString("queries", query);
		    
			ArrayList<StreamImage> images = new ArrayList<StreamImage>();

			Bundle params = new Bundle();
			params.putString("q", query);
			Session session = Session.getActiveSession();

			Request request = new Request(session,
				"/fql",
				params,
				HttpMethod.GET
			);
			
			Response response = request.executeAndWait();
			
			if (response.getError() == null) {
				JSONArray data = response.getGraphObject().getInnerJSONObject().getJSONArray("data");

				JSONArray photoData = new JSONArray();
				JSONArray tagData = new JSONArray();

				for (int i = 0; i < data.length(); i++) {
					if (data.getJSONObject(i).getString("name").equals("photos")) {
						photoData = data.getJSONObject(i).getJSONArray("fql_result_set");
					} else if (data.getJSONObject(i).getString("name").equals("tags")) {
						tagData = data.getJSONObject(i).getJSONArray("fql_result_set");
					}
				}

				Map<String, JSONObject> photos = new HashMap<String, JSONObject>();
				Map<String, PhotoTagData> photoTags = new  HashMap<String, PhotoTagData>();

				photos.putAll(getStreamPhotos(photoData));
				photoTags.putAll(getPhotoIdToPhotoTagData(tagData));

				// Photos are walked in response order, which the query sorts by created, newest
				// first.
				for (int i = 0; i<photoData.length(); i++) {
					JSONObject photo = photoData.getJSONObject(i);
					String pid = photo.getString("pid");
					
					ArrayList<ImageData> imageDatas = new ArrayList<ImageData>();
					JSONArray imageSizes = photo.getJSONArray("images");
					
					for (int j = 0; j<imageSizes.length(); j++) {
						JSONObject imageSizeObject = imageSizes.getJSONObject(j);
						ImageData imageData = new ImageData(
							imageSizeObject.getString("source"),
							imageSizeObject.getInt("width"),
							imageSizeObject.getInt("height")
						);
						imageDatas.add(imageData);
					}
					
					// created is in seconds and is turned into milliseconds for the Calendar.
					long createdTime = photo.getLong("created")*1000;

					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(createdTime);
					 

					PhotoTagData tagDataForImage = photoTags.get(pid);
					
					// Carries only tag data, so getSubtitle returns "" and getExtras returns null
					// for these photos.
					FacebookExtraPhotoData extras = new FacebookExtraPhotoData(tagDataForImage);
					
					PostImage o = new PostImage(imageDatas);
					o.putExtra(extras);
					
					ArrayList<StreamImage.PostImage> objects = new ArrayList<StreamImage.PostImage>();
					objects.add(o);


					StreamImage si = new StreamImage(
							pUser,
							c,
							objects
					);
					
					images.add(si);

				}

				return images;
			} else {
				// Errors are logged and yield an empty list; no permission request is made on this
				// path.
				Crittercism.logHandledException(response.getError().getException());
				//TODO: Handle this correctly
				return new ArrayList<StreamImage>();
			}
			
		} else {
			permissionError(pStreamData);

			return new ArrayList<StreamImage>();
		}
	}

	@Override
	public ArrayList<StreamImage> getStreamImages(StreamData pStreamData, User pUser, Calendar pGetImagesAtLeastUntil)
		throws IOException, Exception {
		return null;
	}

	

	/**
	 * Loads up to 100 photos of the album whose aid is in pExtras, newest first and older than the
	 * oldest item pulled, with their tags. Each photo becomes a StreamImage attributed to pUser.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public ArrayList<StreamImage> getStreamImagesForPhotoGroup(StreamData pStreamData, User pUser, Bundle pExtras) throws IOException, Exception {
		List<String> permissions = Session.getActiveSession().getPermissions();
		
		
		if (permissions.contains("user_photos") && permissions.contains("friends_photos")) {
			long time = Math.round(pStreamData.getOldestItemPulled()/1000.0);
			
			String query =
				"{'photos':'SELECT images, pid, caption, created, aid FROM photo WHERE aid = \"" + pExtras.getString("aid")+ "\"AND created < "+ time +" ORDER BY created DESC LIMIT 100'," +
						"'tags':'SELECT pid, subject, text, xcoord, ycoord, created FROM photo_tag WHERE pid IN (SELECT pid FROM #photos)'}";
			
			Bundle items = new Bundle();
			items.putString("method", "fql.multiquery");
			items.putString("queries", query);
		    
			ArrayList<StreamImage> images = new ArrayList<StreamImage>();

			Bundle params = new Bundle();
			params.putString("q", query);
			Session session = Session.getActiveSession();

			Request request = new Request(session,
				"/fql",
				params,
				HttpMethod.GET
			);
			
			Response response = request.executeAndWait();
			
			if (response.getError() == null) {
				JSONArray data = response.getGraphObject().getInnerJSONObject().getJSONArray("data");

				JSONArray photoData = new JSONArray();
				JSONArray tagData = new JSONArray();

				for (int i = 0; i < data.length(); i++) {
					if (data.getJSONObject(i).getString("name").equals("photos")) {
						photoData = data.getJSONObject(i).getJSONArray("fql_result_set");
					} else if (data.getJSONObject(i).getString("name").equals("tags")) {
						tagData = data.getJSONObject(i).getJSONArray("fql_result_set");
					}
				}
				
				// An empty result marks the stream unavailable on pStreamData before returning an
				// empty list.
				if (photoData.length() == 0) {
					pStreamData.setStreamAvailability(false);
					return new ArrayList<StreamImage>();
				}

				Map<String, JSONObject> photos = new HashMap<String, JSONObject>();
				Map<String, PhotoTagData> photoTags = new  HashMap<String, PhotoTagData>();

				photos.putAll(getStreamPhotos(photoData));
				photoTags.putAll(getPhotoIdToPhotoTagData(tagData));

				for (int i = 0; i<photoData.length(); i++) {
					JSONObject photo = photoData.getJSONObject(i);
					String pid = photo.getString("pid");
					
					ArrayList<ImageData> imageDatas = new ArrayList<ImageData>();
					JSONArray imageSizes = photo.getJSONArray("images");
					
					for (int j = 0; j<imageSizes.length(); j++) {
						JSONObject imageSizeObject = imageSizes.getJSONObject(j);
						ImageData imageData = new ImageData(
							imageSizeObject.getString("source"),
							imageSizeObject.getInt("width"),
							imageSizeObject.getInt("height")
						);
						imageDatas.add(imageData);
					}
					
					long createdTime = photo.getLong("created")*1000;

					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(createdTime);
					 

					PhotoTagData tagDataForImage = photoTags.get(pid);
					
					FacebookExtraPhotoData extras = new FacebookExtraPhotoData(tagDataForImage);
					
					PostImage o = new PostImage(imageDatas);
					o.putExtra(extras);
					
					ArrayList<StreamImage.PostImage> objects = new ArrayList<StreamImage.PostImage>();
					objects.add(o);


					StreamImage si = new StreamImage(
							pUser,
							c,
							objects
					);
					
					images.add(si);

				}

				return images;
			} else {
				Crittercism.logHandledException(response.getError().getException());
				//TODO: Handle this correctly
				return new ArrayList<StreamImage>();
			}
			
		} else {
			permissionError(pStreamData);

			return new ArrayList<StreamImage>();
		}
		
		
	}

	@Override
	public ArrayList<StreamImage> refreshImagesForPhotoGroup(StreamData pStreamData, User pUser, Bundle pExtras)
		throws IOException, Exception {
		return null;
	}

	/**
	 * Builds three footer items in the order tags, like, comment. Each click shows a short Toast
	 * with its label.
	 */
	@Override
	public StreamServiceFooter getStreamServiceFooter() {
		
		StreamServiceFooterItem tags = new StreamServiceFooterItem(
			R.drawable.ic_facebook_footer_tag,
			"Tags",
			new StreamServiceFooterItem.OnStreamServiceFooterItemClickListener() {

				@Override
				public void OnItemClicked(StreamImage pData,
					RelativeLayout pImageLayoutViewRoot, ImageView pImageView) {
					Toast.makeText(pImageLayoutViewRoot.getContext(), "Photo Tag", Toast.LENGTH_SHORT).show();
				}
			}
		);

		StreamServiceFooterItem like = new StreamServiceFooterItem(
			R.drawable.fbicon,
			"Like",
			new StreamServiceFooterItem.OnStreamServiceFooterItemClickListener() {

				@Override
				public void OnItemClicked(StreamImage pData,
					RelativeLayout pImageLayoutView, ImageView pImageView) {
					Toast.makeText(pImageLayoutView.getContext(), "Like", Toast.LENGTH_SHORT).show();
				}
			}
		);
		
		StreamServiceFooterItem comment = new StreamServiceFooterItem(
			R.drawable.fbicon,
			"Comment",
			new StreamServiceFooterItem.OnStreamServiceFooterItemClickListener() {

				@Override
				public void OnItemClicked(StreamImage pData,
					RelativeLayout pImageLayoutView, ImageView pImageView) {
					Toast.makeText(pImageLayoutView.getContext(), "Comment", Toast.LENGTH_SHORT).show();
				}
			}
		);

		ArrayList<StreamServiceFooterItem> footers = new ArrayList<StreamServiceFooterItem>();
		footers.add(tags);
		footers.add(like);
		footers.add(comment);

		return new StreamServiceFooter(footers);
	}
	
	
	
	
	
	/**
	 * Runs in two rounds. A multi-query fetches the user's albums and the photos named by their
	 * cover_pid. A second single query fetches one photo per album as a fallback cover. The two
	 * results are then zipped into one label per album that has a link.
	 */
	@Override
	/**
	 * The purpose of this is to get the "photo groups" for a service. For facebook,
	 * This ends up being the user's albums and their photos (which is split again by albums)
	 */	
	public ArrayList<PhotoGroupLabel> getUserPhotoGroups(IStreamListener pListener, User pUser, int pStreamServiceId) 
		throws IOException, Exception{
		
		//query1 gives the user's albums with their cover pid and photo count,
		//query2 gives the thumbnail information for those cover photos
		String streamPhotoQuery = "SELECT aid, owner, name, link, photo_count, object_id, cover_pid, location FROM album WHERE owner=\""+pUser.getServiceUserID(pStreamServiceId)+"\"";
		// #query1 refers to the album rows of the first part, so only the cover photos of this
		// user's albums come back.
		String photoQuery = "SELECT pid, src, src_big, aid FROM photo WHERE pid IN (SELECT cover_pid FROM #query1)";
		String query = "{'query1':'"+streamPhotoQuery+"','query2':'"+photoQuery+"'}";

		Bundle params = new Bundle();
		params.putString("q", query);
		Session session = Session.getActiveSession();

		Request request = new Request(session,
			"/fql",
			params,
			HttpMethod.GET
		);
		
		Response response = request.executeAndWait();
		
		if (response.getError() == null) {
			JSONArray data = response.getGraphObject().getInnerJSONObject().getJSONArray("data");

			JSONArray albumArray = new JSONArray();
			JSONArray coverPhotoArray = new JSONArray();

			for (int i = 0; i < data.length(); i++) {
				if (data.getJSONObject(i).getString("name").equals("query1")) {
					albumArray = data.getJSONObject(i).getJSONArray("fql_result_set");
				} else if (data.getJSONObject(i).getString("name").equals("query2")) {
					coverPhotoArray = data.getJSONObject(i).getJSONArray("fql_result_set");
				}
			}
			
			// No albums means no labels, and the second request is skipped.
			if (albumArray.length() == 0) {
				return new ArrayList<PhotoGroupLabel>();
			}
			
			//So I have the cover pics, and the album info
			//So I need to form a list of albums that is constructed like this
			String bigQuery = "SELECT src, src_big, aid FROM photo WHERE pid IN ";
			//Now, for each album...
			for (int i = 0; i<albumArray.length(); i++) {
				
				// Adds one subquery per album, each taking a single pid from that album through
				// LIMIT 1, joined by OR. Two albums give "... pid IN (... aid ="a1") LIMIT 1) OR
				// pid IN (... aid ="a2") LIMIT 1)".
				bigQuery += "(SELECT pid FROM photo WHERE aid IN (SELECT aid FROM album WHERE aid =\""+albumArray.getJSONObject(i).getString("aid")+"\") " +
						"LIMIT 1) ";
				
				//Join the subqueries with OR, except after the last one
				if (i!=albumArray.length()-1) {
					bigQuery +="OR pid IN ";
				}
			}
			
			//Query for it
			Bundle secondQueryItems = new Bundle();
			secondQueryItems.putString("method", "fql.query");
			secondQueryItems.putString("query", bigQuery);
		    
			Bundle params1 = new Bundle();
			params1.putString("q", bigQuery);

			Request secondRequest = new Request(session,
				"/fql",
				params1,
				HttpMethod.GET
			);
			
			Response secondResponse = secondRequest.executeAndWait();
			
			if (secondResponse.getError() == null) {
				JSONArray photoResponseData = secondResponse.getGraphObject().getInnerJSONObject().getJSONArray("data");
				
				
				//Now zip the results
				int photoArrayIndex = 0;
				// There are two cursors: photoArrayIndex walks the cover photos and
				// albumPhotoResult walks the fallback rows. Both rely on the rows arriving in
				// album order.
				int albumPhotoResult = 0;
				JSONObject photo;
				ArrayList<PhotoGroupLabel> labels = new ArrayList<PhotoGroupLabel>();
				
				for (int i= 0; i<albumArray.length(); i++) {
					photo = null;
					JSONObject album = albumArray.getJSONObject(i);
					// Albums whose link is JSON null get no label and advance neither cursor.
					if (!album.getString("link").equals("null")) {
						Bundle extras = new Bundle();
						extras.putString("aid", album.getString("aid"));
						
						String albumName = album.getString("name");
						
						//If the cover photos aren't all there, don't do anything, since there's no photo to zip it with
						if (coverPhotoArray.length() > photoArrayIndex) {
							photo = coverPhotoArray.getJSONObject(photoArrayIndex);
						} else {
							//if there aren't the same number of cover photos as albums, don't do anything
							photo = null;
						}
						
						
						boolean photoValid = false;
						
						// A cover is used only if its aid matches this album. Otherwise the cursor
						// stays put, so the same cover can still match a later album.
						if (photo != null && photo.getString("aid").equals(album.getString("aid"))) {
							photoArrayIndex++;
							photoValid = true;
						}
						
						// The fallback list only has entries for albums with photos, so
						// albumPhotoResult advances only for those albums. A missing row leaves
						// the album with no cover.
						if (!photoValid && album.getInt("photo_count") != 0) {
							// An index past the end of the fallback rows makes getJSONObject
							// throw; the album is then labelled without a picture.
							try {
								photo = photoResponseData.getJSONObject(albumPhotoResult);
							} catch (Exception e) {
								photo = null;
								e.printStackTrace();
							}
						}
						
						// Example: albums A (3 photos, cover returned), B (0) and C (2, no cover)
						// give fallback rows for A and C. A uses its cover and moves this counter
						// to 1, B leaves it alone, and C reads row 1, which is C's own.
						if (album.getInt("photo_count")!=0) {
							albumPhotoResult++;
						}
						
						
						int albumSize = album.getInt("photo_count");
						
						
						PhotoGroupLabel pgl;
						// With a photo, src_big is the full URL and src the thumbnail. Without
						// one, the label has only a name and size.
						if (photo != null) {
							
							String urlThumb = photo.getString("src");
							String url = photo.getString("src_big");
							
							pgl = new PhotoGroupLabel(pStreamServiceId, url, urlThumb, albumName, albumSize, extras);
						} else {
							pgl = new PhotoGroupLabel(pStreamServiceId, albumName, albumSize, extras);
						}
						
						labels.add(pgl);
					}
				}
				
				return labels;
					
				
			} else {
				// A failure of the second request is logged, and no labels are returned even
				// though the albums were read.
				Crittercism.logHandledException(secondResponse.getError().getException());

				//TODO: Handle this correctly
				return new ArrayList<PhotoGroupLabel>();
			}
			
		} else {
			Crittercism.logHandledException(response.getError().getException());

			//TODO: Handle this correctly
			return new ArrayList<PhotoGroupLabel>();
		}
	}

	@Override
	public boolean hasPhotoGroups() {
		return true;
	}

	@Override
	public ArrayList<StreamImage> refreshStream(StreamData pStreamData) throws IOException, Exception {
		return null;
	}

	@Override
	public ArrayList<StreamImage> refreshStream(StreamData pStreamData,
		User pUser) throws IOException, Exception {
		return null;
	}

	@Override
	public String getAuthenticationURL() {
		return null;
	}
	@Override
	public String getServiceName() {
		return "Facebook";
	}
	@Override
	public int getImageResource() {
		return R.drawable.fbicon;
	}

	@Override
	public int getServiceType() {
		return StreamService.SERVICE_ID_FACEBOOK;
	}

	/**
	 * Makes sure an active Session exists, then opens it. A session that is neither opened nor
	 * closed opens for read with the three feed permissions; otherwise openActiveSession runs with
	 * the login UI allowed. Success arrives later through pHandler, and the method returns false
	 * on its only path.
	 */
	@Override
	public boolean authenticate(final Handler pHandler, final Activity pActivity, final int pServiceID) {
		  // start Facebook Login
		Session session = Session.getActiveSession();
		
		if (session == null) {
			session = new Session(pActivity);
			Session.setActiveSession(session);
		}
		
		  
		Session.StatusCallback callback = new Session.StatusCallback() {
			@Override
			public void call(Session pSession, SessionState pState,
				Exception pException) {
				// AUTHENTICATION_SUCCESSFUL with SERVICE_ID reports a successful login. The callback then
				// removes itself so later state changes do not post again.
				if (pState.isOpened()) {
					
					Message m = Message.obtain(pHandler, StreamService.AUTHENTICATION_SUCCESSFUL);
					Bundle b = new Bundle();
					b.putInt("SERVICE_ID", pServiceID);
					m.setData(b);
					m.sendToTarget();
					
					Session.getActiveSession().removeCallback(this);
				} 
				
			    
			}
		};
		  
		// Both branches attach the same callback, so success is reported the same way whichever
		// path opens the session.
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(pActivity)
				.setPermissions(Arrays.asList("read_stream","user_photos","friends_photos"))
				.setCallback(callback));
		} else {
			Session.openActiveSession(pActivity, true, callback);
		}
		
		// end Facebook login
		
		return false;
	}

	@Override
	public boolean handleBrowserAuthentication(PhotoHubApplication pPhotoHubApplication, Uri pUri, int pServiceID) {
		return false;
	}

	@Override
	public boolean requiresWebViewAuth() {
		return false;
	}

	/**
	 * Passes the activity result to the active session so the login started by authenticate can
	 * finish. It assumes an active session exists.
	 */
	public void onAuthenticationCallback(Activity pActivity, int requestCode,
		int resultCode, Intent data) {
		
		Session.getActiveSession().onActivityResult(pActivity, requestCode, resultCode, data);

		
	}

	@Override
	public boolean isAuthenticated() {
		Session session = Session.getActiveSession();
		return session != null && session.isOpened();
	}

	/**
	 * Acts only when there is no active session. It then creates one from the context and, if the
	 * new session loaded a cached token, opens it from that cache.
	 */
	public void setAuthParams(Context pContext, String accessToken,
		long expiry) {
		Session session = Session.getActiveSession();
		   
			if (session == null) {
			  session = new Session(pContext);
			  Session.setActiveSession(session);

			  if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			      		Session.openActiveSessionFromCache(pContext);
			  }
		}
	}


	/**
	 * Looks up the id both as a user and as a page, preferring the user's picture. If neither
	 * query returns a row, getJSONObject(0) throws JSONException.
	 */
	@Override
	public String getUserDisplayPicture(User pUser, int pServiceID)
		throws IOException, Exception {
		
		String userImageQuery = "SELECT pic FROM user WHERE uid = \"" + pUser.getServiceUserID(pServiceID) + "\"";
		String pageImageQuery = "SELECT pic FROM page WHERE page_id = \"" +pUser.getServiceUserID(pServiceID) +"\"";
		
		String query = "{'query1':'"+userImageQuery+"','query2':'"+pageImageQuery+"'}";

		Bundle params = new Bundle();
		params.putString("q", query);
		Session session = Session.getActiveSession();

		Request request = new Request(session,
			"/fql",
			params,
			HttpMethod.GET
		);
		

		Response response = request.executeAndWait();
		
		JSONArray data = response.getGraphObject().getInnerJSONObject().getJSONArray("data");

		JSONArray pageArray = new JSONArray();
		JSONArray userArray = new JSONArray();
		
		for (int i = 0; i<data.length(); i++) {
			if (data.getJSONObject(i).getString("name").equals("query1")) {
				userArray = data.getJSONObject(i).getJSONArray("fql_result_set");
			} else if (data.getJSONObject(i).getString("name").equals("query2")) {
				pageArray = data.getJSONObject(i).getJSONArray("fql_result_set");
			}
		}
		
		if (userArray.length() != 0) {
			return userArray.getJSONObject(0).getString("pic");
		} else {
			return pageArray.getJSONObject(0).getString("pic");
		}
	}

	/**
	 * Inflates the overlay and pins it to the bottom of the image layout at full width. It shows
	 * the caption and a count line such as "4 Likes      2 Comments"; Bundle.getInt gives 0 for a
	 * missing count.
	 */
	@SuppressLint("InflateParams")
	@Override
	public void inflateImageOverlay(Context pContext, StreamImage pImage, RelativeLayout pRelativeImageView) {
		
		LayoutInflater inflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View convertView = inflater.inflate(R.layout.facebook_image_overlay, null);
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		Bundle extras = pImage.getServiceData().getExtras();
		
		TextView caption = (TextView) convertView.findViewById(R.id.facebook_text_description);
		caption.setText(extras.getString("caption"));
		caption.setTypeface(Fonts.ROBOTO_LIGHT);
		
		TextView likeInfo = (TextView) convertView.findViewById(R.id.like_info);
		likeInfo.setText(extras.getInt("like_count") + " Likes      " + extras.getInt("comment_count") + " Comments");
		likeInfo.setTypeface(Fonts.ROBOTO_LIGHT);
		
		pRelativeImageView.addView(convertView, params);

	}

	@Override
	public void populateBottomBar(Context pContext, StreamImage pImage, LinearLayout pBottomBar) {
		
		// A weight sum of 4 with four views of weight 1 gives each button a quarter of the bar's
		// width.
		pBottomBar.setWeightSum(4f);
		
		ImageView button = new ImageView(pContext);
		button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));
		button.setImageResource(R.drawable.ic_comments);
		pBottomBar.addView(button);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		button = new ImageView(pContext);
		button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));
		button.setImageResource(R.drawable.ic_comments);
		pBottomBar.addView(button);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		button = new ImageView(pContext);
		button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));
		button.setImageResource(R.drawable.ic_comments);
		pBottomBar.addView(button);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		button = new ImageView(pContext);
		button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));
		button.setImageResource(R.drawable.ic_comments);
		pBottomBar.addView(button);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
	}

	@Override
	public String getLogoutURL() {
		return null;
	}

	@Override
	public Class<?> getPreferencesActivityClass() {
		return FacebookPreferencesActivity.class;
	}

	/**
	 * Viewer extras for one photo: its tag data, the raw album row, and the per-photo bundle. The
	 * one-argument constructor leaves both album fields null.
	 */
	public static class FacebookExtraPhotoData implements ViewerExtras {
		
		private PhotoTagData mPhotoTagData;
		private Bundle mAlbumExtras;
		private JSONObject mAlbumObject;
		
		public FacebookExtraPhotoData(PhotoTagData pPhotoTagData) {
			this.mPhotoTagData = pPhotoTagData;
		}
		public FacebookExtraPhotoData(PhotoTagData pPhotoTagData, JSONObject pAlbumObject, Bundle pAlbumExtras) {
			this.mPhotoTagData = pPhotoTagData;
			this.mAlbumExtras = pAlbumExtras;
			this.mAlbumObject = pAlbumObject;
		}
		
		/**
		 * An album row named Trip with photo_count 12 gives "Trip (12)". Without an album row, or
		 * if a key is missing, the result is "".
		 */
		@Override
		public String getSubtitle() {
			try {
				return mAlbumObject == null ? "" : mAlbumObject.getString("name") + " (" + mAlbumObject.getString("photo_count") + ")";
			} catch (JSONException e) {
				e.printStackTrace();
				return "";
			}
		}
		@Override
		public Object getExtrasObject() {
			// The tag data, which is null when the photo had no usable tag.
			return mPhotoTagData;
		}
		@Override
		public boolean hasSubtitleExtra() {
			return true;
		}
		@Override
		public Bundle getExtras() {
			// Null for objects built with the one-argument constructor.
			return mAlbumExtras;
		}
	}
	
	/**
	 * One tag on one photo: its pid, subject id, text and x/y coordinates. The float coordinates
	 * are widened to double when stored.
	 */
	public static class PhotoTagData {
		private String mPhotoId;
		private String mSubject;
		private String mText;
		private double mXCoord;
		private double mYCoord;
		
		public PhotoTagData(String pPhotoId, String pSubject, String pText, float pX, float pY) {
			this.mPhotoId = pPhotoId;
			this.mSubject = pSubject;
			this.mText = pText;
			this.mXCoord = pX;
			this.mYCoord = pY;
		}
	}
}
