/*
 * Home screen that shows a promotional image scaled to the width of a divider, makes sure the
 * shared store list is loaded, and restores a remembered sign-in. onResume starts background
 * requests through the shared NoQ application object, and their replies come back through
 * onBackgroundTaskCompleted, which picks a branch by request code and stores the result on NoQ.
 * The button handlers then read that shared store list to decide whether to open the only store
 * directly or show a list of stores. The noq field is first set in onResume, and later callbacks
 * rely on it being set.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppStore;
import au.com.mivonix.franchise.webservices.objects.AppStoreResult;
import au.com.mivonix.franchise.webservices.objects.AuthenticateUserResponse;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NoQActivity extends NoQMenu {
	
	/**
	 * Request code that sends the remembered-login reply to the authentication branch of
	 * onBackgroundTaskCompleted; it has to differ from NoQ.REQUEST_CODE_STORES, or the first
	 * branch would also catch store replies.
	 */
	private final static int REQUEST_CODE_AUTHENTICATE_USER = 112;
	private final static String TAG = "NoQActivity";
	private NoQ noq;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
        Crashlytics.start(this);   
        setContentView(R.layout.activity_main);

        final ImageView image_promo = (ImageView) findViewById(R.id.main_promo);
        final View lineBreak = findViewById(R.id.line_break);    
        
        // findViewById gives null when the layout has no promo view, and then no image is loaded
        // at all.
        if( image_promo != null ){
	        ImageLoader imageLoader = ImageLoader.getInstance();
	        // The noq.promo.url system property, when set, replaces the built-in image address.
	        String imageUri = System.getProperty("noq.promo.url", "http://www.promo-host.example/public/app/promotion/origin/93/pasta_image.png"); // from Web
	        imageLoader.displayImage(imageUri, image_promo, new ImageLoadingListener() {
	            @Override
	            public void onLoadingStarted(String imageUri, View view) {
	            }
	
	            @Override
	            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	            }

	            @Override
	            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
	            	// scale the promo image to the width of the line break, once it has been laid out
	            	lineBreak.post(new Runnable() {
	            		@Override
	            		public void run() {
	            			Bitmap resized;
	            			// Example: a divider 720 px wide and a 480x320 image give scale 1.5,
	            			// so the bitmap becomes 720x480 and keeps its aspect ratio.
	            			float scale = (float)lineBreak.getWidth() / (float)loadedImage.getWidth();
	            			resized = Bitmap.createScaledBitmap(loadedImage, (int) (loadedImage.getWidth() * scale), (int) (loadedImage.getHeight() * scale), true);

	            			image_promo.setImageBitmap(resized);
	            			image_promo.setAdjustViewBounds(true);
	            		}
	            	});
	            }

	            @Override
	            public void onLoadingCancelled(String imageUri, View view) {
	            }
	        });     
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        
        // The application object is cached here, and onBackgroundTaskCompleted and
        // onCouponsClicked use this field without fetching it again.
        if(noq == null){
        	noq = (NoQ)getApplication();
        }

        // get the stores
        if(noq.getStores() == null || noq.getStores().size() == 0){
        	// A fetch starts only when the cached list is null or empty, so coming back to this
        	// screen does not reload a list that is already known.
        	noq.getStores(this);
        }        
                
        // setting the font for the button
        final Button signInButton = (Button) findViewById(R.id.btn_signin);
        signInButton.setTypeface(Typeface.createFromAsset(getAssets(), NoQ.FONT_GENERAL));

        // A new listener is set on every onResume and replaces the previous one. When signed in, a
        // click signs out locally and relabels the button; otherwise it opens LoginActivity, and
        // the label after a fresh login is set by the next onResume.
        signInButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Log in/out user
				if(noq.isLoggedIn()){
					noq.signOut();
					signInButton.setText(getResources().getString(R.string.sign_in));
				} else{
					Intent intent = new Intent(NoQActivity.this, LoginActivity.class);
					startActivityForResult(intent, 0);
				}
			}
		});		
        
		// Check for cached login 
		SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Auto sign-in runs only when nobody is signed in and the keep_signed_in preference is
		// true; the stored email and pin are sent.
		if(!noq.isLoggedIn() && userPreferences.getBoolean("keep_signed_in", false)){
			// Keeping List of parameters
			List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(2);	 		
	 		// Each value is wrapped in double quotes before it is sent; a missing preference
	 		// becomes the text null inside the quotes.
	 		nameValuePairList.add(new BasicNameValuePair("email", "\"" + userPreferences.getString("keep_signedin_user", null) + "\""));
	 		nameValuePairList.add(new BasicNameValuePair("userPin", "\"" + userPreferences.getString("keep_signedin_pin", null) + "\""));
	 		
	
	 		// the reply reaches onBackgroundTaskCompleted; an unreachable service gives an
	 		// IOException, which reaches onExceptionResponse
			new AsyncJsonGetTask(this, REQUEST_CODE_AUTHENTICATE_USER).
					execute(NoQ.AUTHENTICATE_USER, nameValuePairList, AuthenticateUserResponse.class);
		}
		
		// The label shows the state at this moment; the auto sign-in reply relabels the button
		// later, in onBackgroundTaskCompleted.
		if(noq.isLoggedIn()){
			signInButton.setText(getResources().getString(R.string.sign_out));
		} else{
			signInButton.setText(getResources().getString(R.string.sign_in));
		}
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    
    @Override
    public void onBackgroundTaskCompleted(int requestCode, Object anyobject) {
    	// any extra processing which might be needed
    	if(requestCode == REQUEST_CODE_AUTHENTICATE_USER){
			// The response is stored on noq even when it is null or unsuccessful, and it replaces
			// any earlier one.
			AuthenticateUserResponse result = (AuthenticateUserResponse) anyobject;
			noq.setAuthenticateUserResponse(result);
			if(result != null && result.getSuccess()){
				noq.signIn();
				// The pin comes from preferences and is copied onto the member object, so the
				// signed-in member keeps its pin.
				result.getMember().setPin(PreferenceManager.getDefaultSharedPreferences(this).getString("keep_signedin_pin", null));
				((Button) findViewById(R.id.btn_signin)).setText(getResources().getString(R.string.sign_out));
			}
    	}
   	// Process result
    	else if(requestCode == NoQ.REQUEST_CODE_STORES && AppStore[].class.isInstance(anyobject)){
    			// This branch is taken only when the reply really is an AppStore array; any other
    			// code or shape falls through to the branch below, which casts to AppStoreResult.
    			AppStore[] result = (AppStore[]) anyobject;
	    		noq.setStores(new ArrayList<AppStore>(Arrays.asList(result)));
    	}else{
    		// The loading dialog is dismissed first. A total of zero leaves the existing store
    		// list unchanged and only shows the toast.
    		removeDialog(LOADING_DIALOG);
    		AppStoreResult result = (AppStoreResult) anyobject;

    		if(result.getTotalOnlineStores() > 0){
        		ArrayList<AppStore> stores = new ArrayList<AppStore>(Arrays.asList(result.getStores()));
        		noq.setStores(stores);
    		}else{
    			Toast.makeText(this, "No stores found. Please revise your search radius and result preferences in 'Settings'", Toast.LENGTH_LONG).show();
    		}
    	}
    }    
    
    public void onOrderClicked(View v){
    	// The application object is fetched again here, so this handler does not depend on the
    	// field being set.
    	noq = (NoQ) getApplication();
    	
    	// If there is only one store in the area, shortcut it
    	if(noq.getStores().size() == 1){
    		ArrayList<AppStore> stores = noq.getStores(); 
    		int theStoreID = stores.get(0).getId();

    		// moves directly into the store
    		Intent intent = new Intent(this, StoreProductCategoriesActivity.class);
    		intent.putExtra(EXTRA_STORE_ID, theStoreID); 
    		
			// A specials count in the intent that launched this screen is passed on, and the
			// category is set to Specials.
			if(getIntent().hasExtra(EXTRA_SPECIALS_NUM)){
				intent.putExtra(EXTRA_SPECIALS_NUM, getIntent().getIntExtra(EXTRA_SPECIALS_NUM, 0));
				intent.putExtra(EXTRA_CATEGORY_NAME, "Specials");
			}else if(intent.getStringExtra(EXTRA_CATEGORY_NAME)!=null && intent.getStringExtra(EXTRA_CATEGORY_NAME).equals("Catering")){
	 		}else if(intent.getBooleanExtra(EXTRA_REWARDS_WORKFLOW, false)){
			} else{
			}
    		
			
			startActivity(intent);
    	}else{
    	// Otherwise take users to the list of stores
    		Intent intent = new Intent(this, StoresTabActivity.class);
			startActivity(intent);
    	}
    }
    
    public void onCouponsClicked(View v){
    	// Rewards need a signed-in user; otherwise only a toast is shown.
    	if(noq.isLoggedIn()){
    	noq = (NoQ) getApplication();
    	
	    	// If there is only one store in the area, shortcut it
	    	if(noq.getStores().size() == 1){
	    		int theStoreID = noq.getStores().get(0).getId();
	    		Intent intent = new Intent(this, RewardsActivity.class);
	    		intent.putExtra(EXTRA_STORE_ID, theStoreID);
	    		
	    		startActivity(intent);
	    	}else{
	    	// Otherwise take users to the list of stores in the rewards workflow
	    		Intent intent = new Intent(this, StoresTabActivity.class);
	    		// This flag makes the store list continue in the rewards workflow instead of
	    		// ordering.
	    		intent.putExtra(EXTRA_REWARDS_WORKFLOW, true);
				startActivity(intent);
	    	}
    	} else {
    		Toast.makeText(this, "Please log-in to access rewards", Toast.LENGTH_LONG).show();
    	}
    }
    
    public void onLoyaltyClicked(View v){
		// The loyalty card opens with no store or sign-in check.
		Intent intent = new Intent(this, LoyaltyCardActivity.class);
		startActivity(intent);
    }
}
