/*
 * Plays one ad full screen and reports how much of it was watched. onCreate reads the ad and
 * options from the intent, finishing at once if either is missing. It sets the window flags and
 * orientation, then plays the cached file by path or the streamed URL. Completion and back both
 * end in close, which reports once, drops the ad from AdRequester, keeps a suggestion when the
 * response has a condition, and finishes.
 */
package ir.tapsell.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import ir.tapsell.sdk.model.AdViewState;
import ir.tapsell.sdk.model.SuggestionItem;
import ir.tapsell.sdk.network.requests.RequestSender;
import ir.tapsell.sdk.network.response.ad.AdResponse;

/**
 * Plays a TapsellAd full screen, with the TapsellShowOptions it was started with. When the video
 * ends or the viewer closes it, the view state goes to the server once.
 */
public class TapsellAdActivity extends Activity {

	static final String EXTRA_AD = "ir.tapsell.sdk.AD";
	static final String EXTRA_OPTIONS = "ir.tapsell.sdk.SHOW_OPTIONS";

	private TapsellAd ad;
	private TapsellShowOptions options;
	private VideoView videoView;
	/**
	 * Guards close, so a completion that follows a back press, or a second tap on Close, sends no
	 * second report.
	 */
	private boolean reported = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ad = (TapsellAd) getIntent().getSerializableExtra(EXTRA_AD);
		options = (TapsellShowOptions) getIntent().getSerializableExtra(EXTRA_OPTIONS);
		if (ad == null || options == null) {
			finish();
			return;
		}
		// requestWindowFeature must run before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Any rotation value other than the two locked ones leaves the orientation unspecified.
		switch (options.getRotationMode()) {
			case TapsellShowOptions.ROTATION_LOCKED_PORTRAIT:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case TapsellShowOptions.ROTATION_LOCKED_LANDSCAPE:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		if (options.isImmersiveMode()) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}

		videoView = new VideoView(this);
		getWindow().getDecorView().setBackgroundColor(Color.BLACK);
		setContentView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				// getDuration can be negative while unknown, so it is clamped to 0. A 30000 ms
				// video reports 100 percent and 30 seconds.
				close(100, Math.max(videoView.getDuration(), 0) / 1000);
			}
		});
		// A non-null cached file means the video was downloaded, so play it locally; otherwise
		// stream it from the response's URL.
		if (ad.getCachedFile() != null)
			videoView.setVideoPath(ad.getCachedFile().getAbsolutePath());
		else
			videoView.setVideoURI(Uri.parse(ad.getResponse().getVideoUrl()));
		videoView.start();
	}

	@Override
	public void onBackPressed() {
		// With back disabled, the press is swallowed entirely and the ad keeps playing.
		if (options.isBackDisabled())
			return;
		final int duration = videoView.getDuration();
		final int position = videoView.getCurrentPosition();
		// The long multiply keeps 100 * position from overflowing int. At 12000 ms of a 30000 ms
		// video this gives 40 percent, and the call below passes 12 seconds. An unknown duration
		// gives 0 percent.
		final int percent = duration > 0 ? (int) (100L * position / duration) : 0;
		if (!options.isShowDialog()) {
			close(percent, position / 1000);
			return;
		}
		// The percentage and seconds are those captured when back was pressed, not when Close is
		// tapped. Keep watching only dismisses the dialog.
		new AlertDialog.Builder(this)
				.setMessage("Close the ad before it ends?")
				.setPositiveButton("Close", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						close(percent, position / 1000);
					}
				})
				.setNegativeButton("Keep watching", null)
				.show();
	}

	/**
	 * Reports the view state, drops the ad from AdRequester, keeps its install condition as a
	 * suggestion, and finishes.
	 */
	private void close(int donePercentage, int doneSeconds) {
		if (!reported) {
			reported = true;
			AdResponse response = ad.getResponse();
			// The last argument is null.
			RequestSender.sendViewState(this, AdViewState.fromResponse(response, donePercentage, doneSeconds), null);
			AdRequester.removeAd(ad);
			if (response.getCondition() != null) {
				PrefsStore.getInstance().addSuggestion(getApplicationContext(), new SuggestionItem(
						response.getSuggestionId(), response.getCallToActionId(), response.getCondition()));
			}
		}
		// Runs even when a report was already sent, so every path out of the ad still ends the
		// activity.
		finish();
	}
}
