/*
 * Hosts the game as a full-screen web page. onCreate builds a WebView, with a centred spinning
 * loading image unless the screen is 240x320. It rejects screens under 480 pixels high and OS
 * releases 1.1, 1.5 and 1.6; otherwise it wires the page client, an alert handler, the JavaScript
 * bridge and a main-thread Handler, then loads the start page. A background thread probes the game
 * server and reports failure to that Handler, which also takes ad, transaction-view and
 * return-to-page flags sent in a Bundle. Payment panels report back through onActivityResult,
 * which shows the outcome and, on OK, records the purchase and loads a feedback page.
 */
package com.tornedor.imma;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.boku.mobile.api.Result;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class IMmaActivity extends Activity 
{
	/**
	 * Captured as a final field so the anonymous dialog listeners below can hand the activity to
	 * AlertDialog.Builder.
	 */
	final Context context = this;
	/**
	 * Static and set at the start of onCreate; isQvga, hasLowResolution and setUserAgent all read
	 * it, so none of them may run before that assignment.
	 */
	private static Window window;
    /**
     * Static so IMmaWebViewClient and other classes can reach the page through getWebview without
     * an activity instance; reassigned on every onCreate.
     */
    private static WebView webview;
    public static IMmaWebViewClient iMmaWebViewClient;
    /**
     * Created only on screens other than 240x320; the static enable/disable helpers assume it
     * exists.
     */
    static ImageView loadImg;
    
    /**
     * The loading image's background, started once by Starter and never stopped; only visibility
     * changes after that.
     */
    AnimationDrawable frameAnimation;
    JavaScriptInterface jsInterface;
    /**
     * Created in setHandler on the main thread during onCreate, so handleMessage runs there; it
     * stays null when a device check ends in showMessageAndExit, because setHandler is never
     * reached.
     */
    private Handler aHandler;
    /**
     * Posted to loadImg so the frame animation starts only after the view is attached; starting an
     * AnimationDrawable during onCreate has no visible effect.
     */
    class Starter implements Runnable {
    	public void run() {
    		frameAnimation.start();
    	}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    
        // The no-title feature must be requested before any setContentView call, and setWebView
        // makes those calls, so this step has to come first or requestFeature throws.
        window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setWebView();
        // Runs after setWebView so that aHandler, created there, already exists when the probe
        // thread reports a failure.
        checkNetworkConnectivity();
    }

    private void checkNetworkConnectivity() {
    	
		// The blocking connect runs off the main thread so the UI does not freeze; its result
		// returns only through aHandler.
		new Thread(new Runnable() 
		{
			public void run() 
			{
		        boolean isNetworkAvailable = false;
		        
		        try {
		            URL url = new URL("http://play.example/");
		            HttpURLConnection urlc = (HttpURLConnection) url
		                    .openConnection();
		            urlc.setRequestProperty("Connection", "close");
		            // 10 * 1000 gives a 10000 ms limit on the connect phase only; reading the
		            // response has no timeout set here.
		            urlc.setConnectTimeout(10 * 1000);
		            urlc.connect();
		            // Only status 200 counts as reachable; any other code, or an exception thrown
		            // in the try block, leaves the flag false.
		            if (urlc.getResponseCode() == 200) {
		                isNetworkAvailable = true;
		            }
		            urlc.disconnect();
		        } catch (MalformedURLException e1) {
		        } catch (IOException e) {
		        }
		        
		        if(!isNetworkAvailable)
		        {
		        	System.out.println("No Network");
		        	
		        	// Views cannot be touched from this thread, so the failure travels as a
		        	// "showNoNetworkMsg" flag that handleMessage turns into the exit dialog on the
		        	// main thread.
		        	Message aMessage =new Message();
					Bundle aBundle =new Bundle();
					aBundle.putString("showNoNetworkMsg", "true");
					aMessage.setData(aBundle);
					// No handler when the device check has already turned the device away
					if(aHandler != null) aHandler.sendMessage(aMessage);
		        }
		        else
		        {
		        	System.out.println("Network available");
		        }
			}
		}).start();
	}
    
	private void setWebView() 
    {
        // A 240x320 screen gets a bare WebView and no loading image; since its height of 320 is
        // under 480, hasLowResolution below always sends it to the exit dialog.
        if(!isQvga())
        {
        	// The layout is inflated first so mainlayout can be found; the WebView and spinner are
        	// then added in code, the spinner last so it draws above the page.
        	setContentView(R.layout.main);
        	RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.mainlayout); 
        	
	        webview = new WebView(this);
	        loadImg = new ImageView(this);
	        setLoadingBar();
	        
	        LayoutParams WebParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	    	relativeLayout.addView(webview, WebParam);
	    	
	    	LayoutParams LoadParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    	LoadParam.addRule(RelativeLayout.CENTER_IN_PARENT);
	    	relativeLayout.addView(loadImg, LoadParam);
	    	
	    	// The same RelativeLayout, now holding both children, becomes the content;
	    	// goBackToWebView later restores it through the WebView's parent.
	    	setContentView(relativeLayout);
        }
        else
        {
        	webview = new WebView(this);
        }
        
        webview.setHorizontalScrollBarEnabled(false);
        webview.setVerticalScrollBarEnabled(false);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSupportZoom(false);
		webview.setFocusable(true);
		webview.requestFocus();
		// The cache and history are cleared and LOAD_NO_CACHE is set, so every start fetches fresh
		// pages from the server.
		webview.clearCache(true);
		webview.clearHistory();
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		// A rejected device gets only a dialog: no client, bridge, Handler or start page is set
		// up, and OK finishes the activity.
		if(hasLowResolution())
        {
        	showMessageAndExit("This application is not suitable for your device resolution.");
        }
        else if(hasLowerOS())
        {
        	showMessageAndExit("This application is not suitable for your device firmware version.");
        }
        else
        {
	        iMmaWebViewClient = new IMmaWebViewClient(webview, this);
	        webview.setWebViewClient(iMmaWebViewClient);
	        
	        // Replaces page alert() calls with native dialogs; returning true tells WebView that
	        // the alert is handled here.
	        webview.setWebChromeClient(new WebChromeClient() 
	        {
	        	public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
	        	{
	        		// An alert containing the update text offers a store search. Neither button
	        		// confirms result, because both of them finish the activity.
	        		if(message.contains("A new version of MMA Pro Fighter is available"))
	        		{
	        			new AlertDialog.Builder(context)
	        			.setMessage(message)
	        			.setPositiveButton("Install", new AlertDialog.OnClickListener() 
	        			{
	        				public void onClick(DialogInterface dialog, int which) 
	        				{
	        					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.tornedor.imma"));
	        					startActivity(intent);
	        					IMmaActivity.this.finish();
	        				}
	        			})
	        			
	        			 .setNegativeButton("Quit", new AlertDialog.OnClickListener() 
		    			 {
	                          public void onClick(DialogInterface dialog, int which) 
	                          {
	                        	  IMmaActivity.this.finish();
	                          }
	                         }) 
	        			.setCancelable(false)
	        			.create()
	        			.show();
	        		}
	        		        		
	        		else
	        		{
	        			// Any other alert shows in a non-cancelable dialog until OK calls
	        			// result.confirm(), which lets the page's script continue.
	        			new AlertDialog.Builder(context)
		    			.setMessage(message)
		    			.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() 
		    			{
		                         public void onClick(DialogInterface dialog, int which) 
		                         {
		                           result.confirm();
		                         }
		                       })
		                 .setCancelable(false)
		                 .create()
		                 .show();	
	        		}
	                       
	                return true;
	        	}
	        	
	        });
	        
	        // The event handler and the bridge are set up before loadUrl, so command URLs and
	        // bridge calls from the first page find them ready.
	        ClientEventHandler.init(this);
	        
	        jsInterface = new JavaScriptInterface(this);
	        
	        jsInterface.triggerPayPalInit();
	        
	        FederalInterface.baseContext = this;
	        // Page scripts reach the bridge under the global name jsInterface.
	        webview.addJavascriptInterface(jsInterface, "jsInterface");
	        setUserAgent();
	        // Runs before loadUrl and before checkNetworkConnectivity starts its thread, so
	        // messages from the page or the probe have a Handler.
	        setHandler();
	        webview.loadUrl("http://play.example/imma/logo.php?androidAppVersion="+Constants.APP_VERSION);
        }
        
	}
	
	
	private void setLoadingBar() 
	{
		loadImg.setBackgroundResource(R.drawable.spin_animation);
		// The spinner starts hidden but animating; enableLoadingbar and disableLoadingbar only
		// toggle its visibility.
		loadImg.setVisibility(View.INVISIBLE);
	    frameAnimation = 
	    (AnimationDrawable) loadImg.getBackground();
	    loadImg.post(new Starter());
	}
	
	/**
	 * Called from IMmaWebViewClient.onPageStarted and the payment OK buttons; it needs loadImg,
	 * which exists only on screens other than 240x320.
	 */
	protected static void enableLoadingbar()
	{
		if(!loadImg.isShown())
		{
			loadImg.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Called from onPageFinished; it hides the image without stopping the animation.
	 */
	protected static void disableLoadingbar()
	{
		loadImg.setVisibility(View.INVISIBLE);
	}
	
	private boolean hasLowResolution() 
	{
		// Pixel height in the current orientation; for example 320 returns true and 480 returns
		// false.
		return window.getWindowManager().getDefaultDisplay().getHeight()<480;
	}


	private boolean hasLowerOS() 
	{
		// The match is on exact strings, so only the releases "1.1", "1.5" and "1.6" are rejected.
		if(Build.VERSION.RELEASE.equals("1.6") || Build.VERSION.RELEASE.equals("1.5") || Build.VERSION.RELEASE.equals("1.1"))
		{
			return true;
		}
		else return false;
	}


	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// If the player is playing, pause it
		if (JavaScriptInterface.player != null)
		{
			if (JavaScriptInterface.player.isPlaying()) 
			{
				JavaScriptInterface.player.pause();
			}
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// When the bridge has set isTapjoyLaunched, the page reloads once on return, and clearing
		// the flag keeps later resumes from reloading.
		if (JavaScriptInterface.isTapjoyLaunched) 
		{
			JavaScriptInterface.isTapjoyLaunched = false;
			webview.reload();
		}	
		
		// If the player was started, resume it
		if (JavaScriptInterface.player != null) 
		{
			// A position of 0 means the player never advanced, for example it was prepared but not
			// started, so it is left alone.
			if (JavaScriptInterface.player.getCurrentPosition() != 0) 
			{
				JavaScriptInterface.player.start();
			}
		}
	}
	
	private void showMessageAndExit(String message) {
		// OK finishes the activity; used both for rejected devices and for a failed network probe.
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Sorry!");
        alertDialog.setMessage(message);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, final int id) {
	        	  IMmaActivity.this.finish();
              }
        });
        alertDialog.show();
		
	}
	
	private void setHandler()
	{
		// Each key is tested on its own, so one message can carry several flags. A missing key
		// yields null and is skipped, and values other than "true" or "false" do nothing. Every
		// message must carry a Bundle, because peekData is dereferenced directly.
		aHandler = new Handler() 
    	{
    		public void handleMessage(Message m) 
    		{
    			if(m.peekData().getString("showGoogleAdd")!= null)
    	    	{
    	    		if(m.peekData().getString("showGoogleAdd").equals("true"))
    	    		{
    	    			jsInterface.setGoogleAdd();
    	    		}
    	    		else if(m.peekData().getString("showGoogleAdd").equals("false"))
    	    		{
    	    			jsInterface.resetGoogleAdd();
    	    		}
    	    	}
    			
    			if(m.peekData().getString("showInnerActiveAdd")!= null)
    	    	{
    	    		if(m.peekData().getString("showInnerActiveAdd").equals("true"))
    	    		{
    	    			jsInterface.setInnerActiveAdd();
    	    		}
    	    		else if(m.peekData().getString("showInnerActiveAdd").equals("false"))
    	    		{
    	    			jsInterface.resetInnerActiveAdd();
    	    		}
    	    	}
    			
    			if(m.peekData().getString("showTransactionView")!= null)
    	    	{
    	    		if(m.peekData().getString("showTransactionView").equals("true"))
    	    		{
    	    			jsInterface.enableTransactionView();
    	    		} 
    	    	}
    			
    			if(m.peekData().getString("goBackToWebView")!= null)
    	    	{
    	    		if(m.peekData().getString("goBackToWebView").equals("true"))
    	    		{
    	    			// Restores the page after another view replaced the content; on
    	    			// non-240x320 screens the WebView's parent is the RelativeLayout that also
    	    			// holds the spinner.
    	    			setContentView(isQvga() ? webview : (View) webview.getParent());
    	    		}   
    	    	}
    			
    			if(m.peekData().getString("showNoNetworkMsg")!= null)
    	    	{
    	    		if(m.peekData().getString("showNoNetworkMsg").equals("true"))
    	    		{
    	    			showMessageAndExit("No network available. Could not connect to server. You must have access to the internet to use this application.");
    	    		}   
    	    	}
    		}
    	};
	}
	
	private boolean isQvga() 
	{
		return window.getWindowManager().getDefaultDisplay().getHeight()==320 && window.getWindowManager().getDefaultDisplay().getWidth()==240;
	}
	
	private void setUserAgent()
	{
		// Only heights 480, 800, 854 and 1024 add a tag; for example 800 appends "
		// Resolution/WVGA", while any other height, such as a landscape value, leaves the agent
		// unchanged.
		int height = window.getWindowManager().getDefaultDisplay().getHeight();
		switch (height) 
		{
			case 480:
				webview.getSettings().setUserAgentString(webview.getSettings().getUserAgentString()+" Resolution/HVGA");
				break;
			case 800:
				webview.getSettings().setUserAgentString(webview.getSettings().getUserAgentString()+" Resolution/WVGA");
				break;
			case 854:
				webview.getSettings().setUserAgentString(webview.getSettings().getUserAgentString()+" Resolution/FWVGA");
				break;
			case 1024:
				webview.getSettings().setUserAgentString(webview.getSettings().getUserAgentString()+" Resolution/XGA");
				break;
			default:
				break;
		}
	}

	public static WebView getWebview()
	{
		return webview;
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		webview.destroy();
		// The shared player is stopped, released and nulled, so onPause and onResume skip it
		// afterwards.
		if (JavaScriptInterface.player != null) 
		{
			JavaScriptInterface.player.stop();
			JavaScriptInterface.player.release();
			JavaScriptInterface.player = null;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (Constants.PRINT_DEBUG_MSG) System.out.println("IMmaActivity.onActivityResult");
		
		// The PayPal launch flag is cleared first, whatever the result. RESULT_OK carries the
		// transaction ID extra, and code 2 carries the error ID and message extras.
		if (requestCode == TransactionView.PAYPAL_PANEL_ID)
		{
			jsInterface._launchedPayment = false;
			
			switch (resultCode) 
			{
				case Activity.RESULT_OK:
	
					String transactionID = data.getStringExtra("com.paypal.android.TRANSACTION_ID");
					paymentSucceeded(transactionID);
					break;
	
				// PayPal failure result
				case 2:
	
					String errorID = data.getStringExtra("com.paypal.android.ERROR_ID");
					String errorMessage = data.getStringExtra("com.paypal.android.ERROR_MESSAGE");
					paymentFailed(errorID, errorMessage);
					break;
	
				case Activity.RESULT_CANCELED:
					paymentCanceled();
					break;
	
			}
		}
		else if (requestCode == TransactionView.BOKU_PANEL_ID)
		{
	          
			if (Constants.PRINT_DEBUG_MSG) 
			{
				System.out.println("resultCode = "+resultCode);
				System.out.println("TID: = "+ data.getStringExtra("com.boku.mobile.android.transaction-id"));
				System.out.println("MESSAGE = "+ data.getStringExtra("com.boku.mobile.android.message"));
			}
	         
			// Boku outcomes are compared with the library's Result codes: cancel does nothing, an
			// error shows the returned message, and any other code is silently ignored.
			if(resultCode == Result.OK.getCode())
			{
				final String tr_id = data.getStringExtra("com.boku.mobile.android.transaction-id") ;
				new AlertDialog.Builder(context)
				.setTitle("Transaction Successful")
				.setMessage("Thanks for buying Propoints.\nPlease note down your Boku Transaction ID: "+
							data.getStringExtra("com.boku.mobile.android.transaction-id")+
							"\nPress ok and wait for few seconds. You Pro Points will be updated automatically.")
				.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() 
				{
		            	 // The dialog cannot be cancelled, so OK is its only exit; tracking and
		            	 // the feedback page load happen only once it is pressed.
		            	 public void onClick(DialogInterface dialog, int which) 
		            	 {
		            		 enableLoadingbar();
		            		 
		            		// Payment type 2 is used for Boku here, and paymentSucceeded uses 4
		            		// for PayPal when calling trackPurchaseInFed.
		            		final int BOKU_PAMENT_TYPE_ID = 2;
		            		 
		    				 // JavaScriptInterface.points must hold a decimal integer string, or
		    				 // parseInt throws NumberFormatException.
		    				 FederalInterface.trackPurchaseInFed(Integer.parseInt(JavaScriptInterface.points), 
		    				 									 JavaScriptInterface.price,
		    				 									 BOKU_PAMENT_TYPE_ID, 
		    				 									 tr_id);
		    				 
		    				 // Points, price and transactionId are read from static bridge fields
		    				 // at click time, so they must still describe this purchase when OK is
		    				 // pressed.
		    				 String feedbackUrl = "http://play.example/ring_girls/buypropoints/" +
													JavaScriptInterface.points + "/"+
													JavaScriptInterface.price+"/"+
													JavaScriptInterface.transactionId+
													"?iphone_request";

		    				 webview.loadUrl(feedbackUrl);
	        			 }
        		 	})
        		 	
	        		 .setCancelable(false)
	        		 .create()
	        		 .show();

	    	}
			else if(resultCode == Result.Cancelled.getCode())
			{
				/* Do Nothing */
			}
			else if (Result.isError(resultCode)) 
			{
				new AlertDialog.Builder(context)
				.setTitle("Transaction Failed")
				.setMessage(data.getStringExtra("com.boku.mobile.android.message"))
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() 
				{
		             public void onClick(DialogInterface dialog, int which) 
		             {
		             }
	        		 })
	        	 .create()
	        	 .show();
				
			}
	         
		}
	}
	
	public void paymentSucceeded(String transactionID) 
	{
		if (Constants.PRINT_DEBUG_MSG) 
		{
			System.out.println("PaypalActivity.paymentSucceeded");
			System.out.println("transactionID = "+ transactionID);
		}
		
		new AlertDialog.Builder(context)
		.setTitle("Transaction Successful")
		.setMessage("Thanks for buying Propoints.\nPlease note down your PayPal Transaction ID: "+ transactionID +
					"\nPress ok and wait for few seconds. You Pro Points will be updated automatically.")
		.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() 
		{
            	 public void onClick(DialogInterface dialog, int which) 
            	 {
            		 enableLoadingbar();
        			 
        			 // Type 4 marks PayPal, as 2 marks Boku in onActivityResult.
        			 int PAYPAL_PAMENT_TYPE_ID = 4;
        			 
    				 FederalInterface.trackPurchaseInFed(Integer.parseInt(JavaScriptInterface.points), 
    						 							 JavaScriptInterface.price,
    						 							 PAYPAL_PAMENT_TYPE_ID,
    						 							 transactionID);
    				 
    				 String feedbackUrl = "http://play.example/ring_girls/buypropoints/" +
    									  JavaScriptInterface.points+"/"+
    									  JavaScriptInterface.price+"/"+
    									  JavaScriptInterface.transactionId+
    									  "?iphone_request";
					
					 webview.loadUrl(feedbackUrl);
        			 
        		 }
	    	 })
	    	 .setCancelable(false)
	    	 .create()
	    	 .show();
		
		// Both launch flags are cleared right away, before the user has pressed OK.
		JavaScriptInterface.paypalLaunched = false;
		TransactionView._launchedPayment = false;
	}

	public void paymentFailed(String errorID, String errorMessage) 
	{
		if (Constants.PRINT_DEBUG_MSG) 
		{
			System.out.println("PaypalActivity.paymentFailed");
			System.out.println("errorID = "+ errorID);
			System.out.println("errorMessage = "+ errorMessage);
		}
		
		new AlertDialog.Builder(this)
		.setTitle("Transaction Failed")
		.setMessage(errorMessage)
		.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() 
		{
             public void onClick(DialogInterface dialog, int which) 
             {
            	 // paypalLaunched is cleared only when OK is pressed, while
            	 // TransactionView._launchedPayment is cleared at once below.
            	 JavaScriptInterface.paypalLaunched = false;
        	 }
        })
        .setCancelable(false)
        .create()
        .show();
		
		TransactionView._launchedPayment = false;
	}

	public void paymentCanceled() 
	{
		if (Constants.PRINT_DEBUG_MSG) System.out.println("PaypalActivity.paymentCanceled");
		
		// A cancel shows no dialog; it only clears the two launch flags.
		JavaScriptInterface.paypalLaunched = false;
		TransactionView._launchedPayment = false;
	}
	
	/**
	 * Returns null when a device check rejected the device, since setHandler was never reached.
	 */
	public Handler getHandler()
	{
		return aHandler;
	}
	
}
