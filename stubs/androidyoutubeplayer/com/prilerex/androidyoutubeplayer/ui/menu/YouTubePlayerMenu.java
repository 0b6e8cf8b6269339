// Stand-in for the android-youtube-player library: the player UI's menu.
package com.prilerex.androidyoutubeplayer.ui.menu;

import android.view.MenuItem;
import android.view.View;

public interface YouTubePlayerMenu {
    YouTubePlayerMenu addItem(MenuItem menuItem);

    YouTubePlayerMenu removeItem(MenuItem menuItem);

    YouTubePlayerMenu removeItem(int itemIndex);

    void show(View anchorView);

    void dismiss();
}
