/*
 * Groups one VideoView with an overlay, two placeholder views and a useAlt flag so they travel as
 * one object; it has no behaviour of its own.
 */
package dalrarix.Tage;

import android.view.View;
import android.widget.VideoView;

class PlaybackHolder {

    VideoView videoView;

    View overlay;

    View placeholder;

    View altPlaceholder;

    boolean useAlt;

    PlaybackHolder(VideoView videoView, View overlay, View placeholder, View altPlaceholder, boolean useAlt){ this.videoView=videoView; this.overlay=overlay; this.placeholder=placeholder; this.altPlaceholder=altPlaceholder; this.useAlt=useAlt; }

}
