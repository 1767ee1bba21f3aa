/*
 * Wraps one image extractor and forwards read, seek, init and sniff to it, choosing the call path
 * by the type field fixed at construction. The flags constructor sets type 2 and picks a JPEG
 * signature extractor when bit 0 of flags is set, otherwise a fallback extractor. The two-argument
 * constructor stores the given format as type and picks a PNG signature extractor for format 1 and
 * a BMP one for any other value. Types 0 and 1 call the delegate as a SignatureExtractor, while
 * all other types call it through the Extractor interface.
 */
package app.image;

import app.extractor.DataSourceFactory;
import app.extractor.Extractor;
import app.extractor.ExtractorInput;
import app.extractor.ExtractorOutput;
import app.extractor.SignatureExtractor;

import app.fallback.FallbackExtractor;

import java.io.IOException;

/**
 * Image extractor that delegates to a signature-based extractor for PNG, BMP or
 * JPEG, or to a fallback extractor when the JPEG flag is not set.
 */
public final class ImageFormatExtractor implements Extractor {
   /**
    * Dispatch key for every forwarding method: 0 and 1 cast the delegate to SignatureExtractor and
    * skip release, and any other value also forwards release.
    */
   public final int type;
   public final Extractor delegate;

   /**
    * Returns the wrapper itself, not the delegate.
    */
   @Override
   public Extractor unwrap() {
      return this;
   }

   @Override
   public int read(ExtractorInput input, DataSourceFactory holder) throws IOException {

      switch (type) {
         case 0:
            return ((SignatureExtractor)this.delegate).read(input, holder);
         case 1:
            return ((SignatureExtractor)delegate).read(input, holder);
         default:
            return this.delegate.read(input, holder);
      }
   }

   @Override
   public void seek(long position, long timeUs) {
     switch (type) {
         case 0:
            ((SignatureExtractor)this.delegate).seek(position, timeUs);
            return;
         case 1:
            ((SignatureExtractor)delegate).seek(position, timeUs);
            return;
         default:
            this.delegate.seek(position, timeUs);
      }
   }

   @Override
   public void init(ExtractorOutput output) {
      switch (type){
         case 0:
            ((SignatureExtractor)this.delegate).init(output);
            return;
         case 1:
            ((SignatureExtractor)delegate).init(output);
            return;
         default:
            this.delegate.init(output);
      }
   }

   @Override
   public boolean sniff(ExtractorInput input) throws IOException {
      switch (type) {
         case 0:
            return ((SignatureExtractor)this.delegate).sniff(input);
         case 1:
            return ((SignatureExtractor)delegate).sniff(input);
         default:
            return this.delegate.sniff(input);
      }
   }

   @Override
   public void release() {
      // Only types other than 0 and 1 release their delegate. For example, a wrapper from the
      // flags constructor (type 2) releases its JPEG or fallback extractor.
      switch (type) {
         case 0:
         case 1:
            break;
         default:
            this.delegate.release();
      }
   }

   public ImageFormatExtractor(int flags) {
      type = 2;
      if ((flags & 1) != 0) {
         this.delegate = new SignatureExtractor(65496, 2, "image/jpeg");
      } else {
         this.delegate = new FallbackExtractor();
      }

   }

   /**
    * The marker byte is not read. Format 1 gives PNG, and 0 or any other value gives BMP. A format
    * other than 0 or 1 sends every later call, release included, down the default branches.
    */
   public ImageFormatExtractor(int format, byte marker) {
      this.type = format;
      switch (format) {
         case 1:
            this.delegate = new SignatureExtractor(35152, 2, "image/png");
            return;
         default:
            this.delegate = new SignatureExtractor(16973, 2, "image/bmp");
      }
   }

}
