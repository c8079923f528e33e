/*
 * Shows a YouTube player above a vertical list of videos that a search service returns one page at
 * a time. onCreate wires the views, starts the player and requests the first page. handleResponse
 * plays that page's first video, fills a new adapter and works out how many pages exist. A scroll
 * listener then appends further pages, passing along the stored page token, until loadedPages
 * reaches totalPages. The player may become ready before or after the first video id arrives, so
 * the id is kept in a field for whichever finishes last.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.adapters.VideoAdapter;
import com.zalderio.mahindra.xuv500.greendreiveutils.ALog;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.youtube.SearchResponse;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.util.List;

public class EManual extends YouTubeBaseActivity implements OnClickListener, ResultCallback,
        YouTubePlayer.OnInitializedListener {
    /**
     * Passed to every playerView.initialize call.
     */
    String apiKey = "YOUR_YOUTUBE_API_KEY";
    /**
     * Set only from the first response; while it is still 0, onLoadMore fetches nothing.
     */
    private int totalPages;
    /**
     * Replaced by each reply with a body; getNextPageCall sends the current value.
     */
    private String nextPageToken;
    /**
     * Counts every reply, the first page included; with totalPages 3 the scroll listener fetches
     * two more pages and then stops.
     */
    private int loadedPages = 0;
    ProgressBar progressBar;
    /**
     * Holds the last id given to onResult, so onInitializationSuccess can load it if the player
     * was not ready then.
     */
    public String videoId;
    LinearLayoutManager layoutManager;
    RecyclerView videoList;
    YoutubeApi videoService;
    Button infoButton;
    protected Button settingsButton;
    VideoAdapter adapter;
    /**
     * Null until initialization succeeds; onResult, onConfigurationChanged and onDestroy check it
     * before use.
     */
    YouTubePlayer youTubePlayer;
    YouTubePlayerView playerView;
    private EndlessScrollListener scrollListener;
    public ALog log;

    /**
     * With isInstall true the layout's own texts are kept; with false the message and button label
     * switch to enabling wording, but the button still opens the YouTube app's store page.
     */
    private void showInstallDialog(boolean isInstall) {
        final Dialog dialog = new Dialog(EManual.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialogue_install_youtube);
        TextView messageText = (TextView) dialog
                .findViewById(R.id.text_terms_policy);
        Button installButton = (Button) dialog.findViewById(R.id.btn_install);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        if (!isInstall) {
            messageText.setText("Please Enable the youtube services");
            installButton.setText("Enable");
        }
        Window window = dialog.getWindow();
        window.setLayout(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        dialog.setCanceledOnTouchOutside(true);
        installButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                view.startAnimation(AnimationUtils.loadAnimation(EManual.this,
                        R.anim.slidew));
                dialog.dismiss();
                // The market: link needs a store app to handle it; ActivityNotFoundException means
                // none can, so the same page is opened as a web link instead.
                try {
                    EManual.this.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.google.android.youtube")));
                } catch (ActivityNotFoundException anfe) {
                    EManual.this.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.youtube")));
                }
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(EManual.this,
                        R.anim.slidew));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is absent, which leaves the
     * result false.
     */
    public static boolean isPackageInstalled(Activity activity, String packageName) {
        PackageManager pm = activity.getPackageManager();
        boolean isInstalled = false;
        try {
            pm.getApplicationInfo(packageName, 0);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    private Call<SearchResponse> getNextPageCall() {
        return videoService.searchVideos(nextPageToken);
    }

    /**
     * An empty page token asks for the first page. Retrofit delivers these callbacks on the
     * Android main thread, so they can change views directly.
     */
    public void loadVideos() {
        final Call<SearchResponse> call = videoService.searchVideos("");
        progressBar.setVisibility(ProgressBar.VISIBLE);
        call.enqueue(new Callback<SearchResponse>() {
            @Override
            public void onResponse(
                    Call<SearchResponse> call, Response<SearchResponse> response) {
                progressBar.setVisibility(ProgressBar.GONE);
                // onResponse runs for any HTTP reply, errors included, so handleResponse receives
                // replies that may have no body.
                handleResponse(response);
            }

            @Override
            public void onFailure(
                    Call<SearchResponse> call, Throwable t) {
                // Reached when no reply arrives at all, for example when the network is down or
                // the body cannot be parsed.
                t.printStackTrace();
                progressBar.setVisibility(ProgressBar.GONE);
                log.showErrorBar(getString(R.string.toast_please_check_internet));
            }

        });
    }

    public void handleResponse(Response<SearchResponse> response) {
        // The first page counts as loaded, so with totalPages 10 the scroll listener asks for at
        // most 9 more pages.
        loadedPages++;
        final SearchResponse searchInfo = response.body();
        // A reply without a body (an HTTP error) shows the error bar. The first item's video is
        // sent to the player right away, so a body is expected to have at least one item.
        if (searchInfo == null) {
            log.showErrorBar(getString(R.string.toast_please_check_internet));
            return;
        }
        final SearchResponse.SearchItem item = searchInfo.getItems().get(0);
        onResult(item.getId().getVideoId());
        // Rounds up, so a partial last page counts: 95 results at 10 per page gives 10 pages.
        totalPages = (searchInfo.getPageInfo().getTotalResults() + searchInfo.getPageInfo().getResultsPerPage() - 1)
                / searchInfo.getPageInfo().getResultsPerPage();
        nextPageToken = searchInfo.getNextPageToken();
        final List<SearchResponse.SearchItem> list = searchInfo.getItems();
        // A new adapter replaces any earlier list; later pages are appended to it by the scroll
        // listener through addAll.
        adapter = new VideoAdapter(getApplicationContext(),
                list, this);
        videoList.setAdapter(adapter);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
        // Three cases: the YouTube app is missing, so the install dialog is shown; it is installed
        // and the error is user-recoverable, so the enable dialog is shown; otherwise only the log
        // line is written.
        com.zalderio.mahindra.xuv500.utils.AppLogger.logError("Failed to intialize");
        if (!isPackageInstalled(this, "com.google.android.youtube")) {
            showInstallDialog(true);
        } else {
            if (error.isUserRecoverableError()) {
                showInstallDialog(false);
            }
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                  YouTubePlayer youTubePlayer, boolean wasRestored) {
        if (youTubePlayer == null) return;
        this.youTubePlayer = youTubePlayer;
        // A video id that arrived before the player was ready is loaded now.
        if (!wasRestored && videoId != null) {
            youTubePlayer.loadVideo(videoId);
        }
    }


    @Override
    public void onResult(String videoId) {
        this.videoId = videoId;
        if (youTubePlayer != null) {
            try {
                youTubePlayer.loadVideo(this.videoId);
                youTubePlayer.play();
            } catch (IllegalStateException e) {
                playerView.initialize(apiKey, this);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // The request code is not checked: any OK result, such as one from the Menu screen opened
        // with code 111, also closes this screen with RESULT_OK and passes that result back to its
        // caller.
        if (resultCode == RESULT_OK) {
            try {
                setResult(RESULT_OK);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.info:
                // The return-home flag is set before finishing, so it is already in place when the
                // result reaches the calling screen.
                AppState.setReturnHome(true);
                setResult(RESULT_OK);
                finish();
                break;

            case R.id.settings:
                startActivityForResult(new Intent(this, Menu.class), 111);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Initialization is retried only in portrait and only while no player has been obtained.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (youTubePlayer == null) {
                playerView.initialize(apiKey, this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_emanual);
        playerView = (YouTubePlayerView) findViewById(R.id.YouTubePlayerView);
        playerView.initialize(apiKey, this);
        videoList = (RecyclerView) findViewById(R.id.ListOfVideosRclyVw);
        layoutManager =
                new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        videoList.setLayoutManager(layoutManager);
        log = new ALog(this);
        videoService = ApiClient.createClient().create(YoutubeApi.class);
        progressBar = ((ProgressBar) findViewById(R.id.progress));

        infoButton = (Button) findViewById(R.id.info);
        infoButton.setOnClickListener(this);

        settingsButton = (Button) findViewById(R.id.settings);
        settingsButton.setOnClickListener(this);
        // Alpha 200 of 255 leaves the settings button slightly see-through; onResume sets it
        // again.
        settingsButton.getBackground().setAlpha(200);
        loadVideos();

        playerView.initialize(apiKey, this);
        // Fetches the next page of videos while more pages remain
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The page and count arguments are ignored; only the loadedPages and totalPages
                // counters decide whether another page is requested.
                if (loadedPages < totalPages) {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                    getNextPageCall().enqueue(new Callback<SearchResponse>() {
                        @Override
                        public void onResponse(
                                Call<SearchResponse> call, Response<SearchResponse> response) {
                            progressBar.setVisibility(ProgressBar.GONE);
                            // The page is counted before the body is checked, so a reply with no
                            // body still uses up one page and leaves nextPageToken unchanged.
                            loadedPages++;
                            SearchResponse searchInfo = response.body();
                            if (searchInfo != null) {
                                nextPageToken = searchInfo.getNextPageToken();
                                List<SearchResponse.SearchItem> list = searchInfo.getItems();
                                // Appends to the adapter that handleResponse created.
                                adapter.addAll(list);
                            }
                        }

                        @Override
                        public void onFailure(
                                Call<SearchResponse> call, Throwable t) {
                            progressBar.setVisibility(ProgressBar.GONE);
                            log.showErrorBar(getString(R.string.toast_please_check_internet));
                        }
                    });
                }
            }
        };
        videoList.addOnScrollListener(scrollListener);
    }

    @Override
    public void onDestroy() {
        // The player is released before the base class runs its own teardown.
        if (youTubePlayer != null) {
            youTubePlayer.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The alpha is set again each time the screen returns to the foreground, for example after
        // Menu closes.
        settingsButton.getBackground().setAlpha(200);
    }

}
