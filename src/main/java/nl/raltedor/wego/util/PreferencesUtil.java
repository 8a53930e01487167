/*
 * Keeps a provider's settings in SharedPreferences and turns its configured image names into
 * bitmaps. save writes a ProviderPreferences under fixed keys, isNewVersion compares an incoming
 * version with the stored one, and resetApp and saveDefaults clear or reset those keys. The image
 * getters read a base URL and a file name from the same preferences. When both have text,
 * downloadAndSaveImage returns the copy in the app's private files if there is one, and otherwise
 * downloads and stores it; when either lacks text, a bundled drawable is decoded. Every decode
 * here passes the one OPTIONS instance, so images come back downsampled.
 */
package nl.raltedor.wego.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import nl.raltedor.wego.R;
import nl.raltedor.wego.model.ProviderPreferences;

public class PreferencesUtil {
	private final static String LOG_TAG = "PreferencesUtil";

	private final static BitmapFactory.Options OPTIONS = new BitmapFactory.Options();
	
	static {
		// A sample size of 4 decodes at a quarter of the width and height, so a 1080x1920 image
		// becomes 270x480, one sixteenth of the pixels. OPTIONS is static, so this applies to
		// every decode in this class, set once when the class loads.
		OPTIONS.inSampleSize = 4;
	}

	public static final boolean isWeGo(SharedPreferences sp) {
		boolean retval = false;
		String providerId = null;
		// Reading with getString throws ClassCastException when the key holds an int, so the catch
		// retries with getInt; a negative int, including the -1 default for a missing key, leaves
		// providerId null.
		try {
			providerId = sp.getString("paramProviderId", null);
		} catch (ClassCastException cce) {
			// Older installs stored the provider id as an int
			int id = sp.getInt("paramProviderId", -1);
			if (id >= 0) {
				providerId = "" + id;
			}
		}
		// Calling equalsIgnoreCase on the literal keeps a null providerId from throwing; null, or
		// any id other than "1", gives false.
		if ("1".equalsIgnoreCase(providerId)) {
			retval = true;
		}
		return retval;
	}
	
	/**
	 * Same read as isWeGo, including the int fallback, but it matches the id "6469".
	 */
	public static final boolean isSrail(SharedPreferences sp) {
		boolean retval = false;
		String providerId = null;
		try {
			providerId = sp.getString("paramProviderId", null);
		} catch (ClassCastException cce) {
			// Older installs stored the provider id as an int
			int id = sp.getInt("paramProviderId", -1);
			if (id >= 0) {
				providerId = "" + id;
			}
		}
		if ("6469".equalsIgnoreCase(providerId)) {
			retval = true;
		}
		return retval;
	}
	
	public static final boolean isPublishLocationEnabled(SharedPreferences sp) {
		// The isSrail check comes first, so for provider "6469" publishing is on even when the
		// stored flag is false or absent.
		return isSrail(sp) || sp.getBoolean("PARAM_PUBLISH_MY_LOCATION", false);
	}
	
	public static final boolean isTypeOfUseRelevant(SharedPreferences sp) {
		return sp.getBoolean("PARAM_IS_TYPE_OF_USE_RELEVANT", false);
	}
	
	public static final boolean showExploreScreen(SharedPreferences sp) {
		// Defaults to true, so the screen is shown until false has been stored.
		return sp.getBoolean("PARAM_SHOW_EXPLORE_SCREEN", true);
	}
	
	/**
	 * Removing PARAM_VERSION makes a later isNewVersion call see the -1 default and report any
	 * version of 0 or more as new. Keys not listed, such as PARAM_PUBLISH_MY_LOCATION, are left as
	 * they are. commit writes synchronously and its boolean result is ignored.
	 */
	public static final void resetApp(SharedPreferences sp) {
		SharedPreferences.Editor editor = sp.edit();
		editor.remove("paramProviderId");
		editor.remove("PARAM_APPLICATION_CODE_BMU");
		editor.remove("PARAM_NAMESPACE_BMU");
		editor.remove("PARAM_IMAGE_URL");
		editor.remove("PARAM_VERSION");
		editor.remove("PARAM_LOGO_NAVIGATION_BAR");
		editor.remove("PARAM_BACKGROUND");
		editor.remove("PARAM_BACKGROUND_LOGIN");
		editor.remove("PARAM_SPLASH_SCREEN");
		editor.remove("PARAM_IS_TYPE_OF_USE_RELEVANT");
		editor.commit();
	}
	
