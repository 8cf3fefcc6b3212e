/*
 * Connects a Unity game to Android dialogs, toasts, sharing, storage and a news-feed web view, all
 * acting on UnityPlayer.currentActivity, and reports user choices back to named Unity objects
 * through UnitySendMessage. Many methods post their work to the UI thread, so callers on the Unity
 * thread return before anything appears. The news feed takes two steps: createNewsFeed builds the
 * dialog and saves a size in the screen fields, and openNewsFeed shows what was built, so create
 * must come first. Image helpers write byte arrays to a timestamped file in a public or an
 * app-private folder, and the private files feed the two image-share methods.
 */
package com.velviro.moonbotutils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MoonbotTools {
	private WebView newsFeed;
    private Button newsFeedClose;
    private Dialog newsFeedDialog;
    /**
     * Set by createNewsFeed to 90% of the display and applied by openNewsFeed; both stay 0 until a
     * feed has been created.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

	public static MoonbotTools instance;
	/**
	 * Creates the shared object on the first call and returns the same one afterwards, unless the
	 * public field is reassigned.
	 */
	public static MoonbotTools instance() {
		if (instance == null) {
			instance = new MoonbotTools();
		}
		return instance;
	}
	
	/**
	 * Builds the dialog but never shows it; openNewsFeed does that. Each call replaces the dialog,
	 * button and web view fields, so only the latest feed can be opened. The layout and view IDs
	 * are looked up by name at run time, and getIdentifier returns 0 when a name is absent from
	 * the app package.
	 */
	public void createNewsFeed(final String url, final String returnObj, final String returnMethod){
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				DisplayMetrics displaymetrics = UnityPlayer.currentActivity.getResources().getDisplayMetrics();
				// Example: a 1080x1920 display gives 972x1728, and the int cast drops any
				// fraction.
				screenWidth = (int) (displaymetrics.widthPixels * 0.9);
		        screenHeight = (int) (displaymetrics.heightPixels * 0.9);
		        
		         
		        newsFeedDialog = new Dialog(UnityPlayer.currentActivity);
		        // The title feature has to be requested before setContentView, or the window
		        // rejects it.
		        newsFeedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        
		        int newsFeedInt = UnityPlayer.currentActivity.getResources().getIdentifier("newsfeedview", "layout",UnityPlayer.currentActivity.getPackageName());
		        newsFeedDialog.setContentView(newsFeedInt);
		        // Back-key cancelling closes the dialog without the "close" message that only the
		        // button sends.
		        newsFeedDialog.setCancelable(true);
		        
		        int closeBtn = UnityPlayer.currentActivity.getResources().getIdentifier("nf_close", "id",UnityPlayer.currentActivity.getPackageName());

		        // set up button
		        newsFeedClose = newsFeedDialog.findViewById(closeBtn);
		        newsFeedClose.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	newsFeedDialog.dismiss();
		            	// Tells the Unity object named returnObj to run returnMethod with the
		            	// argument "close".
		            	UnityPlayer.UnitySendMessage(returnObj,returnMethod, "close");
		            }
		        });
		        
		        int webViewInt = UnityPlayer.currentActivity.getResources().getIdentifier("nf_webview", "id",UnityPlayer.currentActivity.getPackageName());
		        //WebView
		        newsFeed = newsFeedDialog.findViewById(webViewInt);	
		     		
				
		        // Sends every link click through the filter below, so links to other sites leave
		        // the app.
		        newsFeed.setWebViewClient(new CustomWebViewClient());
		         
		        newsFeed.setScrollbarFadingEnabled(false);
		        newsFeed.setHorizontalScrollBarEnabled(false);
		        // Replaces the whole default user agent, so pages see only this fixed string.
		        newsFeed.getSettings().setUserAgentString("AndroidWebView");
		        // With true, cached files on disk are dropped as well, so each new feed fetches
		        // the page again.
		        newsFeed.clearCache(true);
		        newsFeed.loadUrl(url);
			}    		
    	});
        
	}
    
    /**
     * Shows the dialog from the last createNewsFeed; if there is none it only logs.
     */
    public void openNewsFeed(){

    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				 	if (newsFeedDialog != null){
					 	newsFeedDialog.show();
		          		// Applied after show(), once the window exists, using the 90% size saved
		          		// at creation.
		          		newsFeedDialog.getWindow().setLayout(screenWidth, screenHeight);
				 	}
				 	else{
				 		Log.d("openNewsFeed", "Must create news feed before opening.");
				 	}
			}    		
    	});
    }
    
    // Keeps news pages inside the feed; any other link opens externally.
    private class CustomWebViewClient extends WebViewClient{
      @Override
      public boolean shouldOverrideUrlLoading(WebView view,String url){
    	  // Matching pages load in this same view; the true returned below cancels the WebView's
    	  // own load in both branches, so this explicit loadUrl is what loads them.
    	  if(isNewsFeedUrl(url)){
      		view.loadUrl(url);
      	}else{
    		// Component and selector are cleared so the URI resolves only through browsable
    		// handlers. A link that no app accepts is dropped.
    		Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
    		i.addCategory(Intent.CATEGORY_BROWSABLE);
    		i.setComponent(null);
    		i.setSelector(null);
    		try {
    			UnityPlayer.currentActivity.startActivity(i);
    		} catch (ActivityNotFoundException e) {
    			Log.d("CustomWebViewClient", e.toString());
    		}
      	}
        return true;
      }

      private boolean isNewsFeedUrl(String url){
    	  Uri uri = Uri.parse(url);
    	  String scheme = uri.getScheme();
    	  String host = uri.getHost();
    	  String path = uri.getPath();
    	  if(scheme == null || host == null || path == null){
    		  return false;
    	  }
    	  if(!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)){
    		  return false;
    	  }
    	  // Locale.US keeps the device language from changing the lowercase form, as the Turkish
    	  // dotless i would.
    	  String lowerHost = host.toLowerCase(Locale.US);
    	  boolean hostMatches = lowerHost.equals("newsfeed.example") || lowerHost.endsWith(".newsfeed.example");
    	  return hostMatches && path.startsWith("/new");
      }
    }
	
	/**
	 * Writes the bytes to a new file in Pictures/appName, asks the media scanner to index it and
	 * then toasts success. Any failure toasts fail instead; with storage unmounted, the storage
	 * toast appears first and fail follows. picType is appended as-is, so it needs its own leading
	 * dot, such as .png.
	 */
	public void SaveImageToDevicePublic(byte[] bytes, String appName, String picType, String success, String fail){
    	File image = null;
		FileOutputStream pictureStream;
    	
    	try {
			image = createImageFile(picType, appName, false);
			pictureStream = new FileOutputStream(image);
			pictureStream.write(bytes);
			pictureStream.close();
			galleryAddPic(image, success);
		} catch (FileNotFoundException e) {
			Log.d("SaveImageToDeviceWithBytes", e.toString());
			ShowToastShort(fail);
		} catch (IOException e) {
			Log.d("SaveImageToDeviceWithBytes", e.toString());
			ShowToastShort(fail);
		}
    	
    }
	
	/**
	 * Writes the bytes into an app-specific folder that is emptied first, so only the newest image
	 * stays there. Returns the file, or null after a toast when writing fails.
	 */
	public File SaveImageToDevicePrivate(byte[] bytes, String appName, String picType){
    	File toShare = null;
		FileOutputStream pictureStream;
    	
    	try {
			toShare = createImageFile(picType, appName, true);
			pictureStream = new FileOutputStream(toShare);
			pictureStream.write(bytes);
			pictureStream.close();
			return toShare;
		} catch (FileNotFoundException e) {
			Log.d("SaveImageToDevicePrivate", e.toString());
			ShowToastShort("Unable to find file.");
		} catch (IOException e) {
			Log.d("SaveImageToDevicePrivate", e.toString());
			ShowToastShort("Unable to write file.");
		}
    	
    	return null;
    }
	
	/**
	 * Throws, after a toast, when external storage is not mounted.
	 */
	private File createImageFile(String picType, String appName, boolean isPrivate) throws IOException {
	    //Make sure we havea place to write to.
		if(isExternalStorageWritable()){
			//Create date stamp to append to end of file.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		    // Gives names of the form appName_yyyyMMdd_HHmmss; two saves within the same second
		    // get the same name, and the later write replaces the earlier file.
		    String imageFileName = appName + "_" + timeStamp;
		    
		    File storageDir;
		    if(isPrivate){
		    	// getExternalFilesDir(null) is the app's own external root, which is removed along
		    	// with the app.
		    	storageDir = new File(UnityPlayer.currentActivity.getExternalFilesDir(null) ,appName);
		    	if(!storageDir.exists()){
		    		storageDir.mkdirs();
		    	}
		    	// Runs before the new name is returned, so any image saved earlier in this folder
		    	// is deleted.
		    	cleanDir(storageDir);
		    }
		    else{   	
				// The mkdirs result is not checked; a folder that cannot be made surfaces later as
				// FileNotFoundException when the stream opens.
				storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + appName);
				if(!storageDir.exists()){
		    		storageDir.mkdirs();
		    	}
		    } 
		    return new File(storageDir, imageFileName + picType);
	    }
		throw new IOException("External Storage Not Mounted.");
	}
	
	/**
	 * Deletes the direct entries only; File.delete does not recurse, so a non-empty subfolder
	 * stays.
	 */
	private void cleanDir(File toClean){
		File[] contents = toClean.listFiles();
		for(File f: contents){
			f.delete();
		}
	}
	
	public boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    // Only MEDIA_MOUNTED counts as writable; a read-only mount returns false and shows the
	    // toast.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    ShowToastShort("External Storage Not Mounted.");
	    return false;
	}
	
	private void galleryAddPic(File image, String success) {
	    // The broadcast asks the media scanner to add the file so gallery apps list it; the
	    // success toast is shown without waiting for the scan.
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    Uri contentUri = Uri.fromFile(image);
	    mediaScanIntent.setData(contentUri);
	    UnityPlayer.currentActivity.sendBroadcast(mediaScanIntent);
	    ShowToastShort(success);
	}
	
	/**
	 * Static, so it works without the singleton; the text is captured by the Runnable and shown on
	 * the UI thread.
	 */
	public static void ShowToastLong(final String text){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				Toast.makeText(UnityPlayer.currentActivity, text, Toast.LENGTH_LONG).show();	
			}				
       });
	}
	
	public static void ShowToastShort(final String text){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				Toast.makeText(UnityPlayer.currentActivity, text, Toast.LENGTH_SHORT).show();	
			}				
       });
	}
	
	/**
	 * Opens the system chooser with title as its heading. FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
	 * removes the chosen app's screen from this task when the task is reset from the launcher.
	 */
	public void shareText(final String subject, final String content, final String title){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				Intent sendIntent = new Intent();
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				sendIntent.setAction(Intent.ACTION_SEND);
		    	sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		    	sendIntent.putExtra(Intent.EXTRA_TEXT, content);
		    	sendIntent.setType("text/plain");
		    	UnityPlayer.currentActivity.startActivity(Intent.createChooser(sendIntent, title));   	
			}				
        });
	}
	
	/**
	 * The save runs on the calling thread; if it fails, the method returns after the save's own
	 * toast. Otherwise the file goes to the chooser as EXTRA_STREAM, with the caption in
	 * EXTRA_TEXT.
	 */
	public void ShareImage(byte[] imageBytes, String appName, String imageType, final String content, final String title){
		final File shareable = SaveImageToDevicePrivate(imageBytes, appName, imageType);
		if(shareable == null){
			return;
		}
    	
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				Intent sendIntent = new Intent();
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				sendIntent.setAction(Intent.ACTION_SEND);
		    	sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareable));
		    	sendIntent.putExtra(Intent.EXTRA_TEXT, content);
		    	sendIntent.setType("image/*");
		    	UnityPlayer.currentActivity.startActivity(Intent.createChooser(sendIntent, title));   	
			}				
        });
	}
	
	/**
	 * Builds its own picker instead of the system chooser. The label of the chosen app is sent to
	 * AndroidShareActivity on the Unity object ScreenShotPreview before the image intent is aimed
	 * at that exact activity.
	 */
	public void ShareImageFlurry(byte[] imageBytes, String appName, String imageType, final String content, final String title){
		final File shareable = SaveImageToDevicePrivate(imageBytes, appName, imageType);
		if(shareable == null){
			return;
		}
		
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("image/*");
				
				// Flags 0 lists every matching activity, including those without CATEGORY_DEFAULT;
				// an empty list gives a dialog with no rows.
				final List<ResolveInfo> activities = UnityPlayer.currentActivity.getPackageManager().queryIntentActivities(sendIntent, 0);
	            AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity, AlertDialog.THEME_HOLO_DARK);
	            builder.setTitle(title);
				int shareIcon = UnityPlayer.currentActivity.getResources().getIdentifier("ic_action_share", "drawable",UnityPlayer.currentActivity.getPackageName());
	            builder.setIcon(shareIcon);
	            
	            int sharelist_row = UnityPlayer.currentActivity.getResources().getIdentifier("basiclistview_row", "layout",UnityPlayer.currentActivity.getPackageName()); 
				final ShareIntentListAdapter adapter = new ShareIntentListAdapter(UnityPlayer.currentActivity, sharelist_row, activities.toArray());
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int item) {
		            	// The clicked position picks the ResolveInfo from the adapter built on the
		            	// activities array.
		            	ResolveInfo info = (ResolveInfo) adapter.getItem(item);
		            	String activityChoosen = info.activityInfo.applicationInfo.loadLabel(UnityPlayer.currentActivity.getPackageManager()).toString(); 
		            	UnityPlayer.UnitySendMessage("ScreenShotPreview", "AndroidShareActivity", activityChoosen);
		            	Intent sendIntent = new Intent();
		                // An explicit class name, so only the picked activity receives the image
		                // and no further chooser appears.
		                sendIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		                
		                sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				    	sendIntent.setAction(Intent.ACTION_SEND);
				    	sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareable));
				    	sendIntent.putExtra(Intent.EXTRA_TEXT, content);
				    	sendIntent.setType("image/*");
				    	UnityPlayer.currentActivity.startActivity(sendIntent); 
		            }
		        });
				
				final AlertDialog alert = builder.create();
		        alert.show();
			}				
       });
	}
	
	/**
	 * Starts VideoPlayerActivity with the URL under the extra key URLEXTRA, straight from the
	 * calling thread.
	 */
	public void PlayInternetVideo(String url){
		Intent playvideo = new Intent(UnityPlayer.currentActivity, VideoPlayerActivity.class);
		playvideo.putExtra("URLEXTRA", url);
		UnityPlayer.currentActivity.startActivity(playvideo);
	}
	
	/**
	 * Only the positive button reports back, sending "true" to returnMethod; the negative button
	 * and a back-key cancel send nothing, so no reply means declined or dismissed.
	 */
	public void ShowDialogTwoButtons(final String returnObj, final String returnMethod, final String title, final String message, final String negButton, final String posButton){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity, AlertDialog.THEME_HOLO_DARK);
				builder.setMessage(message)
				       .setTitle(title)
				       .setPositiveButton(posButton, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   UnityPlayer.UnitySendMessage(returnObj,returnMethod, "true");
				           }
				       })
				       .setNegativeButton(negButton, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				               // Nothing
				           }
				       });
				AlertDialog dialog = builder.create();
				dialog.show();
			}				
      });
	}

	/**
	 * Informational only: the single button just closes the dialog, and nothing is sent to Unity.
	 */
	public void ShowDialogOneButton(final String title, final String message, final String negButton){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity, AlertDialog.THEME_HOLO_DARK);
				builder.setMessage(message)
				       .setTitle(title)
				       .setNegativeButton(negButton, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                // Nothing
				           }
				       });
				AlertDialog dialog = builder.create();
				dialog.show();
			}				
        });
	}
	
	/**
	 * Each button calls its own method on returnObj, with "yes", "notnow" or "never"; a back-key
	 * cancel calls none of them.
	 */
	public void ShowDialogThreeButtons(final String returnObj, final String returnPosMethod, final String returnNeuMethod, final String returnNegMethod, final String title, final String message, final String posButton, final String neuButton, final String negButton){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity, AlertDialog.THEME_HOLO_DARK);
				builder.setMessage(message)
				       .setTitle(title)
				       .setPositiveButton(posButton, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   UnityPlayer.UnitySendMessage(returnObj,returnPosMethod, "yes");
				           }
				       })
				       .setNeutralButton(neuButton, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   UnityPlayer.UnitySendMessage(returnObj,returnNeuMethod, "notnow");
				           }
				       })
				       .setNegativeButton(negButton, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   UnityPlayer.UnitySendMessage(returnObj,returnNegMethod, "never");
				           }
				       });
				AlertDialog dialog = builder.create();
				dialog.show();
			}				
      });
	}
}
