/*
 * Routes navigation in the game WebView: command URLs go to ClientEventHandler, some Facebook
 * pages open in an outside viewer and end the process, and the Facebook cancel marker redirects to
 * the game's not-connected page. Page start and finish show and hide IMmaActivity's static loading
 * image and time each load. Start hooks adjust the user agent during the Facebook login, and a
 * finished touch-site page shows a lazily built Cancel button. Load errors, except for the
 * custom-scheme success marker, hide the page and show a dialog that ends the process.
 */
package com.tornedor.imma;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

public class IMmaWebViewClient extends WebViewClient
{

	/**
	 * These are compared by equals or startsWith in shouldOverrideUrlLoading, onPageStarted and
	 * onReceivedError; the fbconnect values are custom-scheme markers, not loadable pages.
	 */
	private static String fbSignupURL = "http://m.facebook.com/r.php";
	private static String fbResetURL = "http://touch.facebook.com/reset.php";
	private static String fbTnCURL = "http://www.facebook.com/terms.php";
	private static String fbExtLoginCURL = "http://www.facebook.com/login.php?next=";
	private static String fbLoginURL = "https://login.facebook.com/login.php";
	private static String fbCancelURL = "fbconnect:cancel";
	private static String fbSucessURL = "fbconnect:success";
	private static String fbCancelRedirectURL = "http://play.example/imma/facebookconnect.php?connected=false";
	private static String fbConnectedRedirectURL = "http://play.example/imma/facebookconnect.php?connected=true";
	private static String fbLoginSubmitURL = "https://login.facebook.com/login.php?";
	private static String fbFeedURL = "http://www.facebook.com/connect/prompt_feed.php";
	private static String fbPermissionURL = "http://www.facebook.com/connect/prompt_permission.php";
	public static String mmaFBURL = "http://apps.facebook.com/mmaprofighter/";
	private static String fbFeedSuccessURL = "fbconnect:success";
	private static String fbInitURL = "init_facebook.php";
	private static String fbAccStatusURL = "account_status.php";
	private static String ringGirlURL = "ring_girls/buypropoints";
	public static final String FACEBOOK_URL = "http://www.facebook.com";
	public static final String FACEBOOK_LOGIN_URL = "http://touch.facebook.com";
    private WebView webview;
    private Activity activity;
    private CookieManager cookieManager;
    public static ProgressDialog myProgressDialog;
    private Button exitButton;
    /**
     * After onPageStarted it holds the start time in ms, and after onPageFinished the elapsed
     * time; for example, a start at 1000 and a finish at 1350 leave 350.
     */
    private long timeTrack = -1;
    
    public IMmaWebViewClient(WebView webview, Activity activity) 
    {
            this.webview = webview;
            this.activity = activity;
            
            // Cookies are accepted so the web login session carries across page loads.
            cookieManager = CookieManager.getInstance();
		    cookieManager.setAcceptCookie(true);
    }
    
