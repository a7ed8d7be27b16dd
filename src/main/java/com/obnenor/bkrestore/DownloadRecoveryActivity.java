/*
 * Lets the user pick a recovery image for the device, download it, check its MD5 and install it.
 * onCreate sets up a hidden WebView and then fetches the list in the background. A confirmed list
 * item is opened in the WebView, whose download listener starts DownloadFileAsync once. When the
 * download completes, the file's MD5 is computed and compared with the chosen item's, and a match
 * leads to ReadRecoverImageAsync, whose result opens a dialog. itm, set when the user confirms, is
 * the shared state the later MD5 check reads, and onDestroy cancels the list fetch or download if
 * still running.
 */
package com.obnenor.bkrestore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.obnenor.bkrestore.adp.DownloadRecoveryItemAdapter;
import com.obnenor.bkrestore.async.DownloadFileAsync;
import com.obnenor.bkrestore.async.DownloadRecoveriesListAsync;
import com.obnenor.bkrestore.async.GenerateMD5Async;
import com.obnenor.bkrestore.async.ReadRecoverImageAsync;
import com.obnenor.bkrestore.data.DownloadItem;
import com.obnenor.bkrestore.dialog.InfoDialog;
import com.obnenor.bkrestore.dialog.RecoveryImageInfoDialog;
import com.obnenor.bkrestore.interfaces.StringListener;
import com.obnenor.bkrestore.recovery.RecoveryImage;

import java.util.List;

public class DownloadRecoveryActivity extends SherlockActivity {

	private DownloadRecoveryItemAdapter adp;
	private TextView status;
	private DownloadRecoveriesListAsync dlRecoveries;
	private DownloadFileAsync downloader;

	private DownloadItem itm;
	private boolean downloadStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity shows the list fetch, the page load and the
		// download.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_download_recovery);

