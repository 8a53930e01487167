package nl.raltedor.wego.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class FontCustomizer {
	
		
	/**
	 * Filename is a path relative to the assets folder.
	 */
	public static Typeface getCustomFont (AssetManager assets, String Filename){
		Typeface customFont = Typeface.createFromAsset(assets, Filename);
		return customFont;
	}
	
	 
}