    /**
     * Built on first use only. It needs R.id.mainlayout in the activity's content, which exists
     * only in the non-240x320 layout.
     */
    private void setExitButton()
    {
    	exitButton = new Button(activity);
    	exitButton.setText("Cancel");
    	exitButton.setWidth(150);
    	exitButton.setHeight(35);
    	exitButton.setTextSize(16.0f);
    	exitButton.setVisibility(View.INVISIBLE);
    	exitButton.setOnClickListener(new View.OnClickListener() 
    	{
            public void onClick(View v) 
            {
            	// Cancel sends the page to the not-connected redirect rather than stepping back
            	// through history.
            	webview.loadUrl(fbCancelRedirectURL);
            	exitButton.setVisibility(View.INVISIBLE);
            }
        });
    	
    	RelativeLayout mainLayout = (RelativeLayout) activity.findViewById(R.id.mainlayout);
    	LayoutParams exitParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	exitParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	int height = activity.getWindow().getWindowManager().getDefaultDisplay().getHeight();
    	// Places the button near the bottom: a height of 800 gives topMargin 650 and 480 gives
    	// 405, while other heights below 800 keep margin 0 at the top.
    	if(height>=800)
    	{
			exitParam.topMargin = height - 150;
		}
		if(height==480)
    	{
			exitParam.topMargin = height - 75;
		}
    	mainLayout.addView(exitButton, exitParam);
    	
    }
        
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url)
    {
    	if (Constants.PRINT_DEBUG_MSG) 
    	{	
    		System.out.println("IMmaWebViewClient.shouldOverrideUrlLoading");
    		System.out.println("url = "+ url);
    	}
    	
		boolean overrideURL = false;
		
		// For example ".../call?cmd=showAd" splits so that params[1] is "showAd", and a second
		// "cmd=" would cut the command there. Returning true keeps WebView from loading the
		// command URL.
		if(url.contains("call?cmd="))
		{
			String[] params = url.split("cmd=");
			String command = params[1];
			if (Constants.PRINT_DEBUG_MSG) System.out.println("command = "+ command);
			overrideURL = true;
			ClientEventHandler.handleEvent(command);
			
		}
		
		else if(url.equals(fbSignupURL)||url.equals(fbTnCURL)||url.startsWith(fbExtLoginCURL)||url.startsWith(fbResetURL))
		{
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        activity.startActivity(myIntent);
		    
		    System.exit(1);
		}	
		
		else if(url.equals(fbCancelURL))
		{
			// Loads through the activity's static WebView; returning true stops WebView from
			// trying the custom-scheme marker itself.
			IMmaActivity.getWebview().loadUrl(fbCancelRedirectURL);
			overrideURL = true;
		}
		// Commands and the Facebook cancel are handled in-app; other foreign URLs detach this client
		if(!overrideURL&&!url.startsWith("http://play.example/")&&!url.startsWith(FACEBOOK_URL)&&!url.startsWith(FACEBOOK_LOGIN_URL)&&!url.startsWith(fbLoginURL)&&!url.startsWith(mmaFBURL))
		{
			// With the client removed, this class's callbacks, including the loading image and the
			// error dialog, no longer run for later loads.
			webview.setWebViewClient(null);
		}
		
        return overrideURL;
    }
    
    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
    {
    	super.onReceivedError(webView, errorCode, description, failingUrl);
    	
    	if (Constants.PRINT_DEBUG_MSG) 
    	{
    		System.out.println("IMmaWebViewClient.onReceivedError");
    		System.out.println("description = "+ description);
    		System.out.println("failingUrl = "+ failingUrl);
    	}
    	
    	// The success marker uses a custom scheme that WebView cannot load, so its error is
    	// expected and must not trigger the exit dialog.
    	if(!failingUrl.equals(fbSucessURL))
    	{
    		checkNetworkNotAvailable();
    	}
    }
    
    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap)
    {
    	if (Constants.PRINT_DEBUG_MSG) 
    	{
    		System.out.println("IMmaWebViewClient.onPageStarted");
    		System.out.println("url = "+ url);
    	}
    	
    	// After a successful connect the agent change is undone and the Cancel button hidden;
    	// exitButton stays null until a touch-site page has finished.
    	if(url.startsWith(fbConnectedRedirectURL))
    	{
    		JavaScriptInterface.resetUserAgent();
    		
    		if(exitButton!=null)
        	{
        		exitButton.setVisibility(View.INVISIBLE);
        	}
    	}
    	else if(url.startsWith(fbLoginSubmitURL))
    	{
    		String userAgent = webview.getSettings().getUserAgentString();
    		
    		// The contains check keeps repeated login submits from appending the tag twice.
    		if(!userAgent.contains(" iPhone"))
    		{
    			userAgent += " iPhone";
    			webview.getSettings().setUserAgentString(userAgent);
    		}
    	}
		
        super.onPageStarted(webView, url, bitmap);
        
        // Every page start shows the loading image, and onPageFinished hides it again.
        timeTrack = System.currentTimeMillis();
        IMmaActivity.enableLoadingbar();
    }
    
    protected void checkNetworkNotAvailable() 
    {
    	
		if (Constants.PRINT_DEBUG_MSG) 
    	{
    		System.out.println("IMmaWebViewClient.checkNetworkNotAvailable");
    		System.out.println("Not Available");
    	}
		// The page is hidden behind the dialog, and OK ends the process with System.exit(1).
		webview.setVisibility(View.INVISIBLE);
		
		final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle("Sorry!");
        alertDialog.setMessage("No network available. Could not connect to server. You must have access to the internet to use this application.");
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
        {
              public void onClick(DialogInterface dialog, int id) 
              {
                    System.exit(1);
              }
        });
        alertDialog.show();
    }
    
    @Override
    public void onPageFinished(WebView view, String url)
    {
		if(Constants.PRINT_DEBUG_MSG) 
        {
        	System.out.println("IMmaWebViewClient.onPageFinished");
            System.out.println("url1 = "+ url);
          
        }
		timeTrack = System.currentTimeMillis() - timeTrack;
		if(Constants.PRINT_DEBUG_MSG) System.out.println("timeTrack = "+timeTrack);
		IMmaActivity.disableLoadingbar();
		
		// Only touch-site pages get the Cancel button; it is built the first time and only shown
		// again after that.
		if(url.startsWith("http://touch.facebook.com"))
		{
			
			if(exitButton == null)
			{
				setExitButton();
			}
			exitButton.setVisibility(View.VISIBLE);
		}
       
		super.onPageFinished(view, url);

    }
}
