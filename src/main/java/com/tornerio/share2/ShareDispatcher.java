/*
 * Picks a share target from the saved settings and runs it. loadConfig reads the shareOne and
 * shareTwo codes and passes one of them to a dispatcher whose switch sends 0 to Facebook, 1 to
 * InstagramShare, 2 to YouTubeUploader, 3 to the current video or ShareLauncher, and 4 to
 * showMoreShare. A Facebook share reaches shareContent in one of two ways: directly when a token
 * already exists, or later from the login callback that requestFacebookPermissions registers. The
 * static loggedIn flag is shared by both dispatchers and that callback, and once it is set,
 * permissions and login are not requested again.
 */
package com.tornerio.share2;

import com.tortador.mr100.app.H264Activity;
import com.tortador.mr100.app.StartUpActivity;
import com.tortador.mr100.share.ShareLauncher;
import com.tortador.mr100.util.CacheStore;
import com.tortador.mr100.util.Logger;
import com.tornerio.accounts.PathHolder;
import com.tornerio.accounts.PictureQueue;
import com.tornerio.core.AppConfig;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareDispatcher {
	/**
	 * Selects a case in dispatchShareOne; a value outside 0 to 4 matches no case, so nothing is
	 * shared.
	 */
	private static int shareOne = 0;
	private static int shareTwo = 0;
	/**
	 * Set after a Facebook share starts and never cleared here, so later Facebook shares skip the
	 * permission request and the login.
	 */
	private static boolean loggedIn = false;

	/**
	 * If the config file is missing, shareOne and shareTwo keep their last values, which start at
	 * 0 (Facebook). If parsing fails after "shareOne" was read, only shareOne is updated. When
	 * both shareOneActive and shareTwoActive are set, shareOneActive wins.
	 */
	public static void loadConfig() {
		if (new File(AppConfig.shareSettingsPath).exists()) {
			String json = FileHelper.readText(AppConfig.shareSettingsPath);
			try {
				JSONObject j = new JSONObject(json);
				shareOne = j.getInt("shareOne");
				shareTwo = j.getInt("shareTwo");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (H264Activity.shareOneActive || H264Activity.shareTwoActive) {
			if (H264Activity.shareOneActive) {
				dispatchShareOne();
			} else if (H264Activity.shareTwoActive) {
				dispatchShareTwo();
			}
		}
	}

	/**
	 * Runs the target chosen by shareOne; dispatchShareTwo has the same switch but reads shareTwo.
	 */
	private static void dispatchShareOne() {
		switch (shareOne) {
			case 0: {
				// Configuring the login button first puts the callback in place before any login
				// is started below.
				if (!loggedIn) {
					requestFacebookPermissions();
				}
				// Concatenating a null token gives the text "null", so the test below treats that
				// text as not logged in.
				String accessToken = "" + AccessToken.getCurrentAccessToken();

				Logger.debug("accessToken:", accessToken);

				if (accessToken != null && !accessToken.equals("null")) {

					shareContent();//分享

					Logger.debug("accessToken", "FACEBOOK已经登陆" + accessToken);
					loggedIn = true;
				} else {
					// If loggedIn is already true but no token is found, neither a share nor a
					// login is started.
					if (!loggedIn) {//没有登录就去请求权限登录
						Logger.debug("accessToken", "没有登录");
						H264Activity.facebookLogin();
					}
				}
			}
			break;
			case 1:
				InstagramShare.shareToInstagram();
				break;
			case 2:
				Logger.log("youtube");
				// fetchAuthPage makes a blocking HTTP request, so it runs on a new thread, and its
				// IOException is only printed.
				new Thread() {
					@Override
					public void run() {
						super.run();
						try {
							YouTubeUploader.fetchAuthPage();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}.start();
				break;
			case 3:
				if (H264Activity.isVideoShare) {
					H264Activity.shareCurrentVideo();
				} else {
					ShareLauncher.start(H264Activity.instance);
				}
				break;
			case 4:
				H264Activity.showMoreShare();
				break;
		}

	}

	private static void dispatchShareTwo() {
		switch (shareTwo) {
			//Facebook
			case 0: {
				if (!loggedIn) {
					requestFacebookPermissions();
				}
				String accessToken = "" + AccessToken.getCurrentAccessToken();

				Logger.debug("accessToken:", accessToken);

				if (accessToken != null && !accessToken.equals("null")) {

					shareContent();//分享

					Logger.debug("accessToken", "FACEBOOK已经登陆" + accessToken);
					loggedIn = true;
				} else {
					if (!loggedIn) {//没有登录就去请求权限登录
						Logger.debug("accessToken", "没有登录");
						H264Activity.facebookLogin();
					}
				}
			}
			break;

			case 1:
				InstagramShare.shareToInstagram();
				break;
			case 2:
				Logger.log("youtub");
				new Thread() {
					@Override
					public void run() {
						super.run();
						try {
							YouTubeUploader.fetchAuthPage();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}.start();
				break;
			case 3:
				if (H264Activity.isVideoShare) {
					H264Activity.shareCurrentVideo();
				} else {
					ShareLauncher.start(H264Activity.instance);
				}
				break;
			case 4:
				H264Activity.showMoreShare();
				break;
		}


	}

	/**
	 * Registers a new callback on every call. On success it shares and sets loggedIn. On cancel it
	 * resets the share state and reconnects Wi-Fi. On error it reports status 0 as failed.
	 */
	private static void requestFacebookPermissions() {
		List<String> permissionNeeds = new ArrayList<String>();
		//分享
		permissionNeeds.add("publish_actions");
		permissionNeeds.add("publish_pages");
		permissionNeeds.add("manage_pages");

		H264Activity.loginButton.setPublishPermissions(permissionNeeds);
		H264Activity.loginButton.setLoginBehavior(LoginBehavior.WEB_ONLY);
		H264Activity.loginButton.registerCallback(StartUpActivity.callbackManager, new FacebookCallback() {
			@Override
			public void onSuccess(Object o) {
				// The callback is a raw FacebookCallback, so the result arrives as an Object and
				// is cast to LoginResult.
				handleLoginResult((LoginResult) o);
			}

			public void handleLoginResult(LoginResult loginresult) {
				Logger.log("登录成功");
				loginresult.getAccessToken();
				Logger.debug("accessToken", "onSuccess");
				shareContent();
				loggedIn = true;
			}

			@Override
			public void onCancel() {
				Logger.debug("accessToken", "onCancel");
				H264Activity.resetShareState();
				H264Activity.reconnectWifi();
			}

			@Override
			public void onError(FacebookException exception) {
				Logger.debug("accessToken", "onError" + exception);
				H264Activity.instance.onStatusChanged(0, false);
			}

		});
	}

	/**
	 * 分享视频 照片
	 */
	public static void shareContent() {
		String title = CacheStore.getTextTitle(H264Activity.instance);
		// showShareProgress and endShare wrap every share, even when the picture queue is empty.
		H264Activity.showShareProgress();
		// A video share sends the one path from PathHolder and then clears isVideoShare, so the
		// next call shares pictures unless the flag is set again.
		if (H264Activity.isVideoShare) { // 分享视频
			String videoPath = PathHolder.getPath();
			FacebookShare.shareVideo(H264Activity.instance, videoPath, title);
			Logger.debug("accessToken", "进入视频分享" + videoPath);
			H264Activity.isVideoShare = false;
		} else {
			// Each queued picture is posted as its own photo with the same title; the queue is
			// read by index and is not emptied here.
			for (int i = 0; i < PictureQueue.size(); i++) { // 分享图片
				String picturePath = PictureQueue.getPictures().get(i);
				Logger.debug("accessToken", "进入图片分享" + picturePath);
				FacebookShare.sharePhoto(H264Activity.instance, picturePath, title);
			}
		}
		H264Activity.endShare();
	}

}
