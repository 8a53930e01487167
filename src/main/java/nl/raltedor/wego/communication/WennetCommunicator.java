/*
 * getPreferences fetches one provider's settings from the CMS with a blocking HTTP GET, parses the
 * body as JSON before it looks at the status, and copies each known field into a new
 * ProviderPreferences. A missing string field becomes null, a missing version becomes 0 and a
 * missing typeOfUseRelevant becomes false, so callers must allow for absent settings.
 */
package nl.raltedor.wego.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import nl.raltedor.wego.WeGoException;
import nl.raltedor.wego.model.ProviderPreferences;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Client of the provider CMS (Wennet), which hands out the settings of a provider.
 */
public class WennetCommunicator {
	private static final String LOG_TAG = "WennetCommunicator";
	public static final String CMS_URI = System.getProperty("wego.cms.url", "https://www.wego.nu/cms");

	private static WennetCommunicator instance;

	private WennetCommunicator() {
	}

	public static synchronized WennetCommunicator getInstance(SharedPreferences prefs, Context context) {
		if (instance == null) {
			instance = new WennetCommunicator();
		}
		return instance;
	}

	/**
	 * An unknown provider or a failed request is thrown with a readable message.
	 */
	public ProviderPreferences getPreferences(String providerId) throws WeGoException {
		JSONObject json;
		int status;
		try {
			Log.d(LOG_TAG, "getPreferences " + providerId);
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(CMS_URI + "/provider/" + providerId));
			status = response.getStatusLine().getStatusCode();
			// The body is parsed even when the status is an error, so an error reply must still be
			// JSON. A body that is not JSON fails here and is thrown as WeGoException.
			json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (Exception e) {
			throw new WeGoException(e.getMessage(), e);
		}
		if (status != 200) {
			// Uses the server's error text when it is given, otherwise text such as "HTTP 404".
			throw new WeGoException(json.optString("error", "HTTP " + status));
		}

		ProviderPreferences pp = new ProviderPreferences();
		// Falls back to the requested id when the reply leaves it out.
		pp.setProviderId(json.optString("providerId", providerId));
		pp.setName(json.optString("name", null));
		pp.setVersion(json.optInt("version"));
		pp.setNamespaceBmu(json.optString("namespaceBmu", null));
		pp.setApplicationCodeBmu(json.optString("applicationCodeBmu", null));
		pp.setImageUrl(json.optString("imageUrl", null));
		pp.setBackground(json.optString("background", null));
		pp.setBackgroundLogin(json.optString("backgroundLogin", null));
		pp.setSplashScreen(json.optString("splashScreen", null));
		pp.setLogoLarge(json.optString("logoLarge", null));
		pp.setLogoSmall(json.optString("logoSmall", null));
		pp.setLogoNavigationBar(json.optString("logoNavigationBar", null));
		pp.setFontnameBold(json.optString("fontnameBold", null));
		pp.setGaProjectId(json.optString("gaProjectId", null));
		pp.setTypeOfUseRelevant(json.optBoolean("typeOfUseRelevant"));
		return pp;
	}
}
