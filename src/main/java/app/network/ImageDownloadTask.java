/*
 * Loader that downloads a zip archive from url on a background thread and unpacks each file into
 * the app-private event folder. onStartLoading starts a load only for a non-empty URL.
 * loadInBackground accepts only HTTP 200 and writes every file entry. It returns the EventInfo
 * given at construction, or null on any failure, so the caller learns the outcome from the return
 * value alone.
 */
package app.network;

import android.content.Context;
import android.util.Log;

import app.coupon.model.EventInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ImageDownloadTask extends androidx.loader.content.AsyncTaskLoader<EventInfo>
{
	String url;
	EventInfo result;

	public ImageDownloadTask(Context ctx, String url, EventInfo res) {
		super(ctx);
		this.url = url;
		result = res;
	};

	@Override
	public EventInfo loadInBackground() {

		try {
			URL urlObj = new URL(url);

			HttpURLConnection connection = (HttpURLConnection)urlObj.openConnection();
			connection.setRequestMethod("GET");
			connection.connect();

			int responseCode = connection.getResponseCode();
			// Any code but 200, including other 2xx codes, counts as failure.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				Log.e("DOWNLOAD_IMAGES", "HTTP GET Error: code=" + responseCode);
				connection.disconnect();
				return null;
			}

			try (ZipInputStream zipInputStream = new ZipInputStream(connection.getInputStream())) {
				// extract zip file
				ZipEntry entry;

				// extract destination
				File destDir = new File(getContext().getDir("files", Context.MODE_PRIVATE).getAbsolutePath() + "/event/");
				if (!destDir.exists()) {
					destDir.mkdirs();
				}

				// Counts the files written; an archive holding only folders, or no entries, gives
				// null even though HTTP succeeded.
				int imageCnt = 0;
				while ((entry = zipInputStream.getNextEntry()) != null) {
					// Folder entries are skipped and folder parts stripped, so entries with the same
					// file name overwrite each other in destDir.
					if (entry.isDirectory()) continue;
					// Example: images/a/b.png is saved as b.png.
					String fileName = entry.getName().substring(entry.getName().lastIndexOf("/") + 1);

					try (FileOutputStream fileOutputStream = new FileOutputStream(new File(destDir, fileName))) {
						byte[] buffer = new byte[1024];
						int length;

						while ((length = zipInputStream.read(buffer)) > 0) {
							fileOutputStream.write(buffer, 0, length);
						}
					}

					zipInputStream.closeEntry();
					imageCnt++;
				}

				if (imageCnt == 0) {
					Log.e("DOWNLOAD_IMAGES", "Failed to unzip file. url:" + urlObj);
					return null;
				}
			}

		} catch (IOException e) {
			Log.e("DOWNLOAD_IMAGES", "Failed to download. url:" + url, e);
			return null;
		}

		// The EventInfo is returned unchanged; only null versus non-null carries the outcome.
		return result;
	};


	@Override
	protected void onStopLoading()
	{
		super.onStopLoading();
	}

	@Override
	protected void onStartLoading()
	{
		// With a null or empty URL, forceLoad() is never reached.
		if (url == null || url.length() <= 0) {
			return;
		}
		this.forceLoad();
	}

}
