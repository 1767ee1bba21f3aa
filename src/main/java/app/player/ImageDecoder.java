/*
 * Provides a static decoder that turns encoded image bytes into a Bitmap rotated to match its EXIF
 * orientation, plus an int type that selects what each instance method does. apply maps its input
 * by type: it can list the id of every track format in a renderer's track groups, using an
 * ImageDecoder of type 21 as the per-format mapper, or it can read a cue group's start time or
 * duration. getExtractorConstructor loads extension extractor classes through reflection. onKey
 * consumes the vertical arrow keys.
 */
package app.player;

import app.collect.ChannelRepository;
import app.collect.CollectUtil;

import app.decoder.DecoderSource;

import app.exif.ExifAttribute;
import app.exif.ExifReader;

import app.extractor.Extractor;

import app.functions.Mapper;

import app.image.ImageDecodeException;

import app.player2.LoadError;
import app.player2.PeriodSource;
import app.player2.TrackGroupList;

import app.selection.SelectionItem;

import app.text.TimedCues;

import app.ui.KeyFilter;

import app.util.Event;
import app.util.ValueConsumer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.KeyEvent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import app.media.TrackFormat;

import uk.syrizo.tv.LiveActivity;

public final class ImageDecoder implements Event, Mapper, ValueConsumer, KeyFilter {
  public final int type;
  public ImageDecoder(int type) {
      this.type = type;
  }

  public static Bitmap decodeOriented(byte[] data, int length) throws ImageDecodeException {
    // Only the first length bytes are decoded, so the buffer may be larger than the image; a null
    // result means BitmapFactory could not read the data.
    Bitmap unrotatedBitmap = BitmapFactory.decodeByteArray(data, 0, length);
    if (unrotatedBitmap == null) {
      throw new ImageDecodeException("Could not decode image data with BitmapFactory. (data.length = "
              + data.length + ", input length = " + length + ")");
    }
    ExifReader exif;
    // EXIF is read from a separate stream over the same bytes, and a read failure is rethrown as
    // ImageDecodeException.
    try (ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, length)) {
      exif = new ExifReader(stream);
    } catch (IOException effects) {
      throw new ImageDecodeException(effects);
    }
    int rotation = 0;
    // Perform adjustments based on the EXIF orientation flag value.
    ExifAttribute orientation = exif.getAttribute("Orientation");
    // Value 1 is also used when the tag is missing or is not a number, and it means no rotation.
    int exifOrientation = 1;
    if (orientation != null) {
      try {
        exifOrientation = orientation.getIntValue(exif.byteOrder);
      } catch (NumberFormatException ignored) {

      }
    }
    // Values 3 and 4 rotate 180 degrees, 5 and 8 rotate 270, and 6 and 7 rotate 90; every other
    // value leaves the bitmap as decoded.
    switch (exifOrientation) {
      case 3:
      case 4:
        rotation = 180;
        break;
      case 5:
      case 8:
        rotation = 270;
        break;
      case 7:
      case 6:
        rotation = 90;
        break;
    }
    // Keep original when EXIF orientation is undefined or no rotation is taken.
    Bitmap rotatedBitmap;
    if (rotation != 0) {
      Matrix rotationMatrix = new Matrix();
      rotationMatrix.postRotate(rotation);
      // Applying the matrix yields a new bitmap whose width and height swap for 90 and 270
      // degrees.
      rotatedBitmap = Bitmap.createBitmap(
              unrotatedBitmap,
              /* xStart= */ 0,
              /* yStart= */ 0,
              unrotatedBitmap.getWidth(),
              unrotatedBitmap.getHeight(),
              rotationMatrix,
              /* filter= */ false);
    } else {
      rotatedBitmap = unrotatedBitmap;
    }

    return rotatedBitmap;
  }

  public Constructor getExtractorConstructor() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
      // Type 24 returns the FLAC extractor's constructor that takes an int, or null when the FLAC
      // library reports it is unavailable; any other type returns the MIDI extractor's no-argument
      // constructor, and a missing class reaches the caller as ClassNotFoundException.
      switch (type) {
          case 24:
              Class<?> flacLibraryClass =
                      Class.forName("androidx.media3.decoder.flac.FlacLibrary");
              Constructor constructor = null;
              // Boolean.TRUE.equals treats a null result the same as false.
              if (Boolean.TRUE.equals(flacLibraryClass.getMethod("isAvailable").invoke(null))) {
                  constructor = Class.forName("androidx.media3.decoder.flac.FlacExtractor")
                          .asSubclass(Extractor.class)
                          .getConstructor(int.class);
              }
              return constructor;
          default:
              return Class.forName("androidx.media3.decoder.midi.MidiExtractor")
                      .asSubclass(Extractor.class)
                      .getConstructor();
      }

  }

  @Override
  public Object apply(Object o) {
    switch (type) {
        case 19:
          PeriodSource audioRenderer = (PeriodSource) o;
          TrackGroupList src = audioRenderer.getTrackGroups();
          // Collects into a ChannelRepository the id of each track format in the renderer's
          // groups, using type 21 as the per-format mapper.
          return ChannelRepository.copyOf(CollectUtil.transform(src.groups, new ImageDecoder(21)));
        case 16:
          DecoderSource renderer = (DecoderSource) o;
          // This renderer is made ready before its trackGroups field is read, unlike type 19,
          // which asks for the groups through a method.
          renderer.ensureReady();
          TrackGroupList rsrc = renderer.trackGroups;
          return ChannelRepository.copyOf(CollectUtil.transform(rsrc.groups, new ImageDecoder(21)));
        case 21:
          TrackFormat f = (TrackFormat) o;
          return f.id;
        case 22:
          TimedCues g = (TimedCues) o;
          // The long is boxed, so the caller receives a Long.
          return g.startTimeUs;
        case 23:
          TimedCues h = (TimedCues) o;
          return h.durationUs;
        default:
            // Any other type returns the input unchanged, and an input that is not a SelectionItem
            // throws ClassCastException.
            return (SelectionItem) o;
    }
  }

  @Override
  public void accept(Object o) {
    LoadError error = (LoadError) o;
  }

  @Override
  public void invoke(Object o) {
    PlaybackStatsTracker listener = (PlaybackStatsTracker) o;
    switch (type) {
        case 0:
            return;
        case 1:
            return;
        case 2:
            return;
        case 3:
            return;
        case 4:
            return;
        case 5:
            return;
        case 6:
            return;
        case 7:
            return;
        case 8:
            return;
        case 9:
            return;
        case 10:
            return;
        case 11:
            return;
        case 12:
            return;
        case 13:
            return;
        case 14:
            return;
        default:
            return;
    }
  }

  @Override
  public boolean onKey(int keyCode) {
    // Consumes up and down regardless of position; every other key returns false.
    return  (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP);
  }
}
