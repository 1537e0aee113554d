/*
 * Intercepts links clicked in a WebView and hands some of them to other apps instead of loading
 * them. Links with the syrirex_link prefix are unwrapped and sent as a WhatsApp share, an email
 * share or a plain view intent. Links with the syrirex: or radarprice: scheme go straight to a
 * view intent. Both paths start activities through the stored context.
 */
package syrirex.price.scanner.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebViewClientAdapted extends WebViewClient {
	
	/**
	 * Set only by the one-argument constructor; the empty constructor leaves it null, and every
	 * intercepted link goes through it.
	 */
	private Context ctx;
	
	public WebViewClientAdapted(Context cntx) {
		ctx = cntx;
	}
	
	public WebViewClientAdapted() {
	}
	
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

    	// Returning true tells the WebView the link was handled here and must not load; all other
    	// URLs return false and load normally.
    	boolean overr = false;

    	// Links wrapped with this prefix are opened outside the WebView
    	if (url.startsWith("http://syrirex_link--")) {
    		overr = true;
    		String actualUrl = url.substring("http://syrirex_link--".length());
    		
    		// Restores the colon in a wrapped web address; replace swaps every "http//" in the
    		// string, not just the leading one.
    		if (actualUrl.startsWith("http//")) {
    			actualUrl = actualUrl.replace("http//", "http://");
    		}
			
			Intent shareIntent = null;
    		
    		if (actualUrl.startsWith("whatsapp//")) {
    			// Takes everything after the first "text="; without "text=" the text is empty.
    			String urlDecode = actualUrl.contains("text=") ? actualUrl.substring(actualUrl.indexOf("text=") + "text=".length()) : "";
    			try {
    				// Example: a tail of "hola%20mundo" becomes "hola mundo", and a "+" also
    				// decodes to a space. UTF-8 is a standard charset, so the empty catch is not
    				// reached in practice.
    				urlDecode = URLDecoder.decode(urlDecode, "UTF-8");
    			} catch (UnsupportedEncodingException e1) {
    			}
    			shareIntent = new Intent(Intent.ACTION_SEND);
    		    shareIntent.putExtra(Intent.EXTRA_TEXT, urlDecode);
    		    shareIntent.setType("text/plain");
    		    // Restricting the package sends the text to WhatsApp alone; if it is not
    		    // installed, startActivity throws ActivityNotFoundException, caught below.
    		    shareIntent.setPackage("com.whatsapp");
    		} else if (actualUrl.startsWith("mailto/")) {
    			shareIntent = new Intent(Intent.ACTION_SEND);
    			String urlDecode = actualUrl.contains("text=") ? actualUrl.substring(actualUrl.indexOf("text=") + "text=".length()) : "";
    			try {
    				urlDecode = URLDecoder.decode(urlDecode, "UTF-8");
    			} catch (UnsupportedEncodingException e1) {
    			}
    			shareIntent.putExtra(Intent.EXTRA_TEXT, urlDecode);
    			// message/rfc822 lets the system offer email apps; the text after "text=" becomes
    			// the body and no recipient is set.
    			shareIntent.setType("message/rfc822");
    		} else {
    			// Any other unwrapped link, such as a restored web address, opens in whatever app
    			// handles it.
    			shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(actualUrl));
    		}
    		
    		try {
				ctx.startActivity(shareIntent);
			} catch (ActivityNotFoundException e) {
				Log.e("Error", e.getMessage());
			}
    		
    	} else if (url.startsWith("syrirex:") || url.startsWith("radarprice:")) {
    		overr = true;
    		// The full URL, scheme included, is passed on so an activity registered for that
    		// scheme can handle it.
    		Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			ctx.startActivity(appIntent);
    	}
    	return overr;
    }
    
}
