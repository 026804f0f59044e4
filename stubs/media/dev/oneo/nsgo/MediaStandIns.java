/*
 * Stand-ins for Android's media decoders, which Robolectric does not run. Where the platform would
 * decode a file, these read a PCM WAV file's header for real (rate, channels, frame size, data
 * length): MediaExtractor then lists its audio track, SoundPool finishes loading it on the main
 * looper, and MediaPlayer prepares it with its duration and one audio track. Other files fail as
 * the platform would fail on them.
 */
package dev.oneo.nsgo;

import static java.nio.charset.StandardCharsets.US_ASCII;

import android.content.res.AssetFileDescriptor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

final class MediaStandIns {

  /** A WAV file's audio format with its duration, or null when the stream holds no PCM WAV. */
  static MediaFormat wav(InputStream stream) {
    try {
      DataInputStream in = new DataInputStream(stream);
      byte[] head = new byte[12];
      in.readFully(head);
      if (!new String(head, 0, 4, US_ASCII).equals("RIFF") || !new String(head, 8, 4, US_ASCII).equals("WAVE")) return null;
      ByteBuffer format = null;
      while (true) {
        byte[] name = new byte[4];
        in.readFully(name);
        int size = Integer.reverseBytes(in.readInt());
        if (new String(name, US_ASCII).equals("data")) {
          if (format == null) return null;
          int channels = format.getShort(2), rate = format.getInt(4), frame = format.getShort(12);
          MediaFormat audio = MediaFormat.createAudioFormat("audio/raw", rate, channels);
          audio.setLong(MediaFormat.KEY_DURATION, (long) (size / frame) * 1_000_000L / rate);
          return audio;
        }
        byte[] body = new byte[size + (size & 1)];
        in.readFully(body);
        if (new String(name, US_ASCII).equals("fmt ")) format = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
      }
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }

  static MediaFormat wav(String path) {
    try (InputStream in = new FileInputStream(path)) {
      return wav(in);
    } catch (IOException e) {
      return null;
    }
  }

  @Implements(MediaExtractor.class)
  public static class Extractor extends ShadowMediaExtractor {
    @Implementation
    @Override
    protected void setDataSource(String path) {
      MediaFormat format = wav(path);
      // The track is added with no sample bytes, so reading samples from it yields none, whereas
      // the platform extractor returns the file's audio data.
      if (format != null) addTrack(DataSource.toDataSource(path), format, new byte[0]);
      super.setDataSource(path);
    }
  }

  @Implements(SoundPool.class)
  public static class Pool extends ShadowSoundPool {
    @Implementation
    @Override
    protected int load(String path, int priority) {
      int sample = super.load(path, priority);
      boolean decoded = wav(path) != null;
      new Handler(Looper.getMainLooper()).post(() -> notifyPathLoaded(path, decoded));
      return sample;
    }
  }

  @Implements(MediaPlayer.class)
  public static class Player extends ShadowMediaPlayer {
    private MediaFormat format;
    private PlaybackParams params = new PlaybackParams().setSpeed(1f);

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor descriptor, long offset, long length) throws IOException {
      FileInputStream in = new FileInputStream(descriptor);
      in.getChannel().position(offset);
      format = wav(in);
      if (format != null) {
        // The 0 is the preparation delay, so preparing finishes at once; a WAV of 2.5 seconds
        // reports a duration of 2500 ms.
        addMediaInfo(DataSource.toDataSource(descriptor, offset, length),
            new MediaInfo((int) (format.getLong(MediaFormat.KEY_DURATION) / 1000), 0));
      }
      super.setDataSource(descriptor, offset, length);
    }

    @Implementation
    @Override
    protected void setDataSource(AssetFileDescriptor asset) throws IOException {
      setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    }

    @Implementation
    protected MediaPlayer.TrackInfo[] getTrackInfo() {
      if (format == null) return new MediaPlayer.TrackInfo[0];
      return new MediaPlayer.TrackInfo[] {ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
          ClassParameter.from(int.class, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO), ClassParameter.from(MediaFormat.class, format))};
    }

    @Implementation
    protected PlaybackParams getPlaybackParams() {
      return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams next) {
      // The params are only stored for getPlaybackParams to return; unlike on the platform, they
      // do not change the playback speed.
      params = next;
    }
  }
}
