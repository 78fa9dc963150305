/*
 * Handles the app's self-update and launcher-shortcut setup. checkUpdate shows a dialog whose
 * buttons start update(), which downloads the package on a worker thread into a temporary file and
 * reports progress back to the dialog's Handler. On a complete download, updatePackage checks that
 * the package's name and signatures match the running app, hands it to the system installer and
 * exits the process. The static flags needUpdatePackage, upadteAPKUrl, hasDownLoad, isDownLoading
 * and dialog are shared between the UI thread and the download thread. Separate helpers offer to
 * uninstall matching older packages and to recreate the home-screen shortcut once per version
 * code.
 */
package com.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sellerix.xiteng.R;
import com.sellerix.xiteng.act.MainAct;
import com.zalrinor.util.MLog;
import com.zalrinor.util.Manager;
import com.calsaNo.MyToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class PackageHelper {

	private static final String TAG = "PackageHelper:";
	
	// 是否需要升级版本
	public static boolean needUpdatePackage = false;
	
	/**
	 * Must be set before update(), hasUpdateApkFile() or getUpdateApkFilePath() is called, since
	 * each of them reads it.
	 */
	public static String upadteAPKUrl;
	
	// 升级提示语
	public static String updateInfo = "是否升级?";
	
	private static String apkPath;
	
	// 是否已经下载完成
	static boolean hasDownLoad = true;
	
	/**
	 * Cache directory for the download; update() creates it if missing and clears stale .apk and
	 * .temp files from it.
	 */
	static File homeFile = new File(Manager.getCACHE_APK_DIR());

	// 准备下载
	public static final int DOWNLOAD_START = 0;
	// 正在下载
	public static final int DOWNLOAD_ING = 1;

	// 下载完成
	public static final int DOWNLOAD_COMPLETE = 2;
	
	// 下载失败
	public static final int DOWNLOAD_FAIL = 3;

	// 判断是否有更新包
	public static boolean hasUpdateApkFile() {
		// An empty file counts as absent, so a zero-length leftover never passes for a finished
		// package.
		File file = new File(getUpdateApkFilePath());
		return file.exists() && file.length() > 0;
	}

	// 获取更新包路径
	public static String getUpdateApkFilePath() {
		// The file name is everything after the URL's last slash, e.g. a URL ending in
		// /dl/app-2.apk gives the cache directory plus "app-2.apk"; a URL with no slash uses the
		// whole string.
		return Manager.getCACHE_APK_DIR()
				+ upadteAPKUrl.substring(upadteAPKUrl.lastIndexOf("/") + 1);
	}
	
	/**
	 * Runs on the UI thread; the download itself happens on a new thread that posts DOWNLOAD_*
	 * messages to the given handler.
	 */
	public static void update(final Handler handler) {
		// Drops progress messages still queued from an earlier run so they cannot overwrite the
		// new run's display.
		handler.removeMessages(DOWNLOAD_ING);
		hasDownLoad = false;
		if (!homeFile.exists()) {
			homeFile.mkdirs();
		}
		// When a non-empty package already exists, nothing is deleted, no thread starts and no
		// message is sent.
		if (!hasUpdateApkFile()) {
			File[] apks = homeFile.listFiles();
			for (File file : apks) {
				if (file.getName().toLowerCase().endsWith(".apk")
						|| file.getName().toLowerCase().endsWith(".temp")) {
					file.delete();
				}
			}
			// A plain thread (super.run() does nothing), so it ends with the download; any exception
			// the download throws is reported as DOWNLOAD_FAIL.
			Thread thread = new Thread("") {
				@Override
				public void run() {
					try {
						downloadUpdateFile(upadteAPKUrl, handler);
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(DOWNLOAD_FAIL);
					}
					super.run();
				}
			};
			thread.start();
		}
	}
	
	/**
	 * Volatile because the dialog's buttons clear it on the UI thread while the download loop
	 * reads it on the worker thread; clearing it ends the loop after the current chunk.
	 */
	static volatile boolean isDownLoading = false;
	/**
	 * 下载新版本
	 * 
	 * @param strUrl
	 * @param handler
	 * @throws Exception
	 */
	private static void downloadUpdateFile(String strUrl, Handler handler) throws Exception {
		isDownLoading = true;
		handler.sendEmptyMessage(DOWNLOAD_START);
		FileOutputStream fOut = null;
		InputStream urlStream = null;
		HttpURLConnection httpConnection = null;
		MLog.e("downloadUpdateFile", strUrl + "");
		long completeSize = 0;
		int downSize = 0;
		int totalSize = 0;
		// Bytes go to a fixed temporary name and only take the package's name once complete, so
		// hasUpdateApkFile() never sees a partial package.
		File f = new File(Manager.getCACHE_APK_DIR() + "apk.temp");
		if (!f.exists()) {
			f.createNewFile();
		}

		try {
			URL url = new URL(strUrl);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
			if (downSize > 0) {
				httpConnection.setRequestProperty("RANGE", "bytes=" + downSize + "-");
			}
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			// The announced body length; the completion check and the percentages are measured
			// against it.
			totalSize = httpConnection.getContentLength();
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new Exception("fail!");
			}
			urlStream = httpConnection.getInputStream();

			// Opened with append false, so each attempt starts the temporary file from zero.
			fOut = new FileOutputStream(f, false);
			byte buf[] = new byte[4096];
			int size = 0;

			int pg = 0; // 下载进度

			// Stops at end of stream or when isDownLoading is cleared; in the second case
			// completeSize falls short of totalSize and the run ends as DOWNLOAD_FAIL.
			while ((size = urlStream.read(buf)) > 0 && isDownLoading) {
				fOut.write(buf, 0, size);
				completeSize += size;

				// Sends a message for the first chunk and then about every 10 percent: with
				// totalSize 1000, after 250 bytes 25 - 10 > 10 holds, pg becomes 20 and 25% is
				// sent; the next message waits until the percentage exceeds 30. A zero totalSize
				// makes this division throw, which the catch reports as DOWNLOAD_FAIL.
				if (pg == 0 || (int) (100 * completeSize / totalSize) - 10 > pg) {
					pg += 10;

					Message msg = new Message();
					msg.what = DOWNLOAD_ING;
					msg.arg1 = (int) (completeSize * 100 / totalSize); // 下载百分比
					handler.sendMessage(msg);
				}
			}

			if (completeSize > 0 && completeSize == totalSize) {
				// 下载完成: apk.temp is closed and takes the package's name before the UI thread is
				// told, so its install check finds the package.
				fOut.close();
				File apkFile = new File(getUpdateApkFilePath());
				apkFile.createNewFile();
				f.renameTo(apkFile);
				handler.sendEmptyMessage(DOWNLOAD_COMPLETE);
			} else {
				// 下载失败
				handler.sendEmptyMessage(DOWNLOAD_FAIL);
			}
		} catch (Exception ex) {
			// Caught here so the temporary file is still removed in finally; update() also catches
			// whatever escapes from finally.
			handler.sendEmptyMessage(DOWNLOAD_FAIL);
			ex.printStackTrace();
		} finally {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if (urlStream != null) {
				urlStream.close();
			}
			if (fOut != null) {
				fOut.close();
			}
			// Only a complete download has promoted apk.temp to the final name (above); anything
			// else leaves the temp file, removed here so no partial package is left behind.
			f.delete();
		}
	}
	
	/**
	 * 检查更新
	 * 
	 * @param context
	 */
	public static boolean checkUpdate(final Context context) {
		// Returns false without showing anything; true means the dialog is now on screen.
		if (!needUpdatePackage) {
			return false;
		}
		View view = View.inflate(context, R.layout.package_update_dialog, null);
		final TextView dialog_tv_msg = (TextView) view.findViewById(R.id.package_update_dialog_tv_msg);
		dialog_tv_msg.setText(updateInfo);
		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.package_update_dialog_pb);
		// Created on the calling thread, so checkUpdate must run on a thread with a Looper (the UI
		// thread) for these view updates to be safe.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case DOWNLOAD_START:
					isDownLoading = true;
					dialog_tv_msg.setText("准备下载");
					progressBar.setVisibility(View.VISIBLE);
					break;
				case DOWNLOAD_ING:
					dialog_tv_msg.setText(context.getString(R.string.app_downloading) + ":" + msg.arg1 + "%");
					progressBar.setProgress(msg.arg1);
					break;
				case DOWNLOAD_COMPLETE:
					hasDownLoad = true;
					progressBar.setProgress(100);
					dialog_tv_msg.setText("下载完成");
					isDownLoading = false;
					updatePackage(context);
					// Reads the static dialog, which is assigned only after builder.show()
					// returns.
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					break;
				case DOWNLOAD_FAIL:
					isDownLoading = false;
					dialog_tv_msg.setText("下载失败");
					break;
				default:
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.update_title);
		builder.setView(view);
		builder.setPositiveButton("现在更新", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					if(Manager.getCACHE_HOME_PATH().equals("")){
						MyToast.showToast(context, "", Toast.LENGTH_LONG);
					}
					if (isDownLoading) {
						MyToast.showToast(context, "正在下载更新包...", Toast.LENGTH_SHORT);
					} else {
						// AlertDialog's button click dismisses the dialog, and dismissal only
						// proceeds while the Dialog field mShowing is true; clearing it keeps the
						// dialog open so progress stays visible.
						Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
						field.setAccessible(true);
						field.set(dialog, false); 
						// Installs at once only when a complete package exists and no run has
						// started since; otherwise a new download begins.
						if (hasUpdateApkFile() && hasDownLoad) {
							updatePackage(context);
						} else {
							update(handler);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).setNegativeButton("以后再说", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					isDownLoading = false;
					// Restores mShowing so the dismiss() call below really closes the dialog.
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(dialog, true); 
				} catch (Exception e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		});
		// Stored statically so the handler and updatePackage can reach the dialog later.
		dialog = builder.show();
		return true;
	}
	public static AlertDialog dialog;
	/**
	 * 检查安装老包
	 * 
	 * @param context
	 */
	public static void checkOldVersion(final Context context) {
		final List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
		boolean needHandle = false;
		for(PackageInfo p : packages){
			String pName = p.packageName;
			// Only a package whose name contains the prefix but is not the one excluded name
			// counts; unInstallPackage repeats the same test.
			if(pName.contains("com.m1905.mobile") && !pName.equals("com.m1905.mobilefree")){
				needHandle = true;
				break;
			}
		}
		
		if(needHandle){
			new AlertDialog.Builder(context).setTitle("温馨提示：").setMessage("新版本已安装成功，请卸载老版本程序。")
			.setPositiveButton("确定", new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					unInstallPackage(context, packages);
				}
			}).show();
		}
	}
	
	/**
	 * 更新apk
	 * 
	 * @param context
	 */
	public static void updatePackage(Context context) {
		String apkFilePath = getUpdateApkFilePath();
		// A package whose name or signature set differs from the installed app is deleted and
		// reported as a failed download instead of being installed.
		if (!isSignedAsInstalled(context, apkFilePath)) {
			new File(apkFilePath).delete();
			MyToast.showToast(context, "下载失败", Toast.LENGTH_SHORT);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Hands the file to the system installer by a file URI with the package-archive MIME type.
		intent.setDataAndType(Uri.parse("file://" + apkFilePath), "application/vnd.android.package-archive");
		Manager.deleteFileCache();
		MLog.e(TAG, "updatePackage  is ok");
		context.startActivity(intent); 
		try {
			// Sets mShowing back to true on the shared dialog before the process exits.
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, true); 
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// Ends the process right after starting the installer, so nothing after this call runs.
		System.exit(0);
	}
	
	/**
	 * 校验安装包与当前应用的包名及签名是否一致
	 */
	private static boolean isSignedAsInstalled(Context context, String path) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
			// A missing archive, an archive with no signatures or a different package name all
			// fail at once.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			// Compared as sets, so signature order and duplicates do not matter; both sides must
			// hold exactly the same signatures.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			e.printStackTrace();
			// Any lookup or parse failure is treated as a mismatch.
			return false;
		}
	}
	
	/**
	 * 卸载老包
	 * @param packages
	 */
	private static void unInstallPackage(Context context, List<PackageInfo> packages) {
		// Starts one uninstall screen per matching package; the system shows each to the user.
		for(PackageInfo p : packages){
			String pName = p.packageName;
			if(pName.contains("com.m1905.mobile") && !pName.equals("com.m1905.mobilefree")){
				Uri packageURI = Uri.parse("package:" + pName);
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,packageURI);
				context.startActivity(uninstallIntent);
			}
		}
	}
	
	/**
	 * add app icon to desktop
	 */
	public static void addAppIcon(final Context context) {
		// Runs once per version code: setFirstOpen records the current one right away, so later
		// calls skip this block until the version changes.
		if(isFirstOpen(context)){
			setFirstOpen(context);
			
			// Removes any shortcut of the same name and target first, so confirming below leaves a
			// single fresh one.
			delShortcut(context);
			
			new AlertDialog.Builder(context).setTitle("提示").setMessage("是否要创建桌面快捷方式？")
			.setPositiveButton(R.string.buttonConfirm, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent functionIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
					functionIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
					// Asks the launcher not to add a second shortcut when one with this name
					// already exists.
					functionIntent.putExtra("duplicate", false);
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setClass(context, MainAct.class);
					functionIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
					functionIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, ShortcutIconResource.fromContext(context, R.drawable.app_logo));
					context.sendBroadcast(functionIntent);
				}
			})
			.setNegativeButton(R.string.buttonCancel, null)
			.show();
		}
	}
	
	/**
	 * 判断是否第一次运行
	 * @return
	 */
	public static boolean isFirstOpen(Context context){
		boolean result = false;
		PackageManager manager = null;
        PackageInfo info = null;
        try {
        	manager = context.getPackageManager();
            info = manager.getPackageInfo(context.getPackageName(), 0);
            // A stored value of 0 (the default when nothing is saved) differs from any real
            // version code other than 0; if the package lookup throws, the result stays false.
            result = info.versionCode != Manager.appInfoSp.getInt("packageVersionCode", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
	}
	
	/**
	 * 设置非首次运行
	 */
	public static void setFirstOpen(Context context){
		PackageManager manager = null;
        PackageInfo info = null;
        try {
            manager = context.getPackageManager();
            info = manager.getPackageInfo(context.getPackageName(), 0);
            // commit() writes synchronously, so the next isFirstOpen call already sees this
            // version code.
            Manager.appInfoSpEditor.putInt("packageVersionCode", info.versionCode).commit();
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 删除(可能存在的)快捷方式
	 * @param context
	 */
	private static void delShortcut(Context context){
		// The name and launch intent must match those used when the shortcut was created for the
		// launcher to find it.
		Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		//快捷方式名称  
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name)); 
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(context, MainAct.class);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		context.sendBroadcast(shortcut);
	}
}
