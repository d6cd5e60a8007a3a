/*
 * Uploads queued JSON documents from the upload directory by POSTing each file's bytes to one
 * fixed URL, and deletes each file whose upload succeeds. startUpload runs the work on a
 * background thread through UploadTask. The thread field, guarded by locking on the uploader
 * instance, lets only one such thread run at a time, and UploadTask clears it when it finishes.
 * uploadPending lists the pending files, calls uploadFile for each one, and tallies attempts and
 * successes. uploadFile adds basic credentials when the auth provider has them, streams the file,
 * reads the document id and revision from the reply, and turns HTTP errors into IOExceptions that
 * carry the server's error body.
 */
package com.zalletro.sensitivusgauge.json;

import android.util.Base64;
import android.util.JsonReader;
import android.util.Log;

import com.zalletro.sensitivusgauge.PowerMeterApp;
import com.zalletro.sensitivusgauge.auth.AuthProvider;
import com.zalletro.sensitivusgauge.util.ConnectionUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

public class CouchDbUploader {

	private final String url;
	
	/**
	 * Non-null while an upload thread is running; it is read and written only while synchronized
	 * on this instance, and UploadTask resets it to null when its run ends.
	 */
	Thread thread = null;
	
	public CouchDbUploader(String url) {
		this.url = url;
	}
	
	private HttpURLConnection openConnection() throws IOException {
		final URL jUrl = new URL(url);
		final HttpURLConnection conn = (HttpURLConnection)ConnectionUtil.openConnection(jUrl);
		conn.setDoOutput(true);
		conn.setDoInput(true);
		// Redirects are not followed, so a redirect status comes back to uploadFile as the
		// response itself.
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("charset", "utf-8");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setUseCaches(false);
		
		final AuthProvider auth = AuthProvider.getInstance();
		// Credentials are looked up for this URL; when there are none, the request goes out
		// without an Authorization header.
		final PasswordAuthentication pa = auth.getAuthentication(jUrl);
		if (pa != null) {
			final StringBuilder builder = new StringBuilder();
			builder.append(pa.getUserName());
			builder.append(':');
			builder.append(new String(pa.getPassword()));
			// Basic scheme: "user:password" encoded in Base64 on a single line; NO_WRAP stops the
			// encoder from adding a newline, which would break the header value.
			final String cred = Base64.encodeToString(builder.toString().getBytes(), Base64.NO_WRAP);
			conn.setRequestProperty("Authorization", "Basic " + cred);
		}
		
		return conn;
	}
	
	/**
	 * A file that fails is left in place for the next run and counts toward attempted but not
	 * count, so three files with one failure give attempted 3 and count 2. Exceptions are reported
	 * and do not stop the loop.
	 */
	UploadResult uploadPending() {
		final UploadResult result = new UploadResult();
		final FilenameFilter filter = new PendingUploadFilter(this);
		final File uploadDir = new File(UploadDir.getUploadDir());
		final File[] files = uploadDir.listFiles(filter);
		result.attempted = files.length;
		for (final File file : files) {
			try {
				this.uploadFile(file);
				// The file is deleted only after uploadFile returns without throwing, so a failed
				// document stays queued.
				file.delete();
				++result.count;
			} catch (Exception e) {
				e.printStackTrace();
				PowerMeterApp.reportException(e, true);
			}
		}
		return result;
	}

	/**
	 * Reads until read returns 0 or -1, and each pass writes only the bytes actually read.
	 */
	private static void copyStream(InputStream source, OutputStream target) throws IOException {
		final byte[] buf = new byte[16384];
		for (;;) {
			final int bytes = source.read(buf);
			if (bytes <= 0) {
				break;
			}
			target.write(buf, 0, bytes);
		}
	}

	private static String readAll(InputStream in) throws IOException {
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		copyStream(in, bout);
		return new String(bout.toByteArray());
	}
	
	private void uploadFile(File file) throws IOException {
		HttpURLConnection conn = null;
		try {
			conn = this.openConnection();
			// Fixed-length streaming sends the file size as the Content-Length and streams the
			// body without buffering it all in memory, so the bytes written must match that size
			// exactly.
			conn.setFixedLengthStreamingMode(file.length());
			try (final DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
				final FileInputStream in = new FileInputStream(file);
				try {
					copyStream(in, out);
				} finally {
					try {
						in.close();
					} catch (IOException ignored) {
						// close failures are ignored
					}
				}
			}
			final String response;
			// Reading the response completes the exchange; for error status codes getInputStream
			// throws, which leads into the catch below.
			try (InputStream in = conn.getInputStream()) {
				response = readAll(in);
			}
			// Only the top-level id and rev fields are picked out and every other field is
			// skipped; a reply that is not a JSON object makes the parse throw and the upload
			// fail.
			final JsonReader reader = new JsonReader(new StringReader(response));
			String docId = null;
			String docRev = null;
			reader.beginObject();
			while (reader.hasNext()) {
				final String name = reader.nextName();
				switch (name) {
				case "id":
					docId = reader.nextString();
					break;
				case "rev":
					docRev = reader.nextString();
					break;
				default:
					reader.skipValue();
					break;
				}
			}
			reader.endObject();
			if (docId != null && docRev != null) {
				final String msg = String.format("Uploaded document %s with revision %s", docId, docRev);
				Log.d("CouchDbUploader", msg);
			}
			// A status of 400 or above fails the upload with the server's status message.
			if (conn.getResponseCode() >= 400) {
				throw new IOException(conn.getResponseMessage());
			}
		} catch (IOException e) {
			Log.e("CouchDbUploader", e.getMessage());
			e.printStackTrace();
			
			// no connection exists when opening it failed
			final InputStream errorStream = conn != null ? conn.getErrorStream() : null;
			// When the server sent an error body, message M and body B become "M: B", rethrown
			// with the original stack trace; otherwise the original exception is rethrown
			// unchanged.
			if (errorStream != null) {
				try {
					final String err = readAll(errorStream);
					Log.e("CouchDbUploader", err);
					
					final String errMsg = e.getMessage() + ": " + err;
					final IOException reply = new IOException(errMsg);
					reply.setStackTrace(e.getStackTrace());
					throw reply;
				} finally {
					try {
						errorStream.close();
					} catch (IOException ignored) {
						// close failures are ignored
					}
				}
			}
			else {
				throw e;
			}
		} finally {
			// Disconnecting in finally releases the connection whether the upload succeeded or
			// failed.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	/**
	 * Counts from one uploadPending run; the private constructor means only the uploader creates
	 * them.
	 */
	class UploadResult {
		private UploadResult() {
		}
		
		int attempted = 0;
		int count = 0;
	}
	
	/**
	 * The thread is created and recorded under the lock but started outside it; a call while an
	 * upload is running only logs a warning and returns.
	 */
	public void startUpload() {
		Thread newThread = null;
		synchronized (this) {
			if (this.thread == null) {
				newThread = new Thread(new UploadTask(this));
				this.thread = newThread;
			}
			else {
				Log.w("CouchDbUploader", "An upload is already running");
			}
		}
		if (newThread != null) {
			newThread.start();
		}
	}
	
}
