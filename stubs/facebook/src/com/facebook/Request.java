/*
 * Stand-in for the Facebook SDK's Request (see Session). The graph is the JSON file
 * stubs/facebook/facebook.json, read once: "me", "me/friends", "me/groups" and any other path.
 * A GET answers the object at the path; a list ("data") is sliced by the offset and limit
 * parameters. A POST adds its parameters to the "data" list at the path, so posts to
 * "<id>/feed" are kept and a GET of that path reads them back.
 */
package com.facebook;

import android.os.Bundle;
import android.util.Log;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class Request {

	private static JSONObject graph;

	private final Session session;
	private final String graphPath;
	private Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;
	private GraphUserCallback userCallback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters == null ? new Bundle() : parameters;
		this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		Request request = new Request(session, "me", null, HttpMethod.GET, null);
		request.userCallback = callback;
		return request;
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, null, HttpMethod.GET, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public RequestAsyncTask executeAsync() {
		RequestAsyncTask task = new RequestAsyncTask(this);
		task.execute();
		return task;
	}

	Response execute() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError("the session is not open"));
		}
		synchronized (Request.class) {
			try {
				// Every request reads and writes one shared in-memory graph, hence the lock on the
				// class.
				JSONObject node = graph().optJSONObject(graphPath);
				if (httpMethod == HttpMethod.POST) {
					if (node == null) {
						node = new JSONObject().put("data", new JSONArray());
						graph.put(graphPath, node);
					}
					JSONObject post = new JSONObject();
					for (String key : parameters.keySet()) {
						post.put(key, parameters.get(key));
					}
					// Unlike the server, this builds the id from the path and count, so a third
					// post to "123/feed" gets "123_3".
					post.put("id", graphPath.replace("/feed", "") + "_" + (node.getJSONArray("data").length() + 1));
					// Posts live only in the in-memory graph and are never written back to the
					// file, so they vanish when the process ends.
					node.getJSONArray("data").put(post);
					Log.i("facebook", "POST " + graphPath + " " + post);
					return new Response(new GraphObject(new JSONObject().put("id", post.getString("id"))), null);
				}
				if (node == null) {
					return new Response(null, new FacebookRequestError("unknown path " + graphPath));
				}
				if (node.has("data")) {
					JSONArray data = node.getJSONArray("data");
					int offset = Integer.parseInt(parameters.getString("offset", "0"));
					int limit = Integer.parseInt(parameters.getString("limit", "" + data.length()));
					JSONArray page = new JSONArray();
					for (int i = offset; i < data.length() && i < offset + limit; i++) {
						page.put(data.get(i));
					}
					node = new JSONObject().put("data", page);
				}
				return new Response(new GraphObject(new JSONObject(node.toString())), null);
			} catch (Exception e) {
				return new Response(null, new FacebookRequestError(e.toString()));
			}
		}
	}

	void complete(Response response) {
		if (userCallback != null) {
			userCallback.onCompleted(response.getError() == null
					? new GraphUser(response.getGraphObject().getInnerJSONObject()) : null, response);
		} else if (callback != null) {
			callback.onCompleted(response);
		}
	}

	private static JSONObject graph() throws Exception {
		if (graph == null) {
			InputStream in = Request.class.getResourceAsStream("/facebook.json");
			graph = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();
		}
		return graph;
	}
}
