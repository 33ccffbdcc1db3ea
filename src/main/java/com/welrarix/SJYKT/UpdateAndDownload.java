/*
 * Shows a progress screen and downloads the URL on a worker thread into the app's external files
 * directory. Every progress update, the final install request and any failure are posted back to
 * the main thread through one Handler. The layout comes from layout(), so a subclass changes only
 * the screen.
 */
package com.welrarix.SJYKT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the package named by the "url" extra, showing its progress, then hands the file to the
 * package installer.
 */
public class UpdateAndDownload extends Activity {
	private TextView tv;
	private ProgressBar downPb;
	private final Handler handler = new Handler();

	/**
	 * Hook for subclasses, called once in onCreate before any view lookup, so the layout it
	 * returns must contain tv, down_pb and myButton2.
	 */
	protected int layout() {
		return R.layout.mainload;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyTitelView.NOWTitle_focus = BitmapFactory.decodeResource(getResources(), R.drawable.mytitle);
		setContentView(layout());
		tv = (TextView) findViewById(R.id.tv);
		downPb = (ProgressBar) findViewById(R.id.down_pb);
		((Button) findViewById(R.id.myButton2)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// The starting intent must carry extras holding "url"; with no extras, getExtras() returns
		// null and onCreate throws.
		final String url = getIntent().getExtras().getString("url");
		// Network I/O runs off the main thread, and views are touched only inside the posted
		// Runnables.
		new Thread() {
			public void run() {
				download(url);
			}
		}.start();
	}

	private void download(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			final int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			// The file is named after the URL's last path segment, so a later download with the
			// same name overwrites it.
			final File file = new File(getExternalFilesDir(null), Uri.parse(url).getLastPathSegment());
			FileOutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			int done = 0;
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
				done += n;
				// The content length is -1 when the server sends none, which holds the bar at 0
				// until the finish. The long product avoids int overflow on large files: 1,536 of
				// 4,096 bytes gives 153,600 / 4,096 = 37.
				final int percent = total > 0 ? (int) (done * 100L / total) : 0;
				handler.post(new Runnable() {
					public void run() {
						downPb.setProgress(percent);
						tv.setText("已下载" + percent + "%");
					}
				});
			}
			out.close();
			in.close();
			handler.post(new Runnable() {
				public void run() {
					downPb.setProgress(100);
					tv.setText("下载完成");
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					startActivity(intent);
				}
			});
		} catch (final Exception e) {
			handler.post(new Runnable() {
				public void run() {
					tv.setText("下载失败：" + e.getMessage());
				}
			});
		}
	}
}
