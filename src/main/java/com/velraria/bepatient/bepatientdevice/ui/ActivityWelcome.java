/*
 * Runs a staged login inside one activity whose container swaps between four fragments: instance
 * code, e-mail, password and a device list. The entered code is looked up in a JSON instance list
 * fetched over HTTP, the matching instance's info is requested, and then the credentials are
 * posted to it. A successful login saves the collected bundle and chains two authenticated GETs,
 * display mode and then activity models. The model response either starts device search straight
 * away, when exactly one named device is listed, or shows the device list. OkHttp callbacks run
 * off the UI thread and hop back through runOnUiThread, and the fragments expose their views
 * through static fields that the activity reads for touch and keyboard handling.
 */
package com.velraria.bepatient.bepatientdevice.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.velraria.bepatient.bepatientdevice.FragmentPopup;
import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.entities.ActivityModel;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.bepatientdevice.util.SPManager;
import com.velraria.bepatient.bepatientdevice.util.Utils;
import com.velraria.bepatient.logger.BPLogger;
import com.google.android.material.textfield.TextInputEditText;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login flow: instance code, e-mail, password, then the list of devices
 * available for the instance, from which a device search is launched.
 */

public class ActivityWelcome extends ActivityBase implements AsyncTaskListener{

	private static final String TAG = ActivityWelcome.class.getSimpleName();

	/**
	 * User-agent string read from a WebView in onCreate. It is sent as the User-Agent header on
	 * login, copied into mDataBundle, and written to preferences before a device search. Being
	 * static, it is shared by every instance of the activity.
	 */
	private static String ua;


	/**
	 * The single tracked "please wait" dialog. ShowLoginDialog replaces it and HideLoginDialog
	 * cancels it, so only the latest one is reachable from here.
	 */
	private AlertDialog alertDialog;

	/**
	 * Media type of the login POST body built from buildLoginJson.
	 */
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	/**
	 * Path suffixes given to buildURL. Every one except DISPLAY_DATA_MODE gets REST_VERSION
	 * inserted between the instance URL and the suffix.
	 */
	private static final String INSTANCE_INFO = "/;instance_info";
	private static final String LOGIN = "/;login";
	private static final String ACTIVITY_MODELS = "/;activity_models";
	private static final String DISPLAY_DATA_MODE = "/api/users/me";
	/**
	 * JSON key holding the access token in the login response; onLoginSuccess stores it under
	 * "token", and GET later sends it in the Authorization header.
	 */
	private static final String TOKEN = "iauth";

	//Instance List
	private static final String INSTANCES_URL = "https://apps.example/instances.json";
	/**
	 * JSON keys. ID and URL are read from each instance-list entry, TITLE from the instance info,
	 * and USER_ID and UUID (with TOKEN) from the login response.
	 */
	private static final String TITLE = "title";
	private static final String ID = "id";
	private static final String UUID = "uuid";
	private static final String URL = "url";
	private static final String USER_ID = "user_id";

	private static final String REST_VERSION = "/rest/v2";

	/**
	 * MODEL_LIST names the array in the activity-models response; INSTANCES names the array in the
	 * instance-list response.
	 */
	private static final String MODEL_LIST = "model_list";
	private static final String INSTANCES = "instances";
	// Code - Instance URL
	private HashMap<String, String> mInstanceCodeMap = null;

	private AVLoadingIndicatorView mLoadingIndicatorView = null;
	// platform name
	private String mPlatformName = null;

	/**
	 * Shared login state. onUpdateInstanceSuccess creates it with instance id, URL, name and user
	 * agent, and onLoginSuccess adds login, user id, token and uuid. loginUser and GET read it, so
	 * both need a successful instance lookup first or they fail on a null bundle.
	 */
	private Bundle mDataBundle;
	/**
	 * Replaced by a newly built client on every GET call.
	 */
	private OkHttpClient mClient;
	// Schedules the button task after each resume; cancelled in onPause.
	private Timer mTimer;

	/**
	 * Dimming overlay shown by CallPopup together with the popup fragment and hidden again by
	 * HidePopup.
	 */
	private FrameLayout Shadowlayout;

	private TextView textViewVersion;


	/**
	 * Step ids. getFragment maps each one to a fragment and ChangeLoginFragment maps each one to a
	 * tag, with 4 and any unknown id both giving "DevicesListFragment".
	 */
	private static final int LOGIN_INSTANCE_ID = 1;
	private static final int LOGIN_EMAILID_ID = 2;
	private static final int LOGIN_PASSWORD_ID = 3;
	private static final int DEVICES_LIST_VIEW_ID = 4;
	/**
	 * Starts at the instance step; buildActivityModelList sets it to DEVICES_LIST_VIEW_ID when it
	 * shows the device list.
	 */
	private int CURRENT_VIEW_ID = LOGIN_INSTANCE_ID;




	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		changeStatusBarColor(R.color.primary_dark);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.hide();
		BPLogger.d(TAG, "oncreate welcome");