		((WebView) findViewById(R.id.webView1)).setVisibility(View.GONE);
		((WebView) findViewById(R.id.webView1)).getSettings()
				.setJavaScriptEnabled(true);
		((WebView) findViewById(R.id.webView1))
				.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						// Links whose URL lacks the list host open in the external browser and
						// return true, so the WebView skips them. Links containing the host return
						// false and load in place. For example, a link to another site launches
						// the browser, while a link on the host stays in the WebView.
						if (!url.contains(DownloadRecoveriesListAsync.host())) {
							Intent browserIntent = new Intent(
									Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(browserIntent);
						}
						return !url.contains(DownloadRecoveriesListAsync.host());
					}
				});
		((WebView) findViewById(R.id.webView1)).getSettings()
				.setUseWideViewPort(true);
		((WebView) findViewById(R.id.webView1)).setInitialScale(1);

		downloadStarted = false;

		findViewById(R.id.dl_progress).setVisibility(View.GONE);
		findViewById(R.id.error).setVisibility(View.GONE);

		status = (TextView) findViewById(R.id.info);
		status.setText("Downloading list of recoveries for your device...");

		((ListView) findViewById(R.id.listView1)).setScrollingCacheEnabled(false);

		// The download listener and the click handler are attached before the list fetch starts,
		// so both are in place by the time the user can pick an item.
		initDlListener();

		initListViewOnItemClick();

		initDownloadRecoveriesList();
	}

	private void initDownloadRecoveriesList() {
		dlRecoveries = new DownloadRecoveriesListAsync(
				new DownloadRecoveriesListAsync.DownloadListener() {
					@Override
					public void onDownload(List<DownloadItem> data, String error) {
						findViewById(R.id.ind_progress).setVisibility(View.GONE);
						// Three outcomes follow. An error string is shown as given. An empty list
						// shows the error area with only a status message. A non-empty list fills
						// the ListView.
						if (error != null) {
							findViewById(R.id.error).setVisibility(View.VISIBLE);
							((TextView) findViewById(R.id.error)).setText(error);
							status.setText("错误！");
						} else if (data.size() == 0) {
							findViewById(R.id.error).setVisibility(View.VISIBLE);
							status.setText("未发现下载文件！");
						} else {
							status.setText("选择您想要下载的 recovery 。");
							adp = new DownloadRecoveryItemAdapter(data);
							((ListView) findViewById(R.id.listView1))
									.setAdapter(adp);
						}
					}
				});
		dlRecoveries.execute();
	}

	private void initListViewOnItemClick() {
		((ListView) findViewById(R.id.listView1))
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {
						new AlertDialog.Builder(DownloadRecoveryActivity.this)
								.setTitle("Download?")
								.setMessage(
										"Are you sure you want to download and install "
												+ adp.getItemAt(position).name
												+ "?")
								.setPositiveButton(
										"Download and Install",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Kept for varifyMD5, which checks the downloaded
												// file against this item's md5.
												itm = adp.getItemAt(position);
												findViewById(R.id.listView1)
														.setVisibility(View.GONE);
												((WebView) findViewById(R.id.webView1))
														.setVisibility(View.VISIBLE);
												((WebView) findViewById(R.id.webView1))
														.loadUrl(adp
																.getItemAt(position).url);
												status.setText("Web page will now be shown. Please wait till the download starts. The download will start automaticly!");
											}
										}).setNegativeButton(R.string.button_cancel, null)
								.show();
					}
				});
	}

	private void initDlListener() {
		((WebView) findViewById(R.id.webView1))
				.setDownloadListener(new DownloadListener() {
					@Override
					public void onDownloadStart(final String url,
							String userAgent, String contentDisposition,
							String mimetype, long contentLength) {
						((TextView) findViewById(R.id.url)).setText(url);
						((WebView) findViewById(R.id.webView1))
								.setVisibility(View.GONE);
						findViewById(R.id.dl_progress).setVisibility(
								View.VISIBLE);

						// The WebView may report a download start more than once. The flag lets
						// only the first report create a DownloadFileAsync, while later reports
						// only update the URL text and the visibility of the views.
						if (!downloadStarted) {
							status.setText("Downloading recovery...");
							downloadStarted = true;

							downloader = new DownloadFileAsync(
									url, new DownloadFileAsync.DownloadFileListener() {
										@Override
										public void updateProgress(int progress) {
											((ProgressBar) findViewById(R.id.progressBar1))
													.setProgress(progress);
											((TextView) findViewById(R.id.percent))
													.setText(progress + "%");
										}

										@Override
										public void onComplete(
												String download_path,
												String error) {
											// A non-null error ends the flow here, so only a
											// successful download reaches the MD5 check.
											if (error != null) {
												findViewById(R.id.error)
														.setVisibility(
																View.VISIBLE);
												((TextView) findViewById(R.id.error))
														.setText(error);
												status.setText("Error!");
											} else {
												varifyMD5(download_path);
											}
										}
									});
							downloader.execute();
						}
					}
				});
	}

	private void varifyMD5(final String path) {
		status.setText("Verifing MD5 of file...");
		new GenerateMD5Async(path, new StringListener() {
			@Override
			public void onString(String s) {
				// Compared ignoring case, so hex digests that differ only in letter case still
				// match.
				if (s.equalsIgnoreCase(itm.md5)) {
					status.setText("Installing recovery...");
					new ReadRecoverImageAsync(
							DownloadRecoveryActivity.this,
							path, new ReadRecoverImageAsync.ReadRecoveryListener() {
								@Override
								public void onRead(boolean success,
										String eror, RecoveryImage img) {
									// success decides between showing the parsed image's details
									// and showing the error text.
									if (success)
										new RecoveryImageInfoDialog(
												DownloadRecoveryActivity.this,
												img).show();
									else
										new InfoDialog(
												DownloadRecoveryActivity.this,
												eror).show();
								}
							}).execute();
				} else {
					InfoDialog d = new InfoDialog(
							DownloadRecoveryActivity.this,
							 "MD5 Hash did not match MD5 from server! Please try to redownload file!");
					d.show();
				}
			}
		}).execute();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only tasks that were created and still report isRunning are cancelled, with
		// interruption, so their work stops along with the screen.
		if (dlRecoveries != null && dlRecoveries.isRunning)
			dlRecoveries.cancel(true);
		if (downloader != null && downloader.isRunning)
			downloader.cancel(true);
	}
}