	/**
	 * Every field goes through one editor and one commit, so the new values land together.
	 */
	public static final void save(SharedPreferences sp, ProviderPreferences pp, Context context) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("paramProviderId", pp.getProviderId());
		editor.putInt("PARAM_VERSION", pp.getVersion());
		editor.putString("PARAM_APPLICATION_CODE_BMU", pp.getApplicationCodeBmu());
		editor.putString("PARAM_NAMESPACE_BMU", pp.getNamespaceBmu());
		editor.putString("PARAM_IMAGE_URL", pp.getImageUrl());
		editor.putString("PARAM_LOGO_NAVIGATION_BAR", pp.getLogoNavigationBar());
		editor.putString("PARAM_BACKGROUND", pp.getBackground());
		editor.putString("PARAM_BACKGROUND_LOGIN", pp.getBackgroundLogin());
		editor.putString("PARAM_SPLASH_SCREEN", pp.getSplashScreen());
		editor.putBoolean("PARAM_IS_TYPE_OF_USE_RELEVANT", pp.isTypeOfUseRelevant());
		editor.commit();
	}

	/**
	 * Sets the provider back to "1" with the same BMU values that getApplicationCodeBmu and
	 * getNamespaceBmu return as defaults, and drops the image names so the image getters use
	 * bundled drawables; unlike resetApp it keeps PARAM_VERSION.
	 */
	public static final void saveDefaults(SharedPreferences sp) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("paramProviderId", "1");
		editor.putString("PARAM_APPLICATION_CODE_BMU", "WeGo-Public");
		editor.putString("PARAM_NAMESPACE_BMU", "Wego");
		editor.remove("PARAM_IMAGE_URL");
		editor.remove("PARAM_LOGO_NAVIGATION_BAR");
		editor.remove("PARAM_BACKGROUND");
		editor.remove("PARAM_BACKGROUND_LOGIN");
		editor.remove("PARAM_SPLASH_SCREEN");
		editor.remove("PARAM_IS_TYPE_OF_USE_RELEVANT");
		editor.commit();
	}

	public static final String getApplicationCodeBmu(SharedPreferences sp) {
		return sp.getString("PARAM_APPLICATION_CODE_BMU", "WeGo-Public");
	}
	
	public static final String getNamespaceBmu(SharedPreferences sp) {
		return sp.getString("PARAM_NAMESPACE_BMU", "Wego");
	}
	
	public static final boolean isNewVersion(SharedPreferences sp,	ProviderPreferences pp) {
		boolean retval = false;
		// A missing PARAM_VERSION reads as -1. Example: stored 3 and pp version 4 gives true;
		// equal versions give false.
		if (pp.getVersion() > sp.getInt("PARAM_VERSION", -1)) {
			retval = true;
		}
		return retval;
	}

    /**
     * Resolves imageName inside the app's private files directory, so it must be a plain name
     * without path separators. It returns null when the file is absent, when decoding fails, or
     * after an exception has been logged.
     */
    public static Bitmap loadImageFromStorage(Context context, String imageName) {
    	Bitmap bMap = null;
    	try {
            File filePath = context.getFileStreamPath(imageName);
            if (filePath.exists()) {
                bMap = BitmapFactory.decodeFile(filePath.getAbsolutePath(), OPTIONS);
            }
    	} catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
    	}
        return bMap;
    }

    /**
     * Checks the same private location that loadImageFromStorage and downloadAndSaveImage use.
     */
    public static boolean exists(Context context, String fileName) {
        File filePath = context.getFileStreamPath(fileName);
        return  filePath.exists();
    }

    public static Bitmap downloadAndSaveImage(Context context, String urlPath, String imageName) {
    	// A stored file wins, so the server is not asked again while a file with this name exists;
    	// deleteImageFromStorage removes it.
    	Bitmap retVal = loadImageFromStorage(context, imageName);
    	if (retVal == null) {
    		try {
    			// Example: urlPath "host/images" with imageName "logo.png" requests
    			// "host/images/logo.png"; a trailing slash on urlPath yields a double slash.
    			URL url = new URL(urlPath + "/" + imageName);
		    	URLConnection conection = url.openConnection();
				int contentLength = conection.getContentLength();
				// A negative length means no usable Content-Length; the loop needs an exact
				// target, so such responses are abandoned.
				if (contentLength < 0) {
				  throw new IOException("file size error.");
				}
				InputStream inputStream = new BufferedInputStream(conection.getInputStream());
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				int bytesRead = 0;
				int totalBytesRead = 0;
				while (totalBytesRead < contentLength) {
				  // Each read asks for at most the bytes still expected, so the buffer never grows
				  // past contentLength. Example: 20000 bytes arrive in reads of up to 8192, 8192
				  // and 3616.
				  bytesRead = inputStream.read(chunk, 0, Math.min(chunk.length, contentLength - totalBytesRead));
				  if (bytesRead == -1)
				    break;
				  buffer.write(chunk, 0, bytesRead);
				  totalBytesRead += bytesRead;
				}
				inputStream.close();
				// A stream that ends early leaves totalBytesRead short; throwing here keeps a
				// partial image out of the file store.
				if (totalBytesRead != contentLength) {
				  throw new IOException("Only read " + totalBytesRead + " bytes; Expected " + contentLength + " bytes");  
				}
		    	FileOutputStream fos = context.openFileOutput(imageName, Context.MODE_PRIVATE);
		    	fos.write(buffer.toByteArray());
		    	fos.close();
		    	// Reloading from the file, instead of decoding the buffer, gives the same
		    	// downsampled result as a stored-file hit; if the bytes do not decode, null is
		    	// returned while the file stays on disk.
		    	retVal = loadImageFromStorage(context, imageName);
			} catch (MalformedURLException mue) {
				Log.e(LOG_TAG, mue.getMessage(), mue);
			} catch (IOException ioe) {
				Log.e(LOG_TAG, ioe.getMessage(), ioe);
			}
    	}
    	return retVal;
    }

    public static void deleteImageFromStorage(Context context, String imageName) {
    	try {
            File filePath = context.getFileStreamPath(imageName);
            // delete returns false, without throwing, when the file is missing, so that case is
            // logged too.
            if(!filePath.delete()){
            	Log.e(LOG_TAG, imageName + " could not be deleted.");
            }
    	} catch(Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
    	}
    }
	
	public static Bitmap getLogoNavigationBar(SharedPreferences sp, Context context) {
		final String url = sp.getString("PARAM_IMAGE_URL", null);
		final String path = sp.getString("PARAM_LOGO_NAVIGATION_BAR", null);
		// Both the base URL and the file name must pass hasText; otherwise the bundled logo is
		// decoded.
		if (StringUtils.hasText(url) && StringUtils.hasText(path)) {
			return downloadAndSaveImage(context, url, path);
		} else {
			return BitmapFactory.decodeResource(context.getResources(),	R.drawable.navigation_logo, OPTIONS);
		}
	}
	
	public static Bitmap getBackground(SharedPreferences sp, Context context) {
		Bitmap bitmap = null;
		final String url = sp.getString("PARAM_IMAGE_URL", null);
		final String path = sp.getString("PARAM_BACKGROUND", null);
		if (StringUtils.hasText(url) && StringUtils.hasText(path)) {
			bitmap = downloadAndSaveImage(context, url, path);
		} else {
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch; when it
			// fires, null is returned. The download branch has no such catch.
			try {
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.background_app, OPTIONS);
			} catch (OutOfMemoryError oom) {
				Log.e(LOG_TAG, oom.getMessage());
			}
		}
		return bitmap;
	}

	public static Bitmap getBackgroundReserve(SharedPreferences sp, Context context) {
		Bitmap bitmap = null;
		final String url = sp.getString("PARAM_IMAGE_URL", null);
		// Reads PARAM_BACKGROUND_RESERVE, a key that save, saveDefaults and resetApp here never
		// write or remove.
		final String path = sp.getString("PARAM_BACKGROUND_RESERVE", null);
		if (StringUtils.hasText(url) && StringUtils.hasText(path)) {
			bitmap = downloadAndSaveImage(context, url, path);
		} else {
			try {
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.background_reserve,	OPTIONS);
			} catch (OutOfMemoryError oom) {
				Log.e(LOG_TAG, oom.getMessage());
			}
		}
		return bitmap;
	}
	
	public static Bitmap getBackgroundLogin(SharedPreferences sp, Context context) {
		final String url = sp.getString("PARAM_IMAGE_URL", null);
		final String path = sp.getString("PARAM_BACKGROUND_LOGIN", null);
		if (StringUtils.hasText(url) && StringUtils.hasText(path)) {
			return downloadAndSaveImage(context, url, path);
		} else {
			return BitmapFactory.decodeResource(context.getResources(),	R.drawable.background_login, OPTIONS);
		}
	}

	public static Bitmap getSplashScreen(SharedPreferences sp, Context context) {
		Bitmap bitmap = null;
		final String url = sp.getString("PARAM_IMAGE_URL", null);
		final String path = sp.getString("PARAM_SPLASH_SCREEN", null);
		if (StringUtils.hasText(url) && StringUtils.hasText(path)) {
			bitmap = downloadAndSaveImage(context, url, path);
		} else {
			try {
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.splash_screen, OPTIONS);
			} catch(OutOfMemoryError oom) {
				// Logged at debug level, unlike the error level in the other getters; null is
				// returned.
				Log.d(LOG_TAG, oom.getMessage());
			}
		}
		return bitmap;
	}
}
