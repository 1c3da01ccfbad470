/*
 * Screen for signing in to Twitter and posting a tweet with a video attached. TwitterAuth handles
 * login and logout and reports results through twitterCallback as toasts. Once logged in, the
 * share button hands a ShareContent to TweetTask, which shows a blocking progress dialog. The task
 * builds a twitter4j client from the consumer key pair and the access token kept by
 * TwitterTokenStore, posts the tweet off the main thread, and reports success or failure in a
 * toast.
 */
package com.tortador.mr100.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.tortador.mr100.R;
import com.tortador.mr100.model.DevMountInfo;
import com.tortador.mr100.twitter.ShareContent;
import com.tortador.mr100.twitter.TwitterAuth;
import com.tortador.mr100.twitter.TwitterTokenStore;
import com.tortador.mr100.util.CacheStore;
import com.tortador.mr100.util.Logger;

import java.io.File;
import java.io.FileInputStream;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * 通过Twitter登录并分享视频的activity
 */
public class TwitterShareActivity extends Activity implements View.OnClickListener {

    private TwitterAuth twitterManager;     // 管理登录
    /**
     * Created in onPreExecute and dismissed in showResult, so the dialog stays up for the whole
     * upload.
     */
    private ProgressDialog progressDialog;  // 发推的等待提示框

    private Button loginButton;
    private Button shareButton;
    private Button loginOutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter_share);

        initButtons();

        twitterManager = new TwitterAuth(this, "YOUR_TWITTER_CONSUMER_KEY",
                "YOUR_TWITTER_CONSUMER_SECRET"
        );
        // The callback is set right after construction, before any button can start a login, since
        // login results arrive only through it.
        twitterManager.setAuthCallback(twitterCallback);
    }

    // 登录状态回调
    private final TwitterAuth.AuthCallback twitterCallback = new TwitterAuth.AuthCallback() {
        @Override
        public void onConnected(String token, boolean suc) {
            String recentUsername = twitterManager.getUsername();
            // An empty username is shown as "No Name".
            String username = recentUsername.equals("") ? "No Name" : recentUsername;
            TwitterTokenStore store = new TwitterTokenStore(TwitterShareActivity.this);
            // Reads the token back from the store, so this relies on the store having been written
            // before the callback fires.
            AccessToken accessToken = store.getAccessToken();
            Toast.makeText(
                    TwitterShareActivity.this,
                    "Connected to Twitter as: " + username+
                            "\n mAccessToken: "+accessToken.getToken(),
                    Toast.LENGTH_LONG)
                    .show();
        }

        @Override
        public void onConnectionFailed(String message) {
            Toast.makeText(TwitterShareActivity.this, "Twitter connection failed:" + message,
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onLoginFailed(String s) {
            Toast.makeText(TwitterShareActivity.this, "Twitter login:username or password is wrong" + s,
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onLogout() {
            Toast.makeText(TwitterShareActivity.this,
                    "Twitter loginOut",
                    Toast.LENGTH_LONG).show();
        }
    };

    private void initButtons(){
        loginButton = (Button) findViewById(R.id.twitter_login);
        shareButton = (Button) findViewById(R.id.twitter_share);
        loginOutButton = (Button) findViewById(R.id.twitter_login_out);

        loginButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        loginOutButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.twitter_login:
                toggleLogin();
                break;
            case R.id.twitter_share:
                // When not logged in, share starts the login flow instead; the user must press
                // share again after connecting.
                if(twitterManager.isLoggedIn()){
                    DevMountInfo devMountInfo = DevMountInfo.getInstance(this);
                    ShareContent content =
                            new ShareContent("Oh,you are my hero,too!!come on xxx!",
                                    devMountInfo.getInternalPath()+ "/"+ devMountInfo.getDirFile()
                                            +"/20161115_132330.mp4");

                    // The content's text becomes the tweet body; the video file actually attached
                    // is chosen in doShare.
                    shareContent(new ShareContent[]{content});

                }else {
                    toggleLogin();
                }

                break;
            case R.id.twitter_login_out:
                // Logs out directly, unlike the login button, which asks for confirmation first.
                logout();
                break;
        }
    }

    /**
     * 登录和注销的切换
     */
    private void toggleLogin() {
        // The same button logs in or, after Yes in a dialog that cannot be dismissed otherwise,
        // logs out.
        if (twitterManager.isLoggedIn()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Delete current Twitter connection?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            twitterManager.logout();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            twitterManager.login();
        }
    }

    // 分享
    private void shareContent(ShareContent[] contents) {
        // The AsyncTask runs onPreExecute on the main thread, doInBackground on a worker thread,
        // then onPostExecute back on the main thread.
        new TweetTask().execute(contents);
    }

    // 注销
    private void logout(){
        twitterManager.logout();
    }

    /**
     * 执行分享任务的AsyncTask
     */
    class TweetTask extends AsyncTask<ShareContent,Void,String>{

        // 记录分享结果
        private String tweetResult = null;

        @Override
        protected String doInBackground(ShareContent... params) {
            // Network and file work happens here, off the main thread.
            return doShare(params);
        }

        @Override
        protected void onPostExecute(String s) {
            showResult(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(TwitterShareActivity.this);
            progressDialog.setMessage("Updating to twitter...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Only the first ShareContent is used; args[0] is read for the log line before the try
         * block, so an empty array throws there.
         */
        protected String doShare(ShareContent... args) {
            Logger.info("TwitterShareActivity", "> " + args[0]);
            ShareContent content = args[0];

            try {

                ConfigurationBuilder builder = new ConfigurationBuilder();
                builder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
                builder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");

                TwitterTokenStore store = new TwitterTokenStore(TwitterShareActivity.this);

                AccessToken token = store.getAccessToken();
                String tokenValue = token.getToken();
                String tokenSecret = token.getTokenSecret();
                // 只记录令牌是否存在，不输出令牌内容
                Logger.info("TwitterShareActivity", ((tokenValue != null) ? "***" : "xxx")
                        + "> " + ((tokenSecret != null) ? "***" : "yyy"));
                // A fresh AccessToken is built from the stored token and secret and passed with
                // the consumer configuration to create the client.
                AccessToken accessToken = new AccessToken(tokenValue, tokenSecret);
                TwitterFactory factory = new TwitterFactory(builder.build());
                Twitter twitter = factory.getInstance(accessToken);

                StatusUpdate update = new StatusUpdate(content.getText());
                // The media file is the path saved in CacheStore, not the path in the
                // ShareContent; it is uploaded under the name "a.mp4".
                String pictureSharePath = CacheStore.getPictureSharePath(TwitterShareActivity.this);
                Logger.debug("SharedPreferencesUtil",pictureSharePath);
                update.setMedia("a.mp4",new
                        FileInputStream(new File(pictureSharePath)));

                // Blocking network call; any exception from here, from opening the file or from
                // reading the token reaches the catch and leaves tweetResult null.
                twitter4j.Status status = twitter.updateStatus(update);

                // Set only after updateStatus returns, so "suc" means the tweet was accepted.
                tweetResult = "suc";
                Logger.info("TwitterShareActivity","> " + status.getText());


            } catch (Exception e) {
                Logger.info("TwitterShareActivity",e.getMessage());
            }

            return tweetResult;
        }

        protected void showResult(String result) {
            progressDialog.dismiss();
            // Reads the field rather than the parameter; both hold the same value because
            // doInBackground returns the field.
            Toast.makeText(TwitterShareActivity.this,
                    tweetResult == null ? "Fail" : "Status tweeted successfully",
                    Toast.LENGTH_LONG).show();
        }
    }


}
