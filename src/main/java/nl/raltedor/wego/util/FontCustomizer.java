package nl.raltedor.wego.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class FontCustomizer {
	
		
	/**
	 * fileName is a path relative to the assets folder.
	 */
	public static Typeface getCustomFont (AssetManager assets, String fileName){
		return Typeface.createFromAsset(assets, fileName);
	}
	
	 
}
