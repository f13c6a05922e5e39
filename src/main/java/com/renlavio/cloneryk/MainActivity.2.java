/*
 * Builds the camera app's main screen and wires it to a Facebook live-broadcast flow, a background
 * blacklist refresh and an update check. onCreate hides some layout elements and starts two frame
 * animations. It routes microphone levels from the audio encoder callback to a progress bar on the
 * UI thread. It then builds two hidden floating menus and registers a Facebook login callback.
 * That callback chains two asynchronous Graph requests: one creates a live video, and the other
 * fetches its permalink. Their results go into the rtmpurl and rtmpplaypath fields and the
 * application-wide GlobalValue object before the pre-live dialog opens.
 */
package com.renlavio.cloneryk;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlavio.core.listener.RESConnectionListener;
import com.renlavio.encoder.MediaAudioEncoder;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;
import com.serenegiant.usb.CameraDialog;
import java.util.Arrays;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the dialog parent for USB camera selection, a connection listener, a Google API
 * failure listener and a touch listener; the handlers for those interfaces come from elsewhere in
 * the class.
 */
public final class MainActivity extends com.serenegiant.common.BaseActivity implements CameraDialog.CameraDialogParent, RESConnectionListener,
	GoogleApiClient.OnConnectionFailedListener, View.OnTouchListener {

	FloatingActionMenu leftLowerMenu;
	FloatingActionButton effectButton;
	FloatingActionMenu rightLowerMenu;
	FloatingActionButton readyButton;
	CallbackManager callbackManager;
	/**
	 * Uptime in milliseconds taken when onCreate runs, so later code can measure elapsed time from
	 * screen creation.
	 */
	private long statisticstarttime =0;
	private boolean bOchHasOccured =false;
	/**
	 * Set by the first Graph callback as everything up to and including "/rtmp/" in the returned
	 * stream URL; read when BeforeLiveDialog is posted.
	 */
	public String rtmpurl="";
	/**
	 * The remainder of the stream URL after "/rtmp/", paired with rtmpurl.
	 */
	public String rtmpplaypath="";
	/**
	 * Stays null until onCreate assigns the volume callback, so anything handing it to the encoder
	 * must run after onCreate.
	 */
	MediaAudioEncoder.ResultCallBack dbcallback = null;
	/**
	 * -1 means no live session is in progress, and every failure path in the login chain resets it
	 * to -1. The live menu button sets it to 3.
	 */
	private int currentlivemode = -1;
	UpdateManager mUpdateManager = null;
	/**
	 * Privacy values sent to the live_videos call, picked by GlobalValue.iLivePrivacy; that index
	 * must be 0, 1 or 2, or the array lookup throws.
	 */
	final String[] facebookprivacylist = {"{\"value\":\"EVERYONE\"}", "{\"value\":\"ALL_FRIENDS\"}",
			"{\"value\":\"SELF\"}"};

	/**
	 * Runs on its own thread, started from onCreate. It stores a blacklist result only when the
	 * query returns a non-null, non-empty string. Any exception is printed and dropped, so a
	 * failed query leaves the stored list untouched.
	 */
	public class CheckBlackListThread implements Runnable {

		@Override
		public void run() {
			try {
				String ResultData;
				ResultData = HttpRequest.QueryBlackList();
				if (ResultData != null) {
					if (ResultData.length() != 0) {
						com.renlavio.cloneryk.BlackList.UpdateBlackList(MainActivity.this, ResultData);
						Log.e("MainActivity", "BlackList.UpdateBlackList=====");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Creation must keep this order: call super, set the flags, then inflate the layout before any
	 * findViewById. Setting FLAG_KEEP_SCREEN_ON stops the display from sleeping while the preview
	 * or recording is showing.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Log.v("MainActivity", "onCreate:");
		setContentView(R.layout.activity_main);

		TextView demobutton = (TextView) findViewById(R.id.demobutton);
		demobutton.setVisibility(View.GONE);
		LinearLayout productbutton = (LinearLayout) findViewById(R.id.productbutton);
		productbutton.setVisibility(View.GONE);

		ImageView animpic = (ImageView) this.findViewById(R.id.helpanim);
		animpic.setBackgroundResource(R.drawable.helpanim);
		AnimationDrawable RainAnimation = (AnimationDrawable) animpic.getBackground();
		RainAnimation.start();

		ImageView animpic1 = (ImageView) this.findViewById(R.id.recorderanim);
		animpic1.setBackgroundResource(R.drawable.recorderanim);
		AnimationDrawable RainAnimation1 = (AnimationDrawable) animpic1.getBackground();
		RainAnimation1.start();

		statisticstarttime =  SystemClock.uptimeMillis();

		String model = android.os.Build.MODEL;
		String sdkVersion=android.os.Build.VERSION.SDK;
		String releaseVersion=android.os.Build.VERSION.RELEASE;
		String manufacturer = android.os.Build.MANUFACTURER;

		bOchHasOccured=false;

		NumberProgressBar npb = (NumberProgressBar)findViewById(R.id.micprogress);
		npb.setMax(100);
		// The encoder can invoke this off the main thread, so the volume is posted to the UI
		// thread before the bar is touched. The bar's maximum is 100 from the line above, so a
		// volume of 40 fills 40 percent.
		dbcallback = new MediaAudioEncoder.ResultCallBack(){

			@Override
			public void callback(final int volume) {
				runOnUiThread(new Runnable() {
					public void run() {
						NumberProgressBar npb = (NumberProgressBar)findViewById(R.id.micprogress);
						npb.setProgress(volume);
					}
				});
			}
		};

		// 創建 Facebook CallbackManager
		final LoginButton loginButton = (LoginButton)findViewById(R.id.login_button);
		// Asks for publish permission because the success handler creates a live video for the
		// user, which needs write access.
		loginButton.setPublishPermissions(Arrays.asList("publish_actions"));
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);
		callbackManager = CallbackManager.Factory.create();

		// The callback manager only receives the login result if the activity forwards its
		// activity results to callbackManager; onSuccess then starts the two-step Graph chain.
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						AccessToken AccessToken1 = loginResult.getAccessToken();
						String uid= AccessToken1.getUserId();

						GraphRequest request = null;
						try {
							Log.e("MainActivity", "requist: /" + uid + "/live_videos?title=" + Utils.toURLEncoded(((GlobalValue) getApplication()).cLiveTitle) + "&description=" + Utils.toURLEncoded(((GlobalValue) getApplication()).cLiveDescription) + "&privacy="+ Utils.toURLEncoded(facebookprivacylist[((GlobalValue) getApplication()).iLivePrivacy]));
							// Title, description and privacy go URL-encoded in the query string,
							// and the POST body is an empty JSON object. If JSON parsing throws,
							// request stays null and the mode is reset to -1.
							request = GraphRequest.newPostRequest(AccessToken1, "/" + uid + "/live_videos?title=" + Utils.toURLEncoded(((GlobalValue) getApplication()).cLiveTitle) + "&description=" + Utils.toURLEncoded(((GlobalValue) getApplication()).cLiveDescription) + "&privacy="+ Utils.toURLEncoded(facebookprivacylist[((GlobalValue) getApplication()).iLivePrivacy]), new JSONObject("{}"), new GraphRequest.Callback() {
										@Override
										public void onCompleted(GraphResponse response) {
											Log.e("MainActivity", "" + response);
											JSONObject result = response.getJSONObject();
											if (result != null) {
												try {
													String id = result.getString("id");
													String stream_url = result.getString("stream_url");
													Log.e("MainActivity", "liveid: " + id);
													// "/rtmp/" is six characters, so index + 6 is the
													// split point. For example, in a 30-character URL
													// with "/rtmp/" starting at index 10, rtmpurl
													// becomes characters 0–15 and rtmpplaypath
													// characters 16–29.
													int index = stream_url.indexOf("/rtmp/");
													rtmpurl = stream_url.substring(0, index + 6);
													rtmpplaypath = stream_url.substring(index + 6, stream_url.length());

													// The second request needs the id returned by the
													// first one, so it is built and sent only inside the
													// first request's completion handler.
													GraphRequest request = GraphRequest.newGraphPathRequest(
															AccessToken1,
															"/" + id + "?fields=permalink_url",
															new GraphRequest.Callback() {
																@Override
																public void onCompleted(GraphResponse response) {
																	// Logs out as soon as the permalink response
																	// arrives, so the next live session has to go
																	// through login again.
																	LoginManager.getInstance().logOut();
																	JSONObject result = response.getJSONObject();
																	if (result != null) {
																		try {
																			String permalink_url = result.getString("permalink_url");
																			((GlobalValue) getApplication()).LiveAddress = "https://www.facebook.com" + permalink_url;
																			// Dialogs must be opened on the UI thread, so the
																			// pre-live dialog is posted there with the two
																			// stream parts already filled in.
																			runOnUiThread(new Runnable() {
																				public void run() {
																					BeforeLiveDialog(rtmpurl, rtmpplaypath);
																				}
																			});
																		} catch (JSONException e1) {
																			e1.printStackTrace();
																			currentlivemode=-1;
																		}
																	}
																}
															}
													);
													request.executeAsync();

												} catch (JSONException e) {
													e.printStackTrace();
													currentlivemode=-1;
												}
											}
										}
									}
							);
						} catch (JSONException e) {
							Log.e("MainActivity", "" + e);
							e.printStackTrace();
							currentlivemode = -1;
						}
						Log.e("MainActivity", "request.executeAsync executed.");
						// Sends the create-video request; everything after this point happens in
						// the nested completion handlers.
						request.executeAsync();

					}


					// A cancelled or failed login clears the live mode, so the live button can
					// start over.
					@Override
					public void onCancel() {
						Log.i("MainActivity","login canceled");
						currentlivemode=-1;
					}

					@Override
					public void onError(FacebookException exception) {
						Log.i("MainActivity","login error.");
						currentlivemode=-1;
					}
				});

		// The blacklist query runs off the main thread so onCreate can carry on building the UI
		// without waiting for it.
		Runnable r=new CheckBlackListThread();
		new Thread(r).start();

		// ready button with its share / live / record menu
		final ImageView readyButtonImage = new ImageView(this);
		// The ready button carries the share, live and record sub-menu. Its icon and layout params
		// are set here before the builder wraps them.
		readyButtonImage.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_ready));
		int redActionButtonSize = getResources().getDimensionPixelSize(R.dimen.action_button_size);
		int redActionButtonMargin = getResources().getDimensionPixelOffset(R.dimen.action_button_margin);
		FrameLayout.LayoutParams starParams = new FrameLayout.LayoutParams(redActionButtonSize,
				redActionButtonSize);
		starParams.setMargins(redActionButtonMargin, redActionButtonMargin, redActionButtonMargin,
				redActionButtonMargin);
		readyButtonImage.setLayoutParams(starParams);
		int redActionButtonContentSize = getResources().getDimensionPixelSize(R.dimen.action_button_size);
		int redActionButtonContentMargin = getResources().getDimensionPixelSize(R.dimen.action_button_size);
		FrameLayout.LayoutParams fabIconStarParams = new FrameLayout.LayoutParams(redActionButtonContentSize,
				redActionButtonContentSize);
		fabIconStarParams.setMargins(redActionButtonContentMargin, redActionButtonContentMargin,
				redActionButtonContentMargin, redActionButtonContentMargin);
		// Transparent background, so only the icon drawable shows. The button starts hidden and
		// other code must make it visible.
		readyButton = new FloatingActionButton.Builder(this)
				.setContentView(readyButtonImage, fabIconStarParams).setBackgroundDrawable(new ColorDrawable(0x00000000))
				.setPosition(3)
				.setLayoutParams(starParams).build();


		readyButton.setVisibility(View.GONE);
		final ImageView rlIcon1 = new ImageView(this);
		rlIcon1.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_share));
		final ImageView rlIcon2 = new ImageView(this);
		rlIcon2.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_live));
		final ImageView rlIcon3 = new ImageView(this);
		rlIcon3.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_rec));


		// One builder is reused for all seven sub-buttons in both menus, so they all share the
		// transparent background and the size set by the last setLayoutParams call.
		SubActionButton.Builder lCSubBuilder = new SubActionButton.Builder(this);
		lCSubBuilder.setBackgroundDrawable(new ColorDrawable(0x00000000));

		// Set custom layout params
		int blueSubActionButtonContentMargin = getResources()
				.getDimensionPixelSize(R.dimen.blue_sub_action_button_content_margin);
		FrameLayout.LayoutParams blueContentParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		blueContentParams.setMargins(blueSubActionButtonContentMargin, blueSubActionButtonContentMargin,
				blueSubActionButtonContentMargin, blueSubActionButtonContentMargin);
		lCSubBuilder.setLayoutParams(blueContentParams);


		int blueSubActionButtonSize = getResources().getDimensionPixelSize(R.dimen.blue_sub_action_button_size);
		FrameLayout.LayoutParams blueParams = new FrameLayout.LayoutParams(blueSubActionButtonSize,
				blueSubActionButtonSize);
		lCSubBuilder.setLayoutParams(blueParams);

		// Each build uses the builder's current content view, so the icon has to be set just
		// before each build call.
		SubActionButton rbutton1 = lCSubBuilder.setContentView(rlIcon1, blueContentParams).build();
		SubActionButton rbutton2 = lCSubBuilder.setContentView(rlIcon2, blueContentParams).build();
		SubActionButton rbutton3 = lCSubBuilder.setContentView(rlIcon3, blueContentParams).build();


		int redActionMenuRadius = getResources().getDimensionPixelSize(R.dimen.red_action_menu_radius);
		// The three sub-buttons fan out along an arc from 230 to 130 degrees, added in the order
		// record, live, share.
		rightLowerMenu = new FloatingActionMenu.Builder(this)
				.addSubActionView(rbutton3)
				.addSubActionView(rbutton2)
				.addSubActionView(rbutton1)
				.setRadius(redActionMenuRadius)
				.setStartAngle(+230)
				.setEndAngle(+130)
				.attachTo(readyButton)
				.build();

		// Share asks for a format. Choice 0 records a short clip, and any other choice takes a GIF
		// snapshot. runOnUiThread runs at once here because click handlers already run on the UI
		// thread.
		rbutton1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String[] shareformat = { getString(R.string.share_small_video_file), getString(R.string.share_gif_imag) };

				runOnUiThread(new Runnable() {
					public void run() {
						showPopupMenu(shareformat,new BaseActivity.ResultCallBack3(){
							@Override
							public void callback(int flag) {
								if (flag == 0) {
									onLowRecordClicked(null);
								} else {
									onGifSnapShotClicked(null);
								}
							}
						});
						rightLowerMenu.close(true);
					}
				});

			}
		});
		// Live first checks iAudioWhileRec. When it is 1, a confirmation dialog is shown, and mode
		// 3, the custom pre-live dialog and the menu close all wait for the user to confirm.
		rbutton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					public void run() {

						Utils.ReportEventToFireBase((GlobalValue) getApplication(), "Live button", "Live button was clicked", "click");
						if (((GlobalValue) getApplication()).iAudioWhileRec == 1) {
							showAlert2(getString(R.string.there_noise_recorded), getString(R.string.keep_going), getString(R.string.cancel), new BaseActivity.ResultCallBack() {

								@Override
								public void callback(boolean flag) {
									if (flag) {
										SetMuteImagIcon();
										currentlivemode=3;
										BeforeLiveCustomDialog();
										rightLowerMenu.close(true);
									}
								}
							});
						} else {
							currentlivemode=3;
							BeforeLiveCustomDialog();
							rightLowerMenu.close(true);
						}
					}
				});
			}
		});
		// Record goes through the same confirmation as live. It then starts recording, hides the
		// preview controls and shows the recording controls, in that order.
		rbutton3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (((GlobalValue) getApplication()).iAudioWhileRec == 1) {
							showAlert2(getString(R.string.there_noise_recorded), getString(R.string.keep_going), getString(R.string.cancel), new BaseActivity.ResultCallBack() {
								@Override
								public void callback(boolean flag) {
									if (flag) {
										onHightRecordClicked(null);
										rightLowerMenu.close(true);
										ShowPreviewControls(0);
										ShowRecordingControls(1);
									}
								}
							});
						} else {
							onHightRecordClicked(null);
							rightLowerMenu.close(true);
							ShowPreviewControls(0);
							ShowRecordingControls(1);
						}
					}
				});
			}
		});

		// Each animation first snaps the button to the angle it starts from, so the rotation
		// always runs 0 to 45 on open and 45 to 0 on close, even if a previous animation was cut
		// short.
		rightLowerMenu.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {

			@Override
			public void onMenuOpened(FloatingActionMenu menu) {
				// Rotate the ready button 45 degrees clockwise
				readyButton.setRotation(0);
				PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 45);
				ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(readyButton, pvhR);
				animation.start();
			}

			@Override
			public void onMenuClosed(FloatingActionMenu menu) {
				// Rotate the ready button back to 0 degrees
				readyButton.setRotation(45);
				PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 0);
				ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(readyButton, pvhR);
				animation.start();
			}
		});
		// effect button with its brightness / watermark / effect / pen menu
		final ImageView effectButtonImage = new ImageView(this);
		effectButtonImage.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_wand));
		// The effect button uses a different size resource from the ready button but the same
		// margin resource, and its own content size and margin resources.
		int pinkActionButtonSize = getResources().getDimensionPixelSize(R.dimen.action_button_size1);
		int pinkActionButtonMargin = getResources().getDimensionPixelOffset(R.dimen.action_button_margin);
		FrameLayout.LayoutParams starPinkParams = new FrameLayout.LayoutParams(pinkActionButtonSize,
				pinkActionButtonSize);
		starPinkParams.setMargins(pinkActionButtonMargin, pinkActionButtonMargin, pinkActionButtonMargin,
				pinkActionButtonMargin);
		effectButtonImage.setLayoutParams(starPinkParams);
		int pinkActionButtonContentSize = getResources().getDimensionPixelSize(
				R.dimen.red_action_button_content_size);
		int pinkActionButtonContentMargin = getResources().getDimensionPixelSize(
				R.dimen.red_action_button_content_margin);
		FrameLayout.LayoutParams pinkIconStarParams = new FrameLayout.LayoutParams(pinkActionButtonContentSize,
				pinkActionButtonContentSize);
		pinkIconStarParams.setMargins(pinkActionButtonContentMargin, pinkActionButtonContentMargin,
				pinkActionButtonContentMargin, pinkActionButtonContentMargin);
		// Also transparent and hidden at start, like the ready button, but placed at a different
		// library position so the two menus sit on opposite sides.
		effectButton = new FloatingActionButton.Builder(this)
				.setContentView(effectButtonImage, pinkIconStarParams).setBackgroundDrawable(new ColorDrawable(0x00000000))
				.setPosition(7)
				.setLayoutParams(starPinkParams).build();
		effectButton.setVisibility(View.GONE);
		final ImageView lIcon1 = new ImageView(this);
		lIcon1.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_brightness));
		final ImageView lIcon2 = new ImageView(this);
		lIcon2.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_watermark));
		final ImageView lIcon3 = new ImageView(this);
		lIcon3.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_effect));
		final ImageView lIcon4 = new ImageView(this);
		lIcon4.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_write));
		SubActionButton lbutton1 = lCSubBuilder.setContentView(lIcon1, blueContentParams).build();
		SubActionButton lbutton2 = lCSubBuilder.setContentView(lIcon2, blueContentParams).build();
		SubActionButton lbutton3 = lCSubBuilder.setContentView(lIcon3, blueContentParams).build();
		SubActionButton lbutton4 = lCSubBuilder.setContentView(lIcon4, blueContentParams).build();
		// The four sub-buttons spread from 60 to -60 degrees, added in the order pen, effect,
		// watermark, brightness.
		leftLowerMenu = new FloatingActionMenu.Builder(this)
				.addSubActionView(lbutton4)
				.addSubActionView(lbutton3)
				.addSubActionView(lbutton2)
				.addSubActionView(lbutton1)
				.setRadius(redActionMenuRadius)
				.setStartAngle(+60)
				.setEndAngle(-60)
				.attachTo(effectButton)
				.build();

		lbutton1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds an exception only to print the current call stack to the log; nothing is
				// thrown.
				Exception e=new Exception("this is a log");
				e.printStackTrace();

				runOnUiThread(new Runnable() {
					public void run() {
						OnBCSSettingDialog();
						leftLowerMenu.close(true);
					}
				});
			}
		});
		lbutton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					public void run() {
						OpenWaterMarkDialog();
						leftLowerMenu.close(true);
					}
				});
			}
		});

		lbutton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					public void run() {
						OnVideoEffectDialog();
						leftLowerMenu.close(true);
					}
				});
			}
		});


		// Pen mode hides both the preview and the recording controls before showing the drawing
		// layout, so the pen layout is the only control set visible.
		lbutton4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e("onWindowFocusChanged","=======================");
				runOnUiThread(new Runnable() {
					public void run() {
						ShowPreviewControls(0);
						ShowRecordingControls(0);
						showPenLayout(1);
						leftLowerMenu.close(true);
					}
				});
			}
		});



		leftLowerMenu.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {

			@Override
			public void onMenuOpened(FloatingActionMenu menu) {
				// Rotate the effect button 45 degrees clockwise
				effectButton.setRotation(0);
				PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 45);
				ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(effectButton, pvhR);
				animation.start();
			}

			@Override
			public void onMenuClosed(FloatingActionMenu menu) {
				// Rotate the effect button back to 0 degrees
				effectButton.setRotation(45);
				PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 0);
				ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(effectButton, pvhR);
				animation.start();
			}
		});

				// Updates the mute icon from the current settings before the optional
				// picture-in-picture start.
				SetMuteImagIcon();

				// When iCameraSwitch is 1, picture-in-picture is prepared and then started, and
				// the prepare call must come first.
				if (((GlobalValue) getApplication()).iCameraSwitch == 1) {
					ReadyPip();
					StartPip();
				}


		// Created last so the update check runs after the UI and listeners are in place;
		// checkUpdateInfo receives true.
		mUpdateManager = new UpdateManager(MainActivity.this);
		// 调用检查新版本方法
		mUpdateManager.checkUpdateInfo(true);



	}
}
