/*
 * Runs the login screen. It fetches and decrypts the server config on a worker thread, stores the
 * connection address, categories, timers and version, then creates the socket and HandleSocket.
 * Socket events come back through the static msgHandler. On code 1111 it sends a LOGIN built from
 * stored preferences, and on a LOGIN reply it saves the account data and opens HomeScreen. The
 * Facebook and guest buttons send their own LOGIN requests, which end in the same handler. A
 * maintenance popup may come before socket setup, either from the config or when the activity is
 * reopened with the "flag" extra.
 */
package com.prilalia.bangbang.game;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSignIn;
import com.github.nkzawa.socketio.client.IO;

import java.io.IOException;
import java.net.URISyntaxException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ActionListener;
import utils.GameData;
import utils.GameEvents;
import utils.GamePreference;
import utils.GameSound;
import utils.GamesLog;
import utils.HandleSocket;
import utils.MainConnection;
import utils.PopupTitles;
import utils.TimeData;

public class LoginScreen extends BaseActivity implements View.OnClickListener {

	LinearLayout frmProcess;

	public static final String TAG = "LoginScreen";

	private static final String EMAIL = "email";

	/**
	 * Static so MainConnection and HandleSocket can post to it; setHandler replaces it with a new
	 * instance each time it runs.
	 */
	public static Handler msgHandler;