		//Show Login Instance fragment
		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.fragment_login, new LoginInstanceFragment(), "FragmentLoginInstance")
				.commit();

		checkPermissions();

		// A throwaway WebView is built only to read the platform's default user-agent string; this
		// must run on the UI thread, which onCreate does.
		ua = new WebView(this).getSettings().getUserAgentString();
		Shadowlayout = findViewById(R.id.Shadowlayout);
	  textViewVersion = findViewById(R.id.TVAppVersion );
		textViewVersion.setText(getString(R.string.settings_app_version, "1.2.11"));

		// Fires on every layout pass. It estimates keyboard height as the login container's height
		// minus the bottom of the visible window frame and passes the result to the two credential
		// fragments.
		final View activityRootView = findViewById(android.R.id.content).getRootView();
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
			  Rect r = new Rect();
				activityRootView.getWindowVisibleDisplayFrame(r);
				FrameLayout fragment_login = findViewById(R.id.fragment_login);
				// Example: container 2000 px tall and visible frame bottom at 1200 gives
				// heightDiff 800, which is above 300 (15 % of 2000), so opened is true. When the
				// frame reaches past the container the difference is zero or negative and the
				// buttons return to their start positions.
				int heightDiff =  fragment_login.getHeight() - r.bottom;
				Log.d(TAG, "keypadHeight = " + heightDiff);

				if (heightDiff > fragment_login.getHeight() * 0.15) { // if more than 15% of the login container, its probably a keyboard...
					onKeyboardVisibilityChanged(true, heightDiff);
				}
				else {
					onKeyboardVisibilityChanged(false, heightDiff);
				}
			}
		});


	}

	/**
	 * Forwards the height to both the e-mail and password fragments whatever step is showing; the
	 * opened flag is only logged. getFragment may return a new, unattached fragment, but
	 * ButtonPositionUpdate works on the static button fields, so it moves the buttons of the most
	 * recently inflated views.
	 */
	void onKeyboardVisibilityChanged(boolean opened, int keypadheight) {
		Log.d("keyboard", "keyboard "+ opened);

		((LoginIDFragment)getFragment(LOGIN_EMAILID_ID)).ButtonPositionUpdate(keypadheight);
		((LoginPasswordFragment)getFragment(LOGIN_PASSWORD_ID)).ButtonPositionUpdate(keypadheight);
	}

	@Override
	public void onResume() {
		// Each resume starts the version check and schedules ButtonAppearTimerTask to run 1.5 s
		// later on a timer thread.
		super.onResume();
		// Check app version
		new CheckAppVersion(this).execute();
		// A new Timer is needed each time because onPause cancels the old one, and a cancelled
		// java.util.Timer throws IllegalStateException if asked to schedule again.
		mTimer = new Timer();
		mTimer.schedule(new ButtonAppearTimerTask(), 1500);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling stops a task still pending from onResume and ends the timer's thread;
		// onResume must run first, or mTimer is null here.
		mTimer.cancel();
	}


	/**
	 * Launch settings
	 */
	public void openSettings(View v) {
		// Only the settings button's id opens ActivitySettings; any other view passed in is
		// ignored.
		if (v.getId() == R.id.buttonSettings) {
			startActivity(new Intent(ActivityWelcome.this, ActivitySettings.class));
		}
	}

	/**
	 * Holds the instance's title from getInstanceInfo. It stays null before that request succeeds
	 * and when the title is absent or JSON null.
	 */
	public String getPlatformName() {
		return mPlatformName;
	}

	/**
	 * Posts to the UI thread, so OkHttp callback threads can call it directly. While
	 * mLoadingIndicatorView is null the posted runnable changes nothing.
	 */
	private void showProgressBar(final boolean status) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mLoadingIndicatorView != null) {
					if (status) {
						mLoadingIndicatorView.setVisibility(View.VISIBLE);
					}
					else {
						mLoadingIndicatorView.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}



	/**
	 * Example: instance URL "B" with LOGIN gives "B/rest/v2/;login", while DISPLAY_DATA_MODE skips
	 * the version prefix and gives "B/api/users/me". The comparison uses equals, so any string
	 * equal to DISPLAY_DATA_MODE is treated the same way.
	 */
	private String buildURL(String call, String url) {
		String finalURL = url + ((call.equals(DISPLAY_DATA_MODE))?"":REST_VERSION) + call;
		BPLogger.i(TAG, "buildURL - " + finalURL);
		return finalURL;
	}

	/**
	 * Runs on the UI thread, since every caller posts it there. It shows the incorrect-code popup,
	 * which also hides the wait dialog, then shakes the code field.
	 */
	private void onCodeError() {
		BPLogger.i(TAG, "onCodeError");
		CallPopup(getString(R.string.login_incorrect_code_message));
		LoginInstanceFragment loginInstanceFragment = (LoginInstanceFragment) getSupportFragmentManager().findFragmentByTag("FragmentLoginInstance");
		if (loginInstanceFragment == null) {
			loginInstanceFragment = new LoginInstanceFragment();
		}
		final Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		// The shake targets the static field, which is the code input of the most recently
		// inflated instance fragment.
		LoginInstanceFragment.mCodeEditText.startAnimation(shake);
	}

	/**
	 * Runs on the UI thread after a failed or unreadable login response; the popup hides the wait
	 * dialog, and the user stays on the password step.
	 */
	private void onLoginError() {
		BPLogger.i(TAG, "onLoginError");
		CallPopup(getString(R.string.login_email_error_message));
		showProgressBar(false);
		LoginPasswordFragment loginPasswordFragment = (LoginPasswordFragment) getSupportFragmentManager().findFragmentByTag("FragmentLoginPassword");
		if (loginPasswordFragment == null) {
			loginPasswordFragment = new LoginPasswordFragment();
		}
	}

	/**
	 * To launch when the instance list is updated. Search for instance Url and try to get instance info.
	 * @param code instance code to find (should be in the list)
	 */
	private void onInstanceListUpdate(String code) {
		// Runs on the UI thread after updateInstanceList has replaced mInstanceCodeMap. The lookup
		// is an exact HashMap key match on the raw entered text, so "ab" and "AB " are different
		// codes.
		BPLogger.i(TAG, "onInstanceListUpdate - Instance list available, searching instance with ID " + code);
		String url = mInstanceCodeMap.get(code);
		// A known code moves on to the instance-info request; an unknown code shows the code-error
		// popup and shake.
		if (url != null) {
			getInstanceInfo(code, url);
		}
		else {
			onCodeError();
		}
	}

	/**
	 * To launch on instance update success
	 * @param code instance ID the user entered
	 * @param url instance URL
	 * @param title platform name
	 */
	private void onUpdateInstanceSuccess(String code, String url, String title) {
		// Save instance info
		BPLogger.i(TAG, "onUpdateInstanceSuccess - " + code + " " + url);
		// Called directly from the OkHttp callback thread; showProgressBar and ChangeLoginFragment
		// each post their UI work to the main thread.
		showProgressBar(false);

		// A fresh bundle on each instance success, so login fields from any earlier attempt are
		// dropped before the e-mail step.
		mDataBundle = new Bundle();
		mDataBundle.putString("instanceId", code);
		mDataBundle.putString("instanceURL", url);
		mDataBundle.putString("instanceName", title);
		mDataBundle.putString("userAgent",ua);

			HideLoginDialog();
			// Moves to the e-mail step with an empty prefill, because "data" becomes the e-mail
			// field's initial text.
			ChangeLoginFragment(LOGIN_EMAILID_ID, "");

	}

	/**
	 * Reached from the OkHttp thread on transport failure, an HTTP error or unparsable instance
	 * info; the error dialog is opened on the UI thread.
	 */
	private void onUpdateInstanceFailed(String code, String url) {
		BPLogger.v(TAG, "onUpdateInstanceFailed - " + code + " " + url);
		showProgressBar(false);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				openUpdateInstanceErrorDialog();
			}
		});
	}

	/**
	 * Runs on the UI thread, and requires mDataBundle from onUpdateInstanceSuccess. It adds the
	 * credentials, persists the whole bundle and starts the display-mode → activity-models chain.
	 */
	private void onLoginSuccess(String mUserLogin, String mUserId, String mToken, String mUUID ) {
		BPLogger.d(TAG, "onLoginSuccess - " + mUserLogin + " " + mUserId + " " + mUUID );
		showProgressBar(false);
		mDataBundle.putString("userLogin", mUserLogin);
		mDataBundle.putString("userID", mUserId);
		mDataBundle.putString("token", mToken );
		mDataBundle.putString("uuid", mUUID);
		// Saved before the follow-up requests, so the login data is stored even if those requests
		// fail.
		SPManager.saveLoginData(mDataBundle,getApplicationContext());
		getDataDisplayMode();


	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// On every touch event while something has focus, the keyboard is hidden unless the point
		// lies inside one of the three login inputs or their next buttons. The static fields may
		// be null or stale; isPointInsideView treats null as outside. The event is then dispatched
		// normally either way.
		if (getCurrentFocus() != null
				&& !isPointInsideView(event.getX(), event.getY(), LoginInstanceFragment.mCodeEditText)
				&& !isPointInsideView(event.getX(), event.getY(), LoginInstanceFragment.buttonloginInstance)
				&& !isPointInsideView(event.getX(), event.getY(), LoginIDFragment.mEmailInput)
				&& !isPointInsideView(event.getX(), event.getY(), LoginIDFragment.loginIdNext)
				&& !isPointInsideView(event.getX(), event.getY(), LoginPasswordFragment.mPasswordInput)
				&& !isPointInsideView(event.getX(), event.getY(), LoginPasswordFragment.loginPasswordNext))
		{
			InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow((null == this.getCurrentFocus()) ? null : this.getCurrentFocus().
							getWindowToken(),
					InputMethodManager.RESULT_UNCHANGED_SHOWN);
		}
		return  super.dispatchTouchEvent(event);
	}


	/**
	 * Compares the point with the view's on-screen rectangle using strict inequalities. Example: a
	 * view at (100, 200) sized 50×40 contains (120, 210), but (100, 210) lies on its edge and
	 * counts as outside.
	 */
	public static boolean isPointInsideView(float x, float y, View view){
		if (view == null)
		{
			return  false;
		}
		int location[] = new int[2];
		view.getLocationOnScreen(location);
		int viewX = location[0];
		int viewY = location[1];

		//point is inside view bounds
		if((x > viewX && x < (viewX + view.getWidth())) &&
				(y > viewY && y < (viewY + view.getHeight()))){
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Resolves the fragment on the calling thread, then on the UI thread attaches "data" as its
	 * argument and swaps it into the login container. The e-mail step uses "data" as its prefill
	 * and the password step as the e-mail to log in with.
	 */
	private void ChangeLoginFragment(final int fragmentID, final String data)
	{
		final Fragment instanceLogin = getFragment(fragmentID);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Bundle bundle = new Bundle();
				bundle.putString("data", data);
				instanceLogin.setArguments(bundle);
				// Example: id 2 gives "FragmentLoginID" and id 3 gives "FragmentLoginPassword";
				// the tag lets getFragment find the same instance again later.
				String tag = (fragmentID == LOGIN_INSTANCE_ID) ? "FragmentLoginInstance":((fragmentID == LOGIN_EMAILID_ID) ? "FragmentLoginID":((fragmentID == LOGIN_PASSWORD_ID) ?"FragmentLoginPassword": "DevicesListFragment" ));
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.fragment_login, instanceLogin, tag)
						.commit();
				hideKeyboard();
				// Applies the replacement before the runnable returns, so work posted after it
				// sees the new fragment in place.
				getSupportFragmentManager().executePendingTransactions();
			}
		});
	}

	/**
	 * With nothing focused, getCurrentFocus() is null and the resulting exception is caught, so
	 * the call simply does nothing.
	 */
	public void hideKeyboard()
	{
		try {
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE );
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);            //Hide keyboard
		}
		catch (Exception e)
		{

		};
	}

	/**
	 * Returns the fragment already registered under the step's tag, or a new unattached instance.
	 * An id outside 1–4 returns null.
	 */
	private Fragment getFragment(int fragmentID)
	{
		Fragment currentFragment = null;
		switch (fragmentID)
		{
			case LOGIN_INSTANCE_ID:
				currentFragment =  (getSupportFragmentManager().findFragmentByTag("FragmentLoginInstance") != null ) ? getSupportFragmentManager().findFragmentByTag("FragmentLoginInstance"):new LoginInstanceFragment();
				break;
			case LOGIN_EMAILID_ID:
				currentFragment =  (getSupportFragmentManager().findFragmentByTag("FragmentLoginID") != null ) ? getSupportFragmentManager().findFragmentByTag("FragmentLoginID"):new LoginIDFragment();
				break;

			case LOGIN_PASSWORD_ID:
				currentFragment =  (getSupportFragmentManager().findFragmentByTag("FragmentLoginPassword") != null ) ? getSupportFragmentManager().findFragmentByTag("FragmentLoginPassword"):new LoginPasswordFragment();
				break;
			case DEVICES_LIST_VIEW_ID:
				currentFragment =  (getSupportFragmentManager().findFragmentByTag("DevicesListFragment") != null ) ? getSupportFragmentManager().findFragmentByTag("DevicesListFragment"):new DeviceListFragment();
		}
		return currentFragment;
	}
	/**
	 * Its views live in static fields so the activity can read them for touch and error handling;
	 * each inflation overwrites them.
	 */
	public static class LoginInstanceFragment extends Fragment
	{
		private final String TAG =  LoginInstanceFragment.class.getSimpleName();
		static TextInputEditText mCodeEditText;
		static Button buttonloginInstance;
		static
		ImageView IV_instance_code;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			BPLogger.i(TAG, "onCreateView");

			View view = inflater.inflate(R.layout.fragment_login_instance, container, false);
			mCodeEditText = view.findViewById(R.id.codeEditText);
			buttonloginInstance = view.findViewById(R.id.buttonLoginInstance);
			IV_instance_code = view.findViewById(R.id.IV_instance_code);
			adjustImage(IV_instance_code);
			// Sets the button state for any text already present, such as restored input; the
			// watcher below keeps it in step as the user types.
			buttonloginInstance.setEnabled(mCodeEditText.length() > 0);
			mCodeEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					buttonloginInstance.setEnabled(mCodeEditText.length() > 0);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
											  int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			buttonloginInstance.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("Instance click", "instance button click");
					// Assumes the host is ActivityWelcome. The blocking dialog comes up before the
					// asynchronous instance-list fetch, and later the popup or the step change
					// removes it.
					ActivityWelcome mainActivity = (ActivityWelcome)getActivity();
					mainActivity.ShowLoginDialog(getString(R.string.dialog_please_wait),getString(R.string.login_connection));
					mainActivity.updateInstanceList(getCode());
				}
			});

			return view;
		}

		/**
		 * Adjust image view. Get screen height and set the image view height to 35% of it.
		 *
		 * @param imageView current image view
		 */
		private void adjustImage(View imageView) {
			// Example: a 2000 px tall screen gives the image a height of 700 px. The layout params
			// are changed in place before the view is attached, so the first layout already uses
			// them.
			int height = getResources().getDisplayMetrics().heightPixels;
			ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
			layoutParams.height = (int) (height * 0.35);

		}

		/**
		 * Returns the text untrimmed; this exact string is the key looked up in the instance map.
		 */
		public String getCode() {return mCodeEditText.getText().toString();}

	}

	public static class LoginIDFragment extends Fragment
	{
		private final String TAG =  LoginIDFragment.class.getSimpleName();
		static Button loginIdNext;

		static TextInputEditText mEmailInput;
		static TextView textViewNotMyProgram;
		static TextView textViewVersion;
		/**
		 * Button Y captured on the first keyboard update; 0 means not captured yet, so a button
		 * whose real Y is 0 is re-read on every update.
		 */
		float initLoginButtonPosition = 0;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			BPLogger.i(TAG, "onCreateView");
			View view = inflater.inflate(R.layout.fragment_login_id, container, false);
			// Requires arguments holding "data"; ChangeLoginFragment always sets them, using an
			// empty string when there is nothing to prefill.
			final String emailId = getArguments().getString("data");
		  mEmailInput = view.findViewById(R.id.loginEmailEditText);
		  mEmailInput.setText(emailId);
			textViewVersion = view.findViewById(R.id.textview_version );
			textViewVersion.setText(getString(R.string.settings_app_version, "1.2.11"));

      textViewNotMyProgram = view.findViewById(R.id.textViewNotMyProgram);
			textViewNotMyProgram.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityWelcome mainActivity = (ActivityWelcome)getActivity();
					// Returns to the instance-code step with nothing prefilled, so the user can
					// choose another instance.
					mainActivity.ChangeLoginFragment(LOGIN_INSTANCE_ID, "");
				}
			});
			loginIdNext = view.findViewById(R.id.buttonLoginID);
      loginIdNext.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ActivityWelcome mainActivity = (ActivityWelcome)getActivity();
          // The typed e-mail becomes the password fragment's "data", which carries it on to
          // loginUser.
          mainActivity.ChangeLoginFragment(LOGIN_PASSWORD_ID, getEmail());
        }
      });
			loginIdNext.setEnabled((mEmailInput.length() > 0));
			mEmailInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				  	loginIdNext.setEnabled((mEmailInput.length() > 0));

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
											  int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			return view;
		}

	/**
	 * Example: start Y 1400 and keypad height 800 place the button at 1400 − 800 − 150 = 450; a
	 * height of 0 or less puts it back at 1400.
	 */
	public void ButtonPositionUpdate(int keypadHeight)
	{
		if (loginIdNext!=null)
		{
			if (initLoginButtonPosition==0) {
				initLoginButtonPosition = loginIdNext.getY();
			}
			if (keypadHeight <=0)
				loginIdNext.setY(initLoginButtonPosition);
			else 		loginIdNext.setY(initLoginButtonPosition - keypadHeight - 150);

		}
	}

		public String getEmail() {return mEmailInput.getText().toString();}

	}

	public static class LoginPasswordFragment extends Fragment
	{
		private final String TAG =  LoginPasswordFragment.class.getSimpleName();
		static Button loginPasswordNext;
		static TextInputEditText mPasswordInput;
		static ImageView imageViewPasswordBack;
		static TextView textViewVersion;
		float initLoginButtonPosition = 0;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			BPLogger.i(TAG, "onCreateView");
			View view = inflater.inflate(R.layout.fragment_login_password, container, false);
			// Here "data" is the e-mail carried over from the ID step. The back arrow returns it
			// so the e-mail field comes back prefilled.
			final String emailId = getArguments().getString("data");
			mPasswordInput = view.findViewById(R.id.passwordEditText);
      textViewVersion = view.findViewById(R.id.textview_version);
      textViewVersion.setText(getString(R.string.settings_app_version, "1.2.11"));
			imageViewPasswordBack = view.findViewById(R.id.imageViewPasswordBack);
			imageViewPasswordBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityWelcome mainActivity = (ActivityWelcome)getActivity();
					mainActivity.ChangeLoginFragment(LOGIN_EMAILID_ID, emailId);
				}
			});
			loginPasswordNext = view.findViewById(R.id.buttonLoginPassword);
      loginPasswordNext.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ActivityWelcome mainActivity = (ActivityWelcome)getActivity();
          // The wait dialog shows until the login callback reaches onLoginSuccess's follow-up
          // chain, an error popup, or the no-connection popup.
          mainActivity.ShowLoginDialog(getString(R.string.dialog_please_wait),getString(R.string.login_connection));
          mainActivity.loginUser(emailId,getPassword());
        }
      });
			loginPasswordNext.setEnabled((mPasswordInput.length() > 0));
			mPasswordInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					loginPasswordNext.setEnabled((mPasswordInput.length() > 0));
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
											  int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			return view;
		}
		/**
		 * Same keyboard shift as the e-mail step, applied to the password button with its own
		 * captured start position.
		 */
		public void ButtonPositionUpdate(int keypadHeight)
		{
			if (loginPasswordNext!=null)
			{
				if (initLoginButtonPosition==0) {
					initLoginButtonPosition = loginPasswordNext.getY();
				}
				if (keypadHeight <=0)
					loginPasswordNext.setY(initLoginButtonPosition);
				else 		loginPasswordNext.setY(initLoginButtonPosition - keypadHeight - 150);

			}
		}
		public String getPassword() {return mPasswordInput.getText().toString();}

	}

	/**
	 * Shows one button per supported device. Each button starts a device search through the
	 * activity, and setDevice only ever makes buttons visible.
	 */
	public static class DeviceListFragment extends Fragment implements View.OnClickListener {
		private static final String TAG = "ActivityWelcome$DeviceListFragment";

		Button button_disconnect;
		Button deviceButtonScale;
		Button deviceButtonBP;
		Button deviceButtonOximeter;
		Button deviceButtonEvlaria;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			BPLogger.i(TAG, "onCreateView");
			View view = inflater.inflate(R.layout.fragment_login_devices, container, false);
			deviceButtonEvlaria = view.findViewById(R.id.deviceButtonEvlaria);
			deviceButtonEvlaria.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BPLogger.d("deviceList", "Evlaria");
					// Each button passes the key string stored as "deviceKey" together with the
					// matching enum constant passed to ActivitySearchDevice.
					startSearchDevice("shine2", Utils.Devices.shine2);
				}
			});
			deviceButtonScale = view.findViewById(R.id.deviceButtonScale);
			deviceButtonScale.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BPLogger.d("deviceList", "Scale");
					startSearchDevice("hs4s", Utils.Devices.hs4s);
				}
			});

			deviceButtonBP = view.findViewById(R.id.deviceButtonBP);
			deviceButtonBP.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BPLogger.d("deviceList", "BP");
					startSearchDevice("bp5", Utils.Devices.bp5);
				}
			});

			deviceButtonOximeter = view.findViewById(R.id.deviceButtonOximeter);
			deviceButtonOximeter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BPLogger.d("deviceList", "PO");
					startSearchDevice("po3", Utils.Devices.po3);
				}
			});

			button_disconnect = view.findViewById(R.id.button_disconnect);
			button_disconnect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityWelcome mainActivity = (ActivityWelcome) getActivity();
					// Returns to the instance-code step; login data already saved through
					// SPManager is not cleared here.
					mainActivity.ChangeLoginFragment(LOGIN_INSTANCE_ID, "");
				}
			});
			return view;
		}

		private void startSearchDevice(String key,Utils.Devices devices) {
			ActivityWelcome mainActivity = (ActivityWelcome) getActivity();
			mainActivity.StartScanDevice(key, devices);
		}


		/**
		 * Example: both "bp5" and "bp550bt" reveal the blood-pressure button, while an
		 * unrecognised name leaves every button unchanged. The view must already be created, or
		 * the button fields are null.
		 */
		public void setDevice(String device) {
			switch (device) {
				case "bp5":
				case "bp550bt":
					deviceButtonBP.setVisibility(View.VISIBLE);
					break;

				case "shine2":
					deviceButtonEvlaria.setVisibility(View.VISIBLE);
					break;
				case "hs4s":
					deviceButtonScale.setVisibility(View.VISIBLE);
					break;
				case "po3":
					deviceButtonOximeter.setVisibility(View.VISIBLE);
					break;
			}
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			}
		}
	}

	/**
	 * Clears LaunchFromBPApplication and writes the device key, three fixed "Extra" values and the
	 * user agent into default preferences, each with its own apply. It then starts
	 * ActivitySearchDevice for a result with request code 2.
	 */
	public void StartScanDevice(String typeDevice, Utils.Devices devices)
  {
    Constants.LaunchFromBPApplication = false;
    SharedPreferences sharedPreferences;
    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    sharedPreferences.edit().putString("deviceKey", typeDevice).apply();
    sharedPreferences.edit().putString("appPackageName", "Extra").apply();
    sharedPreferences.edit().putString("appURL", "Extra").apply();
		sharedPreferences.edit().putString("callbackPath", "Extra").apply();
    sharedPreferences.edit().putString("userAgent", ua).apply();
		Intent activitySearchDevice = new Intent(this, ActivitySearchDevice.class);
		activitySearchDevice.putExtra("device", devices);
    startActivityForResult(activitySearchDevice, 2);
  }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked. A search that returns 2 closes this screen, and any
		// other result leaves the current step showing.
		if (resultCode == 2)
			finish();

	}

	@Override
	public void updateResult(int result) {

	}

	private void updateInstanceList(final String code) {
		// The default preference "instancesURL" names another list; INSTANCES_URL otherwise.
		String instancesURL = PreferenceManager.getDefaultSharedPreferences(this).getString("instancesURL", INSTANCES_URL);
		BPLogger.d(TAG, "Update instance list - Request on " + instancesURL);

		// A new client with 60 s connect, write and read timeouts is built for each lookup.
		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(60, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.build();
		Request request = new Request.Builder()
				.url(instancesURL)
				.build();

		// The request runs asynchronously; both callbacks run on an OkHttp thread, so every UI
		// step below is posted through runOnUiThread.
		client.newCall(request).enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				BPLogger.w(TAG, "Update instance list failed: no response");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A transport failure shows the no-connection popup, which also hides the
						// wait dialog; no code-error shake follows.
						CallPopup(getString(R.string.login_no_connection));
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				BPLogger.d(TAG, "Update instance list request - response received");
				if (response.isSuccessful()) {
					HashMap<String, String> instanceMap = new HashMap<>();

					try {

						String body = response.body().string();
						// Update instance list from JSON response
						JSONObject json = new JSONObject(body);
						JSONArray jsonArray = json.getJSONArray(INSTANCES);


						BPLogger.v(TAG, "Update instance list - " + jsonArray.length() + " instances found in JSON");
						for (int i = 0; i < jsonArray.length(); ++i) {
							JSONObject obj = jsonArray.getJSONObject(i);
							// Each entry maps its id to its URL. When ids repeat, the later entry
							// replaces the earlier one, and an entry missing either key throws and
							// ends the loop.
							instanceMap.put(obj.getString(ID),
									obj.getString(URL));
						}
					}
					catch (JSONException e) {
						BPLogger.w(TAG, "Update instance list - JSON Error reading instances list " + e.toString());
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onCodeError();
							}
						});
					}
					// An empty or unreadable list keeps any earlier mInstanceCodeMap and reports a
					// code error instead of looking up the code.
					if (instanceMap.size() > 0) {
						BPLogger.i(TAG, "List instances updated with " + instanceMap.size() + " instances");
						// Assigned on the OkHttp thread before the runnable is posted, so
						// onInstanceListUpdate on the UI thread sees the new map.
						mInstanceCodeMap = instanceMap;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onInstanceListUpdate(code);
							}
						});
					}
					else {
						BPLogger.w(TAG, "Update instance list - No instance found!");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onCodeError();
							}
						});
					}
				}
				else {
					BPLogger.w(TAG, "Update instance list failed " + response.code() + " " + response.message());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onCodeError();
						}
					});
				}
			}
		});
	}

	/**
	 * Unlike the other requests, these callbacks call onUpdateInstanceSuccess and
	 * onUpdateInstanceFailed directly from the OkHttp thread; those methods post their own UI
	 * work.
	 */
	private void getInstanceInfo(final String code, final String url) {
		BPLogger.d(TAG, "Get instance info request for given instance (" + code + " ; " + url + ")");

		final String finalURL = buildURL(INSTANCE_INFO, url);
		BPLogger.d(TAG, "Get instance info from " + finalURL);

		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(60, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.build();

		Request request = new Request.Builder()
				.url(finalURL)
				.build();

		client.newCall(request).enqueue(new okhttp3.Callback() {
			@Override


			public void onFailure(Call call, IOException e) {
				BPLogger.w(TAG, "Get instance info failed: no response " + code);
				onUpdateInstanceFailed(code, url);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				BPLogger.d(TAG, "Get instance info request (" + code + ") - response received");

				if (response.isSuccessful()) {
					try {
						String body = response.body().string();
						// Get platform name from JSON response
						JSONObject json = new JSONObject(body);
						// org.json's isNull is true both for a missing key and for JSON null, so
						// neither case throws; only malformed JSON reaches the catch below.
						mPlatformName = json.isNull(TITLE) ? null : json.getString(TITLE);

						BPLogger.d(TAG, "Get instance " + code + " " + url + " " + mPlatformName);
						onUpdateInstanceSuccess(code, url, mPlatformName);
					}
					catch (JSONException e) {
						BPLogger.e(TAG, "Get instance info - JSON Error reading instance info: " + e.toString());
						onUpdateInstanceFailed(code, url);
					}
				}
				else {
					BPLogger.w(TAG, "Get instance info failed " + response.code() + " " + response.message() + " " + code);
					onUpdateInstanceFailed(code, url);
				}
			}
		});
	}

	/**
	 * Requires mDataBundle from a successful instance lookup, since it supplies the instance URL
	 * and user agent. The interceptor adds an empty Cookie header and sets User-Agent on the login
	 * POST.
	 */
	private void loginUser(final String username, String password) {

		BPLogger.d(TAG, "loginUser - Login for " + username);

		final String finalLoginURL = buildURL(LOGIN, mDataBundle.getString("instanceURL"));
		BPLogger.d(TAG, "Get instance info from " + finalLoginURL);

		final String userAgent =  	mDataBundle.getString("userAgent");

		OkHttpClient client = new OkHttpClient.Builder()
				.addInterceptor(new Interceptor() {
					@Override
					public Response intercept(Chain chain) throws IOException {
						Request request = chain.request()
								.newBuilder()
								.addHeader("Cookie", "")
								.header("User-Agent", userAgent)
								.build();
						return chain.proceed(request);
					}
				})
				.connectTimeout(60, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.build();

		// The device id is null, and org.json's put with a null value removes the key, so the body
		// carries only "login" and "password".
		JSONObject loginInfo = buildLoginJson(username, password, null);
		// loginInfo is null only if a put threw; in that case no request is sent and the wait
		// dialog stays up.
		if (loginInfo != null) {

			RequestBody loginBody = RequestBody.create(JSON, loginInfo.toString());
			final Request request = new Request.Builder()
					.url(finalLoginURL)
					.post(loginBody)
					.build();
			client.newCall(request).enqueue(new okhttp3.Callback() {
				@Override
				public void onFailure(Call call, IOException e) {

					BPLogger.w(TAG, "Login onFailure: no response");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A transport failure only shows the no-connection popup;
							// onLoginError, with its bad-credentials message, is kept for HTTP
							// errors and unreadable answers.
							CallPopup(getString(R.string.login_no_connection));
						}
					});
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					if (response.isSuccessful()) {
						BPLogger.d(TAG, "Login request (" + username + ") - response received");
						try {
							String body = response.body().string();
							// The body carries the access token, so only its length is logged
							BPLogger.v(TAG, "onResponse - Response length: " + body.length());
							// Get user id, token and uuid from JSON response
							JSONObject json = new JSONObject(body);
							// A missing user id, token or uuid makes get throw JSONException,
							// which routes to onLoginError instead of onLoginSuccess.
							final String userId =  (String) json.get(USER_ID);
							final String mToken =  (String) json.get(TOKEN);
							final String mUUID =  (String) json.get(UUID);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onLoginSuccess(username, userId, mToken, mUUID );
								}
							});

						}
						catch (JSONException e) {
							BPLogger.e(TAG, "Login - JSON Error reading request answer " + e.toString());
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onLoginError();
								}
							});
						}
					}
					else {
						// Any non-2xx status, whatever its cause, is shown to the user as the
						// e-mail/password error.
						BPLogger.w(TAG, "Login onFailure " + response.code() + " " + response.message());
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onLoginError();
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Returns null only when a put throws, and loginUser then sends nothing.
	 */
	private static JSONObject buildLoginJson(String username, String password, String deviceId) {
		JSONObject json = new JSONObject();
		try {
			json.put("login", username);
			json.put("password", password);
			json.put("fingerprint", deviceId);
		} catch (JSONException e) {
			BPLogger.logException(e);
			return null;
		}
		return json;
	}

	/**
	 * Runs after login on the UI thread. It reads meta.configurations and stores its
	 * display_measures_in_extra value as the "displayMeasuresInExtra" preference before requesting
	 * the activity models.
	 */
	public void getDataDisplayMode() {
		BPLogger.d(TAG, "Update activity model list request");

		GET(DISPLAY_DATA_MODE, new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				BPLogger.w(TAG, "Update activity model list failed: no response");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CallPopup(getString(R.string.login_no_connection));
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.isSuccessful()) {
					BPLogger.i(TAG, "Update activity model list request - response received - build list from it");
					try {
						String body = response.body().string();
						JSONObject json = new JSONObject(body);
						// "configurations" is itself a JSON text inside a string, so it is parsed
						// a second time on the next line.
						String configurations = json.getJSONObject("meta").getString("configurations");
						String displayData = new JSONObject(configurations).getString("display_measures_in_extra");;
						SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						sharedPreferences.edit().putString("displayMeasuresInExtra", displayData).apply();

						BPLogger.i(TAG, "displayMode data:" + displayData);
					}
					catch (Exception e) {
						SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						// Any failure to read the setting stores "true"; a non-success HTTP status
						// instead leaves the preference as it was.
						sharedPreferences.edit().putString("displayMeasuresInExtra", "true").apply();
						BPLogger.e(TAG, "Update activity model list failed: " + e.toString());
						e.printStackTrace();
					}
				}
				else {
					BPLogger.w(TAG, "Update activity model list failed " + response.code() + " " + response.message());
				}
				// The model list is requested after any HTTP response, including non-success ones.
				// A transport failure stops the chain with the no-connection popup.
				updateActivityModelList();

			}
		});
	}

	/**
	 * Third request of the post-login chain; a successful response is handed to
	 * buildActivityModelList, which also drives the device step.
	 */
	public void updateActivityModelList() {
		BPLogger.d(TAG, "Update activity model list request");

		GET(ACTIVITY_MODELS, new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				BPLogger.w(TAG, "Update activity model list failed: no response");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CallPopup(getString(R.string.login_no_connection));
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.isSuccessful()) {
					BPLogger.i(TAG, "Update activity model list request - response received - build list from it");
					try {
						String body = response.body().string();
						JSONObject json = new JSONObject(body);
					List<ActivityModel> activityList = buildActivityModelList(json);
					if (activityList == null || activityList.size() == 0) {
						BPLogger.w(TAG, "Update activity model list failed (model list has 0 elements) " + response.code() + " " + response.message());
					}
					}
					catch (Exception e) {
						BPLogger.e(TAG, "Update activity model list failed: " + e.toString());
						e.printStackTrace();
						// Parse errors and non-success statuses both go through this callback's
						// onFailure, so the user sees the no-connection popup.
						onFailure(call, new IOException(e));
					}
				}
				else {
					BPLogger.w(TAG, "Update activity model list failed " + response.code() + " " + response.message());
					onFailure(call, new IOException(response.message()));
				}

			}
		});
	}

	/**
	 * Builds the URL from the stored instance URL and sends the stored token as "basic <token>".
	 * The local ua read from the bundle hides the static field, and User-Agent is set only when
	 * that local is non-null.
	 */
	void GET(String path, okhttp3.Callback callback) {
		// Prepare HTTP Get request
		final Request request = new Request.Builder()
				.url(buildURL(path, mDataBundle.getString("instanceURL")))
				.build();
		String ua =  	mDataBundle.getString("userAgent");
		String token =  	mDataBundle.getString("token");
		System.out.println("ua : " +ua);
		// Each call builds a new client and stores it in mClient, replacing the previous one.
		mClient = new OkHttpClient.Builder()
				.addInterceptor(new Interceptor() {
					@Override
					public Response intercept(Chain chain) throws IOException {
						Request originalRequest = chain.request();

						// Request customization: add request headers
						if(ua!=null) {
							Request.Builder requestBuilder = originalRequest.newBuilder()
									.addHeader("Authorization", "basic " + token)
									.header("User-Agent", ua);

							Request newRequest = requestBuilder.build();
							return chain.proceed(newRequest);
						}
						else
						{
							Request.Builder requestBuilder = originalRequest.newBuilder()
									.addHeader("Authorization", "basic " + token);

							Request newRequest = requestBuilder.build();
							return chain.proceed(newRequest);
						}
					}
				})
				.connectTimeout(60, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.build();
		mClient.newCall(request).enqueue(callback);
	}


	/**
	 * Reads the model array on the calling OkHttp thread and posts the device decision to the UI
	 * thread. A missing "model_list" returns null and posts nothing.
	 */
	private List<ActivityModel> buildActivityModelList(JSONObject allModels) {
		BPLogger.d(TAG, "Build activity model list - start");

		List<ActivityModel> list = new ArrayList<>();

		try {
			final JSONArray jsonArray = allModels.getJSONArray(MODEL_LIST);
			BPLogger.v(TAG, "Response contains " + jsonArray.length() + " models");

			// Resolved before posting: the registered device-list fragment if one exists,
			// otherwise a new one that the else branch adds.
			final DeviceListFragment instanceDevicesList = (getSupportFragmentManager().findFragmentByTag("DevicesListFragment") != null ) ? (DeviceListFragment) getSupportFragmentManager().findFragmentByTag("DevicesListFragment"):new DeviceListFragment();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

            // The wait dialog shown at the password step closes here, once the model list is
            // available.
            HideLoginDialog();
					List<String> listDevice = new ArrayList<String>();
					for (int i = 0; i < jsonArray.length(); ++i) {
						try {
							// JSON null turns into the string "null", so both null and empty
							// device names are skipped; an entry without "device_name" throws and
							// is skipped by the catch.
							String currentElement = jsonArray.getJSONObject(i).get("device_name").toString();
							if (!currentElement.equals("null") && !currentElement.equals(""))
								listDevice.add(currentElement);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					BPLogger.d(TAG, listDevice.toString() + " , " + listDevice.size());
					// Exactly one named device skips the list. Example: ["po3"] scans with the po3
					// enum, and any name other than shine2, hs4s or po3 (such as "bp550bt") maps
					// to bp5.
					if (listDevice.size() == 1)
					{
						try {
							String mDeviceType = listDevice.get(0);
							StartScanDevice(mDeviceType, mDeviceType.equals("shine2") ? Utils.Devices.shine2 : mDeviceType.equals("hs4s") ? Utils.Devices.hs4s :
									mDeviceType.equals("po3") ? Utils.Devices.po3 :Utils.Devices.bp5 );

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else
					{
            // Zero or several devices show the list; with zero, no setDevice call reveals any
            // button.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_login, instanceDevicesList, "DevicesListFragment")
                    .commit();
            InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getCurrentFocus()!=null) {
              inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            // Forces the fragment's onCreateView to run now, so setDevice below finds its buttons
            // already inflated.
            getSupportFragmentManager().executePendingTransactions();
            CURRENT_VIEW_ID = DEVICES_LIST_VIEW_ID;
            for (int i = 0; i < listDevice.size(); ++i) {
              try {
                String currentElement = listDevice.get(i);
                instanceDevicesList.setDevice(currentElement);

              } catch (Exception e) {
                e.printStackTrace();
              }

            }
          }
				}
			});

		}
		catch (JSONException e) {
			BPLogger.e(TAG, "Build activity model list - end - JSON Error reading models list JSON " + e.toString());
			return null;
		}
		BPLogger.v(TAG, "Build activity model list - end - " + list.size() + " models found");
		return list;
	}






	/**
	 * Closes any earlier dialog and popup before showing a new one. setCancelable(false) means
	 * only HideLoginDialog, directly or through CallPopup, dismisses it.
	 */
	public void ShowLoginDialog (String titlestring, String messageString)
	{
		HideLoginDialog();
		HidePopup();
		alertDialog = new AlertDialog.Builder(ActivityWelcome.this).setTitle(titlestring).setMessage(messageString).setCancelable(false).create();
		alertDialog.show();
	}
	/**
	 * Cancels the tracked dialog but keeps the reference, so later calls cancel the same dialog
	 * again.
	 */
	public void HideLoginDialog ()
	{
		if (alertDialog!=null)
			alertDialog.cancel();

	}

	/**
	 * Hides the keyboard and wait dialog, shows the overlay and adds the popup on top of the login
	 * container. Exceptions are caught and dropped, so a failure leaves no popup.
	 */
	public void CallPopup(String body) {
		try {
			hideKeyboard();
			HideLoginDialog();
			Shadowlayout.setVisibility(View.VISIBLE);
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.fragment_login, getPopup(), "FragmentPopup")
					.commit();
			getSupportFragmentManager().executePendingTransactions();
			// After executePendingTransactions the popup is registered under its tag, so this
			// getPopup() returns the same instance just added and the message goes to the visible
			// popup.
			getPopup().setTextViewMessage(body);
		} catch (Exception e) {
		}
	}

	/**
	 * Hides the overlay and removes the popup found by tag; any exception from the transaction is
	 * caught and ignored.
	 */
	public void HidePopup() {
		try {
			Shadowlayout.setVisibility(View.INVISIBLE);
			getSupportFragmentManager()
					.beginTransaction()
					.remove(getPopup())
					.commit();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the popup registered under "FragmentPopup", or a new unattached one when none is
	 * showing.
	 */
	public FragmentPopup getPopup() {
		try {
			FragmentPopup popup = (FragmentPopup) getSupportFragmentManager().findFragmentByTag("FragmentPopup");

			if (popup == null) {
				popup = new FragmentPopup();
			}
			return popup;
		} catch (Exception e) {
		}
		return null;
	}
	/**
	 * Runs on the Timer's thread 1.5 s after each resume, so any view work must stay inside the
	 * runOnUiThread block.
	 */
	private class ButtonAppearTimerTask extends TimerTask {
		@Override
		public void run() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	  }
	}

}
