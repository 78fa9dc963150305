/*
 * Loads bitmaps by URL or file path through three lookups: a map of soft references keyed by
 * StringUtil.MD5 of the URL, a file of that name in Manager's image cache directory, and a task on
 * a five-thread pool that downloads into that file and decodes it. A hit returns the bitmap and
 * also passes it to the callback at once. A miss returns null and later delivers a non-null result
 * through a Handler on the calling thread. The other methods resize bitmaps and mask them by
 * drawing a shape, then the image with SRC_IN.
 */
package com.zalrinor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageHelper {
	/**
	 * image cache
	 */
	private static final Map<String, SoftReference<Bitmap>> imageCache = Collections.synchronizedMap(
			new HashMap<String, SoftReference<Bitmap>>(25, 0.9F));
	
	/**
	 * the max number of threads to request images
	 */
	private final static ExecutorService pool = Executors.newFixedThreadPool(5);

	/**
	 * load bitmap call back interface
	 * 
	 */
	public static interface ImageCallback {
		/**
		 * This is called directly for memory or disk hits. After a download it is called through
		 * the Handler, and it is skipped when decoding failed.
		 */
		public void imageLoaded(final Bitmap imageBitmap, final String imagePath);
	}

	/**
	 * load bitmap from file or URL
	 * 
	 * @param imageUrl
	 * @param imageCallback
	 * @return
	 */
	public static Bitmap loadBitmap(final String imageUrl,
	        final ImageCallback imageCallback) {
		Bitmap result=null;
		// A null or empty URL returns null without starting work or calling the callback.
		if (imageUrl != null && !imageUrl.equals("")) {
			// search image from cache
			final String cacheId = StringUtil.MD5(imageUrl);
			// Pool tasks write this synchronized map while callers read it. A reference the
			// garbage collector has cleared is removed, so a later stage refills it.
			SoftReference<Bitmap> cached = imageCache.get(cacheId);
			if (cached != null) {
				result = cached.get();
				if (result != null) {
					imageCallback.imageLoaded(result, imageUrl);
					return result;
				} else {
					imageCache.remove(cacheId);
				}
			}
			// search image from local file
			File cacheFile = new File(Manager.getCACHE_IMAGE_DIR() + cacheId);
			// A cache file that exists but decodes to nothing, or to zero width, is deleted so the
			// download rewrites it.
			if (cacheFile.exists()) {
				result = memoryBitmap(Manager.getCACHE_IMAGE_DIR() + cacheId);
				if (result != null && result.getWidth() > 0) {
					imageCache.put(cacheId, new SoftReference<Bitmap>(result));
					imageCallback.imageLoaded(result, imageUrl);
					return result;
				} else {
					deleteCacheFile(cacheId);
				}
			}
			// request image from remote site
			final Handler imageHandler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					if (message.obj != null) {
						imageCallback.imageLoaded((Bitmap) message.obj,
						        imageUrl);
					}
				}
			};
			// Each miss submits its own task, even for a URL already being fetched. At most five
			// tasks run at once, and the rest queue.
			pool.execute(new Runnable() {
				Bitmap bitmap;

				public void run() {
					Message msg = Message.obtain();
					try {
						if (imageUrl.toLowerCase().startsWith("http")) {
							if (Manager.useProxy) {
								// host starts after '://' (http or https); first slash after it
								final int hostStart = imageUrl.indexOf("://") + 3;
								final int slashIndex = imageUrl.indexOf('/', hostStart);
								final URL myFileUrl = new URL(Manager.netProxy
								        + imageUrl.substring(slashIndex));
								final HttpURLConnection conn = (HttpURLConnection) myFileUrl
								        .openConnection();
								conn.setRequestProperty("X-Online-Host",
								        imageUrl.substring(hostStart, slashIndex));
								Manager.getClient().toFile(
								        Manager.getCACHE_IMAGE_DIR() + cacheId,
								        conn.getInputStream());
							} else {
								final URL myFileUrl = new URL(imageUrl);
								Manager.getClient().toFile(
										Manager.getCACHE_IMAGE_DIR() + cacheId,
								        myFileUrl.openStream());
							}
							// Decoding from the file just written lets later calls find the image
							// on disk after its soft reference is cleared.
							bitmap = memoryBitmap(Manager.getCACHE_IMAGE_DIR()
									+ cacheId);
						} else {
							// A non-http path is a local file, decoded as it is.
							bitmap = memoryBitmap(imageUrl);
						}

						// On failure, the map entry and the cache-directory file for this key are
						// removed. For a local path, that file is never the path itself.
						if (bitmap == null || bitmap.getHeight() == 0
						        || bitmap.getWidth() == 0) {
							imageCache.remove(cacheId);
							deleteCacheFile(cacheId);
							msg.obj = null;
						} else {
							imageCache.put(cacheId,
							        new SoftReference<Bitmap>(bitmap));
							msg.obj = bitmap;
							// Clearing the field leaves the message and the soft reference as the
							// only holders of the bitmap.
							bitmap = null;
						}

					} catch (IOException e) {
						imageCache.remove(cacheId);
						deleteCacheFile(cacheId);
						msg.obj = null;
					} finally {
						// This runs in every case, even when an exception other than IOException
						// escapes, so the handler always gets one message. A null obj means no
						// callback.
						imageHandler.sendMessage(msg);
					}
				}
			});
			// A miss always returns null, even if the disk stage left an undecodable bitmap in
			// this variable.
			result = null;
		}
		return result;
	}

	/**
	 * delete the cache file
	 * 
	 * @param cacheId
	 * @return
	 */
	public static boolean deleteCacheFile(String cacheId) {
		File fi = new File(Manager.getCACHE_IMAGE_DIR() + cacheId);
		if (fi.exists()) {
			return fi.delete();
		} else {
			return false;
		}
	}

	/**
	 * create bitmap from file
	 * 
	 * @param filePath
	 * @return
	 */
	public static  Bitmap memoryBitmap(String filePath) {
	    // The first pass only fills outWidth and outHeight. inSampleSize stays at its default, so
	    // the second pass decodes full size, or returns null if the file can't be decoded.
	    BitmapFactory.Options opts = new BitmapFactory.Options();
	    opts.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filePath , opts);
	    opts.inJustDecodeBounds = false;
	    return BitmapFactory.decodeFile(filePath , opts);
	}
	
	/**
	 * A value of -1 turns off either limit. Example: for 1000x800 with a 100000-pixel cap,
	 * lowerBound is ceil(sqrt(8)) = 3. With minSideLength 200, upperBound is min(5, 4) = 4, which
	 * is returned. With 400 it is 2, below 3, so 3 is returned.
	 */
	private static int computeInitialSampleSize(BitmapFactory.Options options,
	        int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		final int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
		        .sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math
		        .floor(w / minSideLength), Math.floor(h / minSideLength));
		if (upperBound < lowerBound) { // return the larger one when there is no
			// overlapping zone.
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	/**
	 * scale bitmap to cover defaultbitmap and cut out its middle in the size
	 * of defaultbitmap
	 * 
	 * @param defaultbitmap
	 * @param bitmap
	 * @return
	 */
	public static Bitmap cutMiddleBitmap(Bitmap defaultbitmap, Bitmap bitmap) {
		int b_width = bitmap.getWidth();
		int b_height = bitmap.getHeight();

		int d_width = defaultbitmap.getWidth();
		int d_height = defaultbitmap.getHeight();

		// The scale makes the image cover the default in both sides. Example: a 100x50 default and
		// a 200x300 source give scale 0.5, a 100x150 image, and a crop starting at y=(150-50)/2=50;
		// a 300x100 source gives scale 0.5, a 150x50 image, and a crop starting at x=25.
		float scale = Math.max((float) d_width / b_width, (float) d_height / b_height);
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		Bitmap scaledbitmap = Bitmap.createBitmap(bitmap, 0, 0, b_width,
		        b_height, matrix, true);
		b_width = scaledbitmap.getWidth();
		b_height = scaledbitmap.getHeight();
		Bitmap resultbitmap = Bitmap.createBitmap(scaledbitmap, (b_width - d_width) / 2,
		        (b_height - d_height) / 2, d_width, d_height);

		Paint paint = new Paint();
		paint.setColor(0xFF424242);
		Bitmap output = Bitmap.createBitmap(defaultbitmap.getWidth(),
		        defaultbitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Rect rect = new Rect(0, 0, defaultbitmap.getWidth(),
		        defaultbitmap.getHeight());
		final RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		// The canvas is cleared to transparent and an opaque rectangle is drawn over all of it.
		// SRC_IN then keeps the image wherever that rectangle has alpha, so the output is an
		// ARGB_8888 copy of the crop.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRect(rectF, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(resultbitmap, rect, rect, paint);
		return output;
	}
	
	
	public static Bitmap getMyWidthBitmap(Bitmap bitmap, int mwidth, int mheight){
		int i_width = bitmap.getWidth();
		int i_height = bitmap.getHeight();
		
		int d_width = mwidth;
		int d_height = mheight;
		
		// Each axis scales on its own, so aspect ratio is lost. For example, 200x100 to 50x50 uses
		// 0.25 across and 0.5 down.
		float scaleWidth = ((float) d_width) / i_width;
		float scaleHeight = ((float) d_height) / i_height;
		
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		
		return Bitmap.createBitmap(bitmap, 0, 0, i_width,
		        i_height, matrix, true);
		
	}

	/**
	 * get bitmap clipped to a round shape in the size of defaultbitmap
	 * 
	 * @param defaultbitmap
	 * @param bitmap
	 * @return
	 */
	public static Bitmap getRoundBitmap(Bitmap defaultbitmap, Bitmap bitmap) {
		Paint paint = new Paint();
		paint.setColor(0xFF424242);
		Bitmap output = Bitmap.createBitmap(defaultbitmap.getWidth(),
		        defaultbitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Rect rect = new Rect(0, 0, defaultbitmap.getWidth(),
		        defaultbitmap.getHeight());
		final RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		// Corner radii as large as the whole width and height turn the mask into the ellipse that
		// fills the bounds.
		canvas.drawRoundRect(rectF, defaultbitmap.getWidth(), defaultbitmap
		        .getHeight(), paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		Bitmap resultbitmap = getMyWidthBitmap(bitmap, defaultbitmap.getWidth(), defaultbitmap.getHeight());
		canvas.drawBitmap(resultbitmap, rect, rect, paint);
		return output;
	}

	/**
	 * create round corner bitmap
	 * 
	 * @param context
	 * @param defaultbitmap
	 * @param bitmap
	 * @return
	 */
	public static Bitmap getRoundCornerBitmap(Context context,
	        Bitmap defaultbitmap, Bitmap bitmap) {
		int w, h;
		// The default bitmap sets the output size, and without a usable one, null is returned. A
		// missing or empty bitmap is replaced by the default.
		if (defaultbitmap != null && defaultbitmap.getWidth() != 0) {
			w = defaultbitmap.getWidth();
			h = defaultbitmap.getHeight();
		} else {
			MLog.w("getRoundCornerBitmap", "defaultbitmap is null");
			return null;
		}
		if (null == bitmap || bitmap.getWidth() == 0) {
			bitmap = defaultbitmap;
		}

		Bitmap output = Bitmap
		        .createBitmap(w, h, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(output);
		float densityMultiplier = context.getResources().getDisplayMetrics().density; 
		final int color = 0xFF424242; 
		final Paint paint = new Paint(); 
		final Rect rect = new Rect(0, 0, w, h); 
		final RectF rectF = new RectF(rect); 
		// The radius is 6 density-independent pixels in device pixels, for example 12 at density
		// 2.0.
		final float roundPx = 6 * densityMultiplier; 
		 
		paint.setAntiAlias(true); 
		canvas.drawARGB(0, 0, 0, 0); 
		paint.setColor(color); 
		 
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint); 
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); 
		Bitmap resultbitmap = getMyWidthBitmap(bitmap, w, h);
		canvas.drawBitmap(resultbitmap, 0, 0, paint); 
		 
		return output; 
	}
}
