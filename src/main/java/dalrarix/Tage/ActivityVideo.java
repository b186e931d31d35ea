/*
 * Plays a video full screen from the path and start position kept in the shared AppState, with
 * overlay controls for play and pause, seeking, a seek bar, an orientation switch and stop.
 * onCreate wires every control, starts playback and starts a loop on the handler that syncs the
 * seek bar every 100 ms; onDestroy clears that handler's queue. The controls show for two seconds
 * and then hide, and tapping the overlay toggles them. Switching orientation saves the position
 * and flips the portrait flag in AppState, so onCreate reads both again if the activity is
 * recreated. Both the end of playback and the stop button finish the activity.
 */
package dalrarix.Tage;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

public class ActivityVideo extends androidx.appcompat.app.AppCompatActivity {

    VideoView videoView;

    /**
     * Carries only the seek bar loop, so clearing its queue in onDestroy stops the updates without
     * touching other handlers.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(2131427366);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        AppState.getInstance().videoActivity=this;

        if (actionBar != null)
            actionBar.hide();

        View decorView = getWindow().getDecorView();
        // These flags hide the status and navigation bars. IMMERSIVE_STICKY lets a swipe show the
        // bars for a moment, and then they hide again on their own.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);


        RelativeLayout controlsLayout=(RelativeLayout) findViewById(R.id.playerLayout);

        RelativeLayout clickLayout=(RelativeLayout) findViewById(R.id.controlOverlay);     // ermöglicht Ein- und Ausblenden der Videocontrols durch Antippen

        videoView = (VideoView) findViewById(R.id.videoView);

        SeekBar simpleSeekBar = (SeekBar) findViewById(R.id.seekBar);

        final ImageView rewindButton =(ImageView)findViewById(R.id.rewind);

        final ImageView forwardButton =(ImageView)findViewById(R.id.forward);

        final ImageView orientationButton =(ImageView)findViewById(R.id.orientation);

        final ImageView startButton =(ImageView)findViewById(R.id.play);

        final ImageView stopButton =(ImageView)findViewById(R.id.stop);

        // The icon follows the current portrait flag, which toggleOrientation flips before it
        // requests the new orientation.
        if (AppState.getInstance().portrait)
            orientationButton.setImageDrawable(getResources().getDrawable(2131165397));
        else
            orientationButton.setImageDrawable(getResources().getDrawable(2131165398));



        rewindButton.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {

// video rewind
                videoView.seekTo(videoView.getCurrentPosition() - (videoView.getDuration()/50));


            } });



        forwardButton.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {

// video forward
                videoView.seekTo(videoView.getCurrentPosition() + (videoView.getDuration()/50));

            } });



        stopButton.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {

                videoView.stopPlayback();

                finish(); } });

        orientationButton.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {

                toggleOrientation(); } });

        // Posted 2000 ms after playback starts, so the controls appear briefly and then hide.
        final Runnable hideLayout = () -> controlsLayout.setVisibility(View.INVISIBLE);

        try {


            // Returning true marks the error as handled, so VideoView shows only this toast and
            // does not then call the completion listener.
            videoView.setOnErrorListener((mp, what, extra) -> { DiaryUtils.showErrorToast(getString(2131689581), ActivityVideo.this); return true; });

            videoView.setVideoPath(AppState.getInstance().videoPath);

            // seekPosition is set by toggleOrientation, so after a rotation playback resumes where
            // it stopped.
            videoView.seekTo(AppState.getInstance().seekPosition);

            videoView.start();


            simpleSeekBar.setOnSeekBarChangeListener(

                    new SeekBar.OnSeekBarChangeListener() {
                        // When Progress value changed.
                        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { if (fromUser) { videoView.seekTo(progress); } }

// Notification that the user has started a touch gesture.
                        @Override public void onStartTrackingTouch(SeekBar seekBar) { }

// Notification that the user has finished a touch gesture

                        @Override public void onStopTrackingTouch(SeekBar seekBar) { }

                    });


            final Runnable updateSeekBar = new Runnable() {

                @Override

                public void run() {

                    // The maximum is set again on every tick because getDuration returns -1 until
                    // the video is prepared.
                    simpleSeekBar.setMax(videoView.getDuration());

                    simpleSeekBar.setProgress(videoView.getCurrentPosition());


                    // Reposts itself, so the loop runs every 100 ms, also while paused, until
                    // onDestroy removes the callbacks.
                    handler.postDelayed(this, 100);

                } };

            handler.postDelayed(updateSeekBar, 100);


            startButton.setOnClickListener(new View.OnClickListener() {

                @Override public void onClick(View v) {

                    // Toggles between pause and play and swaps the button icon to match the new
                    // state.
                    if (videoView.isPlaying())

                    { videoView.pause(); startButton.setImageDrawable(AppState.getInstance().appContext.getDrawable(2131165425)); }

                    else

                    { videoView.start(); handler.postDelayed(updateSeekBar, 100); startButton.setImageDrawable(AppState.getInstance().appContext.getDrawable(2131165424)); } } });


            clickLayout.setVisibility(View.VISIBLE);

            clickLayout.setOnClickListener(new View.OnClickListener()

            { @Override public void onClick(View view)

            { controlsLayout.setVisibility(controlsLayout.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE); } });    // controls ein/ausblenden


            videoView.setOnCompletionListener(mediaPlayer -> finish());


            controlsLayout.setVisibility(View.VISIBLE);

            new Handler().postDelayed(hideLayout, 2000);
        }
        catch (Exception e) {

            // Any exception thrown while setting up playback or the controls is shown as a toast
            // with its message.
            DiaryUtils.showErrorToast(e.getMessage(), this); } } private void toggleOrientation()

    {


        // The position and the flipped flag are stored before setRequestedOrientation, because a
        // recreated activity rebuilds itself from AppState in onCreate.
        AppState.getInstance().seekPosition = videoView.getCurrentPosition();

        AppState.getInstance().portrait = !AppState.getInstance().portrait;


        setRequestedOrientation(AppState.getInstance().portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null); // the seek bar's updates end with the screen
        super.onDestroy();
    }

}
