/*
 * Opens Explore from the started home screen and checks what each tile launches, then drives the
 * video manual against a local stub search server. setUp starts the server, points the
 * xuv500.youtube.url property at it, and sets java.vm.name so Retrofit posts its callbacks to the
 * main looper. tearDown stops the server and puts both properties back. Asynchronous results are
 * waited for with await, which runs the main looper and lays out the window until a condition
 * holds.
 */
package com.zalderio.mahindra.xuv500.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerView;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.zalderio.mahindra.xuv500.PhoneHost;
import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.activities.EManual;
import com.zalderio.mahindra.xuv500.activities.MbuzzWebView;
import com.zalderio.mahindra.xuv500.activities.UserManual;
import com.zalderio.mahindra.xuv500.stubs.VideoSearchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Explore: the maker's site, the two web pages and the video manual, from the home screen's Explore tile.
 */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

    private VideoSearchServer server;
    /**
     * The java.vm.name value before setUp, put back in tearDown so later tests see the real VM
     * name.
     */
    private String vmName;

    @Before
    public void setUp() throws Exception {
        // Retrofit hands its callbacks to the main thread only on the Android VM, as on a phone.
        vmName = System.setProperty("java.vm.name", "Dalvik");
        server = new VideoSearchServer(0);
        System.setProperty("xuv500.youtube.url", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("xuv500.youtube.url");
        System.setProperty("java.vm.name", vmName);
    }

    private Activity openExplore() {
        Activity home = PhoneHost.start();
        home.findViewById(R.id.explore).performClick();
        return PhoneHost.follow(home);
    }

    /**
     * Returns the bar's text only while it is visible, so null means no error is showing.
     */
    private static String errorBar(Activity activity) {
        TextView bar = (TextView) activity.findViewById(R.id.txtToastMessage);
        return bar.getVisibility() == View.VISIBLE ? bar.getText().toString() : null;
    }

    @Test
    public void tilesOpenTheSiteAndPagesOrSayThereIsNoNetwork() {
        Activity explore = openExplore();
        explore.findViewById(R.id.explore_know_about_mahindra).performClick();
        Intent site = shadowOf(explore).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.carmaker.example/", site.getDataString());

        explore.findViewById(R.id.mbuzz_linearlayout).performClick();
        assertEquals(MbuzzWebView.class.getName(), shadowOf(explore).getNextStartedActivity().getComponent().getClassName());
        explore.findViewById(R.id.user_manual_linearlayouts).performClick();
        assertEquals(UserManual.class.getName(), shadowOf(explore).getNextStartedActivity().getComponent().getClassName());

        // Every known network is marked disconnected; the guide tile then starts nothing and shows
        // the enable-internet text instead.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            shadowOf(connectivity).setNetworkInfo(network.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, network.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        }
        explore.findViewById(R.id.guide_manual_linearlayout).performClick();
        assertNull(shadowOf(explore).getNextStartedActivity());
        assertEquals(explore.getString(R.string.toast_please_enable_internet), errorBar(explore));
    }

    private static void await(Activity activity, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s. Each round runs the main looper's pending work,
        // then measures and lays out the decor view at 720 by 1280, without which the RecyclerView
        // would create no children or view holders.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            activity.getWindow().getDecorView().measure(
                    View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            activity.getWindow().getDecorView().layout(0, 0, 720, 1280);
        }
        // Checked once more after the loop so a timeout fails with this message.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    @Test
    public void videoManualListsPagesAndPlaysTheChosenVideo() throws Exception {
        Activity explore = openExplore();
        explore.findViewById(R.id.guide_manual_linearlayout).performClick();
        Activity manual = PhoneHost.follow(explore);
        assertTrue(manual instanceof EManual);
        RecyclerView list = (RecyclerView) manual.findViewById(R.id.ListOfVideosRclyVw);
        YouTubePlayerView player = (YouTubePlayerView) manual.findViewById(R.id.YouTubePlayerView);

        await(manual, () -> list.getAdapter() != null && list.getChildCount() > 0);
        assertEquals(10, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Lounge lighting", ((TextView) first.findViewById(R.id.ewallet_Adapter_txtvw_title)).getText().toString());
        assertNotNull(((YouTubeThumbnailView) first.findViewById(R.id.youtube_thumbnail)).getDrawable());
        assertEquals("xuvman0023", player.getVideoId());
        assertTrue(player.isPlaying());

        // Showing position 9, the last row of the first page, is expected to fetch page 2, taking
        // the count to 20.
        list.scrollToPosition(9);
        await(manual, () -> list.getAdapter().getItemCount() == 20);
        // The last, partial page: 23 videos at 10 a page, so the oldest three come on page 3.
        list.scrollToPosition(19);
        await(manual, () -> list.getAdapter().getItemCount() == 23);
        list.scrollToPosition(22);
        // Position 22 is the last of 23, and its holder exists only once it has been scrolled into
        // view.
        await(manual, () -> list.findViewHolderForAdapterPosition(22) != null);
        assertEquals("Welcome to your XUV500", ((TextView) list.findViewHolderForAdapterPosition(22).itemView
                .findViewById(R.id.ewallet_Adapter_txtvw_title)).getText().toString());

        list.scrollToPosition(0);
        await(manual, () -> list.findViewHolderForAdapterPosition(2) != null);
        // Clicking row 2's layout is expected to switch the player from the first video to that
        // row's video.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.adapterlinearlayout).performClick();
        assertEquals("xuvman0020", player.getVideoId());
    }

    @Test
    public void aFailedSearchShowsItsMessage() throws Exception {
        // The extra path makes the stub server's search fail; it is set before any screen opens.
        System.setProperty("xuv500.youtube.url", server.baseUrl() + "missing/");
        Activity explore = openExplore();
        explore.findViewById(R.id.guide_manual_linearlayout).performClick();
        Activity manual = PhoneHost.follow(explore);
        await(manual, () -> errorBar(manual) != null);
        assertEquals(manual.getString(R.string.toast_please_check_internet), errorBar(manual));
        // The adapter stays unset after the failure, so the list shows nothing.
        assertNull(((RecyclerView) manual.findViewById(R.id.ListOfVideosRclyVw)).getAdapter());
    }
}
