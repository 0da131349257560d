/*
 * Runs one HTTP request on an AsyncTask and keeps the response in memory, or streams it to a
 * caller's DataOutputStream. send records the URL and body and starts RequestTask. The task opens
 * the connection through ConnectionHolder, applies headers and timeouts, writes any body, reads
 * the response in 8 KB chunks and sets state, while the listener gets onStart, onProgress and
 * onFinish on the main thread. state is 0 after reset, 1 while sending, 2 on a fully read 2xx
 * response, 3 on failure or a non-2xx code, and 5 after cancel.
 */
package app.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequest {

	/**
	 * ApiConnection treats only state 2 as success.
	 */
	int state;
	String requestUrl;
	String requestBody;
	String method;
	/**
	 * When true the body goes to outputStream and responseBytes stays null; only responseLength is
	 * set.
	 */
	boolean streaming;
	String username;
	String password;
	DataOutputStream outputStream;
	/**
	 * Selects the HttpsURLConnection cast and always triggers setupAuth.
	 */
	boolean secure;
	byte[] responseBytes;
	int responseLength;
	int responseCode;
	Map<String, List<String>> responseHeaders;
	boolean cancelled;
	RequestListener listener;
	Context context;

	/**
	 * Created by reset and nulled by closeStreams at the end of each run, so an instance needs
	 * reset before it can send again.
	 */
	ConnectionHolder holder;
	RequestTask task;
	InputStream inputStream;
	ByteArrayOutputStream byteStream;
	OutputStream requestStream;
	Map<String, String> requestHeaders;

	public HttpRequest(Context ctx)
	{
		this.state = 0;
		this.requestUrl = "";
		this.requestBody = "";
		this.method = "GET";
		this.streaming = false;
		this.username = "";
		this.password = "";
		this.outputStream = null;
		this.secure = false;
		this.responseBytes = null;
		this.responseLength = 0;
		this.responseCode = 0;
		this.responseHeaders = null;
		this.cancelled = false;
		this.listener = null;
		this.context = null;

		this.holder = null;
		this.task = null;
		this.inputStream = null;
		this.byteStream = null;
		this.requestStream = null;

		requestHeaders = new HashMap<String, String>();

		this.context = ctx;
		// With task still null, the cancel inside reset only hits a caught exception.
		this.reset();

	};

	public void addHeader(String key, String value)
	{
		this.requestHeaders.put(key, value);
	};

	public byte[] getBytes() { return this.responseBytes; };
	public int getLength() { return this.responseLength; };
	public Map<String, List<String>> getHeaders() { return this.responseHeaders; };
	public int getResponseCode() { return this.responseCode; };
	public int getState() { return this.state; };

	public void reset()
	{
		// cancel leaves the holder null and state at 5, so both must be restored after it, not
		// before.
		this.cancel();

		this.state = 0;

		this.holder = new ConnectionHolder();

		// state == 0, not started

	};

	public void cancel()
	{
		try {
			// With no task this throws NullPointerException, which is caught; cancel(true) also
			// interrupts the background thread.
			task.cancel(true);
		} catch (Exception e) {}

		// state == 5, cancelled

		this.task = null;
		this.closeStreams();
		this.state = 5;
		System.gc();

	};

	protected void closeStreams()
	{
		try {
			if (byteStream != null) byteStream.close();
		} catch (Exception e) {}
		byteStream = null;

		try {
			if (inputStream != null) inputStream.close();
		} catch (Exception e) {}
		inputStream = null;

		try {
			if (requestStream != null) requestStream.close();
		} catch (Exception e) { }
		requestStream = null;

		try {
			if (holder != null) holder.disconnect();
		} catch (Exception e) {}
		holder = null;

		requestStream = null;
		inputStream = null;
		byteStream = null;

		System.gc();
	};

	public void setListener(RequestListener arg0) { this.listener = arg0; };
	public void setMethod(String arg0) { this.method = arg0; };

	protected void setupAuth(HttpURLConnection conn)
	{
		if (conn == null) return;

		// Sets the process-wide default Authenticator until it is replaced; it answers only
		// challenges from this request's host.
		final String host = conn.getURL().getHost();
		Authenticator.setDefault( new Authenticator()
		{
			@Override
			protected PasswordAuthentication getPasswordAuthentication()
			{
				if (!host.equalsIgnoreCase(getRequestingHost())) return null;
				return new PasswordAuthentication( username, password.toCharArray() );
			}
		});

		conn.setUseCaches(false);
	};

	public void send(String url, String body)
	{
		this.send(url, body, null);
	};

	public void send(String url, String body, DataOutputStream stream)
	{
		if (url == null) return;
		if (body == null) body = "";

		// State 1 and a cleared cancelled flag mark a new run; the body reaches the task as
		// params[1].
		state = 1;
		cancelled = false;
		requestUrl = new String(url);
		requestBody = new String(body);

		if (stream != null)
		{
			outputStream = stream;
			streaming = true;
		}
		else streaming = false;

		task = new RequestTask(this.context, this);
		// AsyncTask.execute must be called from the main thread, and a task runs only once, hence
		// a new task for each send.
		task.execute(new String[] { url, body, "" });
	};

	public class RequestTask extends AsyncTask<String, String, String>
	{
		Context context;
		HttpRequest owner;

		public RequestTask(Context ctx, HttpRequest my)
		{
			context = ctx;
			owner = my;
		}

		@Override
		protected String doInBackground(String... params) {
			String strUrl = (params[0] != null)?params[0]:"";
			String strArguments = (params[1] != null)?params[1]:"";

			try {
				if (method.equals("GET") && !strArguments.equals("")) {
					strUrl = strUrl + "?" + strArguments;
				}

				URL url = new URL(strUrl);

				if (secure) holder.setHttps((HttpsURLConnection) url.openConnection());
				else holder.setHttp((HttpURLConnection) url.openConnection());

				if (method.equals("GET")) holder.getConnection().setRequestMethod("GET");
				else holder.getConnection().setRequestMethod(method);

				// The server therefore sees a POST that carries the override header.
				if (method.equals("DELETE")) {
					holder.getConnection().setRequestProperty("X-HTTP-Method-Override", "DELETE");
					holder.getConnection().setRequestMethod("POST");
				}

				// Headers, authentication and timeouts must be set before getOutputStream, because
				// that call connects and request properties can no longer change afterwards.
				if (!requestHeaders.isEmpty())
				{
					for (Map.Entry<String, String> entry : requestHeaders.entrySet()) holder.getConnection().setRequestProperty( entry.getKey(), entry.getValue() );
				}

				// Basic auth is set up when a username is given; for HTTPS, setupAuth runs again
				// on the same connection.
				if (!username.equals("")) setupAuth(holder.getConnection());
				if (secure) setupAuth(holder.getHttpsConnection());

				// 30 s to connect and 30 s between reads.
				holder.getConnection().setConnectTimeout(30000);
				holder.getConnection().setReadTimeout(30000);

				// doOutput must be set before getOutputStream; the stream is closed at once so the
				// response can be read.
				if (!method.equals("GET") && !strArguments.equals("") )
				{
					byte[] b = strArguments.getBytes();
					holder.getConnection().setDoOutput(true);
					requestStream = holder.getConnection().getOutputStream();
					requestStream.write(b);
					requestStream.close();
					requestStream = null;
				}

				// Has no effect if getOutputStream already connected.
				holder.getConnection().connect();

				responseHeaders = holder.getConnection().getHeaderFields();
				responseCode = holder.getConnection().getResponseCode();

				// A non-2xx code stops here without reading the body, so responseLength stays 0.
				if (responseCode < 200 || responseCode >= 300)
				{
					state = 3;
					return "";
				}

				// -1 when the server sends no Content-Length; it is only passed on as the expected
				// size in progress reports.
				int size = holder.getConnection().getContentLength();
				int readSize = 0;
				byte[] buffer = new byte[8192];

				inputStream = holder.getConnection().getInputStream();
				byteStream = new ByteArrayOutputStream();

				// read returns -1 at end of stream, which ends the loop.
				for (int length; (length = inputStream.read(buffer)) > 0;) {
					// Checked for each chunk, so cancel(true) stops the download within one read.
					if (isCancelled()) {
						cancelled = true;
						return "";
					};

					if (streaming) outputStream.write(buffer, 0, length);
					else byteStream.write(buffer, 0, length);

					readSize += length;
					publishProgress(new String[] { "" + size, "" + readSize, "" });
					int sdkVersion = Build.VERSION.SDK_INT;

					// Each chunk waits 10 ms except on API 21 and 22: a 1 MB body read in 128
					// chunks of 8192 bytes spends at least 1.28 s sleeping.
					if (sdkVersion != 21 && sdkVersion != 22)
					{
						try { Thread.sleep(10); } catch (Exception e) {}
					}
				}

				if (streaming) responseLength = readSize;
				else {
					responseBytes = byteStream.toByteArray();
					responseLength = responseBytes.length;
				};

				closeStreams();
				System.gc();

			} catch (Exception e) {
				closeStreams();
				state = 3;
				return "";
			}

			// Reached only when every chunk was read without an exception.
			state = 2;
			return "";

		}

		@Override
		protected void onPostExecute(String result)
		{
			// onPostExecute runs on the main thread, so onFinish and the ApiCallback it calls run
			// there too.
			if (cancelled)
			{
				state = 5;
			}
			else if (listener != null) listener.onFinish(owner);
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			// Progress travels as strings and is parsed back; expectedBytes can be -1 when the
			// length is unknown.
			int expectedBytes = Integer.parseInt(values[0]);
			int bytesReceived = Integer.parseInt(values[1]);
			if (listener != null) listener.onProgress(owner, expectedBytes, bytesReceived);
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

		@Override
		protected void onPreExecute()
		{
			if (listener != null) listener.onStart(owner);
		}

	};

	/**
	 * At most one of conn and sconn is set, and getConnection returns whichever it is, so callers
	 * need not know the scheme.
	 */
	public class ConnectionHolder
	{
		private HttpURLConnection conn;
		private HttpsURLConnection sconn;

		public ConnectionHolder()
		{
			this.conn = null;
			this.sconn = null;
		}

		public HttpURLConnection getConnection()
		{
			if (conn != null) return conn;
			else return sconn;
		}

		public HttpsURLConnection getHttpsConnection()
		{
			return sconn;
		}

		public void disconnect()
		{

			// The unset connection is null; the resulting exception is caught.
			try { conn.disconnect(); }
			catch (Exception e) {};

			try { sconn.disconnect(); }
			catch (Exception e) {};

		}

		public void setHttp(HttpURLConnection c)
		{
			this.conn = c;
			this.sconn = null;
		}

		public void setHttps(HttpsURLConnection c)
		{
			this.conn = null;
			this.sconn = c;
		}

	};

}