	/**
	 * Copied from the maintenance in and off times on the UI thread; a negative startTime makes
	 * the maintenance popup appear before socket setup.
	 */
	private long startTime;
	private long endTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loginscreen);
		// UpdatePopupRunnable reads LOADER_ACTIVITY as the context for its popup, so it must point
		// at the live screen before the config arrives.
		GameData.getInstance().LOADER_ACTIVITY = this;
		fbLogin = findViewById(R.id.login_button);
		guestlogin = findViewById(R.id.btnguestLogin);
		frmProcess = findViewById(R.id.frmProcess);

		setupLayout();
		showProcess();
		// Returns at once; the config is read on a worker thread.
		getServerConfig(GameData.getInstance().appConnectString);
		setHandler();
		// Registers the handler instance that setHandler just created; calling this before
		// setHandler would register the previous handler or null.
		MainConnection.setEventHandler(msgHandler);

		fbLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GameSound.getInstance(LoginScreen.this).playSound(GameSound.buttonClick);
				FacebookLogin();
			}
		});

		guestlogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GameSound.getInstance(LoginScreen.this).playSound(GameSound.buttonClick);

				// Slide the second login panel in from the right
				findViewById(R.id.llFBscreen2).setVisibility(View.VISIBLE);
				ObjectAnimator animatorBottom = ObjectAnimator.ofFloat(findViewById(R.id.llFBscreen2), "translationX",
						GameData.getInstance().gameWidth, 0f);
				animatorBottom.setDuration(300);
				animatorBottom.start();
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Log.d(TAG, "onNewIntent: LoginScreen");

		// Hides the second panel, so a reopened screen shows the first set of buttons again.
		findViewById(R.id.llFBscreen2).setVisibility(View.GONE);

		GameData.getInstance().LOADER_ACTIVITY = this;

		// Dropped on purpose, as by the user: no dialog and no reconnect before the config is fetched again.
		GameData.getInstance().disconnectByUser = true;
		GameData.getInstance().mSocket.disconnect();

		// A true "flag" shows the maintenance popup first; setup resumes only from its onEnd.
		boolean isFromMaintananceExpire = intent.getBooleanExtra("flag", false);

		if (isFromMaintananceExpire) {
			popupMaintanance(new ActionListener() {

				@Override
				public void onEnd() {
					showProcess();
					// Same sequence as the else branch: new handler, register it, then fetch the
					// config again so a fresh socket is built.
					setHandler();
					MainConnection.setEventHandler(LoginScreen.msgHandler);
					getServerConfig(GameData.getInstance().appConnectString);
				}

			});
		} else {
			showProcess();
			setHandler();
			MainConnection.setEventHandler(msgHandler);
			getServerConfig(GameData.getInstance().appConnectString);
		}

	}

	/**
	 * Sizes widgets from screen-scaled values and fixed aspect ratios, using integer division
	 * throughout.
	 */
	private void setupLayout() {
		((LinearLayout.LayoutParams) findViewById(R.id.frmButtons).getLayoutParams()).height = GamePreference.getScreenHeight(80d);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) findViewById(R.id.login_button).getLayoutParams();

		params.height = GamePreference.getScreenHeight(41d);
		// Button keeps a 236:41 ratio; for example a height of 82 gives width 82*236/41 = 472.
		params.width = (params.height * 236) / 41;

		// Left padding scales with the height too: at height 82 this gives 120 for the Facebook
		// buttons and 170 for the guest buttons.
		findViewById(R.id.login_button).setPadding((params.height * 60) / 41, 0, 0, 0);
		findViewById(R.id.btnguestLogin).setPadding((params.height * 85) / 41, 0, 0, 0);

		findViewById(R.id.login_button2).setPadding((params.height * 60) / 41, 0, 0, 0);
		findViewById(R.id.btnguestLogin2).setPadding((params.height * 85) / 41, 0, 0, 0);

		LinearLayout.LayoutParams params_bg2 = (LinearLayout.LayoutParams) findViewById(R.id.btnguestLogin).getLayoutParams();
		params_bg2.height = GamePreference.getScreenHeight(41d);
		params_bg2.width = (params_bg2.height * 236) / 41;

		params = (LinearLayout.LayoutParams) findViewById(R.id.prcMain).getLayoutParams();
		params.height = GamePreference.getScreenHeight(38d);
		// Spinner image keeps 265:38, so a height of 76 gives width 530.
		params.width = (params.height * 265) / 38;

		((TextView) findViewById(R.id.tvHint)).setTypeface(GameData.fontBold);
		((Button) findViewById(R.id.login_button)).setTypeface(GameData.fontBold);
		((Button) findViewById(R.id.btnguestLogin)).setTypeface(GameData.fontBold);
		((Button) findViewById(R.id.login_button2)).setTypeface(GameData.fontBold);
		((Button) findViewById(R.id.btnguestLogin2)).setTypeface(GameData.fontBold);

		((Button) findViewById(R.id.login_button)).setTextSize(TypedValue.COMPLEX_UNIT_PX, GamePreference.getScreenHeight(15d));
		((Button) findViewById(R.id.btnguestLogin)).setTextSize(TypedValue.COMPLEX_UNIT_PX, GamePreference.getScreenHeight(15d));
		((Button) findViewById(R.id.login_button2)).setTextSize(TypedValue.COMPLEX_UNIT_PX, GamePreference.getScreenHeight(15d));
		((Button) findViewById(R.id.btnguestLogin2)).setTextSize(TypedValue.COMPLEX_UNIT_PX, GamePreference.getScreenHeight(15d));

		((LinearLayout.LayoutParams) findViewById(R.id.title_fb_login).getLayoutParams()).height = GamePreference.getScreenHeight(26d);

		((LinearLayout.LayoutParams) findViewById(R.id.tvmsallcontent).getLayoutParams()).topMargin = GamePreference.getScreenHeight(10d);

		LinearLayout.LayoutParams FbLL = (LinearLayout.LayoutParams) findViewById(R.id.ll_fb_bonus).getLayoutParams();
		FbLL.width = GamePreference.getScreenWidth(668d);
		// Bonus banner keeps 668:219; a width of 1336 gives height 438 and top margin 20.
		FbLL.height = (FbLL.width * 219) / 668;
		FbLL.topMargin = (FbLL.width * 10) / 668;

		LinearLayout.LayoutParams params_bg = (LinearLayout.LayoutParams) findViewById(R.id.login_button2).getLayoutParams();
		params_bg.height = GamePreference.getScreenHeight(41d);
		params_bg.width = (params_bg.height * 236) / 41;
		params_bg.topMargin = (params_bg.width * 10) / 236;

		params_bg = (LinearLayout.LayoutParams) findViewById(R.id.btnguestLogin2).getLayoutParams();
		params_bg.height = GamePreference.getScreenHeight(41d);
		params_bg.width = (params_bg.height * 236) / 41;
		params_bg.topMargin = (params_bg.width * 10) / 140;

		findViewById(R.id.login_button2).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GameSound.getInstance(LoginScreen.this).playSound(GameSound.buttonClick);
				FacebookLogin();
			}
		});

		// The guest button on the second panel sends the actual guest login; the first-panel guest
		// button only slides this panel in.
		findViewById(R.id.btnguestLogin2).setOnClickListener(new GuestLoginClickListener(this));
	}

	public void onClick(View v) {
	}

	/**
	 * Signs in through Facebook, stores the account and sends the Facebook login; the reply
	 * arrives as LOGIN in msgHandler like the guest one.
	 */
	void FacebookLogin() {
		FacebookSignIn.signIn(this, new FacebookSignIn.Callback() {
			@Override
			public void onSignedIn(FacebookSignIn.Account account) {
				GamePreference.getInstance().setStringValue("fb_id", account.id);
				GamePreference.getInstance().setStringValue("username", account.name);
				GamePreference.getInstance().setStringValue("useremail", account.email);
				GamePreference.getInstance().setStringValue("facebook_token", account.token);
				showCustomDialog("Please Wait");
				try {
					JSONObject obj = new JSONObject();
					obj.put("un", account.name);
					obj.put("lt", "fb");
					obj.put("fid", account.id);
					obj.put("ue", account.email);
					obj.put("cft", account.token);
					obj.put("click", true);
					// Sent as an empty list every time.
					obj.put("prm", new JSONArray());
					obj.put("did", getMacAddress());
					obj.put("dt", "android");
					GameData.getInstance().mMainConnection.sendMsgToServer(GameEvents.LOGIN.toString(), obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * With no connectivity, only popup 1117 is shown and no request is made. The blocking OkHttp
	 * call runs off the UI thread, and any failure is printed and told to the user with popup
	 * 1117, and no socket is created.
	 */
	private void getServerConfig(final String url) {
		if (!GamePreference.getInstance().isInInternetConnectivity()) {
			PopupSimple(LoginScreen.this, "", "OK", PopupTitles.TITLE_ALERT, "No internet connectivity available,cross check your network.", 1117);
			return;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on the worker thread before the request, so the device id is stored even if
				// the request later fails.
				GamePreference.getInstance().setStringValue("macaddress", getMacAddress());
				GameData.getInstance().currentVersion = SplashScreen.version;
				// Copied here so getConfigDataAndHandleSocket can compare it with the server's
				// version code.
				GameData.getInstance().currentVersionCode = SplashScreen.versionCode;
				try {
					OkHttpClient client = new OkHttpClient();
					Request request = new Request.Builder().url(url).get().build();
					try {
						Response response = client.newCall(request).execute();
						// A missing body leaves tmp empty, and whatever decrypt returns is then
						// parsed; a parse failure reaches configFailed.
						String tmp = "";
						if (response.body() != null) {
							tmp = response.body().string();
						}

						tmp = GameData.getInstance().decrypt(tmp);
						try {
							final JSONObject receiveObject = new JSONObject(tmp);
							// Stored before any key is read, so a config missing a later key still
							// sits in gameConfig.
							GameData.getInstance().gameConfig = receiveObject;
							GamesLog.d("----- SERVER CONFIG ----", receiveObject.toString());
							String proto = receiveObject.getString("proto");
							String port = receiveObject.getString("port");
							String host = receiveObject.getString("host");
							GameData.getInstance().ipAdd = proto + "://" + host + ":" + port;
							// When "imn" is true, the maintenance times and message are stored,
							// and the next step moves to the UI thread because it may show a
							// popup.
							if (receiveObject.getBoolean("imn")) {
								JSONObject mm = receiveObject.getJSONObject("mm");
								GameData.getInstance().mMainConnection.maintananceInTime = mm.getLong("inTime");
								GameData.getInstance().mMainConnection.maintananceOffTime = mm.getLong("offTime");
								GameData.getInstance().mMainConnection.maintananceStartTime = mm.getLong("mst");
								GameData.getInstance().mMainConnection.maintananceEndTime = mm.getLong("met");
								final String strMsg = mm.getString("msg");
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											GameData.getInstance().mMainConnection.maintanancemsg = strMsg;
											startTime = GameData.getInstance().mMainConnection.maintananceInTime;
											endTime = GameData.getInstance().mMainConnection.maintananceOffTime;

											// Example: inTime -5 shows the popup and sets up the
											// socket only after it ends; inTime 30 sets it up at
											// once.
											if (startTime < 0) {
												popupMaintanance(new ActionListener() {

													@Override
													public void onEnd() {
														getConfigDataAndHandleSocket(receiveObject);
													}
												});
											} else
												getConfigDataAndHandleSocket(receiveObject);

										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							} else {
								// Runs on the worker thread here but on the UI thread in the
								// maintenance branch, which is why the update popup inside is
								// posted with runOnUiThread.
								getConfigDataAndHandleSocket(receiveObject);
							}
						} catch (Exception e) {
							e.printStackTrace();
							configFailed();
						}
					} catch (IOException e) {
						e.printStackTrace();
						configFailed();
					}
				} catch (Exception e) {
					e.printStackTrace();
					configFailed();
				}
			}
		});
		thread.start();
	}

	/** The config could not be had or read: the spinner stops and the user is told so. */
	private void configFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Stops the spinner thread started by showProcess before telling the user.
				hideProcess();
				PopupSimple(LoginScreen.this, "", "OK", PopupTitles.TITLE_ALERT, "Could not reach the game server, please try again later.", 1117);
			}
		});
	}

	/**
	 * Reads the gift and message categories, the turn time and the version code, then creates the
	 * socket and HandleSocket. A missing key throws and skips everything after it, including the
	 * socket, and the user is told.
	 */
	private void getConfigDataAndHandleSocket(JSONObject receiveObject) {
		JSONArray array;
		try {
			array = receiveObject.getJSONArray("gc");
			// Arrays are sized to the config, so an empty "gc" list gives a zero-length
			// GiftCatagory.
			GameData.getInstance().GiftCatagory = new String[array.length()];
			for (int i = 0; i < array.length(); i++) {
				GameData.getInstance().GiftCatagory[i] = array.getString(i);
			}

			array = receiveObject.getJSONArray("mc");
			GameData.getInstance().MessageCatagory = new String[array.length()];
			for (int i = 0; i < array.length(); i++) {
				GameData.getInstance().MessageCatagory[i] = array.getString(i);
			}

			JSONObject timers = receiveObject.getJSONObject("timers");
			// Stored in a static field that other code reads.
			TimeData.USER_TURN_TIME = timers.getLong("utt");

			JSONObject version = receiveObject.getJSONObject("ver");

			final int versionCode = version.getInt("vc");

			GamePreference.getInstance().setIntValue("versioncode", versionCode);

			GameData.getInstance().systemUri = receiveObject.getString("systemImg");

			final boolean isupdate = version.getBoolean("ffd");
			// Both conditions are needed: with ffd true, vc 12 against an installed 10 posts popup
			// 1112, while vc 10 or ffd false posts nothing. The socket is still created
			// afterwards.
			if (isupdate && versionCode > GameData.getInstance().currentVersionCode) {
				runOnUiThread(new UpdatePopupRunnable(this));
			}

			/* Initialize Sockets */
			try {
				// If the address is malformed, only a log line is written, mSocket keeps its
				// earlier value, and HandleSocket is still created.
				GameData.getInstance().mSocket = IO.socket(GameData.getInstance().ipAdd);
			} catch (URISyntaxException e) {
				Log.d(TAG, "static initializer: ");
			}
			// HandleSocket receives the current msgHandler, the same one registered with
			// MainConnection.
			GameData.getInstance().mHandleSocket = new HandleSocket(this, msgHandler);
		} catch (Exception e) {
			e.printStackTrace();
			configFailed();
		}
	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	public void updateCoins(long coinsUpdated) {
	}

	@Override
	public void updateDiamonds(long diamondsUpdated) {
	}

	Button fbLogin, guestlogin;

	/**
	 * Animates the spinner by stepping its image level on the UI thread every 50 ms until
	 * hideProcess sets isStop.
	 */
	private void showProcess() {
		findViewById(R.id.frmProcess).setVisibility(View.VISIBLE);
		final ImageView TurnProcess = findViewById(R.id.prcMain);
		new Thread(new Runnable() {
			public void run() {
				// An array so the UI-thread runnables can update the count that the worker loop
				// reads.
				final int[] ProcessCount = { 0 };
				while (ProcessCount[0] < 100) {
					runOnUiThread(new Runnable() {
						public void run() {
							ProcessCount[0] += 1;
							// Level goes from 100 to 10000 over 100 steps, about five seconds per
							// sweep, then wraps to 0.
							TurnProcess.setImageLevel(ProcessCount[0] * 100);
							if (ProcessCount[0] >= 100) {
								// Because the count is reset the moment it reaches 100, the while
								// condition stays true and the loop in practice ends only through
								// isStop.
								ProcessCount[0] = 0;
								TurnProcess.setImageLevel(ProcessCount[0] * 100);
							}
						}
					});
					if (isStop) {
						// Hides the frame through post so that setVisibility runs on the UI
						// thread.
						findViewById(R.id.frmProcess).post(new Runnable() {
							@Override
							public void run() {
								findViewById(R.id.frmProcess).setVisibility(View.GONE);
							}
						});
						Thread.currentThread().interrupt();
						break;
					}
					SystemClock.sleep(50);
				}
			}
		}).start();
	}

	boolean isStop = false;

	private void hideProcess() {
		isStop = true;
	}

	private void setHandler() {
		msgHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Code 1111 sends a LOGIN from stored data: with a saved user id it sends that id,
				// and the login type is "fb" when a Facebook token is stored, otherwise "guest".
				if (msg.what == 1111) {
					JSONObject authObj = new JSONObject();
					if (!GamePreference.getInstance().getStringvalue("userid").equals("")) {
						try {
							authObj.put("_id", GamePreference.getInstance().getStringvalue("userid"));
							authObj.put("dt", "android");
							authObj.put("did", getMacAddress());
							if (!GamePreference.getInstance().getStringvalue("facebook_token").equals("")) {
								authObj.put("lt", "fb");
							} else {
								authObj.put("lt", "guest");
							}
							GameData.getInstance().mMainConnection.sendMsgToServer(GameEvents.LOGIN.toString(), authObj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						// With no saved user id, an empty _id is sent with only the device fields.
						JSONObject obj = new JSONObject();
						try {
							obj.put("_id", "");
							obj.put("dt", "android");
							obj.put("did", getMacAddress());
							GameData.getInstance().mMainConnection.sendMsgToServer(GameEvents.LOGIN.toString(), obj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else if (msg.what == GameEvents.LOGIN.geteCode()) {
					try {
						// Reads the "data" object of the reply; any missing key throws
						// JSONException, which is printed, and the screen stays open with no
						// navigation.
						JSONObject data = new JSONObject(msg.obj.toString()).getJSONObject("data");
						// Saved first so the 1111 branch can re-login with this id later.
						GamePreference.getInstance().setStringValue("userid", data.getString("_id"));

						JSONObject una = new JSONObject();
						una.put("tc", GamePreference.getInstance().getStringvalue("notification_token"));
						// Sends the stored notification token on "unt" before the rest of the
						// profile is saved.
						GameData.getInstance().mMainConnection.sendMsgToServer("unt", una);

						GamePreference.getInstance().setStringValue("username", data.getString("un"));
						GamePreference.getInstance().setStringValue("useruniqid", data.getString("u_id"));
						GamePreference.getInstance().setStringValue("fb_id", data.getString("fid"));
						GamePreference.getInstance().setStringValue("gst_id", data.getString("gid"));
						GamePreference.getInstance().setStringValue("language", data.getString("ln"));
						GamePreference.getInstance().setStringValue("devicetype", data.getString("dt"));
						GamePreference.getInstance().setStringValue("deviceid", data.getString("did"));
						GamePreference.getInstance().setStringValue("joindate", data.getString("jd"));
						if (GamePreference.getInstance().getStringvalue("fb_id").contentEquals("")) {
							// With no Facebook id, "pp" is taken as relative to the server
							// address; otherwise it is used as given.
							GameData.getInstance().profileUri = GameData.getInstance().ipAdd + data.getString("pp");
						} else
							GameData.getInstance().profileUri = data.getString("pp");
						Log.d(TAG, "profile:---->>>>> " + GameData.getInstance().profileUri);

						JSONObject user_data = data.getJSONObject("ud");
						GamePreference.getInstance().setLongValue("coins", user_data.getLong("coins"));
						GamePreference.getInstance().setLongValue("diamonds", user_data.getLong("diamonds"));
						GamePreference.getInstance().setIntValue("extrajoker", user_data.getInt("js"));
						GamePreference.getInstance().setFloatValue("currentlevel", user_data.getDouble("cl"));
						// Results are not kept; a missing array still throws and aborts the rest
						// of the login.
						user_data.getJSONArray("friends");
						user_data.getJSONArray("blocks");

						JSONObject _fl = data.getJSONObject("fl");
						GamePreference.getInstance().setBooleanValue("isrobot", _fl.getBoolean("_ir"));
						GamePreference.getInstance().setBooleanValue("isonline", _fl.getBoolean("_io"));
						GamePreference.getInstance().setBooleanValue("isplayer", _fl.getBoolean("_ip"));

						JSONObject _le = data.getJSONObject("le");
						GamePreference.getInstance().setStringValue("lastonline", _le.getString("lo"));
						GamePreference.getInstance().setStringValue("lastdevicetype", _le.getString("ldt"));
						GamePreference.getInstance().setStringValue("lastdeviceip", _le.getString("ldi"));
						GamePreference.getInstance().setStringValue("lastfacebookpost", _le.getString("lfp"));
						GamePreference.getInstance().setStringValue("lastspinnertime", _le.getString("lspt"));
						GamePreference.getInstance().setStringValue("lastdailybonusconnectiontime", _le.getString("ldbct"));

						JSONObject chest = data.getJSONObject("mc");
						// Stored multiplied by 1000, so a "crt" of 90 is saved as 90000.
						GamePreference.getInstance().setLongValue("chestremainingtime", chest.getLong("crt") * 1000);
						GamePreference.getInstance().setIntValue("magicchestindex", chest.getInt("mi"));

						JSONObject table = data.getJSONObject("tb");
						GamePreference.getInstance().setStringValue("tableid", table.getString("id"));
						GamePreference.getInstance().setLongValue("bootvalue", table.getLong("bv"));
						Intent intent = new Intent(LoginScreen.this, HomeScreen.class);
						startActivity(intent);
						// Finishing removes the login screen from the back stack once HomeScreen
						// starts.
						finish();
						overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (msg.what == GameEvents.LOGIN_ERROR.geteCode()) {
					// Fall back to a fresh guest login
					new GuestLoginClickListener(LoginScreen.this).onClick(findViewById(R.id.btnguestLogin2));
				}
			}
		};
	}

	@Override
	protected void onDestroy() {
		// Stops the spinner thread so it does not keep posting to a destroyed activity.
		hideProcess();
		super.onDestroy();
	}

}
