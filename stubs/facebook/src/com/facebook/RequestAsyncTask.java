/*
 * Stand-in for the Facebook SDK's RequestAsyncTask (see Session): runs a Request in the
 * background and calls its callback on the main thread.
 */
package com.facebook;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {

	private final Request request;

	public RequestAsyncTask(Request request) {
		this.request = request;
	}

	/**
	 * Runs one request, unlike the SDK's task, which runs a batch and returns a list of responses.
	 */
	@Override
	protected Response doInBackground(Void... params) {
		return request.execute();
	}

	@Override
	protected void onPostExecute(Response response) {
		request.complete(response);
	}
}
