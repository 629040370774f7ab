package org.nordania.android.utils;

/**
 * This subclass of {@link android.os.AsyncTask} let you give an object,
 * which is called with the result of th {@link AsyncTask} when it's finished
 * to do some work with it on the main ui thread.
 * 
 * @param <Params>
 * @param <Progress>
 * @param <Result>
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
	private AsyncTaskCallback<Result> callback;

	public void setCallback(final AsyncTaskCallback<Result> callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(Result result) {
		if (this.callback != null) {
			// The callback runs before the superclass handler and also receives a null result.
			this.callback.gotResult(result);
		}
		super.onPostExecute(result);
	}

	/**
	 * An object of this type is called with the result as the ui thread when
	 * the async task has finished.
	 * 
	 * @param <T>
	 */
	public interface AsyncTaskCallback<T> {
		void gotResult(T result);
	}
}
