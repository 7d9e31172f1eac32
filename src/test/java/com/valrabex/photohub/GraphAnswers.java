package com.valrabex.photohub;

import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the answers that the services' servers give, for tests to serve in-process.
 */
public class GraphAnswers {

	/** A real PNG of the given size, for every image URL. */
	public static byte[] png(int pWidth, int pHeight) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(pWidth, pHeight, BufferedImage.TYPE_INT_RGB), "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The FQL query of a Graph request, or null for another URL. */
	public static String fql(String pUrl) {
		return pUrl.startsWith("https://graph.facebook.com/fql") ? Uri.parse(pUrl).getQueryParameter("q") : null;
	}

	/** A Facebook post of type pType by pUid at pTime (seconds), with one photo per pid. */
	public static class Post {
		final String mUid;
		final String mName;
		final int mType;
		final long mTime;
		final String[] mPids;

		public Post(String pUid, String pName, int pType, long pTime, String... pPids) {
			mUid = pUid;
			mName = pName;
			mType = pType;
			mTime = pTime;
			mPids = pPids;
		}
	}

	/**
	 * The Graph server of a Facebook stream: the "Photos" filter, then the posts older than each
	 * query's cutoff; past the oldest post it answers an FQL error, which ends the stream.
	 */
	public static Object facebookStream(String pUrl, List<Post> pPosts) {
		String q = fql(pUrl);
		if (q == null) {
			return pUrl.startsWith("https://img.test/") ? png(40, 30) : null;
		}
		try {
			if (q.contains("stream_filter")) {
				return new JSONObject().put("data", new JSONArray().put(new JSONObject().put("name", "Photos").put("filter_key", "app_photos"))).toString();
			}
			long cutoff = Long.parseLong(q.replaceAll("(?s).*created_time < (\\d+).*", "$1"));
			JSONArray stream = new JSONArray();
			JSONArray photos = new JSONArray();
			JSONArray users = new JSONArray();
			for (Post post : pPosts) {
				if (post.mTime >= cutoff) {
					continue;
				}
				JSONArray media = new JSONArray();
				for (String pid : post.mPids) {
					media.put(new JSONObject().put("photo", new JSONObject().put("pid", pid).put("owner", post.mUid)));
					photos.put(photo(pid, post.mUid));
				}
				stream.put(new JSONObject().put("source_id", post.mUid).put("type", post.mType).put("created_time", post.mTime)
					.put("attachment", new JSONObject().put("media", media).put("fb_object_type", "photo").put("name", "")));
				users.put(new JSONObject().put("uid", post.mUid).put("name", post.mName).put("pic", "https://img.test/" + post.mUid + ".png"));
			}
			if (stream.length() == 0) {
				return error(1, "No older posts");
			}
			return multiquery("live_stream", stream, "photos", photos, "users", users);
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	public static JSONObject photo(String pPid, String pOwner) throws JSONException {
		return new JSONObject().put("pid", pPid).put("aid", "album-" + pOwner).put("owner", pOwner).put("caption", "Caption " + pPid)
			.put("created", 1000)
			.put("images", new JSONArray()
				.put(new JSONObject().put("source", "https://img.test/" + pPid + "_big.png").put("width", 800).put("height", 600))
				.put(new JSONObject().put("source", "https://img.test/" + pPid + "_small.png").put("width", 130).put("height", 98)))
			.put("like_info", new JSONObject().put("can_like", true).put("user_likes", false).put("like_count", 2))
			.put("comment_info", new JSONObject().put("can_comment", true).put("comment_count", 1));
	}

	/** An FQL multiquery answer: name, result set, name, result set, ... */
	public static String multiquery(Object... pNamesAndSets) throws JSONException {
		JSONArray data = new JSONArray();
		for (int i = 0; i < pNamesAndSets.length; i += 2) {
			data.put(new JSONObject().put("name", pNamesAndSets[i]).put("fql_result_set", pNamesAndSets[i + 1]));
		}
		return new JSONObject().put("data", data).toString();
	}

	public static String error(int pCode, String pMessage) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("code", pCode).put("message", pMessage)).toString();
	}

	public static List<Post> posts(Post... pPosts) {
		List<Post> posts = new ArrayList<Post>();
		for (Post post : pPosts) {
			posts.add(post);
		}
		return posts;
	}
}
