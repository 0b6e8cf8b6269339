// Stand-in for the android-youtube-player library: the view that plays a YouTube video with the IFrame API in a WebView.
package com.prilerex.androidyoutubeplayer.player.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.prilerex.androidyoutubeplayer.player.PlayerConstants;
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer;
import com.prilerex.androidyoutubeplayer.player.listeners.YouTubePlayerListener;
import com.prilerex.androidyoutubeplayer.player.options.IFramePlayerOptions;
import com.prilerex.androidyoutubeplayer.ui.PlayerUiController;

import org.json.JSONObject;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The page loads the IFrame API, which calls back into the bridge below; every event is passed to
 * the listeners on the main thread. The player exists as soon as initializePlayer returns, and
 * onReady follows once the page's player is ready.
 */
public class YouTubePlayerView extends FrameLayout implements LifecycleEventObserver {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<YouTubePlayerListener> listeners = new CopyOnWriteArraySet<>();
    private WebView webView;
    private YouTubePlayer youTubePlayer;
    private final PlayerUiController playerUiController = new PlayerUiController() {
        @Override
        public PlayerUiController showUi(boolean visible) {
            // The page has no controls of its own (the app draws its UI over it), so there is
            // nothing to show or hide.
            return this;
        }
    };

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void initializePlayer(YouTubePlayerListener listener, boolean handleNetworkEvents, IFramePlayerOptions options) {
        // handleNetworkEvents is ignored here, while the library would register a network listener
        // that resumes playback once the connection returns. A second call is not refused either;
        // it adds another WebView, where the library refuses re-initialisation with
        // IllegalStateException.
        if (listener != null) listeners.add(listener);
        webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.addJavascriptInterface(new Bridge(), "YouTubePlayerBridge");
        addView(webView, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        youTubePlayer = new YouTubePlayer() {
            @Override
            public void loadVideo(String videoId, float startSeconds) {
                call("player.loadVideoById(" + JSONObject.quote(videoId) + ", " + startSeconds + ")");
            }

            @Override
            public void cueVideo(String videoId, float startSeconds) {
                call("player.cueVideoById(" + JSONObject.quote(videoId) + ", " + startSeconds + ")");
            }
        };
        String page = "<!DOCTYPE html><html><body style=\"margin:0;background:#000\"><div id=\"player\"></div>"
                + "<script src=\"https://www.youtube.com/iframe_api\"></script><script>var player;"
                + "function onYouTubeIframeAPIReady(){player=new YT.Player('player',{height:'100%',width:'100%',"
                + "playerVars:" + (options != null ? options.toString() : "{}") + ",events:{"
                + "onReady:function(){YouTubePlayerBridge.sendReady();"
                + "setInterval(function(){YouTubePlayerBridge.sendCurrentSecond(player.getCurrentTime());"
                + "YouTubePlayerBridge.sendLoadedFraction(player.getVideoLoadedFraction());},1000);},"
                + "onStateChange:function(e){YouTubePlayerBridge.sendStateChange(e.data);"
                + "var d=player.getVideoData();if(d&&d.video_id)YouTubePlayerBridge.sendVideoId(d.video_id);},"
                + "onError:function(e){YouTubePlayerBridge.sendError(e.data);}}});}</script></body></html>";
        webView.loadDataWithBaseURL("https://www.youtube.com", page, "text/html", "utf-8", null);
    }

    private void call(final String script) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) webView.evaluateJavascript(script, null);
            }
        });
    }

    public YouTubePlayer getYouTubePlayer() {
        return youTubePlayer;
    }

    public PlayerUiController getPlayerUiController() {
        return playerUiController;
    }

    /** Inflates the given layout over the video and returns it. */
    public View inflateCustomPlayerUi(int layoutId) {
        // Views inflated by an earlier call stay in place, whereas the library first removes every
        // child above the player before inflating the new layout.
        return LayoutInflater.from(getContext()).inflate(layoutId, this, true);
    }

    public boolean addYouTubePlayerListener(YouTubePlayerListener listener) {
        return listener != null && listeners.add(listener);
    }

    /** Makes the view fill its parent. */
    public void enterFullScreen() {
        // Only the layout size changes; the library also notifies its full-screen listeners, which
        // this view does not keep.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(params);
        }
    }

    /** Pauses with the owner and releases the WebView when the owner is destroyed. */
    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_PAUSE) {
            call("if(player)player.pauseVideo()");
        } else if (event == Lifecycle.Event.ON_DESTROY && webView != null) {
            removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    private interface Event {
        void send(YouTubePlayerListener listener);
    }

    private void dispatch(final Event event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (YouTubePlayerListener listener : listeners) event.send(listener);
            }
        });
    }

    /** Called by the page's script, on a WebView thread. */
    private class Bridge {
        @JavascriptInterface
        public void sendReady() {
            dispatch(l -> l.onReady(youTubePlayer));
        }

        @JavascriptInterface
        public void sendStateChange(int state) {
            dispatch(l -> l.onStateChange(youTubePlayer, PlayerConstants.PlayerState.fromIFrameState(state)));
        }

        @JavascriptInterface
        public void sendError(int error) {
            dispatch(l -> l.onError(youTubePlayer, PlayerConstants.PlayerError.fromIFrameError(error)));
        }

        @JavascriptInterface
        public void sendVideoId(String videoId) {
            dispatch(l -> l.onVideoId(youTubePlayer, videoId));
        }

        @JavascriptInterface
        public void sendCurrentSecond(float second) {
            dispatch(l -> l.onCurrentSecond(youTubePlayer, second));
        }

        @JavascriptInterface
        public void sendLoadedFraction(float fraction) {
            dispatch(l -> l.onVideoLoadedFraction(youTubePlayer, fraction));
        }
    }
}
