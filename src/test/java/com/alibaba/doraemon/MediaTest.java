/*
 * Tests Doraemon's image and audio artifacts under Robolectric. The image test serves a PNG
 * generated with ImageIO over loopback HTTP, and waits for the ImageView to get a drawable of the
 * same size. The audio test records through the shadowed recorder and writes bytes into the file
 * itself. It then maps the file to a remote url and plays that url, checking the states the
 * listener receives.
 */
package com.alibaba.doraemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import com.alibaba.doraemon.audio.AudioMagician;
import com.alibaba.doraemon.audio.OnPlayListener;
import com.alibaba.doraemon.audio.OnRecordListener;
import com.alibaba.doraemon.image.ImageMagician;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class MediaTest extends DoraemonTestSupport {

    @Test
    public void imageLoadsAPictureFromAUrlIntoAnImageView() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The image is 7 by 5 so the width and height checks cannot pass with the two swapped.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        String url = serve("/pic.png", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            respond(exchange, 200, png.toByteArray());
        }) + "/pic.png";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(activity);

        ImageMagician images = (ImageMagician) Doraemon.getArtifact("IMAGE");
        // Loading is asynchronous; the drawable is only set once the download and decode finish.
        images.setImageDrawable(view, url, null);

        waitFor(() -> view.getDrawable() != null);
        assertEquals(7, view.getDrawable().getIntrinsicWidth());
        assertEquals(5, view.getDrawable().getIntrinsicHeight());
        // The disk cache must hold exactly the served bytes, so its length equals the PNG's size.
        assertEquals(png.size(), images.getImageDiskCache(view, url).length);
    }

    @Test
    public void audioRecordsHandsTheFileToItsRemoteUrlAndPlaysIt() throws Exception {
        // ShadowMediaPlayer needs media info for every data source; this gives every source a 1000
        // ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<String> recorded = new ArrayList<String>();
        List<Integer> states = new ArrayList<Integer>();
        AudioMagician audio = (AudioMagician) Doraemon.getArtifact("AUDIO");

        String path = audio.record(new OnRecordListener() {
            @Override
            public void onRecordStart(String filePath) {
            }

            @Override
            public void notifySampleResult(long duration, List<Integer> samples) {
            }

            // Errors are added as text to the same list as paths, so a failed recording shows up
            // in the assertion below.
            @Override
            public void onRecordErrorListener(int errorCode) {
                recorded.add("error " + errorCode);
            }

            @Override
            public void onRecordCompleted(String filePath, List<Integer> samples, long duration) {
                recorded.add(filePath);
            }
        });
        assertNotNull(path);
        // the recorder shadow writes no audio: put some in its file
        FileOutputStream out = new FileOutputStream(path);
        out.write("#!AMR\n voice".getBytes("UTF-8"));
        out.close();
        // onRecordCompleted is expected to have run by the time stopRecord returns, because the
        // assertion follows at once.
        audio.stopRecord();
        assertEquals(path, recorded.get(0));

        // Hosts under .invalid never resolve, so playback cannot fetch this url over the network.
        String url = "http://media.invalid/voice.amr";
        audio.update2RemoteUrl(path, url);
        // update2RemoteUrl finishes in the background; it is complete once the recorded file is
        // gone from its path.
        waitFor(() -> !new File(path).exists());

        audio.play(url, new OnPlayListener() {
            @Override
            public void onPlayStateListener(String playUrl, int state) {
                states.add(state);
            }

            @Override
            public void onPlayErrorListener(String playUrl, int errorCode) {
                // Error codes are stored negated so they can't be confused with play states.
                states.add(-errorCode);
            }

            @Override
            public void onProgressListener(String playUrl, int position, int duration) {
            }
        });
        waitFor(() -> !states.isEmpty());
        // The first state reported must be 1, and after stop the list must also contain 2.
        assertEquals(1, (int) states.get(0));
        audio.stop(url);
        assertTrue(states.contains(2));
    }
}
